/*
 * Starts an HTTP-driven flow. After the base start logic runs, it copies the configured cookie,
 * header and request-parameter variables onto the output stream as stream variables. When
 * LoginCheck is on, it then reads the login info stored in the session under the WebLoginComponent
 * class name. Missing info raises the not-logged-in error, and the first comma-separated authority
 * in Auth that the user lacks raises the not-authorized error. Both errors use the message codes
 * and state numbers declared at the end of the class.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.util.StringTokenizer;

/**
 * HttpStartComponent is the component designed to start the flow handling HTTP request.
 *
 */
public class HttpStartComponent extends StartComponent {
	
	public static final String COMPONENT_NAME = "HttpStart";
	
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	@Override
	public String getLicenseStr() {
		return "plan-coredoubleplus";
	}
	
	/**
	 * Cookie category
	 */
	public static final String CATEGORY_COOKIE = "Cookie";
	/**
	 * Header category
	 */
	public static final String CATEGORY_HEADER = "Header";
	/**
	 * Request parameters category
	 */
	public static final String CATEGORY_PARAMETERS = "RequestParameters";
	
	
	private SimpleCategoryProperty	_cookieProp
									= new SimpleCategoryProperty(CATEGORY_COOKIE);
	private SimpleCategoryProperty	_headerProp
									= new SimpleCategoryProperty(CATEGORY_HEADER);
	private SimpleCategoryProperty	_requestParametersProp
									= new SimpleCategoryProperty(CATEGORY_PARAMETERS);
	private BooleanProperty			_loginCheckProp
									= new BooleanProperty("LoginCheck", false, false, false);
	private StringProperty			_authProp
									= new StringProperty("Auth", false, false);
	/**
	 * These tie the not-logged-in and not-authorized cases to states 11 and 12, the states execute
	 * passes when it throws.
	 */
	private ExceptionProperty		_notLoginedProp
									= new ExceptionProperty("NotLogined",STATE_NOT_LOGINED);
	private ExceptionProperty		_notAuthorizedProp
									= new ExceptionProperty("NotAuthorized",STATE_NOT_AUTHORIZED);


	public HttpStartComponent() {
		getOutputConnector().setAcceptType(939);
		registerProperty(_cookieProp);
		registerProperty(_headerProp);
		registerProperty(_requestParametersProp);
		registerProperty(_loginCheckProp);
		registerProperty(_authProp);
		registerProperty(_notLoginedProp);
		registerProperty(_notAuthorizedProp);
	}

	public boolean execute(ExecuteContext context)
			throws FlowException {
		// Its result is returned unchanged unless a login or authority check below throws.
		boolean ret = super.execute(context);
		
		StreamDataObject os=getOutputConnector().getStream();
		 
		// Categories are copied by name in this order, so a name found in several categories is
		// written more than once, last from the request parameters.
		VariableList vars=getCookie();
		
		for(int i=0;i<vars.size();++i){
			String name=vars.getName(i);
			os.putStreamVariable(name,vars.getValue(name));
		}
		
		vars=getHeaders();

		for (int i=0;i<vars.size();++i){
			String name=vars.getName(i);
			os.putStreamVariable(name,vars.getValue(name));
		}

		vars=getRequestParameters();
		for(int i=0;i<vars.size();++i){
			String name=vars.getName(i);
			os.putStreamVariable(name,vars.getValue(name));
		}
		
		// The checks run only after the variables are copied, so a failed check comes after the
		// output stream already holds them.
		if (_loginCheckProp.booleanValue()){
			
			// The session entry is keyed by the WebLoginComponent class name, and a null entry is
			// treated as not logged in.
			final WebLoginComponent.LoginInfo info = (WebLoginComponent.LoginInfo)context.getSession().get(
				WebLoginComponent.class.getName());

			if (info == null) throw new ComponentExceptionByMessageCode(
				this,				
				MSG_NOT_LOGINED,
				STATE_NOT_LOGINED
			);

			// Auth is split on commas and each token is trimmed, e.g. "admin, sales" checks
			// "admin" and then "sales". The first authority the user lacks throws, and later ones
			// are not checked.
			StringTokenizer st = new StringTokenizer(_authProp.strValue(),",");

			while(st.hasMoreTokens()){
				String auth = st.nextToken().trim();
				if (!info.hasAuth(auth)){
					FlowException e = new ComponentExceptionByMessageCode(
						this,				
						MSG_NOT_AUTHORIZED,
						info.getUserName(),
						auth,
						STATE_NOT_AUTHORIZED
					);
					// The user name and the failing authority are added as named params besides
					// the message arguments, so both can be read from the exception.
					e.addParam("UserName", new Value(info.getUserName()));
					e.addParam("Authority", new Value(auth));
					throw e;
				}
			}
		}


		return ret;
	}
	

	/**
	 * Looks the key up in the Start message resource first and uses the superclass lookup only
	 * when that returns null.
	 */
	public String getMessage(String key) {

		String ret = getMessageResource("Start", key );

		if (ret == null) ret = super.getMessage(key);

		return ret;
	}

	/**
	 * HttpStart component needs an output stream 
	 */
	public boolean shouldCreateOutputStream() {
		return true;
	}
	
	/**
	 * Cookie is represented as a variable list.<br>
	 * 
	 * @return variable list of cookie
	 */
	public VariableList getCookie(){
		return _cookieProp.getVariables();
	}
	
	/**
	 * Header is represented as a variable list. 
	 * @return variable list of header
	 */
	public VariableList getHeaders(){
		return _headerProp.getVariables();
	}
	
	/**
	 * Request parameters are represented as a variable list 
	 * @return variable list of request parameters
	 */
	public VariableList getRequestParameters(){
		return _requestParametersProp.getVariables();
	}
	
	private static final String
		MSG_NOT_LOGINED = "11",
		MSG_NOT_AUTHORIZED = "12"
	;
	
	/**
	 * These are the state numbers given to the two exception properties and to the exceptions
	 * thrown in execute.
	 */
	private static final int		
		STATE_NOT_LOGINED		= 11,
		STATE_NOT_AUTHORIZED	= 12
	;

}
