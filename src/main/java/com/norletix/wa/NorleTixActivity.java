/*
 * Shows the list of downloadable themes. onCreate stores the target code chosen by the launching
 * intent's action in the static action_pacage, which Themes reads to pick the folder and the
 * provider permission. If ZoomImage.getImages passes and a network is reported, it then starts
 * GetThemeLinkXml. That task parses the XML index into ListMap on a background thread, and its
 * onPostExecute wraps ListMap in a ThemesAdapter bound to list. The search field filters the
 * adapter only once it exists.
 */
package com.norletix.wa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NorleTixActivity extends AppCompatActivity {
    // All static variables
    static final String KEY_ID = "id";
    /**
     * Each KEY_ value is used both as a child tag name in the index XML and as the matching key in
     * each theme's map.
     */
    static final String KEY_Name = "name";
    static final String KEY_Date = "date";
    static final String KEY_Theme = "theme";
    static final String KEY_DATE_NEW = "datenew";
    static final String KEY_WP_THEME_dl = "wp_theme_dl";
    static final String KEY_XML_THEME_dl = "xml_theme_dl";
    static final String KEY_NEW = "new";
    static final String KEY_IMAGE_CONVERSATION = "image_conversation";
    static final String KEY_IMAGE_Chats = "image_chats";
    /**
     * This is read by Themes.GBWA and Themes.findThemeProviders to choose the folder and the
     * provider permission.
     * Being static, it keeps its last value across launches whose intent has no action.
     */
    public static String action_pacage = "non";
    ListView list;
    ThemesAdapter adapter;
    String newThemes = "i";
    /**
     * doInBackground fills this field and returns null, so onPostExecute reads the list from here
     * rather than from its argument.
     */
    ArrayList<HashMap<String, String>> ListMap;
    /**
     * Set true below API 23, where no runtime grant exists, or when the reflected permission check
     * returns PERMISSION_GRANTED.
     */
    boolean storagePermissionGranted = false;
    private AdView adView;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        // Only the exact value "new" gives "new"; anything else, including the default "old",
        // gives "old", and the choice is passed on to ThemesAdapter.
        if (Themes.NewThemeStr.equals("new")) {
            newThemes = "new";
        } else {
            newThemes = "old";
        }

        // On API 23 and up without the grant, this requests it and calls finish(), but finish does
        // not stop the rest of onCreate, which still runs.
        requestStoragePermission();
        if (Build.VERSION.SDK_INT < 23) {
            storagePermissionGranted = true;
        }
        TextView mEmptyView = findViewById(R.id.emptyView);
        adView = findViewById(R.id.adView);
        list = findViewById(R.id.listView);
        list.setEmptyView(mEmptyView);

        adView.loadAd(new AdRequest.Builder().build());

        String action = getIntent().getAction();
        if (action != null) {
            // The action is logged at error level under the tag themes_action.
            Log.e("themes_action", action);
            // Action strings map to short codes: "com.norletix3" to "gb3", "com.nothemes" to "wa",
            // "com.norletix" to "gb", and anything else to "main".
            if (action.equals("com.norletix3")) {
                action_pacage = "gb3";
            } else if (action.equals("com.nothemes")) {
                action_pacage = "wa";
            } else if (action.equals("com.norletix")) {
                action_pacage = "gb";
            } else {
                action_pacage = "main";
            }
        }

        // The list loads only when ZoomImage.getImages(this) returns true; otherwise the empty
        // view stays visible.
        if (ZoomImage.getImages(this)) {
            // When no network is reported, the activity shows UpErr and closes without fetching
            // the index.
            if (!Themes.isOnline(getApplicationContext())) {
                Themes.ShowToast(R.string.UpErr, getApplicationContext());
                finish();
            } else {
                GetThemeLinkXml getThemeLinkXml = new GetThemeLinkXml(this);
                getThemeLinkXml.execute(Themes.URL);

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem mSearch = menu.findItem(R.id.action_search);

        SearchView mSearchView = (SearchView) mSearch.getActionView();
        mSearchView.setQueryHint(getString(R.string.search));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // adapter is set only after the list download finishes; until then there is nothing
                // to search.
                if (adapter != null)
                    adapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null)
                    adapter.getFilter().filter(newText);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Both permission calls are looked up by reflection, and any reflection failure is swallowed,
     * leaving the flag false; the check's Integer result is parsed back through toString.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                // Runtime permission check, API 23 and up
                Method selfPermissionGranted = Activity.class
                        .getMethod("checkSelfPermission", String.class);
                int permissionCheck = Integer.parseInt(selfPermissionGranted
                        .invoke(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .toString());

                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    storagePermissionGranted = true; // Have Permission
                }
            } catch (Exception e) {
            }
            if (!storagePermissionGranted) {
                try {
                    Method selfPermission = Activity.class.getMethod(
                            "requestPermissions", String[].class, int.class);
                    // After the request, the activity finishes; this class handles no permission
                    // result callback.
                    selfPermission.invoke(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x12345);

                    finish();
                } catch (Exception e) {
                }
            }
        }
    }

    // Async Task Class to get the theme list XML by making HTTP call
    class GetThemeLinkXml extends AsyncTask<String, Integer, ArrayList<HashMap<String, String>>> {
        Activity activity;
        ProgressDialog mProgressDialog;

        public GetThemeLinkXml(Activity actvity) {
            this.activity = actvity;
        }

        /**
         * Each <theme> element becomes one map with the nine keys read below; ListMap is reset
         * first, so a failure before the loop leaves an empty list, and a failure partway keeps
         * the themes parsed so far.
         */
        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... url) {
            try {
                ListMap = new ArrayList<>();
                XMLParser parser = new XMLParser();
                String xml = parser.getXmlFromUrl(url[0]); // getting XML from
                // URL

                Document doc = parser.getDomElement(xml); // getting DOM element

                NodeList nl = doc.getElementsByTagName(KEY_Theme);
                // looping through all theme nodes <theme>
                for (int i = 0; i < nl.getLength(); i++) {

                    // creating new HashMap
                    HashMap<String, String> map = new HashMap<>();
                    Element e = (Element) nl.item(i);

                    map.put(KEY_Name, parser.getValue(e, KEY_Name));
                    map.put(KEY_Date, parser.getValue(e, KEY_Date));
                    map.put(KEY_XML_THEME_dl, parser.getValue(e, KEY_XML_THEME_dl));
                    map.put(KEY_WP_THEME_dl, parser.getValue(e, KEY_WP_THEME_dl));
                    map.put(KEY_IMAGE_Chats, parser.getValue(e, KEY_IMAGE_Chats));
                    map.put(KEY_IMAGE_CONVERSATION, parser.getValue(e, KEY_IMAGE_CONVERSATION));
                    map.put(KEY_ID, parser.getValue(e, KEY_ID));
                    map.put(KEY_NEW, parser.getValue(e, KEY_NEW));
                    map.put(KEY_DATE_NEW, parser.getValue(e, KEY_DATE_NEW));

                    // adding HashList to ArrayList
                    ListMap.add(map);
                }
            } catch (Exception e) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> arrayList) {
            super.onPostExecute(arrayList);
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

            } catch (Exception ee) {

            }

            // Connectivity is checked again after the download; if no network is reported, the
            // activity closes instead of showing the list.
            if (!Themes.isOnline(activity)) {
                Themes.ShowToast(R.string.UpErr, activity);
                finish();
            } else {
                // Assigning the outer adapter field here is what lets the search listeners start
                // filtering.
                adapter = new ThemesAdapter(activity, ListMap, newThemes);
                list.setAdapter(adapter);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // finish() here closes the outer activity, but execute still goes on to
            // doInBackground.
            if (!Themes.isOnline(activity)) {
                Themes.ShowToast(R.string.UpErr, activity);
                finish();
            } else {
                mProgressDialog = new ProgressDialog(activity);
                mProgressDialog.setTitle(R.string.register_wait_message);
                mProgressDialog.setMessage(activity.getString(R.string.downloading_theme));
                // The dialog is shown only while the activity is not finishing, so no window is
                // added to a closing activity.
                if (activity != null && !activity.isFinishing())
                    mProgressDialog.show();
            }
        }
    }
}
