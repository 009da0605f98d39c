/*
 * Drives the AAC command-line tools as separate JVM runs against one fresh data folder. The root
 * password is set first, and AACCommandLine creates a group and a user with its context path.
 * Script then adds a second user with a role, and Command checks that this role allows listing the
 * group and that a wrong password is refused. Each step asserts the tool's exit value and its
 * printed messages.
 */
package com.pelvonia.asteria.security.aac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installer's AACCommandLine and the AAC Script tool, run as their users run them (main, on a
 * fresh data folder): AACCommandLine makes a domain and a user in it (with its context in contextpath.xconf), Script (against the local
 * service) a user with a role, and that user then authenticates and uses the role with Command.
 */
public class AacToolsIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Assigned at the start of the test; run reads it, so it must be set before the first run.
	 */
	private File data;
	/**
	 * Text printed by the most recent run, used both for content checks and as assertion messages.
	 */
	private String output;

	private int run(String mainClass, String... args) throws Exception {
		// Each run gets a new temporary file and the data folder as the data home system property,
		// so all tools share one realm.
		Install.Ended ended = Install.runToEnd(60, tmp.newFile(), List.of("-Dasteria.data.home=" + data.getPath()), mainClass, args);
		output = ended.output();
		return ended.exitValue();
	}

	@Test
	public void commandLineAndScriptCreateUsersThatAuthenticate() throws Exception {
		data = Install.newDataFolder(tmp.getRoot());
		String tool = "com.pelvonia.asteria.flowengine2.client.aac.AACCommandLine";
		// Sets the root account's password, which every later tool call gives as its root
		// password.
		assertEquals(output, 0, run("com.pelvonia.asteria.security.aac.iframework.AService", "rootpw"));

		assertEquals(output, 0, run(tool, "createDomain", "-datahome", data.getPath(), "-asuPassword", "rootpw",
				"-domain", "sales", "-password", "grouppw"));
		assertTrue(output, output.contains("group is created. /sales"));
		assertEquals(output, 0, run(tool, "createUser", "-datahome", data.getPath(), "-asuPassword", "rootpw",
				"-username", "/sales/bob", "-password", "bobpw"));
		assertTrue(output, output.contains("user is created. /sales/bob") && output.contains("context setting is created. /sales/bob"));
		assertTrue(Files.readString(new File(data, "system/conf/contextpath.xconf").toPath()).contains("path=\"/sales/bob\""));
		// A wrong root password makes the tool exit with 255 after printing its Invalid password.
		// message.
		assertEquals(output, 255, run(tool, "createUser", "-datahome", data.getPath(), "-asuPassword", "wrong",
				"-username", "/sales/eve", "-password", "evepw"));
		assertTrue(output, output.contains("Invalid password."));

		File script = tmp.newFile("users.xml");
		Files.writeString(script.toPath(), "<script>\n"
				+ " <createUser groupname=\"/sales\" username=\"carol\" password=\"carolpw\"/>\n"
				+ " <addRole groupname=\"/sales\" username=\"carol\" role=\"asteria.sales.getUserList\"/>\n"
				+ "</script>\n");
		// -url:local makes Script work on the local service rather than a remote one.
		assertEquals(output, 0, run("com.pelvonia.asteria.security.aac.Script", "-url:local", "-username:/asu",
				"-password:rootpw", script.getPath()));
		assertTrue(output, output.contains("done."));

		String command = "com.pelvonia.asteria.security.aac.iframework.Command";
		// The listing holds users made by both tools, so AACCommandLine and Script wrote to the
		// same realm.
		assertEquals(output, 0, run(command, "-group:/sales", "-username:carol", "-password:carolpw", "getUserList", "/sales"));
		assertTrue(output, output.contains("bob") && output.contains("carol"));
		assertEquals(output, 1, run(command, "-group:/sales", "-username:bob", "-password:wrong", "getUserList", "/sales"));
		assertTrue(output, output.contains("InvalidPasswordException"));
	}
}
