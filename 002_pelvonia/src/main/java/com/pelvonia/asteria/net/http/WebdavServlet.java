/*
 * Serves WebDAV requests by mapping each request path to a file under the request's document
 * position. The service method sends PROPFIND, PROPPATCH, MKCOL, COPY, MOVE, LOCK and UNLOCK to
 * their handlers and passes every other method to the inherited service. PROPFIND reads the XML
 * body to pick a property mode, walks directories breadth-first down to the Depth header, and
 * fills a multistatus document through parseProperties before writeXMLResponse sends it. COPY and
 * MOVE share copyResource, which parses the Destination header and copies files recursively; MOVE
 * then deletes the source through deleteResource. The handlers read the flags _listing, _readonly
 * and _fakelock; init sets the first two from context parameters.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.net.util.RequestUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;
import org.jdom2.output.XMLOutputter;

/**
 * This class implements the WebDAV methods
 */
public class WebdavServlet extends DefaultServlet {
    private static final long serialVersionUID = -489759269801178327L;

    /**
     * Used for a missing Depth header or "infinity"; the PROPFIND walk decrements it once per
     * level, so in practice the walk ends only when no entries remain.
     */
    private static final int DEPTH_INFINITY = Integer.MAX_VALUE;
    /**
     * PROPFIND modes taken from the request body; TYPE_ALLPROP is the default when the body is
     * absent, cannot be parsed or has no recognised child.
     */
    private static final int TYPE_PROP = 1;
    private static final int TYPE_PROPNAME = 2;
    private static final int TYPE_ALLPROP = 3;
    /**
     * Namespace URI given to every element this servlet generates.
     */
    private static final String NAMESPACE_DAV = "DAV:";
    
    /**
     * Is 'fake' locking globally enabled?
     */
    protected boolean _fakelock = true;

    /**
     * Initialize this servlet.
     */
    public void init() throws ServletException {
        // The inherited init runs first, so the values set below replace any it may have set for
        // these fields.
        super.init();
        HttpContext context = (HttpContext)getServletContext();
        // Listing defaults to on and changes only for a non-empty "listing" parameter;
        // Boolean.valueOf is false for anything but "true" in any case, so "yes" turns listing
        // off.
        _listing = true;
        String value = context.getInitParameter("listing");
        if (value != null && value.length() > 0) {
            _listing = Boolean.valueOf(value).booleanValue();
        }
        // Same rule as listing: defaults to writable, and only a non-empty "readonly" parameter
        // equal to "true" in any case makes it read-only.
        _readonly = false;
        value = context.getInitParameter("readonly");
        if (value != null && value.length() > 0) {
            _readonly = Boolean.valueOf(value).booleanValue();
        }
        // Registers character encodings keyed by these user-agent strings through the inherited
        // addUserAgentEncoding.
        addUserAgentEncoding("cadaver/", "euc-jp");
        addUserAgentEncoding("Dreamweaver-WebDAV", "MS932");
    }

    /**
     * Allow 'fake' locking?
     */
    public void setFakeLock(boolean b) {
        // Controls whether LOCK and UNLOCK answer at all and which methods OPTIONS advertises.
        _fakelock = b;
    }

    /**
     * Allow 'fake' locking?
     */
    public boolean getFakeLock() {
        return _fakelock;
    }

    /**
     * Overriding getFile for WebDAV
     */
    protected File getFile(HttpServletRequest request, String path) {
        // The cast requires the request to be this package's HttpRequest; any other request type
        // throws ClassCastException.
        return new File(((HttpRequest)request).getDocumentPos(), path);
    }

