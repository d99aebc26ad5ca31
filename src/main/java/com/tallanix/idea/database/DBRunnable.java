/*
 * Work the helper runs with its writable database, under its lock.
 */
package com.tallanix.idea.database;

import android.database.sqlite.SQLiteDatabase;

public interface DBRunnable {
    void onDBRunning(SQLiteDatabase writableDatabase);
}
