/*
 * Sends one HTTP request built from the component's properties and its input stream, and turns the
 * reply into the output stream. doExecute picks the method, adds URL parameters, chooses the body
 * encoding from the input stream type and the ContentType setting, merges user headers and runs
 * the client. createOutputStream turns a JSON reply into a stream from the XML factory when the
 * output factory has that type, and otherwise defers to the superclass. pluginCall builds a fresh
 * instance from plugin parameters, runs it once and reports the request and reply as an XML
 * document. It reads back _testRequest and _sendHeaders, which only doExecute fills, so those
 * getters hold data only after a call has run.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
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
import com.pelvonia.asteria.net.http.Request;
import com.pelvonia.asteria.usutils.Base64;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.imime.BooleanHolder;
import com.pelvonia.imime.ContentDispositionParser;
import com.pelvonia.imime.Pair;
import com.pelvonia.imime.Part;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RestComponent extends HTTPClientComponent {
	public static final String COMPONENT_NAME = "REST";
	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public static final String INPUT_STREAM_ADD_TYPE_NONE = "None";
	public static final String INPUT_STREAM_ADD_TYPE_BODY = "Body";
	public static final String JSON_CONVERTER_TYPE_ORGJSON = "org.json";
	public static final String JSON_CONVERTER_TYPE_COMPONENT = "component";

	/**
	 * Unknown method names are mapped to GET in doExecute rather than rejected.
	 */
	private StringProperty _httpMethodProp = new StringProperty("HTTPMethod", true, false, "GET");
	private SimpleCategoryProperty _urlParameterProp = new SimpleCategoryProperty("URLParameters");
	/**
	 * For methods other than POST and PUT, any value except "None" still makes doExecute send the
	 * input stream as the body.
	 */
	private StringProperty _additionalAheadProp = new StringProperty("AdditionalAhead", false, false, INPUT_STREAM_ADD_TYPE_BODY);
	/**
	 * Chooses between the org.json XML conversion and JsonUtil in createOutputStream; any other
	 * value skips JSON handling and uses the superclass conversion.
	 */
	private StringProperty _jsonConverterTypeProp = new StringProperty("JsonConverterType", true, false, JSON_CONVERTER_TYPE_COMPONENT);
	/**
	 * "auto" derives the body encoding from the input stream type; any other value forces a
	 * multipart body with the configured attachments.
	 */
	private StringProperty _contentTypeProp = new StringProperty("ContentType", true, false, CONTENT_TYPE__AUTO);
	private RestAttachmentCategoryProperty _AttachmentsProp = new RestAttachmentCategoryProperty("Attachments");
	/**
	 * Resolves attachment paths outside test runs; init copies the AllowAbsolute and AllowUpDir
	 * flags into it.
	 */
	protected PathResolverProperty _homeMode = new PathResolverProperty("HomeDirectory","Relative");
	private BooleanProperty _allowAbsolute = new BooleanProperty("AllowAbsolute", false, false, true);
	private BooleanProperty _allowUpDir = new BooleanProperty("AllowUpDir", false, false, true);
	/**
	 * Only pluginCall turns this on, and only on its private instance, so normal runs never keep
	 * the sent headers.
	 */
	private boolean _bStoreSendHeaders = false;

	private String _sendHeaders = null;	// testCall시에만 사용

	public RestComponent() {
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptContainer(false);
		getInputConnector().setAcceptType(1023);
		
		registerProperty(_urlParameterProp);
		registerProperty(_httpMethodProp);
		registerProperty(_additionalAheadProp);
		registerProperty(_jsonConverterTypeProp);
		registerProperty(_contentTypeProp);
		registerProperty(_AttachmentsProp);
		registerProperty(_homeMode);
		registerProperty(_allowAbsolute);
		registerProperty(_allowUpDir);
	}

	@Override
	public void init(ExecuteContext crt) throws FlowException {
		// The path flags reach the resolver only here, so getFile relies on init having run first.
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());
	}

	private void setStoreSendHeaders(boolean b) {
		_bStoreSendHeaders = b;
	}
	private String getSendHeaders() {
		return _sendHeaders;
	}
	private URL getFullUrl( URL url, String encoding) throws HttpClientException, MalformedURLException {
		if ( _urlParameterProp.size() == 0)
			return url;

		FormHelper fh = new FormHelper();
		fh.setCharacterEncoding(encoding);
		for ( Iterator it = _urlParameterProp.keySet().iterator(); it.hasNext(); ) {
			String name = (String)it.next();
			Value value = _urlParameterProp.getValue(name);
			fh.addField(new NameValuePair(name, value.strValue()));
		}
		String fullUrl = url.toExternalForm();
		String params = fh.getFormDataForGet();
		if ( params != null && params.length() > 0) {
			String s;
			if ( fullUrl.indexOf('?') == -1)
				s = "?";
			else s = "&";
			fullUrl += s + params;
		}

		return new URL( fullUrl);
	}

	@Override
	protected HttpResponse doExecute(HttpClient client, URL url, ExecuteContext crt, String encoding, HttpVersion httpVersion, HttpHeaders headers, boolean followRedirect, StreamDataObject osIn) throws IOException, HttpClientException, StreamException {
		HttpResponse httpResp;

		boolean bAddInput = false;
		// getInstance yields null for a name it does not know, which the next check catches.
		HttpMethod httpMethod = HttpMethod.getInstance(_httpMethodProp.strValue());
		if ( httpMethod == null) { // 사용자가 잘못된 메소드 이름을 설정한 경우
			httpMethod = HttpMethod.GET;
		}
		HttpRequest httpReq = new HttpRequest(httpMethod, getFullUrl(url, encoding));
		// POST and PUT always carry the input, whatever AdditionalAhead says.
		if ( httpMethod == HttpMethod.POST || httpMethod == HttpMethod.PUT) {
			bAddInput = true;
		} else if ( !INPUT_STREAM_ADD_TYPE_NONE.equals(_additionalAheadProp.strValue()))
			bAddInput = true;

		if ( bAddInput) {
			if ( _contentTypeProp.strValue().equals(CONTENT_TYPE__AUTO)) {
				if ( osIn.getType() == 128) {
					// Input of type 128 supplies both header lines and body in its bytes.
					httpReq.setHeadersPlusBody(osIn.byteValue());
				} else if ( osIn.getType() == 8) {
					// The cast relies on type 8 being a parameter list, which is sent as a
					// single-part form.
					FormHelper fh = getFormHelper((StreamDataParameterList)osIn, encoding);
					FormHelper.PostFormData fd = fh.getFormDataForSinglePartPost();
					HttpHeader conType = getHttpHeader( headers, "Content-Type");
					// The user's Content-Type is dropped because the form supplies its own, and
					// user headers are appended later.
					if ( conType != null)
						headers.removeHeader(conType.getName());
					httpReq.setHeaders(fd.headers);
					httpReq.setBody(fd.body);
				} else {
					// A Content-Type derived from the stream is added only when the user set none.
					if ( getHttpHeader( headers, "Content-Type") == null) {
						MIMEConverter mc = new MIMEConverter(StreamDataMIME.TYPE_HTTP);
						String value = mc.getContentType(osIn);
						HttpHeaders hcr = httpReq.getHeaders();
						hcr.addHeader(new com.pelvonia.asteria.httpclient.HttpHeader( "Content-Type", value));
					}
					httpReq.setBody(osIn.byteValue());
				}
			} else { // 명시적으로 지정한 경우
				FormHelper fh = null;
				// Form fields come only from a parameter-list input; other input types give an
				// empty form that carries just the attachments.
				if ( osIn.getType() == 8) {
					fh = getFormHelper((StreamDataParameterList)osIn, encoding);
				} else {
					fh = getFormHelper(null, encoding);
				}
				int count = _AttachmentsProp.getFieldCount();
				for (int i=0; i<count; i++) {
					RestAttachmentCategoryProperty.AttachementField _field = _AttachmentsProp.getField(i);
					// Both failure kinds become IOException; a missing file is reported through
					// the upload-path message key with the file error's text.
					try {
						fh.addAttachment(_field.getName(), _field.getFileName(), getFile(crt, _field.getFilePath()));
					} catch (NoSuchFileException e) {
						throw new IOException(getMessage(MSG_UPLOAD_FILE_PATH_FAILD, e.getMessage()), e);
					} catch (PropertyException e1) {
						throw new IOException(e1.getMessage(), e1);
					}
				}
				FormHelper.PostFormData fd = fh.getFormDataForMultipartPostWithAttachments();
				HttpHeader conType = getHttpHeader( headers, "Content-Type");
				if ( conType != null) {
					headers.removeHeader(conType.getName());
				}
				httpReq.setHeaders(fd.headers);
				httpReq.setBody(fd.body);
			}
		}
		if ( httpVersion == HttpVersion.HTTP_11) {
			// HTTP/1.1 requests ask the server to close the connection after the reply.
			httpReq.getHeaders().addHeader(new com.pelvonia.asteria.httpclient.HttpHeader("Connection", "close"));
		}
		httpReq.setHttpVersion(httpVersion);
		// User headers go in after the body headers, so a Content-Type removed above cannot come
		// back here.
		httpReq.appendHeaders(headers);
		httpReq.setFollowsRedirects(followRedirect);
		// The request is not retried automatically.
		httpReq.setApacheRetryCount(0);
		httpReq.setStoreSendHeaders(_bStoreSendHeaders);

		HttpLogger logger = null;
		if ( crt.isDebugInfoEnabled()) {
			logger = new HTTPClientComponent.Logger(crt);
		}
		if ( crt instanceof TestContext) {
			// Kept so that pluginCall can report the request line and body after execution.
			_testRequest = httpReq;
		}
		httpResp = client.execute(httpReq, logger);

		if ( _bStoreSendHeaders) {
			// Copied only after execute, since the sent headers are known only once the request
			// has gone out.
			_sendHeaders = httpReq.getSendHeaders();
		}
		return httpResp;
	}

	private HttpRequest _testRequest = null;
	public HttpRequest getTestRequest() {
		return _testRequest;
	}

	private File getFile(ExecuteContext crt, String path) throws PropertyException {
		// Test runs use the path as given and bypass the resolver and its allow flags.
		if ( crt instanceof TestContext) {
			return new File(path);
		} else return _homeMode.getFile(crt, path);
	}

	private static final String CONTENT_TYPE__AUTO = "auto";
	private static final String CONTENT_TYPE_MULTIPART = "multipart";
	private static final String MSG_UPLOAD_FILE_PATH_FAILD = "3";

	@Override
	protected StreamDataObject createOutputStream (Part part) throws FlowException {
		StreamDataObject os = null;
		StreamFactory factory = getOutputConnector().getStreamFactory();
		// Only an XML factory (type 256, as the casts below require) tries the JSON conversion.
		if ( factory.getType() == 256) {
			try {
				String encoding = getCharset(part);
				// A reply without a charset is decoded as UTF-8.
				if ( encoding == null)
					encoding = "utf-8";
				String body = new String(part.getBody().toByteArray(), encoding).trim();
				// Only a trimmed body starting with '{' is treated as JSON; arrays and other text
				// go to the superclass.
				if ( body.length() > 0 && body.charAt(0) == '{') {
					JSONObject json = new JSONObject(body);
					if ( _jsonConverterTypeProp.strValue().equalsIgnoreCase(JSON_CONVERTER_TYPE_ORGJSON)) {
						// org.json builds XML under a "json" root element.
						return ((StreamFactoryXML)factory).create(XML.toString(json, "json"));
					} else if ( _jsonConverterTypeProp.strValue().equalsIgnoreCase(JSON_CONVERTER_TYPE_COMPONENT)) {
						try {
							// For example, {"a":1} keeps "a" as its root, while {"a":1,"b":2} and
							// {} (getNames gives null) are wrapped as {"json":...}.
							String[] arr = JSONObject.getNames(json);
							// Wrap under a single "json" root unless there is exactly one top-level key
							if (arr == null || arr.length != 1) {
								json = new JSONObject().put("json", json);
							}
							return JsonUtil.convertJsonToStream(json, factory);
						} catch(JsonConvertException e) {}
					}
				}
			} catch (UnsupportedEncodingException e) {
			} catch (JSONException je) {
			}
		}
		// Reached for non-JSON bodies and after any encoding, JSON or conversion failure, which
		// are silently ignored above.
		return super.createOutputStream(part);
	}

	public PluginResponse pluginCall(TestContext crt, PluginRequest req) throws FlowException {
		// A new instance keeps the test configuration and captured headers apart from this
		// component's own state.
		RestComponent c = new RestComponent();
		c.setStoreSendHeaders(true);
		boolean bParameterList = false;
		String body = "";
		String name;
		Value value;
		int idx;
		Property prop;
		Property property;
		SimpleCategoryProperty prop1;
		RestAttachmentCategoryProperty prop2;
		StreamDataObject osIn;
		Iterator it = req.getParams().keySet().iterator();
		
		String contentType = CONTENT_TYPE__AUTO;
		
		// "Body" holds the request body, "ParameterList" is a flag, and every other name sets a
		// property on the new instance.
		while ( it.hasNext()) {
			name = (String)it.next();
			value = req.getParams().getValue(name);
			if ( INPUT_STREAM_ADD_TYPE_BODY.equals(name)) {
				body = value.strValue();
			} else if ( "ParameterList".equals(name)) {
				bParameterList = value.booleanValue();
			} else {
				// A dotted name is split at its first dot, so "URLParameters.q" puts key q into
				// the URLParameters category.
				idx = name.indexOf(".");
				if ( idx == -1) {
					prop = c.getProperty(name);
					if ( prop instanceof ValueProperty) {
						((ValueProperty)prop).setString(value.strValue());
						// The ContentType setting is also remembered because it decides below how
						// the body text is parsed.
						if(name.equals("ContentType"))
							contentType = value.strValue();
					} else if ( prop instanceof ConnectionProperty) {
						((ConnectionProperty)prop).setValue(value.strValue());
					}
				} else {
					String key = name.substring(idx+1);
					name = name.substring(0, idx);
					property = c.getProperty(name);
					// Any property that is not a simple category is treated as the attachment
					// category.
					if ( property instanceof SimpleCategoryProperty) {
						prop1 = (SimpleCategoryProperty)property;
						prop1.getVariables().putValue(key, value);
					} else {
						prop2 = (RestAttachmentCategoryProperty)property;
						prop2.addField(key, value);
					}
				}
			}
		}

		if ( bParameterList) {
			SimpleCategoryProperty requestHeadersProp = (SimpleCategoryProperty)c.getProperty("RequestHeaders");
			String contentTypeKey = "Content-Type";
			// An existing header key matching Content-Type case-insensitively is reused, so
			// "content-type" is overwritten rather than duplicated.
			for ( Iterator it2=requestHeadersProp.keySet().iterator(); it2.hasNext();) {
				name = (String)it2.next();
				if ( name.equalsIgnoreCase(contentTypeKey)) {
					contentTypeKey = name;
					break;
				}
			}
			requestHeadersProp.getVariables().putValue(contentTypeKey, new Value("application/x-www-form-urlencoded"));
		}

		osIn = null;
		// A body starting with '<' is parsed as XML; a parse failure leaves osIn null, so the body
		// falls back to plain text.
		if ( body.length() > 0 && body.charAt(0) == '<') {
			try {
				Document doc = DOMUtil.newInstance().parse(new StringReader(body));
				StreamFactoryXML factory = (StreamFactoryXML)StreamFactory.getInstance(256);
				factory.addProperty("Encoding", "utf-8");
				osIn = factory.create(doc);
			} catch (CompileException ce) {
			} catch (ProcessorException e) {
			} catch (IOException e) {
			}
		} else if( body.length() > 0 && contentType.equals(CONTENT_TYPE_MULTIPART)) {
			// key=value&key2=value2&... 형식 처리
			VariableList vlist = new VariableList();
			// Only when ContentType is exactly "multipart" is the body read as URL-encoded pairs,
			// which doExecute's explicit branch then sends as form fields.
			ParameterParser parser = new ParameterParser();
			Map<String, String> parameters = (Map<String, String>)parser.getParams(body);
			parameters.forEach((key,value1)->{
				vlist.putValue(key, new Value(value1));
			});
			StreamDataParameterList list = new StreamDataParameterList(vlist);
			osIn = list;
		} else if ( body.length() > 0 && body.charAt(0) == '{') { // JSON이면..
			// JSON text goes through the factory of type 512.
			StreamFactoryText factory = (StreamFactoryText)StreamFactory.getInstance(512);
			osIn = factory.create(body);
		}
		if ( osIn == null) { // JSON이 아니면 TEXT로 처리한다.
			// Also covers an empty body, which becomes an empty UTF-8 text stream.
			StreamFactoryText factory = (StreamFactoryText)StreamFactory.getInstance(2);
			try {
				factory.addProperty("Encoding", "utf-8");
			} catch (CompileException ce) {}
			osIn = factory.create(body);
		}

		// The root element gets Request and Status only when present, then the reply's
		// ContentType, Response and RequestLine, and the request's ContentType and RequestMime.
		Document doc = DOMUtil.newInstance().createDocument();
		try {
			HttpExecuteInfo ei = c.getExecuteInfo(crt);
			// doExecute runs on the new instance, so its captured headers and request are read
			// back from c.
			HttpResponse resp = c.doExecute(ei, crt, osIn);

			Element el;
			String s;
			Element root = doc.createElement("root");
			doc.appendChild(root);

			s = c.getSendHeaders();
			if ( s != null) {
				el = doc.createElement("Request");
				DOMUtil.setChildText(el, s);
				root.appendChild(el);
			}
			
			s = resp.getStatusLine();
			if ( s != null) {
				el = doc.createElement("Status");
				DOMUtil.setChildText(el, s);
				root.appendChild(el);
			}

			Pair p;
			Part part = createPart(resp);
			p = part.getContentType();
			if ( p != null) {
				el = doc.createElement("ContentType");
				DOMUtil.setChildText(el, p.first + "/" + p.second);
				root.appendChild(el);
			}

			el = doc.createElement("Response");
			// The reply's MIME part is rendered as text for the Response element.
			DOMUtil.setChildText(el, new StreamDataMIME(part).strValue());
			root.appendChild(el);

			// Set by doExecute because crt is a TestContext, so it is present once execution
			// returns.
			HttpRequest httpRequest = c.getTestRequest();
			el = doc.createElement("RequestLine");
			DOMUtil.setChildText(el, httpRequest.getMethod() + " " + httpRequest.getUri() + " " + httpRequest.getHttpVersion());
			root.appendChild(el);
			
			part = createPart(httpRequest);
			int count = part.getPartCount();
			for (int i=0; i<count; i++) {
				Part p1 = part.getPart(i);
				// Sub-parts that are not file attachments lose their content-type field before the
				// request MIME is encoded.
				if ( !isAttachmentPart(p1)) {
					p1.removeField("content-type");
				}
			}
			p = part.getContentType();
			if ( p != null) {
				el = doc.createElement("ContentType");
				DOMUtil.setChildText(el, p.first + "/" + p.second);
				root.appendChild(el);
			}
			el = doc.createElement("RequestMime");
			StreamDataMIME mime = new StreamDataMIME(part);
			// The request MIME is Base64-encoded so binary attachment bytes survive as element
			// text.
			DOMUtil.setChildText(el, new String(Base64.encode(mime.byteValue())));
			root.appendChild(el);

		} catch (HttpClientException e) {
			throw new FlowException(e);
		} catch (IOException e) {
			throw new FlowException(e);
		}

		return new PluginResponse(doc);
	}

	private boolean isAttachmentPart(Part part) {
		// Returns true only when a content-disposition field exists and carries a filename
		// parameter; the same holder reports both lookups.
		ContentDispositionParser cdp = new ContentDispositionParser();
		BooleanHolder bExist = new BooleanHolder(false);
		part.getField("content-disposition", cdp, bExist);
		if(bExist.b) {
			cdp.getParameter("filename", bExist);
			return bExist.b;
		}
		return false;
	}
	
	/**
	 * Subclasses the server-side request only to reuse its URL-encoded parser.
	 */
	class ParameterParser extends com.pelvonia.asteria.net.http.HttpRequest {
		Map<String, String> getParams(String encordedString){
			Map<String, String> map = new HashMap<String, String>();
			// The parameter list is reset on each call, so results from earlier bodies never leak
			// in.
			_parameters = new ArrayList<>();
			parseParametersURLEncoded(encordedString);
			Iterator it = _parameters.iterator();
			while(it.hasNext()) {
				// Names and values are decoded as UTF-8, only value index 0 is taken, and a later
				// entry with the same name replaces an earlier one in the map.
				Request.ParameterNameValue p = (Request.ParameterNameValue)it.next();
				String name = p.getName("utf-8");
				String value = p.getValue(0, "utf-8");
				map.put(name,value);
			}
			return map;
		}
	}
}
