/*
 * Outer wrapper that holds one Credentials under the credentials property.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json;

public class CredentialsInfo {
	private Credentials credentials;
	
	public Credentials getCredentials() {
		return credentials;
	}
	public void setCredentials(Credentials credentials) {
		this.credentials = credentials;
	}
}
