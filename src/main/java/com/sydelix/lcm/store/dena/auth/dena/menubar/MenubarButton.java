/*
 * Shows one menubar entry as an icon and a text label and opens its target when tapped. After the
 * constructor inflates the layout and makes the whole view its own click listener, setMenubarObj
 * copies type, icon_url, content, extra and description from the JSON object into fields and fills
 * the icon and label. A click passes content to MenubarController: as a native screen when type is
 * native in any letter case, otherwise as a web view together with extra. getBoundWidth gives
 * MenubarView the width this button needs.
 */
package com.sydelix.lcm.store.dena.auth.dena.menubar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.sydelix.lcm.store.dena.auth.dena.common.LCMResource;
import com.sydelix.lcm.http.VolleyManager;

import org.json.JSONObject;

public class MenubarButton extends LinearLayout implements View.OnClickListener {
	private LCMResource R;
	private final static String TAG = MenubarButton.class.getSimpleName();
	private final static String ICON_DEFAULT = "";
	private TextView textView ;
	private ImageView imageView;
	private JSONObject menubarObj;

	public final static String TYPE_NATIVE = "native";
	public final static String TYPE_WEBVIEW = "webview";

	private String type;
	private String iconURL;
	private String content;
	private String extra;
	private String description;
	/**
	 * Kept for click handling; the webview branch casts it to Activity, so the button needs an
	 * Activity context whenever a non-native entry can be clicked.
	 */
	public Context mContext;
	
	public MenubarButton(Context context) {
		super(context);
		this.mContext = context;
		R = LCMResource.getInstance(context);
		initView();
	}
	
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's views as children, which the
		// findViewById calls below depend on.
		inflater.inflate(R.getLayoutForId("dena_store_tw_menubar_button_layout"), this);
		
		imageView = (ImageView) findViewById(R.getId("dena_store_tw_menubar_button_icon"));
		textView = (TextView) findViewById(R.getId("dena_store_tw_menubar_button_text"));
		setOnClickListener(this);
	}

	public void setMenubarObj(JSONObject menubarObj) {
		this.menubarObj = menubarObj;
		setContent();
	}

	private void setContent() {
		// With no object the fields stay as they were, null on a new button, and a later click
		// then takes the webview branch because a null type never equals native.
		if (menubarObj == null) {
			DenaAuthLog.i(TAG, "menubar object is null");
			return;
		}
		type = menubarObj.optString("type", "other");
		iconURL = menubarObj.optString("icon_url", ICON_DEFAULT);
		content = menubarObj.optString("content");
		extra = menubarObj.optString("extra");
		description = menubarObj.optString("description");
		
		DenaAuthLog.i(TAG, "############# menubar button info ############");
		DenaAuthLog.i(TAG, "type:        " + type);
		DenaAuthLog.i(TAG, "iconUrl:     " + iconURL);
		DenaAuthLog.i(TAG, "content:     " + content);
		DenaAuthLog.i(TAG, "extra:       " + extra);
		DenaAuthLog.i(TAG, "descripte:   " + description);
		
		// Absolute http or https URLs are fetched asynchronously by VolleyManager; any other value
		// is looked up as a drawable resource name, and if none is found the image view is left
		// unchanged.
		if (iconURL.startsWith("http://") || iconURL.startsWith("https://")) {
			VolleyManager.getInstance(getContext()).loadImage(iconURL, imageView);
		} else {
			Drawable drawable = R.getDrawable(iconURL);
			if (drawable != null) {
				imageView.setImageDrawable(drawable);
			}
		}
		
		textView.setText(description);
	}
	
	@Override
	public void onClick(View v) {
		DenaAuthLog.i(TAG, "######## onclick ##########");
		DenaAuthLog.i(TAG, "type:        " + type);
		DenaAuthLog.i(TAG, "iconUrl:     " + iconURL);
		DenaAuthLog.i(TAG, "content:     " + content);
		DenaAuthLog.i(TAG, "extra:       " + extra);
		DenaAuthLog.i(TAG, "description:   " + description);
		if (TYPE_NATIVE.equalsIgnoreCase(type)) {
			MenubarController.openNativeUI(mContext, content);
		} else {//should display in webview
			MenubarController.openWebView((Activity)mContext, content, extra);
		}
	}

	/**
	 * 获取按钮的展示宽度
	 */
	public int getBoundWidth() {
		// Starts from the icon width dimension and keeps the larger of it and the label's text
		// width; e.g. an icon of 48 px with text measuring 60 px gives 60, while an empty
		// description gives 48.
		int width = R.getDimensionPixelSize("dena_store_cn_menubar_button_icon_width");
		int textWidth = 0;
		if (!TextUtils.isEmpty(description)) {
			Rect rect = new Rect();
			// getTextBounds measures the string with the label's paint directly, so this works
			// before the view has been laid out.
			textView.getPaint().getTextBounds(description, 0, description.length(), rect);
			textWidth = rect.width();
		}
		width = textWidth > width ? textWidth : width;

		return width;
	}
}
