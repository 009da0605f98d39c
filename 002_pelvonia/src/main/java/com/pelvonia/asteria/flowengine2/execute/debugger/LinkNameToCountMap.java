/*
 * Innermost level of the link counts: maps a link name to how many times it was passed.
 */
package com.pelvonia.asteria.flowengine2.execute.debugger;

import java.util.HashMap;

public class LinkNameToCountMap extends HashMap<String, Long>
{
	private static final long serialVersionUID = -8936207786109300561L;
}
