/*
 * Serves HTTP requests by matching the servlet path to a flow, running that flow through the
 * engine's request queue and writing its result as the response. process first looks for a URL
 * trigger of the configured user. It then tries one of the repository master, rebinding that
 * trigger's project name to the configured user. Failing both, and when direct execution is on, it
 * reads "/<project>.xfp/<flow>" as a project file under the document root, optionally compiling
 * and registering that file. It builds the input stream and parameters from the request, attaches
 * a session found through a cookie, queues a FlowWorkInfo and waits up to the flow's timeout;
 * normalEnd and its helpers turn the result into status, headers, cookies and body, while the
 * error helpers render a shared page template. init must have read the user and settings first:
 * with no user configured, process declines every request and the HTTP methods fall back to the
 * superclass.
 */
package com.pelvonia.asteria.flowengine2.ashttpd;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.execute.SystemVariables;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectCompiler;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.RequestQueue;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowengine2.trigger2.URLTrigger;
import com.pelvonia.asteria.flowengine2.util.velocity.VelocityVariables;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.control.HttpEndComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.HttpStartComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.StartComponent;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.MIMEConverter;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.net.http.ErrorPageFilter;
import com.pelvonia.asteria.net.http.HttpContext;
import com.pelvonia.asteria.net.http.HttpRequest;
import com.pelvonia.asteria.net.http.HttpResponse;
import com.pelvonia.asteria.net.http.VelocityServlet;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.mime.URLEncode;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.imime.BooleanHolder;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.ContentDispositionParser;
import com.pelvonia.imime.CookieParser;
import com.pelvonia.imime.HTTPContentParser;
import com.pelvonia.imime.IEContentDispositionParser;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.w3c.dom.Document;

/**
 * Servlet that executes flows addressed by URL.
 */
