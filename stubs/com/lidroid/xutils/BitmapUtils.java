// Stand-in for the xUtils 2 library's BitmapUtils: loads images from http(s) URLs and local files
// (a path or a file:// URI) into ImageViews on background threads. While one loads, the view shows
// the default loading image if one is set. The bitmap is decoded in the config's Bitmap.Config and,
// unless the config shows the original, sampled down by powers of two as long as it stays at least
// as large as its maximum size (the screen by default); it is kept in a memory cache and set on the
// view if the view still wants that image, with the config's animation. A failed load leaves the
// view as it is.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapUtils {
	private static final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "BitmapUtils");
		t.setDaemon(true);
		return t;
	});
	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final WeakHashMap<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
	private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private BitmapDisplayConfig defaultConfig;
	private int loadingImage;

	public BitmapUtils(Context context) {
		this.context = context;
	}

	public BitmapUtils configDefaultLoadingImage(int resId) {
		loadingImage = resId;
		return this;
	}

	public void clearMemoryCache() {
		memory.evictAll();
	}

	public void display(ImageView view, String uri) {
		display(view, uri, null);
	}

	public void display(final ImageView view, final String uri, BitmapDisplayConfig config) {
		if (config == null) {
			if (defaultConfig == null) {
				defaultConfig = new BitmapDisplayConfig();
				defaultConfig.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(context));
			}
			config = defaultConfig;
		}
		final BitmapSize max = config.isShowOriginal() ? null : config.getBitmapMaxSize();
		final Bitmap.Config bitmapConfig = config.getBitmapConfig();
		final Animation animation = config.getAnimation();
		final String key = uri + "#" + (max == null ? "" : max.getWidth() + "x" + max.getHeight()) + "#" + bitmapConfig;
		wanted.put(view, key);
		Bitmap cached = memory.get(key);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		if (loadingImage != 0)
			view.setImageResource(loadingImage);
		if (TextUtils.isEmpty(uri))
			return;
		executor.execute(() -> {
			final Bitmap bitmap = load(uri, max, bitmapConfig);
			if (bitmap == null)
				return;
			memory.put(key, bitmap);
			main.post(() -> {
				if (key.equals(wanted.get(view))) {
					wanted.remove(view);
					view.setImageBitmap(bitmap);
					if (animation != null)
						view.startAnimation(animation);
				}
			});
		});
	}

	private static Bitmap load(String uri, BitmapSize max, Bitmap.Config config) {
		try {
			byte[] data;
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
				try {
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
						return null;
					InputStream in = conn.getInputStream();
					data = in.readAllBytes();
					in.close();
				} finally {
					conn.disconnect();
				}
			} else
				data = Files.readAllBytes(new File(uri.startsWith("file://") ? uri.substring(7) : uri).toPath());
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = config;
			if (max != null && max.getWidth() > 0 && max.getHeight() > 0) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				int sample = 1;
				while (options.outWidth / (sample * 2) >= max.getWidth() && options.outHeight / (sample * 2) >= max.getHeight())
					sample *= 2;
				options.inSampleSize = sample;
				options.inJustDecodeBounds = false;
			}
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception | OutOfMemoryError e) {
			return null;
		}
	}
}
