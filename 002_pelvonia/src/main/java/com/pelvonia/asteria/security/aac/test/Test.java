/*
 * Manual run of AACRestClient: it fetches the user "asu" under the root group with the default
 * manager password, then creates groups /a, /ab and /b one after another. After each creation it
 * prints the root group's list, so the list can be watched as it grows. Any exception stops the
 * remaining steps and only prints its stack trace.
 */
package com.pelvonia.asteria.security.aac.test;

import com.pelvonia.asteria.security.aac.AACConstants;
import com.pelvonia.asteria.security.aac.AACRestClient;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;

public class Test
{
	/**
	 * Create Test instance & execute
	 * @param args command line arguments
	 */
	public static void main(String[] args)
	{
		Test test = new Test(args);
		test.run();
	}

	private AACRestClient _client = new AACRestClient();

	/**
	 * Constructor
	 * @param args command line arguments (unused)
	 */
	private Test(String[] args)
	{
	}

	/**
	 * main loop
	 */
	private void run()
	{
		try
		{
			Password p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
			User root_asu = _client.getUser("/", "asu", p);
			
			_client.createGroup(root_asu, "/a", p);
			dispRootGroup(root_asu);
			
			_client.createGroup(root_asu, "/ab", p);
			dispRootGroup(root_asu);
			
			_client.createGroup(root_asu, "/b", p);
			dispRootGroup(root_asu);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void dispRootGroup(User master) throws Exception
	{
		// Lists the groups under "/" as seen by master; an empty array prints only the heading
		// line.
		String[] result = _client.getGroupList(master, "/");
		System.out.println("grouplist");
		for (int i = 0; i < result.length; i++)
		{
			System.out.println(result[i]);
		}
	}
}
