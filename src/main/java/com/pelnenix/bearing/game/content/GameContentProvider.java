package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;

import java.util.ConcurrentModificationException;

/**
 * This class handles all database transactional calls, including updates, inserts, queries, and deletes. Most
 * queries are performed via cursor loaders, which takes care of caching queries and saves the data for later use.
 * <p/>
 * Additionally Content Providers notify the appropriate cursor adapters and the loader when the underlying data 
 * changes.
 */
public class GameContentProvider extends ContentProvider {
    private static final String TAG = GameContentProvider.class.getSimpleName();

    private static final UriMatcher uriMatcher;

    /**
     * Every URI this provider matches or builds uses this authority, so the table, item and update
     * URIs differ only in their path.
     */
    private static final String BASE_AUTHORITY_URI = "com.pelnenix.app0RZslOWS86.game.provider";
    private static final String BASE_GAME_URI = "game";
    private static final String BASE_UPDATE_URI = "update";

    /** Achievement Table URI. */
    private static final int ACHIEVEMENTS = 100;
    private static final int ACHIEVEMENT_ID = 200;

    /** Achievement Categories Table URI. */
    private static final int CATEGORIES = 101;
    private static final int CATEGORY_ID = 201;

    /** Game Info Table URI. */
    private static final int GAME_INFO = 102;
    private static final int GAME_INFO_ID = 202;

    /** Rule Actions Table URI. */
    private static final int RULE_ACTIONS = 103;
    private static final int RULE_ACTIONS_ID = 203;

    /** Player Progress Table URI. */
    private static final int PLAYER_PROGRESS = 104;
    private static final int PLAYER_PROGRESS_ID = 204;
    // marker code for an update on a progress
    private static final int PLAYER_PROGRESS_UPDATE = 304;

    /** Player Table URI. */
    private static final int PLAYER = 105;
    private static final int PLAYER_ID = 205;
    // marker code for an update to a player
    private static final int PLAYER_UPDATE = 305;

    /** Player Actions Table URI. */
    private static final int PLAYER_ACTIONS = 106;
    private static final int PLAYER_ACTIONS_ID = 206;

    /**
     * This field is static, so every instance shares the helper set by the most recent onCreate.
     */
    private static GameDatabaseHelper database;

    // Add all of the URIs to uriMatcher.
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // For "achievements" this registers game/achievements/ for the table and
        // game/achievements/# for a numeric row id.
        uriMatcher.addURI(BASE_AUTHORITY_URI, getBasePath("achievements"), ACHIEVEMENTS);
        uriMatcher.addURI(BASE_AUTHORITY_URI, getItemBasePath("achievements"),
                ACHIEVEMENT_ID);

        uriMatcher.addURI(BASE_AUTHORITY_URI, getBasePath("categories"), CATEGORIES);
        uriMatcher.addURI(BASE_AUTHORITY_URI, getItemBasePath("categories"), CATEGORY_ID);

        uriMatcher.addURI(BASE_AUTHORITY_URI, getBasePath("game_info"), GAME_INFO);
        uriMatcher.addURI(BASE_AUTHORITY_URI, getItemBasePath("game_info"), GAME_INFO_ID);

        uriMatcher.addURI(BASE_AUTHORITY_URI, getBasePath("rule_actions"), RULE_ACTIONS);
        uriMatcher.addURI(BASE_AUTHORITY_URI, getItemBasePath("rule_actions"),
                RULE_ACTIONS_ID);

        uriMatcher.addURI(BASE_AUTHORITY_URI, getBasePath("player_progress"),
                PLAYER_PROGRESS);
        uriMatcher.addURI(BASE_AUTHORITY_URI, getItemBasePath("player_progress"),
                PLAYER_PROGRESS_ID);
        uriMatcher.addURI(BASE_AUTHORITY_URI, getUpdateBasePath("player_progress"),
                PLAYER_PROGRESS_UPDATE);

        uriMatcher.addURI(BASE_AUTHORITY_URI, getBasePath("player"), PLAYER);
        uriMatcher.addURI(BASE_AUTHORITY_URI, getItemBasePath("player"), PLAYER_ID);
        // Update URIs put "update" before the table name, as in game/update/player/, so they map
        // to a separate code that update() treats as an increment.
        uriMatcher.addURI(BASE_AUTHORITY_URI, getUpdateBasePath("player"), PLAYER_UPDATE);

        // player_actions has no update URI, so updates on it are always plain overwrites.
        uriMatcher.addURI(BASE_AUTHORITY_URI, getBasePath("player_actions"), PLAYER_ACTIONS);

