/*
 * Base for the PCA connectors: the default OAuth check, with the plural Scopes property sent to
 * the authorization URL.
 */
package com.pelvonia.asteria.connection.oauth.cdata.metadata;

public class PCAMetadataBase extends DefaultMetadata {
	@Override
	public String[] getParametersForOAuthAuthorizationUrl() {
		return new String[] {"Scopes"};
	}
}
