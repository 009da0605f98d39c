/*
 * Uses the default OAuth check and sends the Scope and Grant_Type properties when the
 * authorization URL is built.
 */
package com.pelvonia.asteria.connection.oauth.cdata.metadata;

public class CDataSalesforceConnectionMetadata extends DefaultMetadata {
	@Override
	public String[] getParametersForOAuthAuthorizationUrl() {
		return new String[] {"Scope", "Grant_Type"};
	}
}
