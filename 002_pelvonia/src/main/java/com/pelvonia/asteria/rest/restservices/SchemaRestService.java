/*
 * Exposes a single POST endpoint. It turns the Authorization header into a session id and forwards
 * the schema type, connection name, table list and document info to
 * DBSchemaInterface.getSchemaSpecifications, returning its byte array unchanged.
 */
package com.pelvonia.asteria.rest.restservices;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.ApiHeader;
import com.pelvonia.asteria.rest.ApiParam;
import com.pelvonia.asteria.rest.AscoreRestService;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.rest.RestException;
import com.pelvonia.tool.report.DBSchemaInterface;

public class SchemaRestService extends AscoreRestService {

	@Api(url = "/exportSchemaSpecifications", httpMethod = HttpMethod.POST)
	public static byte[] getSchemaSpecifications(@ApiHeader("Authorization") String authHeader, @ApiParam("type") String type, @ApiParam("connectionName") String name, @ApiParam("tableList") String[] tableList, @ApiParam("infos") String[] documentInfo) throws RestException {
		try {
			return DBSchemaInterface.getSchemaSpecifications(getSessionId(authHeader), type, name, tableList, documentInfo);
		} catch (CommunicationException e) {
			// Only CommunicationException is caught here, and it is turned into the exception from
			// createUnauthorizedException.
			throw createUnauthorizedException(e);
		} 
	}
}
