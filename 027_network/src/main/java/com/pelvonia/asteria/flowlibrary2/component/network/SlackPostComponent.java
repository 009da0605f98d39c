/*
 * Posts a text message to Slack through chat.postMessage and passes Slack's reply on as a MIME
 * stream. execute sends the text and username properties as POST parameters, and checkResponse
 * rejects HTTP failures, unparsable bodies and replies whose ok flag is absent or false. The
 * response is then wrapped into a part that becomes the output stream, carrying a StatusCode
 * variable. When a flow exception occurs, the same response data is attached to it, so a failure
 * still carries Slack's reply.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.google.gson.JsonSyntaxException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.network.rest.json.SlackResponseJson;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EncodingProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryMIME;
import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpLogger;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SlackPostComponent extends SlackComponentBase {

	public static final String COMPONENT_NAME = "SlackPost";

	private static final String SLACK_MESSAGE_TEXT = "SlackMessageText";
	private static final String SLACK_USERNAME = "SlackUsername";
	
	private static final String MESSAGE_ARG_NAME = "text";
	private static final String USERNAME_ARG_NAME = "username";
	
	private static final String SLACK_URL_POST = "chat.postMessage";

	private StringProperty _slackMessageTextProp = new StringProperty(SLACK_MESSAGE_TEXT, true, true);
	private StringProperty _slackUsernameProp = new StringProperty(SLACK_USERNAME, false, true);
	
	private StringProperty urlProp = new StringProperty(URL_PROPERTY, false, true);
	private EncodingProperty urlEncodingProp = new EncodingProperty(URL_ENCODING_PROPERTY, false, true);
	private StringProperty pathProp = new StringProperty(PATH_PROPERTY, false, true);
	private BooleanProperty followRedirectsProp = new BooleanProperty(FOLLOW_REDIRECTS_PROPERTY, false, true, true);
	/**
	 * The constructor adds the two version strings as this property's choices.
	 */
	private EnumProperty httpVersionProp = new EnumProperty(HTTP_VERSION_PROPERTY, false, true, HTTP10);
	private static final String HTTP10 = "HTTP/1.0";
	private static final String HTTP11 = "HTTP/1.1";
	private BooleanProperty useUserClientCertProp = new BooleanProperty(USE_USER_CLIENT_CERT, false, false, false);

	private static final String URL_PROPERTY = "URL";
	private static final String URL_ENCODING_PROPERTY = "URLEncoding";
	private static final String FOLLOW_REDIRECTS_PROPERTY = "FollowRedirects";
	private static final String USE_USER_CLIENT_CERT = "UseUserClientCert";
	private static final String PATH_PROPERTY = "Path";
	private static final String HTTP_VERSION_PROPERTY = "HTTPVersion";
	
	
	/**
	 * Accepts one input link without containers, fills the version choices, then registers the
	 * Slack properties and the HTTP connection properties.
	 */
	public SlackPostComponent() {

		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptContainer(false);
		getInputConnector().setAcceptType(511);

		registerProperty(_slackMessageTextProp);
		registerProperty(_slackUsernameProp);
		
		httpVersionProp.addEnumeration(HTTP10);
		httpVersionProp.addEnumeration(HTTP11);
		
		registerProperty(pathProp);
		registerProperty(urlProp);
		registerProperty(urlEncodingProp);
		registerProperty(httpVersionProp);
		registerProperty(followRedirectsProp);
		registerProperty(useUserClientCertProp);
	}

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		
		ExecutionInfo info = initializeExecutionInfo(context);
		HttpClient client = initializeHttpClient(info);
		String encoding = "utf-8";
		
    	HttpLogger log = null;
    	if (context.isDebugInfoEnabled()) {
    		log = new SlackComponentBase.Logger(context);
    	}
    	
    	Map<String, String> slackParams = new HashMap<>();
    	
    	// Both parameters are put in the map unconditionally, the username even when its property
    	// is not set.
    	slackParams.put(MESSAGE_ARG_NAME, _slackMessageTextProp.strValue());
    	slackParams.put(USERNAME_ARG_NAME, _slackUsernameProp.strValue());

    	HttpResponse response = null;

    	try {
    		URL slackUrl = slackApiUrl(SLACK_URL_POST);
    		HttpRequest request = new HttpRequest(HttpMethod.POST, slackUrl);
			setHeaders(request, info);
			setPostParameters(request, encoding, slackParams, info);
			
			response = doExecute(context, request, client, log, info);

			// Runs before any output is built, so a rejected reply reaches the catch block with
			// response already assigned.
			checkResponse(response, encoding);
			
			Part part = createPart(response);
			StreamDataObject os = createOutputStream(part);
			os.putStreamVariable("StatusCode", new Value(response.getStatusCode()));
			setOutputStream(os, false);
			return true;
    	}
		catch (MIMEException e) {
			throw new ComponentExceptionByMessageCode(this, "9", ExecuteInfo.getInstance().getMessage(8000 + e.getCode()));
		}
    	catch (Exception caughtException) {
    		// Besides the status line and body, the exception gets a MIME stream of the response
    		// built like the normal output, so error handling downstream can read Slack's reply.
    		// If building that stream fails, the error goes to the context and the original
    		// exception is still thrown.
    		if (caughtException instanceof FlowException) {
    			FlowException fe = (FlowException)caughtException;
    			
    			if (response != null) {
    	    		fe.addParam("HTTPStatusLine", new Value(response.getStatusLine()));
    	    		fe.addParam("HTTPBody", new Value(response.getBody()));
    	    		
    	    		try {
    	    			StreamFactoryMIME factory = (StreamFactoryMIME)StreamFactory.getInstance(128);
    	    			StreamDataObject os = factory.create(createPart(response));
    	    			os.putStreamVariable("StatusCode", new Value(response.getStatusCode()));
    	    			fe.setStream(os);
    	    		} catch (MIMEException e) {
    	    			context.error(e);
    	    		}
    	    	}
    	    	
		    	throw fe;
    		}
    		throw new ComponentExceptionByMessageCode(this, "9", caughtException.getMessage());
    	}
	}
	
	/**
	 * Validates a chat.postMessage response without returning it: a non-success status or missing
	 * body gives code 1, a decoding or JSON syntax error gives code 9, no ok field gives code 1
	 * with the whole body, and ok false gives code 1 with Slack's error string.
	 */
	private void checkResponse(HttpResponse response, String encoding) throws ComponentException {

		// @param encoding "utf-8"
		
		String responseString;
		SlackResponseJson responseJson;
		
		if (!response.getSuccessful()) {
			throw new ComponentExceptionByMessageCode(this, "1", response.getStatusLine(), 1);
		}
		
		byte[] body = response.getBody();
		if (body == null) {
			throw new ComponentExceptionByMessageCode(this, "1", "no response", 1);
		}
		
		try {
			responseString = new String(body, encoding);
			responseJson = _gson.fromJson(responseString, SlackResponseJson.class);
		}
		catch (UnsupportedEncodingException | JsonSyntaxException e) {
			throw new ComponentExceptionByMessageCode(this, "9", e.getMessage());
		}
		
		if (responseJson.getOk() == null) {
			throw new ComponentExceptionByMessageCode(this, "1", responseString, 1);
		}
		else if (!responseJson.getOk()) {
			throw new ComponentExceptionByMessageCode(this, "1", responseJson.getError(), 1);
		}
	}
}
