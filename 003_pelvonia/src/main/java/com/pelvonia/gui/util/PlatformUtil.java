/*
 * Classifies the running operating system once, at class load, by matching the lowercased os.name
 * property against name patterns. getOSType returns one of the OS_ constants.
 */
package com.pelvonia.gui.util;

public class PlatformUtil {
	
	public final static int OS_WINDOWS = 1;
	public final static int OS_MAC_OS_C = 2;
	public final static int OS_MAC_OS_X = 3;
	public final static int OS_RISC_OS = 4;
	public final static int OS_LINUX = 5;
	public final static int OS_BSD = 6;
	public final static int OS_BE_OS = 7;
	
	/**
	 * Stays 0 when no pattern matches, a value distinct from every OS_ constant.
	 */
	private final static int _osType;
	
	static {
		int ret = 0;
		String os_name = System.getProperty("os.name").toLowerCase(); 
		if (os_name.startsWith("win")) {
			ret = OS_WINDOWS;
		}
		else if(os_name.startsWith("mac os") && !os_name.startsWith("mac os x")) {
			ret = OS_MAC_OS_C;
		}
		else if(os_name.startsWith("mac os x")) {
			ret = OS_MAC_OS_X;
		}
		else if(os_name.startsWith("risc os")) {
			ret = OS_RISC_OS;
		}
		else if (
				os_name.indexOf("redhat")>-1	||
				os_name.indexOf("linux")>-1		||
				os_name.indexOf("lindows")>-1	||
				os_name.indexOf("debian")>-1		)
		{
			ret = OS_LINUX;
		}
		else if (((
				os_name.indexOf("freebsd")>-1	||
				os_name.indexOf("openbsd")>-1	||
				os_name.indexOf("netbsd")>-1		) ||
				(	(os_name.indexOf("irix")>-1		||
				os_name.indexOf("solaris")>-1	||
				os_name.indexOf("sunos")>-1			) &&
				!(os_name.indexOf("linux")>-1)		) ||
				os_name.indexOf("hp/ux")>-1		||
				os_name.indexOf("risc ix")>-1	||
				os_name.indexOf("dg/ux")>-1			))
		{
			ret = OS_BSD;
		}
		else if (os_name.indexOf("beos")>-1) {
			ret = OS_BE_OS;
		}
		_osType = ret;
	}
	
	public static int getOSType() {
		return _osType;
	}

}
