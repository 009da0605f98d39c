package com.pelvonia.asteria.util.cache;

/**
 * TimerCacheに格納するオブジェクトのインターフェースです。
 * @see TimerCache
 */
public interface TimerCacheEntry {

	/**
	 * キャッシュアウトする時間を返します。
	 * @return 保持時間[s]
	 */
	long getLifeTime();
	
	/**
	 * キャッシュアウトの判定を行うメソッドです。
	 * 本メソッドが実行される時は既にキャッシュアウトと判断済みです。
	 * 実装クラスは、保持中のデータ量やリソースの状態に応じてキャッシュアウト処理を
	 * 遅らせることが出来ます。
	 * @return 破棄することが許可されている場合はtrue、そうでない場合はfalse
	 */
	boolean timeout();
}
