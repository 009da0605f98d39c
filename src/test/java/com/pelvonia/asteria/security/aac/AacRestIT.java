package com.pelvonia.asteria.security.aac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The AAC REST service as conf/aac.ifx sets it up under framework.Main (its realm process and its
 * /rest/aac context), used through the program's AAC REST client.
 */
public class AacRestIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createsAUserWhoThenAuthenticates() throws Exception {
		File data = Install.newDataFolder(tmp.getRoot());
		int port = Framework.freePort();
		Framework aac = Framework.start(data, "aac.ifx",
				Framework.shipped("aac.ifx").replace(">21384<", ">" + port + "<"), port);
		try {
			AACRestClient client = new AACRestClient("http://localhost:" + port);
			// a fresh realm holds the root account /asu with the empty password
			User asu = client.getUser("/", "asu", new Password(new char[0]));
			client.createUser(asu, "/", "bob", new Password("bobpw".toCharArray()));

			User bob = client.getUser("/", "bob", new Password("bobpw".toCharArray()));
			assertEquals("bob", bob.getName());
			// the lookup by password is a POST: no GET puts the password into a URL
			String query = "groupName=" + json("/") + "&username=" + json("bob") + "&credentials="
					+ json(new Password("bobpw".toCharArray()));
			HttpURLConnection get = (HttpURLConnection) new URL("http://localhost:" + port + "/rest/aac/getUser?" + query).openConnection();
			assertNotEquals(200, get.getResponseCode());
			assertTrue(new File(data, "data/aac").isDirectory());
			try {
				client.getUser("/", "bob", new Password("wrong".toCharArray()));
				fail("a wrong password authenticated");
			} catch (AsteriaClientException e) {
				assertTrue(String.valueOf(e), String.valueOf(e).contains("Invalid password"));
			}
		} finally {
			aac.stop();
		}
	}

	private static String json(Object value) {
		return URLEncoder.encode(new Gson().toJson(value), StandardCharsets.UTF_8);
	}
}
