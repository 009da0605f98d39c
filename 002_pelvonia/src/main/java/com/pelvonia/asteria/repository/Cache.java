/*
 * Hands out a RepositoryManager per request while sharing one Repository per canonical user name.
 * Repositories in use are held strongly in one map. A second map keeps soft references, so a
 * released repository can be reused until the garbage collector clears it, after which the next
 * request builds a fresh one.
 */
package com.pelvonia.asteria.repository;

import com.pelvonia.asteria.security.aac.User;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

class Cache {
	
	private Map<String, Repository> _usedMap = new HashMap<String, Repository>();
	private Map<String, SoftReference<Repository>> _srMap = new HashMap<String, SoftReference<Repository>>();
	
	
	public RepositoryManager getInstance(User user) {
		String key = user.getCanonicalName();
		RepositoryManager manager;
		
		// Lookup, creation, reference counting and manager creation share one lock, so concurrent
		// callers for the same user get the same Repository.
		synchronized (this) {
			Repository rep = _usedMap.get(key);
			if (rep == null) {
				SoftReference<Repository> sr = _srMap.get(key);
				if (sr != null) rep = sr.get();
				if (rep == null) {
					rep = createRepository(user);
					_srMap.put(key, new SoftReference<Repository>(rep));
				}
				_usedMap.put(key, rep);
			}
			rep.addRef();
			manager = createRM(user, rep);
		}
		return manager;
	}
	
	/**
	 * Only the strong entry, keyed by the repository's name, is dropped; the soft entry stays, so
	 * a later getInstance may revive the same instance if it was not collected.
	 */
	public synchronized void release(Repository rep) {
		_usedMap.remove(rep.getName());
	}

	private static Repository createRepository(User user) {
		return new Repository(user);
	}

	private static RepositoryManager createRM(User user, Repository rep) {
		return new RepositoryManager(rep);
	}
}
