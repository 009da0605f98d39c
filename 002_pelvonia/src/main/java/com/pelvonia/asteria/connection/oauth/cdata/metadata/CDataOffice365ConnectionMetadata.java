/*
 * Keeps the Microsoft OAuth check, which accepts AzureAD, and sends the Scope and State properties
 * for the authorization URL.
 */
package com.pelvonia.asteria.connection.oauth.cdata.metadata;

public class CDataOffice365ConnectionMetadata extends MicrosoftMetadataBase {
	@Override
	public String[] getParametersForOAuthAuthorizationUrl() {
		return new String[] {"Scope", "State"};
	}
}
