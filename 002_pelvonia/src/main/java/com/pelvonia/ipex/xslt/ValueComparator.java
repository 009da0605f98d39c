/*
 * Contract for comparing two values, with a source element passed alongside.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.Value;

import org.w3c.dom.Element;

public interface ValueComparator {
	public int compare(Value value1, Value value2, Element elementSource);
}
