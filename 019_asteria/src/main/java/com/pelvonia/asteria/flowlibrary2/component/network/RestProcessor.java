/*
 * Backs design-time and test requests for a REST flow component. doExecuteTest loads a
 * RestComponent from the request parameters, picks a body stream type from the body text, sends
 * one HTTP call and reports the request and response as an XML document. getOpenApiOptions and
 * getOpenApiSchemas read an OpenAPI file from the project home. The options call lists servers,
 * paths, methods and content types; the schemas call describes one chosen operation's parameters,
 * headers and bodies, writing .fft table files for structured bodies. parseOpenApiSpec stores the
 * TestContext in _testContext, and writeSchemaFile reads it later, so schema export works only
 * after a spec has been parsed on this instance.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.plugincall.Processor;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.net.http.Request;
import com.pelvonia.asteria.usutils.Base64;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.imime.BooleanHolder;
import com.pelvonia.imime.ContentDispositionParser;
import com.pelvonia.imime.Pair;
import com.pelvonia.imime.Part;
import com.pelvonia.ipex.stream.OutputStreamByStream;

import io.swagger.parser.OpenAPIParser;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.servers.ServerVariable;
import io.swagger.v3.oas.models.servers.ServerVariables;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A Processor whose process returns null and whose terminate does nothing; its work is done by the
 * protected test and OpenAPI helper methods below.
 */
public class RestProcessor implements Processor {

    /**
     * Request header names that get type STRING whatever their schema says; List.contains matches
     * case-sensitively, so a parameter named "content-type" falls through to schema-based typing.
     */
    private static final List<String> STRING_REQUEST_HEADER = new ArrayList<>(Arrays.asList("Content-Type", "Accept", "Authorization"));
    /**
     * Response header names forced to STRING, matched case-sensitively in the same way as the
     * request list.
     */
    private static final List<String> STRING_RESPONSE_HEADER = new ArrayList<>(Arrays.asList("Content-Type"));

    /**
     * Set by parseOpenApiSpec and read by writeSchemaFile to find the project home directory; it
     * stays null until a spec has been parsed and is overwritten by each later parse on the same
     * instance.
     */
    private TestContext _testContext = null;

    @Override
    public PluginResponse process() throws Exception {
        return null;
    }

    @Override
    public void terminate() {

    }


