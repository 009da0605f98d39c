package com.pelvonia.asteria.flowengine2.execute;

/**
 * 자원을 Releasing하는 Method를 제공한다.
 */
public interface Releasable {

	/**
	 * 어떤 자원을 해제한다.
	 */
	public abstract void release(ExecuteContext ctx);
}
