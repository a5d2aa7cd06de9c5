/*
 * Static helpers that read and write the analytics event store through a content provider whose
 * authority is the app's package name plus ".analytics.EventDbProvider", with separate paths for
 * events, sessions, SDK and app global parameters, and geolocation. Event writes go through
 * buildEventContentValue, which merges the EventInfo fields with three static values (switch
 * states, permissions, BSSID). Those values are set earlier by setSwitchAndPermissions and
 * setBssid, so the setters must run before insert or update for their values to be stored.
 * Provider failures are caught and logged, then turned into -1, 0 or null rather than thrown.
 * getEventsCount alone bypasses the provider and opens the database helper directly.
 */
package com.renvozo.library.analytics.sdk.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.entry.EventInfo;
import com.renvozo.library.analytics.sdk.logging.TeemoLog;

public final class EventStoreManager {
    private static final String TAG = "EventStoreManager";

    /**
     * Starts as "no_wifi", and setBssid only ever writes a non-empty string, so
     * buildEventContentValue finds a non-empty value here each time.
     */
    private static String gBSSID = "no_wifi";
    /**
     * Null until setSwitchAndPermissions is called; while null, the matching column is left out of
     * event rows.
     */
    private static String gPermissions = null;
    private static String gSwitchStates = null;

    /**
     * Returns the new row id taken from the second path segment of the returned URI, e.g.
     * ".../events/42" gives 42. A null URI or an empty segment returns -1 directly; a URI with
     * fewer than two segments or a non-numeric id reaches -1 through the catch.
     */
    public static long insert(Context context, EventInfo eventInfo) {
        ContentResolver contentResolver = context.getContentResolver();
        try {
            ContentValues contentValues = buildEventContentValue(eventInfo);
            // event_log_id is added only here, so update never changes it.
            putContent(contentValues,
                "event_log_id", generateEventLogId());
            //create item
            final Uri item = contentResolver.insert(getEventContentUri(context), contentValues);
            if (item == null) {
                return -1;
            }
            final String lastPathSegment = item.getPathSegments().get(1);
            if (TextUtils.isEmpty(lastPathSegment)) {
                return -1;
            }
            return Long.parseLong(lastPathSegment);
        } catch (Exception e) {
            TeemoLog.e(TAG, e.toString());
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Negative ids, including the -1 that insert returns on failure, are refused with 0 before the
     * provider is reached.
     */
    public static int delete(Context context, long id) {
        if (id < 0) {
            return 0;
        }
        return delete(context, "_id=?",
            new String[]{String.valueOf(id)});
    }

    /**
     * Clause and args go to the provider unchanged; returns the number of rows deleted, or 0 when
     * the call throws.
     */
    public static int delete(Context context, String whereClause, String[] whereArgs) {
        ContentResolver contentResolver = context.getContentResolver();
        try {
            return contentResolver.delete(getEventContentUri(context),
                    whereClause, whereArgs);
        } catch (Exception e) {
            TeemoLog.e(TAG, e.toString());
            e.printStackTrace();
            return 0;
        }
    }

    public static int update(Context context, long id, EventInfo eventInfo) {
        return update(context, eventInfo, "_id=?",
            new String[]{String.valueOf(id)});
    }

    /**
     * Only non-empty strings from eventInfo plus the set global values are written, so fields that
     * are null or empty in eventInfo keep their stored value instead of being cleared.
     */
    public static int update(Context context, EventInfo eventInfo, String whereClause, String[] whereArgs) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = buildEventContentValue(eventInfo);
        if(contentValues.size() == 0){
            TeemoLog.e(TAG, "In update method，The contentValues size is zero");
            return 0;
        }
        try {
            return contentResolver.update(getEventContentUri(context), contentValues,
                whereClause, whereArgs);
        } catch (Exception e) {
            TeemoLog.e(TAG, e.toString());
            e.printStackTrace();
            return 0;
        }
    }

    /***********************************session operations********************************/

    public static long insert(Context context, String sessionInfo) {
        ContentResolver contentResolver = context.getContentResolver();
        try {
            ContentValues cv = new ContentValues();
            cv.put("session_value", sessionInfo);
            //create item
            final Uri item = contentResolver.insert(getSessionContentUri(context), cv);
            if (item == null) {
                return -1;
            }
            final String lastPathSegment = item.getPathSegments().get(1);
            if (TextUtils.isEmpty(lastPathSegment)) {
                return -1;
            }
            return Long.parseLong(lastPathSegment);
        } catch (Exception e) {
            TeemoLog.e(TAG, e.toString());
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Matches on session_id rather than _id and replaces the whole session_value string; returns
     * rows changed, or 0 on failure.
     */
    public static int update(Context context, long id, String sessionInfo) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("session_value", sessionInfo);
        try {
            return contentResolver.update(getSessionContentUri(context), values,
                "session_id=?",
                new String[]{String.valueOf(id)});
        } catch (Exception e) {
            TeemoLog.e(TAG, e.toString());
            e.printStackTrace();
            return 0;
        }
    }

    /***********************************Query********************************/

    public static Cursor query(Context context, String[] projection,
        String selection, String[] selectionArgs, String sortOrder) {
        // Returns null when the provider call throws; the caller owns any cursor returned and must
        // close it.
        ContentResolver contentResolver = context.getContentResolver();
        try {
            return contentResolver
                    .query(getEventContentUri(context), projection,
                            selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            TeemoLog.e(TAG, e.getMessage());
            return null;
        }
    }

    public static long getEventsCount(Context context) {
        return getEventsCount(context, null, null);
    }

    public static long getEventsCount(Context context, String selection, String[] selectionArgs) {
        // Counts straight from the events table of the helper's database rather than through the
        // provider. A null selection counts every row, and the finally closes the handle even if
        // the count throws.
        SQLiteDatabase db = EventDatabaseHelper.getInstance(context).getReadableDatabase();
        try {
            return DatabaseUtils.queryNumEntries(db, "events", selection, selectionArgs);
        } finally {
            db.close();
        }
    }

    //为了控制db的大小，超出上限时清理较早的非持久化数据，只保留最新的4/5
    public static int deleteOutdated(Context context){

        // The cap is 30 rows in a test environment and 1000 otherwise; a missing TeemoContext
        // counts as not test.
        TeemoContext builder = TeemoContext.instance();
        boolean isTest = builder != null && builder.isTestEnvironment();
        int count = isTest ? 30 : 1000;
        // The first condition keeps the delete a no-op until the table holds more rows than the
        // cap. The inner SELECT lists non-persistent ids newest first, and LIMIT -1 OFFSET skips
        // the first total*4/5 of them, so everything after that is deleted. Example: 1200 rows,
        // 1100 of them non-persistent, cap 1000: 1000 < 1200 holds and the offset is 1200*4/5 =
        // 960, so the 140 oldest non-persistent rows go. Persistent rows are never selected.
        String whereClause =
            count + " < (" + "   SELECT COUNT(" + "_id" + ") FROM " + "events" + ")" +
                   " AND " + "_id" + " IN ("+
                   "SELECT " + "_id" + " FROM " + "events" + " WHERE "+ "event_persistent" +
                   "=0 ORDER BY "+ "_id" +" DESC " +
                   " LIMIT -1 OFFSET ((SELECT COUNT(" + "_id" + ") FROM " + "events" + ") * 4 / 5))";

        TeemoLog.d(TAG,whereClause);

        // Null args because the clause is built entirely from constants and the cap.
        return EventStoreManager.delete(context,whereClause,null);
    }

    /**
     * Sends one key as a column update on the eventsparams path with no selection; an empty key is
     * ignored and a null value is stored as an empty string.
     */
    public static void addTeemoGlobalParams(Context context,String key,String value){

        if(TextUtils.isEmpty(key)){
            return;
        }

        final ContentValues contentValues = new ContentValues(1);

        contentValues.put(key,value == null ? "" : value);

        final ContentResolver contentResolver = context.getContentResolver();
        try {
            contentResolver.update(getTeemoGlobalParamsUri(context),contentValues,null,null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新应用全局参数
     * @param context Context
     * @param contentValues ContentValues
     */
    public static void updateAppGlobalParams(Context context,ContentValues contentValues){
        // The whole ContentValues is handed to the provider on the appglobalparams path with no
        // selection; errors are only printed.
        final ContentResolver contentResolver = context.getContentResolver();
        try {
            contentResolver.update(getAppGlobalParamsUri(context),contentValues,null,null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除应用全局参数中在to_delete_keys中的字段
     * @param context Context
     * @param to_delete_keys 待删除的参数名
     */
    public static void deleteAppGlobalParams(Context context,String[] to_delete_keys){
        final ContentResolver contentResolver = context.getContentResolver();
        try {
            // The keys travel as selectionArgs with a null where clause, so the provider decides
            // how they map to fields to remove.
            contentResolver.delete(getAppGlobalParamsUri(context),null,to_delete_keys);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null info is ignored; otherwise all seven location keys are sent, nulls included, so the
     * provider receives a full snapshot.
     */
    public static void setGeoLocationInfo(Context context,GeoLocationInfo info){
        if(info == null){
            return;
        }
        final ContentResolver contentResolver = context.getContentResolver();
        try {
            ContentValues contentValues = new ContentValues();
            info.toContentValues(contentValues);
            contentResolver.update(getGeoLocationInfoUri(context),contentValues,null,null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***********************************Default tools********************************/

    private static Uri getEventContentUri(Context context) {
        String authority = context.getPackageName() + ".analytics.EventDbProvider";
        return Uri.parse("content://" + authority + "/events");
    }

    private static Uri getSessionContentUri(Context context) {
        String authority = context.getPackageName() + ".analytics.EventDbProvider";
        return Uri.parse("content://" + authority + "/sessions");
    }

    private static Uri getTeemoGlobalParamsUri(Context context){
        String authority = context.getPackageName() + ".analytics.EventDbProvider";
        return Uri.parse("content://" + authority + "/eventsparams");
    }

    private static Uri getAppGlobalParamsUri(Context context){
        String authority = context.getPackageName() + ".analytics.EventDbProvider";
        return Uri.parse("content://" + authority + "/appglobalparams");
    }

    private static Uri getGeoLocationInfoUri(Context context){
        String authority = context.getPackageName() + ".analytics.EventDbProvider";
        return Uri.parse("content://" + authority + "/geolocationinfo");
    }

    /**
     * String fields pass through putContent, which drops null or empty strings, so absent values
     * leave their columns out of the row rather than storing empty text.
     */
    private static ContentValues buildEventContentValue(EventInfo eventInfo) {
        ContentValues contentValues = new ContentValues();
        putContent(contentValues,
                "event_id", eventInfo.getEventId());
        putContent(contentValues,
                "event_type", eventInfo.getEventType());
        putContent(contentValues,
                "event_source", eventInfo.getEventSource());
        putContent(contentValues,
                "time", eventInfo.getTime());
        putContent(contentValues,
                "duration", eventInfo.getDuration());
        putContent(contentValues,
                "params", eventInfo.getParams());
        putContent(contentValues,
                "device_info", eventInfo.getDeviceInfo());
        // The three global values are attached only to events built after their setters ran.
        if(gSwitchStates != null){
            putContent(contentValues,
                    "switch_state", gSwitchStates);
        }
        if(gPermissions != null){
            putContent(contentValues,
                    "permission_state", gPermissions);
        }
        if(gBSSID != null) {
            if (gBSSID.length() > 0) {
                putContent(contentValues, "bssid", gBSSID);
            }
        }

        return contentValues;
    }

    /**
     * Skipping null or empty values is what lets update leave untouched columns as they are.
     */
    private static void putContent(ContentValues values, String key, String value) {
        if(TextUtils.isEmpty(value)){
            return;
        }
        values.put(key, value);
    }

    private static void putContent(ContentValues values, String key, long value) {
        values.put(key, value);
    }

    private static void putContent(ContentValues values, String key, int value) {
        values.put(key, value);
    }

    /**
     * Time since boot, in nanoseconds on API 17 and above and milliseconds below. It counts up
     * within one boot but restarts after a reboot, and the unit differs between the branches.
     */
    public static long generateEventLogId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return SystemClock.elapsedRealtimeNanos();
        } else {
            return SystemClock.elapsedRealtime();
        }
    }

    public static void setSwitchAndPermissions(String switchStates, String permissions) {
        gSwitchStates = switchStates;
        gPermissions = permissions;
    }

    /**
     * Null or empty input falls back to "no_wifi", so the field never becomes null or empty.
     */
    public static void setBssid(String bssid) {
        if (TextUtils.isEmpty(bssid)) {
            gBSSID = "no_wifi";
        } else {
            gBSSID = bssid;
        }
    }
}
