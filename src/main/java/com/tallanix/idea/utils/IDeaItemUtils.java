/*
 * Keeps one process-wide set of idea ids, reached through a lazily created singleton, and turns it
 * into an "idea_id in (...)" condition. Callers add and drop ids with pushIDea and popIDea, then
 * call deleteAllWhere for the condition, then clear. The two static flags are separate shared
 * gesture state, read and written directly.
 */
package com.tallanix.idea.utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class IDeaItemUtils {
    /**
     * Global gesture flags: a child has claimed the horizontal swipe, or voice is being recorded.
     */
    public static boolean need_intercept = false;
    public static boolean is_recording = false;

    private HashSet<Long> recordItems;
    private StringBuilder mBuilder;
    private static IDeaItemUtils sInstance;

    private IDeaItemUtils() {
        recordItems = new HashSet<>();
    }


    public static IDeaItemUtils getInstance() {
        if (sInstance == null) {
            sInstance = new IDeaItemUtils();
        }
        return sInstance;
    }


    /**
     * The set ignores duplicates, so pushing an id twice and popping it once removes it.
     */
    public void pushIDea(long id) {
        recordItems.add(id);
    }

    public void popIDea(long id) {
        if (!recordItems.isEmpty()) {
            recordItems.remove(id);
        }
    }


    public int size() {
        return recordItems.size();
    }

    public boolean isEmpty() {
        return recordItems.isEmpty();
    }


    /**
     * Returns the live set, not a copy; changes made through it alter the recorded ids.
     */
    public Set<Long> items() {
        return recordItems;
    }

    public void clear() {
        recordItems.clear();
    }

    public String deleteAllWhere() {
        mBuilder = new StringBuilder();
        int i = 0;
        long id;
        mBuilder.append("idea_id in (");
        Iterator<Long> iterator = recordItems.iterator();
        while (iterator.hasNext()) {
            id = iterator.next();
            mBuilder.append(String.valueOf(id));
            // No separator follows the last id, so ids 3 and 7 give "idea_id in (3, 7)" in set
            // iteration order. An empty set gives "idea_id in ()".
            if (i++ != (recordItems.size() - 1))
                mBuilder.append(", ");
        }
        mBuilder.append(")");
        return mBuilder.toString();
    }


}
