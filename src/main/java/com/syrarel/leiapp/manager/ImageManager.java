/*
 * Answers image requests from three tiers in order: an in-memory LRU of byte arrays, files in an
 * images folder under the app cache directory, and an HTTP fetch on the long-running pool.
 * Concurrent requests for one URL share a single download. The first caller starts it, and later
 * callers are queued in mWaiting under a lock on mLoading. A finished download is written to disk
 * and to memory before its callbacks are posted to the main thread.
 */
package com.syrarel.leiapp.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Loads image bytes (course covers) from URLs. Bytes are kept in memory and in files under the
 * cache directory, so a second request is answered at once.
 */
public class ImageManager {

    private File mCacheDir;
    /**
     * Capacity is counted in bytes because sizeOf returns the array length: 4 * 1024 * 1024 =
     * 4,194,304 bytes, so eight 512 KB images fill it.
     */
    private LruCache<String, byte[]> mMemoryCache = new LruCache<String, byte[]>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return value.length;
        }
    };
    /**
     * URLs with a fetch in progress; this set is also the lock that guards mWaiting.
     */
    private HashSet<String> mLoading = new HashSet<String>();
    private HashMap<String, ArrayList<IImageLoadCallback>> mWaiting = new HashMap<String, ArrayList<IImageLoadCallback>>();
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public ImageManager(Context context) {
        mCacheDir = new File(context.getCacheDir(), "images");
        mCacheDir.mkdirs();
    }

    /**
     * Returns the cached bytes of the image, or null. On null the image is fetched in the
     * background and, once it arrives, handed to the callback on the main thread. A failed fetch
     * calls nothing.
     */
    public byte[] loadImageData(final String url, final IImageLoadCallback callback) {
        byte[] bytes = mMemoryCache.get(url);
        if (bytes != null) {
            return bytes;
        }
        final File file = new File(mCacheDir, Uri.encode(url));
        if (file.isFile()) {
            try {
                bytes = readAll(new FileInputStream(file));
                mMemoryCache.put(url, bytes);
                return bytes;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        synchronized (mLoading) {
            // add returns false when the URL is already being fetched; the caller is queued
            // instead of starting a second download, and gets null now.
            if (!mLoading.add(url)) {
                if (callback != null) {
                    ArrayList<IImageLoadCallback> waiters = mWaiting.get(url);
                    if (waiters == null) {
                        waiters = new ArrayList<IImageLoadCallback>();
                        mWaiting.put(url, waiters);
                    }
                    waiters.add(callback);
                }
                return null;
            }
        }
        ThreadManager.getInstance().createLongPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10 * 1000);
                    connection.setReadTimeout(30 * 1000);
                    final byte[] loaded = readAll(connection.getInputStream());
                    connection.disconnect();
                    // Writes to a name with '#' appended and renames it afterwards, so the isFile
                    // check above never matches a half-written image.
                    File tmp = new File(mCacheDir, file.getName() + "#");
                    FileOutputStream out = new FileOutputStream(tmp);
                    out.write(loaded);
                    out.close();
                    tmp.renameTo(file);
                    mMemoryCache.put(url, loaded);
                    final ArrayList<IImageLoadCallback> waiters;
                    synchronized (mLoading) {
                        // Takes the queued callbacks out under the same lock that guards queuing.
                        waiters = mWaiting.remove(url);
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.imageBytesLoaded(url, loaded);
                            }
                            if (waiters != null) {
                                for (IImageLoadCallback waiter : waiters) {
                                    waiter.imageBytesLoaded(url, loaded);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on success and on failure alike, so the URL can be fetched again; after
                    // a failure, queued callbacks are dropped without being called.
                    synchronized (mLoading) {
                        mLoading.remove(url);
                        mWaiting.remove(url);
                    }
                }
            }
        });
        return null;
    }

    /**
     * Copies in 8 KB chunks until read returns -1, and closes the stream even when reading throws.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public interface IImageLoadCallback {
        void imageBytesLoaded(String imageUrl, byte[] imageBytes);
    }
}
