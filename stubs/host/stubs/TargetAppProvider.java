// Stand-in for the target messaging app's theme provider, another program that is not had here:
// update answers 10 when the theme file at the path after "theme:" exists under external storage,
// and 0 otherwise.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;

import java.io.File;

public class TargetAppProvider extends ContentProvider {
    public static final String AUTHORITY = "stubs.target.themes";

    /** Installs the stand-in app on the Robolectric host, its provider guarded by readPermission. */
    public static void install(Context context, String readPermission) {
        PackageInfo app = new PackageInfo();
        app.packageName = "stubs.target";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = app.packageName;
        provider.applicationInfo = app.applicationInfo;
        provider.name = TargetAppProvider.class.getName();
        provider.nonLocalizedLabel = "Target app";
        provider.authority = AUTHORITY;
        provider.readPermission = readPermission;
        app.providers = new ProviderInfo[]{provider};
        shadowOf(context.getPackageManager()).installPackage(app);
        Robolectric.buildContentProvider(TargetAppProvider.class).create(provider);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String path = uri.getPath();
        File theme = new File(Environment.getExternalStorageDirectory(), path.substring(path.indexOf("theme:") + 6));
        return theme.exists() ? 10 : 0;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