public class FlowExecByURL extends VelocityServlet
{
private static final long	serialVersionUID = -6233074499639579595L;
/**
 * Shared by all instances; every call below passes a numeric message code, with arguments, rather
 * than literal text.
 */
protected static final Logger	log = new Logger(
										"com.pelvonia.asteria.flow." +
										"HttpListener",
										EngineInfo.getInstance()
									);

/**
 * Names of servlet context init parameters read in init; the two error page parameters override
 * the defaults held by FlowHttpWorker.
 */
static final String	PARAM_ERROR_PAGE = "ERROR_PAGE";
static final String	PARAM_ERROR_PAGE_ENCODING = "ERROR_PAGE_ENCODING";
static final String	PARAM_USERNAME = "USERNAME";

/**
 * Direct execution runs "/<project>.xfp/<flow>" URLs without a trigger; the default flow name is
 * the redirect target when a URL stops at the project file itself.
 */
static final String	PARAM_FLOW_DIRECT_EXECUTE = "FLOW_DIRECT_EXECUTE";
static final String	PARAM_DIRECT_EXECUTE_DEFAULT =
												"DIRECT_EXECUTE_DEFAULT";
static final boolean	DEFAULT_FLOW_DIRECT_EXECUTE = true;
static final String		DEFAULT_DIRECT_EXECUTE_DEFAULT = "Flow1";

/**
 * When true, a project file that exists in the user's home directory but is unknown to the project
 * manager is compiled and registered on its first request.
 */
static final String	PARAM_AUTO_REGISTER = "AUTO_REGISTER";
static final boolean	DEFAULT_AUTO_REGISTER = false;

//session cookie name
private static final String FLOW_COOKIE_NAME = "ASTERIA_FLOWSERVICE";
/**
 * Created on the first error and shared by every instance of this class, so it keeps the encoding
 * of the instance that created it.
 */
private static ErrorPageFilter	ERROR_FILTER = null;

/**
 * Encodes cookie values written for HTTP end components and decodes cookies read into HTTP start
 * components, both as UTF-8.
 */
private static final URLEncode _urlencode = new URLEncode( "utf-8" );

/**
* Returns the message of the exception, with the component name for flow exceptions.
*/
private static String getErrorMessage( Exception e ) {
	if( e instanceof FlowException ) {
		return ((FlowException) e).getMessageWithComponentName();
	}
	else {
		return e.getMessage();
	}
}

/**
 * Returns the name of the session cookie.
 *
 * @return	cookie name
 */
public static String getFlowCookieName() {
	return FLOW_COOKIE_NAME;
}

/**
 * The context's setting path, used as the path of the session cookie.
 */
private String
	_contextName = null;

/**
 * Owner of the triggers and projects this servlet serves; while null, process returns false for
 * every request.
 */
protected String
	_username = null;
/**
 * The user's "repository.master" attribute; when set, that user's URL triggers act as a fallback,
 * with the project name applied to _username.
 */
private String _repositoryMaster = null;
private boolean
	_bDirectExecute = DEFAULT_FLOW_DIRECT_EXECUTE;
private String 
	_directExecuteDefault = DEFAULT_DIRECT_EXECUTE_DEFAULT;
private boolean
	_bAutoRegister = DEFAULT_AUTO_REGISTER;

/**
 * Error page template and its encoding, both resolved in init; the encoding is never null after
 * init.
 */
private String _ERROR_PAGE = null;
private String _ERROR_PAGE_ENCODING = null;

/**
 * User-Agent fragments that make normalHttpEnd URL-encode the download file name before placing it
 * in Content-Disposition.
 */
private static final String IE_USER_AGENT_STRING_MSIE = "MSIE";
private static final String TRIDENT_USER_AGENT = "Trident";
private static final String EDGE_USER_AGENT = "Edge";

@Override
public void init( ) throws ServletException
{
	super.init( );

	// The cast requires the servlet context to be an HttpContext; its setting path later scopes
	// the session cookie.
	HttpContext ctx = (HttpContext)getServletContext( );
	_contextName = ctx.getSettingPath( );

	_username = ctx.getInitParameter( PARAM_USERNAME );
    if (_username != null) {
    	User user = null;
    	try {
	        // A failed lookup is only logged and leaves _repositoryMaster null, so only the user's
	        // own triggers are consulted; a missing user has the same effect.
	        user = FlowEngine.getUser(_username);
	        if (user != null) {
	        	_repositoryMaster = (String)user.getAttribute(
	        		"repository.master");
	        }
        }
        catch (AACException e) {
			log.error( 2130, _username );
			log.debug( e );
        }
    }

	// Each error page setting falls back from the init parameter to FlowHttpWorker's value, and
	// the encoding finally to utf-8.
	_ERROR_PAGE = ctx.getInitParameter( PARAM_ERROR_PAGE );
	if( _ERROR_PAGE == null ) {
		_ERROR_PAGE = FlowHttpWorker.getErrorPage();
	}
	_ERROR_PAGE_ENCODING = ctx.getInitParameter( PARAM_ERROR_PAGE_ENCODING );
	if( _ERROR_PAGE_ENCODING == null ) {
		_ERROR_PAGE_ENCODING = FlowHttpWorker.getErrorPageEncoding();
	}
	if( _ERROR_PAGE_ENCODING == null ) {
		_ERROR_PAGE_ENCODING = "utf-8";
	}

	String s = ctx.getInitParameter( PARAM_FLOW_DIRECT_EXECUTE );
	if( s != null ) {
		// Boolean.valueOf gives true only for "true" in any case, so any other value turns the
		// option off.
		_bDirectExecute = Boolean.valueOf( s );
	}

	s = ctx.getInitParameter( PARAM_DIRECT_EXECUTE_DEFAULT );
	if( s != null ) {
		_directExecuteDefault = s;
	}

	s = ctx.getInitParameter( PARAM_AUTO_REGISTER );
	if( s != null ) {
		_bAutoRegister = Boolean.valueOf( s );
	}
}

@Override
protected void doGet( HttpServletRequest req, HttpServletResponse res )
	throws IOException, ServletException
{
	HttpRequest request = (HttpRequest)req;
	HttpResponse response = (HttpResponse)res;

	// A null servlet path is normalized to "" so that the trigger lookup and the string checks in
	// process never see null.
	String url = request.getServletPath( );
	if( url == null || url.length( ) == 0 ) {
		url = "";
	}

	// When no flow handles the path, GET serves a static resource; on a 404 from that, a DTD file
	// named by the last path segment is tried before the flow-not-found page.
	if( !process(request, response, url) ) {
		serveResource( request, response, true );
		if( response.getStatus() == HttpServletResponse.SC_NOT_FOUND ) {
			if( !externalEntityFound(response, url) ) {
				flowNotFound( response, url );
			}
		}
	}
}

@Override
protected void doPut( HttpServletRequest req, HttpServletResponse res )
	throws IOException, ServletException
{
	HttpRequest request = (HttpRequest)req;
	HttpResponse response = (HttpResponse)res;

	String url = request.getServletPath( );
	if( url == null || url.length( ) == 0 ) {
		url = "";
	}

	// PUT and DELETE run flows the same way as GET but have no resource or DTD fallback.
	if( !process(request, response, url) ) {
		super.doPut( req, res );
	}
}

@Override
protected void doDelete( HttpServletRequest req, HttpServletResponse res )
	throws IOException, ServletException
{
	HttpRequest request = (HttpRequest)req;
	HttpResponse response = (HttpResponse)res;

	String url = request.getServletPath( );
	if( url == null || url.length( ) == 0 ) {
		url = "";
	}

	if( !process(request, response, url) ) {
		super.doDelete( req, res );
	}
}

protected Trigger getTriggerByURL(String url)
{
	// URL triggers are looked up by owner name plus servlet path, under the "url" trigger kind.
	TriggerManager tm = FlowEngine.getTriggerManager( );
	return tm.getTrigger(
			"url",
			new URLTrigger.Key(_username, url)
		);
}

/**
 * Returns true when the response was fully written here (flow output, redirect or error page) and
 * false when the caller should treat the path as no flow. IOException and ServletException are
 * rethrown after setting status 500, other throwables are wrapped, and the result stream is
 * cleaned in every case.
 */
private boolean process(
	HttpRequest request,
	HttpResponse response,
	String url)
	throws IOException, ServletException
{
	if( _username == null ) {
		return false;
	}

	FlowSession session = null;
	ExecuteResult result = null;
	try {
		TriggerManager tm = FlowEngine.getTriggerManager( );
		TriggerObject to = null;
		ProjectId pid = null;
		Project project = null;
		String flowname = null;
		URLTrigger trigger = (URLTrigger)getTriggerByURL(url);
		boolean bDirect = false;
		long sessionLifeTime = -1;
		
		if( trigger != null ) {
			log.info( 301, url );

			// A trigger disabled on its own or by the global switch answers 403 instead of falling
			// through to resources.
			if( !trigger.isEnabled() || !tm.isAllTriggersEnabled() ) {
				return triggerDisabled( response, trigger );
			}

			String scheme = request.getScheme();
			// The request scheme must be allowed by the trigger; a scheme other than http or https
			// is not checked.
			if( ("http".equals(scheme) && !trigger.isHttp())
				|| ("https".equals(scheme) && !trigger.isHttps()) )
			{
				return invalidScheme( response, trigger, scheme );
			}

			// The trigger's related object supplies the project and flow name; the lifetime stays
			// -1 when no trigger matches, which getSession reads as the manager's default.
			to = (TriggerObject)trigger.getRelatedObject();
			pid = to.getProjectId();
			sessionLifeTime = trigger.getSessionLifetime();
			flowname = to.getFlowName( );
		}
		else if( _repositoryMaster != null ) {
			//fall back to the trigger of the repository master
			trigger = (URLTrigger)tm.getTrigger(
				"url",
				new URLTrigger.Key(_repositoryMaster, url)
			);
			if( trigger != null ) {
				log.info( 301, url );
				if( !trigger.isEnabled() || !tm.isAllTriggersEnabled() ) {
					return triggerDisabled( response, trigger );
				}

				String scheme = request.getScheme();
				if( ("http".equals(scheme) && !trigger.isHttp())
					|| ("https".equals(scheme) && !trigger.isHttps()) )
				{
					return invalidScheme( response, trigger, scheme );
				}

				to = (TriggerObject)trigger.getRelatedObject();
				// Only the project name is taken from the master's trigger; without a project id
				// pid stays null and the request is declined below.
				if( to.getProjectId() != null ) {
					pid = new ProjectId(_username, to.getProjectId().getName());
					flowname = to.getFlowName( );
				}
				sessionLifeTime = trigger.getSessionLifetime();
			}
		}

		// A matched trigger means to is set; only direct execution remains as the other way to
		// find a project.
		if( to != null ) {
			if( pid == null ) {
				return false;
			}

			project = FlowEngine.getProjectManager().getProject(pid);
		}
		else if( _bDirectExecute ) {
			//direct execution of "<project>.xfp/<flow>"
			bDirect = true;

			// For example "/shop.xfp" and "/shop.xfp/" both redirect to ".../shop.xfp/Flow1" with
			// the default setting, while "/shop.xfp/Order" gives flow "Order" and file
			// "/shop.xfp".
			String filename = url;

			if( filename.length() == 0 || filename.charAt(0) != '/' )
				return false;

			//redirect to the default flow of the project
			if( filename.endsWith(".xfp") ) {
				response.sendRedirect( appendParameters(request, request.getRequestURI()
					+ "/" + _directExecuteDefault) );
				return true;
			}
			if( filename.endsWith(".xfp/") ) {
				response.sendRedirect( appendParameters(request, request.getRequestURI()
					+ _directExecuteDefault) );
				return true;
			}
			
			int idx = filename.lastIndexOf( '/' );
			if( idx == -1 )
				return false;
			flowname = filename.substring( idx+1 );

			filename = filename.substring( 0, idx );
			if( !filename.endsWith(".xfp") )
				return false;

			// With document root "/docs", "/shop.xfp" becomes "/docs/shop.xfp"; without one the
			// leading slash is dropped, giving the relative name "shop.xfp".
			String docRoot = request.getDocumentRoot();
			if( docRoot != null && docRoot.length() > 0 ) {
				filename = docRoot + filename;
			}
			else {
				filename = filename.substring( 1 );
			}

			ProjectManager pm = FlowEngine.getProjectManager( );
			project = pm.getProjectByFileName( _username, filename);
			if( project == null ) {
				if( !_bAutoRegister ) {
					return false;
				}

				// The file is resolved against the user's canonical home directory; engine
				// exceptions are logged without a stack trace, I/O and parse errors with one, and
				// the session is still null at this point.
				User user = FlowEngine.getUser( _username );
				File file = new File(user.getCanonicalHomeDirectory(), filename);
				if( !file.exists() ) {
					return false;
				}
				
				try {
					project = autoRegister( user, file, filename );
				}
				catch( EngineException e ) {
					return errorFound( response, e, session, false );
				}
				catch( IOException e ) {
					return errorFound( response, e, session, true );
				}
				catch( ProcessorException e ) {
					return errorFound( response, e, session, true );
				}
			}

			if( project != null ) {
				log.info( 301, url );
			}
		}

		if( project == null )
			return false;

		// A missing flow gives the 404 page only in direct mode; for a trigger, false lets the
		// caller try a static resource.
		Flow flow = project.getFlow( flowname );
		if( flow == null ) {
			if( bDirect ) {
				return flowNotFound(response, url);
			}
			else {
				return false;
			}
		}

		// Direct execution requires the flow to allow HTTP execution and answers 403 otherwise;
		// trigger execution skips this check.
		if( bDirect && !flow.isHttpExecute() ) {
			return httpExecuteNotAllowed(response, project, flow);
		}
		
		Cookie[] cookies = request.getCookies( );
		// The session is looked up or created only once a runnable flow is known, so rejected
		// paths create no sessions.
		session = getSession( request, cookies, sessionLifeTime );
	
		// The whole request, headers and body, as one buffer; setupHttpStart copies the body from
		// its end, and StreamDataMIME takes it as a whole.
		byte[] data = request.getHeadersBodyBuffer();

		StreamDataObject is = null;
		Mapable param = null;
		StartComponent sc = flow.getStartComponent( );
		// HTTP start components get their cookie, header and parameter variables filled; a plain
		// parameter map is added only when the component wants an output stream but none was
		// built, for example when it has no stream factory. Other start components get the query
		// parameters whenever there is at least one.
		if( sc instanceof HttpStartComponent ) {
			boolean createOutputStream =
				((HttpStartComponent)sc).shouldCreateOutputStream();
			is = setupHttpStart( request, cookies, (HttpStartComponent)sc, data, createOutputStream );
			if( createOutputStream && is == null ) {
				Map<String,String[]> map = request.getParameterMap(sc.getQueryEncoding());
				if( map.size() > 0 ) {
					param = new RequestParam( map );
				}
			}
		}
		else {
			Map<String,String[]> map = request.getParameterMap(sc.getQueryEncoding());
			if( map.size() > 0 ) {
				param = new RequestParam( map );
			}
		}

		// Without a stream, the raw request becomes a MIME stream; getPart runs before queuing, so
		// anything it throws is handled by the catch blocks below.
		if( is == null ) {
			StreamDataMIME isMime = new StreamDataMIME( data );
			isMime.getPart();
			is = isMime;
		}

		// A trigger naming an execute user sets that user, looked up with super user rights, on a
		// session that has none; a failed lookup gives the 500 page.
		if( trigger != null && trigger.getExecuteUserName() != null ) {
			if( session.getUser() == null ) {
				AACClient aac = FlowEngine.getAACClient();
				try {
					session.setUser(
						aac.getUser(FlowEngine.getSuperUser(), trigger.getExecuteUserName()));
				}
				catch( AACException e ) {
					return errorFound(response, e, session, true);
				}
			}
		}

		SystemVariables sv = getSystemVariables(request);

		// The work info carries everything the queued worker needs; runs without a trigger use
		// mode 1.
		FlowWorkInfo info = new FlowWorkInfo( );
		info.setFlow( flow );
		info.setMode( ((trigger==null)?1:trigger.getMode()) );
		info.setParam( param );
		info.setStream( is );
		info.setSession( session );
		info.setSystemVariables( sv );
		info.setTrigger( trigger );
		//mode 6 is queued with high priority
		if (info.getMode() == 6) {
			info.setRequestQueueType(RequestQueue.TYPE.HIGH_PRIORITY);
		}

		//########## exec flow ##########
		FlowEngine.getRequestQueueManager().addWorkInfo( info );
		// Blocks this request thread until the flow finishes or its timeout passes; null means no
		// result arrived in time.
		result = info.waitExecute( flow.getTimeout() );
		
		if( result == null ) {
			//status 0: the request was never taken from the queue
			if( info.status() == 0 ) {
				return errorFound( response, new EngineException(2141, session, flow.getFullName()), session, true );
			}
			// Otherwise the work was taken from the queue but gave no result within the timeout,
			// which is answered with the 202 page.
			return flowTimeout( response, session );
		}
		
		// Any exception in the result gives the 500 page listing all of them; mode 2 adds their
		// stack traces.
		if( result.getExceptionCount() > 0 ) {
			return errorOccured( response, result, session, (info.getMode() == 2) );
		}

		return normalEnd( request, response, result, session );
	}
	catch (IOException e) {
		// IOException and ServletException keep their type; every other throwable is logged and
		// wrapped, and all three set status 500 first.
		e.printStackTrace();
		response.setStatus(500);
		throw e;
	}
	catch (ServletException e) {
		e.printStackTrace(); 
		response.setStatus(500);
		throw e;
	}
	catch( Throwable e ) {
		e.printStackTrace();
		log.error( e );
		response.setStatus(500);
		throw new ServletException( e );
	}
	finally {
		// Runs after the response is written, including after error pages, so the result stream is
		// cleaned only once it is no longer read.
		if (result != null && result.getStream() != null) {
			result.getStream().clean();
		}
	}
}

private boolean normalEnd(
	HttpRequest request,
	HttpResponse response,
	ExecuteResult result,
	FlowSession session )
	throws IOException, ServletException
{
	// The NULL stream gives an empty body, a MIME stream is sent as a complete part with its own
	// headers, streams from an HTTP end component use that component's settings, and any other
	// stream gets its content type from MIMEConverter.
	StreamDataObject os = result.getStream();
	if( os == StreamDataNULL.INSTANCE ) {
		return noResponse(request, response, result, session);
	}
	else if( os instanceof StreamDataMIME ) {
		return normalEndMIME(request, response, result, session,
			(StreamDataMIME)os );
	}
	else {
		boolean bHttpEnd = result.getEndComponent() instanceof HttpEndComponent;
		if( bHttpEnd ) {
			return normalHttpEnd(request, response, result, session);
		}
		else {
			byte[] body = null;
			try {
				// A FlowException from the status or from the body conversion switches to the 500
				// page before any content type or cookie is set.
				setStatus(response, result);
				body = getBody( os );
			}
			catch( FlowException e ) {
				return errorFound(response, e, session, true);
			}

			String contentType = new MIMEConverter(
				StreamDataMIME.TYPE_HTTP).getContentType(os);

			response.setContentType(contentType);
			setCookie(request, response, session);

			response.setContentLength(body.length);
			response.sendBodyBuffer(body);

			return true;
		}
	}
}

private byte[] getBody( StreamDataObject os )
	throws StreamException
{
	return os.byteValue();
}

/*
 * Response for flows ending with an HTTP end component.
 */
private boolean normalHttpEnd(
	HttpRequest request,
	HttpResponse response,
	ExecuteResult result,
	FlowSession session )
	throws IOException, ServletException
{
	StreamDataObject os = result.getStream();
	HttpEndComponent end = (HttpEndComponent)result.getEndComponent();
	String contentType = end.getContentType();
	// "(AutoDetect)" picks the type: JSON conversion of a stream not of type 512 gives
	// application/json, or text/javascript with the stream's charset when a JSONP callback is set;
	// every other case asks MIMEConverter.
	if( "(AutoDetect)".equals(contentType) ) {
		if (end.isConvertToJSON() && os.getType() != 512) {
			if (end.getJSONPCallback() == null) {
				contentType = "application/json";
			}
			else {
				contentType = "text/javascript; charset="
					+ ((StreamDataText)os).getEncoding();
			}
		}
		else{
			contentType = new MIMEConverter( StreamDataMIME.TYPE_HTTP ).getContentType(os);
		}
	}
	else {
		//text based streams get the charset of the stream
		if( (os.getType() == 2
			|| os.getType() == 4
			|| os.getType() == 32
			|| os.getType() == 256
			|| os.getType() == 512)
			&& contentType.indexOf( "charset" ) == -1 ) {
			// For example a configured "text/csv" on a UTF-8 stream becomes "text/csv;
			// charset=utf-8", while a type that already names a charset is kept;
			// contentTypeMatches pairs 32 with CSV, 256 with XML, 512 with JSON and 2 with any
			// text type.
			contentType += "; charset="
				+((StreamDataText)os).getEncoding();
		}
	}

	// Status and body are resolved before any header is set, so a failure leaves only the error
	// page.
	byte[] body = null;
	try {
		setStatus(response, result);
		body = getBody( os );
	}
	catch( FlowException e ) {
		return errorFound( response, e, session, true );
	}

	response.setContentType( contentType );

	// A configured file name produces a Content-Disposition header built from the component's
	// disposition; if building it fails, the error is printed and the body is still sent without
	// that header.
	String filename = end.getFileName();
	if( filename != null && filename.length() > 0 ) {
		String userAgent = request.getHeader( "User-Agent" );

		try {
			Part part = new Part( 62 );
			String charset = null;
			if( os instanceof StreamDataText ) {
				charset = ((StreamDataText)os).getEncoding();
			}
			if( charset == null ) {
				charset = "utf-8";
			}
			// Header parameters are encoded in the text stream's charset, or utf-8 for non-text
			// streams or a null encoding.
			part.setHeaderCharset( charset );

			ContentDispositionParser	cdp
				= new ContentDispositionParser( end.getContentDisposition() );
			//Microsoft browsers expect a URL encoded file name
			if( userAgent != null && (userAgent.contains(IE_USER_AGENT_STRING_MSIE)
					|| userAgent.contains(TRIDENT_USER_AGENT)
					|| userAgent.contains(EDGE_USER_AGENT)) ) {
				URLEncode encoder = new URLEncode( charset, false );
				filename = encoder.encode( filename );
			}
			cdp.setParameter( "filename", filename );
			ByteBuffer buf = new ByteBuffer();
			cdp.unparse( part, buf );
			response.addHeader( "Content-Disposition", buf.toString("utf-8") );
		}
		catch( UnsupportedEncodingException e ) {
			e.printStackTrace( );
		}
		catch( MIMEException e ) {
			e.printStackTrace( );
		}
	}

	// The session cookie is added before the flow's own cookies and headers.
	setCookie( request, response, session );

	// The names "domain", "expires" and "path" are attributes applied to every other entry of the
	// list and are never sent as cookies themselves.
	VariableList cookies = end.getCookie();
	if( cookies.size() > 0 ) {
		String domain = null;
		int expires = -1;
		String path = null;

		Value v = cookies.getValue( "domain" );
		if( v != null ) {
			domain = v.strValue();
		}
		v = cookies.getValue( "expires" );
		if( v != null ) {
			// The date is turned into seconds from now: 90,500 ms ahead gives a max age of 90; a
			// past date, or one within a second, leaves expires at -1 so no max age is set.
			long l = v.dateValue().getTime() - System.currentTimeMillis( );
			if( l > 1000 ) {
				expires = (int)(l / 1000);
			}
		}
		v = cookies.getValue( "path" );
		if( v != null ) {
			path = v.strValue();
		}

		for( int i = 0; i < cookies.size(); i++ ) {
			String name = cookies.getName( i );
			if( !name.equals("domain")
				&& !name.equals("expires")
				&& !name.equals("path") )
			{
				v = cookies.getValue( name );
				// Values are URL-encoded as UTF-8, matching the decoding that setupHttpStart
				// applies to incoming cookies.
				String str = _urlencode.encode( v.strValue() );
				Cookie c = new Cookie( name, str );
				if( path != null ) {
					c.setPath( path );
				}
				if( expires != -1 ) {
					c.setMaxAge( expires );
				}
				if( domain != null ) {
					c.setDomain( domain );
				}
				// Each cookie is marked secure exactly when the request arrived over a secure
				// connection.
				c.setSecure( request.isSecure() );

				response.addCookie( c );
			}
		}
	}

	// Extra headers are added, not set, so a name already present gets a second value.
	VariableList additionalHeaders = end.getAdditionalHeaders();
	if( additionalHeaders.size() > 0 ) {
		for( int i = 0; i < additionalHeaders.size(); i++ ) {
			String name = additionalHeaders.getName( i );
			Value v = additionalHeaders.getValue( name );
			response.addHeader( name, v.strValue() );
		}
	}

	response.setContentLength( body.length );
	response.sendBodyBuffer( body );

	return true;
}

private boolean normalEndMIME(
	HttpRequest request,
	HttpResponse response,
	ExecuteResult result,
	FlowSession session,
	StreamDataMIME os )
	throws IOException, ServletException
{
	try {
		setStatus(response, result);
		Part part = os.getPart();

		// If the flow's part already sets the session cookie, its value is replaced with this
		// session's id and setCookie is skipped; otherwise the usual session cookie is added.
		boolean bCookie = true;
		if( part.hasField("Set-Cookie") ) {
			CookieParser cookie = new CookieParser();
			part.getField( "Set-Cookie", cookie );

			//replace the session id in a session cookie set by the flow
			String id = cookie.getParameter( FLOW_COOKIE_NAME );
			if( id != null && id.length() > 0 ) {
				cookie.setParameter( FLOW_COOKIE_NAME, session.getSessionId() );
				part.replaceField( "Set-Cookie", cookie );
				bCookie = false;
			}
		}
		if( bCookie ) {
			setCookie( request, response, session );
		}

		response.sendPart( part, new HTTPContentParser() );
		return true;
	}
	catch( MIMEException e ) {
		// MIME failures become a StreamException whose code is 8000 plus the MIME code, e.g. MIME
		// code 5 gives 8005.
		return errorFound(response, new StreamException(8000+e.getCode()), session, true);
	}
	catch( FlowException e ) {
		return errorFound(response, e, session, true);
	}
}

private void setStatus(HttpResponse response, ExecuteResult result)
	throws FlowException
{
	// The numeric status comes from getHTTPStatusCode; the return value supplies only the reason
	// text after its first three characters, e.g. "404 Not Here" gives "Not Here" and "200" gives
	// none.
	int status = result.getHTTPStatusCode();
	String reason = result.getReturnValue( );
	if( reason != null ) {
		//the text after the three digit status code is the reason phrase
		if( reason.length() <= 3 ) {
			reason = null;
		}
		else {
			reason = reason.substring( 3 ).trim( );
		}
	}
	if( reason == null ) {
		response.setStatus( status );
	}
	else {
		response.setStatus( status, reason );
	}

	// A non-empty location from the result becomes the Location header, for redirecting flows.
	String location = result.getLocation();
	if( location != null && location.length() > 0 ) {
		response.setHeader( "Location", location );
	}
}

private void setCookie(
	HttpRequest request,
	HttpResponse response,
	FlowSession session )
{
	// The session cookie is scoped to the context's setting path and is secure when the request
	// was.
	Cookie cookie = new Cookie ( FLOW_COOKIE_NAME, session.getSessionId() );
	cookie.setPath( _contextName );

	cookie.setSecure( request.isSecure() );

	response.addCookie ( cookie );
}

private void processError(
	HttpResponse response,
	String title,
	String msg )
	throws IOException, ServletException
{
	// The caller must set the status first; this only renders the template with title, message and
	// charset, without a request.
	if( ERROR_FILTER == null )
	{
		ERROR_FILTER = new ErrorPageFilter( );
		ERROR_FILTER.setTemplateEncoding( _ERROR_PAGE_ENCODING );
		ERROR_FILTER.setOutputEncoding( _ERROR_PAGE_ENCODING );
	}
	Map<String,Object> params = new HashMap<String,Object>( );
	params.put( "title", title );
	params.put( "message", msg );
	params.put( "charset", _ERROR_PAGE_ENCODING );
	ERROR_FILTER.process(
		null, response, _ERROR_PAGE, params );
}

/**
 * Each responder below logs, sets a status, renders the error page and returns true so process
 * reports the request as handled.
 */
private boolean flowNotFound( HttpResponse response, String url )
	throws IOException, ServletException
{
	log.error( 2123, url );
	response.setStatus( HttpServletResponse.SC_NOT_FOUND );

	String title = "Error 404 - Page not found";
	String msg = EngineInfo.getInstance().getMessage( 2157 );

	processError( response, title, msg );

	return true;
}

private boolean triggerDisabled( HttpResponse response, Trigger t )
	throws IOException, ServletException
{
	log.error( 2107, t );
	response.setStatus( HttpServletResponse.SC_FORBIDDEN );

	String title = "Error 403 - Forbidden";
	String msg = EngineInfo.getInstance().getMessage( 2155 );

	processError( response, title, msg );

	return true;
}

private boolean invalidScheme( HttpResponse response, Trigger t,
	String scheme)
	throws IOException, ServletException
{
	log.error(2158, scheme);
	response.setStatus( HttpServletResponse.SC_FORBIDDEN );

	String title = "Error 403 - Forbidden";
	String msg = EngineInfo.getInstance().getMessage(2158, scheme);

	processError( response, title, msg );

	return true;
}

private boolean httpExecuteNotAllowed(
	HttpResponse response, Project project, Flow flow)
	throws IOException, ServletException
{
	log.error(
		2153, project.getName(), flow.getName()
	);
	response.setStatus( HttpServletResponse.SC_FORBIDDEN );

	String title = "Error 403 - Forbidden";
	String msg = EngineInfo.getInstance().getMessage(
					2153, project.getName(), flow.getName() );

	processError( response, title, msg );
	return true;
}

private boolean flowTimeout(HttpResponse response, FlowSession session)
	throws IOException, ServletException
{
	log.warn( 1003, session );
	// A timeout is logged as a warning and answered with 202 Accepted rather than an error status.
	response.setStatus( HttpServletResponse.SC_ACCEPTED );

	String title = "202 - Flow Timeout";
	String msg = EngineInfo.getInstance().getMessage( 2154 );

	processError( response, title, msg );

	return true;
}

/**
 * Response without a body, for flows whose result stream is NULL.
 */
private boolean noResponse(
	HttpRequest request,
	HttpResponse response,
	ExecuteResult result,
	FlowSession session )
	throws IOException, ServletException
{
	try
	{
		setStatus(response, result);

		setCookie( request, response, session );

		// No body is sent, but the session cookie still is, so the client keeps its session.
		response.setContentLength( 0 );
	}
	catch( FlowException e )
	{
		return errorFound( response, e, session, true );
	}

	return true;
}

private boolean errorFound(
	HttpResponse response,
	Exception e,
	FlowSession session,
	boolean bStackTrace )
	throws IOException, ServletException
{
	// The stack trace goes to the error log when bStackTrace is set and only to the debug log
	// otherwise; the page gets the formatted message plus, optionally, the same trace.
	log.error( 2143, session, e.getMessage() );
	if( bStackTrace ) {
		log.error( e );
	}
	else {
		log.debug( e );
	}

	ByteArrayOutputStream os = new ByteArrayOutputStream( );
	PrintStream ps = new PrintStream( os );

	ps.println(
		EngineInfo.getInstance().format( 2143, session, getErrorMessage( e ) )
	);

	if( bStackTrace ) {
		e.printStackTrace( ps );
	}

	ps.flush( );
	ps.close( );

	String msg = new String( os.toByteArray() );

	return errorPage( response, msg );
}

private boolean errorOccured(
	HttpResponse response,
	ExecuteResult result,
	FlowSession session,
	boolean isDebug )
	throws IOException, ServletException
{
	ByteArrayOutputStream os = new ByteArrayOutputStream( );
	PrintStream ps = new PrintStream( os );

	// Each exception gives one formatted line and, in debug mode, its stack trace, followed by a
	// blank line; two exceptions give two such blocks.
	for( int i = 0; i < result.getExceptionCount(); i++ ) {
		Exception e = result.getException(i);

		ps.println(
			EngineInfo.getInstance().format( 2142, session, getErrorMessage( e ) )
		);

		if( isDebug ) {
			e.printStackTrace( ps );
		}
		ps.println( );
	}

	ps.flush( );
	ps.close( );

	String msg = new String( os.toByteArray() );

	return errorPage( response, msg );
}

private boolean errorPage( HttpResponse response, String msg )
	throws IOException, ServletException
{
	// All engine and flow errors share status 500 and this title; the message is wrapped in pre so
	// line breaks and trace layout survive.
	response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );

