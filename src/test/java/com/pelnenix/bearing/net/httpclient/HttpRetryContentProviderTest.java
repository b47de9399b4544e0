/*
 * Exercises HttpRetryContentProvider through the ContentResolver under Robolectric: rows keyed by
 * oid are inserted on the collection URI, then read, updated and deleted either singly by oid or
 * all together by path.
 */
package com.pelnenix.bearing.net.httpclient;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Inserts on the collection URI; the expected result is that URI with the oid appended.
     */
    private Uri store(final String oid, final String data) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("data", data);
        return resolver.insert(HttpRetryContentProvider.getUri(null).build(), values);
    }

    private String data(final Uri uri) {
        // Rows come sorted by oid, each data value followed by ';', so two rows read "GET /1;GET
        // /2;".
        Cursor cursor = resolver.query(uri, new String[]{"data"}, null, null, "oid");
        StringBuilder result = new StringBuilder();
        while (cursor.moveToNext()) {
            result.append(cursor.getString(0)).append(';');
        }
        cursor.close();
        return result.toString();
    }

    @Test
    public void storesRowsUnderTheirOidsAndRefusesADuplicate() {
        assertEquals(Uri.parse("content://com.pelnenix.app0RZslOWS86.httpretry.provider/httpRetry/a"),
                store("a", "GET /1"));
        assertEquals(HttpRetryContentProvider.getUri("b").build(), store("b", "GET /2"));
        // A second "a" is expected to be refused with Uri.EMPTY, leaving "GET /1" in place.
        assertEquals(Uri.EMPTY, store("a", "GET /3"));
        assertEquals("GET /1;", data(HttpRetryContentProvider.getUri("a").build()));
    }

    @Test
    public void readsOneRowByOidAndAllRowsByPath() {
        store("a", "GET /1");
        store("b", "GET /2");
        assertEquals("GET /2;", data(HttpRetryContentProvider.getUri("b").build()));
        assertEquals("GET /1;GET /2;", data(HttpRetryContentProvider.getUri(null).build()));
    }

    @Test
    public void updatesAndDeletesOnlyTheRowOfTheOid() {
        store("a", "GET /1");
        store("b", "GET /2");
        store("c", "GET /3");
        ContentValues values = new ContentValues();
        values.put("data", "POST /1");
        assertEquals(1, resolver.update(HttpRetryContentProvider.getUri("a").build(), values, null, null));
        assertEquals(1, resolver.delete(HttpRetryContentProvider.getUri("b").build(), null, null));
        // a was rewritten and b removed while c was untouched, leaving two rows in oid order.
        assertEquals("POST /1;GET /3;", data(HttpRetryContentProvider.getUri(null).build()));
    }
}
