package com.pelvonia.asteria.gui.util;

import com.pelvonia.asteria.gui.foundation.Location;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Manage Directory and File paths of client environment.
 *
 * <pre>
 * Install Directory Configuration
 * -------------------------------
 *  /{install}
 *    +- i18n
 *        +- {locale}
 *            +- conf      : Contains Designer Configuration File
 *            +- docs      : Contains Document
 *            +- resources : Contains Resources used by Designer
 *    +- lib           : Contains Library
 *        +- flowlib     : Contains FlowBuilder Standard Library
 *        +- download    : Contains files downloaded from FlowServer
 *    +- log           : Contains log files
 *
 * User Home Directory Configuration
 * ---------------------------------
 *  /{UserHome}/{vendorname}/{product}/{version}
 *              +- profile     : Contains files for Designer Configuration
 *              +- log         : Contains log files
 *              +- data        : Contains data files
 *              +- work        : Contains working files
 *              +- temp        : Contains temporary files
 * </pre>
 */
public class ClientPathManager {

  /** External File Settings for "Designer". */
  public static final String DESIGNER_USERPROFILE_FILENAME = "flowbuilder2.xconf";
  /** External File Settings for "Trigger Manager". */
  public static final String TRIGGERAPP_USERPROFILE_FILENAME = "triggermanager.xconf";
  /** External File Settings for "Logic Analysis". */
  public static final String LOGAPP_USERPROFILE_FILENAME = "LogApp.xconf";

  /** Separator of file or directory */
  public static final String separator = File.separator;
  
  /** Connector of locale */
  public static final char locale_connector = '_';

  // Directory Names
  public static final String PATH_CONF      = "conf";
  public static final String PATH_SDK       = "sdk";
  public static final String PATH_SPEC      = "spec";
  public static final String PATH_WIZARD    = "wizard";
  public static final String PATH_DOCS      = "docs";
  public static final String PATH_LIB       = "lib";
  public static final String PATH_FLOWLIB   = "flowlib";
  public static final String PATH_DOWNLOAD  = "download";
  public static final String PATH_RES       = "resources";
  public static final String PATH_LOG       = "log";
  public static final String PATH_DATA      = "data";
  public static final String PATH_WORK      = "work";
  public static final String PATH_TEMP      = "temp";
  public static final String PATH_TOOLSHED  = "toolshed";
  public static final String PATH_PROFILE   = "profile";
  public static final String PATH_I18N      = "i18n";

  /** Default Application Folder Name */
  public static final String APPLICATION    = "flowdesigner";
  public static final String OLD_APPLICATION    = ".asteria";
  /** Default Application Configuration File Name */
  public static final String APPLICATION_CONFIG_FILE = "application.properties";

  /**
   * Static initializers run in textual order, so this instance exists before the static block
   * below calls initialize on it.
   */
  private static ClientPathManager _instance = new ClientPathManager();

  /**
   * Relative until initialize replaces it with a canonical path.
   */
  protected String _installDir  = ".";
  protected String _userHome    = null;
  
  static {
    // Canonicalizes the default install dir to the working directory; the application may call
    // initialize again later with the real path.
    initialize(".", false);
  }

  /**
   * Always builds the new-layout user home; OldClientPathManager overwrites _userHome after this
   * runs.
   */
  private ClientPathManager() {
    boolean old = false;
    _userHome = getUserHome(old);
  }

  /**
   * Only a true flag swaps the instance, so passing false afterwards keeps the old layout. The
   * user home is fixed when an instance is built; only the install dir is updated here.
   */
  public static void initialize(String installPath, boolean oldPathSetup) {
    if (oldPathSetup) {
      // Must precede the install-dir assignment, otherwise the replacement instance keeps the
      // default ".".
      _instance = new OldClientPathManager();
    }
    // Normalize the installation directory to its canonical path.
    try {
      File f = new File(installPath);
      _instance._installDir = f.getCanonicalPath();
    } catch (IOException e) {
      // Falls back to a relative path, so install paths then resolve against the working
      // directory.
      _instance._installDir = ".";
    }
  }

