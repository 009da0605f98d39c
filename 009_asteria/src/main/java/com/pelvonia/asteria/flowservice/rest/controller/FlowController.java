/*
 * Handles the REST actions registered under "flow": listing a project's flows with their
 * arguments, and running a flow in one of three ways. For execute and executeWithStream, the
 * parameters are read either from the request context or from a multipart upload and built into a
 * FlowRequest. createExecuteInfo then resolves the project, the flow, the invoke permission and
 * the session into a FlowWorkInfo, which is queued at once. Both actions then wait up to the
 * flow's timeout and render the result in processExecuteResult. post queues the same work but
 * answers right away with the request and session ids. Session lookup and creation are serialised
 * on the shared session manager.
 */
package com.pelvonia.asteria.flowservice.rest.controller;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.aac.AACUtil;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.execute.SystemVariables;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.FlowInfoEx;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.RequestQueue;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.session.FlowSessionManager;
import com.pelvonia.asteria.flowengine2.trigger2.GenericTrigger;
import com.pelvonia.asteria.flowlibrary2.component.control.StartComponent;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamUtil;
import com.pelvonia.asteria.flowservice.rest.Const.ErrorType;
import com.pelvonia.asteria.flowservice.rest.response.ResponseArray;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.SuccessResponse;
import com.pelvonia.asteria.flowservice.rest.servlet.BytesContents;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.servlet.RestException;
import com.pelvonia.asteria.flowservice.rest.util.UploadManager;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;

/**
 * Flow controller. <br/>
 * <br/>
 * List of the flow : flow/list <br/>
 * __arguments_____________________ <br/>
 *	  project   : project name (required) <br/>
 *  owner : owner user (optional) <br/>
 * <br/>
 * Execute flow : flow/execute <br/>
 * __arguments_____________________ <br/>
 *  project         : project name (required) <br/>
 *  flow              : flow name (required) <br/>
 *  mode            : execute mode. <br/>
 *	        normal(default) : Normal exeution mode. <br/>
 *	        debug : Debug mode. <br/>
 *	        profile : Profile mode. <br/>
 *	        high : Normal exeution mode, High priority queue. <br/>
 *  sessionId       : session id. (optional) <br/>
 *  arg.??????      : Flow argument. (optional) <br/>
 * <br/>
 * Post execute flow : flow/post <br/>
 * __arguments_____________________ <br/>
 *  project         : project name (required) <br/>
 *	flow        : flow name (required) <br/>
 *  mode            : execute mode. <br/>
 *	        normal(default) : Normal exeution mode. <br/>
 *	        debug : Debug mode. <br/>
 *	        profile : Profile mode. <br/>
 *	        high : Normal exeution mode, High priority queue. <br/>
 *  sessionId       : session id. (optional) <br/>
 *  arg.??????      : Flow argument. (optional) <br/>
 * <br/>
 * Execute flow with stream data: flow/executeWithStream <br/>
 * __arguments_____________________ <br/>
 *  project         : project name (required) <br/>
 *  flow              : flow name (required) <br/>
 *  mode            : execute mode. <br/>
 *	        normal(default) : Normal exeution mode. <br/>
 *	        debug : Debug mode. <br/>
 *	        profile : Profile mode. <br/>
 *	        high : Normal exeution mode, High priority queue. <br/>
 *  sessionId       : session id. <br/>
 *  arg.??????      : Flow argument. (optional) <br/>
 *  streamType      : stream type. <br/>
 *	filedata  : input stream data <br/>
 */
public class FlowController extends FlowServiceControllerBase
{
    /**
     * Each action in the static block is registered under this name. PARAM_ARG is the prefix that
     * marks request parameters as flow arguments: "arg.count=5" becomes argument "count" with
     * value "5".
     */
    private static final String CONTROLLER_NAME = "flow";
    private static final String PARAM_ARG = "arg.";
    
