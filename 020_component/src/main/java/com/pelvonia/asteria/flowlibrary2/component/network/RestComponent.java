/*
 * Builds and sends an HTTP request from the component's properties and turns the response into the
 * output stream. doExecute picks the method, adds URL parameters through getFullUrl, sets a body
 * that depends on the input stream type, and sends the request through the client.
 * createOutputStream tries to turn a JSON object response into the output stream and otherwise
 * defers to the superclass. pluginCall configures a fresh RestComponent from test parameters, runs
 * it, and reports the sent headers, status, content type and response text as an XML document. The
 * sent headers are kept in _sendHeaders only when storing is enabled, so getSendHeaders is
 * meaningful only after a request has run.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.flowlibrary2.stream.MIMEConverter;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryXML;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonConvertException;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonUtil;
import com.pelvonia.asteria.httpclient.FormHelper;
import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.httpclient.HttpHeader;
import com.pelvonia.asteria.httpclient.HttpHeaders;
import com.pelvonia.asteria.httpclient.HttpLogger;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.httpclient.HttpVersion;
import com.pelvonia.asteria.httpclient.NameValuePair;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.Pair;
import com.pelvonia.imime.Part;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * REST 통신을 담당하는 컴포넌트.
 */
public class RestComponent extends HTTPClientComponent {

	/**
	 * 필드의 본문사용 방식이 사용되지 않는 경우의 설정 값.
	 */
	public static final String INPUT_STREAM_ADD_TYPE_NONE = "None";
	
	/**
	 * 필드의 본문사용 방식이 요청의 본문으로 사용되는 경우의 설정 값.
	 */
	public static final String INPUT_STREAM_ADD_TYPE_BODY = "Body";
	
	/**
	 * JSON 변환이 외부 라이브러리(org.json)에 의해 변환되는 경우의 설정 값. 
	 */
	public static final String JSON_CONVERTER_TYPE_ORGJSON = "org.json";
	
	/**
	 * JSON 변환이 컴포넌트의 Json 유틸리티에 의해 변환되는 경우의 설정 값.
	 */
	public static final String JSON_CONVERTER_TYPE_COMPONENT = "component";
	
	/**
	 * 컴포넌트 이름.(REST)
	 */
	public static final String COMPONENT_NAME = "REST";
	
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	/**
	 * Method name looked up by doExecute; a name HttpMethod does not recognise falls back to GET.
	 */
	private StringProperty _httpMethodProp = new StringProperty("HTTPMethod", true, false, "GET");
	/**
	 * Name/value pairs that getFullUrl appends to the request URL as a query string.
	 */
	private SimpleCategoryProperty _urlParameterProp = new SimpleCategoryProperty("URLParameters");
	/**
	 * Only the value "None" has an effect: it drops the body for methods other than GET, DELETE,
	 * POST and PUT. The default "Body", or any other value, keeps the body.
	 */
	private StringProperty _additionalAheadProp = new StringProperty("AdditionalAhead", false, false, INPUT_STREAM_ADD_TYPE_BODY);
	/**
	 * Chooses the JSON conversion in createOutputStream; the match ignores case, and a value
	 * matching neither constant leaves the JSON to the superclass conversion.
	 */
	private StringProperty _jsonConverterTypeProp = new StringProperty("JsonConverterType", true, false, JSON_CONVERTER_TYPE_COMPONENT);
	/**
	 * Set to true only through setStoreSendHeaders, which pluginCall calls on its own instance.
	 */
	private boolean _bStoreSendHeaders = false;
	/**
	 * Raw headers of the last request sent while storing was on; null before any such request.
	 */
	private String _sendHeaders = null;
	
