// Stand-in for ASimpleCache (org.afinal.simplecache.ACache), in the app's modified form: a file
// cache, one file per key in the cache's directory. Strings are stored as UTF-8 text, other values
// Java-serialised; a missing or unreadable entry reads as null. A file is named after the key's
// hashCode while FILE_NAME_FORMAT is true, after the key itself when it is false. getCache() is the
// app-wide cache; getCourseRecordsCache() is the signed-in user's cache directory
// (LEIApplication.mCacheDir, set at login), or the app-wide cache before that.
package org.afinal.simplecache;

import android.content.Context;

import com.syrarel.leiapp.LEIApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

public class ACache {
	public static boolean FILE_NAME_FORMAT = true;
	private static final HashMap<String, ACache> caches = new HashMap<String, ACache>();
	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
	}

	public static ACache get(Context context) {
		return get(context, "ACache");
	}

	public static ACache get(Context context, String cacheName) {
		return get(new File(context.getCacheDir(), cacheName));
	}

	public static synchronized ACache get(File dir) {
		ACache cache = caches.get(dir.getAbsolutePath());
		if (cache == null) {
			cache = new ACache(dir);
			caches.put(dir.getAbsolutePath(), cache);
		}
		return cache;
	}

	public static ACache getCache() {
		return get(LEIApplication.getInstance());
	}

	public static ACache getCourseRecordsCache() {
		return LEIApplication.mCacheDir != null ? get(LEIApplication.mCacheDir) : getCache();
	}

	public void put(String key, String value) {
		write(key, value.getBytes(StandardCharsets.UTF_8));
	}

	public void put(String key, Serializable value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		write(key, bytes.toByteArray());
	}

	public String getAsString(String key) {
		byte[] data = read(key);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	public Object getAsObject(String key) {
		byte[] data = read(key);
		if (data == null)
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public synchronized boolean remove(String key) {
		return file(key).delete();
	}

	private File file(String key) {
		return new File(dir, FILE_NAME_FORMAT ? String.valueOf(key.hashCode()) : key);
	}

	private synchronized void write(String key, byte[] data) {
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file(key));
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private synchronized byte[] read(String key) {
		File f = file(key);
		try {
			return f.exists() ? Files.readAllBytes(f.toPath()) : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