    /**
     * Runs once at class load and registers the four public actions. The trailing number is passed
     * through as given: 1 for list and 2 for the three execution actions.
     */
    static
    {
        addSupportedMethod (CONTROLLER_NAME, "list", 1);
        addSupportedMethod (CONTROLLER_NAME, "execute", 2);
        addSupportedMethod (CONTROLLER_NAME, "executeWithStream", 2);
        addSupportedMethod (CONTROLLER_NAME, "post", 2);
    }
    
    public FlowController ()
    {
    }
    
    /**
     * Only "execute" accepts every format type, because processExecuteResult picks the output form
     * from the format suffix and format bits. Every other action keeps the base class check.
     */
    @Override
        public boolean supportedFormatType (final int formatType)
    {
        if (getContext().getInvokeMethodName().equals ("execute"))
        {
            return true;            // all format type can execute.
        }
        return super.supportedFormatType (formatType);
    }
    
    /**
     * Get flow list.
     * 
     * @throws RestException execute error.
     */
    public void list ()
        throws RestException
    {
        final ContentsContext context = getContext ();
        
        final String projectName = getRequiredParameter (context, "project");
        String owner = context.getParameter ("owner");
        User user = this.getUser();
        // When an owner is given, a leading slash is added ("team" becomes "/team") and the AAC
        // client resolves that user relative to the caller. Any AACException becomes a forbidden
        // error, so another owner's flows are listed only when that lookup succeeds.
        if (!StringUtil.isEmpty (owner))
        {
            if (!owner.startsWith ("/"))
            {
                owner = "/" + owner;
            }
            try
            {
                user = FlowEngine.getAACClient().getUser (user, owner);
            }
            catch (AACException ae)
            {
                throw new RestException (ErrorType.ERROR_FORBIDDEN, "Do not have permission.");
            }
        }
        // The project is keyed by the canonical name of whichever user is now set: the caller, or
        // the resolved owner.
        final String userName = AACUtil.getCanonicalName (user);
        
        final ProjectId id = getProjectId (userName, projectName);
        final Project project = getProjectManager().getProject (id);
        if (project == null)
            throw new RestException (ErrorType.ERROR_NOT_FOUND, "Project not found.");

        final ResponseMap data = new ResponseMap();
        final ResponseArray flowList = new ResponseArray();
        data.putResponseArray ("flow", flowList);
        
        // Flows are addressed by index from 0 to n-1. getFlowInfo(i) and getFlow(i) are assumed to
        // refer to the same flow.
        final int n = project.getFlowCount ();
        for (int i = 0; i < n; i++)
        {
            final FlowInfoEx info = project.getFlowInfo (i);
            final ResponseMap map = new ResponseMap();
            map.putString ("name", info.getName());
            map.putBoolean ("isCompiled", info.isCompiled());
            
            // Only compiled flows report arguments. An uncompiled flow, or one without a start
            // component, gets only "name" and "isCompiled" with no "arguments" key.
            if (info.isCompiled())
            {
                final StartComponent startComponent = project.getFlow (i).getStartComponent ();
                if (startComponent != null)
                {
                    final ResponseArray argList = new ResponseArray ("argument");
                    final VariableList variables = startComponent.getDefinedArgument ();
                    final Set<String> keySet = variables.keySet ();
                    // The argument names are sorted, so the response lists arguments in
                    // alphabetical order whatever order the VariableList keeps.
                    final String[] keyArray = keySet.toArray (new String[0]);
                    Arrays.sort (keyArray);
    
                    for (int j = 0; j < keyArray.length; j++)
                    {
                        final String argName = keyArray[j];
                        final Value argValue = variables.getValue (argName);
                        
                        final ResponseMap argMap = new ResponseMap();
                        argMap.putString ("name", argName);
                        argMap.putString ("type", (argValue == null) ? "unknown" : argValue.getType().toString());
                        // The default value is empty when the value is null. A datetime whose
                        // string form is non-empty is reformatted through CommonUtils. Anything
                        // else is sent as its plain string form.
                        final String v;
                        if (argValue == null)
                            v = "";
                        else if (argValue.getType().equals (Value.TYPE_DATETIME)
                                && !StringUtil.isEmpty (argValue.strValue()))
                            v = CommonUtils.formatDateTime (argValue.dateValue());
                        else
                            v = argValue.strValue();
                        
                        argMap.putString ("default", v);
                        
                        argList.add (argMap);
                    }
                    
                    map.putResponseArray ("arguments", argList);
                }
            }
            
            flowList.add (map);
        }
                
        context.setContents (new SuccessResponse (data));
    }
    