        uriMatcher.addURI(BASE_AUTHORITY_URI, getItemBasePath("player_actions"), PLAYER_ACTIONS_ID);
    }

    private static String getBasePath(String table) {
        return BASE_GAME_URI + "/" + table + "/";
    }

    private static String getItemBasePath(String table) {
        return getBasePath(table) + "#";
    }

    private static String getUpdateBasePath(String table) {
        return BASE_GAME_URI + "/" + BASE_UPDATE_URI + "/" + table + "/";
    }

    public static Uri getUri(final String table) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + BASE_AUTHORITY_URI + "/" + getBasePath(table));
    }

    public static Uri getUpdateUri(final String table) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + BASE_AUTHORITY_URI + "/" + getUpdateBasePath(table));
    }

    /*
     * Creates the database helper; the database itself is opened lazily.
     */
    @Override
    public boolean onCreate() {
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    /**
     * Construct and execute the query based against the selected item and uses a cursor loader to get the data.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {

        // An item URI adds its id to the selection, so only that row is read.
        String tableName = getTableName(uri);

        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = db.query(tableName, projection, getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs), null, null, sortOrder);

        // Enable listeners to be notified on changes to the URI.
        // Only set the notification uri for the contentResolver is set
        if (cursor != null) {
            // Content Resolver is not available for test purposes
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                cursor.setNotificationUri(contentResolver, uri);
            }
        }

        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        switch (uriMatcher.match(uri)) {
            // update() compares against these exact strings. Changing one here turns that URI into
            // a plain overwrite.
            case PLAYER_PROGRESS_UPDATE:
                // marker content type for an update on a progress
                return "playerProgressUpdateType";
            case PLAYER_UPDATE:
                // marker content type for an update on a player
                return "playerUpdateType";
            default:
                // no content type for any other URI
                return null;
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {

        String tableName = getTableName(uri);

        SQLiteDatabase sqlDB = database.getWritableDatabase();
        // SQLite insert returns -1 on failure, which leaves Uri.EMPTY and sends no change
        // notification.
        long id = sqlDB.insert(tableName, null, values);
        Uri retUri = Uri.EMPTY;

        if (id >= 0) {
            // The returned URI is always built from the table's base path, whatever form the
            // request URI had. Id 7 in player gives .../game/player/7.
            retUri = ContentUris.withAppendedId(getUri(tableName), id);
            notifyChange(uri);
        }

        return retUri;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {

        String tableName = getTableName(uri);

        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsDeleted = 0;
        try {
            // A SQLite error is logged and reported as zero rows deleted, so no notification is
            // sent.
            rowsDeleted = sqlDB.delete(tableName, getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        } catch (SQLiteException ex) {
            CCLogger.error(TAG, ex.getMessage());
        }

        if (rowsDeleted > 0) {
            notifyChange(uri);
        }

        return rowsDeleted;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {

        String tableName = getTableName(uri);

        SQLiteDatabase sqlDB = database.getWritableDatabase();
        // declare our handy variable that'll hold the returned affected rows result
        int rowsUpdated = 0;
        String type = getType(uri);
        // here we try to be a bit smarter about what update we really need, so lets see
        // if our uri matches the one where we want to update the player's progress
        if ("playerProgressUpdateType".equals(type)) {
            // so it is a special case that indeed requires a little assistance.
            // When completing an achievement, we want to increment this if the completed count is less than the total.
            // To safely avoid concurrency race conditions that occur where an app does:
            // if (completed < total) {completed++;} ... lets do this instead.
             String sql = "UPDATE " + tableName + " SET completed = completed + 1 WHERE (" +
                    selection + ") AND completed < total";
            // The caller's selection is wrapped in parentheses so that an OR inside it cannot
            // escape the completed < total bound. With completed 3 and total 3 the row is left
            // alone and 0 is returned. execSQL rejects a null argument array, hence the empty one.
            sqlDB.execSQL(sql, selectionArgs != null ? selectionArgs : new Object[0]);
            // execSQL returns no row count, so the count is read back with changes() straight
            // after.
            rowsUpdated = getUpdated(sqlDB);
        } else if ("playerUpdateType".equals(type)) {
            // Update player score by incrementing it instead of simply  overwriting
            // we look for the new points
            if (values != null) {
                Integer addPoints = values.getAsInteger("pointsToAdd");

                // then we just get the update sql statement that increases the score in the database
                String sql = "UPDATE " + tableName + " SET score = score + ? WHERE " + selection;
                // The points placeholder comes before the selection's placeholders in the SQL
                // text, so it is bound first. 5 points with args ["42"] binds [5, "42"].
                sqlDB.execSQL(sql, prependArg(addPoints, selectionArgs));
                rowsUpdated = getUpdated(sqlDB);
            }
        } else {
            // this is obviously normal business, just do the update without any magic
            rowsUpdated = sqlDB.update(tableName, values, getSelection(uri, selection),
                    getSelectionArgs(uri, selectionArgs));
        }

        // A progress already at its total, or null values on a player update, leaves rowsUpdated
        // at 0, so nothing is notified. Otherwise the table's URI is notified, also for an update URI.
        if (rowsUpdated > 0) {
            notifyChange(getUri(tableName));
        }

        return rowsUpdated;
    }

    private static Object[] prependArg(final Object first, final String[] args) {
        // A null args array counts as empty, so the result always holds at least the leading
        // value.
        int count = args != null ? args.length : 0;
        Object[] result = new Object[count + 1];
        result[0] = first;
        if (count > 0) {
            System.arraycopy(args, 0, result, 1, count);
        }
        return result;
    }

    private static boolean isItemUri(final Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ACHIEVEMENT_ID:
            case CATEGORY_ID:
            case GAME_INFO_ID:
            case RULE_ACTIONS_ID:
            case PLAYER_PROGRESS_ID:
            case PLAYER_ID:
            case PLAYER_ACTIONS_ID:
                return true;
            default:
                return false;
        }
    }

    // An item URI such as .../game/player/7 narrows the caller's selection to _id = 7.
    private static String getSelection(final Uri uri, final String selection) {
        return isItemUri(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] getSelectionArgs(final Uri uri, final String[] selectionArgs) {
        return isItemUri(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[]{uri.getLastPathSegment()}) : selectionArgs;
    }

    private int getUpdated(SQLiteDatabase sqlDB) {
        Cursor cursor = null;
        // the default result
        int result = 0;
        try {
            // run the sql query on the transaction: select changes() which gives the number of changes made
            cursor = sqlDB.rawQuery("select changes()", null);
            // if the cursor is not null and it is able to go to the first row and get the first column
            if (cursor != null && cursor.moveToFirst()) {
                // then just grab that with no questions asked
                result = (int) cursor.getLong(0);
            }
        } finally {
            // we just want to remember to close the cursor once we caught whatever we wanted to catch.
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Do a bulk insert into the database, notifying any observers once the transaction is complete.
     */
    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {

        String tableName = getTableName(uri);

        SQLiteDatabase sqlDB = database.getWritableDatabase();
        // All rows go in one transaction. insertOrThrow throws on a failing row, and
        // endTransaction without setTransactionSuccessful then rolls back every row of the batch.
        sqlDB.beginTransaction();
        int rowsUpdated = 0;
        try {
            for (ContentValues value : values) {
                // Stop inserting at the first failed row.
                if (sqlDB.insertOrThrow(tableName, null, value) < 0) {
                    break;
                }

                rowsUpdated++;
            }

            // Commit the rows inserted so far.
            if (rowsUpdated >= 0) {
                sqlDB.setTransactionSuccessful();
                // Observers get one notification per batch rather than one per row. An empty array
                // still commits and notifies, returning 0.
                notifyChange(uri);
            }
        } finally {
            sqlDB.endTransaction();
        }

        return rowsUpdated;
    }

    private String getTableName(final Uri uri) {
        String tableName = null;
        switch (uriMatcher.match(uri)) {
            case ACHIEVEMENTS:
            case ACHIEVEMENT_ID:
                tableName = "achievements";
                break;
            case CATEGORIES:
            case CATEGORY_ID:
                tableName = "categories";
                break;
            case GAME_INFO:
            case GAME_INFO_ID:
                tableName = "game_info";
                break;
            case RULE_ACTIONS:
            case RULE_ACTIONS_ID:
                tableName = "rule_actions";
                break;
             case PLAYER_PROGRESS:
             case PLAYER_PROGRESS_ID:
                 // in addition to the direct use we also process the progress update which has its own marker uri code
             case PLAYER_PROGRESS_UPDATE:
                 tableName = "player_progress";
                 break;
            case PLAYER:
            case PLAYER_ID:
                // same goes here: had to handle the player uri here and add the player udpate uri marker here too
            case PLAYER_UPDATE:
                tableName = "player";
                break;
            case PLAYER_ACTIONS:
            case PLAYER_ACTIONS_ID:
                tableName = "player_actions";
                break;
            default:
                // Every CRUD method calls this first, so an unregistered URI fails before the
                // database is opened.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return tableName;
    }

    private ContentResolver getContentResolver() {
        // There is no context until the provider is attached, for example in plain unit tests.
        // Callers then skip notification.
        if (getContext() == null) {
            return null;
        }
        return getContext().getContentResolver();
    }

    private void notifyChange(final Uri uri) {
        ContentResolver resolver = getContentResolver();
        if (resolver != null) {
            try {
                // The write has already completed when this runs, so a
                // ConcurrentModificationException from notifying is dropped rather than failing
                // the call.
                resolver.notifyChange(uri, null);
            } catch (ConcurrentModificationException ex) {
            }
        }
    }
}