    /**
     * Sends one test call and returns a document shaped as root with Request, Status, ContentType,
     * Response, RequestLine, a second ContentType and RequestMime children. Some of these are left
     * out when their value is null. Parameters either set component properties or feed the body;
     * the body text chooses the stream type.
     */
    protected Document doExecuteTest(PluginRequest request, TestContext context) throws FlowException {

        RestComponent component = new RestComponent();
        // Keeps the headers actually sent so getSendHeaders can fill the Request element after the
        // call.
        component.setStoreSendHeaders(true);
        boolean bParameterList = false;
        String body = "";
        // Each request parameter is either a special key (Body, ParameterList), a plain property
        // name, or "Category.key" for an entry inside a category property.
        Iterator<String> it = request.getParams().keySet().iterator();
        String contentType = "auto";
        while (it.hasNext()) {
            String name = it.next();
            Value value = request.getParams().getValue(name);
            // The body is not a component property; it is kept here and turned into a stream after
            // all properties are set.
            if ("Body".equals(name)) {
                body = value.strValue();
                continue;
            }
            // When true, the Content-Type header is forced to form-urlencoded after the loop,
            // overriding any value set through RequestHeaders.
            if ("ParameterList".equals(name)) {
                bParameterList = value.booleanValue();
                continue;
            }
            // Names without a dot go straight to a property; names with a dot address an entry
            // inside a category property.
            int idx = name.indexOf(".");
            if (idx == -1) {
                Property prop = component.getProperty(name);
                if (prop instanceof ValueProperty) {
                    ((ValueProperty) prop).setString(value.strValue());
                    // Only the exact value "multipart" changes body handling below; the default
                    // "auto" and any other value leave the choice to the body's first character.
                    if (name.equals("ContentType")) {
                        contentType = value.strValue();
                    }
                } else if (prop instanceof ConnectionProperty) {
                    ((ConnectionProperty) prop).setValue(value.strValue());
                }
            } else {
                // Splits at the first dot, so "RequestHeaders.Accept" gives property
                // RequestHeaders and key Accept, and "A.b.c" gives property A and key "b.c".
                String key = name.substring(idx + 1);
                name = name.substring(0, idx);
                Property property = component.getProperty(name);
                // Unknown property names are ignored without error.
                if (property != null) {
                    if (property instanceof SimpleCategoryProperty) {
                        SimpleCategoryProperty prop = (SimpleCategoryProperty) property;
                        prop.getVariables().putValue(key, value);
                    } else {
                        // Any category that is not a SimpleCategoryProperty is handled as an
                        // attachment category, with the value added as a field.
                        RestAttachmentCategoryProperty attachmentProp = (RestAttachmentCategoryProperty) property;
                        attachmentProp.addField(key, value);
                    }
                }
            }
        }

        // Runs after the loop so it wins over a Content-Type set through a RequestHeaders.*
        // parameter.
        if (bParameterList) {
            SimpleCategoryProperty requestHeadersProp = (SimpleCategoryProperty) component.getProperty("RequestHeaders");
            String contentTypeKey = "Content-Type";
            // Looks up an existing key case-insensitively and reuses its spelling. An existing
            // "content-type" is overwritten instead of a second header being added beside it.
            for (Iterator<String> iterator = requestHeadersProp.keySet().iterator(); iterator.hasNext(); ) {
                String name = iterator.next();
                if (name.equalsIgnoreCase(contentTypeKey)) {
                    contentTypeKey = name;
                    break;
                }
            }
            requestHeadersProp.getVariables().putValue(contentTypeKey, new Value("application/x-www-form-urlencoded"));
        }

        // Order of choice: a body starting with '<' is parsed as XML, the multipart setting
        // triggers URL-encoded parsing, a leading '{' selects the JSON text factory, and anything
        // else falls back to plain text.
        StreamDataObject stream = null;
        // The check looks only at the first character; leading whitespace sends an XML or JSON
        // body to the fallback branch.
        if (body.length() > 0 && body.charAt(0) == '<') {
            try {
                Document doc = DOMUtil.newInstance().parse(new StringReader(body));
                // 256 is the same code addSchema assigns to XML content types, and the result is
                // cast to the XML factory.
                StreamFactoryXML factory = (StreamFactoryXML) StreamFactory.getInstance(256);
                factory.addProperty("Encoding", "utf-8");
                // If parsing or the factory fails, the exception is swallowed and stream stays
                // null, so the text fallback below sends the raw body.
                stream = factory.create(doc);
            } catch (CompileException e) {
            } catch (ProcessorException e) {
            } catch (IOException e) {
            }
        } else if (body.length() > 0 && contentType.equals("multipart")) {
            // The body is read as name=value pairs joined by '&'. For example "a=1&b=2" gives
            // parameters a=1 and b=2; a repeated name keeps only its last value, because getParams
            // fills a map.
            VariableList vlist = new VariableList();
            ParameterParser parser = new ParameterParser();
            Map<String, String> paramMap = parser.getParams(body);
            paramMap.forEach((paramName, paramValue) -> vlist.putValue(paramName, new Value(paramValue)));

            StreamDataParameterList list = new StreamDataParameterList(vlist);
            stream = list;
        } else if (body.length() > 0 && body.charAt(0) == '{') {
            // 512 is the code addSchema uses for application/json.
            StreamFactoryText factory = (StreamFactoryText) StreamFactory.getInstance(512);
            stream = factory.create(body);
        }
        // Also reached for an empty body and for XML that failed to parse, so a stream is always
        // supplied to doExecute.
        if (stream == null) {
            StreamFactoryText factory = (StreamFactoryText) StreamFactory.getInstance(2);
            try {
                factory.addProperty("Encoding", "utf-8");
            } catch (CompileException e) {
            }
            stream = factory.create(body);
        }

        Document doc = DOMUtil.newInstance().createDocument();
        try {
            // Execute info is built from the component properties set above; doExecute then sends
            // the request with the chosen body stream.
            HTTPClientComponent.HttpExecuteInfo info = component.getExecuteInfo(context);
            HttpResponse res = component.doExecute(info, context, stream);
            Element root = doc.createElementNS(null, "root");
            doc.appendChild(root);
            // Available because setStoreSendHeaders(true) was called before the call.
            String str = component.getSendHeaders();
            if (str != null) {
                Element elRequest = doc.createElementNS(null, "Request");
                DOMUtil.setChildText(elRequest, str);
                root.appendChild(elRequest);
            }
            str = res.getStatusLine();
            if (str != null) {
                Element elStatus = doc.createElementNS(null, "Status");
                DOMUtil.setChildText(elStatus, str);
                root.appendChild(elStatus);
            }
            // The response is wrapped as a MIME part to read its content type and to render its
            // body through StreamDataMIME.
            Part part = RestComponent.createPart(res);
            Pair ct = part.getContentType();
            if (ct != null) {
                Element elContentType = doc.createElementNS(null, "ContentType");
                // Written as type/subtype, for example "application/json", without parameters such
                // as charset.
                DOMUtil.setChildText(elContentType, ct.first + "/" + ct.second);
                root.appendChild(elContentType);
            }
            Element elResponse = doc.createElementNS(null, "Response");
            DOMUtil.setChildText(elResponse, new StreamDataMIME(part).strValue());
            root.appendChild(elResponse);

            // The request as actually sent, used to rebuild the request line and its MIME form.
            HttpRequest httpRequest = component.getTestRequest();
            Element elRequestLine = doc.createElementNS(null, "RequestLine");
            DOMUtil.setChildText(elRequestLine,
                    httpRequest.getMethod() + " " + httpRequest.getUri() + " " + httpRequest.getHttpVersion());
            root.appendChild(elRequestLine);
            // The request is rebuilt as a MIME part so its child parts can be inspected and
            // serialized.
            Part requestPart = RestComponent.createPart(httpRequest);
            int partCount = requestPart.getPartCount();
            // Removes content-type from every child part that is not a file attachment; parts
            // whose content-disposition carries a filename keep their content type.
            for (int i = 0; i < partCount; i++) {
                Part childPart = requestPart.getPart(i);
                if (!isAttachmentPart(childPart)) {
                    childPart.removeField("content-type");
                }
            }

            // Added after the response ContentType, so a document can hold two ContentType
            // elements: response first, request second.
            ct = requestPart.getContentType();
            if (ct != null) {
                Element elContentType = doc.createElementNS(null, "ContentType");
                DOMUtil.setChildText(elContentType, ct.first + "/" + ct.second);
                root.appendChild(elContentType);
            }

            Element elRequest = doc.createElementNS(null, "RequestMime");
            StreamDataMIME mime = new StreamDataMIME(requestPart);
            // The request MIME bytes are Base64 encoded so binary content fits in an XML text
            // node.
            DOMUtil.setChildText(elRequest, new String(Base64.encode(mime.byteValue())));
            root.appendChild(elRequest);

            return doc;
        } catch (HttpClientException e) {
            throw new FlowException(e);
        } catch (IOException e) {
            throw new FlowException(e);
        }
    }

