/*
 * Shared helpers for the Robolectric tests plus a runnable start test. host readies graphics and
 * the theme server, launch builds NorleTixActivity with storage already granted, and waitFor lets
 * the main looper and background threads run until a condition holds. Tests call host or launch
 * before any fetch, so the themes.url property already points at the server.
 */
package com.norletix.wa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.TargetAppProvider;
import stubs.ThemeServer;

/**
 * The README's start: runs NorleTixActivity under Robolectric as a target app starts it, with the
 * action in the "action" property, prints the rows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Starts the stand-in theme server and decodes one image on the main thread: Robolectric's native
     * graphics can abort the JVM when their first use is on background threads.
     */
    static String host() throws Exception {
        BitmapFactory.decodeFile("stubs/themes/previews/green_wp.png");
        return ThemeServer.start();
    }

    /** Starts the host, grants storage as the user would, and launches the list. */
    static NorleTixActivity launch(String action) throws Exception {
        host();
        Application app = RuntimeEnvironment.getApplication();
        // Without this grant the activity asks for the permission and finishes without building
        // its list, as ThemeListTest checks.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(action).setClass(app, NorleTixActivity.class);
        // setup runs create, start, resume and visible, so rows are laid out as child views that
        // tests can read and click.
        return Robolectric.buildActivity(NorleTixActivity.class, intent).setup().get();
    }

    /** Runs the main looper until done holds, for at most twenty seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before any idling, so one that already holds returns at once.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass runs main-thread tasks due in the next 20 ms of looper time, then sleeps
            // 20 ms of real time so network and executor threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static boolean loaded(View row, int id) {
        return ((ImageView) row.findViewById(id)).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void start() throws Exception {
        String action = System.getProperty("action", "com.norletix");
        // Installs the permission the action's code looks for: com.norletix3 gets gb3's,
        // com.nothemes gets wa's, and any other action gets gb's, which a MAIN launch (code main)
        // does not match.
        String permission = action.equals("com.norletix3") ? "com.gbwhatsapp3.themes.android.provider.ACCESS"
                : action.equals("com.nothemes") ? "com.whatsapp.themes.android.provider.ACCESS"
                : "com.gbwhatsapp.themes.android.provider.ACCESS";
        TargetAppProvider.install(RuntimeEnvironment.getApplication(), permission);
        final NorleTixActivity activity = launch(action);
        final ListView list = activity.list;
        // Rows exist before previews load; this first wait keeps the next from passing on an empty
        // list, where its loop would return true at once.
        waitFor(() -> list.getChildCount() > 0);
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (!loaded(list.getChildAt(i), R.id.image_wp) || !loaded(list.getChildAt(i), R.id.image_chats)) {
                    return false;
                }
            }
            return true;
        });
        System.out.println("action " + action + " -> " + NorleTixActivity.action_pacage);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("row " + i + ": " + ((TextView) row.findViewById(R.id.theme_name)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.theme_date)).getText()
                    + (row.findViewById(R.id.new_theme).getVisibility() == View.VISIBLE ? " | new" : ""));
        }
        View root = activity.getWindow().getDecorView();
        // Sized to the decor view that setup laid out; a zero width or height would make
        // createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // FileOutputStream throws when the target folder does not exist under the working
        // directory.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }
}
