/*
 * Shows a web page in a dialog with back, forward, refresh and close controls, with one static
 * instance reused while the same Activity asks for it. Callers get it from getInstance, set url
 * (and extra) and call show(); the first show runs onCreate, which sizes the window to the display
 * minus margins and binds the controls. Each show() pauses MenubarController, builds a fresh
 * WebView and loads the url, and dismiss() destroys that WebView and resumes the controller. The
 * static onConfigurationChanged resizes the window when the display width changes.
 */
package com.sydelix.lcm.store.dena.auth.dena.menubar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.sydelix.lcm.store.dena.auth.dena.common.LCMResource;

public class MenubarWebViewDialog extends Dialog {

	private final static String TAG = MenubarWebViewDialog.class.getSimpleName();

	private ImageView previewImageView;

	private ImageView nextImageView;

	private ImageView refreshImageView;

	private ImageView closeImageView;

	private MultiColorProgressBar progressBar;

	private ProgressBar refreshBar;

	private WebView mWebView;

	private String url;

	private String extra;

	private int width, height;

	private LCMResource resource;
	private Activity activity;

	private LinearLayout layout;

	private static MenubarWebViewDialog mInstance;

	/**
	 * Calls with the same Activity return the existing dialog; a different Activity gets a new one.
	 */
	public static MenubarWebViewDialog getInstance(Activity activity) {
		// Compared by reference, so a recreated Activity object gets a fresh dialog and the old
		// one is no longer held here.
		if (mInstance == null || mInstance.activity != activity)
			mInstance = new MenubarWebViewDialog(activity, LCMResource.getInstance(activity).getStyle(
					"Dena_Store_TW_TransparentDialog"));

		return mInstance;
	}

	private MenubarWebViewDialog(Activity context) {
		super(context);
		this.activity = context;
	}

	private MenubarWebViewDialog(Activity context, int theme) {
		super(context, theme);
		this.activity = context;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resource = LCMResource.getInstance(activity);
		WindowManager windowManager = activity.getWindowManager();
		// Display size in pixels, read once here and again only when doConfigurationChanged sees
		// the width change.
		width = windowManager.getDefaultDisplay().getWidth();
		height = windowManager.getDefaultDisplay().getHeight();
		setCanceledOnTouchOutside(false);
		DenaAuthLog.i(TAG, "width:" + width);
		DenaAuthLog.i(TAG, "height:" + height);

		layout = (LinearLayout) resource.getLayoutForView("dena_store_tw_menubar_webview_layout");
		setContentView(layout);
		WindowManager.LayoutParams lp = getWindow().getAttributes();

		// The window is the display minus the margin dimensions; e.g. a 1920 by 1080 display with
		// margins of 100 and 80 px gives a 1820 by 1000 window.
		lp.width = width - resource.getDimensionPixelSize("dena_store_tw_menubar_webview_left_right_margin");
		lp.height = height - resource.getDimensionPixelSize("dena_store_tw_menubar_webview_top_bottom_margin");
		getWindow().setAttributes(lp);
		initView();
		initListener();
	}

	@Override
	public void show() {
		// super.show() goes first because on the first show it runs onCreate, which sets layout
		// and the controls used below.
		super.show();
		// Paired with MenubarController.onResume in dismiss.
		MenubarController.onPause(activity);
		if (this.layout != null) {
			initWebView();
		}

		// An empty or null url only shows a toast; nothing is loaded.
		if (TextUtils.isEmpty(this.url)) {
			Toast.makeText(activity, "url is null", Toast.LENGTH_SHORT).show();
		} else {
			mWebView.loadUrl(this.url);
		}
	}

	/**
	 * init view
	 */
	public void initView() {
		previewImageView = (ImageView) findViewById(resource.getId("menubar_webview_preview"));
		nextImageView = (ImageView) findViewById(resource.getId("menubar_webview_next"));
		refreshImageView = (ImageView) findViewById(resource.getId("menubar_webview_refresh"));
		closeImageView = (ImageView) findViewById(resource.getId("menubar_webview_close"));
		progressBar = (MultiColorProgressBar) findViewById(resource.getId("progress_bar"));
		refreshBar = (ProgressBar) findViewById(resource.getId("menubar_webview_progress_bar"));
		// Back and forward stay disabled until onPageFinished reports history.
		previewImageView.setEnabled(false);
		nextImageView.setEnabled(false);
	}

