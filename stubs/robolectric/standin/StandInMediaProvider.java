package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowContentResolver;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the device's media store (authority "media") as a system camera app sees it: the app
 * writes its files itself and registers them with their path (_data), as the legacy media provider
 * allows. Robolectric's own fake refuses _data. One table "files" holds images and videos; the
 * images/video Uris add media_type, bucket_id and bucket_display_name come from the file's folder,
 * as on a device, and any other column the app puts is kept. Changes are notified on the Uri.
 * Robolectric's own media provider is switched off (robolectric.installFakeMediaProvider=false in
 * pom.xml, for the tests and the start command) and this one is put in place for each test before
 * the app starts, through the plugin below (listed in META-INF/services of the test resources).
 */
public class StandInMediaProvider extends ContentProvider {

    /** Puts a new, empty media store in place as each test's host is set up. */
    public static class Installer implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            ShadowContentResolver.registerProviderInternal("media", new StandInMediaProvider());
        }
    }

    private SQLiteDatabase db;
    private final Set<String> columns = new HashSet<>();

    private static void notifyChange(Uri uri) {
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The table, made at the first call (the host's SQLite is not loaded yet when this is put in place). */
    private SQLiteDatabase db() {
        if (db != null) return db;
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, media_type INTEGER,"
                + " bucket_id INTEGER, bucket_display_name TEXT, datetaken INTEGER, orientation INTEGER,"
                + " mime_type TEXT, width INTEGER, height INTEGER, date_added INTEGER)");
        try (Cursor c = db.rawQuery("PRAGMA table_info(files)", null)) {
            while (c.moveToNext()) columns.add(c.getString(1));
        }
        return db;
    }

    /** media_type of the table the Uri names: 1 images, 3 video, null for files. */
    private static Integer mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) return null;
        switch (segments.get(1)) {
            case "images": return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case "video": return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            default: return null;
        }
    }

    /** The row id a Uri ends with, or -1. */
    private static long id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    /** The selection for the Uri's table and row, and the caller's own selection. */
    private static String where(Uri uri, String selection) {
        StringBuilder where = new StringBuilder("1");
        Integer type = mediaType(uri);
        if (type != null) where.append(" AND media_type=").append(type);
        if (id(uri) >= 0) where.append(" AND _id=").append(id(uri));
        if (selection != null && !selection.isEmpty()) where.append(" AND (").append(selection).append(')');
        return where.toString();
    }

    private synchronized void addMissingColumns(ContentValues values) {
        SQLiteDatabase db = db();
        for (String key : values.keySet()) {
            if (columns.add(key)) db.execSQL("ALTER TABLE files ADD COLUMN \"" + key + "\"");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        ContentValues values = new ContentValues(initial);
        Integer type = mediaType(uri);
        if (type != null) values.put("media_type", type);
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        if (path != null) {
            File folder = new File(path).getParentFile();
            if (folder != null) {
                values.put("bucket_id", folder.getPath().toLowerCase(Locale.ROOT).hashCode());
                values.put("bucket_display_name", folder.getName());
            }
        }
        if (!values.containsKey("date_added")) values.put("date_added", System.currentTimeMillis() / 1000);
        addMissingColumns(values);
        long id = db().insert("files", null, values);
        if (id < 0) return null;
        Uri item = ContentUris.withAppendedId(uri, id);
        notifyChange(item);
        return item;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String limit = uri.getQueryParameter("limit");
        return db().query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder, limit);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        addMissingColumns(values);
        int count = db().update("files", values, where(uri, selection), selectionArgs);
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db().delete("files", where(uri, selection), selectionArgs);
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        Integer type = mediaType(uri);
        return type == null ? null : type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? "image/*" : "video/*";
    }
}
