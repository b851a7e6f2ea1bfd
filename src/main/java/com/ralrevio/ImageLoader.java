/*
 * DisplayImage sets a cached bitmap at once. Otherwise it shows app_default and queues a task on
 * the shared worker. The task looks in the cache again, downloads and caches the bitmap, and posts
 * it back through the given activity's UI thread. The cache and the worker are static, so every
 * ImageLoader instance uses the same ones.
 */
package com.ralrevio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads list icons off the UI thread. Bitmaps are kept in memory by url, shared by all loaders, so
 * a list that is rebuilt shows its icons at once. The callers tag each ImageView with its url
 * first; a loaded bitmap is set only while the view still carries that tag, since rows are
 * recycled.
 */
public class ImageLoader {

	/**
	 * Every access locks the map itself, because the UI thread reads it while the worker thread
	 * writes it.
	 */
	private static HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();
	private static ExecutorService mExecutor = null;
	private static final int miTimeoutMillis = 30 * 1000;

	public ImageLoader(Context context) {
		// one worker thread for all loaders, made by the first one
		synchronized (ImageLoader.class) {
			if (mExecutor == null) {
				// With a single thread, downloads run one at a time in the order they were queued.
				// Daemon threads do not keep the process alive.
				mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "ImageLoader");
						t.setDaemon(true);
						return t;
					}
				});
			}
		}
	}

	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		Bitmap bm;
		synchronized (mCache) {
			bm = mCache.get(url);
		}
		if (bm != null) {
			imageView.setImageBitmap(bm);
			return;
		}
		imageView.setImageResource(R.drawable.app_default);
		mExecutor.execute(new Runnable() {
			public void run() {
				Bitmap bmp;
				// Checked again because a task queued earlier may already have loaded the same
				// url.
				synchronized (mCache) {
					bmp = mCache.get(url);
				}
				if (bmp == null) {
					bmp = getHttpBitmap(url);
					// A failed download leaves app_default showing and caches nothing, so a later
					// call for the url tries again.
					if (bmp == null)
						return;
					synchronized (mCache) {
						mCache.put(url, bmp);
					}
				}
				final Bitmap fbmp = bmp;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (url.equals(imageView.getTag()))
							imageView.setImageBitmap(fbmp);
					}
				});
			}
		});
	}

	private static Bitmap getHttpBitmap(String imgurl) {
		Bitmap imgbitmap = null;
		try {
			// Connect and read each wait up to 30000 ms. Any error is printed, and the method
			// returns null.
			HttpURLConnection conn = (HttpURLConnection) new URL(imgurl).openConnection();
			conn.setConnectTimeout(miTimeoutMillis);
			conn.setReadTimeout(miTimeoutMillis);
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			imgbitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imgbitmap;
	}
}
