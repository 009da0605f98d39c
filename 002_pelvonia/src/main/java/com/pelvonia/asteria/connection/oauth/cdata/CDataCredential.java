/*
 * Holds an OAuth access token, a refresh token, a lifetime in seconds and an issue time in epoch
 * milliseconds, and derives the remaining lifetime from the last two.
 */
package com.pelvonia.asteria.connection.oauth.cdata;

public class CDataCredential {

	/**
	 * Key names for the four token values; this class itself never reads them.
	 */
	public static final String KEY_ACCESS_TOKEN = "_persist_oauthaccesstoken";
	public static final String KEY_REFRESH_TOKEN = "_persist_oauthrefreshtoken";
	public static final String KEY_EXPIRES_IN = "_persist_oauthexpiresin";
	public static final String KEY_TOKEN_TIMESTAMP = "_persist_oauthtokentimestamp";

	private String _accessToken;
	private String _refreshToken;
	private Long _expiresIn;
	private Long _tokenTimestamp;

	public String getAccessToken() {
		return _accessToken;
	}
	public void setAccessToken(String accessToken) {
		_accessToken = accessToken;
	}
	public String getRefreshToken() {
		return _refreshToken;
	}
	public void setRefreshToken(String refreshToken) {
		_refreshToken = refreshToken;
	}
	public Long getExpiresIn() {
		return _expiresIn;
	}
	public void setExpiresIn(Long expiresIn) {
		_expiresIn = expiresIn;
	}
	public Long getTokenTimestamp() {
		return _tokenTimestamp;
	}
	public void setTokenTimestamp(Long tolenTimestamp) {
		_tokenTimestamp = tolenTimestamp;
	}

	/**
	 * 有効期限までの残り時間（秒）を取得する。取得に必要な情報（有効期限・トークン発行日時）が不足している場合はnullを返す。
	 * @return 有効期限までの残り時間（秒）
	 */
	public Long getExpiresInSeconds() {
		// Example: a timestamp of 1,000,000 ms and expiresIn of 3600 give expiry at 4,600,000 ms;
		// at a current time of 1,600,000 ms the result is 3000. The result turns negative once the
		// token has expired, and the integer division truncates toward zero.
		if(_expiresIn == null || _tokenTimestamp == null) {
			// 情報が足りない場合はnullを返す
			return null;
		}

		// 有効期限までの時間（ミリ秒）＝（トークン発行日時 + 有効期限時間） - 現在日時
		// 有効期限までの時間（秒）＝有効期限までの時間（ミリ秒） / 1000
		return ((_tokenTimestamp + _expiresIn * 1000) - System.currentTimeMillis()) / 1000;
	}
}
