/*
 * Uses the default OAuth check and adds only the State property, not Scope, to the authorization
 * URL.
 */
package com.pelvonia.asteria.connection.oauth.cdata.metadata;

public class CDataServiceNowConnectionMetadata extends DefaultMetadata {
	@Override
	public String[] getParametersForOAuthAuthorizationUrl() {
		return new String[] {"State"};
	}
}
