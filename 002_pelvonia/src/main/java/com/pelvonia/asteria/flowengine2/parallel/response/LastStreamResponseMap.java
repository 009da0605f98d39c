/*
 * Keeps in memory only the response with the highest processing number passed to put so far, and
 * cleans the stream of every response it drops. get and keySet expose only that number. put also
 * counts each ERROR response through the superclass, whether or not that response was kept.
 */
package com.pelvonia.asteria.flowengine2.parallel.response;

import java.util.Set;
import java.util.TreeSet;

/**
 * メモリにレスポンス内容を保持するクラスです(最新の処理結果のみ保持)。
 */
public class LastStreamResponseMap extends AbstractResponseMap {
    /** 処理番号 */
    private long _max = 0;

    /** 取り出されたデータ */
    private ResponseInfo _info = null;

    /** 排他処理用オブジェクト */
    private Object _mutex = new Object();

    /**
     * {@inheritDoc}<br>
     * 最新の処理結果のみ保持します。
     * それ以外のデータはここで破棄されます。
     */
    public void put(long no, ResponseInfo info) {
        synchronized (_mutex) {
            // An equal number counts as stale. Since _max starts at 0, a put for number 0 is
            // cleaned, not stored. After puts for 3 then 2, get(3) returns the first response and
            // get(2) returns null.
            if (no > _max) {
                _max = no;

                // 最新の処理結果のみ保持
                if (_info != null) {
                    if (_info.getStream() != null) {
                        _info.getStream().clean();
                    }
                }
                _info = info;

            } else {
                // 最新処理結果以外はデータを破棄
                if (info != null) {
                    if (info.getStream() != null) {
                        info.getStream().clean();
                    }
                }
            }

            if (info.getStatus() == ResponseInfo.STATUS.ERROR) {
                incrementErrorCount();
            }
        }
    }

    /**
     * {@inheritDoc}<br>
     * 現在最新の処理の結果のみ取得できます。
     */
    public ResponseInfo get(long no) {
        synchronized (_mutex) {
            if (no == _max) {
                return _info;
            } else {
                return null;
            }
        }
    }

    /**
     * {@inheritDoc}<br>
     * 現在最新の処理の処理番号のみ取得できます。
     */
    public Set<Long> keySet() {
        Set<Long> set = new TreeSet<Long>();
        set.add(_max);
        return set;
    }

    public void clear() {
        _max = 0;
        _info = null;
    }
}
