/*
 * Turns a cursor into a list or Long-keyed map for a caller's type code; Callback receives async
 * query results.
 */
package com.tallanix.idea.database;

import android.database.Cursor;

import java.util.HashMap;
import java.util.List;

public interface IDBResult<T> {
    List<T> resultFromCursor(int type, Cursor cursor);
    HashMap<Long, T> mapResultFromCursor(int type, Cursor cursor);

    interface Callback<T> {
        void onResultCallback(T result);
    }
}