  /**
   * Get base path of User Home.
   *
   * @return base path of User Home
   */
  public static final String getUserHomeBasePath() {
    // primary use environment-var %APPDATA% on windows.
    String path = System.getenv("APPDATA");
    // APPDATA is normally unset outside Windows, so other platforms reach user.home.
    if (path == null) {
      // secondly use user.home on other platform
      path = System.getProperty("user.home");
    }
    if (path == null) {
      // finally use current directory
      path = ".";
    }
    // Example: APPDATA "C:\AppData" gives "C:\AppData\{vendor}\{product}"; the version folder is
    // appended by getUserHome, not here.
    return new StringBuilder(path)
                  .append(separator)
                  .append(ProductInfo.getVendorName())
                  .append(separator)
                  .append(ProductInfo.get("product.name"))
                  .toString();
  }

  /**
   * Get path of User Home.
   *
   * @return path of User Home
   */
  public static final String getUserHome(boolean old) {
    StringBuilder path;
    // The old layout is a single hidden folder directly under user.home, with no vendor, product
    // or version levels.
    if (old) {
      path = new StringBuilder(System.getProperty("user.home"));
      path.append(separator).append(OLD_APPLICATION);
    } else {
      // primary use environment-var %APPDATA% on windows.
      path = new StringBuilder(getUserHomeBasePath());
      // Each distinct getUserHomeVersion value gets its own user home, so settings under another
      // value are not read.
      path.append(separator).append(getUserHomeVersion());
    }
    return path.toString();
  }

  /**
   * Get root path of User Home.
   *
   * @return root path of User Home
   */
  public static final String getUserRootPath() {
    // Set when the instance is built; initialize never changes it.
    return _instance._userHome;
  }

  /**
   * Get root directory of User Home.
   *
   * @return root directory of User Home
   */
  public static final File getUserRootDir() {
    return new File(_instance._userHome);
  }

  /**
   * Get Version of User Home.
   *
   * @return Install Version
   */
  public static final String getUserHomeVersion() {
    return ProductInfo.getVersion(1);
  }

  /**
   * Get Install Directory.
   *
   * @return Install Directory
   */
  public static final File getInstallDir() {
    return new File(_instance._installDir);
  }

  /**
   * Get Install Directory Path.
   *
   * @return Install Directory Path
   */
  public static final String getInstallPath() {
    return _instance._installDir;
  }
  
  /**
   * Get Install I18N Directory Path.
   *
   * @return Install I18N Directory Path
   */
  public static final String getInstallI18NPath() {
    return new StringBuilder(_instance._installDir).append(separator).append(PATH_I18N).toString();
  }
  
  /**
   * Get Install I18N Directory.
   *
   * @return Install I18N Directory
   */
  public static final File getInstallI18NDir() {
    return new File(getInstallI18NPath());
  }
  
  /**
   * Get the path of the specified file under the Install I18N Directory for the locale.
   * The language directory is used if the file exists there; otherwise the
   * language_country directory is used when the locale has a country.
   *
   * @return path of the localized file
   */
  public static final String getInstallI18NFilePath(Locale locale, String filepath) {
    // Example for ja_JP and "conf": returns i18n/ja/conf if it exists, else i18n/ja_JP/conf
    // without an existence check. A locale with no country returns i18n/ja/conf even when missing.
    // A null locale gives i18n/conf.
    StringBuilder path = new StringBuilder(getInstallI18NPath());
    if (locale == null) {
      return path.append(separator).append(filepath).toString();
    }
    String tmp = new StringBuilder(locale.getLanguage()).append(separator).append(filepath).toString();
    // The existence test covers the whole filepath, so for "conf/sdk" a language dir holding conf
    // but no sdk still falls through to language_country.
    File f = new File(path.toString(), tmp);
    if (f.exists()) {
      return path.append(separator).append(tmp).toString();
    }
    
    tmp = locale.getCountry();
    // Locale.getCountry returns an empty string, not null, when no country is set.
    if (tmp != null && !tmp.isEmpty()) {
      // Rebuilds from the i18n base, since the language-dir candidate was never appended to path.
      path.setLength(0);
      path.append(getInstallI18NPath())
          .append(separator)
          .append(locale.getLanguage())
          .append(locale_connector)
          .append(tmp)
          .append(separator)
          .append(filepath)
          ;
      return path.toString();
    }
    // Reached only when the language dir is missing and there is no country, so the returned path
    // may not exist.
    return path.append(separator).append(locale.getLanguage()).append(separator).append(filepath).toString();
  }
  
