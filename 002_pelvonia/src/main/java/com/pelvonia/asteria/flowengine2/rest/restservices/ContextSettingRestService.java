/*
 * Exposes context-setting operations over REST. Each endpoint derives a session id from the
 * Authorization header via getSessionId and passes it, with any request parameter, to the matching
 * static call on ContextSettingInterface. Failures are mapped the same way throughout: a
 * CommunicationException becomes the unauthorized response built by createUnauthorizedException,
 * and engine or network errors become a RestException with status 500. Every endpoint except
 * getContextPath is static synchronized, so those calls are serialized on the class lock and never
 * overlap one another.
 */
package com.pelvonia.asteria.flowengine2.rest.restservices;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.ashttpd.ContextSetting;
import com.pelvonia.asteria.flowengine2.ashttpd.ContextSettingInterface;
import com.pelvonia.asteria.net.NetException;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.ApiHeader;
import com.pelvonia.asteria.rest.ApiParam;
import com.pelvonia.asteria.rest.AscoreRestService;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.rest.RestException;
import com.pelvonia.asteria.security.aac.User;

public class ContextSettingRestService extends AscoreRestService {
	
	/**
	 * PUT /setContext hands the setting to the delegate under the caller's session; unlike the
	 * read endpoints it also catches NetException.
	 */
	@Api(url = "/setContext", httpMethod = HttpMethod.PUT)
	public synchronized static void setContext(@ApiHeader("Authorization") String authorization, 
                                               @ApiParam("setting") ContextSetting setting) throws RestException {
        try {
            ContextSettingInterface.setContext(getSessionId(authorization), setting);
        } catch (CommunicationException ce) {
        	// A CommunicationException, whether raised by getSessionId or by the delegate call, is
        	// answered as unauthorized rather than as a 500.
        	throw createUnauthorizedException(ce);
        } catch (EngineException | NetException e) {
			throw new RestException(500, e);
		}
	}
	
	/**
	 * POST /contextForUser looks the setting up by User; it shares the Java name getContext with
	 * the GET /getContext endpoint below, which looks it up by path instead.
	 */
	@Api(url = "/contextForUser", httpMethod = HttpMethod.POST)
	public synchronized static ContextSetting getContext(@ApiHeader("Authorization") String authorization,
			                                             @ApiParam("user") User user) throws RestException {
        try {
            return ContextSettingInterface.getContext(getSessionId(authorization), user);
        } catch (CommunicationException ce) {
        	throw createUnauthorizedException(ce);
        } catch (EngineException e) {
			throw new RestException(500, e);
		}
	}
	
	@Api(url = "/getContext", httpMethod = HttpMethod.GET)
	public synchronized static ContextSetting getContext(@ApiHeader("Authorization") String authorization, 
														 @ApiParam("path") String path) throws RestException {
        try {
            return ContextSettingInterface.getContext(getSessionId(authorization), path);
        } catch (CommunicationException ce) {
        	throw createUnauthorizedException(ce);
        } catch (EngineException e) {
			throw new RestException(500, e);
		}
	}
	
	/**
	 * DELETE /removeContext forwards the path to removeContext; like setContext and reloadSetting
	 * it can also fail with a NetException, which is mapped to 500.
	 */
	@Api(url = "/removeContext", httpMethod = HttpMethod.DELETE)
	public synchronized static void removeContext(@ApiHeader("Authorization") String authorization, 
                                                   @ApiParam("path") String path) throws RestException {
        try {
        	ContextSettingInterface.removeContext(getSessionId(authorization), path);
        } catch (CommunicationException ce) {
        	throw createUnauthorizedException(ce);
        } catch (EngineException | NetException e) {
			throw new RestException(500, e);
		}
	}
	
	/**
	 * GET /listContext takes no parameter besides the header and returns the array the delegate
	 * produces.
	 */
	@Api(url = "/listContext", httpMethod = HttpMethod.GET)
	public synchronized static ContextSetting[] listContext(@ApiHeader("Authorization") String authorization) throws RestException {
        try {
            return ContextSettingInterface.listContext(getSessionId(authorization));
        } catch (CommunicationException ce) {
        	throw createUnauthorizedException(ce);
        } catch (EngineException e) {
			throw new RestException(500, e);
		}
	}
	
	/**
	 * POST /reloadSetting forwards only the session id to the delegate.
	 */
	@Api(url = "/reloadSetting", httpMethod = HttpMethod.POST)
	public synchronized static void reloadSetting(@ApiHeader("Authorization") String authorization) throws RestException {
        try {
            ContextSettingInterface.reloadSetting(getSessionId(authorization));
        } catch (CommunicationException ce) {
        	throw createUnauthorizedException(ce);
        } catch (EngineException | NetException e) {
			throw new RestException(500, e);
		}
	}
	
	/**
	 * Not synchronized, so this call can run alongside any of the synchronized endpoints.
	 */
	@Api(url = "/getContextPath", httpMethod = HttpMethod.GET)
	public static String getContextPath(@ApiHeader("Authorization") String authorization) throws RestException {
        try {
        	return ContextSettingInterface.getContextPath(getSessionId(authorization));
        } catch (CommunicationException ce) {
        	throw createUnauthorizedException(ce);
        } catch (EngineException e) {
			throw new RestException(500, e);
		}
	}

}
