package com.pelvonia.asteria.initialsetting.controller;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceManager;

import java.io.File;
import java.util.Locale;

/**
 * Paths and platform facts the initial settings need. Directories are found through PathManager,
 * which locates the install directory from the class path.
 */
public class ControllerUtil {

    /**
     * Operating system families, with the class path separator each one uses.
     */
    public enum OS_TYPE {
        WINDOWS(";"),
        LINUX(":"),
        MAC(":"),
        OTHER(":");

        private final String _classpathSeparator;

        private OS_TYPE(String classpathSeparator) {
            _classpathSeparator = classpathSeparator;
        }

        public String getClasspathSeparator() {
            return _classpathSeparator;
        }
    }

    private ControllerUtil() {
    }

    /**
     * Decided from the os.name system property.
     */
    public static OS_TYPE getOs() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (name.startsWith("windows")) {
            return OS_TYPE.WINDOWS;
        }
        if (name.contains("linux")) {
            return OS_TYPE.LINUX;
        }
        if (name.startsWith("mac")) {
            return OS_TYPE.MAC;
        }
        return OS_TYPE.OTHER;
    }

    /**
     * Turns Windows separators into '/', so the path can be written into configuration files and
     * regular expression replacements, e.g. "C:\data" becomes "C:/data". null stays null.
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        return path.replace('\\', '/');
    }

    /**
     * Points PathManager and ResourceManager at the given data folder, so that the resources the
     * settings rewrite are read from and deployed to that folder.
     */
    public static void initPathManagerAndResourceManager(String dataPath) {
        PathManager.initialize(PathManager.getInstallPath(), dataPath);
        ResourceManager.resetDataDir(new File(PathManager.getDataDirPath()));
    }

    public static File getBootDir() {
        return new File(PathManager.getBootDirPath());
    }

    public static File getBootBinDir() {
        return new File(getBootDir(), "bin");
    }

    public static File getServerBinDir() {
        return new File(PathManager.getServerDirPath(), "bin");
    }

    /**
     * The archives folder of the temporary folder, which holds the data folder archives by
     * version and build.
     */
    public static File getArchiveDirFile() {
        return new File(PathManager.getSystemArchivesPath());
    }
}