    /**
     * A part counts as an attachment only if it has a content-disposition field and that field has
     * a filename parameter.
     */
    private boolean isAttachmentPart(Part part) {
        ContentDispositionParser cdp = new ContentDispositionParser();
        BooleanHolder bExist = new BooleanHolder(false);
        // bExist is set by getField to show whether the header is present; cdp receives the parsed
        // disposition.
        part.getField("content-disposition", cdp, bExist);
        if (bExist.b) {
            // Reuses the same holder, this time to show whether the filename parameter exists.
            cdp.getParameter("filename", bExist);
            return bExist.b;
        }
        return false;
    }

    /**
     * Returns the overview document built by getOptions for the file named in the "filename"
     * parameter.
     */
    protected Document getOpenApiOptions(PluginRequest request, TestContext context) throws FlowException {
        return parseOpenApiSpec(request, context, true);
    }

    /**
     * Returns the schema document built by getSchemas for the operation chosen in the request
     * parameters.
     */
    protected Document getOpenApiSchemas(PluginRequest request, TestContext context) throws FlowException {
        return parseOpenApiSpec(request, context, false);
    }

    /**
     * Shared entry for both OpenAPI requests: resolves the file under the project home, parses it,
     * rejects any parser message, then builds the options or schemas document.
     */
    private Document parseOpenApiSpec(PluginRequest request, TestContext context, boolean getOpenApiOptions) throws FlowException {
        try {
            // Must be stored before getSchemas runs, because writeSchemaFile reads the home
            // directory through it.
            _testContext = context;
            String filename = request.getParamString("filename");
            File home = new File(context.getProjectOwner().getCanonicalHomeDirectory());
            File target = new File(home, filename);
            // Compares canonical paths, so a name such as "../spec.yaml" that resolves outside the
            // home directory is rejected with FlowException.
            if (!target.getCanonicalFile().toPath().startsWith(home.getCanonicalFile().toPath())) {
                throw new FlowException("Invalid file name: " + filename);
            }
            ParseOptions parseOptions = new ParseOptions();
            // Full resolution inlines $ref references, so the schema walk below sees property
            // schemas directly rather than references.
            parseOptions.setResolve(true);
            parseOptions.setResolveFully(true);
            SwaggerParseResult result = new OpenAPIParser().readLocation(target.getAbsolutePath(), null, parseOptions);
            OpenAPI openAPI = result.getOpenAPI();
            List<String> errorMessages = result.getMessages();
            // Any parser message aborts the request, and all messages are listed one per line in
            // the exception text.
            if (errorMessages != null && !errorMessages.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                builder.append("Validation errors occurred when parsing OpenApi document:\n");
                for (String msg : errorMessages) {
                    builder.append(String.format("- %s\n", msg));
                }
                throw new FlowException(builder.toString());
            }
            if (openAPI == null) {
                throw new FlowException("No OpenApi specification found.");
            }
            if (getOpenApiOptions) {
                return getOptions(openAPI);
            } else {
                return getSchemas(openAPI, request);
            }
        } catch (IOException e) {
            throw new FlowException(e);
        }
    }

