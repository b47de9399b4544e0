/*
 * Checks GameContentProvider through the application's ContentResolver under Robolectric. Inserts
 * are expected to return item URIs, and plain update and delete to act on a selection. Through
 * their update URIs, player_progress and player are expected to count up or add points instead of
 * overwriting. Bulk inserts are expected to be atomic, and observers to hear of each change. Each
 * test builds its rows through the helpers below and reads them back in _id order.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Pairs alternate column name and value; every value is stored in its String form, so
     * values("total", 2) puts "2".
     */
    private static ContentValues values(final Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    private Uri insertPlayer(final String name) {
        return resolver.insert(GameContentProvider.getUri("player"), values("name", name));
    }

    /**
     * Sorting by _id returns values in insertion order, which the list assertions rely on.
     */
    private List<String> column(final String table, final String column, final String selection,
                                final String... args) {
        List<String> result = new ArrayList<String>();
        Cursor cursor = resolver.query(GameContentProvider.getUri(table), new String[]{column}, selection, args,
                "_id");
        while (cursor.moveToNext()) {
            result.add(cursor.getString(0));
        }
        cursor.close();
        return result;
    }

    @Test
    public void insertReturnsRowUriInEveryTableAndEmptyWhenRefused() {
        String[][] rows = {{"achievements", "name"}, {"categories", "name"}, {"game_info", "name"},
                {"rule_actions", "action"}, {"player_progress", "total"}, {"player", "name"},
                {"player_actions", "action"}};
        for (String[] row : rows) {
            String table = row[0];
            // Each table's first row is expected to come back with _id 1, since the test's
            // database starts empty.
            assertEquals(Uri.parse("content://com.pelnenix.app0RZslOWS86.game.provider/game/" + table + "/1"),
                    resolver.insert(GameContentProvider.getUri(table), values(row[1], 3)));
        }
        // The column "nope" does not exist in player, so the insert is refused.
        assertEquals(Uri.EMPTY, resolver.insert(GameContentProvider.getUri("player"), values("nope", 1)));
    }

    @Test
    public void queryAppliesSelectionArgumentsAndSortOrder() {
        insertPlayer("b");
        insertPlayer("c");
        insertPlayer("a");
        // Of b, c and a, the selection drops c and the descending sort leaves b, then a.
        Cursor cursor = resolver.query(GameContentProvider.getUri("player"), new String[]{"name"}, "name <> ?",
                new String[]{"c"}, "name DESC");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("b", cursor.getString(0));
        cursor.moveToNext();
        assertEquals("a", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void plainUpdateOverwritesAndDeleteRemovesBySelection() {
        insertPlayer("a");
        insertPlayer("b");
        assertEquals(1, resolver.update(GameContentProvider.getUri("player"), values("score", 9), "name = ?",
                new String[]{"a"}));
        // The second plain update replaces 9 with 4 rather than adding to it, which the later
        // "[4]" confirms.
        assertEquals(1, resolver.update(GameContentProvider.getUri("player"), values("score", 4), "name = ?",
                new String[]{"a"}));
        assertEquals(1, resolver.delete(GameContentProvider.getUri("player"), "name = ?", new String[]{"b"}));
        // A selection naming an unknown column is expected to delete nothing and return 0, not
        // throw.
        assertEquals(0, resolver.delete(GameContentProvider.getUri("player"), "no_such_column = 1", null));
        assertEquals("[4]", column("player", "score", null).toString());
        // an item URI acts on its own row only
        Uri item = insertPlayer("c");
        assertEquals(1, resolver.update(item, values("score", 6), null, null));
        assertEquals(1, resolver.query(item, null, null, null, null).getCount());
        assertEquals(1, resolver.delete(item, null, null));
        // Only c was touched through its item URI, so a with score 4 is again the only row.
        assertEquals("[4]", column("player", "score", null).toString());
    }

    @Test
    public void progressUpdateCountsUpToTotalOnly() {
        resolver.insert(GameContentProvider.getUri("player_progress"), values("player_id", 1, "total", 2));
        resolver.insert(GameContentProvider.getUri("player_progress"), values("player_id", 2, "total", 2));
        // Each update through this URI is expected to raise completed by one in matched rows below
        // their total; player 1 goes 0, 1, 2 and the third call changes nothing.
        Uri update = GameContentProvider.getUpdateUri("player_progress");
        String[] args = {"1"};
        assertEquals(1, resolver.update(update, null, "player_id = ?", args));
        assertEquals(1, resolver.update(update, null, "player_id = ?", args));
        assertEquals(0, resolver.update(update, null, "player_id = ?", args));
        // an OR in the selection must not escape the bound
        assertEquals(1, resolver.update(update, null, "player_id = ? OR 1", args));
        assertEquals("[2, 1]", column("player_progress", "completed", null).toString());
    }

    @Test
    public void playerUpdateAddsPointsToSelectedScores() {
        insertPlayer("a");
        insertPlayer("b");
        Uri update = GameContentProvider.getUpdateUri("player");
        // pointsToAdd is added to the score: a gets 5 + 7 = 12 while b keeps its default 0.
        assertEquals(1, resolver.update(update, values("pointsToAdd", 5), "name = ?", new String[]{"a"}));
        assertEquals(1, resolver.update(update, values("pointsToAdd", 7), "name = ?", new String[]{"a"}));
        assertEquals("[12, 0]", column("player", "score", null).toString());
    }

    @Test
    public void bulkInsertIsOneTransactionWithOneNotification() {
        List<Uri> changes = observe(GameContentProvider.getUri("categories"));
        // Three rows in one call are expected to raise a single notification.
        assertEquals(3, resolver.bulkInsert(GameContentProvider.getUri("categories"),
                new ContentValues[]{values("name", "a"), values("name", "b"), values("name", "c")}));
        assertEquals(1, changes.size());
        try {
            // The second row names a missing column, and the SQLException is expected to take "d"
            // back out as well, with no further notification.
            resolver.bulkInsert(GameContentProvider.getUri("categories"),
                    new ContentValues[]{values("name", "d"), values("nope", "e")});
            fail("the failing row must fail the batch");
        } catch (SQLException expected) {
        }
        assertEquals("[a, b, c]", column("categories", "name", null).toString());
        assertEquals(1, changes.size());
    }

    @Test
    public void observersSeeEachChangeAndUnknownUrisAreRejected() {
        Uri uri = GameContentProvider.getUri("player");
        List<Uri> changes = observe(uri);
        insertPlayer("a");
        // The selection "1" matches every player row; together with the insert and the delete this
        // makes three changes.
        resolver.update(GameContentProvider.getUpdateUri("player"), values("pointsToAdd", 1), "1", null);
        resolver.delete(uri, null, null);
        assertEquals(3, changes.size());
        try {
            // A table path the provider does not know is expected to raise
            // IllegalArgumentException.
            resolver.query(GameContentProvider.getUri("nothing"), null, null, null, null);
            fail("an unknown URI must be rejected");
        } catch (IllegalArgumentException expected) {
        }
    }

    private List<Uri> observe(final Uri uri) {
        final List<Uri> changes = new ArrayList<Uri>();
        // notifyForDescendants is true, so changes on item URIs below the path are recorded too;
        // with a null Handler, onChange runs at once on the notifying thread.
        resolver.registerContentObserver(uri, true, new ContentObserver(null) {
            @Override
            public void onChange(final boolean selfChange, final Uri changed) {
                changes.add(changed);
            }
        });
        return changes;
    }
}