	String title = "Error 500 - Internal Server Error";
	msg = "<pre>" + msg + "</pre>";

	processError( response, title, msg );

	return true;
}

/*
 * Serves a file of the DTD directory with the last path segment as name.
 */
private boolean externalEntityFound( HttpResponse response, String url )
	throws IOException
{
	int idx = url.lastIndexOf( '/' );
	if( idx == -1 ) {
		return false;
	}
	// Only the last segment is used, so "/a/b/flow.dtd" looks for "flow.dtd" in the DTD directory;
	// a read failure returns false and GET goes on to the flow-not-found page.
	String name = url.substring( idx + 1 );
	File f = new File( FlowEngine.getDTDDirectory(), name );
	if( !f.exists() ) {
		return false;
	}

	try {
		byte[] b = FileUtil.readFile( f );
		response.setStatus( HttpServletResponse.SC_OK );
		response.setContentType( "text/xml" );
		response.setContentLength( b.length );
		response.sendBodyBuffer( b );
		return true;
	}
	catch( IOException e ) {
		return false;
	}
}

private SystemVariables getSystemVariables( HttpRequest request )
{
	return new SystemVariables( request );
}

/**
 * Returns the session named by the session cookie, or a new one.
 * A negative lifetime uses the default lifetime.
 */
private FlowSession getSession( HttpRequest request, Cookie[] cookies, long sessionLifeTime )
{
	FlowSession session = null;

	// The first cookie with the session name decides; an empty value ends the search and a new
	// session is created instead.
	if ( cookies != null ) {
		for ( int i = 0; i < cookies.length; i++ ) {
			if( cookies[i].getName().equals(FLOW_COOKIE_NAME) ) {
				String id = cookies[i].getValue( );
				if( StringUtil.isEmpty(id) ) {
					break;
				}

				if( sessionLifeTime < 0 ) {
					session = (FlowSession)FlowEngine.getSessionManager().getOrCreateSession( id );
				}
				else {
					session = (FlowSession)FlowEngine.getSessionManager().getOrCreateSession(id, sessionLifeTime);
				}
				break;
			}
		}
	}
	if( session == null ) {
		if( sessionLifeTime < 0 ) {
			session = (FlowSession)FlowEngine.getSessionManager().createSession( );
		}
		else {
			session = (FlowSession)FlowEngine.getSessionManager().createSession( sessionLifeTime );
		}
	}

	// A container principal that is an AAC User is attached only to a session without a user, so
	// an execute user or an earlier login is kept.
	if( request.getUserPrincipal() != null
		&& request.getUserPrincipal() instanceof User
		&& session.getUser() == null ) {
		session.setUser(
			(User)request.getUserPrincipal());
	}

	return session;
}

