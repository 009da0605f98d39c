/*
 * Always reports OAuth as disabled, ignoring the InitiateOAuth and AuthScheme properties of the
 * connection entry.
 */
package com.pelvonia.asteria.connection.oauth.cdata.metadata;

import com.pelvonia.asteria.connection.ConnectionEntry;

public class CDataGaroonConnectionMetadata extends DefaultMetadata {
	@Override
	public boolean isOAuthEnabled(ConnectionEntry connectionEntry) {
		return false;
	}
}