	/**
	 * init webview
	 */
	private void initWebView() {
		// Removes a WebView still attached from an earlier show so the layout never holds two.
		if (mWebView != null && mWebView.getParent() != null) {
			layout.removeView(mWebView);
		}
		
		// A new WebView for every show, so no history or page state carries over between openings.
		mWebView = new WebView(activity);
		layout.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		

		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportMultipleWindows(false);
		settings.setAllowFileAccess(true);
		settings.setSavePassword(false);
		settings.setDomStorageEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
		
		// 添加下载功能
		mWebView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				DenaAuthLog.i(TAG, "download start");
				DenaAuthLog.i(TAG, "download url:" + url);
				DenaAuthLog.i(TAG, "download agent:" + userAgent);
				DenaAuthLog.i(TAG, "download mimetype:" + mimetype);
				DenaAuthLog.i(TAG, "download contentDisposition:" + contentDisposition);
				DenaAuthLog.i(TAG, "download contentLength:" + contentLength);
				// 打开手机浏览器下载
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				DenaAuthLog.i(TAG, "progress:" + newProgress);
				progressBar.setProgress(newProgress);
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				DenaAuthLog.i(TAG, "shouldOverrideUrlLoading: " + url);
				progressBar.setVisibility(View.VISIBLE);
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				DenaAuthLog.i(TAG, "onPageStarted:" + url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				DenaAuthLog.i(TAG, "onPageFinished:" + url);
				refreshImageView.setVisibility(View.VISIBLE);
				refreshBar.setVisibility(View.GONE);
				// The null checks cover callbacks arriving after dismiss has cleared mWebView.
				previewImageView.setEnabled(mWebView == null ? false : mWebView.canGoBack());
				nextImageView.setEnabled(mWebView == null ? false : mWebView.canGoForward());
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				DenaAuthLog.i(TAG, "onLoadResource:" + url);
				super.onLoadResource(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				DenaAuthLog.i(TAG, "onReceivedError   errorCode:" + errorCode);
				DenaAuthLog.i(TAG, "onReceivedError   description:" + description);
				DenaAuthLog.i(TAG, "onReceivedError   failingUrl:" + failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Restores the refresh icon on error too, so the spinner from a refresh does not
				// stay up and the user can retry.
				refreshImageView.setVisibility(View.VISIBLE);
				refreshBar.setVisibility(View.GONE);
			}

		});

	}

	/**
	 * init action listener
	 */
	private void initListener() {
		previewImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mWebView is null before the first show and after dismiss, so these clicks then
				// do nothing.
				if (mWebView != null) {
					mWebView.goBack();
				}
			}
		});

		nextImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mWebView != null) {
					mWebView.goForward();
				}
			}
		});

		refreshImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mWebView != null) {
					mWebView.reload();
					// Swaps the icon for the spinner; onPageFinished or onReceivedError swaps them
					// back.
					refreshBar.setVisibility(View.VISIBLE);
					refreshImageView.setVisibility(View.GONE);
				}
			}
		});

		closeImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Only a WebView still attached to this layout is removed and destroyed; clearing the
		// field afterwards turns the button handlers into no-ops until the next show.
		if (mWebView != null && mWebView.getParent() == layout) {
			layout.removeView(mWebView);
			mWebView.destroy();
		}
		mWebView = null;
		MenubarController.onResume(activity);
	}

	public static boolean isShow() {
		// False when getInstance has never been called.
		return mInstance == null ? false : mInstance.isShowing();
	}

	/**
	 * 界面横竖屏切换时调用
	 * 
	 * @param activity
	 * @param newConfig
	 */
	public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
		DenaAuthLog.i(TAG, "onConfigurationChanged");

		if (mInstance != null) {
			// 界面横竖屏切换
			mInstance.doConfigurationChanged(activity);
			DenaAuthLog.i(TAG, "orientation:" + newConfig.orientation);
		}
	}

	/**
	 * Only a change in display width triggers resizing, e.g. rotating from 1080 to 1920 px wide;
	 * it uses resource set in onCreate, so the dialog must have been shown once before this runs.
	 */
	private void doConfigurationChanged(Activity activity) {
		WindowManager windowManager = activity.getWindowManager();
		int newWidth = windowManager.getDefaultDisplay().getWidth();
		if (width != newWidth) {
			DenaAuthLog.i(TAG, "config changed");
			width = windowManager.getDefaultDisplay().getWidth();
			height = windowManager.getDefaultDisplay().getHeight();
			setCanceledOnTouchOutside(false);
			DenaAuthLog.i(TAG, "width:" + width);
			DenaAuthLog.i(TAG, "height:" + height);

			WindowManager.LayoutParams lp = getWindow().getAttributes();

			lp.width = width - resource.getDimensionPixelSize("dena_store_tw_menubar_webview_left_right_margin");
			lp.height = height - resource.getDimensionPixelSize("dena_store_tw_menubar_webview_top_bottom_margin");
			getWindow().setAttributes(lp);
		}

	}

}
