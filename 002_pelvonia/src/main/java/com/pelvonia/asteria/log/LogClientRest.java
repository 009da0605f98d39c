/*
 * Client-side access to remote log files: each public call passes a named remote method, a call
 * type and named parameters to the inherited invokeMethod under the fixed DEFAULT context. Two
 * provider factories check the login first and then return small adapters that route their calls
 * back through this client. One adapter is bound to a single file name and the other lists files,
 * so every provider shares this client's session.
 */
package com.pelvonia.asteria.log;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.log.analyze.AnalyzeRequest;
import com.pelvonia.asteria.log.analyze.AnalyzeResult;
import com.pelvonia.asteria.log.parser.LogItemProvider;
import com.pelvonia.asteria.log.parser.LogListProvider;
import com.pelvonia.asteria.log.parser.SearchRequest;
import com.pelvonia.asteria.log.parser.SearchResult;
import com.pelvonia.asteria.util.Pair;

import java.io.IOException;

public class LogClientRest extends AsteriaSessionClient {

	/**
	 * the context type for current client is always DEFAULT
	 */
	private static final CallHandlerInterface.ContextType CONTEXT = CallHandlerInterface.ContextType.DEFAULT;
	
	public LogClientRest(CallHandlerInterface callHandler) {
		super(callHandler);
	}
	public LogClientRest(AsteriaSessionClient asteriaClient) {
		super(asteriaClient);
	}
	
	/**
	 * Returns the same constant that every invokeMethod call in this class passes, so the reported
	 * context matches the one actually used.
	 */
	public CallHandlerInterface.ContextType getContextType() {
		return CONTEXT;
	}
	
	/**
	 * Получить список log-файлов, зарегистрированных под указанным именем
	 */
	public String[] getLogFileNames(String logName) throws AsteriaClientException {
		// The argument is sent under the key logTypeName, not under the Java parameter's name.
		return invokeMethod(CONTEXT,
			"getLogFileNames",
			CallHandlerInterface.CallType.GET,
			String[].class,
			new Pair<String, Object>("logTypeName", logName)
			);
	}

	/**
	 * Выполнить-поиск
	 */
	public SearchResult search(
		String filename, SearchRequest request) throws AsteriaClientException
	{
		return invokeMethod(CONTEXT,
			"logsearch",
			CallHandlerInterface.CallType.PROCESS,
			SearchResult.class,
			new Pair<String, Object>("filename", filename),
			new Pair<String, Object>("request", request));
	}

	/**
	 * Закрыть log файл
	 */
	public void closeLog(String filename) 
		throws AsteriaClientException 
	{
		// Void.class is passed because closing has no result; only the DELETE call and any
		// exception it throws matter.
		invokeMethod(CONTEXT,
			"closeLog",
			CallHandlerInterface.CallType.DELETE,
			Void.class,
			new Pair<String, Object>("filename", filename));
	}
	
	/**
	 * Команда-анализ-журнала
	 */
	public AnalyzeResult analyze(
		String filename, AnalyzeRequest request) throws AsteriaClientException 
	{
		return invokeMethod(CONTEXT,
			"analyze",
			CallHandlerInterface.CallType.PROCESS,
			AnalyzeResult.class,
			new Pair<String, Object>("filename", filename),
			new Pair<String, Object>("request", request));
	}
	
	public LogItemProvider getLogItemProvider(String filename) 
		throws AsteriaClientException {
		// Login is verified once, when the provider is created, and not again on later calls
		// through it.
		checkLogin();
		return new MyProvider(filename);
	}

	public LogListProvider getLogListProvider() 
		throws AsteriaClientException {
	checkLogin();
	return new ServerLogProvider(this);
	}
	
	/**
	 * Holds one file name and forwards search, analyze and close to the outer client's methods
	 * with that name, so callers never pass the file name again.
	 */
	private class MyProvider implements LogItemProvider {

		private String _filename;
		
		public MyProvider(String filename) {
			_filename = filename;
		}
		
		@Override
		public String getFileName() {
			return _filename;
		}

		@Override
		public SearchResult search(SearchRequest request) 
			throws IOException 
		{
			return LogClientRest.this.search(_filename, request);
		}

		@Override
		public void close() throws IOException {
			LogClientRest.this.closeLog(_filename);
		}

		@Override
		public AnalyzeResult analyze(AnalyzeRequest request)
			throws IOException 
		{
			return LogClientRest.this.analyze(_filename, request);
		}
		
	}

	private class ServerLogProvider implements LogListProvider {

	private LogClientRest _client;

	public ServerLogProvider(LogClientRest client) {
		_client = client;
	}

	/**
	 * Client failures are swallowed and returned as null, so callers must treat null as "no list
	 * available" and not as an empty array.
	 */
	@Override
	public String[] getLogFileNames(String kind) {
		try {
			return _client.getLogFileNames(kind);
		} catch (AsteriaClientException e) {
			return null;
		}
	}
	
	}

}
