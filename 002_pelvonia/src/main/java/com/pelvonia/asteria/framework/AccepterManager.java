/*
 * Manager for accepter instances. Its constructor rejects any configured class that is not an
 * Accepter subtype, and it runs each instance on its own AccepterThread.
 */
package com.pelvonia.asteria.framework;

public class AccepterManager extends BaseManager {
	AccepterManager(ProcessManager process_manager, String classname, long timeout) throws AFRMException {
		super(process_manager, classname, timeout);

		if(! Accepter.class.isAssignableFrom(getClassInstance())) {
			throw new AFRMException("Invalid class: " + classname);
		}
	}

	String getTypeString() { return "accepter"; }

	BaseThread createThread(BaseInstance instance) {
		AccepterThread thread = new AccepterThread(this, (Accepter)instance);

		return thread;
	}
}
