/*
 * Owns a DataHelper for one database name and exposes it through getHelper; DataHelper adds a raw
 * query that returns the open cursor, and mCommonValues is one ContentValues kept per controller.
 */
package com.tallanix.idea.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DataController {
    static final String TAG = "DataController";
    private static DataController sController;
    protected final ContentValues mCommonValues;

    private DataHelper mDataHelper;

    public DataController(Context context, String dbName) {
        mDataHelper = new DataHelper(context, dbName);
        mCommonValues = new ContentValues();
    }

    public DataHelper getHelper() {
        return mDataHelper;
    }

    /**
     * Closes the static controller's helper when one is set, then clears the reference either way.
     */
    public static void releaseController() {
        if (sController != null) {
            sController.mDataHelper.close();
        }
        sController = null;
    }

    public class DataHelper extends BaseDatabaseHelper {
        public DataHelper(Context context, String dbName) {
            super(context, dbName);
        }

        /**
         * Returns the live cursor, or null if the query throws; mLocker is released before the
         * caller reads it, and the caller must close it.
         */
        public Cursor queryItems(String sql) {
            Cursor cursor = null;
            try {
                synchronized (mLocker) {
                    SQLiteDatabase db = getWritableDatabase();
                    cursor = db.rawQuery(sql, null);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "queryDB error:", e);
            }
            return cursor;
        }
    }
}
