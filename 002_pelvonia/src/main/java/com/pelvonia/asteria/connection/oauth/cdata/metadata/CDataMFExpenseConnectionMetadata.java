/*
 * Uses the default OAuth check and adds only the Scope property to the authorization URL.
 */
package com.pelvonia.asteria.connection.oauth.cdata.metadata;

public class CDataMFExpenseConnectionMetadata extends DefaultMetadata {
	@Override
	public String[] getParametersForOAuthAuthorizationUrl() {
		return new String[] {"Scope"};
	}
}