  public static final File getInstallI18NFile(Locale locale, String filepath) {
    return new File(getInstallI18NFilePath(locale, filepath));
  }
  
  /**
   * Get Configuration Directory Path.
   *
   * @return Configuration Directory Path
   */
  public static final String getInstallConfPath() {
    // The default locale is looked up on every call, so later locale changes affect the result.
    return getInstallConfPath(Location.getLocation().getDefault().getLocale());
  }
  
  /**
   * Get Configuration Directory Path.
   *
   * @return Configuration Directory Path
   */
  public static final String getInstallConfPath(Locale locale) {
    return getInstallI18NFilePath(locale, PATH_CONF);
  }
  

  /**
   * Get Configuration Directory.
   *
   * @return Configuration Directory
   */
  public static final File getInstallConfDir() {
    return new File(getInstallConfPath());
  }
  
  /**
   * Get Configuration Directory.
   *
   * @return Configuration Directory
   */
  public static final File getInstallConfDir(Locale locale) {
    return new File(getInstallConfPath(locale));
  }
  
  /**
   * Get Install Sdk Directory Path.
   *
   * @return Install Sdk Directory Path
   */
  public static final String getInstallSDKPath() {
    return getInstallSDKPath(Location.getLocation().getDefault().getLocale());
  }

  /**
   * Get Install Sdk Directory Path.
   *
   * @return Install Sdk Directory Path
   */
  public static final String getInstallSDKPath(Locale locale) {
    // Nested under the localized conf dir, so the language or language_country choice is made for
    // conf/sdk as a whole.
    return getInstallI18NFilePath(locale, new StringBuilder(PATH_CONF).append(separator).append(PATH_SDK).toString());
  }

  /**
   * Get Install Sdk Directory.
   *
   * @return Install Sdk Directory
   */
  public static final File getInstallSDKDir() {
    return new File(getInstallSDKPath());
  }
  
  /**
   * Get Install Sdk Directory.
   *
   * @return Install Sdk Directory
   */
  public static final File getInstallSDKDir(Locale locale) {
    return new File(getInstallSDKPath(locale));
  }

  /**
   * Get Install Spec Directory Path.
   *
   * @return Install Spec Directory Path
   */
  public static final String getInstallSpecPath() {
    return getInstallSpecPath(Location.getLocation().getDefault().getLocale());
  }

  /**
   * Get Install Spec Directory Path.
   *
   * @return Install Spec Directory Path
   */
  public static final String getInstallSpecPath(Locale locale) {
    return getInstallI18NFilePath(locale, new StringBuilder(PATH_CONF).append(separator).append(PATH_SPEC).toString());
  }

  /**
   * Get Install Spec Directory.
   *
   * @return Install Spec Directory
   */
  public static final File getInstallSpecDir() {
    return new File(getInstallSpecPath());
  }
  
  /**
   * Get Install Spec Directory.
   *
   * @return Install Spec Directory
   */
  public static final File getInstallSpecDir(Locale locale) {
    return new File(getInstallSpecPath(locale));
  }

  /**
   * Get Install Wizard Directory Path.
   *
   * @return Install Wizard Directory Path
   */
  public static final String getInstallWizardPath() {
    return getInstallWizardPath(Location.getLocation().getDefault().getLocale());
  }
  
  /**
   * Get Install Wizard Directory Path.
   *
   * @return Install Wizard Directory Path
   */
  public static final String getInstallWizardPath(Locale locale) {
    return getInstallI18NFilePath(locale, new StringBuilder(PATH_CONF).append(separator).append(PATH_WIZARD).toString());
  }

  /**
   * Get Install Wizard Directory.
   *
   * @return Install Wizard Directory
   */
  public static final File getInstallWizardDir() {
    return new File(getInstallWizardPath());
  }
  
