/*
 * Backs a list of themes, each a string map with keys such as "name", "date", "id" and image and
 * download locations. getView binds one row with two preview images, a badge and an apply button,
 * and the getFilter results replace the rows it reads. Tapping a preview opens ImageActivity with
 * that image's location. Applying deletes the previous downloaded wallpaper and xml, then asks
 * Themes to download the selected theme's wallpaper and then its xml. An "id" of "2" marks entries
 * whose stored locations are prefixes that get the theme name and a fixed suffix appended; any
 * other id uses the stored value as is.
 */
package com.norletix.wa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ThemesAdapter extends BaseAdapter implements Filterable {

    private Activity activity;
    private View view;
    /**
     * Static, so every adapter instance shares it and each constructor call replaces it.
     */
    private static LayoutInflater inflater = null;
    /**
     * Rows currently shown; getCount, getView and the click handlers read it, and publishResults
     * replaces it with each filter result.
     */
    private ArrayList<HashMap<String, String>> themes;
    /**
     * Full list kept for filtering, so a cleared query can bring every theme back.
     */
    private ArrayList<HashMap<String, String>> allThemes;
    public ImageLoader imageLoader;
	/**
	 * These fields are overwritten on every getView call, so after binding they hold the last row
	 * bound, not any particular row.
	 */
	HashMap<String,String>theme;
	TextView name,date,newTheme;
	String newThemeStr = "i";
    String UrlTheme;
    Button apply_btn;

    HashMap<String, String> selectedTheme;

    /**
     * themes and allThemes start as the same list object; they only diverge once a filter
     * publishes a narrowed list.
     */
    public ThemesAdapter(Activity a, ArrayList<HashMap<String, String>> themes,String newThemee) {
        activity = a;
		this.themes = themes;
        this.allThemes = themes;
		this.newThemeStr = newThemee;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return themes.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        view = convertView;
        if (convertView == null)
            view = inflater.inflate(R.layout.themes_row, null);
		name = view.findViewById(R.id.theme_name);
        apply_btn = view.findViewById(R.id.apply_theme_btn);
		date = view.findViewById(R.id.theme_date);
        newTheme = view.findViewById(R.id.new_theme);// new
        final ImageView img_wp=view.findViewById(R.id.image_wp);
        final ImageView img_chats=view.findViewById(R.id.image_chats);
        theme = themes.get(position);

        // The "new" badge shows only when "datenew" is present and equals "date", e.g. date and
        // datenew both "12" shows it, "12" and "13" hides it.
        if(theme.get("datenew")==null){
            newTheme.setVisibility(View.GONE);
        }else{
            if(theme.get("date").equals(theme.get("datenew"))){
                newTheme.setVisibility(View.VISIBLE);
            }else{
                newTheme.setVisibility(View.GONE);
            }
        }
        name.setText(theme.get("name"));
		date.setText(theme.get("date"));


        // For id "2" the stored value is a prefix, e.g. "base/" with name "Blue" becomes
        // "base/Blue_wp.jpg"; ids "3" and others load the value unchanged.
        if(theme.get("id").equals("2")){
            imageLoader.DisplayImage(theme.get("image_conversation")+theme.get("name")+"_wp.jpg", img_wp);
        }else if(theme.get("id").equals("3")){
            imageLoader.DisplayImage(theme.get("image_conversation"), img_wp);
        }else{
            imageLoader.DisplayImage(theme.get("image_conversation"), img_wp);
        }

        if(theme.get("id").equals("2")){
            imageLoader.DisplayImage(theme.get("image_chats")+theme.get("name")+"_chats.jpg", img_chats);
        }else if(theme.get("id").equals("3")){
            imageLoader.DisplayImage(theme.get("image_chats"), img_chats);
        }else{
            imageLoader.DisplayImage(theme.get("image_chats"), img_chats);
        }

        // Each listener captures its own final position, so it acts on the row it was bound for
        // even though the shared fields above have moved on.
        apply_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
				// When NorleTixActivity.action_pacage is "main", applying is refused with a toast
				// and nothing is deleted or downloaded.
				if(NorleTixActivity.action_pacage.equals("main")){
                     Toast.makeText(activity,"To apply Themes please open Themes From GBWA",Toast.LENGTH_LONG).show();
                }else{
                    apply_btn(position);
                }
            }
        });

        img_wp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Reads the row again from themes rather than using the field theme, which a later
                // getView may already have replaced.
                selectedTheme = themes.get(position);
                if(selectedTheme.get("id").equals("2")){
                    Intent img = new Intent(activity, ImageActivity.class);
                    // Builds the same location as the preview load above, so the full-screen image
                    // matches the thumbnail for every id.
                    img.putExtra("url", selectedTheme.get("image_conversation")+selectedTheme.get("name")+"_wp.jpg");
                    activity.startActivity(img);
                }else if(selectedTheme.get("id").equals("3")){
                    Intent img = new Intent(activity, ImageActivity.class);
                    img.putExtra("url", selectedTheme.get("image_conversation"));
                    activity.startActivity(img);
                }else{
                    Intent img = new Intent(activity, ImageActivity.class);
                    img.putExtra("url", selectedTheme.get("image_conversation"));
                    activity.startActivity(img);
                }
            }
        });

        img_chats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectedTheme = themes.get(position);
                if(selectedTheme.get("id").equals("2")){
                    Intent img = new Intent(activity, ImageActivity.class);
                    // Same id rule as the conversation image, with the "_chats.jpg" suffix for id
                    // "2".
                    img.putExtra("url", selectedTheme.get("image_chats")+selectedTheme.get("name")+"_chats.jpg");
                    activity.startActivity(img);
                }else if(selectedTheme.get("id").equals("3")){
                    Intent img = new Intent(activity, ImageActivity.class);
                    img.putExtra("url", selectedTheme.get("image_chats"));
                    activity.startActivity(img);
                }else{
                    Intent img = new Intent(activity, ImageActivity.class);
                    img.putExtra("url", selectedTheme.get("image_chats"));
                    activity.startActivity(img);
                }
            }
        });

        return view;
    }

    /**
     * Old files are removed before any download is started, so the downloads folder never holds
     * the previous theme's files alongside the new ones.
     */
    public void apply_btn(int pos) {
        selectedTheme = themes.get(pos);
        DeleteThemeOld();
        // first pass downloads the wallpaper, second pass the theme xml
        for(int i=0;i<=1;i++){
            if(i==0){
                if(selectedTheme.get("id").equals("2")){
					// For id "2" the type is fixed to "jpg" and the file name is built from the
					// prefix, name and "_bg.jpg".
					Themes.StartDownload(activity, selectedTheme.get("wp_theme_dl")+selectedTheme.get("name")+"_bg.jpg","jpg","hide");
				}else {
					String wp = selectedTheme.get("wp_theme_dl");
					// Takes the text after the last dot as the file type, e.g. "dir/pic.png" gives
					// "png"; with no dot lastIndexOf gives -1, so the whole string is used.
					String wp_end = wp.substring(wp.lastIndexOf(".") + 1);
					Themes.StartDownload(activity, wp, wp_end,"hide");
				}
            }else {
                if(selectedTheme.get("id").equals("2")) {
                    // The xml download is the only call passed "show"; the wallpaper call before
                    // it is passed "hide".
                    Themes.StartDownload(activity, selectedTheme.get("xml_theme_dl")+selectedTheme.get("name")+"_xml.xml", "xml","show");
                }else {
					Themes.StartDownload(activity, selectedTheme.get("xml_theme_dl"), "xml","show");
				}
            }
        }
    }

    private void DeleteThemeOld(){
        // All four paths sit in the same downloads folder under external storage and the folder
        // name returned by Themes.GBWA.
        File wp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ Themes.GBWA(activity) + "/Themes/downloads/Wallpaper.jpg");
		File wppng = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ Themes.GBWA(activity) + "/Themes/downloads/Wallpaper.png");
		// Both "png" and "PNG" are checked because a wallpaper's extension comes from its download
		// location, and a file system may treat the two cases as different names.
		File wpPNG = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ Themes.GBWA(activity) + "/Themes/downloads/Wallpaper.PNG");
        File xml = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ Themes.GBWA(activity) + "/Themes/downloads/com.gbwhatsapp_gb.xml");
        // Each file is deleted only if it exists, so a first apply with nothing downloaded yet
        // does nothing here.
        if(xml.exists()){
            Themes.DeleteDirectory(xml);
        }
        if(wp.exists()){
            Themes.DeleteDirectory(wp);
        }
		if(wppng.exists()){
            Themes.DeleteDirectory(wppng);
        }
		if(wpPNG.exists()){
            Themes.DeleteDirectory(wpPNG);
        }
    }

   @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                // Every filter pass starts again from the full list, so narrowing a query never
                // searches an already narrowed result. This runs on a background thread, so it works
                // on locals and the rows that getCount and getView read change in publishResults.
                ArrayList<HashMap<String, String>> themes = allThemes;
                // An empty query skips the loop and publishes the full list itself.
                if (!charString.isEmpty()) {
                    ArrayList<HashMap<String, String>> filteredList = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i <themes.size(); i++) {
                        HashMap<String, String> theme = themes.get(i);
                        String str=theme.get("name");
                        // Matches case-insensitively anywhere in the name, e.g. query "BL" keeps
                        // "Blue" and "Dark blue".
                        if (str.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(theme);
                        }
                    }
                    themes = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = themes;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequenceFinal, FilterResults filterResults) {
                // Replacing themes on the main thread and then notifying makes getCount and
                // getView use the new rows on the next layout.
                themes = (ArrayList<HashMap<String, String>>) filterResults.values;
                ThemesAdapter.this.notifyDataSetChanged();
            }
        };
    }
}
