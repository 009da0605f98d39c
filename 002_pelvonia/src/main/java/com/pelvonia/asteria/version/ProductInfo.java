package com.pelvonia.asteria.version;

import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.Set;

public class ProductInfo
{
	// product property keys
	public static final String INSTALLER_TITLE  = "product.installer.title";
	public static final String INSTALLER_FILE_PREFIX   = "product.installer.file.prefix";
	public static final String INSTALLER_INSTALLSET   = "product.installer.installset";
	public static final String NAME             = "product.name";
	public static final String NAME_ALL             = "product.name.all";
	public static final String NAME_GENERIC      = "product.name.generic";
	public static final String SERVICE_SHORTNAME = "product.service.shortname";
	public static final String INSTALL_PATH_WIN32 = "product.install.path.win32";
	public static final String INSTALL_PATH_MACX = "product.install.path.macx";
	public static final String INSTALL_PATH_UNIX = "product.install.path.unix";
	public static final String INSTALL_SHORTCUT_WIN32 = "product.install.shortcut.win32";
	public static final String INSTALL_ROOT_SYMBOL = "product.install.root.symbol";
	public static final String COPYRIGHT        = "product.copyright";
	public static final String COPYRIGHT_MC		= "product.copyright.mc";
	public static final String COPYRIGHT_DOC    = "product.copyright.doc";
	public static final String LOG_PREFIX       = "product.log.prefix";
	public static final String MC_SHORTNAME     = "product.mc.shortname";
	public static final String VERSION          = "product.version";
	public static final String LICENSE_CHECKER  = "license.checker";
	public static final String LICENSE_PRODUCT_TYPE  = "license.product.type";
	public static final String VENDOR_NAME		= "product.vendor.name";
	public static final String VENDOR_FULL_NAME	= "product.vendor.fullname";	
	

	public static final String DEFAULT_DATA_FOLDER_NAME = "doc.path.data.win.default";
	
	private static final String PROP_FILENAME = "/META-INF/asteria/product.properties";
	private static final String VERSION_FILENAME = "/META-INF/asteria/build.number";
	public static final String USER_HOME_WIN_DEFAULT 	= "user.home.dir.win.default";
	
	/**
	 * Also the 1-based part index used by getVersionInt: for "5.123", major is 5 and build is 123.
	 */
	public static final int VERSION_MAJOR = 1;
	public static final int VERSION_BUILD = 2;
	public static final String VERSION_SEPARATOR = ".";
	
	/**
	 * Filled once at class load; a missing or unreadable resource leaves its keys absent instead
	 * of failing.
	 */
	private static Properties _props = new Properties();
	static
	{
		URL url = ProductInfo.class.getResource(PROP_FILENAME);
		if ( url != null )
		{
			try
			{
				_props.load(url.openStream());
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}

		// Loaded second, so build.number overrides any product.version in product.properties.
		url = ProductInfo.class.getResource(VERSION_FILENAME);
		if ( url != null )
		{
			try
			{
				String ver = VersionUtil.loadVersionAsString(url.openStream());
				if ( ver != null ) _props.put(VERSION, ver);
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * returns version of the product
	 */
	public static String getVersion()
	{
		return get(VERSION, null);
	}
		
	/**
	 * returns the major ({@link #VERSION_MAJOR}) or build ({@link #VERSION_BUILD})
	 * part of the version, otherwise the whole version
	 */
	public static String getVersion(int level)
	{
		String version = getVersion();
		if (version == null) return "";
		// A version without a separator is returned whole for every level.
		if (version.isEmpty() || version.indexOf(VERSION_SEPARATOR) == -1) return version;
		
		String[] tok = version.split("\\" + VERSION_SEPARATOR);
		
		if (level == VERSION_MAJOR) return tok[0];
		else if (level == VERSION_BUILD) return tok[1];
		else return version;
	}
	
	/**
	 * returns the version part of the given level as a number, 0 if it is not a number
	 */
	public static int getVersionInt(int level)
	{
		int versionNo = 0;
		try {
			versionNo = getVersionInt(getVersion(), level);
		} catch (NumberFormatException e) {
			versionNo = 0;
		}
		
		return versionNo;
	}
	
	public static boolean isNewerVersion(String version)
	{
		String thisVersion = getVersion();
		
		int versionNo = getVersionInt(version, VERSION_MAJOR);
		int thisVersionNo = getVersionInt(thisVersion, VERSION_MAJOR);
		
		// True when this product's version is the same as or newer than the given one: for this
		// "4.2", "4.1" and "4.2" give true and "5.0" gives false.
		if (thisVersionNo > versionNo)
			return true;
		else if (thisVersionNo < versionNo)
			return false;
		else {
			// same major version number - compare build number 
			return getVersionInt(thisVersion, VERSION_BUILD) >= getVersionInt(version, VERSION_BUILD);
		}
	}
	
	// private
	private static int getVersionInt(String version, int level) {
		if (StringUtil.isEmpty(version)) return 0;
		
		String[] tok = version.split("\\" + VERSION_SEPARATOR);
		// A version with fewer parts than the level counts as 0, e.g. "5" at build level.
		if (tok.length < level) return 0;
		
		return Integer.parseInt(tok[level-1]);
	}
	
	/**
	 * returns product name for general purpose.
	 * <p>to know exact name of product, use {@link #get(String)} with
	 * {@link #NAME} string as parameter.
	 */
	public static String getName()
	{
		return get(NAME_GENERIC, null);
	}

	/**
	 * returns copyright statement
	 */
	public static String getCopyright()
	{
		return adjustLineBreaks(get(COPYRIGHT, null));
	}
	
	private static String adjustLineBreaks(String copyrightBody) {
		if (copyrightBody == null) return null;
		// add line break before "Copyright (C)" keyword
		// but it does not add line break at the beginning of the string
		String data = copyrightBody.replaceAll("Copyright \\(C\\)", "\nCopyright (C)");
		return data.startsWith("\n") ? data.substring(1) : data;
	}
	
	/**
	 * returns copyright statement used in document
	 */
	public static String getDocumentCopyright()
	{
		return get(COPYRIGHT_DOC, null);
	}

	/**
	 * You can obtain list of the keys of Product Information.
	 */
	public static String[] getKeys()
	{
		Set<Object> keys = _props.keySet();
		return keys.toArray(new String[keys.size()]);
	}

	/**
	 * returns value of {@code key}
	 */
	public static String get(String key)
	{
		return get(key, null);
	}

	public static String get(String key, String def)
	{
		if ( null == key )
		{
			return def;
		}

		// The default applies only when the key is absent.
		return _props.containsKey(key) ? (String)_props.get(key) : def;
	}

	private ProductInfo() { }
	
	// returns provider's name
	public static String getVendorName() {
		return get(VENDOR_NAME, "corporation");
	}
	
	// returns provider's full name
	public static String getVendorFullName() {
		return get(VENDOR_FULL_NAME, "John Doe Corporation");
	}
	
	// returns the default data folder name
	public static String getDefaultDataFolderName() {
		return get(DEFAULT_DATA_FOLDER_NAME, "asteriahome");
	}
}
