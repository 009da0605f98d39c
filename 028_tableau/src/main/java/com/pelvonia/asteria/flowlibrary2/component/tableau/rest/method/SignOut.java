/*
 * Describes a POST to the fixed sign-out path with no parameters or body, overriding only the
 * method and path.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.method;

import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.TableauMethod;
import com.pelvonia.asteria.httpclient.HttpMethod;

public class SignOut extends TableauMethod {
	private static final String PATH = "auth/signout";
	
	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	protected String getPath() {
		return PATH;
	}
	
}
