/*
 * Publishes connection management as annotated endpoints. Each one turns the Authorization header
 * into a session id with the inherited getSessionId and forwards it, with the request parameters,
 * to the matching static ConnectionInterface method, returning the result unchanged. A
 * CommunicationException goes through createUnauthorizedException, while resource-lookup, I/O, SQL
 * and connection failures are wrapped in a RestException with status 500 that keeps the cause. The
 * RDB endpoints accept an optional connectionType and choose a ConnectionInterface overload
 * depending on whether it was sent.
 */
package com.pelvonia.asteria.rest.restservices;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.connection.communication.ConnectionInterface;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.ApiHeader;
import com.pelvonia.asteria.rest.ApiParam;
import com.pelvonia.asteria.rest.AscoreRestService;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.rest.RestException;
import com.pelvonia.asteria.util.rdb.ColumnInfo;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

public class ConnectionRestService extends AscoreRestService {
	
	/**
	 * A ResourceNotFoundException is reported as 500, not as a not-found status, so clients cannot
	 * tell a missing resource apart from other server faults.
	 */
	@Api(url="/getSupportConnectionTypes" ,httpMethod=HttpMethod.GET)
	public static String[] getSupportConnectionTypes(@ApiHeader("Authorization") String authorization) throws RestException {
		try {
			return ConnectionInterface.getSupportConnectionTypes(getSessionId(authorization));
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ResourceNotFoundException e) {
			throw new RestException(500,e);
		}
	}

	@Api(url="/getExistConnectionTypes" ,httpMethod=HttpMethod.GET)
	public static String[] getExistConnectionTypes(@ApiHeader("Authorization") String authorization) throws RestException {
		try {
			return ConnectionInterface.getExistConnectionTypes(getSessionId(authorization));
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ResourceNotFoundException e) {
			throw new RestException(500,e);
		}		
	}	
	
	/**
	 * type is forwarded without any check, so validation, and what a null type does, are left to
	 * ConnectionInterface.
	 */
	@Api(url="/getConnectionNames" ,httpMethod=HttpMethod.GET)
	public static String[] getConnectionNames(@ApiHeader("Authorization") String authorization,@ApiParam("type") String type) throws RestException{
		try {
			return ConnectionInterface.getConnectionNames(getSessionId(authorization),type);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ResourceNotFoundException e) {
			throw new RestException(500,e);
		}
	}
	
	@Api(url="/getConnectionList" ,httpMethod=HttpMethod.GET)
	public static ConnectionEntry[] getConnectionList(@ApiHeader("Authorization") String authorization,@ApiParam("type") String type) throws RestException {
		try {
			return ConnectionInterface.getConnectionList(getSessionId(authorization),type);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ResourceNotFoundException e) {
			throw new RestException(500,e);
		}
	}
	