@Override
protected void setupVelocityContext(
	VelocityContext vcontext,
	HttpServletRequest req,
	HttpServletResponse res ) throws ServletException {
	super.setupVelocityContext( vcontext, req, res  );

	// Templates get "system" on every request and, when a user is configured, "control" wrapping
	// the request's session with the default lifetime.
	vcontext.put( "system", new VelocityVariables(getSystemVariables((HttpRequest)req)) );

	if( _username != null ) {
	HttpRequest request = (HttpRequest)req;

		Cookie[] cookies = request.getCookies( );
		FlowSession session = getSession( request, cookies, -1 );

		vcontext.put( "control", new SessionController(session) );
	}
}

@Override
protected boolean checkWelcome(
		HttpServletRequest req, HttpServletResponse res )
	throws IOException, ServletException
{
	if( _welcome == null || _welcome.length() == 0 || _username == null ) {
		return super.checkWelcome( req, res );
	}

	// For example with welcome "index", "/app" and "/app/" both become "/app/index", and an empty
	// path becomes "/index".
	String url = req.getServletPath( );
	if( url != null && url.length( ) != 0 ) {
		if( url.charAt(url.length()-1) != '/' ) {
			url += "/" + _welcome;
		}
		else {
			url += _welcome;
		}
	}
	else {
		url = "/" + _welcome;
	}

	TriggerManager tm = FlowEngine.getTriggerManager( );
	Trigger trigger = tm.getTrigger(
		"url",
		new URLTrigger.Key(_username, url)
	);

	if( trigger == null ) {
		return super.checkWelcome( req, res );
	}

	// When a URL trigger exists for the welcome path, the client is redirected to the welcome name
	// with the request parameters appended, and false is returned; otherwise the superclass
	// decides.
	res.sendRedirect( appendParameters(req, _welcome) );

	return false;
}

