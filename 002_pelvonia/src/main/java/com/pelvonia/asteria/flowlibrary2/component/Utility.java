/*
 * Static helpers for flow components. They walk back to the previous component through the default
 * input, expand $name$ and ?name? markers in SQL from flow variables, check whether a preceding
 * mapper fills a property, and build HTTP clients that can use user client certificates. Logger
 * forwards HttpLogger calls to the execution context's log methods.
 */
package com.pelvonia.asteria.flowlibrary2.component;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.HTTPConnection;
import com.pelvonia.asteria.connection.HTTPConnectionEntry;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.Connector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.generic.pki.store.HomeUserStore;
import com.pelvonia.asteria.httpclient.AuthenticationInfo;
import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpLogger;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.network.HttpClientFactory;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.util.List;

public class Utility {

	private static final String PARAMETER_MISMATCH_ERROR = "The SQL parameter value was not pass from client: %s";
	private static final String PARAMETER_NOT_CLOSE_ERROR = "Invalid SQL: '?' or '$' is not closed in the sql";
	public static Component getPreviousComponent(Component c){
		return getPreviousComponent(c, true, false);
	}
	
	public static Component getPreviousComponent(Component c, boolean bIgnore){
		return getPreviousComponent(c, bIgnore, false);
	}
	
	/**
	 * Follows the first link of the default input connector. A null component or no links gives
	 * null, and more than one link gives null unless bFirst is set. With bIgnore, components that
	 * implement IgnoreByGetPrevious are skipped recursively with the same flags.
	 */
	public static Component getPreviousComponent(Component c, boolean bIgnore, boolean bFirst){
		if(c == null){
			return null;
		}
		Connector con = c.getComponentEntrance().getDefaultConnector();
		int n = con.getLinkCount();
		if(n == 0){
			return null;
		}
		if(n != 1 && !bFirst){
			return null;
		}
		// Link 0's entry connector belongs to the component upstream.
		Component ret = con.getLink(0).getEntryConnector().getOwnerComponent();
		if(bIgnore){
			if(ret instanceof IgnoreByGetPrevious){
				return getPreviousComponent(ret, bIgnore, bFirst);
			}
		}
		return ret;
	}
	
	/**
	 * Scans sql once. A $name$ marker is replaced inline by the flow variable's string value, and
	 * a ?name? marker becomes a bare ? while the name is appended to sqlParams in order. A doubled
	 * $$ or ?? emits one literal character. Example: "a=$x$ and b=?y?" with x=5 gives "a=5 and
	 * b=?" and sqlParams [y].
	 */
	public static String parseSQL(String sql, List<String> sqlParams, VariableList flowParams)
	throws FlowException{
		boolean bStart;
		char startChar;
		int idx, len;
		char c;
		StringBuilder ret = new StringBuilder(sql.length());
		StringBuilder buf;

		// Outside a marker buf points at ret; inside a marker it points at a fresh builder that
		// collects the name.
		buf = ret;
		len = sql.length();
		bStart = false;
		startChar = 0;
		for(idx = 0; idx < len; idx++){
			c = sql.charAt(idx);
			switch(c){
			case '$':
				if(idx + 1 < len && sql.charAt(idx + 1) == '$'){
					buf.append(c);
					idx++;
					break;
				}
				// Inside a ? marker, a lone $ is treated as part of the name.
				if(bStart){
					if(startChar == '?'){
						buf.append(c);
						break;
					}
					String key = buf.toString();
					Value v;
					v = flowParams.getValue(key);
					if(v == null){
						// A name with no matching flow variable makes the whole parse fail.
						throw new FlowException(String.format(PARAMETER_MISMATCH_ERROR, key));
					}
					buf = ret;
					buf.append(v.strValue());
					bStart = false;
					startChar = 0;
				}else{
					buf = new StringBuilder();
					bStart = true;
					startChar = '$';
				}
				break;
			case '?':
				if(idx + 1 < len && sql.charAt(idx + 1) == '?'){
					buf.append(c);
					idx++;
					break;
				}
				if(bStart){
					if(startChar == '$'){
						buf.append(c);
						break;
					}
					String key = buf.toString();
					// The name is recorded before the lookup, so if the lookup fails sqlParams
					// already holds it.
					sqlParams.add(key);
					Value v;
					v = flowParams.getValue(key);
					if(v == null){
						throw new FlowException(String.format(PARAMETER_MISMATCH_ERROR, key));
					}
					buf = ret;
					buf.append(c);
					bStart = false;
					startChar = 0;
				}else{
					buf = new StringBuilder();
					bStart = true;
					startChar = '?';
				}
				break;
			default:
				buf.append(c);
				break;
			}
		}
		// A marker still open at the end fails the parse, for example "a=$x".
		if(bStart){
			throw new FlowException(PARAMETER_NOT_CLOSE_ERROR);
		}
		
		return ret.toString();
	}
	
