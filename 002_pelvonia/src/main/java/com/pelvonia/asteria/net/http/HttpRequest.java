package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.net.util.CollectionEnumerator;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.imime.ByteBuffer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The <b>HttpRequest</b> object encapsulates all Hypertext Transfer Protocol (HTTP) request.
 * 
 * <p> This class extends {@link Request} and implements {@link javax.servlet.http.HttpServletRequest } interface.</p>
 *  
 *
 */
public class HttpRequest extends Request
    implements HttpServletRequest
{
    protected HttpWorker _worker = null;
    protected InetAddress _inetaddress = null;

    protected String _method = null;
    /**
     * The Request-URI, query string, servlet path and path info are kept as raw bytes. The String
     * getters decode them on each call, as UTF-8 unless an encoding is passed.
     */
    protected byte[] _requesturi = null;
    protected byte[] _queryString = null;

    protected String _requestedSessionId = null;
    protected boolean _requestedSessionURL = false;
    protected boolean _requestedSessionCookie = false;

    protected String _contextPath = null;
    protected byte[] _servletPath = null;
    protected byte[] _pathInfo = null;

    protected List<Cookie> _cookies = new ArrayList<Cookie>(2);
    protected SessionObject _session = null;
    protected Principal _principal = null;
    protected String _authType = null;

    protected String _documentRoot = null;
    protected String _documentPos = null;

    /**
     * Set before parsing starts, so Accept-Language is read at most once per request, even when it
     * yields no locales.
     */
    protected boolean _localesParsed = false;
    protected ArrayList<Locale> _locales = new ArrayList<Locale>();
    /**
     * Captured once when the class loads. Later changes to the JVM default locale do not affect
     * it.
     */
    protected static Locale _defaultLocale = Locale.getDefault();

    void setWorker(HttpWorker worker)
    {
        _worker = worker;
    }

    /**
     * Gets httpWorker of this request.
     * 
     * @return HTTP worker
     */
    public HttpWorker getWorker()
    {
       return _worker;
    }

    /**
     * Create InputStream.
     * <p>
     * This method can be overridden.
     * </p>
     * 
     * @return created ServletInputStream
     * @throws IOException IO error occurs
     */
    protected ServletInputStream createInputStream()
       throws IOException
    {
        HttpRequestStream stream = new HttpRequestStream(this);
        // Without chunked coding and without a known length (negative _contentLength), the body
        // can only end where the connection ends; in that case setConnectionClose is called on the
        // response.
        if(!stream.isChunk() && (_contentLength < 0))
        {
            _response.setConnectionClose();
        }

        return stream;
    }

    void finishRequest()
        throws IOException
    {
        if(_stream == null)
        {
            // If the body was never opened, the stream is created here before the base class
            // finishes the request. This applies only to HTTP/1.1 requests that may carry a body,
            // meaning any non-zero length, including a negative "unknown". Requests with length 0
            // and other protocol versions skip this.
            if((_contentLength != 0) && (_protocol != null) && _protocol.equals("HTTP/1.1"))
            {
               getInputStream();
            }
        }

        super.finishRequest();
    }

    /**
     * Sets document root directory according to virtual host.
     * 
     * @param documentRoot document root directory
     */
    public void setDocumentRoot(String documentRoot)
    {
        _documentRoot = documentRoot;
        try
        {
            // Null or empty means the context's document base. An absolute path is used exactly as
            // given. A relative one is resolved against the base and canonicalized, so "docs"
            // under "/srv" gives "/srv/docs". If canonicalizing fails, the base is used.
            // _documentRoot keeps the value as passed.
            if((_documentRoot == null) || (_documentRoot.length() == 0))
            {
                _documentPos = _context.getDocumentBase();
            }
            else if((new File(documentRoot)).isAbsolute())
            {
                _documentPos = documentRoot;
            }
            else
            {
                _documentPos = (new File(_context.getDocumentBase(), documentRoot)).getCanonicalPath();
            }
        }
        catch(IOException e)
        {
            _documentPos = _context.getDocumentBase();
        }
    }

    /**
     * Gets document root directory according to virtual host.
     * 
     * @return document root directory
     */
    public String getDocumentRoot()
    {
        // Returns the value as passed to setDocumentRoot, not the resolved path; getDocumentPos
        // gives that.
        if(_documentRoot != null)
        {
            return _documentRoot;
        }

        return _context.getDocumentRoot();
    }

    /**
     * Gets document base directory which is matched to Request-URI.
     * 
     * @return document directory
     */
    public String getDocumentPos()
    {
        if(_documentPos != null)
        {
           return _documentPos;
        }

        return _context.getDocumentPos();
    }

    void setMethod(String method)
    {
        _method = method;
    }

    void setRequestURI(byte[] uri)
    {
        _requesturi = uri;
    }

    void setRequestedSessionId(String id)
    {
        _requestedSessionId = id;
    }

    void setRequestedSessionURL(boolean flag)
    {
        _requestedSessionURL = flag;
    }

    void setRequestedSessionCookie(boolean flag)
    {
        _requestedSessionCookie = flag;
    }

    void setQueryString(byte[] query)
    {
        _queryString = query;
    }

    void setContextPath(String contextPath)
    {
        _contextPath = contextPath;
    }

    void setServletPath(byte[] servletPath)
    {
        _servletPath = servletPath;
    }

    void setPathInfo(byte[] pathInfo)
    {
        _pathInfo = pathInfo;
    }

    void addCookie(Cookie cookie)
    {
        synchronized(_cookies)
        {
            _cookies.add(cookie);
        }
    }

    void setUserPrincipal(Principal principal)
    {
        _principal = principal;
    }

    void setAuthType(String authType)
    {
        _authType = authType;
    }

    //
    // private
    //
    private ParameterNameValue existParameter(byte[] name)
    {
        // Linear search from the head, so building n distinct names costs on the order of n
        // squared comparisons. Usable only while _parameters is non-null, that is, during parsing.
        Iterator<ParameterNameValue> it = _parameters.iterator();
        ParameterNameValue p;
        while(it.hasNext())
        {
            p = it.next();
            if(p.equalsName(name))
            {
                return p;
            }
        }

        return null;
    }

    /**
     * Parse parameter from URLEncoded buffer.
     *
     * @param buffer input buffer.
     */
    protected void parseParametersURLEncoded(byte[] buffer)
    {
        // Parameters are parsed at most once per request. The first parse method to run under the
        // mutex decides the set, and later calls return at once.
        synchronized (_parameters_mutex)
        {
            if (_parameters != null)
            {
                return;
            }

            _parameters = new LinkedList<ParameterNameValue>();

            parseParametersURLEncoded(getQueryString());

            // The query string is always used. The body is used only when the method is POST, PUT
            // or not yet set.
            if (_method != null && !(_method.equals("POST") || _method.equals("PUT")))
            {
                return;
            }

            try
            {
                // UTF-8 is a charset every Java platform must support, so this exception is not
                // expected.
                parseParametersURLEncoded(new String(buffer, "utf-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                // ignore
            }
        }
    }

    /**
     * Splits name=value pairs at '&' and decodes '+' and %XX into bytes. Unescaped characters are
     * stored as their low 8 bits, so non-ASCII text must arrive %-encoded. Null or empty input
     * adds nothing.
     */
    protected void parseParametersURLEncoded(String data)
    {
        if(data == null || data.length() <= 0)
        {
            return;
        }

        final int length = data.length();
        int i;
        char c;

        ByteBuffer name = new ByteBuffer();
        ByteBuffer value = new ByteBuffer();
        boolean bname = true;

        byte[] nameb = null;
        byte[] valueb = null;
        ParameterNameValue pnv = null;

        for(i = 0; i < length; i++)
        {
            c = data.charAt(i);
            switch(c)
            {
                case '+':
                    if(bname)
                    {
                        name.append(' ');
                    }
                    else
                    {
                        value.append(' ');
                    }
                    break;

                case '%':
                    try
                    {
                        // Takes exactly two hex digits, so "%3D" gives byte 0x3D. A truncated or
                        // non-hex escape stops parsing altogether. The pair in progress and
                        // everything after it are dropped, while pairs already stored stay.
                        final byte b = (byte) Integer.parseInt(data.substring(i + 1, i + 3), 16);
                    if(bname)
                        {
                            name.append(b);
                        }
                        else
                        {
                            value.append(b);
                        }

                        // Skips the two hex digits; the loop's own increment moves past the last
                        // one.
                        i += 2;
                    }
                    catch(NumberFormatException | IndexOutOfBoundsException e)
                    {
                        return;
                    }
                    break;

                case '=':
                    // A second '=' inside one pair ends all parsing, so "x=0&a=1=2&b=3" yields
                    // only x.
                    if(bname)
                    {
                        bname = false;
                    }
                    else
                    {
                        return;
                    }
                    break;

                case '&':
                    nameb = name.toByteArray();
                    // A pair with an empty name, such as "=v", is dropped. A name with no '=' is
                    // stored with an empty value. A repeated name adds another value to the
                    // existing entry, in the order seen.
                    if(nameb.length > 0)
                    {
                        valueb = value.toByteArray();

                        pnv = existParameter(nameb);
                        if(pnv != null)
                        {
                            pnv.addValue(valueb);
                        }
                        else
                        {
                            pnv = new ParameterNameValue(nameb, valueb);
                            _parameters.add(pnv);
                        }
                    }

                    // Fresh buffers for the next pair, which starts again in the name part.
                    name = new ByteBuffer();
                    value = new ByteBuffer();
                    bname = true;
                    break;

                default:
                    if(bname)
                    {
                        name.append((byte) c);
                    }
                    else
                    {
                        value.append((byte) c);
                    }
            }
        }

        // The last pair has no trailing '&', so it is stored here under the same rules.
        nameb = name.toByteArray();
        if(nameb.length > 0)
        {
            valueb = value.toByteArray();

            pnv = existParameter(nameb);
            if(pnv != null)
            {
                pnv.addValue(valueb);
            }
            else
            {
                pnv = new ParameterNameValue(nameb, valueb);
                _parameters.add(pnv);
            }
        }
    }

    /**
     * Parse parameter from Form submit.
     *
     * @param buffer input buffer.
     */
    protected void parseParametersFormData(byte[] buffer)
    {
        synchronized (_parameters_mutex)
        {
            if(_parameters != null)
            {
                return;
            }

            _parameters = new LinkedList<ParameterNameValue>();

            // Only the query string is parsed here; the buffer is not read for parameters.
            parseParametersURLEncoded(getQueryString());
        }
    }

    protected void parseParameters()
    {
        synchronized (_parameters_mutex)
        {
            if(_parameters != null)
            {
                return;
            }

            _parameters = new LinkedList<ParameterNameValue>();
            // With no method set, nothing is parsed, not even the query string.
            if(_method != null)
            {
                parseParametersURLEncoded(getQueryString());
                // The body is read only for POST or PUT with a positive Content-Length. A body of
                // unknown length (negative value, as with chunked coding) is not parsed.
                if((_method.equals("POST") || _method.equals("PUT")) && (_contentLength > 0))
                {
                    String contentType = getContentTypeType();
                    if(contentType != null)
                    {
                        if(contentType.equals("application/x-www-form-urlencoded"))
                        {
                            // Any failure while reading or decoding the body is ignored, leaving
                            // only the query string parameters.
                            try
                            {
                                byte[] buffer = doGetBodyBuffer();
                                parseParametersURLEncoded(new String(buffer, "utf-8"));
                            }
                            catch(Exception e)
                            {
                                // ignore
                            }
                        }
                        else if(contentType.equals("multipart/form-data"))
                        {
                        }
                    }
                }
            }
        }
    }

// Methods to implements Request class

    void setInetAddress(InetAddress inetaddress)
    {
        _inetaddress = inetaddress;
    }

    InetAddress getInetAddress()
    {
        if(_inetaddress == null)
        {
            try
            {
                _inetaddress = InetAddress.getByName(getRemoteAddr());
            }
            catch(UnknownHostException e)
            {
                // ignore
            }
        }

        return _inetaddress;
    }

    /**
     * Returns the raw bytes of the servlet path.
     *
     * @return servlet path buffer
     */
    public byte[] getServletPathBuffer()
    {
        return _servletPath;
    }

    /**
     * Returns the servlet path decoded with the given encoding.
     *
     * @param encoding character encoding
     * @return servlet path, or null if not set or the encoding is unsupported
     */
    public String getServletPath(String encoding)
    {
        if(_servletPath == null)
        {
            return null;
        }

        try
        {
            return new String(_servletPath, encoding);
        }
        catch(UnsupportedEncodingException e)
        {
            return null;
        }
    }

    /**
     * Returns the raw bytes of the path info.
     *
     * @return path info buffer
     */
    public byte[] getPathInfoBuffer()
    {
        return _pathInfo;
    }

    /**
     * Returns the path info decoded with the given encoding.
     *
     * @param encoding character encoding
     * @return path info, or null if not set or the encoding is unsupported
     */
    public String getPathInfo(String encoding)
    {
        if(_pathInfo == null)
        {
            return null;
        }

        try
        {
            return new String(_pathInfo, encoding);
        }
        catch(UnsupportedEncodingException e)
        {
            return null;
        }
    }

    /**
     * Returns the raw bytes of the query string.
     *
     * @return query string buffer
     */
    public byte[] getQueryStringBuffer()
    {
        return _queryString;
    }

    /**
     * Returns the query string decoded with the given encoding.
     *
     * @param encoding character encoding
     * @return query string, or null if not set or the encoding is unsupported
     */
    public String getQueryString(String encoding)
    {
        if(_queryString == null)
        {
            return null;
        }

        try
        {
            return new String(_queryString, encoding);
        }
        catch(UnsupportedEncodingException e)
        {
            return null;
        }
    }

    /**
     * Returns the raw bytes of the Request-URI.
     *
     * @return Request-URI buffer
     */
    public byte[] getRequestURIBuffer()
    {
        return _requesturi;
    }

    /**
     * Returns the Request-URI decoded with the given encoding.
     *
     * @param encoding character encoding
     * @return Request-URI, or null if not set or the encoding is unsupported
     */
    public String getRequestURI(String encoding)
    {
        if(_requesturi == null)
        {
            return null;
        }

        try
        {
            return new String(_requesturi, encoding);
        }
        catch(UnsupportedEncodingException e)
        {
            return null;
        }
    }

// Methods to implements HttpServletRequest interface

    public String getAuthType()
    {
        return _authType;
    }

    /**
     * This method returns the portion of the request URI that indicates the
     * context of the request. 
     * <p>
     * The context path always comes first in a request URI. 
     * The path starts with a "/" character but does not end with a "/" character. 
     * For servlets in the default (root) context, this method returns "".
     * </p>
     * 
     */
    public String getContextPath()
    {
        return _contextPath;
    }

    /**
     * This method returns the IP address of the client or last proxy that sent the request.
     * 
     * @return client's IP address
     */
    public String getRemoteAddr()
    {
        return _inetaddress.getHostAddress();
    }

    /**
     * Returns the qualified name of the client or the last proxy that sent the request.
     * 
     * <p>If the engine cannot or chooses not to resolve the hostname
     * (to improve performance), this method returns the dotted-string form of
     * the IP address.</p>
     * 
     */
    public String getRemoteHost()
    {
        // InetAddress.getHostName may perform a reverse name lookup, which can block.
        return _inetaddress.getHostName();
    }

    /**
     * This method returns an array containing all of the Cookie objects the client sent with this request.
     */
    public Cookie[] getCookies()
    {
        synchronized(_cookies)
        {
            // No cookies gives null, not an empty array, as the servlet API expects. Otherwise the
            // caller gets a copy taken under the lock.
            if(_cookies.size() < 1)
            {
                return null;
            }
            else
            {
                Cookie[] results = new Cookie[_cookies.size()];
                return _cookies.toArray(results);
            }
        }
    }

    public long getDateHeader(String name)
    {
        String value = getHeader(name);
        if(value == null)
        {
            return (-1);
        }

        // The formats are static and shared, and SimpleDateFormat is not thread-safe, so all
        // parsing is serialized on the array. They are tried in order and the first that parses
        // wins. A value that none accepts raises IllegalArgumentException carrying the value.
        synchronized(_formats)
        {
            for(int i = 0; i < _formats.length; i++)
            {
                try
                {
                    Date date = _formats[i].parse(value);
                    return (date.getTime());
                }
                catch(ParseException e)
                {
                }
            }
        }

        throw new IllegalArgumentException(value);
    }

    /**
     * This method returns the value of the specified request header
     * Case-insensitive
     * <p>
     * If the request did not include a header of the specified name,
     * this method returns null.
     * If there are multiple headers with the same name, this method
     * returns the first head in the request.
     * </p>
     * <p>
     * The header name is case insensitive.
     * You can use this method with any request header.
     * </p>
     */
    public String getHeader(String name)
    {
        // Returns null, rather than failing, when no headers were set.
        return (_headers == null) ? null : _headers.getHeader(name);
    }

    /**
     * This method returns an enumeration of all the header names this request contains.
     */
    public Enumeration<String> getHeaderNames()
    {
        return _headers.getHeaderNames();
    }

    /**
     * This method returns all the values of the specified request header
     * as an <b>Enumeration</b> of <b>String</b> objects.
     * <p>
     * Some headers, such as <b>Accept-Language</b> can be sent by clients
     * as several headers each with a different value rather than sending
     * the header as a comma separated list.
     * </p>
     * <p>
     * If the request did not include any headers of the specified name,
     * this method returns an empty <b>Enumeration</b>.
     * The header name is case insensitive.
     * If there are multiple headers with the same name,
     * this method returns all the headers as elements of
     * the <b>Enumeration</b> object.
     * </p>
     */
    public Enumeration<Object> getHeaders(String name)
    {
        return _headers.getHeaders(name);
    }

    public int getIntHeader(String name)
    {
        String s = getHeader(name);
        // A missing header gives -1; a non-numeric value lets NumberFormatException through.
        return (s == null) ? (-1) : Integer.parseInt(s);
    }

    public String getMethod()
    {
        return _method;
    }

    public String getPathInfo()
    {
        return getPathInfo("utf-8");
    }

    public String getPathTranslated()
    {
        // Null without path info; otherwise the path info, decoded as UTF-8, is mapped through the
        // context.
        return (_pathInfo == null) ? null : _context.getRealPath(getPathInfo());
    }

    public String getQueryString()
    {
        return getQueryString("utf-8");
    }

    public String getRemoteUser()
    {
        if(_principal != null)
        {
            // A User principal reports its canonical name instead of getName().
            if(_principal instanceof User)
            {
                return ((User) _principal).getCanonicalName();
            }
            else
            {
                return _principal.getName();
            }
        }
        else
        {
            return null;
        }
    }

    public String getRequestedSessionId()
    {
        return _requestedSessionId;
    }

    public String getRequestURI()
    {
        return getRequestURI("utf-8");
    }

    public StringBuffer getRequestURL()
    {
        final StringBuffer url = new StringBuffer(128);

        String scheme = getScheme();
        int port = getServerPort();
        // An unknown port (negative) is taken as 80.
        if(port < 0)
        {
            port = 80;
        }

        url.append(scheme);
        url.append("://");
        url.append(getServerName());
        if((scheme.equals("http") && (port != 80)) || (scheme.equals("https") && (port != 443)))
        {
            url.append(':');
            url.append(port);
        }

        url.append(getRequestURI());

        return (url);
    }

    public String getServletPath()
    {
        return getServletPath("utf-8");
    }

    public HttpSession getSession()
    {
        return getSession(true);
    }

    public HttpSession getSession(boolean bcreate)
    {
        // A cached session that has since become invalid is dropped, so it is looked up or created
        // again.
        if((_session != null) && !_session.isValid())
        {
            _session = null;
        }

        if(_session != null)
        {
            return (_session);
        }

        // Without a context no session can be found or created, and null is returned.
        if(_context != null)
        {
            SessionManager manager = _context.getSessionManager();
            // The id sent by the client is tried first. An unknown or invalid id falls through to
            // creation when bcreate allows it.
            if(_requestedSessionId != null)
            {
                _session = manager.get(_requestedSessionId);
                if((_session != null) && !_session.isValid())
                {
                    _session = null;
                }
                if(_session != null)
                {
                    return (_session);
                }
            }

            if(!bcreate)
            {
                return (null);
            }

            // The new session is cached for this request; _requestedSessionId keeps the client's
            // original value.
            _session = manager.create();
        }

        return (_session);
    }

    public Principal getUserPrincipal()
    {
        return (_principal);
    }

    public boolean isRequestedSessionIdFromCookie()
    {
        // Both flags count only when the client actually sent a session id.
        return (_requestedSessionId != null) ? _requestedSessionCookie : false;
    }

    /**
     * @deprecated
     */
    @Deprecated
    public boolean isRequestedSessionIdFromUrl()
    {
        return isRequestedSessionIdFromURL();
    }

    public boolean isRequestedSessionIdFromURL()
    {
        return (_requestedSessionId != null) ? _requestedSessionURL : false;
    }

    public boolean isRequestedSessionIdValid()
    {
        if(_requestedSessionId == null)
        {
            return false;
        }

        return false;
    }

    public boolean isUserInRole(String role)
    {
        if(_principal != null)
        {
            // Roles are known only for User principals; any other principal, or none, is in no
            // role.
            if(_principal instanceof User)
            {
                return ((User) _principal).hasRole(role);
            }
        }

        return (false);
    }

// Methods of Locales

    /**
     * Gets preferred locale.
     */
    public Locale getLocale()
    {
        if(!_localesParsed)
        {
            parseLocales();
        }

        if(_locales.size() > 0)
        {
            // Entries are sorted by quality, so the first one is the most preferred.
            return _locales.get(0);
        }
        else
        {
            return _defaultLocale;
        }
    }

    /**
     * Gets locales as "Accept-Language" header order.
     */
    public Enumeration<Locale> getLocales()
    {
        if(!_localesParsed)
        {
            parseLocales();
        }

        // When no usable locale was sent, the default is stored in the list itself. Later calls
        // then see it too, and addLocale appends after it.
        if(_locales.size() == 0)
        {
            _locales.add(_defaultLocale);
        }

        return new CollectionEnumerator<Locale>(_locales);
    }

    /**
     * Parses the accept-language headers to create the Locales.
     */
    protected void parseLocales()
    {
        // Set first, so a header with no usable entries is not parsed again.
        _localesParsed = true;

        // Each Accept-Language header is sorted on its own and appended in turn. With several
        // headers, the overall order follows the headers, and quality orders entries only within
        // one header.
        Enumeration<Object> values = getHeaders("accept-language");
        while(values.hasMoreElements())
        {
            String value = values.nextElement().toString();
            parseLocalesHeader(value);
        }
    }

    /**
     * Adds a locale and append to the end of list.
     * @param locale locale
     */
    public void addLocale(Locale locale)
    {
        _locales.add(locale);
    }

    /**
     * Process the value of the accept-language header from the request.
     * 
     * @param value the value of the accept-language header
     */
    protected void parseLocalesHeader(String value)
    {
        // Store the accumulated languages that have been requested in a local collection, sorted by the quality value
        TreeMap<Double, ArrayList<Locale>> locales = new TreeMap<Double, ArrayList<Locale>>();

        // Preprocess the value to remove all whitespace
        int white = value.indexOf(' ');
        if(white < 0)
        {
            white = value.indexOf('\t');
        }
        // Example: "en-US, fr;q=0.5" becomes "en-US,fr;q=0.5". Once either space or tab is found,
        // both are removed.
        if(white >= 0)
        {
            final StringBuilder sb = new StringBuilder();
            int len = value.length();
            for(int i = 0; i < len; i++)
            {
                char ch = value.charAt(i);
                if((ch != ' ') && (ch != '\t'))
                {
                    sb.append(ch);
                }
            }
            value = sb.toString();
        }

        // Process each comma-delimited language specification
        parser.setString(value);
        // The parser is an instance field, so this method must not run on one request from two
        // threads at once. setString has reset its index to 0.
        int length = parser.getLength();
        while(true)
        {
            // Extract the next comma-delimited entry
            int start = parser.getIndex();
            if(start >= length)
            {
                break;
            }
            // Moves to the next comma or to the end. advance then steps over the comma and has no
            // effect at the end.
            int end = parser.findChar(',');
            String entry = parser.extract(start, end).trim();
            parser.advance();	// For the following entry

            // Extract the quality (q) value from the entry (if any), and adjust the remaining entry value appropriately
            double quality = 1.0;
            int semi = entry.indexOf(";q=");
            if(semi >= 0)
            {
                try
                {
                    // Anything after "q=" must be a plain number. "fr;q=0.5;x" fails to parse,
                    // gets quality 0, and is skipped below.
                    quality = Double.parseDouble(entry.substring(semi + 3));
                }
                catch(NumberFormatException e)
                {
                    quality = 0.0;
                }
                entry = entry.substring(0, semi);
            }

            // Skip this entry if it has no quality or is the wildcard
            if((quality < 0.00005) || ("*".equals(entry)))
            {
                // The threshold treats q=0, and any value below 0.00005, as refused.
                continue;
            }

            // Extract the language and country components and create the corresponding Locale entry
            // Assume the locale value use the RFC 3066 syntax or be the empty string = ""
            String language = null;
            String country = null;
            String variant = null;
            int dash = entry.indexOf('-');
            if(dash < 0)
            {
                language = entry;
                country = "";
                variant = "";
            }
            else
            {
                language = entry.substring(0, dash);
                country = entry.substring(dash + 1);
                int vDash = country.indexOf('-');
                // Only the first two dashes split. "zh-Hant-TW" gives language "zh", country
                // "Hant" and variant "TW"; anything after a third dash stays in the variant.
                if(vDash > 0)
                {
                    String cTemp = country.substring(0, vDash);
                    variant = country.substring(vDash + 1);
                    country = cTemp;
                }
                else
                {
                    variant = "";
                }
            }
            // An empty entry, as from ",,", yields a locale whose parts are all empty.
            Locale locale = new Locale(language, country, variant);

            // Store this locale in the sorted ensemble
            Double key = -quality;
            // The key is the negated quality, so the ascending TreeMap yields the highest quality
            // first. Equal qualities share a list and keep their header order:
            // "fr;q=0.5,en,de;q=0.5" gives en, fr, de.
            ArrayList<Locale> values = locales.get(key);
            if(values == null)
            {
                values = new ArrayList<Locale>();
                locales.put(key, values);
            }
            values.add(locale);
        }

        // Copy predefined locales into our own list
        Double key;
        ArrayList<Locale> list;
        Iterator<Locale> values;
        Locale locale;
        for(Iterator<Double> keys = locales.keySet().iterator(); keys.hasNext();)
        {
            key = keys.next();
            list = locales.get(key);
            for(values = list.iterator(); values.hasNext();)
            {
                locale = values.next();
                addLocale(locale);
            }
        }
    }

    /**
     * One parser per request, reused for every Accept-Language header.
     */
    private StringParser parser = new StringParser();

    /**
     * Internal utility class.
     * 
     * A String parser that supports delimited parsing of a String.
     * 
     */
    private class StringParser
    {
        /**
         * Default constructor.
         */
        public StringParser()
        {
            this(null);
        }

        /**
         * Constructor.
         * 
         * @param string the String used by the parser
         */
        public StringParser(String string)
        {
            setString(string);
        }

        private char[] _chars = null;
        private int _index = 0;
        private int _length = 0;
        private String _string = null;

        /**
         * Get the current index of the parser in the String.
         * 
         * @return The current index
         */
        public int getIndex()
        {
            return (_index);
        }

        /**
         * Get the length of the String.
         * 
         * @return The String length
         */
        public int getLength()
        {
            return (_length);
        }

        /**
         * Set the String used by the parser.
         * <p>
         * Setting a new String resets, as a side effect, the current index of the parser
         * </p>
         * @param string the String used by the parser
         */
        public void setString(String string)
        {
            _string = string;
            // A null string behaves as an empty one.
            if(_string != null)
            {
                _length = _string.length();
                _chars = _string.toCharArray();
            }
            else
            {
                _length = 0;
                _chars = new char[0];
            }
            reset();
        }

        /**
         * Advance the parser to the next position in the String.
         */
        public void advance()
        {
            if(_index < _length)
            {
                _index++;
            }
        }

        /**
         * Get a substring of a specified <b>String</b>.
         * 
         * @param begin index of the first character of the substring
         * @param end index of the character following the last character of the substring
         * @return the requested substring or an empty string if the indices are invalid
         */
        public String extract(int begin, int end)
        {
            // An empty or reversed range, or one past the end, gives "" instead of an exception.
            if((begin < 0) || (begin >= end) || (end > _length))
            {
                return ("");
            }
            else
            {
                return _string.substring(begin, end);
            }
        }

        /**
         * Get the position of a specified character into the <b>String</b> held by the parser
         * If the character is not found, the index at the
         * end of the <b>String</b> is returned instead.
         * 
         * @param ch the character to locate
         * @return the position of the character or the index at the end of the String else
         */
        public int findChar(char ch)
        {
            // Leaves the index on the found character, or on the length when the character is
            // absent, and returns that index.
            while(_index < _length)
            {
                if(ch == _chars[_index])
                {
                    break;
                }
                _index++;
            }

            return (_index);
        }

        /**
         * Set the current index of the parser at the beginning of the String.
         */
        public void reset()
        {
            _index = 0;
        }
    }

// Static members

    protected static SimpleDateFormat[] _formats =
        {
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US),
            new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
            new SimpleDateFormat("EEE MMMM d HH:mm:ss yyyy", Locale.US) };

    static
    {
        // HTTP dates are in GMT. The zone also applies when a pattern has no zone field, as with
        // the third, asctime-style one.
        TimeZone gmtZone = TimeZone.getTimeZone("GMT");
        for(int i = 0; i < _formats.length; i++)
        {
            _formats[i].setTimeZone(gmtZone);
        }
    }
}