	/**
	 * Byte-array variant of getConnectionList; its delegate throws IOException rather than
	 * ResourceNotFoundException, so IOException is the failure mapped to 500.
	 */
	@Api(url="/getConnectionListByBytes" ,httpMethod=HttpMethod.GET)
	public static byte[] getConnectionListByBytes(@ApiHeader("Authorization") String authorization,@ApiParam("type") String type)throws RestException{
		try {
			return ConnectionInterface.getConnectionListByBytes(getSessionId(authorization),type);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (IOException e) {
			throw new RestException(500,e);
		}
	}
	
	@Api(url="/getConnectionEntry" ,httpMethod=HttpMethod.GET)
	public static ConnectionEntry getConnectionEntry(@ApiHeader("Authorization") String authorization,@ApiParam("type") String type,@ApiParam("connectionName") String name) throws RestException {
		try {
			return ConnectionInterface.getConnectionEntry(getSessionId(authorization),type, name);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ResourceNotFoundException e) {
			throw new RestException(500,e);
		}
	}
	
	/**
	 * Only CommunicationException and ResourceNotFoundException are translated; any other outcome
	 * of the test reaches the client through the returned TestResult or as an unchecked exception.
	 */
	@Api(url="/testConnection" ,httpMethod=HttpMethod.GET)
	public static TestResult testConnection(@ApiHeader("Authorization") String authorization,@ApiParam("type") String type,@ApiParam("connectionName") String name) throws RestException {
		try {
			return ConnectionInterface.testConnection(getSessionId(authorization),type, name);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ResourceNotFoundException e) {
			throw new RestException(500,e);
		}
	}
	
	/**
	 * A PUT that stores an access token and a refresh token for the connection named by
	 * connectionType and connectionName; IOException and ConnectionException share one multi-catch
	 * that maps them to 500.
	 */
	@Api(url="/storeOAuthCredential" ,httpMethod=HttpMethod.PUT)
	public static void storeOAuthCredential(
			@ApiHeader("Authorization") String authorization,
			@ApiParam("connectionType") String type,
			@ApiParam("connectionName") String name,
			@ApiParam("oauthAccessToken") String accessToken, 
			@ApiParam("oauthRefreshToken") String refreshToken) throws RestException {
		try {
			ConnectionInterface.storeOAuthCredential(getSessionId(authorization),type, name, accessToken, refreshToken);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (IOException | ConnectionException e) {
			throw new RestException(500,e);
		}
	}
	
	/**
	 * Returns the URL the delegate builds from the connection and callbackUrl; callbackUrl is also
	 * a parameter of processAccessTokenRequest, where it goes with the code.
	 */
	@Api(url="/getOAuthAuthorizationURL" ,httpMethod=HttpMethod.GET)
	public static String getOAuthAuthorizationURL(
			@ApiHeader("Authorization") String authorization,
			@ApiParam("connectionType") String type,
			@ApiParam("connectionName") String name,
			@ApiParam("callbackUrl") String callbackUrl) throws RestException {
		try {
			return ConnectionInterface.getOAuthAuthorizationURL(getSessionId(authorization),type, name,callbackUrl);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ConnectionException | IOException | SQLException e) {
			throw new RestException(500,e);
		}
	}
	
	/**
	 * Passes the code with callbackUrl to the delegate; ConnectionException, IOException and
	 * SQLException share one 500 mapping, the same set as getOAuthAuthorizationURL.
	 */
	@Api(url="/processAccessTokenRequest" ,httpMethod=HttpMethod.PUT)
	public static void processAccessTokenRequest(
			@ApiHeader("Authorization") String authorization,
			@ApiParam("connectionType") String type,
			@ApiParam("connectionName") String name,
			@ApiParam("code") String code,
			@ApiParam("callbackUrl") String callbackUrl) throws RestException {
		try {
			ConnectionInterface.processAccessTokenRequest(getSessionId(authorization),type, name, code, callbackUrl);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ConnectionException | IOException | SQLException e) {
			throw new RestException(500,e);
		}
	}
	
	/**
	 * The whole ConnectionEntry arrives as a single parameter, so its type and name come from the
	 * entry itself, not from separate parameters as in removeConnectionEntry.
	 */
	@Api(url="/registConnectionEntry" ,httpMethod=HttpMethod.PUT)
	public static void registConnectionEntry(
			@ApiHeader("Authorization") String authorization,
			@ApiParam("connectionEntry") ConnectionEntry entry) throws RestException {
		try {
			ConnectionInterface.registConnectionEntry(getSessionId(authorization),entry);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (IOException | ConnectionException e) {
			throw new RestException(500,e);
		}
	}
	
	/**
	 * Mapped to DELETE; the delegate's boolean is returned as is, so a false result reaches the
	 * client as a normal response rather than an error.
	 */
	@Api(url="/removeConnectionEntry" ,httpMethod=HttpMethod.DELETE)
	public static boolean removeConnectionEntry(
			@ApiHeader("Authorization") String authorization,
			@ApiParam("type") String type,
			@ApiParam("connectionName") String name) throws RestException {
		try {
			return ConnectionInterface.removeConnectionEntry(getSessionId(authorization),type, name);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (IOException e) {
			throw new RestException(500,e);
		}
	}
	
	@Api(url="/getRDBTableList" ,httpMethod=HttpMethod.GET)
	public static String[] getRDBTableList(
			@ApiHeader("Authorization") String authorization,
			@ApiParam("dsName") String dsName, 
			@ApiParam(value="connectionType", required=false) String connectionType)	throws RestException {
		try {
			// connectionType is optional. When it is null, the two-argument overload gets only
			// dsName; otherwise it is passed before dsName. For example, type X with dsName sales
			// calls getRDBTableList(session, X, sales).
			if(connectionType==null){
				return ConnectionInterface.getRDBTableList(getSessionId(authorization),dsName);
			}
			else {
				return ConnectionInterface.getRDBTableList(getSessionId(authorization),connectionType,dsName);	
			}
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ConnectionException | SQLException | ResourceNotFoundException e) {
			throw new RestException(500,e);
		}
	}
	
	@Api(url="/getRDBFieldList" ,httpMethod=HttpMethod.GET)
	public static ColumnInfo[] getRDBFieldList(
			@ApiHeader("Authorization") String authorization,
			@ApiParam("dsName") String dsName, @ApiParam("tableName") String tblname, 
			@ApiParam(value="connectionType", required=false) String connectionType)	throws RestException {
		try {
			// Same optional-type rule as getRDBTableList: a null connectionType is left out of the
			// call, otherwise it goes before dsName and tblname, which the endpoint receives under
			// the name tableName.
			if(connectionType==null){
				return ConnectionInterface.getRDBFieldList(getSessionId(authorization),dsName,tblname);
			}
			else {
				return ConnectionInterface.getRDBFieldList(getSessionId(authorization),connectionType,dsName,tblname);
			}
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ConnectionException | SQLException | ResourceNotFoundException e) {
			throw new RestException(500,e);
		}
	}
	
	/**
	 * The endpoint name is supportedSchemasInformation while the delegate is
	 * supportsSchemasInformation; its Integer is returned unchanged, and the null connectionType
	 * rule matches the other RDB endpoints.
	 */
	@Api(url="/supportedSchemasInformation" ,httpMethod=HttpMethod.GET)
	public static Integer supportedSchemasInformation(
			@ApiHeader("Authorization") String authorization,
			@ApiParam("dsName") String dsName, 
			@ApiParam(value="connectionType", required=false) String connectionType) throws RestException {
		try {
			if(connectionType==null){
				return ConnectionInterface.supportsSchemasInformation(getSessionId(authorization),dsName);
			}
			else {
				return ConnectionInterface.supportsSchemasInformation(getSessionId(authorization),connectionType,dsName);
			}
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ConnectionException | SQLException | ResourceNotFoundException e) {
			throw new RestException(500,e);
		}
	}
	
	/**
	 * Unlike getRDBTableList, connectionType is required here and extra options arrive as a
	 * string-to-string map; the whole listing comes back as a single String.
	 */
	@Api(url="/listTables" ,httpMethod=HttpMethod.POST)
	public static String getTableList(
			@ApiHeader("Authorization") String authorization,
			@ApiParam("connectionType") String connectionType,
			@ApiParam("dsName") String dsName, 
			@ApiParam("parameters") Map<String, String> parameters) throws RestException {
		try {
			return ConnectionInterface.getTableList(getSessionId(authorization),connectionType,dsName, parameters);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ConnectionException | IOException e) {
			throw new RestException(500,e);
		}
	}
	
	/**
	 * Field-listing counterpart of getTableList: the table identifier arrives under tableName and
	 * is forwarded as tableId along with the same map, and ConnectionException or IOException
	 * becomes 500.
	 */
	@Api(url="/listFields" ,httpMethod=HttpMethod.POST)
	public static String getFieldList(
			@ApiHeader("Authorization") String authorization,
			@ApiParam("connectionType") String connectionType, 
			@ApiParam("dsName") String dsName, 
			@ApiParam("tableName") String tableId, 
			@ApiParam("parameters") Map<String, String> parameters) throws RestException {
		try {
			return ConnectionInterface.getFieldList(getSessionId(authorization),connectionType,dsName, tableId,parameters);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (ConnectionException | IOException e) {
			throw new RestException(500,e);
		}
	}
}
