/*
 * Tapping a preview starts ImageActivity with that preview's URL in the url extra. Opened directly
 * with such an extra, the activity shows the decoded image, zooms on a synthetic two-finger pinch,
 * reads a path under Avatars from disk, and on a load error shows two toasts and finishes.
 */
package com.norletix.wa;

import static com.norletix.wa.Start.launch;
import static com.norletix.wa.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;


/** A preview opens full screen and zooms with a pinch. */
@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {
    /**
     * Event time in milliseconds, advanced by 20 for each event so the gesture detector sees time
     * move forward.
     */
    private long time;

    private static ImageActivity open(String url) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class).putExtra("url", url);
        final ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        // The failure path finishes the activity, so waiting only for the progress bar to hide
        // would time out there.
        waitFor(() -> activity.progressBar.getVisibility() == View.GONE || activity.isFinishing());
        return activity;
    }

    private static int shownWidth(ImageActivity activity) {
        return ((BitmapDrawable) activity.iv.getDrawable()).getBitmap().getWidth();
    }

    /**
     * Builds an event with one finger for each x, finger i at (x, x) with pointer id i, so each
     * finger keeps its id across the pinch's events.
     */
    private MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = xs[i];
        }
        time += 20;
        return MotionEvent.obtain(0, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Reads the X scale from a copy of the image matrix; ZoomImage scales both axes by the same
     * factor.
     */
    private static float scale(ImageActivity activity) {
        float[] values = new float[9];
        new Matrix(activity.iv.getImageMatrix()).getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void previewTapsOpenTheImageByTheIdRulesAndAPinchZoomsIt() throws Exception {
        String server = Start.host();
        NorleTixActivity list = launch("com.norletix");
        final ListView rows = list.list;
        waitFor(() -> rows.getChildCount() == 3);
        rows.getChildAt(0).findViewById(R.id.image_wp).performClick();
        Intent blueWallpaper = shadowOf(list).getNextStartedActivity();
        assertEquals(server + "/previews/Blue_wp.jpg", blueWallpaper.getStringExtra("url"));
        rows.getChildAt(0).findViewById(R.id.image_chats).performClick();
        assertEquals(server + "/previews/Blue_chats.jpg", shadowOf(list).getNextStartedActivity().getStringExtra("url"));
        rows.getChildAt(1).findViewById(R.id.image_chats).performClick();
        Intent greenChats = shadowOf(list).getNextStartedActivity();
        // Green's row shows Green Night, yet its URL names green_chats.png, so the URL does not
        // come from the shown name.
        assertEquals(server + "/previews/green_chats.png", greenChats.getStringExtra("url"));
        assertEquals(ImageActivity.class.getName(), greenChats.getComponent().getClassName());

        ImageActivity image = open(blueWallpaper.getStringExtra("url"));
        assertEquals(60, shownWidth(image));
        float before = scale(image);
        image.iv.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150));
        // POINTER_DOWN with pointer index 1 in the index bits: the second finger lands at 250
        // while the first stays at 150.
        image.iv.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 250));
        image.iv.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300));
        image.iv.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 350));
        // The fingers spread from 100 apart on each axis to 400, a span ratio of 4 that stays
        // under ZoomImage's cap of 5, so asserting more than 1.5 leaves margin for how the
        // detector measures span.
        image.iv.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 400));
        assertTrue(scale(image) > before * 1.5f);
    }

    @Test
    public void aPathUnderAvatarsIsReadAsALocalFile() throws Exception {
        Start.host();
        File avatar = new File(Environment.getExternalStorageDirectory(), "Avatars/green.png");
        avatar.getParentFile().mkdirs();
        Files.copy(new File("stubs/themes/previews/green_wp.png").toPath(), avatar.toPath());
        // No URL is fetched here; Start.host() runs only for its main-thread decode.
        assertEquals(60, shownWidth(open(avatar.getPath())));
    }

    @Test
    public void aFailedLoadShowsBothErrorsAndCloses() throws Exception {
        // The test server answers 404 for a path with no file under stubs/themes.
        ImageActivity image = open(Start.host() + "/previews/missing.jpg");
        assertTrue(image.isFinishing());
        // Both toasts are expected, each with its own code and capital.
        assertTrue(ShadowToast.showedToast("error[102]"));
        assertTrue(ShadowToast.showedToast("Error[106]"));
    }
}