    /**
     * Execute flow.
     * 
     * @throws RestException execute error.
     */
    public void execute ()
        throws RestException
    {
        final ContentsContext context = getContext ();
        
        // Declared outside the try so the finally block can clean the result stream even when
        // rendering throws. It stays null when executeFlow fails before returning, and then
        // nothing is cleaned.
        FlowWorkInfo info = null;
        try
        {
            final ExecuteInfo executeInfo = executeFlow (context);
            info = executeInfo.getWorkInfo ();
            processExecuteResult (context, executeInfo, info);
        }
        catch (final StreamException e)
        {
            throw new RestException (ErrorType.SERVER_ERROR, e.getMessage());
        }
        catch (final IOException e)
        {
            throw new RestException (ErrorType.SERVER_ERROR, e.getMessage());
        }
        finally
        {
            // Clean up the working files created by FlowEngine.
            if (info != null && info.getExecuteResult() != null && info.getExecuteResult().getStream() != null)
            {
                info.getExecuteResult().getStream().clean();
            }
        }
    }

    private void processExecuteResult (final ContentsContext context, final ExecuteInfo executeInfo, final FlowWorkInfo info)
        throws RestException, IOException, StreamException
    {
        // Blocks until the flow finishes or the flow's own timeout elapses. A null result with
        // status 0 is reported as service unavailable; any other status is reported as gateway
        // timeout.
        final ExecuteResult result = info.waitExecute (executeInfo.getFlow().getTimeout ());
        if (result == null)
        {
            if (info.status() == 0)
                throw new RestException (ErrorType.SERVER_SERVICE_UNAVAILABLE, ErrorType.SERVER_SERVICE_UNAVAILABLE.message());
            else
                throw new RestException (ErrorType.SERVER_GATEWAY_TIMEOUT, ErrorType.SERVER_GATEWAY_TIMEOUT.message());
        }
        
        // When the flow recorded exceptions, only the first one's message reaches the client.
        if (result.getExceptionCount() > 0)
            throw new RestException (ErrorType.SERVER_ERROR, result.getException(0).getMessage());
        
        final String sessionId = info.getSession().getSessionId();
        
        final FlowResponse response = new FlowResponse (sessionId, result);
        final StreamDataObject streamData = response.getStream();
        final String formatSuffix = context.getRequestInfo().getFormatType ();
        
        // These ids go out as headers for every output form. A client can send the session id back
        // as the sessionId parameter to run again in the same session.
        context.getResponse().setHeader ("X-Fs-RequestId", info.getRequestId());
        context.getResponse().setHeader ("X-Fs-SessionId", sessionId);
        
        // The return value header is set before the body is chosen, so it is present whichever
        // branch below runs.
        setupReturnValueHeader (context, response.getReturnValue());
        
        // There are three output forms. The "stream" suffix gives raw bytes with a MIME type
        // derived from the stream type. A non-zero format type with bits 0x4 and 0x8 both clear
        // gives a SuccessResponse map built from the stream. Everything else gives raw bytes typed
        // by the servlet's guess from the request URI. A null stream becomes an empty body typed
        // application/octet-stream.
        if ("stream".equals (formatSuffix))
        {
            // A character encoding is passed only for text streams; other stream kinds send null.
            final String enc = (streamData instanceof StreamDataText) ?
                ((StreamDataText)streamData).getEncoding() : null;
            final BytesContents contents = new BytesContents (
                (streamData != null) ? streamData.byteValue() : new byte[0],
                (streamData != null) ? getStreamMimeType (streamData.getType()) : "application/octet-stream", enc);

            setupStreamResponseHeader (contents, streamData, context.getEncoding());
            context.setContents (contents);
        }
        else if (context.getFormatType() != 0 && (context.getFormatType() & 0xc) <= 0)
        {
            context.setContents (new SuccessResponse (createResponseMapByStream (streamData)));
        }
        else
        {
            final String enc = (streamData instanceof StreamDataText) ?
                ((StreamDataText)streamData).getEncoding() : null;
            // The content type is guessed from the request URI's extension, falling back to
            // application/octet-stream when the servlet context knows none.
            String contentType = context.getServletContext().getMimeType (context.getRequest().getRequestURI());
            if (StringUtil.isEmpty (contentType))
                contentType = "application/octet-stream";
            final BytesContents contents = new BytesContents ((streamData != null) ? streamData.byteValue() : new byte[0], contentType, enc);

            setupStreamResponseHeader (contents, streamData, context.getEncoding());
            context.setContents (contents);
         }
   }
    
