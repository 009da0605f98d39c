/*
 * Keeps the REFRESH requirement of DefaultMetadata but accepts AzureAD as well as OAuth or a null
 * AuthScheme. The authorization URL properties stay the inherited empty list.
 */
package com.pelvonia.asteria.connection.oauth.cdata.metadata;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.oauth.cdata.CDataOAuthUtil;

import java.util.Objects;

public class MicrosoftMetadataBase extends DefaultMetadata {
	@Override
	public boolean isOAuthEnabled(ConnectionEntry connectionEntry) {
		if (!Objects.equals(CDataOAuthUtil.getPropertyValue(connectionEntry, "InitiateOAuth"), "REFRESH")) {
			return false;
		}
		String authScheme = CDataOAuthUtil.getPropertyValue(connectionEntry, "AuthScheme");
		// For example, AuthScheme Basic gives false even when InitiateOAuth is REFRESH.
		return authScheme == null || Objects.equals(authScheme, "AzureAD") || Objects.equals(authScheme, "OAuth");
	}
}
