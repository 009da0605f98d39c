/*
 * Numbers each kind of version control operation and loads the message bundle whose keys are those
 * numbers written as decimal strings.
 */
package com.pelvonia.asteria.vc.resource;

import java.util.ResourceBundle;

public interface VersionControlInfo {

	/**
	 * Resolved once at class load using the default locale; the base name is this interface's full
	 * name followed by ResourceBundle.
	 */
	public final static ResourceBundle resource =
		ResourceBundle.getBundle(
			VersionControlInfo.class.getName()
			+"ResourceBundle");
	public final static int CHECKOUT	= 1;
	public final static int ADD			= 2;
	public final static int CLEANUP		= 3;
	public final static int COMMIT		= 4;
	public final static int DELETE		= 5;
	public final static int LOCK		= 6;
	public final static int UNLOCK		= 7;
	public final static int MKDIR		= 8;
	public final static int MOVE		= 9;
	public final static int REPLACE		= 10;
	public final static int RESOLVE		= 11;
	public final static int REVERT		= 12;
	public final static int UPDATE		= 13;
}
