/*
 * Pairs a URL, a method name and an HTTP method, fixed by the constructor, with the McAccessRole
 * values later added through addRoles.
 */
package com.pelvonia.asteria.mc.webapi;

import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.rest.HttpMethod;

import java.util.ArrayList;
import java.util.List;

public class McApiInfo {
	private String _url = ""; //$NON-NLS-1$
	private String _methodName = ""; //$NON-NLS-1$
	private HttpMethod _httpMethod = HttpMethod.GET;
	private List<McAccessRole> _roles = new ArrayList<>();

	public McApiInfo(final String url,final String methodName,final HttpMethod httpMethod) {
		this._url = url;
		this._methodName = methodName;
		this._httpMethod = httpMethod;
	}

	/**
	 * Appends the roles in array order without checking for duplicates. A null array throws
	 * NullPointerException from the loop.
	 */
	public void addRoles(McAccessRole[] roles) {
		for (final McAccessRole role : roles) {
			_roles.add(role);
		}
	}

	/**
	 * Returns the internal list itself, so changes made through it alter this object's roles.
	 */
	public List<McAccessRole> getRoles() {
		return _roles;
	}

	public String getUrl() {
		return _url;
	}

	public String getMethodName() {
		return _methodName;
	}
	public HttpMethod getHttpMethod() {
		return _httpMethod;
	}
}