	/**
	 * 컴포넌트 생성자. REST 컴포넌트의 경우 입력 연결선은 1개만 설정 가능하며, 컨테이너 형식의 입력은 허용되지 않는다. 
	 */
	public RestComponent() {
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptContainer(false);
		getInputConnector().setAcceptType(495);
		
		// Registering the properties lets pluginCall find them by name, e.g. "HTTPMethod" or
		// "URLParameters".
		registProperty(_urlParameterProp);
		registProperty(_httpMethodProp);
		registProperty(_additionalAheadProp);
		registProperty(_jsonConverterTypeProp);
	}
	
	private void setStoreSendHeaders(boolean storeSendHeaders) {
		_bStoreSendHeaders = storeSendHeaders;
	}

	private String getSendHeaders() {
		return _sendHeaders;
	}
	
	private URL getFullUrl(URL url, String encoding) throws HttpClientException, MalformedURLException {
		if( _urlParameterProp.size() == 0 )
			return url;
		
		FormHelper fh = new FormHelper();
		fh.setCharacterEncoding(encoding);
		
		Iterator it = _urlParameterProp.keySet().iterator();
		while( it.hasNext() ) {
			String name = (String)it.next();
			Value value = _urlParameterProp.getValue(name); 
			fh.addField(new NameValuePair(name, value.strValue()));
		} 
		
		String fullUrl = url.toExternalForm(); 
		String params = fh.getFormDataForGet();
		
		if( params != null && params.length() > 0 ) {
			// An existing query string means the new pairs are joined with '&' instead of starting
			// a new one with '?'.
			String separator = (fullUrl.indexOf('?') == -1) ? "?" : "&";
			fullUrl += separator + params; 			
		}
		return new URL(fullUrl);
	}
	
	@Override
	protected HttpResponse doExecute(
			HttpClient client,
			URL url,
			ExecuteContext context,
			String encoding, 
			HttpVersion httpVersion,
			HttpHeaders headers,
			boolean followRedirects,
			StreamDataObject is) throws IOException, HttpClientException, StreamException {
		
		// getInstance returns null for an unknown name, which is replaced by GET.
		HttpMethod method = HttpMethod.getInstance(_httpMethodProp.strValue());
		if( method == null )
			method = HttpMethod.GET;
		
		HttpRequest request = new HttpRequest(method, getFullUrl(url, encoding));
		
		// GET and DELETE never carry a body. POST and PUT always do. Other methods, e.g. PATCH,
		// carry one unless AdditionalAhead is "None".
		if( method != HttpMethod.GET && method != HttpMethod.DELETE ) {
			boolean createBody = true;
			if( method != HttpMethod.POST && method != HttpMethod.PUT && INPUT_STREAM_ADD_TYPE_NONE.equals(_additionalAheadProp.strValue()) )
				createBody = false;
			
			if( createBody == true ) { //create body. 
				if( is.getType() == 128 ) {//stream already holds headers plus body
					request.setHeadersPlusBody(is.byteValue());
					
				} else if( is.getType() == 8 ) {//parameter list sent as form data
					FormHelper fh = getFormHelper((StreamDataParameterList)is, encoding);
					FormHelper.PostFormData fd = fh.getFormDataForSinglePartPost();
					
					// The form data supplies its own headers, so the caller's Content-Type is
					// removed before appendHeaders merges the caller's headers into the request.
					HttpHeader contentType = getHttpHeader(headers, "Content-Type");
					if( contentType != null )
						headers.removeHeader(contentType.getName());
					
					request.setHeaders(fd.headers);
					request.setBody(fd.body);
					
				} else {
					//set Content-type
					if( getHttpHeader(headers, "Content-Type") == null ) {
						String value =  new MIMEConverter(StreamDataMIME.TYPE_HTTP).getContentType(is);
						request.getHeaders().addHeader(new HttpHeader("Content-Type", value));
					}
					request.setBody(is.byteValue());
				}
			}
		}
		
		// Every HTTP/1.1 request asks the server to close the connection after the response.
		if (httpVersion == HttpVersion.HTTP_11) {
			request.getHeaders().addHeader(new HttpHeader("Connection", "close"));
		}
		
		request.setHttpVersion(httpVersion);
		request.appendHeaders(headers);
		request.setFollowsRedirects(followRedirects);
		request.setApacheRetryCount(0);
		request.setStoreSendHeaders(_bStoreSendHeaders);
		
		HttpLogger log = null;
		// The logger exists only when debug info is enabled; otherwise execute receives null.
		if( context.isDebugInfoEnabled() ) {
			log = new HTTPClientComponent.Logger(context);
		}
		
		HttpResponse res = client.execute(request, log);
		// The sent headers are read only after execute, once the request has actually gone out.
		if( _bStoreSendHeaders ) {
			_sendHeaders = request.getSendHeaders();
		}
		
		return res;
	}

