/*
 * Routes servlet requests to REST service methods by reflection and writes the serialized outcome.
 * process takes the URL relative to the context path and asks the RestController for the service
 * info matching that URL and verb. It builds a fresh service instance, checks roles, and assembles
 * arguments from headers, query/form parameters, a JSON body and caller-supplied extras. It
 * invokes the method and wraps the result in a RestResponse. Every failure in invokeRequest
 * becomes a RestException with an HTTP status, which sendErrorResponse turns into headers, a
 * status and an optional body.
 */
package com.pelvonia.asteria.rest;

import com.pelvonia.asteria.communication.serializer.JsonSerializerHandler;
import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.io.IOUtils;

public class BaseRestHandler{

    /**
     * Matched as a substring of the lower-cased request Content-Type to decide whether a POST/PUT
     * body is parsed as JSON; response bodies use _contentType instead.
     */
    protected static final String CONTENT_TYPE_JSON = "application/json";
    protected static final String HEADER_NOCACHE = "no-cache";
    /**
     * Compared case-insensitively with required header names, so a missing Authorization header
     * yields the unauthorized exception rather than the generic 400.
     */
    protected static final String AUTHORIZATION_HEADER = "Authorization";


    protected RestController _restController;
    protected Logger _logger;
    protected JsonSerializerHandler _serializer;
    /**
     * MIME type written into every serialized response's Content-Type, with "; charset=UTF-8"
     * appended.
     */
    protected String _contentType;
    protected ServletConfig _config;
    protected ServletContext _context;

    public BaseRestHandler(RestController restController, JsonSerializerHandler serializer, String contentType) {
        try {
            _logger = new Logger("com.pelvonia.asteria.rest", null);
            _restController = restController;
            _serializer = serializer;
            _contentType=contentType;
        } catch (LogException e) {
        }
    }
    
    /**
     * Stores the servlet context and config handed over by the hosting servlet.
     */
    public void init(ServletContext context, ServletConfig config) {
        _context = context;
        _config=config;
    }
    
    /**
     * After this the controller is gone, so getRestServiceInfo has nothing to look services up in.
     */
    public void destroy() {
        _restController=null;
        _context=null;
    }
    
    /**
     * A returned result is always sent with status 200; only RestException is routed to the error
     * response, while IOException from URL decoding propagates to the container.
     */
    public void process(HttpServletRequest request,HttpServletResponse response,HttpMethod httpMethod) throws ServletException, IOException{

        try {
            String url = getRequestUrl(request);
            Object result = invokeRequest(url, request, response, httpMethod, null);
            sendResponse(response, new RestResponse<Object>(result));
        } catch (RestException e) {
        	sendErrorResponse(response, e);
        }
    }
    
