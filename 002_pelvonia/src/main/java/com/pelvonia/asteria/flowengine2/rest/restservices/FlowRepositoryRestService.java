/*
 * Exposes repository operations on flow projects and on single flows over REST: checkout,
 * check-in, cancelling a checkout, getting the latest copy, adding and removing projects, and
 * reading status. Every endpoint resolves the Authorization header through getSessionId and
 * forwards to the same-named static method of FlowRepositoryInterface, returning the
 * ProjectStatus, FileStatus or ProjectStatus array it produces. Project-level calls take a
 * projectName, and flow-level calls take projectName plus flowName. A CommunicationException goes
 * to createUnauthorizedException and the remaining checked exceptions become a RestException with
 * code 500; nothing is stored between calls.
 */
package com.pelvonia.asteria.flowengine2.rest.restservices;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.soap.FlowRepositoryInterface;
import com.pelvonia.asteria.flowengine2.repository.ProjectStatus;
import com.pelvonia.asteria.repository.FileStatus;
import com.pelvonia.asteria.repository.RepositoryException;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.ApiHeader;
import com.pelvonia.asteria.rest.ApiParam;
import com.pelvonia.asteria.rest.AscoreRestService;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.rest.RestException;

import java.io.IOException;

/**
 * All fourteen endpoints are static and share one try/catch shape, so a change to error mapping
 * has to be repeated in each method.
 */
public class FlowRepositoryRestService extends AscoreRestService {

