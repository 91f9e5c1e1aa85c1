/*
 * Wraps one SQLite table keyed by effect code. addEffect inserts or replaces a whole row,
 * updatePassword changes one column, and getEffects reads every row into FormData. Each method
 * opens the database through the helper and closes it itself, so no connection is held between
 * calls.
 */
package com.ixmetor.androidstudio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The effects database: one row for each effect the user may download (free or bought), with the
 * MD5 password its video must match. Rows are read as FormData: title = effect code, artist =
 * name, outputPath = image file, previewPath = video file, encoder = loop_req, rate = video
 * duration in seconds, extension = password. The database is closed after each call.
 */
public class EffectsDatabaseHelper extends SQLiteOpenHelper {
    private static final String TABLE = "effects";
    private static final String[] COLUMNS = {"code", "name", "image", "video", "loop_req", "duration", "password"};

    public EffectsDatabaseHelper(Context context) {
        // Version 1 with an empty onUpgrade, so raising the version would leave the table as it
        // is.
        super(context, "effects.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (code TEXT PRIMARY KEY, name TEXT, image TEXT, video TEXT,"
                + " loop_req TEXT, duration TEXT, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<FormData> getEffects() {
        ArrayList<FormData> effects = new ArrayList<FormData>();
        // There is no selection or ordering, so every row comes back, in the order SQLite returns
        // them.
        Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                FormData effect = new FormData();
                effect.title = cursor.getString(0);
                effect.artist = cursor.getString(1);
                effect.outputPath = cursor.getString(2);
                effect.previewPath = cursor.getString(3);
                effect.encoder = cursor.getString(4);
                // A null or non-numeric duration becomes 0 instead of ending the read; for example
                // "12.5" gives 12.5 and "abc" gives 0.
                try {
                    effect.rate = Float.parseFloat(cursor.getString(5));
                } catch (RuntimeException e) {
                    effect.rate = 0;
                }
                effect.extension = cursor.getString(6);
                effects.add(effect);
            }
        } finally {
            // Runs even when reading throws, so the cursor and the database are always closed.
            cursor.close();
            close();
        }
        return effects;
    }

    public void updatePassword(String code, String password) {
        ContentValues values = new ContentValues();
        values.put("password", password);
        // If no row has that code, nothing changes and no error is raised.
        getWritableDatabase().update(TABLE, values, "code = ?", new String[]{code});
        close();
    }

    /**
     * data holds the columns in order: code, name, image, video, loop_req, duration, password.
     */
    public void addEffect(String[] data) {
        ContentValues values = new ContentValues();
        // data must hold at least seven entries, or indexing throws before anything is written;
        // extra entries are ignored.
        for (int i = 0; i < COLUMNS.length; i++)
            values.put(COLUMNS[i], data[i]);
        // A row with the same code is replaced whole, so adding an effect again also resets its
        // password to the value given.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }
}
