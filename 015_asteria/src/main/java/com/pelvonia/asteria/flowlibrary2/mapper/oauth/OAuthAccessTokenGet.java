/*
 * Returns the access token of the OAuth credential tied to an HTTP connection, after asking that
 * credential to refresh it. The connection name comes from the Connection property and is resolved
 * through the execution context, and the credential is loaded from that connection's entry. The
 * IfTokenRefreshFails property chooses the failure path: "Exception" turns a failed refresh into a
 * MapperException, and any other value, "OldToken" by default, returns the token read before the
 * refresh. No inputs are accepted.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.oauth;

import com.google.api.client.auth.oauth2.Credential;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.HTTPConnection;
import com.pelvonia.asteria.connection.HTTPConnectionEntry;
import com.pelvonia.asteria.connection.oauth.OAuthUtil;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.util.Objects;

public class OAuthAccessTokenGet extends Function {
	
	private static final String FUNCTION_NAME					= "OAuthAccessTokenGet";

	private static final String PROPERTY_CONNECTION 			= "Connection";
	private static final String PROPERTY_IF_TOKEN_REFRESH_FAILS	= "IfTokenRefreshFails";
	
	private static final String VALUE_OLD_TOKEN					= "OldToken";
	private static final String VALUE_EXCEPTION					= "Exception";
	
	private static final String ERROR_CANNOT_REFRESH			= "1";
	
	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}
	
	@Override
	protected void internalInit() {
		registProperty(PROPERTY_CONNECTION, Value.TYPE_STRING, true);
		registProperty(PROPERTY_IF_TOKEN_REFRESH_FAILS, Value.TYPE_STRING, false, Value.create(VALUE_OLD_TOKEN));
	}
	
	@Override
	public boolean checkInputCount() {
		return (getInputList().size() == 0);
	}
	
	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
		try{
			// The casts below require the named connection to be an HTTPConnection whose entry is
			// an HTTPConnectionEntry.
			ConnectionProperty cp = new ConnectionProperty("HTTPConnection", PROPERTY_CONNECTION);
			cp.setValue(getPropertyString(PROPERTY_CONNECTION));
			HTTPConnection con = (HTTPConnection)context.getConnection(cp);
			HTTPConnectionEntry entry = (HTTPConnectionEntry)con.getEntry();
			Credential credential = OAuthUtil.loadCredential(entry);
			// refreshToken() may return false or throw when the token could not be refreshed,
			// so both cases are handled by the property check below.
			String oldToken = credential.getAccessToken();
			boolean ret;
			try{
				// A refresh is attempted on every call, whether or not the current token has
				// expired.
				ret = credential.refreshToken();
			}catch(IOException e){
				if(Objects.equals(VALUE_EXCEPTION, getPropertyString(PROPERTY_IF_TOKEN_REFRESH_FAILS))){
					// The rethrown IOException reaches the outer catch, where it is logged when
					// debug info is on and wrapped in a MapperException.
					throw e;
				}
				ret = false;
			}
			if(!ret && Objects.equals(VALUE_EXCEPTION, getPropertyString(PROPERTY_IF_TOKEN_REFRESH_FAILS))){
				throw new MapperException(getMessage(ERROR_CANNOT_REFRESH));
			}
			// Without a successful refresh, the token captured before the attempt is the output.
			out.setValue(ret ? credential.getAccessToken() : oldToken);
		}catch(MapperException e){
			throw e;
		}catch(ConnectionException|FlowException|IOException e){
			if(context.isDebugInfoEnabled()){
				context.debugInfo(e);
			}
			throw new MapperException(e);
		}
	}
}
