package com.pelvonia.asteria.testutil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * A framework.Main process (-console) of the install folder hosting a shipped .ifx that the test
 * deploys to the data folder's system/conf with its own changes, e.g. a free port.
 */
public final class Framework {
	private final Process process;
	private final File out;

	private Framework(Process process, File out) {
		this.process = process;
		this.out = out;
	}

	/** The shipped text of conf/NAME. */
	public static String shipped(String name) throws Exception {
		try (InputStream in = Framework.class.getResourceAsStream("/com/pelvonia/asteria/iframework/res/conf/" + name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Writes the ifx text to DATA/system/conf/NAME and starts framework.Main on it with the given
	 * class path (the test JVM's own when the ifx names test classes), without waiting.
	 */
	public static Framework launch(File data, String name, String ifx, String classpath, String... jvmOptions) throws Exception {
		return launch("com.pelvonia.asteria.framework.Main", data, name, ifx, classpath, jvmOptions);
	}

	/** The same with another launcher of the framework, e.g. framework.MainInitialSetting. */
	public static Framework launch(String mainClass, File data, String name, String ifx, String classpath, String... jvmOptions) throws Exception {
		File conf = new File(data, "system/conf");
		conf.mkdirs();
		Files.write(new File(conf, name).toPath(), ifx.getBytes(StandardCharsets.UTF_8));
		File out = new File(data.getParentFile(), name + ".out");
		java.util.List<String> command = new java.util.ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.addAll(java.util.Arrays.asList(jvmOptions));
		command.add("-cp");
		command.add(classpath);
		command.add(mainClass);
		command.add("-console");
		command.add(name);
		command.add(Install.HOME.getPath());
		command.add(data.getPath());
		return new Framework(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start(), out);
	}

	/**
	 * Writes the ifx text to DATA/system/conf/NAME, starts framework.Main on it from the install
	 * folder and waits until PORT listens (PORT 0: until all its processes have started).
	 */
	public static Framework start(File data, String name, String ifx, int port, String... jvmOptions) throws Exception {
		Framework framework = launch(data, name, ifx, new File(Install.HOME, "lib").getPath() + File.separator + "*", jvmOptions);
		Process process = framework.process;
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end && process.isAlive()) {
			if (port == 0) {
				if (framework.output().contains("All processes have started.")) {
					return framework;
				}
				Thread.sleep(300);
				continue;
			}
			try (Socket s = new Socket("127.0.0.1", port)) {
				return framework;
			} catch (java.io.IOException e) {
				Thread.sleep(300);
			}
		}
		framework.stop();
		throw new AssertionError("framework did not start (port " + port + "):\n" + framework.output());
	}

	public boolean isAlive() {
		return process.isAlive();
	}

	/** What the process printed so far. */
	public String output() throws Exception {
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	/** The console command stops the processes and the program. */
	public void stop() throws Exception {
		try (OutputStream in = process.getOutputStream()) {
			in.write("shutdown\n".getBytes(StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			// already gone
		}
		if (!process.waitFor(30, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
	}
}