/**
 * Request parameters handed to the flow. A parameter given several times gives its last value,
 * as for the parameters of an HTTP start component.
 */
static class RequestParam implements Mapable {
	/**
	 * Holds the given map as is; the map's keys give keySet and size.
	 */
	private final Map<String,String[]> _map;

	RequestParam( Map<String,String[]> map ) {
		_map = map;
	}

	public java.util.Set<String> keySet() {
		return _map.keySet();
	}

	public int size() {
		return _map.size();
	}

	/**
	 * For example "a=1&a=2" gives "2"; an absent name or an empty value array gives null.
	 */
	public Value getValue( String name ) {
		String[] values = _map.get( name );
		if( values == null || values.length == 0 )
			return null;
		return new Value( values[values.length - 1] );
	}
}

public class SessionController {
	/**
	 * An inner class so it can read the servlet's _username; it exposes the session to templates.
	 */
	private FlowSession _session = null;

	public SessionController( FlowSession session )
	{
		_session = session;
	}

	public VelocityVariables getSessionVariables( String project )
	{
		// Session variables are stored under the project id of _username and the given project
		// name; none stored gives null.
		VariableList list = (VariableList)_session.get( new ProjectId(_username, project) );
		return (list == null)? null: new VelocityVariables( list );
	}

	@Override
	public String toString( )
	{
		return _session.toString( );
	}
}