    /**
     * Execute flow with stream data.
     * 
     * @throws RestException execute error.
     */
    public void executeWithStream ()
        throws RestException
    {
        final ContentsContext context = getContext ();
        
        // Uploaded parts are written under the "temp" folder of the system data path, which is
        // created on first use.
        final File tempPath = new File (PathManager.getSystemDataPath (), "temp");
        if (!tempPath.exists ())
            tempPath.mkdirs ();
        
        final UploadManager manager = new UploadManager (
            getContext().getRequest(), tempPath, true, true);
        
        FlowWorkInfo info = null;
        try
        {
            // Must run before executeFlow reads any field from the manager. A ServletException
            // from parsing the upload is reported as a bad request.
            manager.initialize ();

            final ExecuteInfo executeInfo = executeFlow (manager);
            info = executeInfo.getWorkInfo ();
            processExecuteResult (context, executeInfo, info);
        }
        catch (final StreamException e)
        {
            throw new RestException (ErrorType.SERVER_ERROR, e.getMessage());
        }
        catch (final IOException e)
        {
            throw new RestException (ErrorType.SERVER_ERROR, e.getMessage());
        }
        catch (final ServletException e)
        {
            throw new RestException (ErrorType.ERROR_BAD_REQUEST, e.getMessage());
        }
        finally
        {
            // Runs before the result stream is cleaned, and also when parsing or queueing failed.
            manager.terminate ();       // Delete temporary file.
            
            // Clean up the working files created by FlowEngine.
            if (info != null && info.getExecuteResult() != null && info.getExecuteResult().getStream() != null)
            {
                info.getExecuteResult().getStream().clean();
            }
        }
    }

    /**
     * Builds the flow's input stream from the uploaded file, with the type name converted by
     * StreamType.strToType. Read failures become bad requests because they come from
     * client-supplied data.
     */
    private StreamDataObject readStreamDataObject (final File streamFile, final String type)
        throws RestException
    {
        try
        {
            return StreamUtil.createStream (streamFile, StreamType.strToType (type), null);
        }
        catch (StreamException | IOException e)
        {
            throw new RestException (ErrorType.ERROR_BAD_REQUEST, e.getMessage());
        }
    }
    
    /**
     * Post execute flow
     * 
     * @throws RestException execute error.
     */
    public void post ()
        throws RestException
    {
        final ContentsContext context = getContext ();
        
        // Queues the flow and returns without waiting. No finally block here cleans the result
        // stream, so the work info is marked to clean its result when it finishes.
        final ExecuteInfo executeInfo = executeFlow (context);
        final FlowWorkInfo info = executeInfo.getWorkInfo ();
        info.setCleanResultOnFinish (true);
        
        final ResponseMap data = new ResponseMap ();
        data.putString ("requestId", info.getRequestId());
        data.putString ("sessionId", info.getSession().getSessionId());
        
        context.setContents (new SuccessResponse (data));
    }

