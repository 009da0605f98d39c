/*
 * Keeps the Microsoft OAuth check but sends the Grant_Type and OAuthServerUrl properties when the
 * authorization URL is built.
 */
package com.pelvonia.asteria.connection.oauth.cdata.metadata;

public class CDataDynamicsCRMConnectionMetadata extends MicrosoftMetadataBase {
	@Override
	public String[] getParametersForOAuthAuthorizationUrl() {
		return new String[] {"Grant_Type", "OAuthServerUrl"};
	}
}
