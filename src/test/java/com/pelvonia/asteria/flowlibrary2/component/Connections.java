package com.pelvonia.asteria.flowlibrary2.component;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.testutil.FlowRunner;

/**
 * Test helper: defines a connection entry (type as the component jar's ConnectionDefine names it)
 * in the flow user's own connection folder (made if missing), the way the admin tools save one.
 */
public final class Connections {
	private Connections() {
	}

	/** props: entry property names and values, alternating; a name "Param.KEY" adds KEY to the entry's Param map. */
	public static void define(String type, String name, String... props) throws Exception {
		FlowRunner.start();
		ConnectionEntry entry = entry(type, name, props);
		ConnectionManager manager = FlowEngine.getConnectionManager().getConnectionManager(FlowEngine.getSuperUser(), true);
		manager.setConnectionEntry(entry);
		if (manager.getEntry(type, name) == null) {
			throw new IllegalStateException("connection " + type + " " + name + " not taken (see the ConnectionManager log)");
		}
	}

	/** A new connection entry; props as {@link #define} takes them. */
	public static ConnectionEntry entry(String type, String name, String... props) throws Exception {
		ConnectionEntry entry = (ConnectionEntry) ConnectionManager.getConnectionEntryFactory().newInstance(type, name);
		for (int i = 0; i < props.length; i += 2) {
			if (props[i].startsWith("Param.")) {
				entry.addParam("Param", props[i].substring("Param.".length()), props[i + 1]);
			} else {
				entry.setValue(props[i], props[i + 1]);
			}
		}
		return entry;
	}
}