    /**
     * Reads the parameters from the servlet request. The mode defaults to "normal", a missing
     * sessionId is replaced by a fresh id, and the executing user is always the logged-in user.
     */
    private ExecuteInfo executeFlow (final ContentsContext context)
        throws RestException
    {
        final String project = getRequiredParameter (context, "project");
        final String flow = getRequiredParameter (context, "flow");
        
        final int mode = getMode (context.getParameter ("mode", "normal"));
        final String sessionId = getSessionId (context.getParameter ("sessionId"));
        final VariableList argList = getArgumentList (context);

        final FlowRequest flowRequest = new FlowRequest();
        flowRequest.setUserName (getUser().getCanonicalName());
        flowRequest.setProjectName (project);
        flowRequest.setFlowName (flow);
        flowRequest.setExecuteMode (mode);
        flowRequest.setSessionId (sessionId);
        flowRequest.setParams (argList);
        
        final ExecuteInfo execInfo = createExecuteInfo (flowRequest);
        final FlowWorkInfo info = execInfo.getWorkInfo ();
        
        // The work info is marked as not suspended before it is handed to the request queue
        // manager. The returned info may therefore already be running when the caller starts
        // waiting on it.
        info.setSuspended (false);
        FlowEngine.getRequestQueueManager().addWorkInfo (info);
        return execInfo;
    }
    
    /**
     * Multipart counterpart of the method above. project, flow and sessionId are fetched with the
     * flag set to true; mode is fetched with false and defaults to "normal" when empty.
     */
    private ExecuteInfo executeFlow (final UploadManager manager)
        throws ServletException, RestException
    {
        final String project = manager.getString ("project", true);
        final String flow = manager.getString ("flow", true);
        String modeStr = manager.getString ("mode", false);
        if (StringUtil.isEmpty (modeStr))
            modeStr = "normal";
        
        final int mode = getMode (modeStr);
        final String sessionId = getSessionId (manager.getString ("sessionId", true));
        final VariableList argList = getArgumentList (manager);

        final FlowRequest flowRequest = new FlowRequest();
        flowRequest.setUserName (getUser().getCanonicalName());
        flowRequest.setProjectName (project);
        flowRequest.setFlowName (flow);
        flowRequest.setExecuteMode (mode);
        flowRequest.setSessionId (sessionId);
        flowRequest.setParams (argList);
        
        // The file part is optional. streamType is read only when a file is present, so it matters
        // only together with filedata.
        final File file = manager.getUploadFile ("filedata", false);
        
        if (file != null && file.exists ()) {
            final String streamType = manager.getString ("streamType", true);
            flowRequest.setStream (readStreamDataObject (file, streamType));
        }
        
        final ExecuteInfo execInfo = createExecuteInfo (flowRequest);
        final FlowWorkInfo info = execInfo.getWorkInfo ();
        
        info.setSuspended (false);
        FlowEngine.getRequestQueueManager().addWorkInfo (info);
        return execInfo;
    }
    
    /**
     * The mapping is case-sensitive: "debug" gives 2, "profile" gives 3 and "high" gives 6.
     * Anything else, including "normal", "Debug" or an unknown word, gives 1. createExecuteInfo
     * tests for 6 to choose the high priority queue.
     */
    private int getMode (final String modeStr)
    {
        if (modeStr.equals ("debug"))
            return 2;
        if (modeStr.equals ("profile"))
            return 3;
        if (modeStr.equals ("high"))
            return 6;
        return 1;
    }
    
    /**
     * An empty or null id is replaced with a new UUID string, so requests from these paths always
     * carry a non-empty session id.
     */
    private String getSessionId (final String sessionId)
    {
        return StringUtil.isEmpty (sessionId) ? new UUID().toString() : sessionId;
    }
    
