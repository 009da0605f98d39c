/*
 * Lists function library sources under a master path, then the function names held by each
 * returned source.
 */
package com.pelvonia.asteria.flowengine2.provider;

public interface FunctionLibListProvider {
	public SourceInfo[] getFunctionLibList(String masterPath);
	public String[] getFunctionList(SourceInfo info);
}