    /**
     * Builds root/servers/server plus root/paths/path/httpMethod with bodyContentType and
     * resContentType children, giving the choices a caller needs before asking for schemas.
     */
    protected Document getOptions(OpenAPI openAPI) {
        RestPropertiesWriter docWriter = new RestPropertiesWriter();

        List<Server> servers = openAPI.getServers();
        if (servers != null) {
            docWriter.writeServerList(servers);
        }

        io.swagger.v3.oas.models.Paths paths = openAPI.getPaths();
        if (paths != null) {
            for (String path : paths.keySet()) {
                PathItem pathItem = paths.get(path);
                // addPath must run before addHttpMethod, and addHttpMethod before the content-type
                // calls, because the writer appends to its current path and method elements.
                docWriter.addPath(path);

                // Methods come from a HashMap, so their order in the document need not follow the
                // spec.
                Map<String, Operation> operationsMap = getOperations(pathItem);
                for (String httpMethod : operationsMap.keySet()) {
                    docWriter.addHttpMethod(httpMethod);

                    Operation operation = operationsMap.get(httpMethod);
                    RequestBody reqBody = operation.getRequestBody();
                    if (reqBody != null && reqBody.getContent() != null) {
                        Content bodyContent = operation.getRequestBody().getContent();
                        for (String type : bodyContent.keySet()) {
                            docWriter.addContentType(type);
                        }
                    }

                    // Only the "200" response is read; other status codes contribute no response
                    // content types.
                    ApiResponse response = operation.getResponses().get("200");
                    if (response != null && response.getContent() != null) {
                        Content respContent = response.getContent();
                        for (String type : respContent.keySet()) {
                            docWriter.addResponseContentType(type);
                        }
                    }
                }
            }
        }

        return docWriter.getDocument();
    }

    /**
     * Collects only GET, POST, PUT and DELETE, keyed by the HttpMethod enum's string form; other
     * methods on the path are left out, and callers must pass the httpMethod parameter in the same
     * form.
     */
    private Map<String, Operation> getOperations(PathItem pathItem) {
        Map<String, Operation> operationsMap = new HashMap<>();
        if (pathItem.getGet() != null) operationsMap.put(PathItem.HttpMethod.GET.toString(), pathItem.getGet());
        if (pathItem.getPost() != null) operationsMap.put(PathItem.HttpMethod.POST.toString(), pathItem.getPost());
        if (pathItem.getPut() != null) operationsMap.put(PathItem.HttpMethod.PUT.toString(), pathItem.getPut());
        if (pathItem.getDelete() != null) operationsMap.put(PathItem.HttpMethod.DELETE.toString(), pathItem.getDelete());

        return operationsMap;
    }

    /**
     * Describes one operation chosen by path, httpMethod, bodyContentType and resContentType. Each
     * choice is checked against the spec and a missing one raises FlowException; body schemas may
     * also write .fft files.
     */
    private Document getSchemas(OpenAPI openAPI, PluginRequest request) throws IOException, FlowException {
        // Get selected params
        String selPath = request.getParamString("path");
        String selHttpMethod = request.getParamString("httpMethod");
        String selResContentType = request.getParamString("resContentType");
        String selBodyContentType = request.getParamString("bodyContentType");
        boolean separateMultipartFiles = request.getParamBoolean("separateMultipartFiles");

        Paths paths = openAPI.getPaths();
        // Path, method and content-type checks each throw a distinct message, so the caller can
        // tell which choice was wrong.
        if (paths.isEmpty() || selPath == null || !paths.containsKey(selPath))
            throw new FlowException("Path not found.");

        PathItem pathItem = paths.get(selPath);
        // Parameters are keyed by name only: path-level ones go in first and an operation
        // parameter with the same name replaces them, even if it sits in a different location.
        Map<String, Parameter> paramMap = new HashMap<>();
        List<Parameter> pathParams = pathItem.getParameters();
        if (pathParams != null) pathParams.forEach(p -> paramMap.put(p.getName(), p));

        Map<String, Operation> operationsMap = getOperations(pathItem);
        if (operationsMap.isEmpty() || (selHttpMethod == null || !operationsMap.containsKey(selHttpMethod)))
            throw new FlowException("Http method not found.");

        Document doc = DOMUtil.newInstance().createDocument();
        Element root = doc.createElementNS(null, "root");
        doc.appendChild(root);

        Operation operation = operationsMap.get(selHttpMethod);

        List<Parameter> opParams = operation.getParameters();
        if (opParams != null) opParams.forEach(p -> paramMap.put(p.getName(), p));
        // The parameter section is written only when at least one parameter exists.
        if (!paramMap.isEmpty()) addParameters(paramMap.values(), doc, root);

        RequestBody reqBody = operation.getRequestBody();
        // A body is described only when the operation defines body content; a bodyContentType not
        // in that content raises FlowException.
        if (reqBody != null && reqBody.getContent() != null) {
            Content bodyContent = operation.getRequestBody().getContent();
            if (bodyContent.isEmpty() || selBodyContentType == null || !bodyContent.containsKey(selBodyContentType))
                throw new FlowException("Request content type not found.");

            MediaType mediaType = bodyContent.get(selBodyContentType);
            Element body = doc.createElementNS(null, "requestBody");
            root.appendChild(body);
            addSchema(selBodyContentType, mediaType, doc, body, separateMultipartFiles);
        }

        // Only the "200" response supplies response headers and the response schema.
        ApiResponse response = operation.getResponses().get("200");
        if (response != null) {
            Map<String, Header> headers = response.getHeaders();
            if (headers != null && !headers.isEmpty()) addResponseHeaders(headers, doc, root);

            if (response.getContent() != null) {
                Element resp = doc.createElementNS(null, "response");
                // The response element is added before the content type is checked; on failure the
                // exception discards the whole document.
                root.appendChild(resp);

                Content respContent = response.getContent();
                if (respContent.isEmpty() || selResContentType == null || !respContent.containsKey(selResContentType))
                    throw new FlowException("Response content type not found.");

                MediaType mediaType = respContent.get(selResContentType);
                // Multipart files are never split out of response schemas.
                addSchema(selResContentType, mediaType, doc, resp, false);
            }
        }
        return doc;
    }

