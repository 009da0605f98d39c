/*
 * Wraps any value as an LRU cache entry that never refuses eviction when unloaded.
 */
package com.pelvonia.asteria.util.cache;

/**
 * LRUキャッシュの要素格納用クラスです。
 * @see LRUCache
 */
public class DefalultLRUCacheEntry<T> implements LRUCacheEntry {
    private T _value;
    public DefalultLRUCacheEntry(T value) {
        _value = value;
    }

    public T getValue() {
        return _value;
    }

    /**
     * @return 常にtrueを返します。
     * @see LRUCacheEntry#unload()
     */
    public boolean unload() {
        // Holds no resources, so nothing blocks removal.
        return true;
    }
}
