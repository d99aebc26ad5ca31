/*
 * Tests IDeaSingleDBController on its own file, db_test.db. One test covers the ordering and
 * removal of record ideas and ideas looked up by project and parent. The other covers the helper's
 * statement transaction and a close that runs while a query is pending. open creates the record
 * project before each test, and close resets the controller so the next test opens it afresh.
 */
package com.tallanix.idea.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.tallanix.idea.bean.IDeaStatus;
import com.tallanix.idea.bean.IdeaItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IDeaSingleDBControllerTest {
    private IDeaSingleDBController db;

    @Before
    public void open() {
        Context context = RuntimeEnvironment.getApplication();
        // Its own file name keeps these tests away from the app's default database.
        db = IDeaSingleDBController.instance(context, "db_test.db");
        db.db_createRecordSingleProjectIfNotExist();
    }

    @After
    public void close() {
        db.resetInstance();
    }

    private static IdeaItem idea(long id, long project, long parent, String text) {
        IdeaItem item = new IdeaItem();
        item.id = id;
        item.localProjectId = project;
        item.localParentId = parent;
        item.type = IdeaItem.IdeaType.TEXT;
        item.content = text;
        // Every idea shares the same date, so the order checked below cannot come from the date.
        item.createDate = "2026/12/17 10:00";
        return item;
    }

    @Test
    public void recordIdeasKeepStatusHideSoftDeletesAndKeepOrder() {
        db.db_insertIdea(idea(300, -1, -1, "third"));
        db.db_insertIdea(idea(100, -1, -1, "first"));
        db.db_insertIdea(idea(200, -1, -1, "second"));

        List<IdeaItem> record = db.db_getRecordIdeas();
        assertEquals(3, record.size());
        // The ideas were inserted with ids 300, 100 and 200 and come back as 100, 200, 300, so
        // record ideas are read in id order.
        assertEquals("first", record.get(0).content);
        assertEquals("third", record.get(2).content);
        // status is never set by idea(), yet it reads back as NEW.
        assertEquals(IDeaStatus.NEW, record.get(0).status);

        db.db_deleteIDea(-1, 200);
        record = db.db_getRecordIdeas();
        // After deleting id 200, the list shrinks to two and "third" moves from index 2 to index
        // 1.
        assertEquals(2, record.size());
        assertEquals("third", record.get(1).content);

        db.db_insertIdea(idea(10, 7, -1, "a"));
        db.db_insertIdea(idea(5, 7, -1, "b"));
        db.db_insertIdea(idea(6, 7, 10, "child of a"));
        List<IdeaItem> top = db.db_getIdeas(7, -1);
        assertEquals(2, top.size());
        // Ids 10 and 5 come back as "a" then "b", and the child with parent 10 is not in this
        // list, since parent -1 picks only top-level ideas.
        assertEquals("a", top.get(0).content);
        assertEquals("b", top.get(1).content);
        assertEquals("child of a", db.db_getIdeas(7, 10).get(0).content);
    }

    @Test
    public void aStatementTransactionCommitsAndClosingWaitsForARunningQuery() throws Exception {
        db.getHelper().runDBRunnableWithStatementTransaction(database -> database.execSQL(
                "insert into SINGLE_IDEA(idea_id, content, type) values(?, ?, 2)", new Object[]{1L, "kept"}));
        // The row inserted inside the statement transaction can be read once the runnable returns.
        assertEquals("kept", db.db_getIdeaById(1).content);

        // Closing while a background task holds the database and is about to query it.
        Thread closer = new Thread(db.getHelper()::close);
        Thread task = new Thread(() -> db.getHelper().runDBRunnable(database -> {
            closer.start();
            // BLOCKED means the closer is waiting for the lock the task holds, so the query below
            // runs while a close is pending.
            while (closer.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            db.db_getSingleProjects();
        }));
        closer.setDaemon(true);
        // Daemon threads keep a deadlock from holding the JVM open; the isAlive check below then
        // reports the deadlock.
        task.setDaemon(true);
        task.start();
        task.join(5000);
        closer.join(5000);
        assertFalse(task.isAlive() || closer.isAlive());
    }
}
