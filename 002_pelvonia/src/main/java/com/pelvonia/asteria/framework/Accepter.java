/*
 * Base for instances that produce work items. A null result from accept queues nothing.
 */
package com.pelvonia.asteria.framework;

public abstract class Accepter extends BaseInstance {
	public abstract WorkInfo accept() throws Exception;
}
