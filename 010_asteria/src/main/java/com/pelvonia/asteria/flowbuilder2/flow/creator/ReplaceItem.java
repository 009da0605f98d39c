/*
 * A read-only keyword lookup: keywords lists the names and get returns a name's value.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import java.util.Iterator;

public interface ReplaceItem {
	Iterator keywords();
	Object get(String keyword);
}
