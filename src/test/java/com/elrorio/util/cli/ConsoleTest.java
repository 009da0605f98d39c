package com.elrorio.util.cli;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ConsoleTest {
	/** A masker stopped right after start, as when the line is already buffered, ends its thread. */
	@Test(timeout = 60000)
	public void maskerStoppedRightAfterStartEnds() throws Exception {
		for (int i = 0; i < 20; i++) {
			Console.InputMasker masker = new Console.InputMasker(new PrintStream(new ByteArrayOutputStream()), "*");
			masker.start();
			masker.stop();
			try {
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					if (t.getName().equals("Console Input Masker")) {
						t.join(5000);
						assertFalse("the masker still runs after stop", t.isAlive());
					}
				}
			} finally {
				masker.stop();
			}
		}
	}
}
