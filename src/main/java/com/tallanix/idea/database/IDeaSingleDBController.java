/*
 * Stores and queries the SINGLE_PROJECT and SINGLE_IDEA tables of one named SQLite database. Each
 * read goes to the inherited helper together with one of two private factories that turn cursor
 * rows into SingleProjectItem or IdeaItem beans, and each write is wrapped in a DBRunnable that
 * the same helper runs. Deletes are mostly soft: rows get status DELETE and are filtered out of
 * reads until db_finishSyncDatabase purges them and resets every remaining row to NO_CHANGE.
 * Project -1 is a fixed "record" project whose ideas db_getRecordIdeas reads, and
 * db_createRecordSingleProjectIfNotExist inserts that row when it is missing. Most idea writes
 * also flag a project as MODIFY, but only when Constants.DB_NAME differs from
 * Constants.DB_DEFAULT_NAME.
 */
package com.tallanix.idea.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.tallanix.idea.bean.IDeaStatus;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.bean.SingleProjectItem;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.utils.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IDeaSingleDBController extends DataController{

    /**
     * Cache for instance(), separate from sDefaultInstance, so the two factory methods can hand
     * back two different controllers at the same time.
     */
    private static IDeaSingleDBController sInstance;
    private static IDeaSingleDBController sDefaultInstance;

    /**
     * One factory of each kind is built per controller and reused by every query, since neither
     * keeps state between calls.
     */
    private final ProjectDBFactory m_projectDBFactory;
    private final IdeaDBFactory m_ideaDBFactory;

    /**
     * Private, so controllers come only from instanceDefault or instance, each of which caches at
     * most one.
     */
    private IDeaSingleDBController(Context context, String dbName){
        super(context, dbName);
        m_projectDBFactory = new ProjectDBFactory();
        m_ideaDBFactory = new IdeaDBFactory();
    }

    /**
     * Created on the first call only; later calls ignore the context passed in and return the
     * cached controller for Constants.DB_DEFAULT_NAME.
     */
    public static IDeaSingleDBController instanceDefault(Context context) {
        if (sDefaultInstance == null) {
            sDefaultInstance = new IDeaSingleDBController(context, Constants.DB_DEFAULT_NAME);
        }
        return sDefaultInstance;
    }

    /**
     * dbName matters only on the first call: instance(ctx, "a") followed by instance(ctx, "b")
     * returns the controller for "a" both times, until resetInstance clears the cache.
     */
    public static IDeaSingleDBController instance(Context context, String dbName) {
        if (sInstance == null) {
            sInstance = new IDeaSingleDBController(context, dbName);
        }
        return sInstance;
    }

    /**
     * Clears only the instance() cache; the controller held in sDefaultInstance is kept.
     */
    public void resetInstance() {
        if (sInstance != null) {
            sInstance = null;
        }
    }

    //////////////////////////////////////////
    /////////////项目相关///////////////////////////////
    //////////////////////////////////////////

    /**
     * 查询所有project, 排除已删除的工程
     */
    public List<SingleProjectItem> db_getSingleProjects() {
        // Leaves out the record project (-1), soft-deleted rows and any row whose
        // project_update_id is set, newest update_date first. Transaction 0 makes ProjectDBFactory
        // also fill each item's brief.
        final String where = String.format("project_id != '-1' and status != '%d' and project_update_id is null",
                IDeaStatus.DELETE);
        return getHelper()
                .queryDB(this.m_projectDBFactory, 0, false,
                        "SINGLE_PROJECT", null, where, null, null, null,"update_date desc",null);
    }

    /**
     * Returns null when no row matches; if several rows share the project_id, "id desc" makes the
     * row with the highest id win. Transaction 0 also fills the brief.
     */
    public SingleProjectItem db_getSingleProject(long id){
        SingleProjectItem item = null;
        final String where = String.format("project_id = '%d'",id);
        List<SingleProjectItem> items = getHelper()
                .queryDB(this.m_projectDBFactory, 0, false,
                        "SINGLE_PROJECT", null, where, null, null, null,"id desc",null);

        if(items!=null&&!items.isEmpty()){
            item = items.get(0);
        }
        return item;
    }

    public SingleProjectItem db_getSingleProject(String meetingId){
        SingleProjectItem item = null;
        final String where = "project_update_id = ?";
        // Looks the project up by project_update_id through a bound argument, and transaction 1
        // skips the brief query. String.valueOf turns a null meetingId into the text "null", so
        // only a row storing that text would match.
        List<SingleProjectItem> items = getHelper()
                .queryDB(this.m_projectDBFactory, 1, false,
                        "SINGLE_PROJECT", null, where, new String[]{String.valueOf(meetingId)}, null, null, "id desc",null);

        if(items!=null&&!items.isEmpty()){
            item = items.get(0);
        }
        return item;
    }

    /**
     * Overwrites name, version and both dates and marks the row NO_CHANGE, so it no longer counts
     * as changed locally.
     */
    public void db_updateSingleProject(final long projectId, final String name, final int version, final String createDate, final String updateDate){
        DBRunnable runnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                // mCommonValues is shared by the runnables, so it is cleared first to keep keys
                // from an earlier write out of this update.
                mCommonValues.clear();
                mCommonValues.put("project_name", name);
                mCommonValues.put("version", version);
                mCommonValues.put("status", IDeaStatus.NO_CHANGE);
                mCommonValues.put("create_date", createDate);
                mCommonValues.put("update_date", updateDate);
                String where = String.format("project_id = '%d'", projectId);
                database.update("SINGLE_PROJECT", mCommonValues, where, null);
            }
        };
        getHelper().runDBRunnable(runnable);
    }

    /**
     * Same NO_CHANGE marking as the five-argument overload, but keeps name and create_date and
     * stamps update_date with the current date.
     */
    public void db_updateSingleProject(final long projectId, final int version){
        DBRunnable runnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                mCommonValues.clear();
                mCommonValues.put("status", IDeaStatus.NO_CHANGE);
                mCommonValues.put("version", version);
                mCommonValues.put("update_date", DateUtil.getCurrentDate());
                String where = String.format("project_id = '%d'", projectId);
                database.update("SINGLE_PROJECT", mCommonValues, where, null);
            }
        };
        getHelper().runDBRunnable(runnable);
    }

    /**
     * A local rename: the row is flagged MODIFY and update_date is stamped with the current date.
     */
    public void db_updateSingleProject(final long projectId, final String name){
        DBRunnable runnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                mCommonValues.clear();
                mCommonValues.put("status", IDeaStatus.MODIFY);
                mCommonValues.put("project_name", name);
                mCommonValues.put("update_date", DateUtil.getCurrentDate());
                String where = String.format("project_id = '%d'", projectId);
                database.update("SINGLE_PROJECT", mCommonValues, where, null);
            }
        };
        getHelper().runDBRunnable(runnable);
    }

    /**
     * Writes the item's own status and version unchanged, so the caller decides whether the row
     * starts as NEW or as unchanged.
     */
    public void db_insertSingleProject(final SingleProjectItem item) {

        DBRunnable runnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                mCommonValues.clear();
                mCommonValues.put("project_id", item.projectId);
                // project_update_id stays NULL for an empty pid; db_getSingleProjects lists only
                // rows with NULL there, so an item stored with a pid is reachable through
                // db_getSingleProject(String), not through the list.
                if(!TextUtils.isEmpty(item.pid)){
                    mCommonValues.put("project_update_id", item.pid);
                }
                mCommonValues.put("project_name", item.projectName);
                mCommonValues.put("status", item.status);
                mCommonValues.put("version", item.version);
                mCommonValues.put("create_date", item.createDate);
                mCommonValues.put("update_date", item.updateDate);

                database.insert("SINGLE_PROJECT", null, mCommonValues);
            }
        };

        getHelper().runDBRunnable(runnable);
    }

    /**
     * Used by db_createRecordSingleProjectIfNotExist and db_copySingleProjectItems; it never
     * writes project_update_id, so that column is left unset on the inserted row.
     */
    public void db_insertSingleProject(final long projectId, final String projectName, final int status,
                            final int version, final String createDate, final String updateDate) {

        DBRunnable runnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                mCommonValues.clear();
                mCommonValues.put("project_id", projectId);
                mCommonValues.put("project_name", projectName);
                mCommonValues.put("status", status);
                mCommonValues.put("version", version);
                mCommonValues.put("create_date", createDate);
                mCommonValues.put("update_date", updateDate);
                database.insert("SINGLE_PROJECT", null, mCommonValues);
            }
        };
        getHelper().runDBRunnable(runnable);
    }

    /**
     * Soft delete: only status changes, update_date and the project's ideas stay as they are, and
     * the row remains until db_finishSyncDatabase removes DELETE rows.
     */
    public void db_deleteSingleProject(final long projectId){
        DBRunnable runnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                mCommonValues.clear();
                String where = String.format("project_id = '%d'", projectId);
                mCommonValues.put("status", IDeaStatus.DELETE);
                database.update("SINGLE_PROJECT", mCommonValues, where, null);
            }
        };
        getHelper().runDBRunnable(runnable);
    }

    /**
     * Removes the project row itself; its SINGLE_IDEA rows are not touched here.
     */
    public void db_realDeleteSingleProject(final long projectId){
        DBRunnable runnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                mCommonValues.clear();
                String where = String.format("project_id = '%d'", projectId);
                database.delete("SINGLE_PROJECT",where,null);
            }
        };
        getHelper().runDBRunnable(runnable);
    }

    /**
     * Inserts the record project (name "record", status NEW, version 0, empty dates) only when no
     * row with project_id -1 exists. A null cursor counts as zero rows, so the insert is attempted
     * in that case.
     */
    public void db_createRecordSingleProjectIfNotExist() {

        final String sql = "select id from SINGLE_PROJECT where project_id = '-1'";
        Cursor cursor = getHelper().queryItems(sql);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        if (count == 0) {
            db_insertSingleProject(-1L, "record", IDeaStatus.NEW, 0, "", "");
        }

    }

    /**
     * Copies this database's non-deleted projects and then its non-deleted ideas into
     * destController one row at a time through its insert methods, then reports true through
     * result. Each insert goes through the destination's own helper rather than this transaction.
     * Projects go through the six-argument insert and ideas get a null meeting id, so
     * project_update_id is not carried over.
     */
    public void db_copySingleProjectItems(final IDBResult.Callback<Boolean> result, final IDeaSingleDBController destController) {
        getHelper().asyncRunDBRunnableWithTransaction(new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                String sql = String.format("select * from SINGLE_PROJECT where status != '%d'", IDeaStatus.DELETE);
                Cursor cursor =database.rawQuery(sql,null);
                // Column indexes are resolved once before the loop; the idea loop below looks each
                // one up again on every row.
                int i_pid = cursor.getColumnIndex("project_id");
                int i_pname = cursor.getColumnIndex("project_name");
                int i_status = cursor.getColumnIndex("status");
                int i_version = cursor.getColumnIndex("version");
                int i_cdate = cursor.getColumnIndex("create_date");
                int i_udate = cursor.getColumnIndex("update_date");
                while (cursor.moveToNext()) {
                    long projectId = cursor.getLong(i_pid);
                    String projectName = cursor.getString(i_pname);
                    int status = cursor.getInt(i_status);
                    int version = cursor.getInt(i_version);
                    String createDate = cursor.getString(i_cdate);
                    String updateDate = cursor.getString(i_udate);
                    destController.db_insertSingleProject(projectId,projectName,status,version,createDate,updateDate);
                }
                if(cursor != null){
                    cursor.close();
                }

                // Ideas are read only after every project has been handed to the destination.
                sql = String.format("select * from SINGLE_IDEA where status != '%d'", IDeaStatus.DELETE);
                cursor =database.rawQuery(sql,null);
                while(cursor.moveToNext()){
                    long id = cursor.getLong(cursor.getColumnIndex("idea_id"));
                    long localParentId = cursor.getLong(cursor.getColumnIndex("local_parent_id"));
                    long localProjectId = cursor.getLong(cursor.getColumnIndex("local_project_id"));
                    String content = cursor.getString(cursor.getColumnIndex("content"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    int version = cursor.getInt(cursor.getColumnIndex("version"));
                    String createDate = cursor.getString(cursor.getColumnIndex("create_date"));
                    String updateDate = cursor.getString(cursor.getColumnIndex("update_date"));
                    destController.db_insertIdea(id,localProjectId,localParentId,null,content,type,status,version,createDate,updateDate);
                }
                if(cursor != null){
                    cursor.close();
                }
                // Reached only after both loops finish; an exception earlier skips it, so this
                // method never passes false to the callback.
                result.onResultCallback(true);
            }
        });
    }

    /**
     * Removes every row of both tables, ideas first, including the record project, which
     * db_createRecordSingleProjectIfNotExist has to insert again.
     */
    public void db_clearAllDatas() {

        DBRunnable runnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                database.execSQL(String.format("delete from %s", "SINGLE_IDEA"));
                database.execSQL(String.format("delete from %s", "SINGLE_PROJECT"));

            }
        };
        getHelper().runDBRunnable(runnable);
    }

    public HashMap<Long, SingleProjectItem> db_getSyncSingleMapProjects(final String selection) {
        // Returns projects keyed by project_id through the helper's map overload.
        // mapResultFromCursor fills neither pid nor brief, and a later row with the same
        // project_id replaces an earlier one in the HashMap.
        return getHelper()
                .queryDB(this.m_projectDBFactory, 0, false,
                        "SINGLE_PROJECT", selection, null, null,"id desc",null);
    }

    public List<SingleProjectItem> db_getSyncSingleProjects(final String selection) {
        // selection is a raw where clause from the caller; transaction 1 skips the brief query. A
        // null result from the helper becomes an empty list, so callers can iterate without a null
        // check.
        List<SingleProjectItem> items = getHelper()
                .queryDB(this.m_projectDBFactory, 1, false,
                        "SINGLE_PROJECT", null, selection, null, null, null, "id desc",null);
        if(items == null ){
            items = new ArrayList<>();
        }
        return items;
    }

    /**
     * Purges DELETE rows from both tables first and only then resets status; the other order would
     * turn soft-deleted rows into NO_CHANGE rows and keep them.
     */
    public void db_finishSyncDatabase(){
        DBRunnable runnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                // %%s 保留给表名，第二次 format 时填入
                String deleteStr = String.format("delete from %%s where status = '%d'", IDeaStatus.DELETE);
                database.execSQL(String.format(deleteStr, "SINGLE_IDEA"));
                database.execSQL(String.format(deleteStr, "SINGLE_PROJECT"));

                // No where clause, so every remaining row of each table, the record project
                // included, is reset.
                String updateStr = String.format("update %%s set status = %d", IDeaStatus.NO_CHANGE);
                database.execSQL(String.format(updateStr, "SINGLE_IDEA"));
                database.execSQL(String.format(updateStr, "SINGLE_PROJECT"));
            }
        };
        getHelper().runDBRunnable(runnable);
    }


    //////////////////////////////////////////
    /////////////Idea相关///////////////////////////////
    //////////////////////////////////////////
    public List<IdeaItem> db_getRecordIdeas() {
        // Record ideas are the non-deleted ideas under project -1 at any depth, since no parent
        // filter is applied, ordered by idea_id ascending.
        final String where = String.format("local_project_id = '-1' and status != '%d'", IDeaStatus.DELETE);
        return getHelper()
                .queryDB(this.m_ideaDBFactory, IdeaDBFactory.TRANSACTION_QUERY_IN_RECORD, false,
                        "SINGLE_IDEA", null, where, null, null, null, "idea_id asc",null);
    }

    public List<IdeaItem> db_getRecordIdeas(long localProjectId, String meetingId) {
        // Unlike the no-argument overload, this one keeps only top-level ideas (local_parent_id
        // -1) of the given project that belong to meetingId. The ? is bound to
        // String.valueOf(meetingId), so a null id matches only the text "null".
        final String where = String.format("local_project_id = '%d' and status != '%d' and local_parent_id = '-1' and project_update_id = ?",
                localProjectId, IDeaStatus.DELETE);
        return getHelper()
                .queryDB(this.m_ideaDBFactory, IdeaDBFactory.TRANSACTION_QUERY_IN_RECORD, false,
                        "SINGLE_IDEA", null, where, new String[]{String.valueOf(meetingId)}, null, null,"idea_id asc",null);
    }

    /**
     *  获取项目下某个父节点下所有还存在的Idea
     */
    public List<IdeaItem> db_getIdeas(long localProjectId, long localParentId) {
        // Returns one level of the tree: the direct non-deleted children of localParentId, ordered
        // by the id column. Passing -1 yields the project's top-level ideas.
        final String where = String.format("local_project_id = '%d' and local_parent_id = '%d' and status != '%d'"
                , localProjectId, localParentId, IDeaStatus.DELETE);
        return getHelper()
                .queryDB(this.m_ideaDBFactory, IdeaDBFactory.TRANSACTION_QUERY_PROJECT_ITEMS, false,
                        "SINGLE_IDEA", null, where, null, null, null, "id asc",null);
    }

    public IdeaItem db_getIdeaById(long ideaId){
        IdeaItem item = null;
        // No status filter here, so a soft-deleted idea is still returned; the first row by id
        // wins, and the result is null when nothing matches.
        String where = String.format("idea_id = '%d'", ideaId);
        List<IdeaItem> items = getHelper()
                .queryDB(this.m_ideaDBFactory, IdeaDBFactory.TRANSACTION_QUERY_PROJECT_ITEMS, false,
                        "SINGLE_IDEA", null, where, null, null, null, "id asc",null);
        if(items!=null&&!items.isEmpty()){
            item = items.get(0);
        }
        return item;
    }

    /**
     * for sync
     * 项目下状态不等于0的所有Idea
     */
    public List<IdeaItem> db_getSyncUnstableIdeas(long localProjectId) {
        // Any status other than NO_CHANGE qualifies, so soft-deleted ideas come back along with
        // new and modified ones.
        String where = String.format("local_project_id = '%d' and status != '%d'", localProjectId, IDeaStatus.NO_CHANGE);
        return getHelper()
                .queryDB(this.m_ideaDBFactory, IdeaDBFactory.TRANSACTION_QUERY_PROJECT_ITEMS, false,
                        "SINGLE_IDEA", null, where, null, null, null, "id asc",null);
    }
    public List<IdeaItem> db_getSyncUnstableMeetingIdeas(long localProjectId) {
        // No status filter at all: every idea row of the project, deleted and unchanged ones
        // included.
        String where = String.format("local_project_id = '%d'", localProjectId);
        return getHelper()
                .queryDB(this.m_ideaDBFactory, IdeaDBFactory.TRANSACTION_QUERY_PROJECT_ITEMS, false,
                        "SINGLE_IDEA", null, where, null, null, null, "id asc",null);
    }

    /**
     * for sync
     * 满足条件且状态为2或3的图片类型idea
     * @param projectId 拼接在where开头的查询条件
     */
    public List<IdeaItem> db_getSyncUnUploadImageIdeas(String projectId) {
        // projectId is a raw SQL fragment placed first: "local_project_id = '7'" becomes
        // "local_project_id = '7' and status in (2, 3) and type = 1". An empty fragment leaves the
        // clause starting with "and", which SQLite rejects.
        String where = String.format("%s and status in (2, 3) and type = 1", projectId);
        return getHelper()
                .queryDB(this.m_ideaDBFactory, IdeaDBFactory.TRANSACTION_QUERY_PROJECT_ITEMS, false,
                        "SINGLE_IDEA", null, where, null, null, null, "id asc",null);
    }

    /**
     * for sync
     * 满足条件且状态为2或3的idea
     * @param projectId 拼接在where开头的查询条件
     */
    public List<IdeaItem> db_getSyncUnUploadIdeas(String projectId) {
        // Same fragment rule as db_getSyncUnUploadImageIdeas, without the type filter.
        String where = String.format("%s and status in (2, 3)", projectId);
        return getHelper()
                .queryDB(this.m_ideaDBFactory, IdeaDBFactory.TRANSACTION_QUERY_PROJECT_ITEMS, false,
                        "SINGLE_IDEA", null, where, null, null, null, "id asc",null);
    }

    /**
     * Inserts the welcome text as a top-level idea of the record project with status NO_CHANGE, so
     * it is not picked up by the sync queries that look for other statuses.
     */
    public void db_insertTutorialIdea() {

        DBRunnable runnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                mCommonValues.clear();
                // idea_id comes from the current epoch milliseconds, so each call inserts a new
                // row with its own id unless two calls land in the same millisecond.
                mCommonValues.put("idea_id", System.currentTimeMillis());
                mCommonValues.put("local_project_id", -1);
                mCommonValues.put("local_parent_id", -1);
                mCommonValues.put("content", "欢迎使用灵朦，您可以随时随地的捕捉并记录灵感、想法和创意，并整理成笔记、思维导图，祝您使用愉快。");
                mCommonValues.put("type", IdeaItem.IdeaType.TEXT);
                mCommonValues.put("status", IDeaStatus.NO_CHANGE);
                mCommonValues.put("version", 0);
                mCommonValues.put("create_date", DateUtil.getCurrentDate());
                mCommonValues.put("update_date", DateUtil.getCurrentDate());
                database.insert("SINGLE_IDEA", null, mCommonValues);
            }
        };

        getHelper().runDBRunnable(runnable);
    }

    /**
     * Writes the item's fields except update_date; item.projectId goes into project_update_id, the
     * column IdeaDBFactory reads back into that same field.
     */
    public void db_insertIdea(final IdeaItem item) {

        DBRunnable runnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                mCommonValues.clear();
                mCommonValues.put("idea_id", item.id);
                mCommonValues.put("local_parent_id", item.localParentId);
                mCommonValues.put("local_project_id", item.localProjectId);
                mCommonValues.put("type", item.type);
                mCommonValues.put("content", item.content);
                mCommonValues.put("status", item.status);
                mCommonValues.put("version", item.version);
                mCommonValues.put("create_date", item.createDate);
                mCommonValues.put("project_update_id", item.projectId);
                database.insert("SINGLE_IDEA", null, mCommonValues);

                // Compares two constants rather than this controller's dbName, so the outcome is
                // the same for every instance. Unlike the update and delete paths, the project's
                // update_date is left unchanged.
                if(!Constants.DB_NAME.equals(Constants.DB_DEFAULT_NAME)){
                    //将所属项目状态置为2
                    mCommonValues.clear();
                    mCommonValues.put("status",IDeaStatus.MODIFY);
                    String where = String.format("project_id = '%d'", item.localProjectId);
                    database.update("SINGLE_PROJECT", mCommonValues, where, null);
                }
            }
        };

        getHelper().runDBRunnable(runnable);
    }

    /**
     * Full-field insert used by db_copySingleProjectItems; project_update_id is set only for a
     * non-empty meetingId, and no project row is flagged.
     */
    public void db_insertIdea(final long id,final long projectId, final long parentId, final String meetingId,
                                          final String content,final int type, final int status, final int version,
                                          final String createDate,final String updateDate) {

        DBRunnable runnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                mCommonValues.clear();
                mCommonValues.put("idea_id", id);
                mCommonValues.put("local_project_id", projectId);
                mCommonValues.put("local_parent_id", parentId);
                if(!TextUtils.isEmpty(meetingId)){
                    mCommonValues.put("project_update_id", meetingId);
                }
                mCommonValues.put("content", content);
                mCommonValues.put("type", type);
                mCommonValues.put("status", status);
                mCommonValues.put("version", version);
                mCommonValues.put("create_date", createDate);
                mCommonValues.put("update_date", updateDate);
                database.insert("SINGLE_IDEA", null, mCommonValues);
            }
        };

        getHelper().runDBRunnable(runnable);
    }

    /**
     * Callback that receives the compiled insert statement and binds and executes rows on it; a
     * false return is only logged.
     */
    public static interface OnStatementListener {
        public boolean onExecuteTransaction(SQLiteStatement statement);
    }

    /**
     * Batch insert: compiles one statement, opens a transaction, lets the listener bind and
     * execute rows, commits, then ends the transaction and closes the database handle in finally.
     * Runs through the helper's exception-suppressing runner.
     */
    public void db_insertMessageItems(final OnStatementListener listener) {
        
        DBRunnable runnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                try {
                    // The listener binds by position: 1 idea_id, 2 local_parent_id, 3
                    // local_project_id, 4 content, 5 type, 6 create_date, 7 update_date, 8
                    // project_update_id. status and version aren't listed, so those columns take
                    // their table defaults.
                    final String sqlString = "insert into SINGLE_IDEA(idea_id,local_parent_id,local_project_id,content,type,create_date,update_date,project_update_id) values(?,?,?,?,?,?,?,?)";
                    SQLiteStatement stat = database.compileStatement(sqlString);
                    database.beginTransaction();
                    // A null listener or a false return only logs. setTransactionSuccessful still
                    // runs after, so any rows the listener already executed are committed.
                    if (listener == null || !listener.onExecuteTransaction(stat)) {
                        Log.e("TubeMogul","Insert Campaign failed");
                    }
                    stat.close();
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    // Exceptions are printed, not rethrown; endTransaction in finally then runs
                    // without setTransactionSuccessful, which rolls back every row the listener
                    // had executed.
                    e.printStackTrace();
                } finally {
                    if (database != null) {
                        try {
                            database.endTransaction();
                            database.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        this.getHelper().runDBRunnableWithOutException(runnable);
    }

    /**
     * 更新idea的父节点和所属项目，needLoop时同时更新其子idea
     */
    public void db_updateIdea(boolean needLoop,final long ideaId, final long ideaParentId, final long ideaProjectId) {

        DBRunnable runnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                mCommonValues.clear();
                mCommonValues.put("local_parent_id", ideaParentId);
                mCommonValues.put("local_project_id", ideaProjectId);
                mCommonValues.put("status", IDeaStatus.MODIFY);
                // Every matched row gets the same parent, project and MODIFY status.
                String where = String.format("idea_id = '%d'", ideaId);
                // needLoop widens the match to the direct children of ideaId, and they receive the
                // same values: with ideaId 5 and ideaParentId 2, idea 5 and each of its children
                // get local_parent_id 2. Grandchildren are not matched.
                if(needLoop){
                     where = String.format("idea_id = '%d' or local_parent_id = '%d'"
                            , ideaId, ideaId);
                }
                database.update("SINGLE_IDEA", mCommonValues, where, null);

                // The project stamped here is ideaProjectId, the destination project, not the one
                // the idea came from.
                if(!Constants.DB_NAME.equals(Constants.DB_DEFAULT_NAME)){
                    //将所属项目状态置为2并刷新更新时间
                    mCommonValues.clear();
                    mCommonValues.put("status",IDeaStatus.MODIFY);
                    mCommonValues.put("update_date", DateUtil.getCurrentDate());
                    where = String.format("project_id = '%d'", ideaProjectId);
                    database.update("SINGLE_PROJECT", mCommonValues, where, null);
                }
            }
        };
        getHelper().runDBRunnable(runnable);
    }

    public void db_updateIdea(final IdeaItem item) {

        DBRunnable runnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                // Copies parent, project, content, type and status from the item; the idea's
                // version and dates stay as they are.
                mCommonValues.clear();
                mCommonValues.put("local_parent_id", item.localParentId);
                mCommonValues.put("local_project_id", item.localProjectId);
                mCommonValues.put("content", item.content);
                mCommonValues.put("type", item.type);
                mCommonValues.put("status", item.status);
                String where = "idea_id = '" + item.id + "'";
                database.update("SINGLE_IDEA", mCommonValues, where, null);

                if(!Constants.DB_NAME.equals(Constants.DB_DEFAULT_NAME)) {
                    //将所属项目状态置为2并刷新更新时间
                    mCommonValues.clear();
                    mCommonValues.put("status",IDeaStatus.MODIFY);
                    mCommonValues.put("update_date", DateUtil.getCurrentDate());
                    where = String.format("project_id = '%d'", item.localProjectId);
                    database.update("SINGLE_PROJECT", mCommonValues, where, null);
                }
            }
        };

        getHelper().runDBRunnable(runnable);
    }

    public void db_updateIdea(final String where) {

        DBRunnable runnable = new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                // Marks every idea matching the caller's raw where clause as NO_CHANGE; project
                // rows are untouched. SQLiteDatabase.update treats a null where clause as every
                // row.
                mCommonValues.clear();
                mCommonValues.put("status", IDeaStatus.NO_CHANGE);
                database.update("SINGLE_IDEA", mCommonValues, where, null);
            }
        };

        getHelper().runDBRunnable(runnable);
    }

    public void db_deleteIDea(final long localProjectId, final long ideaId) {

        getHelper().runDBRunnable(new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                String where;
                // Skipped for -1 because the children of -1 are all top-level ideas of the
                // project. Only direct children are soft-deleted here; deeper descendants keep
                // their status.
                if(-1!=ideaId){
                    mCommonValues.clear();
                    mCommonValues.put("status",IDeaStatus.DELETE);
                    where = String.format("local_project_id = '%d' and local_parent_id = '%d'", localProjectId, ideaId);
                    database.update("SINGLE_IDEA", mCommonValues, where, null);
                }

                // The idea itself is soft-deleted in every case, matched on both project and idea
                // id.
                mCommonValues.clear();
                mCommonValues.put("status",IDeaStatus.DELETE);
                where = String.format("local_project_id = '%d' and idea_id = '%d'", localProjectId, ideaId);
                database.update("SINGLE_IDEA", mCommonValues, where, null);

                // Flags the idea's project MODIFY and stamps its update_date, as db_updateIdea
                // does.
                if(!Constants.DB_NAME.equals(Constants.DB_DEFAULT_NAME)){
                    //将所属项目状态置为2并刷新更新时间
                    mCommonValues.clear();
                    mCommonValues.put("status",IDeaStatus.MODIFY);
                    mCommonValues.put("update_date", DateUtil.getCurrentDate());
                    where = String.format("project_id = '%d'", localProjectId);
                    database.update("SINGLE_PROJECT", mCommonValues, where, null);
                }
            }
        });
    }
    public void db_deleteIDea(final String where) {

        getHelper().runDBRunnable(new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                // Soft-deletes whatever the caller's where clause matches.
                mCommonValues.clear();
                mCommonValues.put("status",IDeaStatus.DELETE);
                database.update("SINGLE_IDEA", mCommonValues, where, null);

                // Always flags the record project (-1), whichever project the matched ideas
                // belonged to, and leaves its update_date unchanged.
                if(!Constants.DB_NAME.equals(Constants.DB_DEFAULT_NAME)){
                    //将记录项目状态置为2
                    mCommonValues.clear();
                    mCommonValues.put("status",IDeaStatus.MODIFY);
                    database.update("SINGLE_PROJECT", mCommonValues, "project_id = -1", null);
                }
            }
        });
    }

    /**
     * Hard delete of a single idea; its children and its project's status are left as they are.
     */
    public void db_realDeleteIDea(final long localProjectId, final long ideaId) {
        getHelper().runDBRunnable(new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                String where = String.format("local_project_id = '%d' and idea_id = '%d'", localProjectId, ideaId);
                database.delete("SINGLE_IDEA",where,null);
            }
        });
    }
    /**
     * Hard delete by a raw where clause with no project flagging; SQLiteDatabase.delete removes
     * every row when where is null.
     */
    public void db_realDeleteIDea(final String where) {

        getHelper().runDBRunnable(new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                database.delete("SINGLE_IDEA",where,null);
            }
        });
    }

    /**
     * 判断下该project的下的item个数
     */
    public int db_queryIDeaItemCount(long localProjectId) {
        // Counts the idea rows of the project that are not soft-deleted.
        final String sql = "select id from SINGLE_IDEA where local_project_id = '" + localProjectId + "' and status != '1'";
        // Only the row count is used; a null cursor yields 0.
        Cursor cursor = getHelper().queryItems(sql);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }


    /**
     * Hard-deletes projects still in status NEW that have no SINGLE_IDEA rows at all; soft-deleted
     * ideas still count as rows and keep their project.
     */
    public void db_deleteAllEmptyDocuments() {
        getHelper().asyncRunDBRunnableWithTransaction(new DBRunnable() {
            @Override
            public void onDBRunning(SQLiteDatabase database) {
                String sql = String.format("select * from SINGLE_PROJECT where status = '%d'", IDeaStatus.NEW);
                Cursor cursor =database.rawQuery(sql,null);
                int i_pid = cursor.getColumnIndex("project_id");


                ArrayList<Long> ids = new ArrayList<>();
                while (cursor.moveToNext()) {
                    long projectId = cursor.getLong(i_pid);

                    Cursor ideaCursor = database.rawQuery(String.format("select id from SINGLE_IDEA where local_project_id = '%d'",
                            projectId), null);
                    // A null idea cursor is treated as zero ideas, so that project is deleted too.
                    if(ideaCursor!=null){
                        int count = ideaCursor.getCount();
                        ideaCursor.close();
                        if(count == 0){
                            ids.add(projectId);
                        }
                    }else{
                        ids.add(projectId);
                    }
                }
                if(cursor != null){
                    cursor.close();
                }

                //执行sql删除 ids
                if(!ids.isEmpty()){
                    // For ids [5, 9] this builds "project_id in (5, 9)": the counter i adds ", "
                    // after every id except the last. The empty-list check above prevents an "in
                    // ()" clause.
                    StringBuilder builder = new StringBuilder();
                    builder.append("project_id in (");
                    int i = 0;
                    for(Long id : ids){
                        builder.append(id);
                        i++;
                        if(i != ids.size()){
                            builder.append(", ");
                        }
                    }
                    builder.append(")");
                    final String deleteSql = String.format("delete from SINGLE_PROJECT where %s",
                            builder.toString());
                    database.execSQL(deleteSql);
                }
            }
        });
    }



    // ////////////////////////////////////////
    // DB factories Related
    // ////////////////////////////////////////

    private class ProjectDBFactory implements IDBResult<SingleProjectItem> {
        @Override
        public List<SingleProjectItem>  resultFromCursor(int transaction, Cursor cursor) {
            // Builds one SingleProjectItem per row, taking the brief from an extra query for every
            // transaction except 1.
            List<SingleProjectItem> items = new ArrayList<> ();

            // Column indexes are resolved once per cursor and reused for each row.
            int i_pid = cursor.getColumnIndex("project_id");
            int i_pname = cursor.getColumnIndex("project_name");
            int i_status = cursor.getColumnIndex("status");
            int i_version = cursor.getColumnIndex("version");
            int i_cdate = cursor.getColumnIndex("create_date");
            int i_udate = cursor.getColumnIndex("update_date");
            int i_uid = cursor.getColumnIndex("project_update_id");
            while (cursor.moveToNext()) {
                SingleProjectItem item = new SingleProjectItem();
                item.projectId = cursor.getLong(i_pid);
                item.projectName = cursor.getString(i_pname);
                item.status = cursor.getInt(i_status);
                item.version = cursor.getInt(i_version);
                item.createDate = cursor.getString(i_cdate);
                item.updateDate = cursor.getString(i_udate);
                // isNull is checked explicitly so pid is null for a NULL column.
                item.pid = cursor.isNull(i_uid)?null:cursor.getString(i_uid);

                // Transaction 1, used by the meeting and sync lookups, skips this step, so those
                // items come back without a brief.
                if(transaction!=1){
                    // Runs one extra query per project row; "limit 1" without an order leaves
                    // SQLite to choose which type '2' idea supplies the content.
                    Cursor ideaCursor = getHelper().queryItems("select * from SINGLE_IDEA where local_project_id = '"
                            + item.projectId + "' and type = '2' limit 1");

                    if(ideaCursor != null && ideaCursor.moveToFirst()){
                        item.brief = ideaCursor.getString(ideaCursor.getColumnIndex("content"));
                    }else{
                        // Fixed placeholder text used when the project has no idea of type '2'.
                        item.brief = "图片信息";
                    }
                    if(ideaCursor != null){
                        ideaCursor.close();
                    }

                }
                items.add(item);
            }
            return items;
        }

        @Override
        public HashMap<Long, SingleProjectItem>  mapResultFromCursor(int transaction, Cursor cursor) {
            HashMap<Long, SingleProjectItem>  items = new HashMap<>();

            int i_pid = cursor.getColumnIndex("project_id");
            int i_pname = cursor.getColumnIndex("project_name");
            int i_status = cursor.getColumnIndex("status");
            int i_version = cursor.getColumnIndex("version");
            int i_cdate = cursor.getColumnIndex("create_date");
            int i_udate = cursor.getColumnIndex("update_date");
            while (cursor.moveToNext()) {
                SingleProjectItem item = new SingleProjectItem();
                item.projectId = cursor.getLong(i_pid);
                item.projectName = cursor.getString(i_pname);
                item.status = cursor.getInt(i_status);
                item.version = cursor.getInt(i_version);
                item.createDate = cursor.getString(i_cdate);
                item.updateDate = cursor.getString(i_udate);

                items.put(item.projectId,item);
            }
            return items;
        }
    }

    private class IdeaDBFactory implements IDBResult<IdeaItem> {

        /**
         * Transaction codes passed to queryDB; resultFromCursor here ignores the value, so both
         * codes yield identically filled items.
         */
        public static final int TRANSACTION_QUERY_IN_RECORD = 1;
        public static final int TRANSACTION_QUERY_PROJECT_ITEMS = 2;

        @Override
        public List<IdeaItem> resultFromCursor(int transaction, Cursor cursor) {
            List<IdeaItem> items = new ArrayList<> ();

            int id = cursor.getColumnIndex("idea_id");
            int parentLocalId = cursor.getColumnIndex("local_parent_id");
            int projectLocalId = cursor.getColumnIndex("local_project_id");
            int content = cursor.getColumnIndex("content");
            int type = cursor.getColumnIndex("type");
            int status = cursor.getColumnIndex("status");
            int version = cursor.getColumnIndex("version");
            int cdate = cursor.getColumnIndex("create_date");
            int udate = cursor.getColumnIndex("update_date");
            int pid = cursor.getColumnIndex("project_update_id");
            while (cursor.moveToNext()) {
                IdeaItem item = new IdeaItem();
                item.id = cursor.getLong(id);
                item.localProjectId = cursor.getLong(projectLocalId);
                item.localParentId = cursor.getLong(parentLocalId);
                item.content = cursor.getString(content);
                item.type = cursor.getInt(type);
                item.status = cursor.getInt(status);
                item.version = cursor.getInt(version);
                item.createDate = cursor.getString(cdate);
                item.updateDate = cursor.getString(udate);
                item.projectId = cursor.getString(pid);
                items.add(item);
            }
            return items;
        }

        @Override
        public HashMap<Long, IdeaItem> mapResultFromCursor(int transaction, Cursor cursor) {
            return null;
        }
    }

}
