/*
 * Downloads one theme file over HTTP on a background thread into a fixed-name file in external
 * storage, and shows percentage progress in the dialog it is given. On success it asks an
 * installed theme content provider to apply the file. Themes.StartDownload builds and runs it.
 * doInBackground returns null on success or an error text, and onPostExecute uses that result to
 * choose between an error toast and the provider update. When the provider reports the theme as
 * applied, an interstitial ad is loaded and shown if showad is "show".
 */
package com.norletix.wa;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * The type arguments are the URL, a percentage from 0 to 100, and a result where null means the
 * file was fully written and any other value is a failure message.
 */
public class DownloadThemes extends AsyncTask<String, Integer, String> {
    private Context context;
    ProgressDialog mProgressDialog;
    /**
     * name serves both as the kind test and as the extension: "xml" selects the fixed theme file
     * name, while any other value such as "jpg" gives Wallpaper.jpg; only the exact showad value
     * "show" loads an ad.
     */
    String name; public String showad;
    private InterstitialAd mInterstitialAd;

    /**
     * The caller creates and owns the dialog; StartDownload also connects its cancel listener to
     * this task.
     */
    public DownloadThemes(Context context, ProgressDialog MProgressDialog, String name,String showad) {
        this.context = context;
        this.mProgressDialog = MProgressDialog;
        this.name = name;
        this.showad = showad;
    }

    /**
     * Builds the target path from name and the folder that Themes.GBWA picks, and does not open or
     * create the file itself.
     */
    @SuppressLint("SimpleDateFormat")
    public File getFile(String url) {
        // The folder name depends on NorleTixActivity.action_pacage through Themes.GBWA, so that
        // field must be set before a download starts.
        File folder = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + "/"+ Themes.GBWA(context) +"/Themes/downloads");
        File file;
        // Creates the whole folder chain on first use; if that fails, opening the FileOutputStream
        // later throws, and the download ends with that exception's text.
        if (!folder.exists())
            folder.mkdirs();
        // The loop exits once the name is free, either because no file exists or because deleting
        // the old one succeeded.
        do {
            // The file name is fixed for its kind, as the provider reads the theme by that name, so
            // an older file of that name is deleted to free it.
            if (name.equals("xml")){
                file = new File(folder, "com.gbwhatsapp_gb." + name);
            }else {
                file = new File(folder, "Wallpaper." + name);
            }

        } while (file.exists() && !file.delete());

        return file;
    }


    @SuppressLint("Wakelock")
    @Override
    protected String doInBackground(String... sUrl) {
        // A partial wake lock keeps the CPU running while the screen is off; the outer finally
        // releases it on every path, including the early returns for a bad status and for
        // cancellation.
        PowerManager powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock powerManagerWakeLock = powerManager
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        getClass().getName());
        powerManagerWakeLock.acquire();
        try {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            // The old file is removed here, before connecting, so a request that fails afterwards
            // still leaves no previous copy behind.
            File pFile = getFile(sUrl[0]);
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // Any status other than 200 ends the task before a file is opened, with a result
                // such as "Server returned HTTP 404 Not Found".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                // getContentLength gives -1 when the size is unknown; progress is then never
                // published and the dialog stays indeterminate.
                int fileLength = connection.getContentLength();
                input = connection.getInputStream();
                output = new FileOutputStream(pFile);
                byte[] data = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Cancellation is checked once per 4096-byte chunk; a cancelled AsyncTask gets
                    // onCancelled instead of onPostExecute, so the partial file is never applied.
                    if (isCancelled()) {
                        return null;
                    }
                    total += count;
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception, such as a malformed URL, an I/O error or a missing folder,
                // becomes the result text and is treated as a failure.
                return e.toString();
            } finally {
                // Close errors are ignored so that the connection is still disconnected
                // afterwards.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        } finally {
            powerManagerWakeLock.release();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so the dialog is visible before any bytes
        // arrive.
        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The first update switches the dialog from an indeterminate spinner to a 0–100 bar;
        // repeating this on later updates changes nothing.
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // Dismiss errors are ignored so that a dialog whose window is already gone cannot stop
            // the result handling.
            mProgressDialog.dismiss();
        } catch (Exception ignored) {
        }
        // Any non-null result, whether a status message or an exception text, shows the same error
        // toast and skips the apply step.
        if (result != null)
            Toast.makeText(context, R.string.errorbackup, Toast.LENGTH_LONG).show();
        else {

            // Only the first provider found by Themes.findThemeProviders is used, even when several
            // installed apps match.
            List<Map<String, String>> providers = Themes.findThemeProviders(context);
            if (providers !=null && providers.size()>0) {
                try {
                    String myProviderAuthority = providers.get(0).get("authority");
                    ContentValues contentValues  = new ContentValues();

                        contentValues.putNull("");

                        String PATH = Themes.GBWA(context) + "/Themes/downloads/com.gbwhatsapp_gb." + "xml";

                    // Ask the theme provider to apply the downloaded file; it answers 10 when applied
                    Uri uri = Uri.parse("content://"+myProviderAuthority+"/theme"+":"+PATH);
                    ContentResolver contentResolver = context.getContentResolver();
                    // The update count is read as the provider's status code: only 10 counts as
                    // applied, and any other value produces no message.
                    int update = contentResolver.update(uri, contentValues, null, null);
                    if (update == 10) {
                        Toast.makeText(context,R.string.apply_theme_done, Toast.LENGTH_SHORT).show();
                        mInterstitialAd = loadInterstitialAd(showad);
                    }

                } catch (Exception ignored) {
                    // Any exception from the lookup or update shows this permission-denial text,
                    // whatever its actual type.
                    Toast.makeText(context, "Security Exception: Permission Denial", Toast.LENGTH_SHORT).show();
                }
                // Returning here means the toast below runs only when no installed provider
                // matched.
                return;
                }
                Toast.makeText(context, "Security Exception: Permission Denial", Toast.LENGTH_SHORT).show();


        }
    }

    /**
     * When showad is not "show", the field is returned unchanged, which is null unless an earlier
     * call on this task set it.
     */
    public InterstitialAd loadInterstitialAd(String showad) {
        if (showad.equals("show")) {
            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            AdRequest adRequestInter = new AdRequest.Builder().build();
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad is shown as soon as it finishes loading, not at a later moment that
                    // the caller chooses.
                    mInterstitialAd.show();
                }
            });
            mInterstitialAd.loadAd(adRequestInter);
            return mInterstitialAd;
        }
        return mInterstitialAd;
    }
}