private Project autoRegister(
	User user,
	File file,
	String filename )
	throws
		IOException,
		EngineException,
		ProcessorException
{
	// The relative file name is written into the root element's filename attribute before
	// compiling, then the project is compiled as the user and registered; exceptions go back to
	// process, which renders error pages.
	Document doc = DOMUtil.newInstance().parse( file );
	doc.getDocumentElement( ).setAttribute( "filename", filename );

	ProjectCompiler compiler = new ProjectCompiler( );
	Project obj = compiler.compile( doc, user );

	ProjectManager pm = FlowEngine.getProjectManager( );
	pm.regist( obj );
	// When the compiler converted the document, the converted form is saved through the user's
	// storage manager.
	if( compiler.isConverted() ) {
		pm.getStorageManager(user).saveConvertedProject(
			obj.getProjectId(), compiler.getConvertedDocument());
	}
	return obj;
}

/**
 * Fills the cookies, headers and request parameters of the HTTP start component
 * and creates its input stream.
 */
private StreamDataObject setupHttpStart(
	HttpRequest request,
	Cookie[] cookies,
	HttpStartComponent sc,
	byte[] data,
	boolean createOutputStream )
	throws IOException, StreamException
{
	// Only cookies declared by the component are filled, each URL-decoded and set with its
	// declared type; conversion failures are ignored.
	VariableList vars = sc.getCookie( );
	if( cookies != null ) {
		for( int i = 0; i < cookies.length; i++ ) {
			String name = cookies[ i ].getName( );
			String value = cookies[ i ].getValue( );
			Value v = vars.getValue( name );
			if( v != null ) {
				try {
					v.setValue( v.getType(), _urlencode.decode( value ) );
				}
				catch( ValueConvertException e ) {
				}
			}
		}
	}
	// Each declared header is read from the request, so a missing header passes null to setValue.
	vars = sc.getHeaders( );
	for( int h = 0; h < vars.size( ); h++ ) {
		String name = vars.getName( h );
		Value v = vars.getValue( name );
		try {
			v.setValue( v.getType(), request.getHeader(name) );
		}
		catch( ValueConvertException e ) {
		}
	}
	// Each declared parameter takes the last of its values, decoded with the component's query
	// encoding.
	Map<String,String[]> map = request.getParameterMap( sc.getQueryEncoding() );
	vars = sc.getRequestParameters( );
	for( int p = 0; p < vars.size( ); p++ ) {
		String name = vars.getName( p );
		Value v = vars.getValue( name );
			String values[] = map.get( name );
			if( values != null && values.length > 0 ) {
			try {
				//the last value wins
				v.setValue( v.getType(), values[values.length- 1] );	
			}
			catch( ValueConvertException e ) {
			}
		}
	}

	// No factory, or factory type 128, returns null so process falls back to the raw MIME stream;
	// createOutputStream false also returns null.
	StreamFactory factory = sc.getStreamFactory();
	if( factory != null && factory.getType() != 128 ) {
		String ct = request.getContentTypeType();
		StreamDataObject ret = null;

		if ( createOutputStream ) {
			// Type 8 is the parameter-list factory, filled from form fields and parameters rather
			// than from the raw body.
			if ( factory.getType() == 8 ) {
				ret = createParamListStream(
					(StreamFactoryParameterList)factory, request, data, ct,
					sc.getQueryEncoding() );
			}
			else if ( request.getContentLength() <= 0 ) {
				// A content length of zero or an unknown length gives the factory's empty stream.
				ret = factory.createEmptyStream( );
			}
			else {
				//the body is at the end of the buffer
				int contentLength = request.getContentLength();
				// The body is the tail of the buffer: a 500-byte buffer with content length 120
				// yields bytes 380 to 499; a length larger than the buffer raises IOException,
				// which process answers with 500.
				if ( data == null || contentLength > data.length ) {
					throw new IOException(String.format("Invalid content length: %d", contentLength));
				}
				byte[] body = new byte[contentLength];
				System.arraycopy(
					data, data.length - body.length, body, 0, body.length);
				if ( factory instanceof StreamFactoryText ) {
					// Text factories reject a declared content type that does not fit their stream
					// type, but accept a missing one; the body is decoded with the request
					// charset, or utf-8.
					if ( ! StringUtil.isEmpty(ct) && !contentTypeMatches(factory.getType(), ct) ) {
						throw new IOException(String.format("Invalid content type: %s", ct));
					}
					String encoding = request.getCharacterEncoding( );
					if ( encoding == null ) {
						encoding = "utf-8";
					}
					ret = ((StreamFactoryText)factory).create(
							new String(body, encoding) );
				}
				else {
					ret = factory.create( body );
				}
			}
		}

		return ret;
	}

	return null;
}