    /**
     * Always adds urlParam, requestHeader and cookies containers, even if some stay empty. Only
     * parameters located in query, header or cookie are placed in them; any other location gets a
     * field element that is never attached.
     */
    private void addParameters(Collection<Parameter> parameters, Document doc, Element root) {
        Element urlParams = doc.createElementNS(null, "urlParam");
        root.appendChild(urlParams);
        Element requestHeader = doc.createElementNS(null, "requestHeader");
        root.appendChild(requestHeader);
        Element cookies = doc.createElementNS(null, "cookies");
        root.appendChild(cookies);

        for (Parameter parameter : parameters) {
            String paramName = parameter.getName();
            boolean isHeader = parameter.getIn().equals("header");

            Element paramElement = doc.createElementNS(null, "field");
            paramElement.setAttribute("name", paramName);
            // Content-Type, Accept and Authorization header parameters are fixed to STRING without
            // reading their schema.
            if (isHeader && STRING_REQUEST_HEADER.contains(paramName)) {
                paramElement.setAttribute("type", FieldType.STRING.toString());
            } else {
                // Uses stream code 8, which is not nested, so formats such as binary or date-time
                // apply and object schemas yield STRING with no children.
                SchemaProperty field = getField(parameter.getName(), parameter.getSchema(), 8);
                paramElement.setAttribute("type", field._type.toString());
            }

            if (parameter.getIn().equals("query")) urlParams.appendChild(paramElement);
            else if (parameter.getIn().equals("header")) requestHeader.appendChild(paramElement);
            else if (parameter.getIn().equals("cookie")) cookies.appendChild(paramElement);
        }
    }

    /**
     * Writes one field per header of the 200 response under a responseHeader element, with a type
     * from its schema or STRING for Content-Type.
     */
    private void addResponseHeaders(Map<String, Header> headers, Document doc, Element root) {
        Element urlParams = doc.createElementNS(null, "responseHeader");
        root.appendChild(urlParams);

        for (String header : headers.keySet()) {
            Element headerElement = doc.createElementNS(null, "field");
            headerElement.setAttribute("name", header);
            if (STRING_RESPONSE_HEADER.contains(header)) {
                headerElement.setAttribute("type", FieldType.STRING.toString());
            } else {
                // Typed the same way as parameters, with stream code 8 so format-based types
                // apply.
                SchemaProperty field = getField(header, headers.get(header).getSchema(), 8);
                headerElement.setAttribute("type", field._type.toString());
            }
            urlParams.appendChild(headerElement);
        }
    }

