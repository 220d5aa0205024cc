/*
 * Caches downloaded images as files in an images folder under the app cache dir, each named by its
 * URL string's hashCode. getDisplayImage decodes the cached file when there is one. Otherwise it
 * queues a background download on AsyncTask's shared thread pool and returns null, so callers must
 * ask again later to get the bitmap. download streams into a temporary .part file and then renames
 * it, so the name that getDisplayImage checks appears only after the copy completes.
 */
package com.elroren.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * Keeps downloaded images in a folder under the cache dir.
 */
public class ImageLoader {
    private final File cacheDir;

    public ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        // Created up front so that createTempFile and the final file have a parent folder; an
        // existing folder is left as it is.
        cacheDir.mkdirs();
    }

    /**
     * Returns the cached image for url, or null after starting its download off the main thread.
     * A string that is no URL throws.
     */
    public Bitmap getDisplayImage(String url) throws MalformedURLException {
        final URL source = URI.create(url).toURL();
        final File file = new File(cacheDir, String.valueOf(url.hashCode()));
        if (file.exists()) {
            return BitmapFactory.decodeFile(file.getPath());
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(source, file);
                } catch (IOException e) {
                    Log.w("ImageLoader", "Download failed: " + source, e);
                }
            }
        });
        return null;
    }

    private void download(URL source, File file) throws IOException {
        File part = File.createTempFile("download", ".part", cacheDir);
        try (InputStream in = source.openStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        // If the rename fails, the temporary copy is removed and no cached file exists, so a later
        // getDisplayImage call starts a new download.
        if (!part.renameTo(file)) {
            part.delete();
        }
    }
}