    /**
     * Overriding service for WebDAV
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) 
        throws IOException, ServletException {
        // Checked before dispatch, so an HTTP/1.0 request gets 400 for every method, including
        // GET.
        if(!request.getProtocol().equals("HTTP/1.1")){
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // Method names are compared exactly and with case, so "propfind" is not routed here.
        String method = request.getMethod();
        if(method.equals("PROPFIND")){
            doPropfind(request, response);
            
        } else if(method.equals("PROPPATCH")){
            doProppatch(request, response);

        } else if(method.equals("MKCOL")){
            doMkcol(request, response);

        } else if(method.equals("COPY")){
            doCopy(request, response);

        } else if(method.equals("MOVE")){
            doMove(request, response);

        } else if(method.equals("LOCK")){
            doLock(request, response);

        } else if(method.equals("UNLOCK")){
            doUnlock(request, response);

        } else{
            // Every method not matched above goes to the inherited service.
            super.service(request, response);
        }
    }

    /**
     * doOptions for WebDAV
     */
    protected void doOptions(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException 
    {
        // Class 1 compliance is announced on every OPTIONS reply, even for a missing or disallowed
        // path.
        response.addHeader("DAV", "1");
        String path = getPath(request);
        boolean bexists = false;
        boolean bdir = false;
        // A disallowed path is treated like a missing one, so only the creating methods are
        // advertised for it.
        if (checkAllowPath(path)) {
            File file = new File(((HttpRequest)request).getDocumentPos(), path);
            if (file.exists()) {
                bexists = true;
                if (file.isDirectory()) {
                    bdir = true;
                }
            }
        }
        response.setContentLength(0);
        // Only methods that can create the resource are listed for a missing one, plus LOCK when
        // fake locking is on.
        if (bexists == false) {
            if (_fakelock) {
                response.addHeader("Allow", "OPTIONS, MKCOL, PUT, LOCK");
            } else {
                response.addHeader("Allow", "OPTIONS, MKCOL, PUT");
            }
            return;
        }

        String allow = null;
        // PROPPATCH, LOCK and UNLOCK appear in the list only while fake locking is on.
        if (_fakelock) {
            allow = "OPTIONS, GET, HEAD, POST, DELETE, TRACE, " +
                        "PROPFIND, PROPPATCH, COPY, MOVE, LOCK, UNLOCK";
        } else {
            allow = "OPTIONS, GET, HEAD, POST, DELETE, TRACE, " +
                	"PROPFIND, COPY, MOVE";
        }
        // PUT is advertised only for existing files; an existing directory such as "/docs/" gets
        // the list without PUT.
        if (bdir == false) {
            allow += ", PUT";
        }
        response.addHeader("Allow", allow);
        response.addHeader("MS-Author-Via", "DAV");
    }

    /**
     * PROPFIND implementation
     */
    protected void doPropfind(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

	// PROPFIND is refused with 405 before the body is read when listing is off.
	if (_listing == false) {
	    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	    return;
	}

        String path = getPath(request);
        if (!checkAllowPath(path)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        int proptype = TYPE_ALLPROP;
        String[] properties = null;

        try {
            Element propElem = null;
            // Non-validating Xerces SAX2 parser; if that class cannot be loaded, the build below
            // throws and the catch leaves allprop in place.
            SAXBuilder builder = new SAXBuilder(new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser"));
            // Reject DOCTYPE declarations so no external entities are resolved
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // An empty or malformed body throws here; the exception is swallowed and the request
            // is treated as allprop.
            Document doc = builder.build(request.getInputStream());
            List<Element> list = doc.getRootElement().getChildren();
            if (list != null && list.size() > 0) {
                Iterator<Element> it = list.iterator();
                Element elem = null;
                // Children are matched by local name only, without their namespace, and the last
                // recognised one wins; for example, <propname/><prop>…</prop> ends as TYPE_PROP.
                while (it.hasNext()) {
                    elem = it.next();
                    String name = elem.getName();
                    if (name.equals("prop")) {
                        proptype = TYPE_PROP;
                        propElem = elem;
                    } else if (name.equals("propname")) {
                        proptype = TYPE_PROPNAME;
                    } else if (name.equals("allprop")) {
                        proptype = TYPE_ALLPROP;
                    } 
                }
            }
	    // Collects the local names of the requested properties and drops their namespaces; an
	    // empty <prop/> leaves properties null, so each response gets an empty prop block.
	    if (proptype == TYPE_PROP) {
		list = propElem.getChildren();
		if (list != null && list.size() > 0) {
		    properties = new String[list.size()];
		    int i = 0;
		    Iterator<Element> it = list.iterator();
		    while (it.hasNext()) {
			String name = it.next().getName();
			properties[i] = name;
			i++;
		    }
		}
	    }
        } catch (Exception e) {
            // invalid request format
        }

        // A missing header or "infinity" means unlimited depth, and a non-numeric value also stays
        // unlimited. A negative number fails the loop test below, so the reply is an empty
        // multistatus.
        String depthstr = request.getHeader("Depth");
        int depth = DEPTH_INFINITY;
        if (depthstr != null) {
            if (depthstr.equals("infinity")) {
                depth = DEPTH_INFINITY;
            } else {
                try {
                    depth = Integer.parseInt(depthstr);
                } catch (NumberFormatException e) {
                    // invalid depth format
                }
            }
        }

        // Existence is checked only after the body is parsed, so a missing resource gets 404
        // whatever the body holds.
        File file = new File(((HttpRequest)request).getDocumentPos(), path);
        if (!file.exists()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The trailing slash lets the walk append child names directly to the path.
        if (file.isDirectory() && !path.endsWith("/")) {
            path += "/";
        }

        // 207 Multi-Status; parseProperties adds one response element per resource it visits.
        response.setStatus(207);
        response.setContentType("text/xml; charset=utf-8");

	Element respRootElem = new Element("multistatus", Namespace.getNamespace(NAMESPACE_DAV));
	Document respDoc = new Document(respRootElem);
	// Depth 0 reports only the target itself.
	if (depth == 0) {
	    parseProperties(request, file, respRootElem, path, proptype, properties);
	} else {
	    // The queue always contains the objects of the current level
	    LinkedList<String> currentlist = new LinkedList<String>();
	    currentlist.add(path);

	    // The queue of the next level
	    LinkedList<String> nextlist = new LinkedList<String>();

	    // Breadth-first walk. For example, with depth 1 and "/d/", the first pass emits "/d/" and
	    // queues its children, then depth drops to 0 and the queues swap. The children are emitted
	    // but not listed, and after the last one depth becomes -1 with an empty queue.
	    while ((currentlist.size() > 0) && (depth >= 0)) {
		String currentPath = currentlist.removeFirst();
		file = new File(((HttpRequest)request).getDocumentPos(), currentPath);
		parseProperties(request, file, respRootElem, currentPath, proptype, properties);
		if (file.isDirectory() && depth > 0) {
		    File[] list = file.listFiles();
		    if (list != null && list.length > 0) {
			for (int i = 0; i < list.length; i++) {
			    // Hidden entries are skipped unless the inherited _listing_viewhidden flag is set.
			    if ((_listing_viewhidden == true)
				|| ((list[i].isHidden() == false))) {
				// Directory names get a slash so their own children can be appended on the next
				// level.
				String name = currentPath + list[i].getName();
				if (list[i].isDirectory()) {
				    name += "/";
				}
				nextlist.add(name);
			    }
			}
		    }
		}

		// Depth counts the levels still to descend and drops only once the current level is used
		// up.
		if (currentlist.size() == 0) {
		    depth--;
		    currentlist = nextlist;
		    nextlist = new LinkedList<String>();
		}
	    }
	}
	writeXMLResponse(response, respDoc);
    }

    /**
     * PROPPATCH implementation
     */
    protected void doProppatch(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException 
    {
        // PROPPATCH is always refused, whatever the body holds.
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /**
     * MKCOL implementation
     */
    protected void doMkcol(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
    {
        // The read-only check runs before the path check, so a read-only servlet answers 403 even
        // for disallowed paths.
        if (_readonly) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String path = getPath(request);
        if (!checkAllowPath(path)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        File file = new File(((HttpRequest)request).getDocumentPos(), path);
        // An existing target, whether a file or a directory, gets 405.
        if (file.exists()) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        // mkdirs also creates missing parents, so MKCOL on "/a/b/c" with no "/a" creates all
        // three; failure gives 409.
        if (file.mkdirs() == true) {
            response.setStatus(HttpServletResponse.SC_CREATED);
	    response.setContentLength(0);
        } else {
            response.sendError(HttpServletResponse.SC_CONFLICT);
        }
    }

    /**
     * Accept DELETE invocation
     */
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) 
	throws IOException, ServletException 
    {
        // deleteResource sets the status or sends the error itself; only on success is the body
        // length forced to zero.
        if (deleteResource(request, response)) {
            response.setContentLength(0);
        }
    }

    /**
     * Accept PUT invocation
     */
    protected void doPut(HttpServletRequest request, HttpServletResponse response) 
	throws IOException, ServletException 
    {
	// The length is zeroed after the inherited PUT handler has run.
	super.doPut(request, response);
	response.setContentLength(0);
    }

    /**
     * COPY implementation
     */
    protected void doCopy(HttpServletRequest request, HttpServletResponse response) 
	throws IOException, ServletException 
    {
        // copyResource sets 201 or 204 on success and sends its own error on failure.
        if (copyResource(request, response)) {
            response.setContentLength(0);
        }
    }

    /**
     * MOVE implementation
     */
    protected void doMove(HttpServletRequest request, HttpServletResponse response) 
	throws IOException, ServletException 
    {
        // The source path is taken before the copy, and the source is deleted only if the copy
        // succeeded. deleteResource then sets 204, so a successful MOVE answers 204. If the delete
        // fails, the copy stays at the destination and the reply carries the delete's error.
        String path = getPath(request);
        if (copyResource(request, response)) {
            if (deleteResource(path, request, response)) {
                response.setContentLength(0);
            }
        }
    }

    /**
     * LOCK implementation
     */
    protected void doLock(HttpServletRequest request, HttpServletResponse response) 
	throws IOException, ServletException 
    {
        // The fake-lock check precedes the read-only check, so with fake locking off a read-only
        // servlet answers 501, not 403.
        if (!_fakelock) {
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
            return;
        }
        if (_readonly) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
	    return;
        }
	// No lock state is kept; every accepted LOCK gets the same prop/lockdiscovery body holding
	// "true", whatever the request holds.
	Namespace ns = Namespace.getNamespace(NAMESPACE_DAV);
	Element respRootElem = new Element("prop", ns);
	Document respDoc = new Document(respRootElem);
	Element lockdiscoveryElem = new Element("lockdiscovery", ns);
	respRootElem.addContent(lockdiscoveryElem);
	lockdiscoveryElem.setText("true");
	response.setContentType("text/xml; charset=utf-8");
	writeXMLResponse(response, respDoc);
    }

    /**
     * UNLOCK implementation
     */
    protected void doUnlock(HttpServletRequest request, HttpServletResponse response) 
	throws IOException, ServletException 
    {
        if (!_fakelock) {
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
            return;
        }
        if (_readonly) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
	    return;
        }
        // Answers 204 without looking at any lock token.
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        response.setContentLength(0);
    }

    //------------------------------------------------------------------------------------------

    /**
     * Parse properties and create new file elements
     */
    private void parseProperties(HttpServletRequest request, File file, Element elem,
				 String path, int proptype, String[] properties) {
	// Appends one response element to elem, holding the href and a propstat whose content depends
	// on proptype.
	Namespace ns = Namespace.getNamespace(NAMESPACE_DAV);
	Element responseElem = new Element("response", ns);
	elem.addContent(responseElem);
	Element hrefElem = new Element("href", ns);
	responseElem.addContent(hrefElem);
	String contextPath = request.getContextPath();
	// A root context "/" becomes empty, so the href does not start with "//" when the path is
	// appended.
	if (contextPath.equals("/")) {
	    contextPath = "";
	}
	String name = file.getName();
	// If it's a directory we have to append a slash to the path
	if (file.isDirectory()) {
	    if (!path.endsWith("/")) {
		path = path + "/";
	    }
	}
	// Both the href and the display name pass through the inherited rewriteUrl.
	hrefElem.setText(rewriteUrl(request, contextPath + path));
	String encodename = rewriteUrl(request, name);

	Element propstatElem = new Element("propstat", ns);
	responseElem.addContent(propstatElem);
	Element statusElem = new Element("status", ns);
	propstatElem.addContent(statusElem);
	// This first propstat always says 200. In TYPE_PROP, names that cannot be served go into a
	// second propstat with 404.
	statusElem.setText("HTTP/1.1 200 OK");
	
	Element propElem = new Element("prop", ns);
	propstatElem.addContent(propElem);

	switch (proptype) {
	case TYPE_ALLPROP:
	    {
		Element displaynameElem = new Element("displayname", ns);
		propElem.addContent(displaynameElem);
		displaynameElem.setText(encodename);
		Element getlastmodifiedElem = new Element("getlastmodified", ns);
		propElem.addContent(getlastmodifiedElem);
                // Locks the shared _formats array, since concurrent requests use the same
                // formatter.
                synchronized (_formats) {
                   getlastmodifiedElem.setText(_formats[0].format(new Date(file.lastModified())));
                }

		// If it's a file we have to add file-specific properties
		if (!file.isDirectory()) {
		    Element getcontentlanguageElem = new Element("getcontentlanguage", ns);
		    propElem.addContent(getcontentlanguageElem);
		    getcontentlanguageElem.setText(Locale.getDefault().toString());
		    Element getcontentlengthElem = new Element("getcontentlength", ns);
		    propElem.addContent(getcontentlengthElem);
		    getcontentlengthElem.setText(Long.toString(file.length()));
		    Element getcontenttypeElem = new Element("getcontenttype", ns);
		    propElem.addContent(getcontenttypeElem);
		    getcontenttypeElem.setText(getServletContext().getMimeType(path));
		    Element resourcetypeElem = new Element("resourcetype", ns);
		    propElem.addContent(resourcetypeElem);
		} else {
		    // If it's a directory we have to add directory-specific properties
		    Element resourcetypeElem = new Element("resourcetype", ns);
		    propElem.addContent(resourcetypeElem);
		    Element collectionElem = new Element("collection", ns);
		    resourcetypeElem.addContent(collectionElem);
		}
	    }
	    break;
        case TYPE_PROPNAME:
	    {
		// Names only, with no values; directories list just displayname and the resource type
		// element.
		Element displaynameElem = new Element("displayname", ns);
		propElem.addContent(displaynameElem);

		// If it's a file we have to add file-specific properties
		if (!file.isDirectory()) {

		    Element getcontentlanguageElem = new Element("getcontentlanguage", ns);
		    propElem.addContent(getcontentlanguageElem);
		    Element getlastmodifiedElem = new Element("getlastmodified", ns);
		    propElem.addContent(getlastmodifiedElem);
		    Element getcontentlengthElem = new Element("getcontentlength", ns);
		    propElem.addContent(getcontentlengthElem);
		    Element getcontenttypeElem = new Element("getcontenttype", ns);
		    propElem.addContent(getcontenttypeElem);
		}
		Element resourcetypeElem = new Element("resoucetype", ns);
		propElem.addContent(resourcetypeElem);
	    }
	    break;
	case TYPE_PROP:
	    {
	        // A null or empty list leaves the prop element empty under the 200 status.
	        if (properties == null || properties.length <= 0)
                    break;

                List<String> notfoundProps = new LinkedList<String>();
                
                // Requested names are handled in order, so a name requested twice produces two
                // elements.
                for (int i = 0; i < properties.length; i++) {
                    String propname = properties[i];
 		    if (propname.equals("displayname")) {
                        Element displaynameElem = new Element("displayname", ns);
                        propElem.addContent(displaynameElem);
                        displaynameElem.setText(encodename);
                    } else if (propname.equals("getcontentlanguage")) {
                        // Content properties do not apply to directories, so they are reported as
                        // not found.
                        if (!file.isDirectory()) {
                            Element getcontentlanguageElem = new Element("getcontentlanguage", ns);
                            propElem.addContent(getcontentlanguageElem);
                            getcontentlanguageElem.setText(Locale.getDefault().toString());
                        } else {
                            notfoundProps.add(propname);
                        }
                    } else if (propname.equals("getcontentlength")) {
                        if (!file.isDirectory()) {
                            Element getcontentlengthElem = new Element("getcontentlength", ns);
                            propElem.addContent(getcontentlengthElem);
                            getcontentlengthElem.setText(Long.toString(file.length()));
                        } else {
                            notfoundProps.add(propname);
                        }
                    } else if (propname.equals("getcontenttype")) {
                        if (!file.isDirectory()) {
                            Element getcontenttypeElem = new Element("getcontenttype", ns);
                            propElem.addContent(getcontenttypeElem);
                            getcontenttypeElem.setText(getServletContext().getMimeType(path));
                        } else {
                            notfoundProps.add(propname);
                        }
                    } else if (propname.equals("getlastmodified")) {
                        Element getlastmodifiedElem = new Element("getlastmodified", ns);
                        propElem.addContent(getlastmodifiedElem);
                        synchronized (_formats) {
                           getlastmodifiedElem.setText(_formats[0].format(new Date(file.lastModified())));
                        }
                    } else if (propname.equals("resourcetype")) {
                        Element resourcetypeElem = new Element("resourcetype", ns);
                        propElem.addContent(resourcetypeElem);
	 		// If it's a directory we have to add directory-specific properties
	 		if (file.isDirectory()) {
	                   Element collectionElem = new Element("collection", ns);
	                   resourcetypeElem.addContent(collectionElem);
                        }
                    } else {
                        // Any name other than the six handled above is reported as not found.
                        notfoundProps.add(propname);
                    }
                }
                // Not-found names are echoed as empty elements in the DAV namespace. For example,
                // asking a directory for displayname and foo puts displayname under 200 and foo
                // under 404.
                if (notfoundProps.size() > 0) {
                    propstatElem = new Element("propstat", ns);
                    responseElem.addContent(propstatElem);
                    statusElem = new Element("status", ns);
                    propstatElem.addContent(statusElem);
                    statusElem.setText("HTTP/1.1 404 Not Found");
	 	    propElem = new Element("prop", ns);
	 	    propstatElem.addContent(propElem);
                    Iterator<String> it = notfoundProps.iterator();
                    while (it.hasNext()) {
                        Element notfoundElem = new Element(it.next(), ns);
                        propElem.addContent(notfoundElem);
                    }
                }
	    }
	    break;
	}
    }

    /**
     * Copy resource
     */
    private boolean copyResource(HttpServletRequest request, HttpServletResponse response) 
	throws IOException, ServletException 
    {
        // Guards run in order: read-only, path allowed, source exists, Destination present. Each
        // sends its own error and returns false.
        if (_readonly) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return false;
        }
        String path = getPath(request);
        if (!checkAllowPath(path)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return false;
        }
        File file = new File(((HttpRequest)request).getDocumentPos(), path);
        if (!file.exists()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return false;
        }
        String destPath = request.getHeader("Destination");
        if (destPath == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return false;
        }

	// Parsing destination header
	int protocolIndex = destPath.indexOf("://");
	if (protocolIndex >= 0) {
	    int firstSeparator = destPath.indexOf("/", protocolIndex + 4);
	    if (firstSeparator < 0) {
		destPath = "/";
	    } else {
		destPath = destPath.substring(firstSeparator);
	    }
	} else {
	    // Without a scheme, a leading server name is stripped and everything before the first
	    // colon is dropped, then everything up to the next slash; "host:8080/a" becomes ":8080/a"
	    // and then "/a".
	    String hostName = request.getServerName();
	    if ((hostName != null) && (destPath.startsWith(hostName))) {
		destPath = destPath.substring(hostName.length());
	    }

	    int portIndex = destPath.indexOf(":");
	    if (portIndex >= 0) {
		destPath = destPath.substring(portIndex);
	    }
	    
	    if (destPath.startsWith(":")) {
		int firstSeparator = destPath.indexOf("/");
		if (firstSeparator < 0) {
		    destPath = "/";
		} else {
		    destPath = destPath.substring(firstSeparator);
		}
	    }
	}

	// Remove the context path and url encoding from destination
        String contextPath = request.getContextPath();
        // The context path is stripped, then the rest is normalised, URL-decoded and passed
        // through the inherited getPath before being compared with the source.
        if (contextPath != null && destPath.startsWith(contextPath)) {
            destPath = destPath.substring(contextPath.length());
        }
	destPath = getPath(request, RequestUtil.URLDecode(RequestUtil.normalizePath(destPath)));

	// A destination equal to the source skips this block and gets 403 below.
	if (!destPath.equals(path)) {
	    if (!checkAllowPath(destPath)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return false;
	    }

	    // Overwrite defaults to true; only "T" in any case keeps it, so "F" or any other value
	    // means false.
	    boolean overwrite = true;
	    String overwriteStr = request.getHeader("Overwrite");
	    if (overwriteStr != null) {
		overwrite = overwriteStr.equalsIgnoreCase("T");
	    }

            File destFile = new File(((HttpRequest)request).getDocumentPos(), destPath);
	    boolean exists = destFile.exists();
	    // The status is set before copying, 204 when replacing and 201 when creating; a later copy
	    // failure replaces it with 500.
	    if (overwrite == true) {
		if (exists) {
		    response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		} else {
		    response.setStatus(HttpServletResponse.SC_CREATED);
		}
	    } else {
		if (exists) {
                    response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
		    return false;
		}
	    }

	    // Calls the recursive overload, which works on paths relative to the document position.
	    if (!copyResource(request, path, destPath)) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		return false;
	    }
	    return true;
	}
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
	return false;
    }

    /**
     * Copy resource file by file
     */
    private boolean copyResource(HttpServletRequest request, String src, String dst) 
	throws IOException, ServletException 
    {
	File srcfile = new File(((HttpRequest)request).getDocumentPos(), src);
        File dstfile = new File(((HttpRequest)request).getDocumentPos(), dst);

        // Files are streamed in 4096-byte chunks; a read of -1 ends the loop and a read of 0
        // writes nothing.
        if (!srcfile.isDirectory()) {
            FileInputStream is = null;
            FileOutputStream os = null;
            try {
                is = new FileInputStream(srcfile);
                os = new FileOutputStream(dstfile);
                byte[] buffer = new byte[4096];
                int readsize = 0;
                while (true) {
                    readsize = is.read(buffer);
                    if (readsize < 0) {
            		break;
                    }
                    if (readsize == 0) {
                    } else {
                	os.write(buffer, 0, readsize);
            	    }
                }
                // Closing explicitly lets a failed close return false; setting the stream to null
                // keeps the finally block from closing it a second time.
                try { is.close(); is = null; } catch(IOException e) { return false; }
                try { os.close(); os = null; } catch(IOException e) { return false; }
                // A source that cannot be written makes the copy read-only, and the modification
                // time is carried over.
                if (!srcfile.canWrite()) {
                    dstfile.setReadOnly();
                }
                dstfile.setLastModified(srcfile.lastModified());
            } catch(IOException e) {
        	return false;
            } finally {
        	if(is != null){
                    try { is.close(); } catch(Exception e) {}
        	}
        	if(os != null){
                    try { os.close(); } catch(Exception e) {}
        	}
            }
        } else {
	    // Directories get a slash so child names can be appended. The destination is created with
	    // mkdirs, its result ignored, and children are copied recursively; the copy stops at the
	    // first failure, and an empty directory just yields the created folder.
	    if (!src.endsWith("/")) {
		src = src + "/";
	    }
	    dstfile.mkdirs();
	    File [] list = srcfile.listFiles();
	    if (list != null && list.length > 0) {
		for (int i = 0; i < list.length; i++) {
		    String childdst = dst;
		    if (!childdst.endsWith("/")) {
			childdst += "/";
		    }
		    childdst += list[i].getName();
		    if (!copyResource(request, src + list[i].getName(), childdst)) return false;
		}
	    }
        }
	return true;
    }

    /**
     * Delete a resource
     */
    private boolean deleteResource(HttpServletRequest request, HttpServletResponse response) 
	throws IOException, ServletException 
    {
        String path = getPath(request);

	// The path comes from the request here; MOVE uses the other overload to pass the source path
	// it saved.
	return deleteResource(path, request, response);
    }

    /**
     * Delete a resource
     */
    private boolean deleteResource(String path, HttpServletRequest request, HttpServletResponse response) 
	throws IOException, ServletException 
    {
        // Guards run in order: read-only, path allowed, resource exists.
        if (_readonly) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return false;
        }
        if (!checkAllowPath(path)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return false;
        }
        File file = new File(((HttpRequest)request).getDocumentPos(), path);
        if (!file.exists()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return false;
        }
        if (file.isDirectory()) {
	    // The directory path must end with '/' so deleteCollection can append child names
	    if (!path.endsWith("/")) {
		path += "/";
	    }
	    // The contents are removed first, because File.delete removes only empty directories; if
	    // any child remains, the delete below fails and gives 403.
	    deleteCollection(request, file, path);
        }
        if (file.delete() == true) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return true;
        } else {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return false;
        }
    }

    /**
     * Delete a collection
     */
    private void deleteCollection(HttpServletRequest request, File file, String path) 
	throws IOException, ServletException 
    {
	// Depth-first: each subdirectory is emptied before its own delete. Failed child deletes are
	// ignored here and show up only when the parent's delete fails; path is used only to build the
	// recursive path.
	File[] list = file.listFiles();
	if (list != null && list.length > 0) {
	    for (int i = 0; i < list.length; i++) {
		if (list[i].isDirectory()) {
		    deleteCollection(request, list[i], path + list[i].getName() + "/");
		}
		if (list[i].delete() == true) {
		} else {
		    // Do nothing
    		}
	    }
	}
    }

    /**
     * Write the response in xml format
     */
    protected void writeXMLResponse(HttpServletResponse response, Document doc) 
	throws IOException 
    {
        // The document is serialised into memory first so that Content-Length can be set before
        // the body is written.
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream(1024);
	    XMLOutputter outputter = new XMLOutputter();
	    outputter.output(doc, bos);
            byte[] buffer = bos.toByteArray();
            response.setContentLength(buffer.length);
            response.getOutputStream().write(buffer);

        } finally { 
            if (bos != null) {
               try { bos.close(); } catch(Exception e) {}
            }
        }
    }
}
