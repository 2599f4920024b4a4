package com.norletix.wa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the list's preview images off the UI thread, keeping each as a file in the cache folder.
 */
public class ImageLoader {
    private final File cacheDir;
    /**
     * Weak keys let a view that is gone drop out of the map. The value is the latest url asked for
     * that view, so a slower, earlier download never replaces it.
     */
    private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * At most three downloads run at once; later requests wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        cacheDir = context.getCacheDir();
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        // A reused row shows the placeholder, not the last theme's image, until this one arrives.
        views.put(imageView, url);
        imageView.setImageResource(R.drawable.placeholder);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The row may have been bound to another url while this one loaded. A null
                        // bitmap leaves the placeholder.
                        if (bitmap != null && url.equals(views.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String url) {
        // The same url always gives the same file name, so a second load reads from disk instead
        // of the network.
        File file = new File(cacheDir, String.valueOf(url.hashCode()));
        try {
            if (!file.exists()) {
                // The final name appears only after the copy returns, so a file found by exists()
                // is not one still being written.
                File part = new File(cacheDir, file.getName() + ".part");
                InputStream is = new URL(url).openConnection().getInputStream();
                OutputStream os = new FileOutputStream(part);
                Themes.CopyStream(is, os);
                os.close();
                is.close();
                part.renameTo(file);
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap == null) {
                // CopyStream ends quietly on a broken connection: drop the cut file so a later load fetches again.
                file.delete();
            }
            return bitmap;
        } catch (Exception e) {
            // Any failure, such as a bad url or a closed connection, gives null and keeps the
            // placeholder.
            return null;
        }
    }
}
