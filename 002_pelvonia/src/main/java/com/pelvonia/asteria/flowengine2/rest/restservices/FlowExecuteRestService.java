/*
 * Exposes flow execution and debugging endpoints over REST: submitting a flow request (post,
 * postByBytes, postDebugRequest), executing one for a FlowResponse, killing, stepping, suspending
 * and resuming a running request, setting and removing breakpoints, running a mapper and rerunning
 * a request. Each static endpoint unpacks its parameters, resolves the Authorization header
 * through getSessionId where one is used, and forwards to the matching static method of
 * FlowExecuteInterface, returning its result as the response. A CommunicationException goes to
 * createUnauthorizedException, while the engine-side checked exceptions are wrapped in a
 * RestException with code 500. No state is kept between calls; the debugging endpoints are linked
 * only by the requestId or RunningStatusRequest the client sends.
 */
package com.pelvonia.asteria.flowengine2.rest.restservices;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteException;
import com.pelvonia.asteria.flowengine2.execute.MappingResult;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.execute.debugger.BreakInfo;
import com.pelvonia.asteria.flowengine2.interfaces.FlowExecuteInterface;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowengine2.interfaces.MappingRequest;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.ApiHeader;
import com.pelvonia.asteria.rest.ApiParam;
import com.pelvonia.asteria.rest.AscoreRestService;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.rest.RestException;

import java.io.IOException;
import java.sql.SQLException;

