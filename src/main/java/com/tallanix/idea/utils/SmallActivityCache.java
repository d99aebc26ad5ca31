/*
 * Caches up to five values, each keyed by the millisecond timestamp of its put and held through a
 * soft reference the collector may clear. put returns that timestamp, which is the key to pass to
 * get later.
 */
package com.tallanix.idea.utils;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 以时间戳为键的内容对象缓存，最多保留少量条目
 *
 * @param <T>
 */
public class SmallActivityCache<T> extends LinkedHashMap<Long, SoftReference<T>> {
    private static final long serialVersionUID = 1L;

    private static int MAXIMUM_CACHE_SIZE = 5;

    @Override
    protected boolean removeEldestEntry(Map.Entry<Long, SoftReference<T>> eldest) {
        // Checked after each insertion: once a sixth entry is in, the eldest is evicted.
        return size() > MAXIMUM_CACHE_SIZE;
    }

    /**
     * Two puts in the same millisecond share a key, so the second replaces the first.
     */
    public long put(T value){
        long millis = System.currentTimeMillis();
        super.put(millis, new SoftReference<T>(value));
        return millis;
    }

    public T get(Long key) {
        T result = null;
        if (containsKey(key)) {
            SoftReference<T> ref = super.get(key);
            result = ref.get();
            // A cleared reference yields null and leaves its stale entry in place.
            if (result != null) {
                // 重新放入以更新插入顺序
                remove(key);
                super.put(key, ref);
            }
        }
        return result;
    }
}
