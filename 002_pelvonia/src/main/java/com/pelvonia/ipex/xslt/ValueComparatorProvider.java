/*
 * Contract for looking up a value comparator by name.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.Name;

public interface ValueComparatorProvider {
	public ValueComparator getValueComparator(Name name);
}
