/*
 * Full-screen viewer for one image, whose location is passed as the "url" intent extra. onCreate
 * reads the extra, closing at once if it is absent, then starts LoadImageTask. The task calls
 * loadBitmap off the UI thread, and onPostExecute either shows the bitmap in the ZoomImage and
 * hides the spinner, or shows a toast and closes the activity.
 */
package com.norletix.wa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;

public class ImageActivity extends Activity {
    public ZoomImage iv;
    public String url = "http://i.imgur.com/3YusfBZ.jpg";
    Context ctx;
    ProgressBar progressBar;

    @SuppressLint("ShowToast")
    private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Refers to the same activity as ImageActivity.this; it supplies the context for the toast
         * and the finish call.
         */
        final ImageActivity owner;

        private LoadImageTask(ImageActivity imageActivity) {
            this.owner = imageActivity;
        }

        @Override
        protected Bitmap doInBackground(String... objects) {
            String str = objects[0];
            System.out.println(str);
            return ImageActivity.this.loadBitmap(str);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null bitmap covers decode failures, exceptions and OutOfMemoryError alike; after
            // an exception the user sees both error[102] and Error[106].
            if (bitmap != null) {
                iv.setImageBitmap(bitmap);
                progressBar.setVisibility(View.GONE);
                return;
            }
            Toast.makeText(this.owner.ctx, "Error[106]", Toast.LENGTH_SHORT).show();
            this.owner.finish();
        }
    }

    public Bitmap loadBitmap(String str) {
        try {
            // Paths containing "Avatars" or ".Statuses" are decoded as local files, and anything
            // else is opened as a URL; decodeFile returns null for a missing or unreadable file.
            if (str.contains("Avatars")) {
                return BitmapFactory.decodeFile(str);
            }
            if (str.contains(".Statuses")) {
                return BitmapFactory.decodeFile(str);
            }
            InputStream input = new URL(str).openConnection().getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                // The stream is closed even when decoding throws.
                input.close();
            }
        } catch (Exception e) {
            // loadBitmap runs on the task's background thread, so the toast has to be posted to
            // the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(ImageActivity.this, "error[102]", Toast.LENGTH_SHORT).show();
                }
            });
            return null;
        } catch (OutOfMemoryError e2) {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.abc);
        Intent intent = getIntent();
        // Without the extra, the activity closes before its views are looked up or any task
        // starts.
        if (intent.hasExtra("url")) {
            this.url = intent.getExtras().getString("url");
        } else {
            finish();
            return;
        }
        this.iv = findViewById(R.id.touch);
        this.progressBar = findViewById(R.id.progress);
        ctx = getBaseContext();
        new LoadImageTask(this).execute(this.url);
    }
}
