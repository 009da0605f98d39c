package com.pelvonia.asteria.iframework;

import com.pelvonia.asteria.framework.Main;

/**
 * <p>Title: iFramework.java</p>
 * <p>Description: iFramework Execution Class</p>
 */

public class iFramework
{
	/**
	 * Entry point; it only hands its arguments on to the framework Main.
	 */
	public static void main(String[] args)
	{
		Main.main(args);
	}
}
