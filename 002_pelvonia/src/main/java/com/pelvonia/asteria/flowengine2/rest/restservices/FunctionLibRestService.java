/*
 * Exposes function-library operations over REST: listing libraries, reading one library's info,
 * fetching a single CompositeFunction, compiling library data and running a function on given
 * input values. Each of the five endpoints resolves the Authorization header with getSessionId and
 * forwards to the same-named static method of FunctionLibInterface. Libraries are addressed by
 * filepath and functions by funcName. A CommunicationException goes to
 * createUnauthorizedException, and other checked failures become a RestException with code 500.
 */
package com.pelvonia.asteria.flowengine2.rest.restservices;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibInfo;
import com.pelvonia.asteria.flowengine2.interfaces.FunctionLibInterface;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.ApiHeader;
import com.pelvonia.asteria.rest.ApiParam;
import com.pelvonia.asteria.rest.AscoreRestService;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.rest.RestException;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;

public class FunctionLibRestService extends AscoreRestService {
    /**
     * bFuncNames is forwarded unchanged to FunctionLibInterface.getFunctionLibList, and its array
     * is returned as is.
     */
    @Api(url = "/getFunctionLibList", httpMethod = HttpMethod.GET)
    public static FunctionLibInfo[] getFunctionLibList(@ApiHeader("Authorization") String sessionId,
                                                       @ApiParam("bFuncNames") boolean bFuncNames) throws RestException {
        try {
            return FunctionLibInterface.getFunctionLibList(getSessionId(sessionId), bFuncNames);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException | IOException e) {
            throw new RestException(500, e);
        }
    }

    @Api(url = "/getFunctionLibInfo", httpMethod = HttpMethod.GET)
    public static FunctionLibInfo getFunctionLibInfo(@ApiHeader("Authorization") String sessionId,
                                                     @ApiParam("filepath") String filepath) throws RestException {
        try {
            return FunctionLibInterface.getFunctionLibInfo(getSessionId(sessionId), filepath);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException | IOException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * Only EngineException is wrapped here; the other endpoints in this class also wrap
     * IOException.
     */
    @Api(url = "/getFunction", httpMethod = HttpMethod.GET)
    public static CompositeFunction getFunction(@ApiHeader("Authorization") String sessionId,
                                                @ApiParam("filepath") String filepath,
                                                @ApiParam("funcName") String name) throws RestException {
        try {
            return FunctionLibInterface.getFunction(getSessionId(sessionId), filepath, name);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * The route /compileFunctionLib maps to the method compile. data is forwarded as a String
     * together with filepath, and the interface's String result is returned unchanged.
     */
    @Api(url = "/compileFunctionLib", httpMethod = HttpMethod.POST)
    public static String compile(@ApiHeader("Authorization") String sessionId,
                                 @ApiParam("filepath") String filepath,
                                 @ApiParam("data") String data) throws RestException {
        try {
            return FunctionLibInterface.compile(getSessionId(sessionId), filepath, data);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException | IOException | ProcessorException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * The route /testFunction maps to the method test. The input array is passed through as given,
     * and a MapperException is reported as 500 along with the other failures.
     */
    @Api(url = "/testFunction", httpMethod = HttpMethod.POST)
    public static Value[] test(@ApiHeader("Authorization") String sessionId,
                               @ApiParam("filepath") String filepath,
                               @ApiParam("funcName") String funcName,
                               @ApiParam("input") Value[] input) throws RestException {
        try {
            return FunctionLibInterface.test(getSessionId(sessionId), filepath, funcName, input);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (EngineException | IOException | ProcessorException | MapperException e) {
            throw new RestException(500, e);
        }
    }
}
