/*
 * Builds game.db at version 1 with seven tables, each starting with an autoincrementing _id, that
 * link achievements, categories, players, their actions and their progress through integer id
 * columns.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates game.db with the tables that GameContentProvider serves.
 */
public class GameDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "game.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Ends in a comma and a space so that each table's remaining columns can follow it directly in
     * the statement.
     */
    private static final String ID_COLUMN = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";

    public GameDatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE achievements (" + ID_COLUMN + "category_id INTEGER, name TEXT, description TEXT)");
        db.execSQL("CREATE TABLE categories (" + ID_COLUMN + "name TEXT)");
        db.execSQL("CREATE TABLE game_info (" + ID_COLUMN + "name TEXT)");
        db.execSQL("CREATE TABLE rule_actions (" + ID_COLUMN + "achievement_id INTEGER, action TEXT)");
        // total has no default, so an insert without it is refused, while completed starts at 0.
        db.execSQL("CREATE TABLE player_progress (" + ID_COLUMN + "player_id INTEGER, achievement_id INTEGER, "
                + "completed INTEGER NOT NULL DEFAULT 0, total INTEGER NOT NULL)");
        // score starts at 0 when an insert leaves it out.
        db.execSQL("CREATE TABLE player (" + ID_COLUMN + "name TEXT, score INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE player_actions (" + ID_COLUMN + "player_id INTEGER, action TEXT)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }
}
