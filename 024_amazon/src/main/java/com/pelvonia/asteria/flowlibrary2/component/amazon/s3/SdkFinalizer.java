package com.pelvonia.asteria.flowlibrary2.component.amazon.s3;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.Finalizer;

import com.amazonaws.http.IdleConnectionReaper;

/**
 * Stops the SDK's idle-connection reaper thread when the engine releases its resources. It is
 * registered with the engine once, however often register is called.
 */
public class SdkFinalizer implements Finalizer {

	private static boolean _registered = false;

	public static synchronized void register() {
		if (!_registered) {
			FlowEngine.addFinalizer(new SdkFinalizer());
			_registered = true;
		}
	}

	public void release() {
		IdleConnectionReaper.shutdown();
	}
}
