/*
 * Client-side proxy for the log service "urn:asteria-service-log". init registers a serializer for
 * each of the four request and result classes under one namespace, so those objects can be encoded
 * in calls and decoded from replies. Each remote method sends the session id held by the base
 * class, followed by its own arguments, through issueCommand, then casts the reply. The two
 * provider classes expose these calls behind the LogItemProvider and LogListProvider interfaces,
 * and MyProvider fixes the file name for every call it makes.
 */
package com.pelvonia.asteria.log.soap;

import com.pelvonia.asteria.communication.client.AsteriaClient;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSOAPClient;
import com.pelvonia.asteria.log.analyze.AnalyzeRequest;
import com.pelvonia.asteria.log.analyze.AnalyzeResult;
import com.pelvonia.asteria.log.parser.LogItemProvider;
import com.pelvonia.asteria.log.parser.LogListProvider;
import com.pelvonia.asteria.log.parser.SearchRequest;
import com.pelvonia.asteria.log.parser.SearchResult;
import com.pelvonia.asteria.log.soap.serializer.AnalyzeRequestSerializer;
import com.pelvonia.asteria.log.soap.serializer.AnalyzeResultSerializer;
import com.pelvonia.asteria.log.soap.serializer.SearchRequestSerializer;
import com.pelvonia.asteria.log.soap.serializer.SearchResultSerializer;

import java.io.IOException;

import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.Serializer;

public class LogClient extends AsteriaSOAPClient
{
    public LogClient(String url)
    {
        super(url);
    }

    public LogClient(AsteriaClient client)
    {
        super(client);
    }

    @Override
    protected void init()
    {
        super.init();

        Serializer  ser;

        ser = new SearchResultSerializer();
        _client.addMapType(SearchResult.class, "http://www.pelvonia.com/asteria/log", ser, (Deserializer)ser);

        ser = new SearchRequestSerializer();
        _client.addMapType(SearchRequest.class, "http://www.pelvonia.com/asteria/log", ser, (Deserializer)ser);

        ser = new AnalyzeResultSerializer();
        _client.addMapType(AnalyzeResult.class, "http://www.pelvonia.com/asteria/log", ser, (Deserializer)ser);

        ser = new AnalyzeRequestSerializer();
        _client.addMapType(AnalyzeRequest.class, "http://www.pelvonia.com/asteria/log", ser, (Deserializer)ser);
    }


    /**
     * The arguments follow the order of LogInterface.getLogFileNames, with the session id first
     * and the log name second.
     */
    public String[] getLogFileNames(String logName) throws AsteriaClientException
    {
        return (String[])issueCommand("urn:asteria-service-log", "getLogFileNames", _sessionId, logName);
    }

    /**
     * On the server, search keeps skip information for this file name in the session until
     * closeLog is called for the same name.
     */
    public SearchResult search(String filename, SearchRequest request) throws AsteriaClientException
    {
        return (SearchResult)issueCommand("urn:asteria-service-log", "search", _sessionId, filename, request);
    }

    /**
     * On the server side, this only removes the skip information cached for the file. No file
     * handle stays open between calls that would need releasing.
     */
    public void closeLog(String filename) throws AsteriaClientException
    {
        issueCommand("urn:asteria-service-log", "closeLog", _sessionId, filename);
    }

    public AnalyzeResult analyze(String filename, AnalyzeRequest request) throws AsteriaClientException
    {
        return (AnalyzeResult)issueCommand("urn:asteria-service-log", "analyze", _sessionId, filename, request);
    }


    /**
     * The login is checked once, when the provider is created. Calls made later through the
     * provider are not checked again here.
     */
    public LogItemProvider getLogItemProvider(String filename) throws AsteriaClientException
    {
        checkLogin();
        return new MyProvider(filename);
    }

    public LogListProvider getLogListProvider() throws AsteriaClientException
    {
        checkLogin();

        return new ServerLogProvider(this);
    }

    /**
     * The client is held as an explicit reference. A failed remote call is reported as null rather
     * than thrown, so callers cannot tell it apart from a log directory that does not exist.
     */
    private class ServerLogProvider implements LogListProvider
    {
        private LogClient _client;
        public ServerLogProvider(LogClient client)
        {
            _client = client;
        }

        @Override
        public String[] getLogFileNames(String kind)
        {
            try {
                return _client.getLogFileNames(kind);
            } catch(AsteriaClientException e) {
                return null;
            }
        }
    }

    /**
     * The methods declare only IOException while their delegates throw AsteriaClientException.
     * This compiles only because that exception is an IOException or is unchecked.
     */
    private class MyProvider implements LogItemProvider
    {
        private String _filename;
        public MyProvider(String filename)
        {
            _filename = filename;
        }


        @Override
        public String getFileName()
        {
            return _filename;
        }

        @Override
        public SearchResult search(SearchRequest request) throws IOException
        {
            return LogClient.this.search(_filename, request);
        }

        @Override
        public void close() throws IOException
        {
            LogClient.this.closeLog(_filename);
        }

        @Override
        public AnalyzeResult analyze(AnalyzeRequest request) throws IOException
        {
            return LogClient.this.analyze(_filename, request);
        }
    }
}
