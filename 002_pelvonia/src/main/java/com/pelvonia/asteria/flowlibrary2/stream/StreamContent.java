/*
 * Serves as the common serializable base for the content that a stream holds.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import java.io.Serializable;

public abstract class StreamContent implements Serializable {

	private static final long serialVersionUID = -2181149256125920494L;

}