  /**
   * Get Install Wizard Directory.
   *
   * @return Install Wizard Directory
   */
  public static final File getInstallWizardDir(Locale locale) {
    return new File(getInstallWizardPath(locale));
  }  

  /**
   * Get Install Docs Directory Path.
   *
   * @return Install Docs Directory Path
   */
  public static final String getInstallDocsPath() {
    return getInstallDocsPath(Location.getLocation().getDefault().getLocale());
  }
  
  /**
   * Get Install Docs Directory Path.
   *
   * @return Install Docs Directory Path
   */
  public static final String getInstallDocsPath(Locale locale) {
    return getInstallI18NFilePath(locale, PATH_DOCS);
  }

  /**
   * Get Install Docs Directory.
   *
   * @return Install Docs Directory
   */
  public static final File getInstallDocsDir() {
    return new File(getInstallDocsPath());
  }
  
  /**
   * Get Install Docs Directory.
   *
   * @return Install Docs Directory
   */
  public static final File getInstallDocsDir(Locale locale) {
    return new File(getInstallDocsPath(locale));
  }  

  /**
   * Get Install Resource Directory Path.
   *
   * @return Install Resource Directory Path
   */
  public static final String getInstallResPath() {
    return getInstallResPath(Location.getLocation().getDefault().getLocale());
  }
  
  /**
   * Get Install Resource Directory Path.
   *
   * @return Install Resource Directory Path
   */
  public static final String getInstallResPath(Locale locale) {
    return getInstallI18NFilePath(locale, PATH_RES);
  }

  /**
   * Get Install Resource Directory.
   *
   * @return Install Resource Directory
   */
  public static final File getInstallResDir() {
    return new File(getInstallResPath());
  }
  
  /**
   * Get Install Resource Directory.
   *
   * @return Install Resource Directory
   */
  public static final File getInstallResDir(Locale locale) {
    return new File(getInstallResPath(locale));
  }
 

  /**
   * Get Install Library Directory Path.
   *
   * @return Install Library Directory Path
   */
  public static final String getInstallLibPath() {
    // The lib and log install paths are not localized and ignore the layout choice.
    return new StringBuilder(_instance._installDir).append(separator).append(PATH_LIB).toString();
  }

  /**
   * Get Install Library Directory.
   *
   * @return Install Library Directory
   */
  public static final File getInstallLibDir() {
    return new File(getInstallLibPath());
  }

  /**
   * Get Install FlowLibrary Directory Path.
   *
   * @return Install FlowLibrary Directory Path
   */
  public static final String getInstallFlowLibPath() {
    return new StringBuilder(getInstallLibPath()).append(separator).append(PATH_FLOWLIB).toString();
  }

  /**
   * Get Install FlowLibrary Directory.
   *
   * @return Install FlowLibrary Directory
   */
  public static final File getInstallFlowLibDir() {
    return new File(getInstallFlowLibPath());
  }

  /**
   * Get Install DownLoadLibrary Directory Path.
   *
   * @return Install DownLoadLibrary Directory Path
   */
  public static final String getInstallDownLoadLibPath() {
    return new StringBuilder(getInstallLibPath()).append(separator).append(PATH_DOWNLOAD).toString();
  }

  /**
   * Get Install DownLoadLibrary Directory.
   *
   * @return Install DownLoadLibrary Directory
   */
  public static final File getInstallDownLoadLibDir() {
    return new File(getInstallDownLoadLibPath());
  }

  /**
   * Get Install Log Directory Path.
   *
   * @return Install Log Directory Path
   */
  public static final String getInstallLogPath() {
    return new StringBuilder(_instance._installDir).append(separator).append(PATH_LOG).toString();
  }

  /**
   * Get Install Log Directory.
   *
   * @return Install Log Directory
   */
  public static final File getInstallLogDir() {
    return new File(getInstallLogPath());
  }

 /**
   * Get Directory of User Profile.
   *
   * @return Directory of User Profile
   */
  public static final File getUserProfileDir() {
    // These static wrappers delegate to overridable methods on _instance, so initialize with the
    // old flag changes what they return.
    return new File(_instance.getProfilePath());
  }

