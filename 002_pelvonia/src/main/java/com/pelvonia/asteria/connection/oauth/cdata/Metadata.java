/*
 * Per-type contract that CDataOAuthUtil loads by class name to decide whether OAuth applies to an
 * entry and which extra parameters GetOAuthAuthorizationURL needs.
 */
package com.pelvonia.asteria.connection.oauth.cdata;

import com.pelvonia.asteria.connection.ConnectionEntry;

public interface Metadata {

	/**
	 * 与えられたエントリでOAuth認証が有効かどうかを返す。
	 */
	public boolean isOAuthEnabled(ConnectionEntry entry);

	/**
	 * Get*AuthorizationURLストアドプロシージャにCallbackURLパラメータ以外に必要なパラメータ名を列挙する。
	 * @return Get*AuthorizationURLストアドプロシージャにCallbackURLパラメータ以外に必要なパラメータ名
	 */
	public String[] getParametersForOAuthAuthorizationUrl();

}
