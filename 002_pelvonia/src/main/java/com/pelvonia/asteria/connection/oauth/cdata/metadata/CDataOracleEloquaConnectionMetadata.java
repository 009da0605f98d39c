/*
 * Uses the default OAuth check and sends GrantType, spelled without the underscore used by the
 * Salesforce and CRM classes.
 */
package com.pelvonia.asteria.connection.oauth.cdata.metadata;

public class CDataOracleEloquaConnectionMetadata extends DefaultMetadata {
	@Override
	public String[] getParametersForOAuthAuthorizationUrl() {
		return new String[] {"GrantType"};
	}
}
