/*
 * Finalizer whose release() shuts down every MultiThreadedHttpConnectionManager through the static
 * shutdownAll() call.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.communicate;

import com.pelvonia.asteria.flowengine2.execute.Finalizer;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

public class MultiThreadHttpConnectionFinalizer implements Finalizer {
	/**
	 * 全ての接続マネージャをシャットダウンする.
	 */
	public void release() {
		MultiThreadedHttpConnectionManager.shutdownAll();
	}
}