	@Override
	protected StreamDataObject createOutputStream(Part part) throws FlowException {
		StreamDataObject os = null;
		
		StreamFactory factory = getOutputConnector().getStreamFactory();
		// JSON conversion is tried only for an output factory of type 256; that factory is cast to
		// StreamFactoryXML on the org.json path.
		if( factory.getType() == 256 ) {
			try {
				String charset = getCharset(part);
				// Without a charset in the part, the body is decoded as UTF-8.
				if( charset == null )
					charset = "utf-8";
				
				String body = new String(part.getBody().toByteArray(), charset).trim();
				// Only a trimmed body starting with '{' is treated as a JSON object; arrays and
				// other text fall through to the superclass.
				if( body.length() > 0 && body.charAt(0) == '{' ) {
					JSONObject obj = new JSONObject(body);
					
					if( _jsonConverterTypeProp.strValue().equalsIgnoreCase(JSON_CONVERTER_TYPE_ORGJSON) ) {
						// org.json wraps the converted content in a root element named "json".
						return ((StreamFactoryXML)factory).create(XML.toString(obj, "json"));
						
					} else if( _jsonConverterTypeProp.strValue().equalsIgnoreCase(JSON_CONVERTER_TYPE_COMPONENT) ) {
						try {
							String[] names = JSONObject.getNames(obj);
							// An object with exactly one top-level key keeps that key as its root.
							// An object with none (getNames gives null) or several keys is wrapped
							// under "json", e.g. {"a":1,"b":2} becomes {"json":{"a":1,"b":2}}.
							if( names == null || names.length != 1 ) {
								obj = new JSONObject().put("json", obj);
							}
							return JsonUtil.convertJsonToStream(obj, factory);
							
						} catch(JsonConvertException e) {
						}
					}
				}
			} catch(UnsupportedEncodingException e) {
			} catch(JSONException e)	{
			}
		}
		
		// Reached when no conversion was tried, or when decoding, JSON parsing or
		// JsonConvertException ended the attempt.
		os =  super.createOutputStream(part);
		return os;
	}