    /**
     * Keeps only parameters that start with "arg." and have at least one character after the
     * prefix, with a non-empty value. Both "arg.=x" and "arg.x=" are dropped. Each kept value is
     * wrapped as a string Value under the name with the prefix stripped.
     */
    private VariableList getArgumentList (final ContentsContext context)
    {
        final VariableList list = new VariableList();
        final Enumeration<String> paramNames = context.getParameterNames ();
        
        while (paramNames.hasMoreElements ())
        {
            final String paramName = paramNames.nextElement ();
            if (!paramName.startsWith (PARAM_ARG) || paramName.length () <= PARAM_ARG.length ())
                continue;
            
            final String value = context.getParameter (paramName);
            if (StringUtil.isEmpty (value))
                continue;
            
            list.putValue (paramName.substring (PARAM_ARG.length()), new Value (value));
        }
        
        return list;
    }

    /**
     * Applies the same filter to the upload manager's field map. The map's values are cast to
     * String.
     */
    private VariableList getArgumentList (final UploadManager manager)
    {
        final VariableList list = new VariableList();
        final Map<String,Object> paramMap = manager.getMap ();
        
        for (String key : paramMap.keySet())
        {
            if (!key.startsWith (PARAM_ARG) || key.length () <= PARAM_ARG.length ())
                continue;
            
            final String value = (String)paramMap.get (key);
            if (StringUtil.isEmpty (value))
                continue;
            
            list.putValue (key.substring (PARAM_ARG.length ()), new Value (value));
        }
        
        return list;
    }

    /**
     * Pairs the chosen flow with its work info, so the caller can take the flow's timeout when
     * waiting for the result.
     */
    private class ExecuteInfo
    {
        private Flow _flow;
        private FlowWorkInfo _info;
        
        ExecuteInfo (final Flow flow, final FlowWorkInfo info)
        {
            _flow = flow;
            _info = info;
        }
        
        Flow getFlow ()
        {
            return _flow;
        }
        
        FlowWorkInfo getWorkInfo ()
        {
            return _info;
        }
    }
    
    private ExecuteInfo createExecuteInfo (final FlowRequest request)
        throws RestException
    {
        // The project is looked up under the request's user name, which both executeFlow methods
        // set to the logged-in user. Unlike list, there is no owner override here.
        final ProjectId id = new ProjectId (request.getUserName(), request.getProjectName());
        final Project project = FlowEngine.getProjectManager().getProject (id);
        if (project == null)
            throw new RestException (ErrorType.ERROR_NOT_FOUND, "Project not found.");

        final Flow flow = project.getFlow (request.getFlowName());
        if (flow == null)
            throw new RestException (ErrorType.ERROR_NOT_FOUND, "Flow not found.");

        // A caller who may not invoke the flow gets the not-found error type, with a message
        // saying permission was denied.
        if (!flow.isInvokeAllowed (request.getUserName()))
            throw new RestException (ErrorType.ERROR_NOT_FOUND, "Permission denied.");

        FlowSessionManager sm = getSessionManager ();
        FlowSession session = null;
        
        // Lookup and creation run under the session manager's lock, so two requests synchronising
        // on it with the same new id cannot both create a session.
        synchronized (sm)
        {
            session = (FlowSession) sm.getSession (request.getSessionId());
            
            if (session == null)
            {
                if (request.getSessionId() == null)
                    session = (FlowSession) sm.createSession (request.getLifetime());
                else
                    session = (FlowSession) sm.createSession (request.getSessionId(), request.getLifetime());

                // The login user is attached only to a session created just now, and only when
                // that session has no user and the request asks for it. An existing session keeps
                // its user.
                if (session.getUser() == null && request.isLoginUserAsExecuteUser())
                    session.setUser (getUser());
            }
        }

        // The request id comes from the FlowRequest. The client later receives it in the
        // X-Fs-RequestId header or in post's "requestId" field.
        final FlowWorkInfo info = new FlowWorkInfo (request.getRequestId());
        info.setFlow (flow);
        info.setMode (request.getExecuteMode());
        info.setSession (session);
        info.setStream (request.getStream());
        info.setParam(request.getParams());
        info.setBreakInfoList (request.getBreakInfoList());
        // Every run started here is tagged with a ManagementConsole trigger.
        info.setTrigger (new GenericTrigger (GenericTrigger.TriggerType.ManagementConsole));

        // System variables are wrapped in a new SystemVariables only when the request carries
        // some.
        if (request.getSystemVariables () != null)
            info.setSystemVariables (new SystemVariables (request.getSystemVariables()));

        // Mode 6 is the "high" mode: use the high priority queue.
        if (request.getExecuteMode() == 6)
            info.setRequestQueueType (RequestQueue.TYPE.HIGH_PRIORITY);

        return new ExecuteInfo (flow, info);
    }
        
