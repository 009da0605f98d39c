/*
 * Captures the shared ValueCache once at construction so subclasses can draw result sets.
 */
package com.pelvonia.ipex.xpath;

public class Base {
    private ValueCache _cache;

    protected Base() {
	_cache = ValueCache.getValueCache();
    }

    public ValueCache getValueCache() {
	return _cache;
    }
}
