/*
 * Exposes log-file access as REST endpoints. Each method turns the Authorization header into a
 * session id through the inherited getSessionId and forwards it, with its bound parameters, to the
 * LogInterface static method of the same name. A CommunicationException becomes the exception from
 * createUnauthorizedException, and an IOException, or a SAXException where the call declares one,
 * becomes a RestException with status 500.
 */
package com.pelvonia.asteria.rest.restservices;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.log.analyze.AnalyzeRequest;
import com.pelvonia.asteria.log.analyze.AnalyzeResult;
import com.pelvonia.asteria.log.interfaces.LogInterface;
import com.pelvonia.asteria.log.parser.SearchRequest;
import com.pelvonia.asteria.log.parser.SearchResult;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.ApiHeader;
import com.pelvonia.asteria.rest.ApiParam;
import com.pelvonia.asteria.rest.AscoreRestService;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.rest.RestException;

import java.io.IOException;

import org.xml.sax.SAXException;

public class LogRestService extends AscoreRestService{

    /**
     * The API parameter "logTypeName" is bound to logName.
     */
    @Api(url = "/getLogFileNames", httpMethod = HttpMethod.GET)
    public static String[] getLogFileNames(@ApiHeader("Authorization") String authHeader,
                    @ApiParam("logTypeName")String logName) throws RestException {
        try {
            return LogInterface.getLogFileNames(getSessionId(authHeader), logName);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException | SAXException e) {
            throw new RestException(500, e);
        }

    }

    /**
     * SearchResult and SearchRequest are the log-parser types, not the repository search types.
     * The file to search is named by filename.
     */
    @Api(url = "/logsearch", httpMethod = HttpMethod.POST)
    public static SearchResult search(@ApiHeader("Authorization") String authHeader,
                    @ApiParam("filename")String filename,
                    @ApiParam("request")SearchRequest request) throws RestException {
        try {
            return LogInterface.search(getSessionId(authHeader), filename, request);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException | SAXException e) {
            throw new RestException(500, e);
        }

    }

    /**
     * DELETE with no return value. Only IOException is caught besides CommunicationException,
     * because this call declares no SAXException.
     */
    @Api(url = "/closeLog", httpMethod = HttpMethod.DELETE)
    public static void closeLog(@ApiHeader("Authorization") String authHeader,
                    @ApiParam("filename")String filename) throws RestException {
        try {
            LogInterface.closeLog(getSessionId(authHeader), filename);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }

    }


    /**
     * Runs the AnalyzeRequest against the named file and returns LogInterface's AnalyzeResult
     * unchanged.
     */
    @Api(url = "/analyze", httpMethod = HttpMethod.POST)
    public static AnalyzeResult analyze(@ApiHeader("Authorization") String authHeader,
                    @ApiParam("filename")String filename,
                    @ApiParam("request")AnalyzeRequest request) throws RestException {
        try {
            return LogInterface.analyze(getSessionId(authHeader), filename, request);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException | SAXException e) {
            throw new RestException(500, e);
        }

    }



}
