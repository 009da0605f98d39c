/*
 * Unit of plugin work: Receiver calls process and then always calls terminate.
 */
package com.pelvonia.asteria.flowlibrary2.component.plugincall;

import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;

public interface Processor {
	
	public PluginResponse process() throws Exception;
	
	public void terminate();

}
