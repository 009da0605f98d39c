/*
 * Declares a text sink that strings are written to and that can be closed.
 */
package com.pelvonia.asteria.command;

import java.io.IOException;

public interface Output {
	public void write(String str) throws IOException;
	/**
	 * Unlike write, close declares no checked exception for callers to handle.
	 */
	public void close();
}
