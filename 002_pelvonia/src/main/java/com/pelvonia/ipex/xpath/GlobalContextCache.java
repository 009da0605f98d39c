/*
 * Pools GlobalContext objects per thread. getGlobalContextWithCache reuses the most recently
 * released context or creates a new one bound to this cache. releaseGlobalContext puts a context
 * back into the pool.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

public class GlobalContextCache {
	/**
	 * The ThreadLocal gives each thread its own cache, so each unsynchronized list is used by one
	 * thread.
	 */
	private static ThreadLocal<GlobalContextCache> _key =
		new ThreadLocal<GlobalContextCache>() {
			protected GlobalContextCache initialValue() {
				return new GlobalContextCache();
			}
		};
	
	private ArrayList<GlobalContext> _vec = new ArrayList<GlobalContext>();

	public GlobalContext getGlobalContextWithCache() {
		GlobalContext p = null;
		if (_vec.isEmpty()) p = new GlobalContext(this);
		else p = _vec.remove(_vec.size() - 1);
		return p; 
	}

	public void releaseGlobalContext(GlobalContext pGlobalContext) {
		_vec.add(pGlobalContext);
	}

	public static GlobalContextCache getGlobalContextCache() {
		return _key.get();
	}
}
