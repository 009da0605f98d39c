/*
 * Applies the Microsoft OAuth rules with one exception: a schema property equal to SOAP turns
 * OAuth off before the inherited check runs. Scope is the only authorization URL property.
 */
package com.pelvonia.asteria.connection.oauth.cdata.metadata;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.oauth.cdata.CDataOAuthUtil;

import java.util.Objects;

public class CDataSharePointConnectionMetadata extends MicrosoftMetadataBase {
	@Override
	public boolean isOAuthEnabled(ConnectionEntry connectionEntry) {
		String schema = CDataOAuthUtil.getPropertyValue(connectionEntry, "schema");
		// Objects.equals is null-safe, so a null schema goes on to the inherited check.
		if (Objects.equals(schema, "SOAP")) {
			return false;
		}
		return super.isOAuthEnabled(connectionEntry);
	}

	@Override
	public String[] getParametersForOAuthAuthorizationUrl() {
		return new String[] {"Scope"};
	}
}