 /**
   * Get Path of User Profile.
   *
   * @return Path of User Profile
   */
  public static final String getUserProfilePath() {
    return _instance.getProfilePath();
  }

  /**
   * Get Configuration Directory Path.
   *
   * @return Configuration Directory Path
   */
  public static final String getConfPath() {
    return _instance.getConfigPath();
  }

  /**
   * Get Configuration Directory.
   *
   * @return Configuration Directory
   */
  public static final File getConfDir() {
    return new File(getConfPath());
  }

  /**
   * Get Docs Directory Path.
   *
   * @return Docs Directory Path
   */
  public static final String getDocsPath() {
    return _instance.getDocumentPath();
  }

  /**
   * Get Docs Directory.
   *
   * @return Docs Directory
   */
  public static final File getDocsDir() {
    return new File(getDocsPath());
  }

  /**
   * Get Library Directory Path.
   *
   * @return Library Directory Path
   */
  public static final String getLibPath() {
    return _instance.getLibraryPath();
  }

  /**
   * Get Library Directory.
   *
   * @return Library Directory
   */
  public static final File getLibDir() {
    return new File(getLibPath());
  }

  /**
   * Get FlowLibrary Directory Path.
   *
   * @return FlowLibrary Directory Path
   */
  public static final String getFlowLibPath() {
    return _instance.getFlowLibraryPath();
  }

  /**
   * Get FlowLibrary Directory.
   *
   * @return FlowLibrary Directory
   */
  public static final File getFlowLibDir() {
    return new File(getFlowLibPath());
  }

  /**
   * Get DownLoadLibrary Directory Path.
   *
   * @return DownLoadLibrary Directory Path
   */
  public static final String getDownLoadLibPath() {
    return _instance.getDownLoadLibraryPath();
  }

  /**
   * Get DownLoadLibrary Directory.
   *
   * @return DownLoadLibrary Directory
   */
  public static final File getDownLoadLibDir() {
    return new File(getDownLoadLibPath());
  }

  /**
   * Get Resource Directory Path.
   *
   * @return Resource Directory Path
   */
  public static final String getResPath() {
    return _instance.getResourcesPath();
  }

  /**
   * Get Resource Directory.
   *
   * @return Resource Directory
   */
  public static final File getResDir() {
    return new File(getResPath());
  }

  /**
   * Get LogFile Directory Path.
   *
   * @return LogFile Directory Path
   */
  public static final String getLogPath() {
    return _instance.getOutputLogPath();
  }

  /**
   * Get LogFile Directory.
   *
   * @return LogFile Directory
   */
  public static final File getLogDir() {
    return new File(getLogPath());
  }

  /**
   * Get Data Directory Path.
   *
   * @return Data Directory Path
   */
  public static final String getDataPath() {
    return _instance.getDataStoragePath();
  }

  /**
   * Get Data Directory.
   *
   * @return Data Directory
   */
  public static final File getDataDir() {
    return new File(getDataPath());
  }

  /**
   * Get Working Directory Path.
   *
   * @return Working Directory Path
   */
  public static final String getWorkPath() {
    return _instance.getWorkingPath();
  }

  /**
   * Get Working Directory.
   *
   * @return Working Directory
   */
  public static final File getWorkDir() {
    return new File(getWorkPath());
  }

  /**
   * Get Temporary Directory Path.
   *
   * @return Temporary Directory Path
   */
  public static final String getTempPath() {
    return _instance.getTemplatePath();
  }

  /**
   * Get Temporary Directory.
   *
   * @return Temporary Directory
   */
  public static final File getTempDir() {
    return new File(getTempPath());
  }

  /**
   * Get ToolShed Directory Path.
   *
   * @return ToolShed Directory Path
   */
  public static final String getToolShedPath() {
    return _instance.getToolSharedPath();
  }

  /**
   * Get ToolShed Directory.
   *
   * @return ToolShed Directory
   */
  public static final File getToolShedDir() {
    return new File(getToolShedPath());
  }

  /**
   * Get Application ConfigFile Path.
   *
   * @return Application ConfigFile Path
   */
  public static final String getApplicationConfigPath() {
    return _instance.getAppConfigPath();
  }

