package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.util.PairList;

import java.io.Serializable;

/**
 * コネクションをテストした結果を保持するクラス
 */
public class TestResult implements Serializable {

	/**
	 * Fixed at construction. setException does not change it, so a result built as successful can
	 * still carry an exception.
	 */
	private boolean _bSucceed;
	private Exception _exception = null;
	/**
	 * Entries enter only through addParam as strings, so the String casts in the getters hold.
	 */
	private PairList _list = new PairList();


	/**
	 * コンストラクタ
	 * @param succeed 接続の成否
	 */
	public TestResult(boolean succeed) {
		_bSucceed = succeed;
	}


	/**
	 * コンストラクタ
	 * @param e 例外
	 */
	public TestResult(Exception e) {
		_bSucceed = false;
		_exception = e;
	}


	/**
	 * 成功したかどうかを返す。
	 * @return 成功の場合true、失敗の場合false
	 */
	public boolean isSucceed() {
		return _bSucceed;
	}
	

	/**
	 * 例外を保持する。
	 * @param e 例外
	 */
	public void setException(Exception e) {
		_exception = e;
	}
	
	
	/**
	 * 例外を返す。
	 * 例外が発生しなければNULL。
	 * @return 例外
	 */
	public Exception getException() {
		return _exception;
	}
	
	
	/**
	 * 設定パラメータを追加する。
	 * @param key ID 
	 * @param value 設定パラメータの値
	 */
	public void addParam(String key, String value) {
		_list.add(key, value);
	}
	
	
	/**
	 * 設定パラメータの数を返す。
	 * @return 設定パラメータの数
	 */
	public int getParamCount() {
		return _list.size();
	}


	/**
	 * 設定パラメータのIDを返す。
	 * @param idx インデックス
	 * @return IDを返す。
	 */
	public String getParamKey(int idx) {
		return (String)_list.getKey(idx);
	}


	/**
	 * 指定インデックスの設定パラメータの値を返す。
	 * @param idx インデックス
	 * @return 設定パラメータの値
	 */
	public String getParamValue(int idx) {
		return (String)_list.getValue(idx);
	}


	/**
	 * 指定キーの設定パラメータの値を返す。
	 * @param key キー
	 * @return 設定パラメータの値
	 */
	public String getParamValue(String key) {
		return (String)_list.getValue(key);
	}

	/** serialVersionUID */
	static final long serialVersionUID = -8913801007084845934L;
	
}
