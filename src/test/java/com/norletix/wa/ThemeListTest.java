/*
 * Tests of the theme list: rows and labels from the served index, the search filter, a query typed
 * before the list loads, how intent actions map to target codes, refused storage, lost
 * connectivity, and XMLParser.getValue. Most start through Start.launch, which grants storage; the
 * action test builds the activity itself without that grant.
 */
package com.norletix.wa;

import static com.norletix.wa.Start.launch;
import static com.norletix.wa.Start.loaded;
import static com.norletix.wa.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The theme list and its search. */
@RunWith(RobolectricTestRunner.class)
public class ThemeListTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheServersThemesWithDatesNewLabelsAndPreviews() throws Exception {
        NorleTixActivity activity = launch("com.norletix");
        final ListView list = activity.list;
        // Also waits for the second row's chats preview, so the checks run on rows whose images
        // have arrived.
        waitFor(() -> list.getChildCount() == 3 && loaded(list.getChildAt(1), R.id.image_chats));
        assertEquals("gb", NorleTixActivity.action_pacage);
        View blue = list.getChildAt(0), green = list.getChildAt(1), red = list.getChildAt(2);
        assertEquals("Blue", text(blue, R.id.theme_name));
        assertEquals("2026-12-01", text(blue, R.id.theme_date));
        // Only Blue carries the new label; Green and Red have it GONE.
        assertEquals(View.VISIBLE, blue.findViewById(R.id.new_theme).getVisibility());
        assertEquals("Green Night", text(green, R.id.theme_name));
        assertEquals(View.GONE, green.findViewById(R.id.new_theme).getVisibility());
        assertEquals(View.GONE, red.findViewById(R.id.new_theme).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void searchFiltersByNameInAnyCaseAndAnEmptyQueryBringsAllBack() throws Exception {
        NorleTixActivity activity = launch("com.norletix");
        final ListView list = activity.list;
        // getCount is the adapter's item count, while getChildCount counts laid-out row views,
        // which follow later.
        waitFor(() -> list.getCount() == 3);
        final EditText query = (EditText) activity.findViewById(R.id.search_src_text);
        // On a device filtering runs on another thread: the rows stay until its result is published.
        Method filtering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        // performFiltering is protected, so reflection calls it; it computes a result without
        // publishing it.
        filtering.setAccessible(true);
        filtering.invoke(activity.adapter.getFilter(), "nIGh");
        // Still 3 items after a computed filter, so the adapter's data changes only when a result
        // is published.
        assertEquals(3, activity.adapter.getCount());
        query.setText("nIGh");
        // nIGh matches Green Night in any case; the item count drops first and the row views
        // follow on layout, hence two waits.
        waitFor(() -> list.getCount() == 1);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Green Night", text(list.getChildAt(0), R.id.theme_name));
        query.setText("");
        waitFor(() -> list.getCount() == 3);
    }

    @Test
    public void typingBeforeTheListHasLoadedLeavesTheListToLoad() throws Exception {
        final CountDownLatch listHeld = new CountDownLatch(1);
        // The list download waits behind this task, as behind a slow connection.
        AsyncTask.execute(() -> {
            try {
                // The wait is capped at 10 seconds so the serial queue is not held forever if the
                // test fails.
                listHeld.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        NorleTixActivity activity = launch("com.norletix");
        ((EditText) activity.findViewById(R.id.search_src_text)).setText("nIGh");
        listHeld.countDown();
        final ListView list = activity.list;
        // All three rows appear although the box holds nIGh: a query typed before the data arrived
        // does not filter it.
        waitFor(() -> list.getCount() == 3);
    }

    @Test
    public void actionsMapToTargetCodesAndRefusedStorageClosesWithoutFetching() {
        String[][] cases = {{"com.norletix3", "gb3"}, {"com.nothemes", "wa"}, {"com.norletix", "gb"},
                {"android.intent.action.MAIN", "main"}};
        for (String[] c : cases) {
            Intent intent = new Intent(c[0]).setClass(RuntimeEnvironment.getApplication(), NorleTixActivity.class);
            // Only create runs and storage is not granted, so the activity requests
            // WRITE_EXTERNAL_STORAGE and finishes.
            NorleTixActivity activity = Robolectric.buildActivity(NorleTixActivity.class, intent).create().get();
            // action_pacage is set from the action even when the launch is refused.
            assertEquals(c[1], NorleTixActivity.action_pacage);
            assertTrue(activity.isFinishing());
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // A null adapter shows the list was never built.
            assertNull(activity.adapter);
        }
        // A launch with no action keeps the last target.
        Robolectric.buildActivity(NorleTixActivity.class).create();
        // action_pacage is static, so an intent without an action leaves main from the last case.
        assertEquals("main", NorleTixActivity.action_pacage);
    }

    @Test
    public void offlineShowsTheToastAndCloses() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline to the activity's connectivity
        // check.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NorleTixActivity activity = launch("com.norletix");
        assertEquals(app.getString(R.string.UpErr), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(activity.adapter);
    }

    @Test
    public void getValueIsNullForAMissingChild() throws Exception {
        XMLParser parser = new XMLParser();
        Element theme = parser.getDomElement("<theme><name>Blue</name></theme>").getDocumentElement();
        assertEquals("Blue", parser.getValue(theme, "name"));
        // A missing child yields null, not an exception or an empty string.
        assertNull(parser.getValue(theme, "datenew"));
    }
}