  /**
   * Get Application ConfigFile.
   *
   * @return Application ConfigFile
   */
  public static final File getApplicationConfigFile() {
    return new File(getApplicationConfigPath());
  }

  /**
   * Get Sdk Directory Path.
   *
   * @return Sdk Directory Path
   */
  public static final String getSDKPath() {
    return _instance.getSDKDirPath();
  }

  /**
   * Get Sdk Directory.
   *
   * @return Sdk Directory
   */
  public static final File getSDKDir() {
    return new File(getSDKPath());
  }

  /**
   * Get Spec Directory Path.
   *
   * @return Spec Directory Path
   */
  public static final String getSpecPath() {
    return _instance.getSpecDirPath();
  }

  /**
   * Get Spec Directory.
   *
   * @return Spec Directory
   */
  public static final File getSpecDir() {
    return new File(getSpecPath());
  }
  
  /**
   * Get Wizard Directory Path.
   *
   * @return Wizard Directory Path
   */
  public static final String getWizardPath() {
    return _instance.getWizardDirPath();
  }

  /**
   * Get Wizard Directory.
   *
   * @return Wizard Directory
   */
  public static final File getWirzardDir() {
    return new File(getWizardPath());
  }

  public String toString() {
    StringBuilder str = new StringBuilder(getClass().getSimpleName()).append("\n");
    str.append("InstallDir     = ").append(_installDir).append("\n");   
    str.append("UserHomeDir    = ").append(_userHome).append("\n");   
    return str.toString();
  } 

