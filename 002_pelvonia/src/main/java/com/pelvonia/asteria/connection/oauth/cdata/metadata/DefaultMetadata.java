/*
 * Sets the baseline rules that the connector classes here extend: OAuth is on only when
 * InitiateOAuth equals REFRESH and AuthScheme is null or OAuth, and no properties are added to the
 * authorization URL.
 */
package com.pelvonia.asteria.connection.oauth.cdata.metadata;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.oauth.cdata.CDataOAuthUtil;
import com.pelvonia.asteria.connection.oauth.cdata.Metadata;

import java.util.Objects;

public class DefaultMetadata implements Metadata {
	@Override
	public boolean isOAuthEnabled(ConnectionEntry connectionEntry) {
		// The match is exact and case-sensitive, so refresh in lower case gives false.
		if (!Objects.equals(CDataOAuthUtil.getPropertyValue(connectionEntry, "InitiateOAuth"), "REFRESH")) {
			return false;
		}
		String authScheme = CDataOAuthUtil.getPropertyValue(connectionEntry, "AuthScheme");
		return authScheme == null || Objects.equals(authScheme, "OAuth");
	}

	/**
	 * @return OAuth認証URLの生成時に付加する設定用プロパティ名
	 */
	@Override
	public String[] getParametersForOAuthAuthorizationUrl() {
		return new String[0];
	}
}
