package com.pelvonia.asteria.testutil;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Starts a program of the install folder that the build makes (target/asteria), as the README
 * starts it, and collects what it prints.
 */
public final class Install {
	public static final File HOME = new File("target/asteria").getAbsoluteFile();

	private Install() {
	}

	/** A fresh data folder as the README makes it. */
	public static File newDataFolder(File parent) {
		File data = new File(parent, "data");
		new File(data, "system/license").mkdirs();
		return data;
	}

	/**
	 * Runs java with the given JVM options, main class and arguments; stops it after the given
	 * seconds if it has not ended by then, or as soon as its output holds the expected text.
	 */
	public static String run(int seconds, String expected, List<String> jvmOptions, String mainClass, String... args)
			throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command(libraries(), jvmOptions, mainClass, args)).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			byte[] buffer = new byte[8192];
			try (InputStream in = process.getInputStream()) {
				int n;
				while ((n = in.read(buffer)) > 0) {
					synchronized (out) {
						out.write(buffer, 0, n);
					}
				}
			} catch (IOException e) {
				// the process ended
			}
		});
		reader.start();
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
		while (process.isAlive() && System.currentTimeMillis() < end) {
			synchronized (out) {
				if (expected != null && out.toString(StandardCharsets.UTF_8).contains(expected)) {
					break;
				}
			}
			Thread.sleep(200);
		}
		if (process.isAlive()) {
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
		}
		process.waitFor(10, TimeUnit.SECONDS);
		reader.join(10000);
		synchronized (out) {
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	/** Starts the supervisor (monitor.Main) in the install folder on the data folder, as the README starts it; its output goes to out. */
	public static Process startMonitor(File data, File out) throws IOException {
		return new ProcessBuilder(command(libraries(), List.of(), "com.pelvonia.asteria.monitor.Main", "-console",
				"-addjavaoptions:-Dasteria.data.home=" + data.getPath())).directory(HOME).redirectErrorStream(true).redirectOutput(out).start();
	}

	/** Waits up to the given seconds until the supervisor says that all its processes are started; what it printed. */
	public static String awaitMonitorStarted(Process monitor, File out, int seconds) throws IOException, InterruptedException {
		String started = "";
		for (long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds); !started.contains("ASMON_I_3024") && monitor.isAlive()
				&& System.currentTimeMillis() < end; Thread.sleep(300)) {
			started = Files.readString(out.toPath());
		}
		if (!started.contains("ASMON_I_3024: All processes are started.")) {
			fail(started);
		}
		return started;
	}

	/** What a program that ran to its end printed, and its exit value. */
	public record Ended(int exitValue, String output) {
	}

	/**
	 * Runs java with the given JVM options, main class and arguments to its end, which must come
	 * within the given seconds; what it prints goes to the file out.
	 */
	public static Ended runToEnd(int seconds, File out, List<String> jvmOptions, String mainClass, String... args)
			throws IOException, InterruptedException {
		return runToEnd(seconds, out, null, libraries(), jvmOptions, mainClass, args);
	}

	/**
	 * Runs the main of a test class to its end within the given seconds, on the install folder's
	 * lib/* and after it the test JVM's own class path (the test classes and libraries), so the
	 * install's jars come first as in the README's class path; what it prints goes to the file out.
	 */
	public static Ended runTestMain(int seconds, File out, Class<?> main, String... args) throws IOException, InterruptedException {
		return runToEnd(seconds, out, null, withTests(), List.of(), main.getName(), args);
	}

	/** runTestMain in the given working folder, with the given JVM options. */
	public static Ended runTestMain(int seconds, File out, File dir, List<String> jvmOptions, Class<?> main, String... args)
			throws IOException, InterruptedException {
		return runToEnd(seconds, out, dir, withTests(), jvmOptions, main.getName(), args);
	}

	/** The install folder's lib/* and after it the test JVM's own class path (the test classes and libraries). */
	public static String withTests() {
		return libraries() + File.pathSeparator + System.getProperty("java.class.path");
	}

	/**
	 * The body of a main that runTestMain runs: prints what the body returns, or how it failed, and
	 * ends the JVM (the engine's threads would keep it running).
	 */
	public static void main(Callable<String> body) {
		int status = 0;
		try {
			System.out.println(body.call());
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			status = 1;
		}
		System.exit(status);
	}

	private static Ended runToEnd(int seconds, File out, File dir, String classPath, List<String> jvmOptions, String mainClass, String... args)
			throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command(classPath, jvmOptions, mainClass, args)).directory(dir)
				.redirectErrorStream(true).redirectOutput(out).start();
		if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			fail(mainClass + " did not end within " + seconds + " s:\n" + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
		}
		return new Ended(process.exitValue(), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	/** The install folder's lib/*, the class path of the README's commands. */
	public static String libraries() {
		return new File(HOME, "lib").getPath() + File.separator + "*";
	}

	/** The command line of java with the JVM options, the class path, the main class and arguments. */
	private static List<String> command(String classPath, List<String> jvmOptions, String mainClass, String... args) {
		List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.addAll(jvmOptions);
		command.add("-cp");
		command.add(classPath);
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		return command;
	}
}
