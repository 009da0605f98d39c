/*
 * Stores finished results in a concurrent map keyed by request number. Each stored result whose
 * status is ERROR adds one to the inherited error count. keySet returns the stored numbers as a
 * sorted copy.
 */
package com.pelvonia.asteria.flowengine2.parallel.response;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * DefaultResponseSender送信内容受信用。<br>
 */
public class DefaultResponseMap extends AbstractResponseMap {

	/** 実行終了結果を格納するMap<requestNo,実行終了結果> */
	private final ConcurrentMap<Long,ResponseInfo> _map;
	
    public DefaultResponseMap() {
        _map = new ConcurrentHashMap<Long,ResponseInfo>();
    }
	
	/**
	 * 実行終了結果を格納する。<br>
	 * @param requestNo 並列実行リクエスト番号。
	 * @param info 実行終了結果
	 */
	@Override
	public void put(long requestNo, ResponseInfo info) {
		// A repeated requestNo replaces the earlier result, but an ERROR status still adds to the
		// count again.
		_map.put(requestNo, info);
		if( info.getStatus() == ResponseInfo.STATUS.ERROR ) {
		    incrementErrorCount();
		}
	}

	/**
	 * 実行終了結果を取得する。<br>
	 * @param requestNo 並列実行リクエスト番号。
	 * @return 実行終了結果
	 */
	@Override
	public ResponseInfo get(long requestNo) {
		return _map.get(requestNo);
	}

	/**
	 * 格納している並列実行リクエスト番号SetをTreeSetに設定して返す。<br>
	 * TreeSetに設定することで番号順にKeySetを取得できる。
	 * @return 格納している並列実行リクエスト番号Set
	 */
	@Override
	public Set<Long> keySet() {
		// The TreeSet sorts numbers in ascending order: keys 7, 2, 5 come back as 2, 5, 7. The
		// copy does not change with later puts.
		TreeSet<Long> set = new TreeSet<Long>(_map.keySet());
		return set;
	}

	@Override
	public void clear() {
		_map.clear();
	}
}
