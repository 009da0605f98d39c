package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.security.aac.User;

/**
 * The interface of connection.
 *
 */
public interface Connection {
	/**
	 * Only one test parameter exists. It is stored through setTestParameter and read back through
	 * getTestParameter.
	 */
	enum TestParameter {
		LOGIN_USER,
		;
	}

	/**
	 * Gets the entry of the connection.
	 * 
	 * @return entry the connection entry
	 */
	ConnectionEntry getEntry();

	/**
	 * Opens connection.
	 * 
	 * @throws ConnectionException if failed to open connection
	 */
	void open() throws ConnectionException;

	/**
	 * Closes connection.
	 * 
	 * @throws ConnectionException if failed to close connection
	 */
	void close() throws ConnectionException;

	/**
	 * Gets whether connection is alive or not.
	 * 
	 * @return true if connection is alive. false otherwise.
	 */
	boolean isAlive();

	/**
	 * Releases the connection holded.
	 */
	void release();

	/**
	 * Gets whether the user specified can use this connection or not.
	 * 
	 * @param loginUser the login user
	 * @return true if the user can use the connection. false otherwise.
	 */
	boolean canUse(User loginUser);

	/**
	 * Gets created time.
	 *
	 * @return created time
	 */
	long getCreatedTime();

	/**
	 * Increments count holded.
	 *
	 * @return after incremented count value
	 */
	int incUseCount();

	/**
	 * Gets count holded.
	 *
	 * @return count value
	 */
	int getUseCount();

	/**
	 * 
	 * Initializes connection.
	 * 
	 * @param ctx the context
	 * @throws ConnectionException if failed to initialize connection
	 */
	void init(ConnectionContext ctx) throws ConnectionException;

	/**
	 * Terminates connection.
	 * 
	 * @param ctx the context
	 * @throws ConnectionException if failed to terminate connection
	 */
	void term(ConnectionContext ctx) throws ConnectionException;

	/**
	 * Commits connection.
	 * 
	 * @param ctx the context
	 * @throws ConnectionException if failed to commit connection
	 */
	void commit(ConnectionContext ctx) throws ConnectionException;

	/**
	 * Rollback connection.
	 * 
	 * @param ctx the context
	 * @throws ConnectionException if failed to rollback connection
	 */
	void rollback(ConnectionContext ctx) throws ConnectionException;

	/**
	 * Resets connection.
	 * 
	 * @param ctx the context
	 * @throws ConnectionException if failed to reset connection
	 */
	void reset(ConnectionContext ctx) throws ConnectionException;

	/**
	 * Tests connection.
	 * 
	 * @return the test result
	 */
	TestResult test();

	/**
	 * Tests connection.
	 * 
	 * @param parameter the test parameter
	 * @return the test result
	 */
	TestResult test(Object parameter);

	/**
	 * Sets test parameter.
	 *
	 * @param parameter the test parameter
	 */
	void setTestParameter(TestParameter parameter);

	/**
	 * Gets test parameter.
	 *
	 * @return the test parameter
	 */
	TestParameter getTestParameter();

	/**
	 * By default no metadata provider is offered. Implementations that have metadata override this
	 * method.
	 */
	default MetadataProvider getMetadataProvider() {
		return null;
	}
}
