package com.pelvonia.asteria.mc2;

/**
 * The key constant interface.
 */
public interface KeyConst
{
	/**
	 * The data (key).
	 */
	String KEY_DATA          = "data";

	/**
	 * The success (key).
	 */
	String KEY_SUCCESS       = "success";

	/**
	 * The locale (key).
	 */
	String KEY_LOCALE        = "locale";

	/**
	 * The session timeout (key).
	 */
	String KEY_TIMEOUT     = "timeout";

	/**
	 * The HTTP enable (key).
	 */
	String KEY_HTTP_ENABLE  = "httpEnable";

	/**
	 * The HTTPS enable (key).
	 */
	String KEY_HTTPS_ENABLE = "httpsEnable";

	/**
	 * The need service (key).
	 */
	String KEY_NEED_SERVICE = "needService";

	/**
	 * The no license (key).
	 */
	String KEY_NO_LICENSE   = "noLicense";

	/**
	 * The no execute (key).
	 */
	String KEY_NO_EXECUTE   = "noExecute";

	/**
	 * The no permission (key).
	 */
	String KEY_NO_PERMISSION = "noPermission";

	/**
	 * The no display message (key).
	 */
	String KEY_NO_DISPLAY_MESSAGE = "noDisplayMessage";

	/**
	 * The version (key).
	 */
	String KEY_VERSION = "version";

	/**
	 * The above Coreplus license  (key).
	 */
	String KEY_LICENSE_ABOVE_COREPLUS = "aboveCoreplus";

	/**
	 * The above Standard license (key).
	 */
	String KEY_LICENSE_ABOVE_STANDARD = "aboveStandard";

	/**
	 * The above Enterprise license (key).
	 */
	String KEY_LICENSE_ABOVE_ENTERPRISE = "aboveEnterprise";
}
