package com.pelvonia.asteria.mc2.net;

import java.util.Locale;

/**
 * <p>
 * Asteria の API の呼び出しを定義するための抽象インターフェースクラスです。
 * </p>
 * <p>
 * API 実行結果はこのクラスが実装するクラスによって {@link ApiResponse} として返却されます。
 * また、任意のパラメータをこのクラスに追加することができます。
 * </p>
 * 
 */
public interface ApiCall {

	/**
	 * API を実行します。
	 * <p>
	 * {@code requestInfo} は筐体にあらかじめ指定した情報でリクエストを生成する際に使用されます。<br>
	 * {@code sessionId} が無効値の場合はヘッダにセッションIDを含めずに API コールを行います。<br>
	 * </p>
	 * 
	 * @param requestInfo  API リクエストを生成するための情報
	 * @param sessionId    セッションID
	 * @param locale       ロケール
	 * @return             API のレスポンス
	 * @throws ApiCallException API コール中の例外
	 */
	public ApiResponse execute(ApiRequestInfo requestInfo, String sessionId, Locale locale) throws ApiCallException;

	/**
	 * パラメータを追加します。
	 * <p>
	 * 同じ、{@code key} で、複数回呼び出された場合は最後の {@code value} で上書きされる。
	 * </p>
	 * 
	 * @param key   追加するパラメータ名
	 * @param value 追加するパラメータの値
	 */
	public void addParameter(String key, String value);
	
}
