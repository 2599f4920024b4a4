/*
 * Each test launches the list with an intent action that selects the target code, waits for three
 * rows, taps a row's apply button and waits for the toast it expects. The stub provider is
 * installed with a read permission, or not at all, and downloaded files are compared byte for byte
 * with the ones the test server serves from stubs/themes/files.
 */
package com.norletix.wa;

import static com.norletix.wa.Start.launch;
import static com.norletix.wa.Start.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.TargetAppProvider;

/** The apply button downloads a theme's files and hands them to the target app's provider. */
@RunWith(RobolectricTestRunner.class)
public class ApplyThemeTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static ListView listed(String action) throws Exception {
        final ListView list = launch(action).list;
        waitFor(() -> list.getChildCount() == 3);
        return list;
    }

    /**
     * Resetting first keeps a toast from an earlier tap from satisfying showedToast.
     */
    private static void apply(ListView list, int row, final String toast) throws Exception {
        ShadowToast.reset();
        list.getChildAt(row).findViewById(R.id.apply_theme_btn).performClick();
        waitFor(() -> ShadowToast.showedToast(toast));
    }

    private File download(String name) {
        // The folder comes from GBWA for the current action code, so a test must launch, which
        // sets that code, before calling this.
        return new File(Environment.getExternalStorageDirectory(), Themes.GBWA(app) + "/Themes/downloads/" + name);
    }

    private void assertServed(String served, String downloaded) throws Exception {
        // The saved name differs from the served one: Blue_bg.jpg is stored as Wallpaper.jpg,
        // keeping its extension.
        assertArrayEquals(Files.readAllBytes(new File("stubs/themes/files", served).toPath()),
                Files.readAllBytes(download(downloaded).toPath()));
    }

    @Test
    public void applyDownloadsTheFilesAndTheProviderAppliesThem() throws Exception {
        TargetAppProvider.install(app, "com.gbwhatsapp.themes.android.provider.ACCESS");
        ListView list = listed("com.norletix");
        apply(list, 0, app.getString(R.string.apply_theme_done));
        assertServed("Blue_bg.jpg", "Wallpaper.jpg");
        assertServed("Blue_xml.xml", "com.gbwhatsapp_gb.xml");
        // A second tap before the first one's downloads end finds their files in place.
        ShadowToast.reset();
        View applyGreen = list.getChildAt(1).findViewById(R.id.apply_theme_btn);
        applyGreen.performClick();
        applyGreen.performClick();
        CountDownLatch downloadsEnded = new CountDownLatch(1);
        // Static AsyncTask.execute queues on the serial default executor, so countDown runs only
        // after the tasks queued before it; the test takes that as both taps' downloads having
        // ended.
        AsyncTask.execute(downloadsEnded::countDown);
        assertTrue(downloadsEnded.await(20, TimeUnit.SECONDS));
        // Runs the main-thread work those downloads posted, which includes the done toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.apply_theme_done), ShadowToast.getTextOfLatestToast());
        // Green's wallpaper is a png, and applying it leaves no Blue Wallpaper.jpg beside
        // Wallpaper.png.
        assertFalse(download("Wallpaper.jpg").exists());
        assertServed("green.png", "Wallpaper.png");
        assertServed("green.xml", "com.gbwhatsapp_gb.xml");
    }

    @Test
    public void actionCodesChooseTheFolderAndTheProvidersReadPermission() {
        // Each row holds an action code, the folder GBWA gives for it, and the provider read
        // permission that code looks for; gb and main share a folder but not a permission.
        String[][] cases = {{"gb3", "GBWhatsApp3", "com.gbwhatsapp3.themes.android.provider.ACCESS"},
                {"gb", "GBWhatsApp", "com.gbwhatsapp.themes.android.provider.ACCESS"},
                {"wa", "WhatsApp", "com.whatsapp.themes.android.provider.ACCESS"},
                {"main", "GBWhatsApp", "com.gb.themes.android.provider.ACCESS"}};
        for (String[] installed : cases) {
            TargetAppProvider.install(app, installed[2]);
            for (String[] c : cases) {
                NorleTixActivity.action_pacage = c[0];
                assertEquals(c[1], Themes.GBWA(app));
                // With one provider installed at a time, only the code whose permission matches
                // finds it, 1 on the diagonal and 0 elsewhere, while the folder does not depend on
                // what is installed.
                assertEquals(c == installed ? 1 : 0, Themes.findThemeProviders(app).size());
            }
        }
        // After both loops the installed permission and the code are both main's, so exactly one
        // provider is found and its map holds the stub's authority.
        assertEquals(TargetAppProvider.AUTHORITY, Themes.findThemeProviders(app).get(0).get("authority"));
    }

    @Test
    public void anotherActionOnlyShowsTheToast() throws Exception {
        apply(listed("android.intent.action.MAIN"), 0, "To apply Themes please open Themes From GBWA");
        // An empty name gives the downloads folder itself, so a MAIN launch does not even create
        // it.
        assertFalse(download("").exists());
    }

    @Test
    public void aFailedDownloadShowsTheError() throws Exception {
        TargetAppProvider.install(app, "com.gbwhatsapp.themes.android.provider.ACCESS");
        // The third row's theme cannot be fetched from the test server, which gives the error
        // toast.
        apply(listed("com.norletix"), 2, app.getString(R.string.errorbackup));
    }

    @Test
    public void noProviderShowsThePermissionDenial() throws Exception {
        // com.nothemes selects code wa and no provider is installed, so apply ends in the
        // permission-denial toast, yet the theme XML has already been downloaded into wa's folder.
        apply(listed("com.nothemes"), 0, "Security Exception: Permission Denial");
        assertServed("Blue_xml.xml", "com.gbwhatsapp_gb.xml");
    }
}