    /**
     * Each stream variable becomes a header named "X-Fs-StreamVar-" plus its name. Variables with
     * non-ASCII names and null values are skipped. Binary values are base64 encoded and then
     * URL-encoded; text is URL-encoded only when it is non-ASCII. For example, variable "count"
     * with value "5" gives the header X-Fs-StreamVar-count: 5.
     */
    private void setupStreamResponseHeader (final BytesContents contents,
        final StreamDataObject stream, final String encoding)
        throws IOException
    {
        if (stream != null && stream.getStreamVariableCount() > 0)
        {
            final Iterator<String> it = stream.getStreamVariableNames();
            while (it.hasNext())
            {
                final String name = it.next();
                final Value value = stream.getStreamVariable (name);
                
                if (!isUSASCIICharacters (name) || value == null || value.isNull())
                    continue;
                
                String str = null;
                if (value.getType() == Value.TYPE_BINARY)
                    str = getURLEncode (b64encode (value.byteValue()), encoding);
                else
                {
                    str = value.strValue();
                    if (!isUSASCIICharacters (str))
                        str = getURLEncode (str, encoding);
                }
            
                contents.setHeader ("X-Fs-StreamVar-" + name, str);            
            }
        }
    }
    
    /**
     * A character above 0x7f counts as non-ASCII. An empty string passes.
     */
    private boolean isUSASCIICharacters (final String s)
    {
        for (final char ch : s.toCharArray())
        {
            if (ch > 0x7f)
                return false;
        }
        return true;
    }
    
    /**
     * The header is always set. A null value is sent as an empty string, and non-ASCII text is
     * URL-encoded with the context encoding.
     */
    private void setupReturnValueHeader (final ContentsContext context,
        String returnValue)
        throws IOException
    {
        if (returnValue == null)
            returnValue = "";
        else if (!isUSASCIICharacters (returnValue))
            returnValue = getURLEncode (returnValue, context.getEncoding());
        context.getResponse().setHeader ("X-Fs-ReturnValue", returnValue);
    }
    
