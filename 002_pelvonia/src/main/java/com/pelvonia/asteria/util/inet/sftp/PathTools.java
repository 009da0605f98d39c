package com.pelvonia.asteria.util.inet.sftp;

/**
 *  '''PathTools''' calculates the absolute path for a sub path to a relative parent path.
 */
public class PathTools {
	
	public static final String FILE_SEPARATOR = "/";
    public static final String PARENT_PATH = "..";
    public static final String CURRENT_PATH = ".";
    

    /**
     * Resolves the absolute path to a relative parent path.
     * 
     * @param parent Relative parent path.
     * @param path Absolute sub path to parent path.
     * @return Returns the resolved absolute path for parent and sub path.
     */
    public static String resolve(String parent, String path) {
        // path must not be null. An absolute path is returned unchanged and parent is ignored.
        if (isAbsolute(path)) {
            return path;
        } else if ((!PARENT_PATH.equals(path)) && (!CURRENT_PATH.equals(path)) && (path.startsWith(CURRENT_PATH + FILE_SEPARATOR))) {
            // A leading "./" is dropped, so "./x" under "/home" resolves to "/home/x". "." and
            // ".." themselves pass through to successorOf.
            path = path.substring(CURRENT_PATH.length() + 1);
        }
        
        return successorOf(parent, path);
    }
    

    /**
     * Extracts the name of the file.
     * 
     * @param path Path to extract from.
     * @return Returns the file name of path (the last part of the whole path).
     */
    public static String nameOf(String path) {
        // A trailing separator returns the whole path: "/a/b" gives "b", but "/a/" gives "/a/". A
        // path with no separator is returned as it is.
        int index = path.lastIndexOf(FILE_SEPARATOR);
        if ((index >= 0) && (path.length() > (index + 1))) {
            return path.substring(index + 1);
        } else {
            return path;
        }
    }
    

    /**
     * Indicates whether a path is absolute.
     * 
     * @param path Path.
     * @return Returns TRUE when the path is an absolute path.
     */
    private static boolean isAbsolute(String path) {
        boolean isUnixDir = path.startsWith("/");
        boolean isWinDir = ((path.length() > 1) && Character.isLetter(path.charAt(0)) && (path.charAt(1) == ':'));
        boolean isUNC = path.startsWith("\\\\");
        boolean isStrange = path.contains(":/");
        boolean isParent = path.startsWith("..");
        boolean isCurrent = path.startsWith(".");
        
        // Anything starting with "." is never absolute, even if it contains ":/". "C:\x", "/x" and
        // "\\host" are absolute.
        return (isUnixDir || isWinDir || isUNC || isStrange) && !(isParent || isCurrent);
    }
    

    /**
     * Calculates the absolute path from a relative path using a parent path.
     * 
     * @param parent Relative parent path.
     * @param path Relative path.
     * @return Returns translated absolute path.
     */
    private static String successorOf(String parent, String path) {
        if (PARENT_PATH.equals(path)) {
            // A trailing separator is skipped before searching, so "/a/b/" and "/a/b" both find
            // the "/" before "b".
            int position = parent.endsWith(FILE_SEPARATOR) ? parent.lastIndexOf(FILE_SEPARATOR, parent.length() - FILE_SEPARATOR.length() - 1) : parent.lastIndexOf(FILE_SEPARATOR);
            // Position 0 or not found yields the root: ".." under "/a/b" gives "/a", under "/a" or
            // "a" gives "/".
            return (position > 0) ? parent.substring(0, position) : FILE_SEPARATOR;
        } else {
            if (!parent.endsWith(FILE_SEPARATOR)) {
                parent = parent + FILE_SEPARATOR;
            }
            // Exactly one separator joins the two parts: "/home" plus "/x" gives "/home/x".
            if (path.startsWith(FILE_SEPARATOR)) {
                path = path.substring(FILE_SEPARATOR.length());
            }
            
            return parent + path;
        }
    }
    
}