    /**
     * bCopy is forwarded unchanged to FlowRepositoryInterface.checkoutProject, which alone decides
     * its effect.
     */
    @Api(url = "/checkoutProject", httpMethod = HttpMethod.POST)
    public static ProjectStatus checkoutProject(@ApiHeader("Authorization") String sessionId,
                                                @ApiParam("projectName") String project,
                                                @ApiParam("bCopy") boolean bCopy) throws RestException {
        try {
            return FlowRepositoryInterface.checkoutProject(getSessionId(sessionId), project, bCopy);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException | RepositoryException | AsteriaClientException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * Project-level check-in takes only the project name and returns the ProjectStatus from the
     * interface.
     */
    @Api(url = "/checkinProject", httpMethod = HttpMethod.POST)
    public static ProjectStatus checkinProject(@ApiHeader("Authorization") String sessionId,
                                               @ApiParam("projectName") String project) throws RestException {
        try {
            return FlowRepositoryInterface.checkinProject(getSessionId(sessionId), project);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException | RepositoryException | AsteriaClientException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * Flow-level counterpart of checkoutProject. flowName selects the flow within projectName, and
     * the result is a FileStatus rather than a ProjectStatus.
     */
    @Api(url = "/checkoutFlow", httpMethod = HttpMethod.POST)
    public static FileStatus checkoutFlow(@ApiHeader("Authorization") String sessionId,
                                          @ApiParam("projectName") String project,
                                          @ApiParam("flowName") String flowName,
                                          @ApiParam("bCopy") boolean bCopy) throws RestException {
        try {
            return FlowRepositoryInterface.checkoutFlow(getSessionId(sessionId), project, flowName, bCopy);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException | RepositoryException | AsteriaClientException e) {
            throw new RestException(500, e);
        }
    }


    /**
     * Same parameters as checkoutFlow minus bCopy; returns the interface's FileStatus.
     */
    @Api(url = "/checkinFlow", httpMethod = HttpMethod.POST)
    public static FileStatus checkinFlow(@ApiHeader("Authorization") String sessionId,
                                         @ApiParam("projectName") String project,
                                         @ApiParam("flowName") String flowName) throws RestException {
        try {
            return FlowRepositoryInterface.checkinFlow(getSessionId(sessionId), project, flowName);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException | RepositoryException | AsteriaClientException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * bReplace is passed to the interface unchanged; its effect is decided there, not in this
     * method.
     */
    @Api(url = "/cancelCheckoutProject", httpMethod = HttpMethod.POST)
    public static ProjectStatus cancelCheckoutProject(@ApiHeader("Authorization") String sessionId,
                                                      @ApiParam("projectName") String project,
                                                      @ApiParam("bReplace") boolean bReplace) throws RestException {
        try {
            return FlowRepositoryInterface.cancelCheckoutProject(getSessionId(sessionId), project, bReplace);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException | RepositoryException | AsteriaClientException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * Flow-level cancel, taking projectName and flowName with the same bReplace flag as the
     * project variant.
     */
    @Api(url = "/cancelCheckoutFlow", httpMethod = HttpMethod.POST)
    public static FileStatus cancelCheckoutFlow(@ApiHeader("Authorization") String sessionId,
                                                @ApiParam("projectName") String project,
                                                @ApiParam("flowName") String flowName,
                                                @ApiParam("bReplace") boolean bReplace) throws RestException {
        try {
            return FlowRepositoryInterface.cancelCheckoutFlow(getSessionId(sessionId), project, flowName, bReplace);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException | RepositoryException | AsteriaClientException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * addProject and removeProject share the single projectName signature and are served on POST
     * and DELETE respectively.
     */
    @Api(url = "/addProject", httpMethod = HttpMethod.POST)
    public static ProjectStatus addProject(@ApiHeader("Authorization") String sessionId,
                                           @ApiParam("projectName") String project) throws RestException {
        try {
            return FlowRepositoryInterface.addProject(getSessionId(sessionId), project);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException | RepositoryException | AsteriaClientException e) {
            throw new RestException(500, e);
        }
    }

    @Api(url = "/removeProject", httpMethod = HttpMethod.DELETE)
    public static ProjectStatus removeProject(@ApiHeader("Authorization") String sessionId,
                                              @ApiParam("projectName") String project) throws RestException {
        try {
            return FlowRepositoryInterface.removeProject(getSessionId(sessionId), project);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException | RepositoryException | AsteriaClientException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * Served on GET; bOverwrite is forwarded unchanged, as in getLatestFlow.
     */
    @Api(url = "/getLatestProject", httpMethod = HttpMethod.GET)
    public static ProjectStatus getLatestProject(@ApiHeader("Authorization") String sessionId,
                                                 @ApiParam("projectName") String project,
                                                 @ApiParam("bOverwrite") boolean bOverwrite) throws RestException {
        try {
            return FlowRepositoryInterface.getLatestProject(getSessionId(sessionId), project, bOverwrite);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException | RepositoryException | AsteriaClientException e) {
            throw new RestException(500, e);
        }
    }

    @Api(url = "/getLatestFlow", httpMethod = HttpMethod.GET)
    public static FileStatus getLatestFlow(@ApiHeader("Authorization") String sessionId,
                                           @ApiParam("projectName") String project,
                                           @ApiParam("flowName") String flowName,
                                           @ApiParam("bOverwrite") boolean bOverwrite) throws RestException {
        try {
            return FlowRepositoryInterface.getLatestFlow(getSessionId(sessionId), project, flowName, bOverwrite);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException | RepositoryException | AsteriaClientException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * The route is /getProjectStatusList, while the Java method and the interface call are named
     * getProjectList; clients must use the route. No project name is taken, and the array is
     * returned as the interface gives it.
     */
    @Api(url = "/getProjectStatusList", httpMethod = HttpMethod.GET)
    public static ProjectStatus[] getProjectList(@ApiHeader("Authorization") String sessionId) throws RestException {
        try {
            return FlowRepositoryInterface.getProjectList(getSessionId(sessionId));
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException | RepositoryException | IOException e) {
            // This endpoint catches IOException instead of AsteriaClientException, unlike every
            // other endpoint in this class.
            throw new RestException(500, e);
        }
    }

    /**
     * Looks a project up by name; getProjectStatusByPath below returns a ProjectStatus from a
     * relativePath instead.
     */
    @Api(url = "/getProjectStatus", httpMethod = HttpMethod.GET)
    public static ProjectStatus getProjectStatus(@ApiHeader("Authorization") String sessionId,
                                                 @ApiParam("projectName") String project) throws RestException {
        try {
            return FlowRepositoryInterface.getProjectStatus(getSessionId(sessionId), project);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException | RepositoryException | AsteriaClientException e) {
            throw new RestException(500, e);
        }
    }

    @Api(url = "/getProjectStatusByPath", httpMethod = HttpMethod.GET)
    public static ProjectStatus getProjectStatusByPath(@ApiHeader("Authorization") String sessionId,
                                                       @ApiParam("relativePath") String relativePath) throws RestException {
        try {
            return FlowRepositoryInterface.getProjectStatusByPath(getSessionId(sessionId), relativePath);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException | RepositoryException | AsteriaClientException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * Status of one flow, identified by projectName and flowName, served on GET.
     */
    @Api(url = "/getFlowStatus", httpMethod = HttpMethod.GET)
    public static FileStatus getFlowStatus(@ApiHeader("Authorization") String sessionId,
                                           @ApiParam("projectName") String project,
                                           @ApiParam("flowName") String flowName) throws RestException {
        try {
            return FlowRepositoryInterface.getFlowStatus(getSessionId(sessionId), project, flowName);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException | RepositoryException | AsteriaClientException e) {
            throw new RestException(500, e);
        }
    }
}
