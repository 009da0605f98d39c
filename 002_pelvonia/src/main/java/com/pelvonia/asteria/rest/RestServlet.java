/*
 * Routes HTTP requests to a REST handler that is built during init from servlet init parameters:
 * the services package, and optionally the handler class, serializer class and content type. GET
 * requests under /download/ and PUT requests under /upload/ are handled differently. For these,
 * the handler first invokes the matching service to get a document root, and then the inherited
 * file serving or writing runs against that root. All other GET, POST, PUT and DELETE requests go
 * to the handler's process method with the matching HttpMethod.
 */
package com.pelvonia.asteria.rest;

import com.pelvonia.asteria.communication.serializer.JsonSerializerHandler;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.net.http.DefaultServlet;
import com.pelvonia.asteria.net.http.HttpContext;
import com.pelvonia.asteria.net.http.HttpRequest;
import com.pelvonia.asteria.net.http.HttpResponse;
import com.pelvonia.asteria.rest.restservices.FileRestService;
import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestServlet extends DefaultServlet
{
    private static final long serialVersionUID = -2632873178057270440L;

    private static final String INITPARAM_REST_RESTHANDLERCLASS = "rest.resthandler";
    private static final String INITPARAM_REST_SERVICESPKG = "rest.servicespkg";
    private static final String INITPARAM_REST_SERIALIZERHANDLERCLASS = "rest.serializerhandler";
    private static final String INITPARAM_REST_CONTENTTYPE = "rest.contenttype";

    private Logger _logger = null;
    private BaseRestHandler _handler = null;

    @Override
    public void init() throws ServletException
    {
        super.init();
        _readonly = false;
        // The servlet context must be an HttpContext, because it supplies the logger and the init
        // parameters.
        HttpContext context = (HttpContext) getServletContext();
        _logger = ((HttpContext) getServletContext()).getLogger();

        try
        {
            String restHandlerClassName = context.getInitParameter(INITPARAM_REST_RESTHANDLERCLASS);
            String servicePackage = context.getInitParameter(INITPARAM_REST_SERVICESPKG);
            String serializerHandler = context.getInitParameter(INITPARAM_REST_SERIALIZERHANDLERCLASS);
            String contentType = context.getInitParameter(INITPARAM_REST_CONTENTTYPE);
            // The handler has to be built and then initialised before any request arrives; every
            // do-method and destroy use it.
            _handler = getRestHandler(restHandlerClassName, servicePackage, serializerHandler, contentType);
            _handler.init(getServletContext(), getServletConfig());
        } catch (Throwable e)
        {
            _logger.error("Error registering services: ", e);
            throw new ServletException(String.format("Error registering services: %s", e));
        }
        _logger.debug("Initialize " + getClass().getSimpleName());
    }

    @Override
    public void destroy()
    {
        _handler.destroy();
        super.destroy();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // Only paths that start with "/download/" are served as files; the bare "/download" goes
        // to the handler.
        if (BaseRestHandler.getRequestUrl(request).startsWith(String.format("%s/", "/download")))
            getFile(request, response);
        else
        {
            // The encoding must be set before the handler reads parameters, so that they are
            // decoded as UTF-8.
            request.setCharacterEncoding("UTF-8");
            _handler.process(request, response, HttpMethod.GET);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        _handler.process(request, response, HttpMethod.POST);
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // PUT under "/upload/" stores a file; every other PUT is a normal REST call.
        if (BaseRestHandler.getRequestUrl(request).startsWith(String.format("%s/", "/upload")))
            uploadFile(request, response);
        else
            _handler.process(request, response, HttpMethod.PUT);
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        request.setCharacterEncoding("UTF-8");
        _handler.process(request, response, HttpMethod.DELETE);
    }

    private BaseRestHandler getRestHandler(String restHandlerClassName,
                                           String servicePackage,
                                           String serializerHandler,
                                           String contentType) throws ServletException, RestException, ReflectiveOperationException, URISyntaxException, IOException
    {
        // A services package is required; the serializer, content type and handler class all have
        // defaults.
        if (StringUtil.isEmpty(servicePackage))
            throw new ServletException("No services configured for REST servlet");

        RestController restController = new RestController(servicePackage);

        JsonSerializerHandler serHandler;
        if (StringUtil.isEmpty(serializerHandler))
            serHandler = new JsonSerializerHandler(new HashMap<>());
        else
        {
            // A custom serializer must extend JsonSerializerHandler and have a public no-argument
            // constructor.
            Class<?> serHandlerClass = Class.forName(serializerHandler);
            if (!JsonSerializerHandler.class.isAssignableFrom(serHandlerClass))
                throw new ServletException(String.format("Servlet parameter '%s' must specify a class of type %s or a subclass", INITPARAM_REST_SERIALIZERHANDLERCLASS, JsonSerializerHandler.class.getName()));

            serHandler = (JsonSerializerHandler) serHandlerClass.getConstructor().newInstance();
        }

        // An empty or missing content type falls back to JSON.
        if (StringUtil.isEmpty(contentType))
            contentType = "application/json";

        if (StringUtil.isEmpty(restHandlerClassName))
            return new BaseRestHandler(restController, serHandler, contentType);
        else
        {
            try
            {
                // A custom handler class needs a public constructor taking (RestController,
                // JsonSerializerHandler, String). Any failure here, including the type check
                // below, is wrapped in a new ServletException.
                Class<?> clazz = Class.forName(restHandlerClassName);
                if (BaseRestHandler.class.isAssignableFrom(clazz))
                {
                    Class<? extends BaseRestHandler> restHandlerClass = clazz.asSubclass(BaseRestHandler.class);
                    return restHandlerClass.getConstructor(RestController.class, JsonSerializerHandler.class, String.class).newInstance(restController, serHandler, contentType);
                } else
                    throw new ServletException(String.format("Servlet parameter '%s' must specify a class of type %s or a subclass", INITPARAM_REST_RESTHANDLERCLASS, BaseRestHandler.class.getName()));
            } catch (Exception e)
            {
                throw new ServletException(e);
            }
        }
    }

    @Override
    protected String getPath(HttpServletRequest request)
    {
        // Removes the download or upload prefix before the inherited file code uses the path, so
        // "/download/a/b.txt" becomes "/a/b.txt". replace acts on every occurrence, not only the
        // first.
        String path = super.getPath(request);
        path = path.replace(String.format("%s/", "/download"), "/");
        path = path.replace(String.format("%s/", "/upload"), "/");
        path = extractFileName(path);
        return path;
    }

    private void getFile(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        try
        {
            // The "/download" service returns the document root as a String; anything else,
            // including null, is answered with a 500.
            Object result = _handler.invokeRequest("/download", request, response, HttpMethod.GET, null);
            if (!(result instanceof String))
                _handler.sendErrorResponse(response, new RestException(500, "invalid download path"));
            else
            {
                ((HttpRequest) request).setDocumentRoot((String) result);
                // Serves the requested file relative to the root just set, and the path is
                // resolved through getPath above.
                serveResource(request, response, true);
            }
        }
        catch (RestException e)
        {
            _handler.sendErrorResponse(response, e);
        }
    }

    private void uploadFile(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        try
        {
            String requestUrl = BaseRestHandler.getRequestUrl(request);
            // Takes everything after "/upload/", query included, so "/upload/lib/x.jar?extlib=1"
            // gives "lib/x.jar?extlib=1" as the filename parameter.
            String filename = requestUrl.substring("/upload".length() + 1);
            Map<String, Object> addParams = new HashMap<>();
            addParams.put("filename", filename);
            Object result = _handler.invokeRequest("/upload", request, response, HttpMethod.PUT, addParams);
            if (!(result instanceof String))
                _handler.sendErrorResponse(response, new RestException(500, "invalid upload path"));
            else
            {
                ((HttpRequest) request).setDocumentRoot((String) result);
                // The inherited PUT writes the request body under the document root returned by
                // the upload service.
                super.doPut(request, response);
                if (requestUrl.contains("?extlib="))
                {
                    int statusCode = ((HttpResponse) response).getStatus();
                    // Jar info is updated only when the write returned a status from 200 to 300
                    // inclusive.
                    if (statusCode >= 200 & statusCode <= 300)
                        FileRestService.updateJarFileInfo(request.getHeader("Authorization"), requestUrl, extractFileName(requestUrl));
                }
            }
        }
        catch (RestException e)
        {
            _handler.sendErrorResponse(response, e);
        }
    }

    private String extractFileName(String requestFilePath)
    {
        String fileName = requestFilePath;
        int index = fileName.indexOf("?extlib=");
        // Only acts when "?extlib=" is present and the path does not end in '/'. Then the query is
        // cut and the last segment kept, so "/lib/x.jar?extlib=y" becomes "x.jar". Otherwise the
        // input comes back unchanged.
        if (index != -1 && !fileName.endsWith("/"))
        {
            fileName = fileName.substring(0, index);
            index = fileName.lastIndexOf('/');
            if (index != -1)
                fileName = fileName.substring(index + 1);

            return fileName;
        }
        return fileName;
    }
}
