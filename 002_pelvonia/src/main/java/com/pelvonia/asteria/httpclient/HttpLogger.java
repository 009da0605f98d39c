package com.pelvonia.asteria.httpclient;

/**
 * A simple interface for logging events in HTTP request/response
 * communications. All values are directly sent to log function, so logger
 * should do appropriate line folding by itself.
 *
 * @see HttpClient
 */
public interface HttpLogger
{
	/**
	 * Outputs information logs.
	 *
	 * @param message message to be output.
	 */
	void info(String message);

	/**
	 * Outputs error logs.
	 *
	 * @param message message to be output.
	 */
	void error(String message);

	/**
	 * Outputs debug logs.
	 *
	 * @param message message to be output.
	 */
	void debug(String message);
}
