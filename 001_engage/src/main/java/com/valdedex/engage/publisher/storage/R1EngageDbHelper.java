/*
 * Keeps one SQLite table of sids, each unique and with an autoincrement row id, behind a single
 * helper bound to the application context. Sids go in through insertSid, which R1SidItem calls.
 * They come back as a sid-to-id map, optionally minus a list of sids. They are deleted in batches
 * by id or by sid, and both delete paths share one IN-clause builder that binds every value as a
 * parameter.
 */
package com.valdedex.engage.publisher.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The sids of clicked offers, kept until the server says they are finished. One helper per
 * process.
 */
public class R1EngageDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "r1engage.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_SIDS = "sids";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_SID = "sid";

    private static R1EngageDbHelper instance;

    private R1EngageDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized R1EngageDbHelper getR1EngageDbHelper(Context context) {
        if (instance == null) {
            // Keeping the application context means the singleton does not hold on to whichever
            // activity asked first.
            instance = new R1EngageDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on sid is what makes insertSid's conflict mode skip duplicates.
        db.execSQL("CREATE TABLE " + TABLE_SIDS + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_SID + " TEXT NOT NULL UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds the sid; a sid that is stored already keeps its single row. */
    void insertSid(String sid) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SID, sid);
        // With CONFLICT_IGNORE, a second insert of a stored sid leaves the existing row and its id
        // unchanged instead of raising an error.
        getWritableDatabase().insertWithOnConflict(TABLE_SIDS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Every stored sid with its row id. */
    public HashMap<String, Long> selectSidsMap() {
        return selectSidsMapExclude(new ArrayList<String>());
    }

    /** Every stored sid but the given ones, with its row id. */
    public HashMap<String, Long> selectSidsMapExclude(List<String> excluded) {
        HashMap<String, Long> sids = new HashMap<>();
        // An empty exclusion list gives no WHERE clause and no arguments, so every row is
        // returned; placeholders(0) would still yield one "?" with nothing to bind. Two excluded
        // sids give "sid NOT IN (?,?)".
        String selection = excluded.isEmpty() ? null : COLUMN_SID + " NOT IN (" + placeholders(excluded.size()) + ")";
        Cursor cursor = getReadableDatabase().query(TABLE_SIDS, new String[]{COLUMN_ID, COLUMN_SID}, selection,
                excluded.isEmpty() ? null : excluded.toArray(new String[0]), null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Column 1 is the sid and column 0 the id, following the projection order above.
                sids.put(cursor.getString(1), cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return sids;
    }

    public void deleteSidsByIds(Collection<Long> ids) {
        List<String> args = new ArrayList<>();
        for (Long id : ids) {
            args.add(String.valueOf(id));
        }
        delete(COLUMN_ID, args);
    }

    public void deleteSidsBySids(List<String> sids) {
        delete(COLUMN_SID, sids);
    }

    private void delete(String column, List<String> values) {
        // The early return avoids placeholders(0), which would emit a "?" with no argument to
        // bind.
        if (values.isEmpty()) {
            return;
        }
        getWritableDatabase().delete(TABLE_SIDS, column + " IN (" + placeholders(values.size()) + ")",
                values.toArray(new String[0]));
    }

    private static String placeholders(int count) {
        // Starts with one mark and adds ",?" for each further value, so count 3 gives "?,?,?".
        StringBuilder builder = new StringBuilder("?");
        for (int i = 1; i < count; i++) {
            builder.append(",?");
        }
        return builder.toString();
    }
}
