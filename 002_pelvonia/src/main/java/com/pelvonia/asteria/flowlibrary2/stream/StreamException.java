/*
 * Builds stream-processing exceptions whose text comes from a numbered message in a shared
 * catalog, filled with up to three arguments. It can also wrap another exception.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.util.resource.MessageFormat;

public class StreamException extends FlowException {
	 private static final long serialVersionUID = -1544406533624578325L;

	 /**
	  * A single catalog instance is shared by all constructors.
	  */
	 private static final MessageFormat mf = ExecuteInfo.getInstance();

	 public StreamException(int code) {
		 super(mf.getMessage(code));
	 }

	 public StreamException(int code, Object o1) {
		 super(mf.getMessage(code, o1));
	 }

	 public StreamException(int code, Object o1, Object o2) {
		 super(mf.getMessage(code, o1, o2));
	 }
	 
	 public StreamException(int code, Object o1, Object o2, Object o3) {
		 super(mf.getMessage(code, o1, o2, o3));
	 }
	 
	 public StreamException(int code, Exception e) {
		 // When the cause has no message, its toString (at least its class name) fills the
		 // argument instead of null; the cause itself is kept via setOriginalException.
		 super(mf.getMessage(code, e.getMessage() == null ? e.toString() : e.getMessage()));
		 this.setOriginalException(e);
	 }

	 public StreamException(Exception e) {
		 super(e);
	 }
}
