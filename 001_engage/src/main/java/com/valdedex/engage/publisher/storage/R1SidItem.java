package com.valdedex.engage.publisher.storage;

/**
 * One clicked offer's sid, as it is stored.
 */
public class R1SidItem {

    private String sid;

    public void setSid(String sid) {
        this.sid = sid;
    }

    /** Stores the sid; adding the same sid twice keeps a single row. */
    public void insertOrUpdate(R1EngageDbHelper dbHelper) {
        dbHelper.insertSid(sid);
    }
}