	/**
	 * propertyName is either "name" or "name/sub", split at the first slash, so "Rec/Field" gives
	 * "Rec" and "Field". Returns true as soon as any MapperComponent linked to the default input
	 * reports that it maps the property for this component's name. Links from components that are
	 * not mappers are ignored.
	 */
	public static boolean isPropertyMapped(Component c, String propertyName){
		String name1 = propertyName;
		String name2 = null;
		int idx = propertyName.indexOf('/');
		if(idx != -1){
			name1 = propertyName.substring(0, idx);
			name2 = propertyName.substring(idx + 1);
		}
		Connector con = c.getComponentEntrance().getDefaultConnector();
		for(int i = 0; i < con.getLinkCount(); i++){
			Component prev = con.getLink(i).getEntryConnector().getOwnerComponent();
			if(prev instanceof MapperComponent){
				MapperComponent m = (MapperComponent)prev;
				boolean b;
				if(name2 == null){
					b = m.isOutputPropertyMapped(c.getName(), name1);
				}else{
					b = m.isOutputPropertyMapped(c.getName(), name1, name2);
				}
				if(b){
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Gets the HTTP connection for the property from the context. If its entry asks for a user
	 * client certificate, the client is built with that user's key store. A ConnectionException is
	 * wrapped in a FlowException.
	 */
	public static HttpClient createHttpClientFromConnection(
	        ExecuteContext context, ConnectionProperty connectionProp) 
	throws FlowException{
		HttpClient client = null;
        HTTPConnection con = (HTTPConnection)context.getConnection(connectionProp);
        try {
	        if (((HTTPConnectionEntry)con.getEntry()).useUserClientCert()) {
	            client = con.getHTTPClient(getUserStore(context));
	        }
	        else {
	            client = con.getHTTPClient();
	        }
	        
	        return client;
        }
        catch (ConnectionException e) {
        	throw new FlowException(e);
        }
    }
	
    /**
     * Builds a client from the factory, always passing false as the second argument. The proxy
     * host is cleared when useProxy is false, and basic authentication is set only for a non-empty
     * user name.
     */
    public static HttpClient createHttpClient(ExecuteContext context, 
            boolean forSSL, boolean useUserClientCert, String clientCertAlias,
            boolean useProxy, String basicAuthUserName, String basicAuthPassword) {
        HttpClient client = null;
        if (useUserClientCert) {
            client = HttpClientFactory.createHttpClient(forSSL, false, getUserStore(context), clientCertAlias);
        }
        else {
            client = HttpClientFactory.createHttpClient(forSSL, false);
        }
        if (!useProxy) {
            client.setProxyHost(null);
        }
        if (!StringUtil.isEmpty(basicAuthUserName)) {
            client.setAuthenticationInfo(null, new AuthenticationInfo(basicAuthUserName, basicAuthPassword));
        }
        
        return client;
    }
    
    /**
     * Uses the logged-in user, or the project owner when there is none. A new store is initialised
     * for that user on every call.
     */
    private static HomeUserStore getUserStore(ExecuteContext context) {
        User user = context.getUser();
        if (user == null) {
            //ログイン前はプロジェクトオーナーのキーストア、証明書を使う
            user = context.getProjectOwner();
        }
        HomeUserStore userStore = new HomeUserStore();
        userStore.init(user);
        return userStore;
    }
	
	public static class Logger implements HttpLogger{
        private ExecuteContext _context;
        
        public Logger(ExecuteContext context){
            _context = context;
        }
        
        @Override
        public void info(String msg) {
            _context.info(msg);
        }

        @Override
        public void error(String msg) {
            _context.error(msg);
        }

        @Override
        public void debug(String msg) {
            // Debug messages go to the context's debugInfo method.
            _context.debugInfo(msg);
        }
    }
}
