/*
 * Describes a POST to the fixed sign-in path whose body is the credentials serialized to JSON. It
 * also sets its own Content-Type header so the body is sent as JSON. The path constant is public,
 * unlike those of the other methods.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.method;

import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.TableauMethod;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json.CredentialsInfo;
import com.pelvonia.asteria.httpclient.HttpMethod;

import java.util.HashMap;
import java.util.Map;

public class SignIn extends TableauMethod {
	public static final String PATH = "auth/signin";

	private CredentialsInfo _credentialsInfo;

	public SignIn(CredentialsInfo credentialsInfo) {
		_credentialsInfo = credentialsInfo;

	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	protected String getPath() {
		return PATH;
	}
	
	@Override
	protected Map<String, String> getHttpHeaders() {
		return new HashMap<String, String>() {{
			put("Content-Type", "application/json");
		}};
	}

	@Override
	protected Object getRequestObject() {
		// The credentials are turned into a JSON string at call time with the inherited Gson
		// instance, so later changes to the object show up in the body.
		return _gson.toJson(_credentialsInfo, CredentialsInfo.class);
	}
}