    /**
     * Maps the lowercased content type to a stream code, writes the code's name, and for
     * structured types also writes an .fft definition and, for multipart, a list of file fields.
     * Specific prefixes are tested before general ones: "application/xml" gets 256 rather than the
     * generic application code 1, and "Application/JSON; charset=utf-8" gets 512.
     */
    private void addSchema(String contentType, MediaType mediaType, Document doc, Element parent, boolean separateMultipart) throws IOException {
        contentType = contentType.toLowerCase();
        int streamType;
        boolean writeStreamDefinition = false;
        if (contentType.startsWith("text/xml")
                || contentType.startsWith("application/xml")) {
            streamType = 256;
            writeStreamDefinition = true;
        } else if (contentType.startsWith("application/json")) {
            streamType = 512;
            writeStreamDefinition = true;
        } else if (contentType.startsWith("text/csv")) {
            streamType = 32;
            writeStreamDefinition = true;
        } else if (contentType.startsWith("application/x-www-form-urlencoded")
                || contentType.startsWith("multipart/")) {
            streamType = 8;
            writeStreamDefinition = true;
        } else if (contentType.startsWith("text/html")) {
            streamType = 4;
        } else if (contentType.startsWith("text/")) {
            streamType = 2;
        } else if (contentType.startsWith("application/")) {
            streamType = 1;
        } else {
            streamType = 128;
        }
        // The streamType element is written for every content type, including types with no
        // definition file.
        Element streamTypeElement = doc.createElementNS(null, "streamType");
        DOMUtil.setChildText(streamTypeElement, StreamType.toString(streamType));
        parent.appendChild(streamTypeElement);
        // Only XML, JSON, CSV, form and multipart content get field definitions; other content
        // gets just the stream type.
        if (writeStreamDefinition) {
            Schema<?> bodySchema = mediaType.getSchema();
            if (bodySchema != null) {
                List<SchemaProperty> fields = new ArrayList<>();
                List<SchemaProperty> multipartFiles = new ArrayList<>();
                boolean multipart = contentType.startsWith("multipart/");
                // XML and JSON keep nesting: the whole body schema becomes one tree named "root".
                if (streamType == 512 || streamType == 256) {
                    fields.add(getField("root", bodySchema, streamType));
                } else {
                    // Flat formats take only top-level properties; nested objects among them
                    // become plain STRING fields.
                    Map<String, Schema> properties = bodySchema.getProperties();
                    if (properties != null) {
                        for (Map.Entry<String, Schema> prop : properties.entrySet()) {
                            SchemaProperty field = getField(prop.getKey(), prop.getValue(), streamType);
                            // With separateMultipart set, binary multipart fields are listed apart
                            // instead of going into the table. For example, properties meta
                            // (string) and file (string, binary) give a table with meta and a
                            // multipartFiles entry for file.
                            if (multipart && separateMultipart && field._type == FieldType.BINARY) {
                                multipartFiles.add(field);
                            } else {
                                fields.add(field);
                            }
                        }
                    }
                }

                // No .fft file is written when every field was moved to the multipart list or the
                // schema had no properties.
                if (!fields.isEmpty()) {
                    String fftFilename = writeSchemaFile(fields, streamType);
                    Element streamDefElement = doc.createElementNS(null, "streamDefFile");
                    DOMUtil.setChildText(streamDefElement, fftFilename);
                    parent.appendChild(streamDefElement);
                }

                if (multipart && !multipartFiles.isEmpty()) {
                    Element multipartElement = doc.createElementNS(null, "multipartFiles");
                    parent.appendChild(multipartElement);

                    for (SchemaProperty binaryParam : multipartFiles) {
                        Element binParamElement = doc.createElementNS(null, "field");
                        binParamElement.setAttribute("name", binaryParam._name);
                        multipartElement.appendChild(binParamElement);
                    }
                }
            }
        }
    }

    /**
     * Writes a Table document with one Row per field into a new temp file in the project home and
     * returns the file's path relative to that home.
     */
    private String writeSchemaFile(List<SchemaProperty> fields, int streamType) throws IOException {
        Document docFft = DOMUtil.newInstance().createDocument();
        Element table = docFft.createElementNS(null, "Table");
        docFft.appendChild(table);
        // The table's type attribute carries the stream type name, the same value addSchema writes
        // in streamType.
        table.setAttribute("type", StreamType.toString(streamType));

        boolean isXml = (256 == streamType);
        boolean isJson = (512 == streamType);

        for (SchemaProperty field : fields) {
            addField(field, docFft, table, 0, isXml, isJson);
        }

        // Relies on _testContext having been set by parseOpenApiSpec.
        File home = new File(_testContext.getProjectOwner().getCanonicalHomeDirectory());
        // createTempFile adds a unique middle part, so repeated exports never overwrite earlier
        // .fft files.
        File fftFile = File.createTempFile(".openApiDef", ".fft", home);

        try (FileOutputStream fos = new FileOutputStream(fftFile)) {
            XMLWriter writer = new XMLWriter(new OutputStreamByStream(fos));
            writer.setIndent(true);
            writer.write(docFft);
        }

        // Returned relative to the home directory, for example ".openApiDef123.fft", so the caller
        // can refer to it inside the project.
        return home.toPath().relativize(fftFile.toPath()).toFile().getPath();
    }

    /**
     * Writes rows in pre-order into one flat parent and encodes nesting through the depth
     * attribute only. A root object with child id and array tags gives rows root at depth 0, id at
     * depth 1, and tags at depth 1 with repeat="true".
     */
    private void addField(SchemaProperty field, Document docFft, Element parent, int depth, boolean isXml, boolean isJson) {
        Element elField = docFft.createElementNS(null, "Row");
        elField.setAttribute("Name", field._name);
        elField.setAttribute("Type", field._type.toString());
        parent.appendChild(elField);

        // Flat formats get only Name and Type; repeat, depth and nodeType matter only for XML and
        // JSON tables.
        if (isXml || isJson) {
            // repeat is written only when true, so a missing attribute means a single value.
            if (field._repeat) elField.setAttribute("repeat", Boolean.toString(field._repeat));
            elField.setAttribute("depth", Integer.toString(depth));
            if (isXml) elField.setAttribute("nodeType", "Element");
            if (!field._children.isEmpty()) {
                for (SchemaProperty child : field._children) {
                    // Children go under the same table parent, not inside their own row, with
                    // depth one level deeper.
                    addField(child, docFft, parent, depth + 1, isXml, isJson);
                }
            }
        }
    }

