/*
 * String helpers for slash-separated paths. resolve joins a relative name onto a current path and
 * climbs one level for an exact "..", and nameOf returns the last segment. Inner "." or ".."
 * segments are not collapsed.
 */
package com.elrorio.inet.sftp;

public class PathTools {

    public static final String FILE_SEPARATOR = "/";
    public static final String PARENT_PATH = "..";
    public static final String CURRENT_PATH = ".";

    /**
     * An absolute successor is returned as it is: resolve("/home/u", "/tmp") is "/tmp". A leading
     * "./" is removed, so "./docs" under "/home/u" becomes "/home/u/docs", while a bare "." is
     * appended and gives "/home/u/.".
     */
    public static String resolve(String current, String successor) {
        if (isAbsolute(successor)) {
            return successor;
        }

        if (!"..".equals(successor) && !".".equals(successor)) {
            if (successor.startsWith("./")) {
                successor = successor.substring("./".length());
            }
        }

        String resolved = successorOf(current, successor);

        return resolved;
    }

    /**
     * A trailing separator stops the split: nameOf("/a/b") is "b", but nameOf("/a/") returns "/a/"
     * unchanged, as does a path with no slash at all.
     */
    public static String nameOf(String path) {
        int index = path.lastIndexOf(FILE_SEPARATOR);
        return ((index < 0) || (path.length() <= (index + 1)))
                ? path
                : path.substring(index + 1);
    }

    /**
     * Counts a leading slash, a drive letter such as "C:", a double-backslash prefix or any ":/"
     * as absolute, unless the path starts with a dot.
     */
    private static boolean isAbsolute(String path) {
        boolean isUnixDir = path.startsWith(FILE_SEPARATOR);
        boolean isWinDir = (path.length() > 1) && Character.isLetter(path.charAt(0)) && (':' == path.charAt(1));
        boolean isUNC = path.startsWith("\\\\");
        boolean isStrange = path.contains(":/");
        boolean isParent = path.startsWith("..");
        boolean isCurrent = path.startsWith(".");

        return (isUnixDir || isWinDir || isUNC || isStrange) && !isParent && !isCurrent;
    }

    /**
     * Only an exact ".." climbs a level. Any other relative text is appended after exactly one
     * separator, so "../x" under "/a" gives "/a/../x".
     */
    private static String successorOf(String parent, String relative) {
        if ("..".equals(relative)) {
            int position = (parent.endsWith(FILE_SEPARATOR))
                    ? parent.lastIndexOf(FILE_SEPARATOR,
                    parent.length() - FILE_SEPARATOR.length() - 1)
                    : parent.lastIndexOf(FILE_SEPARATOR);

            // A position of 0 or -1 means the parent is the root or a single segment below it, so
            // the result is "/". "/home" gives "/", and "/home/u/" gives "/home" because its
            // trailing slash is skipped.
            return (position > 0) ? parent.substring(0, position) : FILE_SEPARATOR;
        }

        if (!parent.endsWith(FILE_SEPARATOR)) {
            parent += FILE_SEPARATOR;
        }
        if (relative.startsWith(FILE_SEPARATOR)) {
            relative = relative.substring(FILE_SEPARATOR.length());
        }

        return parent + relative;
    }

    private PathTools() {
    }

}
