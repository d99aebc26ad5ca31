/*
 * Opens an SQLite file holding the SINGLE_PROJECT and SINGLE_IDEA tables, creating both on a new
 * file and adding project_update_id on an upgrade to version 2. Every query and run method opens
 * the database and does its work while holding mLocker, so callers' threads and the single
 * executor thread never overlap inside them. Queries pass the cursor to an IDBResult factory and
 * return its list or map; DBRunnable callbacks get the open database, optionally inside a
 * transaction. Async variants queue work on the executor and post query results to the main
 * thread; release stops the executor and closes.
 */
package com.tallanix.idea.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;

import com.tallanix.idea.common.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseDatabaseHelper extends SQLiteOpenHelper {
    public static final String LOG_TAG = "BaseDatabaseHelper";

    /**
     * Used only by updateDatabase; SQLite rejects ADD COLUMN when the column already exists, and a
     * file created at version 2 already has it from the CREATE statements.
     */
    private static final String ADD_ID_COLUMN_PROJECT_TABLE =
            "ALTER TABLE SINGLE_PROJECT ADD COLUMN project_update_id text DEFAULT(NULL);";
    private static final String ADD_ID_COLUMN_IDEA_TABLE =
            "ALTER TABLE SINGLE_IDEA ADD COLUMN project_update_id text DEFAULT(NULL);";

    /**
     * IF NOT EXISTS keeps onCreate from failing on an existing table; project_update_id is
     * included so a new file matches an upgraded one.
     */
    private static final String CREATE_SINGLE_PROJECT_TABLE =
            "CREATE TABLE IF NOT EXISTS SINGLE_PROJECT (\n" +
                    "  id integer PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                    "  project_id integer,\n" +
                    "  project_name text,\n" +
                    "  status integer,\n" +
                    "  version integer DEFAULT(0),\n" +
                    "  create_date text,\n" +
                    "  update_date text,\n" +
                    "  project_update_id text DEFAULT(NULL)\n" +
                    ");";
    /**
     * Defaults match IdeaItem's: local ids -1, status 3 (IDeaStatus.NEW), version 0, so rows
     * inserted without those columns read back like a new item.
     */
    private static final String CREATE_SINGLE_IDEA_TABLE =
            "CREATE TABLE IF NOT EXISTS SINGLE_IDEA (\n" +
                    "  id integer PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                    "  idea_id integer,\n" +
                    "  local_parent_id integer DEFAULT(-1),\n" +
                    "  local_project_id integer DEFAULT(-1),\n" +
                    "  name text,\n" +
                    "  content text,\n" +
                    "  type integer,\n" +
                    "  status integer DEFAULT(3),\n" +
                    "  version integer DEFAULT(0),\n" +
                    "  create_date text,\n" +
                    "  update_date text,\n" +
                    "  project_update_id text DEFAULT(NULL)\n" +
                    ");";

    /**
     * Single lock guarding every database access here and in DataHelper.queryItems, which is why
     * it is package-private.
     */
    final Object mLocker = new Object();

    private String databaseName;

    /**
     * Bound to the main looper, so asyncQueryDB callbacks run on the main thread.
     */
    Handler mHandler;
    /**
     * One worker thread, so async tasks run one at a time in the order queued, until release shuts
     * it down.
     */
    ExecutorService mExecutor;

    public BaseDatabaseHelper(Context context,String dbname, int version) {
        super(context, dbname, null, version);
        databaseName = dbname;
        mHandler = new Handler(context.getMainLooper());
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public BaseDatabaseHelper(Context context,String dbname) {
        this(context, dbname, Constants.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(LOG_TAG, "database:" + databaseName + " init...");
        // Both CREATEs share one transaction; on an error it ends without being marked successful,
        // so neither is kept, and the error is only logged.
        db.beginTransaction();
        try {
            db.execSQL(CREATE_SINGLE_PROJECT_TABLE);
            db.execSQL(CREATE_SINGLE_IDEA_TABLE);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(LOG_TAG, "database:" + databaseName + " init error", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 更新数据库,版本2时为两张表添加 project_update_id 列
     */
    protected void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only newVersion is checked; SQLiteOpenHelper calls onUpgrade when the stored version is
        // lower, while a new file goes through onCreate instead.
        if (newVersion == 2) {
            db.execSQL(ADD_ID_COLUMN_PROJECT_TABLE);
            db.execSQL(ADD_ID_COLUMN_IDEA_TABLE);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, "database:" + databaseName + " update...");
        // Both ALTERs apply together or not at all; an exception is logged instead of propagating.
        db.beginTransaction();
        try {
            updateDatabase(db, oldVersion, newVersion);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(LOG_TAG, "database:" + databaseName + " update error", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Holds mLocker from opening the database through the factory's conversion, then closes the
     * cursor, so the factory must copy what it needs. Returns null rather than an empty list on
     * zero rows or any exception: a SELECT matching nothing leaves getCount() at 0, skips the
     * factory and returns null.
     */
    public <E> List<E> rawQuery(IDBResult<E> factory, int type, String sql, String[] selectionArgs) {
        Cursor cursor = null;
        List<E> items = null;
        try {
            synchronized (mLocker) {
                SQLiteDatabase db = getWritableDatabase();
                cursor = db.rawQuery(sql, selectionArgs);
                if (cursor != null && cursor.getCount() > 0) {
                    items = factory.resultFromCursor(type, cursor);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "rawQuery error:", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return items;
    }

    /**
     * Same flow as rawQuery, built from SQLiteDatabase.query arguments; null on zero rows or any
     * exception.
     */
    public <E> List<E> queryDB(IDBResult<E> factory, int type, boolean distinct,
                                     String table,
                                     String[] columns, String selection,
                                     String[] selectionArgs, String groupBy,
                                     String having, String orderBy, String limit) {
        Cursor cursor = null;
        List<E> items = null;
        try {
            synchronized (mLocker) {
                SQLiteDatabase db = getWritableDatabase();
                cursor = db.query(distinct, table, columns, selection, selectionArgs,
                        groupBy, having, orderBy, limit);
                if (cursor != null && cursor.getCount() > 0) {
                    items = factory.resultFromCursor(type, cursor);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "queryDB error:", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return items;
    }

    /**
     * Map variant: reads all columns and passes no selection arguments, so any values must be
     * written into selection itself; mapResultFromCursor builds the map, and null comes back on
     * zero rows or error.
     */
    public <E> HashMap<Long, E> queryDB(IDBResult<E> factory, int type, boolean distinct,
                                          String table,
                                          String selection,
                                          String groupBy,
                                          String having,
                                          String orderBy,
                                          String limit) {
        Cursor cursor = null;
        HashMap<Long, E> items = null;
        try {
            synchronized (mLocker) {
                SQLiteDatabase db = getWritableDatabase();
                cursor = db.query(distinct, table, null, selection, null,
                        groupBy, having, orderBy, limit);
                if (cursor != null && cursor.getCount() > 0) {
                    items = factory.mapResultFromCursor(type, cursor);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "queryDB error:", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return items;
    }

    /**
     * Queues queryDB on the executor, behind any earlier tasks, and posts its result to the main
     * thread, so the callback must accept null.
     */
    public <E> void asyncQueryDB(final IDBResult<E> factory,
                                 final IDBResult.Callback<List<E>> callback,
                                 final int type, final boolean distinct,
                                 final String table,
                                 final String[] columns, final String selection,
                                 final String[] selectionArgs, final String groupBy,
                                 final String having, final String orderBy, final String limit) {

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final List<E> result = queryDB(factory, type, distinct, table, columns,
                        selection, selectionArgs, groupBy, having, orderBy, limit);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResultCallback(result);
                    }
                });
            }
        });
    }

    /**
     * No transaction; an exception from the runnable is logged and swallowed, but one from
     * getWritableDatabase, outside the try, reaches the caller.
     */
    public void runDBRunnable(DBRunnable runnable) {
        synchronized (mLocker) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                runnable.onDBRunning(db);
            } catch (Exception e) {
                Log.e(LOG_TAG, "ruDBRunnable error:", e);
            }
        }
    }

    /**
     * Like runDBRunnable, but exceptions from the runnable reach the caller; leaving the
     * synchronized block still releases mLocker.
     */
    public void runDBRunnableWithOutException(DBRunnable runnable) {
        synchronized (mLocker) {
            SQLiteDatabase db = getWritableDatabase();
            runnable.onDBRunning(db);
        }
    }

    /**
     * Runs runDBRunnable on the executor thread, with no completion callback; errors only reach
     * the log.
     */
    public void asyncRunDBRunnable(final DBRunnable runnable) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runDBRunnable(runnable);
            }
        });
    }

    /**
     * Commits only if the runnable returns normally: if it inserts two rows and then throws,
     * setTransactionSuccessful is skipped, endTransaction rolls both back, and the error is
     * logged, not rethrown.
     */
    public void runDBRunnableWithTransaction(DBRunnable runnable) {
        synchronized (mLocker) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                runnable.onDBRunning(db);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(LOG_TAG, "runDBRunnableWithTransaction error:", e);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Takes the same steps as runDBRunnableWithTransaction and logs the same message.
     */
    public void runDBRunnableWithStatementTransaction(DBRunnable runnable) {
        synchronized (mLocker) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                runnable.onDBRunning(db);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(LOG_TAG, "runDBRunnableWithTransaction error:", e);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Queues runDBRunnableWithTransaction; the caller gets no result or error back.
     */
    public void asyncRunDBRunnableWithTransaction(final DBRunnable runnable) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runDBRunnableWithTransaction(runnable);
            }
        });
    }

    /**
     * Takes mLocker so closing waits for any running query or runnable. Not synchronized on the
     * helper: a query takes mLocker before the helper's own lock, and so does close.
     */
    @Override
    public void close() {
        synchronized (mLocker) {
            super.close();
        }
    }

    /**
     * shutdown makes later async calls throw RejectedExecutionException but lets already queued
     * tasks run; close then waits on mLocker for any task holding it.
     */
    public void release() {
        mExecutor.shutdown();
        close();
    }
}