    /**
     * Turns a swagger schema into a SchemaProperty: arrays set repeat and use their item schema,
     * objects keep STRING and, only when nested, gain children. A JSON array of objects {id:
     * integer} gives a repeated STRING field with one INTEGER child id.
     */
    private SchemaProperty getField(String name, Schema<?> schema, int streamType) {
        // Only the JSON (512) and XML (256) codes build child trees; every other code gives flat
        // fields.
        boolean nested = streamType == 512 || streamType == 256;
        boolean repeat = false;

        // Get type
        String type = null;
        String format = schema.getFormat();
        Set<String> types = schema.getTypes();
        if (types != null && !types.isEmpty()) {
            // Several types, as in OpenAPI 3.1 type lists, are collapsed to one by getArrayType.
            if (types.size() > 1) {
                type = getArrayType(schema);
            } else {
                type = types.iterator().next();
            }
        } else {
            type = schema.getType();
        }

        FieldType fieldType = FieldType.STRING;
        if (type != null) {
            type = type.toLowerCase();

            // Arrays are described by their item schema, and the item's format replaces the
            // array's own.
            if (type.equals("array")) {
                repeat = true;
                if (schema.getItems() != null) {
                    schema = schema.getItems();
                    format = schema.getFormat();
                    type = getArrayType(schema);
                } else {
                    // An array without items ends up as a repeated STRING field.
                    type = null;
                }
            }

            // Objects keep the default STRING type; their structure goes into children instead.
            if (type != null && !type.equals("object"))
                fieldType = getFieldType(type, format, nested);
        }

        SchemaProperty ret = new SchemaProperty(name, fieldType, repeat);

        // schema here is the item schema when the field is an array, so arrays of objects get
        // their items' properties as children.
        if ("object".equals(type) && nested) {
            Map<String, Schema> properties = schema.getProperties();
            if (properties != null) {
                for (Map.Entry<String, Schema> prop : properties.entrySet()) {
                    ret.addChild(getField(prop.getKey(), prop.getValue(), streamType));
                }
            }
        }

        return ret;
    }

    /**
     * Reduces a type set to one name: the first non-null type, or "number" if integer and number
     * are mixed, "string" for any other mix, and "string" when only null is present.
     */
    private String getArrayType(Schema<?> schema) {
        Set<String> types = schema.getTypes();
        if (types != null && !types.isEmpty()) {
            if (types.size() > 1) {
                // get the first non-null type
                Set<String> arrayTypes = new HashSet<>();
                Iterator<String> iter = types.iterator();
                // Only the first type is lowercased before comparison; later types are compared as
                // given.
                String typeString = iter.next().toLowerCase();
                while (typeString.equals("null") && iter.hasNext()) {
                    typeString = iter.next();
                }
                if (!typeString.equals("null")) {
                    arrayTypes.add(typeString);
                }

                // if there is multiple non-null array types such string, integer, return string as type
                while (iter.hasNext()) {
                    typeString = iter.next();
                    if (typeString.equals("null") || arrayTypes.contains(typeString)) continue;

                    // The first differing non-null type decides at once. With types seen as
                    // integer then number the result is "number"; with integer then boolean it is
                    // "string"; any further types are never read.
                    if ((typeString.equals("integer") || typeString.equals("number"))
                            && (arrayTypes.contains("integer") || arrayTypes.contains("number"))) {
                        // if current array type is number and there's integer type for example, return number
                        return "number";
                    } else {
                        return "string";
                    }
                }

                // Empty only when every type was "null", for example a set holding just "null" and
                // "null"-like entries that all compare equal to it.
                if (arrayTypes.isEmpty())
                    return "string";
                else
                    return arrayTypes.iterator().next();
            } else {
                return types.iterator().next();
            }
        } else {
            return schema.getType();
        }
    }

    /**
     * integer, number and boolean map directly. Other types are STRING unless the field is flat
     * and has format byte or binary (BINARY) or date-time (DATETIME). A date-time string in a CSV
     * table becomes DATETIME but stays STRING in a JSON table.
     */
    private FieldType getFieldType(String type, String format, boolean nested) {
        FieldType fieldType;
        switch (type) {
            case "integer" -> fieldType = FieldType.INTEGER;
            case "number" -> fieldType = FieldType.DOUBLE;
            case "boolean" -> fieldType = FieldType.BOOLEAN;
            default -> {
                if (!nested && format != null) {
                    switch (format) {
                        case "byte", "binary" -> fieldType = FieldType.BINARY;
                        case "date-time" -> fieldType = FieldType.DATETIME;
                        default -> fieldType = FieldType.STRING;
                    }
                } else {
                    fieldType = FieldType.STRING;
                }
            }
        }
        return fieldType;
    }

    /**
     * Subclasses the HTTP request class to reuse its URL-encoded parameter parsing on an arbitrary
     * string.
     */
    class ParameterParser extends com.pelvonia.asteria.net.http.HttpRequest {

