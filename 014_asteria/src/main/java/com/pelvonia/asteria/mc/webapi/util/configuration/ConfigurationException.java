package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.mc.webapi.BaseErrorCodeException;

/**
 * Configuration failures identified by a numeric error code, plus optional context objects and a
 * cause. BackupInfoXconf uses 5001 for zip I/O failures, 5002 for write failures, 5003 for
 * unparsable XML entries and 5005 for invalid zip files.
 */
public class ConfigurationException extends BaseErrorCodeException {
	/**
	 * Constructs a new exception with error code, and context information of object1 for which exception is thrown,
	 * context information of object2 for which exception is thrown and context information of object 3 for which exception is thrown.
	 *
	 * @param errorCode the error Code
	 * @param object1   context information of object 1 for which exception is thrown
	 * @param object2   context information of object 2 for which exception is thrown
	 * @param object3   context information of object 3 for which exception is thrown
	 */
	public ConfigurationException(final int errorCode, final Object object1, final Object object2, final Object object3) {
		super(errorCode, object1, object2, object3);
	}

	/**
	 * Constructs a new exception with error code, and context information of object1 for which exception is thrown and
	 * context information of an object for which exception is thrown.
	 *
	 * @param errorCode the error Code
	 * @param object1   context information of object 1 for which exception is thrown
	 * @param object2   context information of an object for which exception is thrown
	 */
	public ConfigurationException(final int errorCode, final Object object1, final Object object2) {
		super(errorCode, object1, object2);
	}

	/**
	 * Constructs a new exception with error code, and context information of an object for which exception is thrown.
	 *
	 * @param errorCode the error Code
	 * @param object    context information of an object for which exception is thrown
	 */
	public ConfigurationException(final int errorCode, final Object object) {
		super(errorCode, object);
	}

	/**
	 * Constructs a new exception with error code, and reference to its cause.
	 *
	 * @param errorCode the error Code
	 * @param throwable reference to the cause of exception
	 */
	public ConfigurationException(final int errorCode, final Throwable throwable) {
		super(errorCode, throwable);
	}

	/**
	 * Constructs a new exception with error code, and context information of an object for which exception is thrown and
	 * reference to its cause.
	 *
	 * @param errorCode the error Code
	 * @param object    context information object for which exception is thrown
	 * @param throwable reference to the cause of exception
	 */
	public ConfigurationException(final int errorCode, final Object object, final Throwable throwable) {
		super(errorCode, object, throwable);
	}

	/**
	 * Constructs a new exception with error code.
	 *
	 * @param errorCode the error Code
	 */
	public ConfigurationException(final int errorCode) {
		super(errorCode);
	}
}
