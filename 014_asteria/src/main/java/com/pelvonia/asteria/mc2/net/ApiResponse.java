package com.pelvonia.asteria.mc2.net;

import com.pelvonia.asteria.mc.webapi.DataMap;

/**
 * ApiJsonResponse returns null from getBinaryData, and ApiBinaryResponse returns null from
 * getData.
 */
public interface ApiResponse {
	/** エラーコード: 未ログイン */
	public static final int ERROR_CODE_NOT_LOGIN = 3001;

	/**
	 * 正常なレスポンスであったかどうかを返却します。
	 * @return true: 正常なレスポンスである場合<br>false: API でエラーを検出した場合
	 */
	public boolean isSuccess();

	/**
	 * API の実行結果をデータとして取得します。
	 */
	public DataMap getData();
	
	/**
	 * ユーザのログアウトが必要なエラーであるかどうかを返却します。
	 * @return true: ユーザのログアウトが必要である場合<br>false: それ以外
	 */
	public boolean isNecesaryLogout();
	
	/**
	 * API の実行結果をバイナリデータとして取得します。
	 */
	public byte[] getBinaryData();
}
