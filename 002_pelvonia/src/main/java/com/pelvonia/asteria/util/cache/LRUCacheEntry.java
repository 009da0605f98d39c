package com.pelvonia.asteria.util.cache;

/**
 * LRUキャッシュに格納するオブジェクトのインターフェースです。<br>
 * すべてのLRUキャッシュへ格納する要素はこのインターフェースを実装している必要があります。
 * @see LRUCache
 */
public interface LRUCacheEntry {
    /**
     * キャッシュからアンロードされます。
     * @return キャッシュから取り除いてもよい場合はtrue、そうでない場合はfalse
     */
    boolean unload();
}
