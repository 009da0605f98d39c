/*
 * Starts and stops a docker-compose project by launching the docker-compose CLI as a child
 * process, then polls `docker ps` until it exits successfully. A static helper separately retries
 * a JDBC connection until the database accepts it. Child process output reaches the console only
 * in verbose mode.
 */
package com.pelvonia.asteria.util.docker;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DockerCompose {
	private final String dockerComposePath;
	private final boolean verbose;

	public DockerCompose(String dockerComposePath) {
		this(dockerComposePath, false);
	}

	public DockerCompose(String dockerComposePath, boolean verbose) {
		this.dockerComposePath = dockerComposePath;
		this.verbose = verbose;
	}

	public void up() throws Exception {
		// The process is started but not waited on, so control goes straight to polling `docker
		// ps`.
		ProcessBuilder processBuilder = new ProcessBuilder("docker-compose", "-f", dockerComposePath, "up");
		if (verbose) {
			processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
			processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
		} else {
			processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
		}
		processBuilder.start();
		waitForContainers(10);
	}

	public void down() throws Exception {
		ProcessBuilder processBuilder = new ProcessBuilder("docker-compose", "-f", dockerComposePath, "down");
		if (verbose) {
			processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
			processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
		}
		processBuilder.start();
		waitForContainers(10);
	}

	private void waitForContainers(int waitCount) throws InterruptedException, IOException {
		String[] command = { "docker", "ps" };
		waitCount = (0 <= waitCount) ? 10 : waitCount;
		int i = 0;
		// Returns after the first `docker ps` run that exits with code 0, sleeping one second
		// after each failed run.
		do {
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			Process process = processBuilder.start();
			int exitCode = process.waitFor();
			if (exitCode == 0) {
				return;
			}
			Thread.sleep(1000);
		} while (waitCount >= ++i);
	}

	public static void waitForConnection(String url, String username, String password, int retry)
			throws SQLException, InterruptedException {
		// A failed attempt sleeps one second and recurses with retry - 1, so retry = 2 allows
		// three attempts. At zero the last SQLException is rethrown. A successful connection is
		// closed at once because it only proves reachability.
		try {
			Connection con = DriverManager.getConnection(url, username, password);
			con.close();
			return;
		} catch (SQLException e) {
			if (retry > 0) {
				Thread.sleep(1000);
				waitForConnection(url, username, password, retry - 1);
			} else {
				throw e;
			}
		}
	}
}