        Map<String, String> getParams(String encordedString) {
            HashMap<String, String> map = new HashMap<String, String>();

            // _parameters is reset before each parse, so values from an earlier call never carry
            // over.
            _parameters = new ArrayList<>();
            parseParametersURLEncoded(encordedString);
            Iterator<Request.ParameterNameValue> it = _parameters.iterator();
            while (it.hasNext()) {
                Request.ParameterNameValue p = it.next();
                // Name and value are read with utf-8, and only the first value (index 0) of each
                // parameter is taken.
                String name = p.getName("utf-8");
                String value = p.getValue(0, "utf-8");

                // A repeated name replaces the earlier entry, so the last occurrence wins.
                map.put(name, value);
            }
            return map;
        }

    }

    /**
     * Builds the options document with two cursors, the current path and current method. Calls
     * must follow the order addPath, addHttpMethod, then content types, because each step appends
     * to the element the previous step created.
     */
    class RestPropertiesWriter {
        private Document _doc;
        private Element _serverListElement;
        private Element _pathListElement;
        /**
         * Replaced by each addPath; addHttpMethod appends to it, so it must be set first.
         */
        private Element _curPathElement;
        /**
         * Replaced by each addHttpMethod; both content-type methods append to it.
         */
        private Element _curMethodElement;

        RestPropertiesWriter() {
            _doc = DOMUtil.newInstance().createDocument();
            Element root = _doc.createElementNS(null, "root");
            _doc.appendChild(root);

            _serverListElement = _doc.createElementNS(null, "servers");
            root.appendChild(_serverListElement);

            _pathListElement = _doc.createElementNS(null, "paths");
            root.appendChild(_pathListElement);
        }

        private Document getDocument() {
            return _doc;
        }

        /**
         * Each server becomes one server element holding its URL with variable defaults filled in.
         */
        private void writeServerList(List<Server> servers) {
            for (Server server : servers) {
                Element serverElement = _doc.createElementNS(null, "server");
                DOMUtil.setChildText(serverElement, getUrl(server));
                _serverListElement.appendChild(serverElement);
            }
        }

        private void addPath(String path) {
            _curPathElement = _doc.createElementNS(null, "path");
            _curPathElement.setAttribute("value", path);
            _pathListElement.appendChild(_curPathElement);
        }

        /**
         * Throws a NullPointerException if called before any addPath, because _curPathElement is
         * still null.
         */
        private void addHttpMethod(String httpMethod) {
            _curMethodElement = _doc.createElementNS(null, "httpMethod");
            _curMethodElement.setAttribute("value", httpMethod);
            _curPathElement.appendChild(_curMethodElement);
        }

        private void addContentType(String contentType) {
            Element typeElement = _doc.createElementNS(null, "bodyContentType");
            DOMUtil.setChildText(typeElement, contentType);
            _curMethodElement.appendChild(typeElement);
        }

        private void addResponseContentType(String responseContentType) {
            Element typeElement = _doc.createElementNS(null, "resContentType");
            DOMUtil.setChildText(typeElement, responseContentType);
            _curMethodElement.appendChild(typeElement);
        }

        /**
         * Fills {name} placeholders from the server variables' defaults. For
         * "{scheme}://host:{port}/v1" with port default "8080" and no scheme variable, the result
         * is "{scheme}://host:8080/v1".
         */
        private String getUrl(Server server) {
            String url = server.getUrl();
            List<String> variables = new ArrayList<>();
            // The lazy quantifier stops at the first closing brace, so "{a}/{b}" yields a and b
            // rather than one long match.
            Pattern pattern = Pattern.compile("\\{(.+?)}");
            Matcher matcher = pattern.matcher(url);
            while (matcher.find()) {
                variables.add(matcher.group(1));
            }

            if (!variables.isEmpty()) {
                for (String var : variables) {
                    ServerVariables serverVariables = server.getVariables();
                    if (serverVariables != null) {
                        ServerVariable serverVariable = serverVariables.get(var);
                        if (serverVariable != null) {
                            String defaultVal = serverVariable.getDefault();
                            if (defaultVal != null) {
                                // Placeholders with no matching variable or no default stay in the
                                // URL unchanged.
                                url = url.replace("{" + var + "}", defaultVal);
                            }
                        }
                    }
                }
            }

            return url;
        }
    }

    /**
     * One node of the field tree built by getField and written as table rows by addField.
     */
    private class SchemaProperty {
        private String _name;
        private FieldType _type;
        private boolean _repeat;
        /**
         * Filled only for objects in XML or JSON schemas; stays empty for flat formats.
         */
        private List<SchemaProperty> _children = new ArrayList<>();

        private SchemaProperty(String name, FieldType type, boolean repeat) {
            _name = name;
            _type = type;
            _repeat = repeat;
        }

        private void addChild(SchemaProperty child) {
            _children.add(child);
        }
    }
}