    /**
     * Produces a map with "streamType" and a "stream" entry shaped by the stream's type. It also
     * always adds a "variables" array, which stays empty when there is no stream or the stream has
     * no variables.
     */
    private ResponseMap createResponseMapByStream (final StreamDataObject stream)
        throws IOException, StreamException
    {
        final ResponseMap data = new ResponseMap ();
        
        if (stream == null)
            data.putNull ("steam");
        else
        {
            data.putString ("streamType", StreamType.toString (stream.getType()));
            
            switch (stream.getType())
            {
                // The stream's bytes for types 1 and 128 are sent as one base64 string.
                case 1:
                case 128:
                    data.putString ("stream", b64encode (stream.byteValue()));
                    break;
                // Types 2 and 4 are sent as their string value.
                case 2:
                case 4:
                    data.putString ("stream", stream.strValue());
                    break;
                // Type 8 is read as a parameter list. Each field gives name and type; an array
                // field adds a "values" list with one entry per element, and a single field adds
                // "value".
                case 8:
                {
                    final FieldDefinition pfd = stream.getFieldDefinition();
                    StreamDataParameterList plst = (StreamDataParameterList) stream;
                    final ResponseArray paramList = new ResponseArray ("parameter");
                    
                    final int len = pfd.getFieldCount();
                    for (int i = 0; i < len; i++) {
                        final ResponseMap param = new ResponseMap ();
                        final Field f = pfd.getField(i);
                        final String name = f.getName();
                        param.putString ("name", name);
                        param.putString ("type", f.getType().toString());
                        if (f.isArray()) {
                            final ResponseArray params = new ResponseArray ();
                            final Value[] values = plst.getValueArray(name);
                            for (final Value v : values) {
                                final ResponseMap map = new ResponseMap ();
                                map.putString("name", name);
                                map.putString("type", v.getType().toString());
                                map.putString("value", getStringValue(v));
                                params.add (map);
                            }
                            param.putResponseArray("values", params);
                        } else {
                            param.putString ("value", getStringValue (plst.getValue(name)));
                        }
                        paramList.add (param);
                    }
                    data.putResponseArray ("stream", paramList);
                    break;
                }
                // For types 16, 32 and 64, field names and types are read once and then reused for
                // every record. Records are walked through nextRecord until null, each one giving
                // a "field" array in definition order.
                case 16:
                case 32:
                case 64:
                {
                    final FieldDefinition fd = stream.getFieldDefinition ();
                    final String[] fieldNames = new String[fd.getFieldCount()];
                    final String[] fieldTypes = new String[fd.getFieldCount()];
                    final int len = fd.getFieldCount();
                    for (int i = 0; i < len; i++) {
                        fieldNames[i] = fd.getField(i).getName();
                        fieldTypes[i] = fd.getField(i).getType().toString();
                    }
                    
                    final ResponseArray recordArray = new ResponseArray("record");
                    com.pelvonia.asteria.flowlibrary2.stream.Record record = stream.getRecord (); 
                    try
                    {
                        while (record != null)
                        {
                            final ResponseMap recordMap = new ResponseMap ();
                            final ResponseArray fieldArray = new ResponseArray ();
                            
                            final int len1 = fd.getFieldCount();
                            for (int i = 0; i < len1; i++) {
                                ResponseMap fieldMap = new ResponseMap ();
                                fieldMap.putString ("name", fieldNames[i]);
                                fieldMap.putString("type", fieldTypes[i]);
                                fieldMap.putString("value", getStringValue (record.getValue (fieldNames[i])));
                                
                                fieldArray.add (fieldMap);
                            }
                            recordMap.putResponseArray ("field", fieldArray);
                            
                            recordArray.add (recordMap);
                            record = record.nextRecord ();
                        }
                        data.putResponseArray ("stream", recordArray);
                    }
                    finally
                    {
                        // Reached with a non-null record only when the loop exits by an exception.
                        // After a normal walk record is null, so nothing is closed here.
                        if (record != null)
                            record.closeResources ();
                    }
                    break;
                }
                // Types 256 and 512 are cast to their XML and JSON stream classes before their
                // text is taken.
                case 256:
                    data.putString ("stream", ((StreamDataXML)stream).strValue());
                    break;
                case 512:
                    data.putString ("stream", ((StreamDataJSON)stream).strValue());
                    break;
                // Any other type gets only its "streamType" entry and no "stream" key.
                default:
                    break;
            }
        }
        
        final ResponseArray variables = new ResponseArray ("variable");
        if (stream != null && stream.getStreamVariableCount() > 0)
        {
            final Iterator<String> varItr = stream.getStreamVariableNames();
            while (varItr.hasNext()) {
                final ResponseMap varMap = new ResponseMap ();
                final String name = varItr.next();
                varMap.putString ("name", name);
                varMap.putString ("value", getStringValue (stream.getStreamVariable (name)));
                variables.add (varMap);
            }
        }
        
        data.putResponseArray ("variables", variables);
        return data;
    }
    
    /**
     * A null Value or a Value holding null gives null. Binary values are base64 encoded; if
     * encoding fails, the exception message is returned in place of the value. Every other type
     * uses its string form.
     */
    private String getStringValue (final Value value)
    {
        if (value != null && !value.isNull())
        {
            if (value.getType() == Value.TYPE_BINARY)
            {
                try
                {
                    return b64encode (value.byteValue());
                }
                catch (IOException e)
                {
                    return e.getMessage();
                }
            }
            else
                return value.strValue();
        }
        return null;
    }
}