  /**
   * Debug dump that lists every public getter on the active instance's class whose name ends in
   * Dir or Path.
   */
  public static final void show() {
    System.out.println(_instance.toString());
    try {
      Object[] args = new Object[0];
      // getMethods returns public members only, static ones included, so the protected helpers
      // below are not listed.
      for (Method mtd : _instance.getClass().getMethods()) {
        String name = mtd.getName();
        if (name.startsWith("get") && (name.endsWith("Dir") || name.endsWith("Path"))) {
          try {
            // Getters that take parameters, such as the Locale overloads, throw on an empty
            // argument array; the inner catch reports them and the listing continues.
            Object obj = mtd.invoke(_instance, args);
            if (obj instanceof File) {
              File f = (File)obj;
              System.out.println(String.format("%30s = %s [exists:%B]", name, f.toString(), f.exists()));
            } else {
              System.out.println(String.format("%30s = %s", name, obj.toString()));
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    } catch (Exception e) {
       e.printStackTrace();
    }
  }

  ////////////////////////////////////////////////////////////////
  // Protected Definition
  ////////////////////////////////////////////////////////////////
  /** Directory of User Profile File (Designer). */
  protected String getProfilePath() {
    // New layout: user data lives in subfolders of the versioned user home.
    return new StringBuilder(_userHome).append(separator).append(PATH_PROFILE).toString();
  }

  /** Directory of Configuration File. */
  protected String getConfigPath() {
    return new StringBuilder(_userHome).append(separator).append(PATH_CONF).toString();
  }

  /** Directory of Document. */
  protected String getDocumentPath() {
    return new StringBuilder(_userHome).append(separator).append(PATH_DOCS).toString();
  }

  /** Directory of Library. */
  protected String getLibraryPath() {
    return new StringBuilder(_userHome).append(separator).append(PATH_LIB).toString();
  }

  /** Directory of FlowLibrary. */
  protected String getFlowLibraryPath() {
    // Goes through the static getLibPath, so the result follows _instance's getLibraryPath, not
    // necessarily this object's.
    return new StringBuilder(getLibPath()).append(separator).append(PATH_FLOWLIB).toString();
  }
  
  /** Directory of DownLoadLibrary. */
  protected String getDownLoadLibraryPath() {
    return new StringBuilder(getLibPath()).append(separator).append(PATH_DOWNLOAD).toString();
  }

  /** Directory of Resources. */
  protected String getResourcesPath() {
    return new StringBuilder(_userHome).append(separator).append(PATH_RES).toString();
  }

  /** Directory of Output Log. */
  protected String getOutputLogPath() {
    return new StringBuilder(_userHome).append(separator).append(PATH_LOG).toString();
  }

  /** Directory of Data Storage. */
  protected String getDataStoragePath() {
    return new StringBuilder(_userHome).append(separator).append(PATH_DATA).toString();
  }

  /** Directory of Working Data. */
  protected String getWorkingPath() {
    return new StringBuilder(_userHome).append(separator).append(PATH_WORK).toString();
  }

  /** Directory of Temporary Files. */
  protected String getTemplatePath() {
    return new StringBuilder(_userHome).append(separator).append(PATH_TEMP).toString();
  }

  /** Directory of ToolShared Files. */
  protected String getToolSharedPath() {
    // Always under user.home and the old folder name, whatever the vendor, product or version;
    // only the old layout moves it to the install dir.
    return new StringBuilder(System.getProperty("user.home")).append(separator)
                  .append(OLD_APPLICATION)
                  .append(separator).append(PATH_TOOLSHED).toString();
  }

  /** Path of Application Config File. */
  protected String getAppConfigPath() {
    // Not overridden by OldClientPathManager, so in the old layout this file stays under the user
    // home while getConfigPath points into the install dir.
    return new StringBuilder(_userHome).append(separator)
                  .append(PATH_CONF).append(separator).append(APPLICATION_CONFIG_FILE).toString();
  }

  /** Directory of SDK Files. */
  protected String getSDKDirPath() {
    // SDK, spec and wizard dirs are not overridden either, so both layouts keep them under the
    // user home's conf folder.
    return new StringBuilder(_userHome).append(separator)
          .append(PATH_CONF).append(separator).append(PATH_SDK).toString();
  }
  /** Directory of Spec Files. */
  protected String getSpecDirPath() {
    return new StringBuilder(_userHome).append(separator)
          .append(PATH_CONF).append(separator).append(PATH_SPEC).toString();
  }
  /** Directory of Wizards Files. */
  protected String getWizardDirPath() {
    return new StringBuilder(_userHome).append(separator)
          .append(PATH_CONF).append(separator).append(PATH_WIZARD).toString();
  }

  /**
   * Old layout: the profile is the user home root, and the other data dirs sit under the install
   * dir.
   */
  static class OldClientPathManager extends ClientPathManager {
    
    private OldClientPathManager() {
      super();
      // Replaces the new-layout home that super() computed with user.home plus the old folder
      // name.
      _userHome = getUserHome(true);
    }
    /** Directory of User Profile File (Designer). */
    protected String getProfilePath() {
      // Profile files sit directly in the home root, with no profile subfolder.
      return new StringBuilder(_userHome).toString();
    }
    
    /** Directory of Configuration File. */
    protected String getConfigPath() {
      return new StringBuilder(_installDir).append(separator).append(PATH_CONF).toString();
    }
    
    /** Directory of Document. */
    protected String getDocumentPath() {
      return new StringBuilder(_installDir).append(separator).append(PATH_DOCS).toString();
    }
    
    /** Directory of Library. */
    protected String getLibraryPath() {
      return new StringBuilder(_installDir).append(separator).append(PATH_LIB).toString();
    }
    
    /** Directory of Resources. */
    protected String getResourcesPath() {
      return new StringBuilder(_installDir).append(separator).append(PATH_RES).toString();
    }
    
    /** Directory of Output Log. */
    protected String getOutputLogPath() {
      return new StringBuilder(_installDir).append(separator).append(PATH_LOG).toString();
    }
    
    /** Directory of Data Storage. */
    protected String getDataStoragePath() {
      return new StringBuilder(_installDir).append(separator).append(PATH_DATA).toString();
    }
    
    /** Directory of Working Data. */
    protected String getWorkingPath() {
      return new StringBuilder(_installDir).append(separator).append(PATH_WORK).toString();
    }
    
    /** Directory of Temporary Files. */
    protected String getTemplatePath() {
      return new StringBuilder(_installDir).append(separator).append(PATH_TEMP).toString();
    }
    
    /** Directory of ToolShared Files. */
    protected String getToolSharedPath() {
      return new StringBuilder(_installDir).append(separator).append(PATH_TOOLSHED).toString();
    }
  }
}