	/**
	 * Runs a one-off request on a new instance, so the test parameters and stored headers never
	 * touch this component.
	 */
	public PluginResponse pluginCall(TestContext context, PluginRequest request) throws FlowException {
		RestComponent component = new RestComponent();
		component.setStoreSendHeaders(true);
		
		boolean bParameterList = false;
		String body = "";
		
		// "Body" gives the body text and "ParameterList" gives the form flag. A plain name sets
		// the property of that name, and "Category.key" sets an entry inside that category
		// property. Unknown plain names, and properties that are neither value nor connection
		// properties, are skipped.
		Iterator it = request.getParams().keySet().iterator();
		while( it.hasNext() ) {
			String name = (String) it.next();
			Value value = request.getParams().getValue(name);
			
			if( "Body".equals(name) ) {
				body = value.strValue();
			} else if( "ParameterList".equals(name) ) {
				bParameterList = value.booleanValue();
			} else {
				// Only the first dot splits the name, so "RequestHeaders.a.b" sets key "a.b" of
				// RequestHeaders.
				int idx = name.indexOf(".");
				if( idx == -1 ) {
					Property prop = component.getProperty(name);
					if( prop instanceof ValueProperty )
						((ValueProperty)prop).setString(value.strValue());
					else if( prop instanceof ConnectionProperty )
						((ConnectionProperty)prop).setValue(value.strValue());
					else
						continue;
				} else {
					String key = name.substring(idx + 1);
					name = name.substring(0, idx);
					
					SimpleCategoryProperty prop = (SimpleCategoryProperty) component.getProperty(name); 
					prop.getVariables().putValue(key, value);
				}
			}
		}
		
		// Forces a form-encoded Content-Type. An existing header key in any letter case is reused,
		// so "content-type" is overwritten rather than duplicated.
		if( bParameterList == true ) {
			SimpleCategoryProperty requestHeadersProp = (SimpleCategoryProperty) component.getProperty("RequestHeaders");
			String contentTypeKey = "Content-Type";
			
			it = requestHeadersProp.keySet().iterator();
			while( it.hasNext() ) {
				String name = (String) it.next();
				if( name.equalsIgnoreCase(contentTypeKey) ) {
					contentTypeKey = name;
					break;
				}
			}
			requestHeadersProp.getVariables().putValue(contentTypeKey, new Value("application/x-www-form-urlencoded"));
		}
		
		StreamDataObject is = null;
		// A body starting with '<' is parsed as XML. If parsing or stream creation fails, is stays
		// null and the text path below is used instead.
		if( body.length() > 0 && body.charAt(0) == '<') {
			try {
				Document doc = DOMUtil.newInstance().parse(new StringReader(body));
				StreamFactoryXML factory = (StreamFactoryXML)StreamFactory.getInstance(256);
				factory.addProperty("Encoding", "utf-8");
				is = factory.create(doc);
				
			} catch(CompileException e) {
			} catch(ProcessorException e) {
				
			} catch(IOException e) {
			}
		}
		
		// Also covers an empty body, which becomes an empty text stream.
		if( is == null ) {
			StreamFactoryText factory = (StreamFactoryText) StreamFactory.getInstance(2);
			try {
				factory.addProperty("Encoding", "utf-8");
			} catch(CompileException e) {
			}
			is = factory.create(body);
		}
		
		// Only elements whose value is present are added: Request needs stored headers, Status a
		// status line and ContentType a parsed type. Response is always added.
		Document doc = DOMUtil.newInstance().createDocument();
		try {
			HTTPClientComponent.HttpExecuteInfo info = component.getExecuteInfo(context);
			HttpResponse res = component.doExecute(info, context, is);
			
			Element root = doc.createElement("root");
			doc.appendChild(root);
			
			String text = component.getSendHeaders();
			if( text != null ) {
				Element elRequest = doc.createElement("Request");
				DOMUtil.setChildText(elRequest, text);
				root.appendChild(elRequest);
			}
			
			text = res.getStatusLine(); 
			if( text != null ) {
				Element elStatus = doc.createElement("Status");
				DOMUtil.setChildText(elStatus, text);
				root.appendChild(elStatus);
			}
			
			Part part = createPart(res);
			Pair ct = part.getContentType();
			if( ct != null ) {
				Element elContentType = doc.createElement("ContentType");
				DOMUtil.setChildText(elContentType, ct.first + "/" + ct.second);
				root.appendChild(elContentType);
			}
			
			Element elResponse = doc.createElement("Response");
			// The response body is added as text through a StreamDataMIME built from the response
			// part.
			DOMUtil.setChildText(elResponse, new StreamDataMIME(part).strValue());
			root.appendChild(elResponse);
		
		} catch(HttpClientException e) {
			// Client and I/O failures are wrapped in FlowException, so a failed call yields no
			// partial document.
			throw new FlowException(e);
		} catch(IOException e) {
			throw new FlowException(e);
		}
		
		return new PluginResponse(doc);
	}

}
