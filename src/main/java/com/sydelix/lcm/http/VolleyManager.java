package com.sydelix.lcm.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The one request queue of the app, and its image loader.
 *
 * When the system property "lcm.server" is set (for example "http://127.0.0.1:8080"), the scheme,
 * host and port of every request URL are replaced with it; unset, URLs are used as they are.
 */
public class VolleyManager {
	public static final String SERVER_PROPERTY = "lcm.server";
	private static VolleyManager sInstance;
	private final RequestQueue mQueue;
	private final ImageLoader mImageLoader;

	private VolleyManager(Context context) {
		mQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
			@Override
			public String rewriteUrl(String url) {
				return rewrite(url);
			}
		}));
		mImageLoader = new ImageLoader(mQueue, new ImageLoader.ImageCache() {
			private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(20);

			@Override
			public Bitmap getBitmap(String url) {
				return mCache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				mCache.put(url, bitmap);
			}
		});
	}

	public static synchronized VolleyManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new VolleyManager(context);
		}
		return sInstance;
	}

	static String rewrite(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.isEmpty()) {
			return url;
		}
		int scheme = url.indexOf("://");
		int path = scheme < 0 ? -1 : url.indexOf('/', scheme + 3);
		return server + (path < 0 ? "" : url.substring(path));
	}

	public <T> Request<T> onRunHttp(Request<T> request) {
		return mQueue.add(request);
	}

	public void loadImage(String url, ImageView imageView) {
		mImageLoader.get(url, ImageLoader.getImageListener(imageView, 0, 0));
	}
}
