/*
 * Mutable bean for the credentials object. The fields sent to sign in and the fields read back
 * share this one class, so any field a message does not use stays null. Getters and setters only
 * store and return values.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json;

/**
 * Sign-in credentials sent to auth/signin, and the token and site it answers with.
 */
public class Credentials {
	private String name;
	private String password;
	/**
	 * The token name and secret are an alternative to name and password; this class does not check
	 * which pair is set.
	 */
	private String personalAccessTokenName;
	private String personalAccessTokenSecret;
	private String token;
	/**
	 * The answer nests a Site object with its own id and contentUrl.
	 */
	private Site site;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getPersonalAccessTokenName() {
		return personalAccessTokenName;
	}
	public void setPersonalAccessTokenName(String personalAccessTokenName) {
		this.personalAccessTokenName = personalAccessTokenName;
	}
	public String getPersonalAccessTokenSecret() {
		return personalAccessTokenSecret;
	}
	public void setPersonalAccessTokenSecret(String personalAccessTokenSecret) {
		this.personalAccessTokenSecret = personalAccessTokenSecret;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public Site getSite() {
		return site;
	}
	public void setSite(Site site) {
		this.site = site;
	}
}
