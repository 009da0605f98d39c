/*
 * Checks roles for the session named by the request's Authorization header. It resolves the
 * session id from that header and passes it to the service's own hasRole.
 */
package com.pelvonia.asteria.rest;

import com.pelvonia.asteria.communication.serializer.JsonSerializerHandler;

import javax.servlet.http.HttpServletRequest;

public class SessionRestHandler extends BaseRestHandler
{
    public SessionRestHandler(RestController controller,
                              JsonSerializerHandler serHandler,
                              String contentType)
    {
        super(controller, serHandler, contentType);
    }

    @Override
    protected boolean hasRole(HttpServletRequest request, RestServiceInterface service, String role) throws RestException
    {
        String header = request.getHeader("Authorization");
        String sessionId = AscoreRestService.getSessionId(header);

        // The id can be whatever getSessionId returns for a missing or malformed header, and the
        // service decides on it.
        return service.hasRole(sessionId, role);
    }
}
