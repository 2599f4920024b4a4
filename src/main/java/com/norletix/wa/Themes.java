/*
 * Static helpers shared by the screens: a connectivity check, a toast, starting a theme download
 * with a cancellable dialog, the index URL, and file, stream and process utilities. GBWA and
 * findThemeProviders both branch on NorleTixActivity.action_pacage, so the folder and the provider
 * they choose match only when both are read under the same value. DownloadThemes calls both, the
 * first in the background and the second after the download.
 */
package com.norletix.wa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Themes {

    public static String GBNEWTheme = "new";
    /**
     * Read by NorleTixActivity.onCreate to decide the mode passed to ThemesAdapter.
     */
    public static String NewThemeStr = "old";
    public static String Test = "GB";

    /**
     * Returns true whenever the system reports an active network; it does not contact the index
     * server.
     */
    public static boolean isOnline(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null;
    }

    public static void ShowToast(int str, Context c) {
        Toast.makeText(c, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog starts indeterminate and switches to a bar on the first progress update; because
     * it is cancelable, dismissing it calls cancel(true), and the download loop then stops at its
     * next isCancelled check.
     */
    public static void StartDownload(Activity cm, String url, String name, String showads) {
        final ProgressDialog mProgressDialog = new ProgressDialog(cm);
        mProgressDialog.setMessage(cm.getString(R.string.downloading_theme));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        final DownloadThemes downloadThemes = new DownloadThemes(cm, mProgressDialog,
                name, showads);
        downloadThemes.execute(url);
        // The listener is attached after execute, which is safe because execute returns at once
        // and the dialog is shown in onPreExecute on this same thread.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadThemes.cancel(true);
            }
        });
    }

    /**
     * "gb3" and "wa" each get their own folder name; "gb", "main", the initial "non" and any other
     * value share the third.
     */
    public static String GBWA(Context context) {
        if (NorleTixActivity.action_pacage.equals("gb3")){
            return "GBWhatsApp3";
        }else if (NorleTixActivity.action_pacage.equals("wa")){
            return "WhatsApp";
        }else {
            return  "GBWhatsApp";
        }
    }


    // The themes.url system property points the index at another server.
    public final static String URL = System.getProperty("themes.url",
            "https://downloads.example/wp-content/uploads/Themes/NorleTixApp.xml");

    /**
     * Deletes depth-first, children before their parent, since a directory must be empty to be
     * removed; individual delete failures are not reported.
     */
    public static void DeleteDirectory(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            for (int i = 0; i < children.length; i++) {
                DeleteDirectory(children[i]);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, and closes neither stream; any exception
     * ends the copy quietly, leaving whatever was already written.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        try {
            final int buffer_size = 1024;
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
        }
    }

    public static void Restart() {
        // Ends the current process at once, so no lifecycle callbacks or finally blocks in other
        // threads run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Scans the providers of every installed package and keeps those whose readPermission equals
     * the permission string for the current action_pacage; each match becomes a map with "label"
     * and "authority", in the order the package manager lists them, and DownloadThemes uses only
     * the first. An exception returns whatever was collected up to that point.
     */
    public static List<Map<String, String>> findThemeProviders(Context context) {
        List<Map<String, String>> arrayList = new ArrayList<>();
        try {
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS);
            if (installedPackages != null) {
                for (PackageInfo packageInfo : installedPackages) {
                    ProviderInfo[] providerInfoArr = packageInfo.providers;
                    if (providerInfoArr != null) {
                        for (ProviderInfo providerInfo : providerInfoArr) {
                            // readPermission is null for providers that declare none; every branch
                            // checks for null before comparing.
                            String readPermission = providerInfo.readPermission;
                            if (NorleTixActivity.action_pacage.equals("gb3")) {
                                if (readPermission != null && readPermission.equals("com.gbwhatsapp3.themes.android.provider.ACCESS")) {
                                    String info = providerInfo.loadLabel(packageManager).toString();
                                    Map<String, String> hashMap = new HashMap<>();
                                    hashMap.put("label", info);
                                    hashMap.put("authority", providerInfo.authority);
                                    arrayList.add(hashMap);
                                    Log.e("themes_provider", "authority_put - " + providerInfo.authority);
                                }
                            } else if (NorleTixActivity.action_pacage.equals("gb")) {
                                if (readPermission != null && readPermission.equals("com.gbwhatsapp.themes.android.provider.ACCESS")) {
                                    String info = providerInfo.loadLabel(packageManager).toString();
                                    Map<String, String> hashMap = new HashMap<>();
                                    hashMap.put("label", info);
                                    hashMap.put("authority", providerInfo.authority);
                                    arrayList.add(hashMap);
                                    Log.e("themes_provider", "authority_put - " + providerInfo.authority);
                                }
                            } else if (NorleTixActivity.action_pacage.equals("wa")) {
                                if (readPermission != null && readPermission.equals("com.whatsapp.themes.android.provider.ACCESS")) {
                                    String info = providerInfo.loadLabel(packageManager).toString();
                                    Map<String, String> hashMap = new HashMap<>();
                                    hashMap.put("label", info);
                                    hashMap.put("authority", providerInfo.authority);
                                    arrayList.add(hashMap);
                                    Log.e("themes_provider", "authority_put - " + providerInfo.authority);
                                }
                            } else if (readPermission != null && readPermission.equals("com.gb.themes.android.provider.ACCESS")) {
                                String info = providerInfo.loadLabel(packageManager).toString();
                                Map<String, String> hashMap = new HashMap<>();
                                hashMap.put("label", info);
                                hashMap.put("authority", providerInfo.authority);
                                arrayList.add(hashMap);
                                Log.e("themes_provider", "authority_put - " + providerInfo.authority);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return arrayList;
    }
}
