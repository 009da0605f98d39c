package com.pelvonia.asteria.flowengine2.compile;

import com.pelvonia.asteria.flowengine2.EngineException;

/**
 * コンパイールエラー情報
 */
public class ErrorInfo
{
	/**
	 * パラメータカウントの取得
	 *
	 * @return 最大パラメータ数
	 */
	public static int getMaxParamCount() {
		return PARAM_COUNT;
	}


	/**
	 * Upper bound for message parameters. setException copies exactly this many from an
	 * EngineException.
	 */
	private static final int PARAM_COUNT = 3;

	private String _owner;
	private String _holder;
	private String _object;

	private String _message = null;
	/**
	 * Allocated on the first setParam. A null array means no parameters were set.
	 */
	private Object[] _param = null;


	/**
	 * コンストラクタ
	 *
	 * @param owner 所有者名
	 * @param holder 要素の所有者
	 * @param obj 対象オブジェクト名
	 */
	public ErrorInfo(String owner, String holder, String obj) {
		_owner = owner;
		_holder = holder;
		_object = obj;
	}


	/**
	 * 所有者の取得
	 *
	 * @return 所有者
	 */
	public String getOwner() {
		return _owner;
	}


	/**
	 * 要素の所有者の取得
	 *
	 * @return 要素の所有者
	 */
	public String getHolder() {
		return _holder;
	}

	/**
	 * エラー対象オブジェクトの取得
	 *
	 * @return エラー対象オブジェクト
	 */
	public String getObject() {
		return _object;
	}


	/**
	 * エラーメッセージパラメータの取得
	 *
	 * @param idx パラメータ位置 0=最初のパラメータ
	 * @return パラメータ
	 */
	public Object getParam(int idx) {
		// Indices beyond the array read as null instead of failing.
		if (_param == null) {
			return null;
		}

		if (idx < _param.length) {
			return _param[idx];
		}

		return null;
	}


	/**
	 * エラーメッセージパラメータの設定
	 *
	 * @param idx パラメータ位置 0=最初のパラメータ
	 * @param o パラメータオブジェクト
	 * @throws IllegalArgumentException 設定制限を超えた場合
	 */
	public void setParam(int idx, Object o) {
		if (idx >= PARAM_COUNT) {
			throw new IllegalArgumentException();
		}

		if (_param == null) {
			_param = new Object[PARAM_COUNT];
		}

		_param[idx] = o;
	}


	/**
	 * エラーメッセージパラメータの存在確認
	 *
	 * @return true=パラメータが設定されている
	 */
	public boolean hasParam() {
		if (_param == null) return false;

		for (int i=0; i<_param.length; i++) {
			if (_param[i] != null) {
				return true;
			}
		}

		return false;
	}


	/**
	 * 例外からのエラー設定
	 *
	 * @param e 例外
	 */
	public void setException(Exception e) {
		// An EngineException supplies its formatted message and three parameters. Any other
		// exception supplies only its message, which may be null.
		if (e instanceof EngineException) {
			EngineException ee = (EngineException)e;
			_message = ee.getFormatMessage();
			for (int i=0; i<PARAM_COUNT; i++) {
				setParam(i, ee.getParam(i));
			}
		}
		else {
			_message = e.getMessage();
		}
	}


	/**
	 * コンパイルエラーメッセージの取得
	 *
	 * @return メッセージ
	 */
	public String getMessage() {
		return _message;
	}


	/**
	 * コンパイルエラーメッセージの設定
	 *
	 * @param msg メッセージ
	 */
	public void setMessage(String msg) {
		_message = msg;
	}

}
