/*
 * Works out a local base URL for a service from a framework XML configuration resource, and caches
 * the result per file name. It finds the process whose accepter is the SocketAccepter, reads that
 * accepter's port parameter, and checks that the worker has a context in its config. It then
 * builds a localhost URL from the scheme and port. Any missing element or error yields null.
 */
package com.pelvonia.asteria.rest;

import com.pelvonia.asteria.iframework.res.ResourceManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

public class ServiceURL
{
    /**
     * Holds only successful lookups, so a file that failed to give a URL is parsed again on each
     * call.
     */
    private static Map<String, String> _map = new HashMap<String, String>();

    /**
     * Synchronized because the static map is read and written here.
     */
    public static synchronized String get(String filename)
    {
        if (filename == null)
            return null;

        String key = filename;
        String url = _map.get(key);
        if (url != null)
            return url;

        url = getBaseURLFromIfx(filename);
        if (url != null)
            _map.put(key, url);

        return url;
    }

    private static Object getNode(Element elem, String expr)
    {
        try
        {
            // Binds the prefix x to the framework namespace used in every expression below; a
            // compile or evaluation error gives null.
            XPathExpression<Object> xPathExpr = XPathFactory.instance().compile(expr,
                    Filters.fpassthrough(), null, Namespace.getNamespace("x", "http://www.pelvonia.com/asteria/framework"));
            return xPathExpr.evaluateFirst(elem);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static String getBaseURLFromIfx(String filename)
    {
        try
        {
            // Uses a non-validating Xerces SAX2 parser.
            SAXBuilder builder = new SAXBuilder(new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser"));
            // Do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            InputStream is = ResourceManager.getInstance().getResourceStreamByFileName(filename, null);
            Document doc = builder.build(is);

            Element rootElem = doc.getRootElement();

            // Get the SocketAccepter process element
            Element processElem = (Element) getNode(rootElem, "/x:framework/x:processes/x:process[x:accepter/@class='com.pelvonia.asteria.net.SocketAccepter']");
            if (processElem == null)
                return null;

            // Get the port where the accepter listens
            Element portElem = (Element) getNode(processElem, "x:accepter/x:param[@name='port']");
            if (portElem == null)
                return null;

            // Get the context for the REST service
            Element restElem = (Element) getNode(processElem, "x:worker/x:param[@name='config']/x:context");
            if (restElem == null)
                return null;

            String scheme = "http";
            String port = portElem.getText();
            int index = port.indexOf(':');
            if (index >= 0)   // Port seems to be secured
            {
                scheme = "https";
                port = port.substring(0, index);
            }

            return new StringBuilder(128).append(scheme).append("://localhost:").append(port).toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Private so the class is used only through its static get.
     */
    private ServiceURL()
    {
    }
}
