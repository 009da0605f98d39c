/*
 * Sends an HTTP request built from the component's properties and input stream, and turns JSON
 * replies into XML output streams. doExecute picks the method, appends URL parameters, chooses how
 * the body is built from the ContentType property and the input stream's type, then passes the
 * request to the HttpClient. createOutputStream handles the reply side. pluginCall configures a
 * fresh RestComponent from test request parameters, runs it and returns an XML document describing
 * the sent request and the received response. Under a TestContext the last request is kept in a
 * field, and the sent headers are kept too when storing is enabled.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.network.restplugin.RestReceiver;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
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
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RestComponent extends HTTPClientComponent {
	
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	public static final String COMPONENT_NAME = "REST";

	public static final String INPUT_STREAM_ADD_TYPE_NONE = "None";
	public static final String INPUT_STREAM_ADD_TYPE_BODY = "Body";
	
	private StringProperty _httpMethodProp
		= new StringProperty("HTTPMethod",
				true,
				false,
				"GET");
	
	private SimpleCategoryProperty _urlParameterProp
	= new SimpleCategoryProperty("URLParameters");

	/*
	 * Body/None
	 */
	private StringProperty _additionalAheadProp
		= new StringProperty("AdditionalAhead",
				false,
				false,
				INPUT_STREAM_ADD_TYPE_BODY);
	private static final String CONTENT_TYPE__AUTO = "auto";
	private static final String CONTENT_TYPE_MULTIPART = "multipart";

	public static final String JSON_CONVERTER_TYPE_ORGJSON = "org.json";
	public static final String JSON_CONVERTER_TYPE_COMPONENT = "component";
	private StringProperty _jsonConverterTypeProp
	= new StringProperty(
			"JsonConverterType",
			true,
			false,
			JSON_CONVERTER_TYPE_COMPONENT);
	
	private StringProperty _contentTypeProp
		= new StringProperty("ContentType",
				true,
				false,
				CONTENT_TYPE__AUTO);

	private RestAttachmentCategoryProperty _AttachmentsProp
	= new RestAttachmentCategoryProperty("Attachments");

	protected PathResolverProperty _homeMode
		= new PathResolverProperty("HomeDirectory", "Relative");
	private BooleanProperty _allowAbsolute = new BooleanProperty(
			"AllowAbsolute", false, false, true);	

	private BooleanProperty _allowUpDir = new BooleanProperty(
			"AllowUpDir", false, false, true);	

	/**
	 * The input accepts one link and no container. Each property is registered so that pluginCall
	 * can find it by name through getProperty. RestReceiver handles plugin calls that name a
	 * method.
	 */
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
		registerPluginCallReceiverClass(RestReceiver.class);
	}
		
	/**
	 * Copies the two boolean flags into _homeMode, so init must run before getFile resolves paths
	 * outside a TestContext.
	 */
	@Override
	public void init(ExecuteContext context) throws FlowException {
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());
	}

	/**
	 * Only pluginCall turns this on, on the throwaway component it builds. When it is on,
	 * doExecute copies the request's sent headers into _sendHeaders after the call.
	 */
	private boolean _bStoreSendHeaders = false;
	void setStoreSendHeaders(boolean bStoreSendHaders) {
		_bStoreSendHeaders = bStoreSendHaders;		
	}
	private String _sendHeaders = null;
	String getSendHeaders() {
		return _sendHeaders;
	}
	
	private URL getFullUrl(URL url, String encoding)
			throws HttpClientException, MalformedURLException {
		if (_urlParameterProp.size() == 0) {
			return url;
		}

		FormHelper fh = new FormHelper();
		fh.setCharacterEncoding(encoding);
		for (Iterator<String> it = _urlParameterProp.keySet().iterator();
				it.hasNext();) {
			String name = it.next();
			Value value = _urlParameterProp.getValue(name);
			fh.addField(new NameValuePair(
					name,
					value.strValue()));
		}

		String fullUrl = url.toExternalForm();
		String params = fh.getFormDataForGet();
		if (params != null && params.length() > 0) {
			String separator = fullUrl.indexOf('?') == -1 ? "?" : "&";
			fullUrl += separator + params;
		}

		// Going through URI turns syntax errors into MalformedURLException, so callers only handle
		// the declared exceptions.
		try {
			return new URI(fullUrl).toURL();
		} catch (URISyntaxException | IllegalArgumentException e) {
			// e.g. an invalid IPv6 address in the URL
			throw new MalformedURLException(e.toString());
		}
	}

	@Override
	protected HttpResponse doExecute(HttpClient client, URL url,
			ExecuteContext context, String encoding, HttpVersion httpVersion,
			HttpHeaders headers, boolean followRedirects,
			StreamDataObject stream)
			throws IOException, HttpClientException, StreamException {
		// An unknown HTTPMethod value falls back to GET instead of failing.
		HttpMethod method = HttpMethod.getInstance(_httpMethodProp.strValue());
		if (method == null) {
			method = HttpMethod.GET;
		}

		HttpRequest request
			= new HttpRequest(method, getFullUrl(url, encoding));

		//POST and PUT always send a body; other methods skip it when AdditionalAhead is None
		boolean createBody = true;
		if (method != HttpMethod.POST
				&& method != HttpMethod.PUT) {
			if (INPUT_STREAM_ADD_TYPE_NONE.equals(_additionalAheadProp.strValue())) {
				createBody = false;
			}
		}
		if (createBody) {
			// Any ContentType value other than auto takes the else branch, which builds a
			// multipart body with attachments, not only the value multipart.
			if (_contentTypeProp.strValue().equals(CONTENT_TYPE__AUTO)) {
				// A type-128 stream's bytes are taken as headers and body together, so neither the
				// caller's Content-Type nor a derived one is added here.
				if (stream.getType() == 128) {
					request.setHeadersPlusBody(stream.byteValue());

				} else if (stream.getType() == 8) {
					// The cast shows that a type-8 stream is a StreamDataParameterList, whose
					// entries become a single-part form body.
					FormHelper fh = getFormHelper((StreamDataParameterList)stream, encoding);
					FormHelper.PostFormData fd = fh.getFormDataForSinglePartPost();
					// The caller's headers are appended to the request at the end. Removing their
					// Content-Type here leaves the form's own header as the one that is sent. This
					// changes the caller's headers object.
					HttpHeader contentType = getHttpHeader(headers, "Content-Type");
					if (contentType != null) {
						//safe removing for multi-part POST.
						headers.removeHeader(contentType.getName());
					}
					request.setHeaders(fd.headers);
					request.setBody(fd.body);

				} else {
					// A caller-supplied Content-Type takes precedence. Only when it is absent is
					// one derived from the stream through MIMEConverter.
					if (getHttpHeader(headers, "Content-Type") == null) {
						//derive the content type from the input stream when no header is given
						String value;
						MIMEConverter mc = new MIMEConverter(StreamDataMIME.TYPE_HTTP);
						value = mc.getContentType(stream);
						request.getHeaders().addHeader(new HttpHeader("Content-Type", value));
					}
					request.setBody(stream.byteValue());
				}
			
			} else { 
				// Non-parameter streams still get a FormHelper, built from null, so that
				// attachments alone can make up the multipart body.
				FormHelper fh = null;
				if (stream.getType() == 8) {
					fh = getFormHelper((StreamDataParameterList)stream, encoding);
				} else {
					fh = getFormHelper(null, encoding);
				}
				for (int i = 0, fieldCount = _AttachmentsProp.getFieldCount(); i < fieldCount; i++) {
					RestAttachmentCategoryProperty.AttachementField field = _AttachmentsProp.getField(i);
					try {
						// Each attachment's path is resolved by getFile. A missing file becomes an
						// IOException carrying the upload-path message, and a path the resolver
						// rejects becomes an IOException with its message.
						File file = getFile(context, field.getFilePath());
						fh.addAttachment(field.getName(), field.getFileName(), file);
					} catch (NoSuchFileException e) {
						throw new IOException(getMessage(MSG_UPLOAD_FILE_PATH_FAILD, e.getMessage()), e);
					} catch (PropertyException e) {
						throw new IOException(e.getMessage(), e);
					}
				}
				FormHelper.PostFormData fd = fh
						.getFormDataForMultipartPostWithAttachments();
				HttpHeader contentType = getHttpHeader(headers, "Content-Type");
				if (contentType != null) {
					//remove here cause multi-part header cleared and all headers will be recreated.
					headers.removeHeader(contentType.getName());
				}
				request.setHeaders(fd.headers);
				request.setBody(fd.body);
			}
		}

		// Connection: close is added for HTTP/1.1 only.
		if (httpVersion == HttpVersion.HTTP_11) {
			request.getHeaders().addHeader(new HttpHeader("Connection", "close"));
		}

		request.setHttpVersion(httpVersion);
		// Caller headers are appended after the body headers are set, which is why a conflicting
		// Content-Type was removed above.
		request.appendHeaders(headers);
		request.setFollowsRedirects(followRedirects);
		// The retry count is set to zero.
		request.setApacheRetryCount(0);

		request.setStoreSendHeaders(_bStoreSendHeaders);
		
		HttpLogger log = null;
		if (context.isDebugInfoEnabled()) {
			log = new Logger(context);
		}

		// The request is recorded under a TestContext so that pluginCall can report its request
		// line and MIME body through getTestRequest.
		if (context instanceof TestContext) {
			_testRequest = request;
		}

		HttpResponse res = client.execute(request, log);
		// Send headers are read only after execute, since the request records them during sending.
		if (_bStoreSendHeaders) {
			_sendHeaders = request.getSendHeaders();
		}
		return res;
	}

	private HttpRequest _testRequest = null;
	public HttpRequest getTestRequest() {
		return _testRequest;
	}
	
	/**
	 * Under a TestContext the path is used as given. Otherwise _homeMode resolves it, applying the
	 * AllowAbsolute and AllowUpDir flags that init copied.
	 */
	private File getFile(ExecuteContext context ,String filePath) throws PropertyException {
		if (context instanceof TestContext) {
			return new File(filePath);
		} else {
			return _homeMode.getFile(context, filePath);
		}
	}

	private static final String MSG_UPLOAD_FILE_PATH_FAILD = "3";
	/**
	 * JSON conversion happens only when the output factory is type 256, which is cast to
	 * StreamFactoryXML, and the trimmed body starts with '{'. Every other case, and any encoding
	 * or JSON parse error, ends in the superclass conversion.
	 */
	@Override
	protected StreamDataObject createOutputStream(Part part)
			throws FlowException {
		StreamFactory factory = getOutputConnector().getStreamFactory();
		if (factory.getType() == 256) {
			try {
				// With no charset on the part, utf-8 is used to decode the body.
				String charset = getCharset(part);
				if (charset == null) {
					charset = "utf-8";
				}

				String body = new String(part.getBody().toByteArray(), charset)
						.trim();
				if (body.length() > 0 && body.charAt(0) == '{') {
					JSONObject obj = new JSONObject(body);
					// The converter type is compared ignoring case. With org.json, XML.toString
					// wraps the whole object in a json element.
					if (_jsonConverterTypeProp.strValue()
							.equalsIgnoreCase(JSON_CONVERTER_TYPE_ORGJSON)) {
						return ((StreamFactoryXML) factory)
								.create(XML.toString(obj, "json"));
					}
					if (_jsonConverterTypeProp.strValue()
							.equalsIgnoreCase(JSON_CONVERTER_TYPE_COMPONENT)) {
						try {
							// A single key becomes the root element. For example, {"a":1,"b":2}
							// becomes {"json":{"a":1,"b":2}}, while {"a":{"x":1}} keeps "a" as
							// root. A single key holding an array of other than one item would
							// need other than one root, so it is wrapped too.
							String[] names = JSONObject.getNames(obj);
							// An empty object has length 0, so the condition is true before
							// names[0] is read, and it is wrapped.
							if (obj.length() != 1 || (obj.get(names[0]) instanceof JSONArray
									&& obj.getJSONArray(names[0]).length() != 1)) {
								//wrap an object without a single root in a "json" root
								obj = new JSONObject().put("json", obj);
							}
							// If JsonUtil cannot convert, the JsonConvertException is dropped and
							// the superclass conversion below is used. A converter type matching
							// neither constant also ends there.
							return JsonUtil.convertJsonToStream(obj, factory);
						} catch (JsonConvertException ignore) {
							//convert error, fall back to the default conversion
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
			} catch (JSONException e) {
			}
		}
		return super.createOutputStream(part);
	}

    /**
     * Requests that name a method go to the registered receiver. Any other request is a test run
     * on a new component, so this instance's settings are never used or changed.
     */
    public PluginResponse pluginCall(TestContext context, PluginRequest request)
            throws FlowException {
        // the plugin's RestSender names the receiver's method (executeTest, getOpenApiOptions, ...)
        if (request.getParamString("method.name") != null) {
            return super.pluginCall(context, request);
        }
        // Storing send headers is switched on so that the Request element can be filled from
        // getSendHeaders.
        RestComponent component = new RestComponent();
        component.setStoreSendHeaders(true);
        boolean bParameterList = false;
        String body = "";
        String contentType = CONTENT_TYPE__AUTO;
        // Body and ParameterList are control keys. A plain name sets a value or connection
        // property. A name with a dot addresses an entry of a category property.
        for (Iterator<String> it = request.getParams().keySet().iterator(); it
                .hasNext();) {
            String name = it.next();
            Value value = request.getParams().getValue(name);

            if (INPUT_STREAM_ADD_TYPE_BODY.equals(name)) {
                body = value.strValue();
            } else if ("ParameterList".equals(name)) {
                bParameterList = value.booleanValue();
            } else {
                int idx = name.indexOf(".");
                if (idx == -1) {
                    // Names that match no ValueProperty or ConnectionProperty are skipped without
                    // error.
                    Property prop = component.getProperty(name);
                    if (prop instanceof ValueProperty pro) {
                        pro.setString(value.strValue());
                        //remember the content type to decide how the body is parsed
                        if (name.equals("ContentType")) {
                            contentType = value.strValue();
                        }
                    } else if (prop instanceof ConnectionProperty pro) {
                        pro.setValue(value.strValue());
                    }
                } else {
                    // The split is at the first dot, so Attachments.a.b gives property Attachments
                    // and key a.b.
                    String key = name.substring(idx + 1);
                    name = name.substring(0, idx);
                    Property property = component.getProperty(name);
                    if (property instanceof SimpleCategoryProperty prop) {
                        prop.getVariables().putValue(key, value);
                    } else {
                        // Any dotted property that is not a SimpleCategoryProperty is cast to
                        // RestAttachmentCategoryProperty.
                        RestAttachmentCategoryProperty attachmentProp = (RestAttachmentCategoryProperty) property;
                        attachmentProp.addField(key, value);
                    }
                }
            }
        }

        // For a parameter list the Content-Type header is forced to form-urlencoded.
        if (bParameterList) {
            SimpleCategoryProperty requestHeadersProp = (SimpleCategoryProperty) component
                    .getProperty("RequestHeaders");

            // An existing key matching Content-Type in any case is reused, so putValue replaces it
            // instead of adding a second one. For example, an existing content-type entry is
            // overwritten under that spelling.
            String contentTypeKey = "Content-Type";
            for (Iterator<String> it = requestHeadersProp.keySet().iterator(); it
                    .hasNext();) {
                String name = it.next();
                if (name.equalsIgnoreCase(contentTypeKey)) {
                    contentTypeKey = name;
                    break;
                }
            }

            requestHeadersProp.getVariables().putValue(contentTypeKey,
                    new Value("application/x-www-form-urlencoded"));
        }

        //build the input stream from the body text
        Object stream = null;

        // The checks run in order: a body starting with '<' becomes XML even when the content type
        // is multipart. A failed XML parse leaves stream null, so the plain-text fallback below
        // takes the body.
        if (body.length() > 0 && body.charAt(0) == '<') {
            try {
                Document doc = DOMUtil.newInstance()
                        .parse(new StringReader(body));
                StreamFactoryXML factory = (StreamFactoryXML) StreamFactory
                        .getInstance(256);
                factory.addProperty("Encoding", "utf-8");
                stream = factory.create(doc);
            } catch (CompileException e) {
            } catch (ProcessorException e) {
            } catch (IOException e) {
            }
        } else if (body.length() > 0
                && contentType.equals(CONTENT_TYPE_MULTIPART)) {
            // For multipart, the body is read as URL-encoded pairs into a parameter list, which
            // the non-auto path of doExecute turns into form fields.
            VariableList vlist = new VariableList();
            ParameterParser parser = new ParameterParser();
            Map<String, String> paramMap = parser.getParams(body);
            paramMap.forEach((paramName, paramValue) -> {
                vlist.putValue(paramName, new Value(paramValue));
            });
            StreamDataParameterList list = new StreamDataParameterList(vlist);
            stream = list;
        } else if (body.length() > 0 && body.charAt(0) == '{') {
            // A body starting with '{' is wrapped by the type-512 text factory without an explicit
            // encoding.
            StreamFactoryText factory = (StreamFactoryText) StreamFactory
                    .getInstance(512);
            stream = factory.create(body);
        }

        // The fallback covers an empty body, other text and failed XML parses, using the type-2
        // text factory with utf-8.
        if (stream == null) {
            StreamFactoryText factory = (StreamFactoryText) StreamFactory
                    .getInstance(2);
            try {
                factory.addProperty("Encoding", "utf-8");
            } catch (CompileException e) {
            }
            stream = factory.create(body);
        }

        // The report's root holds, in order: Request (only when send headers exist), Status,
        // ContentType of the response, Response, RequestLine, ContentType of the request and
        // RequestMime. The two ContentType elements share a name and differ only by position.
        Document doc = DOMUtil.newInstance().createDocument();
        try {
            // HTTP client or IO failures below are rethrown as FlowException. Other elements
            // appended before a failure are discarded with doc.
            HttpExecuteInfo info = component.getExecuteInfo(context);
            HttpResponse res = component.doExecute(info, context, (StreamDataObject)stream);

            Element eleRoot = doc.createElementNS(null, "root");
            doc.appendChild(eleRoot);

            String requestHeader = component.getSendHeaders();
            if (requestHeader != null) {
                Element eleRequest = doc.createElementNS(null, "Request");
                DOMUtil.setChildText(eleRequest, requestHeader);
                eleRoot.appendChild(eleRequest);
            }

            String status = res.getStatusLine();
            if (status != null) {
                Element eleStatus = doc.createElementNS(null, "Status");
                DOMUtil.setChildText(eleStatus, status);
                eleRoot.appendChild(eleStatus);
            }

            Part part = createPart(res);
            
            Pair ct = part.getContentType();
            if (ct != null) {
                Element eleStatus = doc.createElementNS(null, "ContentType");
                DOMUtil.setChildText(eleStatus,
                        ct.first + "/" + ct.second);
                eleRoot.appendChild(eleStatus);
            }

            Element eleResponse = doc.createElementNS(null, "Response");
            DOMUtil.setChildText(eleResponse, (new StreamDataMIME(part)).strValue());
            eleRoot.appendChild(eleResponse);

            // This expects the request to have been recorded by doExecute under the TestContext,
            // since getMethod is called on it directly.
            HttpRequest httpRequest = component.getTestRequest();
            Element eleRequestLine = doc.createElementNS(null, "RequestLine");
            DOMUtil.setChildText(eleRequestLine, httpRequest.getMethod() + " " +
                    httpRequest.getUri() + " " + httpRequest.getHttpVersion());
            eleRoot.appendChild(eleRequestLine);

            Part requestPart = createPart(httpRequest);
            //再生時にContent/Typeは参照されないので、NO REMOVEでよいが文字化け偏重のため
            // いったん削除とする
            for (int i = 0, partCount = requestPart.getPartCount(); i < partCount; i++) {
                Part p = requestPart.getPart(i);
                if (!isAttachmentPart(p)) {
                    p.removeField("content-type");
                }
            }
            ct = requestPart.getContentType();
            if (ct != null) {
                Element eleStatus = doc.createElementNS(null, "ContentType");
                DOMUtil.setChildText(eleStatus,
                        ct.first + "/" + ct.second);
                eleRoot.appendChild(eleStatus);
            }
            Element eleRequest = doc.createElementNS(null, "RequestMime");
            StreamDataMIME mime = new StreamDataMIME(requestPart);
            // The request MIME is Base64 encoded so that binary attachment bytes survive as
            // element text.
            DOMUtil.setChildText(eleRequest, new String(Base64.encode(mime.byteValue())));
            eleRoot.appendChild(eleRequest);
        } catch (HttpClientException e) {
            throw new FlowException(e);
        } catch (IOException e) {
            throw new FlowException(e);
        }

        return new PluginResponse(doc);
    }
    
    /**
     * Returns true only when the part has a Content-Disposition field that carries a filename
     * parameter. The BooleanHolder is reused to report first whether the field exists, then
     * whether the parameter does.
     */
    private boolean isAttachmentPart(Part part) {
        ContentDispositionParser cdp = new ContentDispositionParser();
        BooleanHolder bExist = new BooleanHolder(false);
        part.getField("content-disposition", cdp, bExist);
        if (bExist.b) {
            cdp.getParameter("filename", bExist);
            return bExist.b;
        }
        return false;
    }

    /**
     * Subclassing the request class gives access to its URL-encoded parameter parsing and
     * _parameters list.
     */
    class ParameterParser extends com.pelvonia.asteria.net.http.HttpRequest {
        // parses a URL-encoded parameter string into name/value pairs
        Map<String, String> getParams(String encordedString) {
            Map<String, String> map = new HashMap<>();
            // _parameters is reset before each parse so that results from an earlier call do not
            // carry over.
            _parameters = new ArrayList<>();
            parseParametersURLEncoded(encordedString);
            Iterator<Request.ParameterNameValue> it = this._parameters.iterator();
            while (it.hasNext()) {
                Request.ParameterNameValue p = it.next();
                // Names and values are decoded as utf-8. Only the first value of each entry is
                // read, and a repeated name keeps the last one put into the map.
                String name = p.getName("utf-8");
                String value = p.getValue(0, "utf-8");
                map.put(name, value);
            }
            return map;
        }
    }
}
