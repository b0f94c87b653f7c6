/*
 * Hosts the menubar: a RelativeLayout inflated with menubar icons, a horizontal scroll view and a
 * LinearLayout that holds one button per menu entry. setMenubarList turns each JSON entry into a
 * MenubarButton, or a CsMenubarButton when its content matches
 * MenubarController.ACTION_CUSTOMER_SERVICE, then fills the container in forward order.
 * setMenubarList2Right and setMenubarList2Left refill the container in forward or reverse order
 * and record which in isLeft; resetMenubar remeasures the list and switches order only when asked
 * for the other side. getMenubarListWidth returns that measured width or an estimate from each
 * button's bounds.
 */
package com.sydelix.lcm.store.dena.auth.dena.menubar;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sydelix.lcm.store.dena.auth.dena.common.LCMResource;
import com.sydelix.lcm.store.dena.auth.dena.menubar.button.CsMenubarButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MenubarView extends RelativeLayout {
	private LCMResource R;

	public RelativeLayout menubarListLayout;
	public LinearLayout menubarListContainer;
	public HorizontalScrollView menubarScrollLayout;
	public ImageView menubarIconOuter;
	public ImageView menubarIconInner;
	public ImageView menubarIconSilent;
	private Context mContext;
	private LayoutInflater inflater;

	/**
	 * True after setMenubarList2Right, false after setMenubarList2Left; resetMenubar compares
	 * against it to avoid rebuilding when the side is unchanged.
	 */
	private boolean isLeft = true;

	private List<JSONObject> menubarList;
	private List<MenubarButton> menubarButtonList;

	/**
	 * Cached total of laid-out button widths plus one margin each, or 0 when any button had not
	 * yet been measured.
	 */
	private int listWidth = 0;

	public MenubarView(Context context) {
		super(context);
		this.mContext = context;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		R = LCMResource.getInstance(context);

		initView();
	}

	private void initView() {
		inflater.inflate(R.getLayoutForId("dena_store_tw_menubar_layout"), this);
		menubarListLayout = (RelativeLayout) findViewById(R.getId("menubar_list_layout"));
		menubarListContainer = (LinearLayout) findViewById(R.getId("menubar_list_container"));
		menubarIconOuter = (ImageView) findViewById(R.getId("dena_store_tw_menubar_icon_outter"));
		menubarIconInner = (ImageView) findViewById(R.getId("dena_store_tw_menubar_icon_inner"));
		menubarIconSilent = (ImageView) findViewById(R.getId("menubar_icon_silent"));
		menubarScrollLayout = (HorizontalScrollView) findViewById(R.getId("menubar_scroll_layout"));
		
		menubarIconSilent.setVisibility(View.GONE);
		// setAlpha exists only from API 11, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			menubarIconSilent.setAlpha(0.8f);
	}

	/**
	 * 设置menubar list
	 * 
	 * @param menubarList
	 */
	public void setMenubarList(List<JSONObject> menubarList) {
		this.menubarList = menubarList;
		// A new list each call drops earlier buttons; a null or empty input leaves the container
		// empty.
		menubarButtonList = new ArrayList<MenubarButton>();
		if(menubarList != null && !menubarList.isEmpty()){
			for (JSONObject jsonObject : menubarList) {
                /*判断是否为客服入口,是则用CsMenubar*/
                MenubarButton menubarButton;
                if (MenubarController.ACTION_CUSTOMER_SERVICE.equalsIgnoreCase(jsonObject.optString("content"))) {
                    menubarButton= new CsMenubarButton(mContext);
                } else {
                    menubarButton = new MenubarButton(mContext);
                }
				menubarButton.setMenubarObj(jsonObject);
				menubarButtonList.add(menubarButton);
			}
		}
		// Always ends in forward order with isLeft set to true, whatever side was shown before.
		setMenubarList2Right();
	}

	/**
	 * 重置menubar list 方向
	 * 
	 * @param left
	 */
	public void resetMenubar(boolean left) {
		listWidth = 0;
		if (menubarButtonList != null && !menubarButtonList.isEmpty()) {
			int menubarButtonMargin = R.getDimensionPixelSize("dena_store_cn_menubar_button_margin");
			for (MenubarButton button : menubarButtonList) {
				// A zero width means that button has not been laid out yet, so the partial sum is
				// discarded; e.g. widths 100 and 0 with an 8 px margin give 108, then reset to 0,
				// and getMenubarListWidth falls back to its estimate.
				if (button.getWidth() != 0) {
					listWidth += (button.getWidth() + menubarButtonMargin);
				} else {
					listWidth = 0;
					break;
				}
			}
		}

		if (left != isLeft) {
			if (left) {
				setMenubarList2Right();
			} else {
				setMenubarList2Left();
			}
		}
	}

	public void setMenubarList2Left() {
		// Clearing first is needed because the same button objects are re-added, and adding a view
		// that still has a parent throws IllegalStateException.
		menubarListContainer.removeAllViews();
		isLeft = false;

		if (menubarButtonList != null && !menubarButtonList.isEmpty()) {
			// Walks the buttons backwards so the first entry ends up last, with the margin placed
			// on each button's right side.
			for (int i = menubarButtonList.size() - 1; i >= 0; i--) {
				MenubarButton button = menubarButtonList.get(i);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.rightMargin = R.getDimensionPixelSize("dena_store_cn_menubar_button_margin");
				params.leftMargin = 0;
				params.gravity = Gravity.CENTER_VERTICAL;
				menubarListContainer.addView(button, params);
			}
		}
	}

	public void setMenubarList2Right() {
		menubarListContainer.removeAllViews();
		isLeft = true;

		if (menubarButtonList != null && !menubarButtonList.isEmpty()) {
			for (MenubarButton button : menubarButtonList) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = R.getDimensionPixelSize("dena_store_cn_menubar_button_margin");
				params.rightMargin = 0;
				params.gravity = Gravity.CENTER_VERTICAL;
				menubarListContainer.addView(button, params);
			}
		}
	}

	/**
	 * 获取menubarList展示的宽度
	 * 
	 * @return
	 */
	public int getMenubarListWidth() {
		int width = 0;
		// Without a cached width, sums each child's getBoundWidth plus the margin; e.g. bound
		// widths 48 and 60 with an 8 px margin give 124. It indexes the container by
		// menubarButtonList's size, which matches because both refill methods add every button,
		// and it needs setMenubarList to have run first.
		if (listWidth != 0) {
			width = listWidth;
		} else {
			int menubarButtonMargin = R.getDimensionPixelSize("dena_store_cn_menubar_button_margin");
			int childCount = menubarButtonList.size();
			for (int i = 0; i < childCount; i++) {
				MenubarButton button = (MenubarButton) menubarListContainer.getChildAt(i);
				width += (button.getBoundWidth() + menubarButtonMargin);
			}
		}
		return width;
	}
}