    /**
     * Resolves the service, checks roles, builds arguments, then invokes. Any non-RestException
     * failure is wrapped as a 500, so callers only see RestException. addParams supplies values
     * for parameters the request itself lacks.
     */
    protected Object invokeRequest(String url, HttpServletRequest request, HttpServletResponse response, HttpMethod httpMethod,
            Map<String, Object> addParams) throws RestException {
        try {

            RestServiceInfo serviceInfo = getRestServiceInfo(url, httpMethod);

            Class<? extends RestServiceInterface> serviceClass = serviceInfo.getRestServiceClass();
            try {
                // A new instance per request via the no-arg constructor, so no service state
                // carries over between calls; a missing constructor lands in the outer catch as a
                // 500.
                RestServiceInterface service = (RestServiceInterface)serviceClass.getDeclaredConstructor().newInstance();

                // Checked before method lookup and argument parsing, so a refused caller never
                // causes the request body to be read.
                if (!hasRole(request, service, serviceInfo.getApiRoles())) {
                    throw new RestException(HttpServletResponse.SC_FORBIDDEN, "access denied for logged-in user");
                }

                String methodName = serviceInfo.getMethodName();
                // The parameter classes must match the declared signature exactly; a
                // NoSuchMethodException becomes a 500.
                Method method = serviceClass.getMethod(methodName, serviceInfo.getParameterClasses());

                Object[] paramObjects = getParameterObjects(request, httpMethod, serviceInfo.getParameters(), addParams);

                Object result = method.invoke(service, paramObjects);

                return result;
            } catch (InvocationTargetException e) {
                // unwrap the exception thrown by the service method
                Throwable cause = e;
                // Falls back to the wrapper itself when no cause is attached, so the 500 still
                // carries something.
                if (e.getCause() != null) {
                    cause = e.getCause();
                }
                if (cause instanceof RestException) {
                    throw cause;
                } else {
                    throw new RestException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, cause);
                }
            }
        } catch (RestException e) {
            throw e;
        } catch (Throwable e) {
            // Covers reflection errors and runtime exceptions alike, all reported as internal
            // server errors.
            throw new RestException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
        }
    }


    /**
     * Access is granted if the caller has any one of the roles; a null or empty set means the API
     * is open to everyone.
     */
    protected boolean hasRole(HttpServletRequest request, RestServiceInterface service, Set<String> roles)
            throws RestException {
        if (roles == null || roles.isEmpty()) {
            return true;
        }

        for (String role : roles) {
            if (hasRole(request, service, role)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false here, so a service declaring any role gets 403 unless a subclass overrides
     * this check.
     */
    protected boolean hasRole(HttpServletRequest request, RestServiceInterface service, String role)
            throws RestException {
        return false;
    }
    
    /**
     * Produces exactly one entry per declared parameter, in declaration order, or throws; the
     * array is passed positionally to Method.invoke.
     */
    protected Object[] getParameterObjects(HttpServletRequest request, HttpMethod httpMethod,
            List<RestParameter> paramInfos, Map<String, Object> addParams) throws RestException, IOException {
        try {
            Map<String, Object> encodedObjects = getEncodedParameters(request, httpMethod);
            List<Object> paramObjects = new ArrayList<>();
            
            for (RestParameter paramInfo : paramInfos) {
                // Header values are passed as raw strings without deserialization, so the service
                // parameter must accept a String.
                if (paramInfo.isHeader()) {
                    String headerValue = request.getHeader(paramInfo.getName());
                    if (headerValue != null) {
                        paramObjects.add(headerValue);
                    } else if (paramInfo.isRequired()) {
                        if (paramInfo.getName().equalsIgnoreCase(AUTHORIZATION_HEADER)) {
                            throw AscoreRestService.createUnauthorizedException(
                                    new IllegalArgumentException(String.format("Header %s is required", paramInfo.getName())));
                        } else {
                            throw new IllegalArgumentException(String.format("Header %s is required", paramInfo.getName()));
                        }
                    } else {
                        paramObjects.add(null);
                    }
                } else {
                    // Query keys were lower-cased in getEncodedParameters while JSON body keys
                    // keep their case; the name is looked up exactly as declared.
                    Object paramValue = encodedObjects.get(paramInfo.getName());
                    if (paramValue != null) {
                        Type paramType = paramInfo.getParamClass();
                        paramObjects.add(_serializer.deserialize(paramValue, paramType));
                    } else if (addParams != null && addParams.containsKey(paramInfo.getName())){
                        paramObjects.add(addParams.get(paramInfo.getName()));
                    }else if (paramInfo.isRequired()) {
                        throw new IllegalArgumentException(String.format("Parameter %s is required", paramInfo.getName()));
                    } else {
                        paramObjects.add(null);
                    }
                }
            }
            return paramObjects.toArray(new Object[paramObjects.size()]);
        } catch (IllegalArgumentException e) {
            // Every IllegalArgumentException here, including the required-parameter checks above,
            // is reported as a 400.
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
                    "Missing or invalid parameters or headers", e);
        }
    }
    
    protected Map<String, Object> getEncodedParameters(HttpServletRequest request, HttpMethod httpMethod)
            throws IOException, IllegalArgumentException {

        Map<String, Object> params = new HashMap<>();

        Map<String, String[]> paramMap = request.getParameterMap();
        if (paramMap != null) {
            Iterator<Map.Entry<String, String[]>> iter = paramMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String[]> entry = iter.next();
                // Only the first value of a repeated parameter is kept, e.g. ?id=1&id=2 yields
                // "1".
                params.put(entry.getKey().toLowerCase(), entry.getValue()[0]);
            }
        }
        
        // JSON bodies of POST/PUT requests are merged into the parameters
        if ((httpMethod == HttpMethod.POST || httpMethod == HttpMethod.PUT) && request.getContentType() != null
                && request.getContentType().toLowerCase().contains(CONTENT_TYPE_JSON)) {
            // Reads the whole body, so the request reader is consumed and cannot be read again by
            // the service.
            String jsonBody = IOUtils.toString(request.getReader());
            // putAll lets a body field overwrite a query parameter stored under the same key.
            params.putAll(_serializer.parseParameterString(jsonBody));
        }
       
        return params;
    }
    
    protected RestServiceInfo getRestServiceInfo(String url, HttpMethod httpMethod) throws RestException {
        
        // A null result is split into 404 (URL unknown) and 405 (URL known, verb not supported).
        RestServiceInfo serviceInfo = _restController.getServiceInfo(url, httpMethod);
        if (serviceInfo == null) {
            List<RestServiceApi> apisForUrl = _restController.findSupportedApisForUrl(url);
            if (apisForUrl.isEmpty()) {
                throw new RestException(HttpServletResponse.SC_NOT_FOUND);
            } else {
                // URL exists but not for this method: report the allowed methods
                List<String> allowedMethods = new ArrayList<>();
                // An API registered for GET and POST produces the header value "GET, POST".
                apisForUrl.forEach(api -> allowedMethods.add(api.getHttpMethod().toString()));

                RestException e = new RestException(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                e.addResponseHeader(new Header("Allow", String.join(", ", allowedMethods)));
                throw e;
            }
        }
        return serviceInfo;
    }

    
    protected void sendResponse(HttpServletResponse httpResponse, RestResponse<?> restResponse) throws ServletException {
        try {
            setDefaultHeader(httpResponse);
            httpResponse.setStatus(HttpServletResponse.SC_OK);
            setResponseContent(httpResponse, restResponse);
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }
    
    
    protected void sendErrorResponse(HttpServletResponse httpResponse, RestException restException)
            throws ServletException {
        try {
            setDefaultHeader(httpResponse);
            // Extra headers carried by the exception, such as Allow for 405, are set before the
            // status is committed.
            for (Header header : restException.getErrorResponseHeader()) {
                httpResponse.setHeader(header.getName(), header.getValue());
            }
            // Without a message the container's own error page is used; otherwise the exception
            // itself is serialized as the body.
            if (restException.getMessage() == null) {
                httpResponse.sendError(restException.getStatusCode());
            } else {
                httpResponse.setStatus(restException.getStatusCode());
                setResponseContent(httpResponse, new RestResponse<>(restException));
            }
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }
    
    
    protected void setDefaultHeader(HttpServletResponse httpResponse) {
        httpResponse.setHeader("Cache-Control", HEADER_NOCACHE);
        httpResponse.setHeader("Pragma", HEADER_NOCACHE);
        // Expires is set one second after Date, both in RFC 1123 format using the system default
        // zone.
        ZonedDateTime dateTime = ZonedDateTime.now();
        httpResponse.setHeader("Date", dateTime.format(DateTimeFormatter.RFC_1123_DATE_TIME));
        dateTime = dateTime.plusSeconds(1);
        httpResponse.setHeader("Expires", dateTime.format(DateTimeFormatter.RFC_1123_DATE_TIME));
    }
    
    
    private void setResponseContent(HttpServletResponse httpResponse, RestResponse<?> restResponse) throws IOException {
        
        httpResponse.setHeader("Content-Type", String.format("%s; charset=UTF-8", _contentType));
        // Serialized fully into memory first so Content-Length can be set before any byte is
        // written.
        byte[] body = _serializer.serialize(restResponse);
        
        httpResponse.setContentLength(body.length);
        httpResponse.getOutputStream().write(body);
    }
    
    protected static String getRequestUrl(HttpServletRequest request) throws IOException {
        String contextPath = request.getContextPath();
        String path = request.getRequestURI();
        // With context path "/app" and URI "/app/user%20list", this returns "/user list".
        return URLDecoder.decode(path.substring(contextPath.length()), "utf-8");
    }
}