public class FlowExecuteRestService extends AscoreRestService {
    /**
     * Three optional inputs choose between two overloads. The single-argument
     * FlowExecuteInterface.post is used only when both the Authorization header and bSuspend are
     * absent. Otherwise a missing header stays null and any missing flag defaults to false.
     */
    @Api(url = "/post", httpMethod = HttpMethod.POST)
    public static String post(@ApiHeader(value = "Authorization", required = false) String sessionId,
                              @ApiParam("request") FlowRequest request,
                              @ApiParam(value = "bSuspend", required = false) Boolean suspend,
                              @ApiParam(value = "bCleanResult", required = false) Boolean cleanResult) throws RestException {
        try {
            // bCleanResult is not read on this path. For example, no header, no bSuspend and
            // bCleanResult=true reaches post(request), and the flag is not passed on.
            if (sessionId == null && suspend == null) {
                return FlowExecuteInterface.post(request);
            }
            // Stays null when the header is absent. For example, bSuspend=true with no header
            // calls the four-argument post with a null session id.
            String _sessionId = null;
            if (sessionId != null) {
                _sessionId = getSessionId(sessionId);
            }
            // The null checks guard the unboxing. For example, bSuspend=true with bCleanResult
            // absent yields post(session, request, true, false).
            boolean _suspend = false;
            if (suspend != null) {
                _suspend = suspend;
            }
            boolean _cleanResult = false;
            if (cleanResult != null) {
                _cleanResult = cleanResult;
            }
            return FlowExecuteInterface.post(_sessionId, request, _suspend, _cleanResult);
        } catch (CommunicationException e) {
            // The response depends on the exception type. A CommunicationException thrown anywhere
            // in the try block is converted by createUnauthorizedException, while an
            // EngineException becomes a 500.
            throw createUnauthorizedException(e);
        } catch (EngineException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * Requires the Authorization header; unlike post and execute, there is no session-less
     * overload.
     */
    @Api(url = "/postDebugRequest", httpMethod = HttpMethod.POST)
    public static String postDebugRequest(@ApiHeader("Authorization") String sessionId,
                                          @ApiParam("request") FlowRequest request) throws RestException {
        try {
            return FlowExecuteInterface.postDebugRequest(getSessionId(sessionId), request);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException e) {
            throw new RestException(500, e);
        }
    }

    @Api(url = "/execute", httpMethod = HttpMethod.POST)
    public static FlowResponse execute(@ApiHeader(value = "Authorization", required = false) String sessionId,
                                       @ApiParam("request") FlowRequest request) throws RestException {
        try {
            // An absent header selects the session-less execute overload; a present one is first
            // resolved through getSessionId.
            if (sessionId == null) {
                return FlowExecuteInterface.execute(request);
            }
            return FlowExecuteInterface.execute(getSessionId(sessionId), request);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * Takes the raw request bytes and no Authorization header, so no session is resolved before
     * forwarding.
     */
    @Api(url = "/postByBytes", httpMethod = HttpMethod.POST)
    public static String postByBytes(@ApiParam("request") byte[] request) throws RestException {
        try {
            return FlowExecuteInterface.postByBytes(request);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * requestId and timeout are forwarded unchanged to FlowExecuteInterface.killFlow, along with
     * the resolved session.
     */
    @Api(url = "/killFlow", httpMethod = HttpMethod.POST)
    public static String killFlow(@ApiHeader("Authorization") String sessionId,
                                  @ApiParam("requestId") String requestId,
                                  @ApiParam("timeout") int timeout) throws RestException {
        try {
            return FlowExecuteInterface.killFlow(getSessionId(sessionId), requestId, timeout);

        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (Exception e) {
            // Catches Exception, so any failure other than CommunicationException, unchecked ones
            // included, is reported as 500. The other endpoints wrap only named checked types.
            throw new RestException(500, e);
        }
    }

    /**
     * resume and suspend share one signature: timeout and the required primitive bDeep go straight
     * to the interface, and the RunningStatus it returns is passed back.
     */
    @Api(url = "/resume", httpMethod = HttpMethod.POST)
    public static RunningStatus resume(@ApiHeader("Authorization") String sessionId,
                                       @ApiParam("request") RunningStatusRequest request,
                                       @ApiParam("timeout") int timeout,
                                       @ApiParam("bDeep") boolean bDeep) throws RestException {
        try {
            return FlowExecuteInterface.resume(getSessionId(sessionId), request, timeout, bDeep);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (ExecuteException e) {
            // Only ExecuteException is wrapped in this endpoint, not EngineException as in step,
            // stepOver and stepOut.
            throw new RestException(500, e);
        }
    }
    /**
     * step, stepOver and stepOut differ only in the interface method they call. Each returns the
     * RunningStatus reported for the request.
     */
    @Api(url = "/step", httpMethod = HttpMethod.POST)
    public static RunningStatus step(@ApiHeader("Authorization") String sessionId,
                                     @ApiParam("request") RunningStatusRequest request,
                                     @ApiParam("timeout") int timeout) throws RestException {
        try {
            return FlowExecuteInterface.step(getSessionId(sessionId), request, timeout);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException e) {
            throw new RestException(500, e);
        }
    }
    @Api(url = "/stepOver", httpMethod = HttpMethod.POST)
    public static RunningStatus stepOver(@ApiHeader("Authorization") String sessionId,
                                         @ApiParam("request") RunningStatusRequest request,
                                         @ApiParam("timeout") int timeout) throws RestException {
        try {
            return FlowExecuteInterface.stepOver(getSessionId(sessionId), request, timeout);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException e) {
            throw new RestException(500, e);
        }
    }
    @Api(url = "/stepOut", httpMethod = HttpMethod.POST)
    public static RunningStatus stepOut(@ApiHeader("Authorization") String sessionId,
                                        @ApiParam("request") RunningStatusRequest request,
                                        @ApiParam("timeout") int timeout) throws RestException {
        try {
            return FlowExecuteInterface.stepOut(getSessionId(sessionId), request, timeout);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException e) {
            throw new RestException(500, e);
        }
    }
    /**
     * Breakpoints are tied to a request by requestId. Set uses PUT and remove uses DELETE with the
     * same parameters, and neither returns a value.
     */
    @Api(url = "/setBreakInfo", httpMethod = HttpMethod.PUT)
    public static void setBreakInfo(@ApiHeader("Authorization") String sessionId,
                                    @ApiParam("requestId") String requestId,
                                    @ApiParam("breakInfo") BreakInfo bi) throws RestException {
        try {
            FlowExecuteInterface.setBreakInfo(getSessionId(sessionId), requestId, bi);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException e) {
            throw new RestException(500, e);
        }
    }
    @Api(url = "/removeBreakInfo", httpMethod = HttpMethod.DELETE)
    public static void removeBreakInfo(@ApiHeader("Authorization") String sessionId,
                                       @ApiParam("requestId") String requestId,
                                       @ApiParam("breakInfo") BreakInfo bi) throws RestException {
        try {
            FlowExecuteInterface.removeBreakInfo(getSessionId(sessionId), requestId, bi);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException e) {
            throw new RestException(500, e);
        }
    }
    @Api(url = "/suspend", httpMethod = HttpMethod.POST)
    public static RunningStatus suspend(@ApiHeader("Authorization") String sessionId,
                                        @ApiParam("request") RunningStatusRequest request,
                                        @ApiParam("timeout") int timeout,
                                        @ApiParam("bDeep") boolean bDeep) throws RestException {
        try {
            return FlowExecuteInterface.suspend(getSessionId(sessionId), request, timeout, bDeep);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (ExecuteException e) {
            throw new RestException(500, e);
        }
    }
    /**
     * Passes the MappingRequest to FlowExecuteInterface.executeMapper and returns its
     * MappingResult unchanged.
     */
    @Api(url = "/executeMapper", httpMethod = HttpMethod.POST)
    public static MappingResult executeMapper(@ApiHeader("Authorization") String sessionId,
                                              @ApiParam("request") MappingRequest request) throws RestException {
        try {
            return FlowExecuteInterface.executeMapper(getSessionId(sessionId), request);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException e) {
            throw new RestException(500, e);
        }
    }
    /**
     * yyyyMMdd is not parsed or checked here; it and requestId are forwarded as given.
     */
    @Api(url = "/rerun", httpMethod = HttpMethod.POST)
    public static String rerun(@ApiHeader("Authorization") String sessionId,
                                              @ApiParam("yyyyMMdd") String yyyyMMdd,
                                              @ApiParam("requestId") String requestId) throws RestException {
        try {
            return FlowExecuteInterface.rerun(getSessionId(sessionId), yyyyMMdd, requestId);
        } catch (ExecuteException | ConnectionException | SQLException | IOException e) {
            throw new RestException(500, e);
        }
    }
}
