/*
 * Stores rows with a text oid key and a text data column in one SQLite table per subclass, each
 * table in its own database file named after it, and serves them through the ContentProvider
 * calls. Subclasses name the table and the key column. onCreate must run first, since it builds
 * the helper that every other call uses. Query, update and delete narrow the caller's selection to
 * one row when the URI ends in an oid. Each change that succeeds notifies observers of the URI it
 * was given.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps rows keyed by an oid in a SQLite database of the provider's own, named after its table.
 * A URI content://authority/path/oid stands for one row, content://authority/path for all rows.
 */
public abstract class EventBasedContentProvider extends ContentProvider {

    /**
     * Created in onCreate; it opens the database file only when a readable or writable database is
     * first requested.
     */
    private SQLiteOpenHelper database;

    public static Uri.Builder getUri(final String authority, final String oid, final String path) {
        Uri.Builder builder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath(path);
        if (oid != null) {
            builder.appendPath(oid);
        }
        return builder;
    }

    public abstract String getTableName();

    public abstract String getOidColumn();

    @Override
    public boolean onCreate() {
        database = new SQLiteOpenHelper(getContext(), getTableName() + ".db", null, 1) {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + getTableName() + " (" + getOidColumn() + " TEXT PRIMARY KEY, data TEXT)");
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        Cursor cursor = database.getReadableDatabase().query(getTableName(), projection, getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Lets the returned cursor learn of later notifyChange calls on this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row is refused, for example on a duplicate
        // oid, and the caller then gets Uri.EMPTY with no notification.
        if (database.getWritableDatabase().insert(getTableName(), null, values) < 0) {
            return Uri.EMPTY;
        }
        notifyChange(uri);
        return uri.buildUpon().appendPath(values.getAsString(getOidColumn())).build();
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        int rowsDeleted = database.getWritableDatabase().delete(getTableName(), getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs));
        if (rowsDeleted > 0) {
            notifyChange(uri);
        }
        return rowsDeleted;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        int rowsUpdated = database.getWritableDatabase().update(getTableName(), values, getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs));
        if (rowsUpdated > 0) {
            notifyChange(uri);
        }
        return rowsUpdated;
    }

    /* The URI names one row when an oid follows its path. */
    private static String getOid(final Uri uri) {
        // Only a segment after the path counts as an oid, so a URI built by getUri with a null oid
        // yields null here.
        return uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : null;
    }

    private String getSelection(final Uri uri, final String selection) {
        // For selection "data = ?" and an item URI this gives "(data = ?) AND (oid = ?)";
        // getSelectionArgs appends the oid after the caller's arguments to match that order.
        return getOid(uri) == null ? selection : DatabaseUtils.concatenateWhere(selection, getOidColumn() + " = ?");
    }

    private static String[] getSelectionArgs(final Uri uri, final String[] selectionArgs) {
        String oid = getOid(uri);
        return oid == null ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{oid});
    }

    private void notifyChange(final Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
