package com.pelvonia.asteria.flowengine2.storage;

/**
 * Test helper: puts a class into a manager's table by the test's own call, the way a loaded
 * declaration ends up there, without the declaration file. Nothing here reads or passes a licence.
 */
public final class TestRegistration {
	private TestRegistration() {
	}

	public static void register(ObjectManager manager, String name, Class<?> clazz) {
		ObjectManager.Entry entry = manager.createEntry(clazz.getName());
		entry.setTargetClass(clazz);
		manager.register(name, entry, null);
	}
}
