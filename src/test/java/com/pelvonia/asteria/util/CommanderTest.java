package com.pelvonia.asteria.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommanderTest {
	/** A command that writes more to standard error than a pipe holds before it ends its output. */
	@Test(timeout = 20000)
	public void muchErrorOutputBeforeTheEndOfOutput() throws Exception {
		Commander c = new Commander();
		assertTrue(c.exec(new String[] { "sh", "-c", "head -c 200000 /dev/zero | tr '\\0' x >&2; echo done" }));
		assertArrayEquals(new String[] { "done" }, c.response());
	}
}
