/*
 * Replaces the Google parameter list so that both Scope and AuthMode go into the authorization
 * URL.
 */
package com.pelvonia.asteria.connection.oauth.cdata.metadata;

public class CDataGoogleAdsConnectionMetadata extends GoogleMetadataBase {
	@Override
	public String[] getParametersForOAuthAuthorizationUrl() {
		return new String[] {"Scope", "AuthMode"};
	}
}
