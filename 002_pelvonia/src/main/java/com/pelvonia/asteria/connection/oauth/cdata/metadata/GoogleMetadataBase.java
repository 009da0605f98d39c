/*
 * Shared base for the Google connectors: the default OAuth check, with Scope as the single
 * authorization URL property.
 */
package com.pelvonia.asteria.connection.oauth.cdata.metadata;

public class GoogleMetadataBase extends DefaultMetadata {
	@Override
	public String[] getParametersForOAuthAuthorizationUrl() {
		return new String[] {"Scope"};
	}
}
