/*
 * Exercises two caches through the classes that hold them: a ProjectCache of size 2 filled with
 * four compiled one-chain projects, one marked to stay always, and a SessionManager whose timer
 * removes a session past its lifetime and tells a listener. The session case waits on a latch that
 * only the short session's timeout releases.
 */
package com.pelvonia.asteria.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.storage.ProjectCache;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.util.session.Session;
import com.pelvonia.asteria.util.session.SessionListener;
import com.pelvonia.asteria.util.session.SessionManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The caches as their callers use them: LRUCache under the engine's ProjectCache, TimerCache under
 * the SessionManager (HashPool under the ConnectionPool is in ConnectionsIT).
 */
public class CacheIT {
	/**
	 * Starts the flow runner before compiling, then compiles one chain named Main under the given
	 * project name, so the four projects are distinct objects.
	 */
	private static Project project(String name) throws Exception {
		FlowRunner.start();
		return FlowRunner.compile(name, FlowRunner.chain("Main", ""));
	}

	@Test
	public void projectCacheDropsTheLeastRecentlyUsedButKeepsAlwaysCachedProjects() throws Exception {
		Project a = project("CacheA"), b = project("CacheB"), c = project("CacheC"), d = project("CacheD");
		// Marked before any put, so the cache treats a as always cached from the start; the later
		// gets expect a to outlive both b and c.
		a.getProjectId().setCacheType(ProjectId.CACHE_ALWAYS);
		ProjectCache cache = new ProjectCache(2);
		cache.put(a.getProjectId(), a);
		cache.put(b.getProjectId(), b);
		cache.put(c.getProjectId(), c); // b is the oldest that may go
		assertNull(cache.get(b.getProjectId()));
		assertSame(a, cache.get(a.getProjectId()));
		assertSame(c, cache.get(c.getProjectId()));
		cache.get(a.getProjectId());
		cache.put(d.getProjectId(), d); // c goes though a was used before it: a stays always
		assertNull(cache.get(c.getProjectId()));
		assertNotNull(cache.get(a.getProjectId()));
		assertEquals(2, cache.getCacheList().length);
	}

	@Test(timeout = 30000)
	public void sessionManagerTimesOutASessionPastItsLifetime() throws Exception {
		SessionManager sm = new SessionManager(1); // the timer looks every second
		CountDownLatch timedOut = new CountDownLatch(1);
		sm.addListener(new SessionListener() {
			@Override
			public void onCreate(Session session) {
			}

			@Override
			public void onRemove(Session session) {
			}

			@Override
			public void onTimeout(Session session) {
				// Only the short session counts down, so a timeout of long could not release the
				// latch.
				if ("short".equals(session.getSessionId())) {
					timedOut.countDown();
				}
			}
		});
		try {
			sm.createSession("short", 1);
			sm.createSession("long", 600);
			assertNotNull(sm.getSession("short"));
			assertEquals(true, timedOut.await(20, TimeUnit.SECONDS));
			assertNull(sm.getSession("short"));
			assertNotNull(sm.getSession("long"));
		} finally {
			// Ends the manager and its timer even when an assertion above fails.
			sm.term();
		}
	}
}
