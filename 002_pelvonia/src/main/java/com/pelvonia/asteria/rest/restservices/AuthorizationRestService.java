/*
 * Exposes login and session operations as annotated endpoints. Each endpoint forwards its
 * parameters to a static Authorization method and returns that result unchanged. Endpoints that
 * act on an existing session take the session id from the Authorization header through the
 * inherited getSessionId. AACException or CommunicationException from the delegate is rethrown as
 * the exception built by the inherited createUnauthorizedException. Endpoints that declare no
 * checked exception let unchecked ones pass through.
 */
package com.pelvonia.asteria.rest.restservices;

import com.pelvonia.asteria.communication.Authorization;
import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.ApiHeader;
import com.pelvonia.asteria.rest.ApiParam;
import com.pelvonia.asteria.rest.AscoreRestService;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.rest.RestException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;

public class AuthorizationRestService extends AscoreRestService {
	/**
	 * Unlike the other endpoints, this is an instance method. It returns the delegate's boolean
	 * directly, and an AACException becomes an unauthorized error rather than a false result.
	 */
	@Api(url="/authenticate" , httpMethod=HttpMethod.GET)
	public boolean authenticate(@ApiParam("username") String username,@ApiParam("credentials") String credentials) throws RestException {
		try {
			return Authorization.authenticate(username, credentials);
		} catch (AACException e) {
			throw createUnauthorizedException(e);
		}
	}
	
	@Api(url="/login" , httpMethod=HttpMethod.POST)
	public static String login(@ApiParam("username") String username,@ApiParam("credentials") String credentials,@ApiParam("lifetime") long lifetime,@ApiParam(value="productVersion",required=false) String productVersion) throws RestException {
		try {
			// productVersion is marked not required, so a request without it arrives as null and
			// uses the three-argument login; any value selects the overload that also receives the
			// version.
			if(productVersion==null){
				return Authorization.login(username, credentials, lifetime);
			}
			else {
				return Authorization.login(username, credentials, lifetime,productVersion);
			}
		} catch (AACException e) {
			throw createUnauthorizedException(e);
		}
	}
	
	/**
	 * Logs in from a User object that is already built; nothing is caught here, so no failure is
	 * mapped to an unauthorized response.
	 */
	@Api(url="/login/userObject" , httpMethod=HttpMethod.POST)
	public static String login(@ApiParam("user") User user,@ApiParam("lifetime") long lifetime){
		return Authorization.login(user, lifetime);
	}
	
	@Api(url="/reconnect" , httpMethod=HttpMethod.POST)
	public static boolean reconnect(@ApiHeader("Authorization") String authorization,
									@ApiParam("username") String username,@ApiParam("credentials") String credentials,@ApiParam("lifetime") long lifetime) throws RestException{
		try {
			// The header-derived session id is passed together with fresh credentials and a
			// lifetime, and the delegate's boolean is returned as is.
			return Authorization.reconnect(getSessionId(authorization), username, credentials, lifetime);
		} catch (AACException e) {
			throw createUnauthorizedException(e);
		}
	}
	
	/**
	 * logout, releaseSession and isSessionAlived each resolve the session id from the header and
	 * return the delegate's boolean, with no checked exception to translate.
	 */
	@Api(url="/logout" , httpMethod=HttpMethod.POST)
	public static boolean logout(@ApiHeader("Authorization") String authorization){
		return Authorization.logout(getSessionId(authorization));
	}
	
	@Api(url="/releaseSession" , httpMethod=HttpMethod.POST)
	public static boolean releaseSession(@ApiHeader("Authorization") String authorization){
		return Authorization.releaseSession(getSessionId(authorization));
	}
	
	@Api(url="/isSessionAlive" , httpMethod=HttpMethod.GET)
	public static boolean isSessionAlived(@ApiHeader("Authorization") String authorization){
		return Authorization.isSessionAlived(getSessionId(authorization));
	}
	
	@Api(url="/licenseInfo" , httpMethod=HttpMethod.GET)
	public static LicenseInfo getLicenseInfo(@ApiHeader("Authorization") String authorization) throws RestException{
		try {
			return Authorization.getLicenseInfo(getSessionId(authorization));
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}
	
	@Api(url="/productVersion" , httpMethod=HttpMethod.GET)
	public static String getProductVersion(@ApiHeader("Authorization") String authorization) throws RestException{
		try {
			return Authorization.getProductVersion(getSessionId(authorization));
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}
	
	/**
	 * Served at /loginUser although the Java method is getLoggedInUser; a CommunicationException
	 * while looking up the session becomes an unauthorized error.
	 */
	@Api(url="/loginUser" , httpMethod=HttpMethod.GET)
	public static User getLoggedInUser(@ApiHeader("Authorization") String authorization) throws RestException {
		try {
			return Authorization.getLoginUser(getSessionId(authorization));
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		}
	}
}