/**
 * Creates a parameter list stream from multipart form data and the request parameters.
 */
private StreamDataParameterList createParamListStream(
	StreamFactoryParameterList factory,
	HttpRequest request,
	byte[] data,
	String contentType,
	String encoding ) throws IOException, StreamException
{
	StreamDataParameterList ret = factory.create();
	FieldDefinition fd
		= factory.getFieldDefinition();

	// The content type is compared exactly and case-sensitively; each part's "name" selects a
	// declared field, and parts without one are skipped.
	if ( contentType != null  && contentType.equals("multipart/form-data") ) {
		Part part = new StreamDataMIME(data).getPart();
		int len = part.getPartCount();
		for( int i = 0; i < len; i++ ) {
			Part child = part.getPart(i);

			ContentDispositionParser    cdp
                = new IEContentDispositionParser(encoding);
			if( child.getField("Content-Disposition", cdp) ) {
				BooleanHolder bh
					= new BooleanHolder( false );
				String name
					= cdp.getParameter( "name", bh );
				if( bh.b ) {
					Field f
						= fd.getField(name);
					if( f != null ) {
						// Binary fields get the raw bytes, others the text decoded with the query
						// encoding and converted to the field type, with conversion failures
						// ignored.
						ByteBuffer    body = child.getBody( );
						if( f.getValueType() == Value.TYPE_BINARY ) {
							ret.setValue(name, new Value(body.toByteArray()));
						}
						else {
							String value = new String(body.toByteArray(), encoding);
							
							try {
								ret.setValue( name, new Value(f.getValueType(), value) );
							}
							catch( ValueConvertException e ) {
							}
						}
						//the file name goes to the field "<name>_filename"
						String filename
							= cdp.getParameter( "filename", bh );
						// For example an "upload" part sent with a file name fills
						// "upload_filename" only if that field is declared as a string.
						if( bh.b ) {
							name = name + "_filename";
							f = fd.getField( name );
							if( f != null && f.getValueType() == Value.TYPE_STRING ) {
								ret.setValue( name, new Value(filename) );
							}
						}
					}
				}
			}
		}
	}

	// Request parameters are applied after the multipart parts, by field index, so a parameter and
	// a part of the same name both reach setValue, the parameter last.
	Map<String,String[]> map = request.getParameterMap( encoding );
	if( map != null )
	{
		for ( int i = 0; i < fd.getFieldCount(); i++ ) {
			Field f
				= fd.getField(i);
			String values[] = map.get( f.getName() );
			if( values != null && values.length > 0 )
			{
				Value.Type vt = f.getValueType();
				try
				{
					// Every value of a repeated parameter is passed to setValue in order; a
					// conversion failure stops at that value for this field.
					for ( int j = 0; j < values.length; j++ )
					{
						ret.setValue( i, new Value(vt, values[j]) );
					}
				}
				catch ( ValueConvertException e )
				{
				}
			}
		}
	}

	return ret;
}

/**
 * Checks whether the content type fits the stream type.
 */
private boolean contentTypeMatches(int streamType, String contentType) {
	// Matching ignores case but is otherwise exact, e.g. "Text/CSV" fits 32; type 2 accepts any
	// text/ type, and any stream type without a case accepts no content type.
	if (contentType == null) return false;
	
	String contentTypeLowerCase = contentType.toLowerCase();
	switch (streamType) {
		case 32:
			if (contentTypeLowerCase.equals("text/csv")) return true;
			break;
		case 512:
			if (contentTypeLowerCase.equals("application/json")
				|| contentTypeLowerCase.equals("text/json")) return true;
			break;
		case 256:
			if(contentTypeLowerCase.equals("text/xml")
				|| contentTypeLowerCase.equals("application/xml")) return true;
			break;
		case 2:
			if (contentTypeLowerCase.startsWith("text/")) return true;
			break;
	}
	return false;
}
}
