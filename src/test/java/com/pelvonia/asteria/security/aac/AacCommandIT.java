package com.pelvonia.asteria.security.aac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Groups, users and roles are made with the aac command-line tools on a fresh data folder, and a
 * user's password and roles then decide what that user may do.
 */
public class AacCommandIT {
	private static final String COMMAND = "com.pelvonia.asteria.security.aac.iframework.Command";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File data;
	private String output;

	private int run(String mainClass, String... args) throws Exception {
		Install.Ended ended = Install.runToEnd(60, tmp.newFile(), List.of("-Dasteria.data.home=" + data.getPath()), mainClass, args);
		output = ended.output();
		return ended.exitValue();
	}

	@Test
	public void createsAGroupUserAndRoleThatAuthenticate() throws Exception {
		data = Install.newDataFolder(tmp.getRoot());

		// the root account /asu gets its password
		assertEquals(output, 0, run("com.pelvonia.asteria.security.aac.iframework.AService", "rootpw"));
		assertEquals(output, 0, run(COMMAND, "-group:/", "-username:asu", "-password:rootpw",
				"createGroup", "sales", "grouppw", "createUser", "/sales", "alice", "alicepw"));
		assertTrue(new File(data, "home/@sales").isDirectory());

		// alice authenticates but has no role to list her group yet
		assertEquals(output, 1, run(COMMAND, "-group:/sales", "-username:alice", "-password:alicepw",
				"getUserList", "/sales"));
		assertTrue(output, output.contains("RoleException"));

		assertEquals(output, 0, run(COMMAND, "-group:/", "-username:asu", "-password:rootpw",
				"addRole", "/sales", "alice", "asteria.sales.getUserList"));
		assertEquals(output, 0, run(COMMAND, "-group:/sales", "-username:alice", "-password:alicepw",
				"getUserList", "/sales"));
		assertTrue(output, output.contains("- userlist -") && output.contains("alice"));

		// a wrong password is refused
		assertEquals(output, 1, run(COMMAND, "-group:/sales", "-username:alice", "-password:wrong",
				"getUserList", "/sales"));
		assertTrue(output, output.contains("InvalidPasswordException"));
		assertEquals(output, 1, run(COMMAND, "-group:/", "-username:asu", "-password:wrong",
				"createGroup", "other", "pw"));
	}
}
