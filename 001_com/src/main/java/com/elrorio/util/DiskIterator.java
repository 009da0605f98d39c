/*
 * Walks a directory tree depth-first and hands out java.io.File objects one at a time through
 * Enumeration. The walk state is a stack of per-level positions (pos, indexed by hier), plus the
 * current directory path and its listing. doNext advances that state until it holds one unconsumed
 * element. Both hasMoreElements and nextElement call it only when the previous element was
 * consumed, so repeated hasMoreElements calls do not skip entries. Regular files are returned when
 * they match the filter, and the recurse and dirs flags decide whether directories are entered,
 * returned, or both.
 */
package com.elrorio.util;

import java.io.File;
import java.util.Enumeration;

public class DiskIterator implements Enumeration {

    public static final boolean DEBUG = false;

    public static final int MAX_RECURSE = 100;
    public static final int MAX_FILES_IN_DIR = 1000;

    String dir = null;
    String currdir = null;
    int hier = 0;
    /**
     * Holds one read position per depth, so at most MAX_RECURSE levels, the root included, are
     * ever listed.
     */
    int[] pos = new int[MAX_RECURSE];
    boolean recurse;
    boolean dirs;
    boolean matchdirs;
    String filter;
    boolean hasMore = false;
    File nextFile = null;
    /**
     * True means nextFile was already handed out or nothing is loaded yet, so doNext must run
     * before the next answer.
     */
    boolean consumed = true;
    String[] list = null;


    public DiskIterator(String rootdir, String filter, boolean recurse, boolean dirs, boolean matchdirs) {
        File tmp = new File(rootdir);
        try {
            dir = tmp.getCanonicalPath();
        } catch (Exception e) {
            System.err.println("getCanonicalPath caused problem in DiskIterator, using getPath");
            dir = tmp.getAbsolutePath();
        }
        currdir = dir;

        for (int i = 0; i < MAX_RECURSE; i++) {
            pos[i] = 0;
        }
        this.filter = filter;
        this.recurse = recurse;
        this.dirs = dirs;
        this.matchdirs = matchdirs;
        File currf = new File(dir);
        // The listing is null if the root is not a readable directory. doNext then treats the root
        // as exhausted, and the enumeration is empty at once.
        list = currf.list();
    }

    public Object nextElement() {
        if (consumed) doNext();
        consumed = true;  // consume element

        // After the walk ends, this returns null instead of throwing.
        return nextFile;
    }


    public boolean hasMoreElements() {
        if (consumed) doNext();
        return hasMore;
    }

    private void doNext() {
        // gimme our next File object
        while ((hier != -1) && consumed) {
            // A null listing, or a position at the end of the listing, means this level is done
            // and control goes to the climb branch below.
            if (list != null && pos[hier] != list.length) {
                String fn = list[pos[hier]];
                File f = new File(currdir + File.separator + list[pos[hier]]);
                if (f.isDirectory()) {
                    // Without recurse or dirs, directories are neither returned nor entered.
                    if ((!recurse) && (!dirs)) {
                        pos[hier]++;
                    } else {
                        if ((recurse) && (!dirs)) {
                            // Entering a directory past the last slot of pos would index beyond
                            // the array, so such directories are skipped silently.
                            if (hier + 1 >= MAX_RECURSE) {
                                pos[hier]++;
                                continue;
                            }
                            currdir = f.getAbsolutePath();
                            pos[hier]++;
                            hier++;
                            pos[hier] = 0;
                            list = new File(currdir).list();
                        } else {
                            // With dirs but no recurse, the directory itself is returned and its
                            // contents are never listed.
                            if ((!recurse) && (dirs)) {
                                pos[hier]++;
                                nextFile = f;
                                consumed = false;
                                hasMore = true;
                            } else {
                                // With both flags, the directory is returned first and the walk
                                // already steps inside it, so its entries follow on the next call.
                                // At the depth limit the directory is returned but not entered.
                                pos[hier]++;
                                nextFile = f;
                                consumed = false;
                                hasMore = true;
                                if (hier + 1 >= MAX_RECURSE) return;
                                currdir = f.getAbsolutePath();
                                hier++;
                                pos[hier] = 0;
                                list = new File(currdir).list();
                                return;
                            }
                        }
                    }
                } else {

                    boolean doit = false;
                    if (matchdirs) {
                        // Directories never reach the filter. With matchdirs the pattern sees the
                        // whole path, otherwise only the name, so "*src*" matches
                        // "/home/src/A.java" by path but not by the name "A.java".
                        doit = match(filter, f.getPath());
                    } else {
                        doit = match(filter, f.getName());
                    }
                    if (doit) {
                        pos[hier]++;
                        nextFile = f;
                        consumed = false;
                        hasMore = true;
                        return;
                    } else {
                        pos[hier]++;
                    }
                }
            } else {
                hier--;
                if (hier < 0) break;

                // Climbs to the parent. The trailing separator is stripped, then the parent is
                // taken from File. The parent listing is read again and indexed with the saved pos,
                // so this relies on the same listing order.
                if (currdir.endsWith(File.separator)) {
                    currdir = currdir.substring(0, currdir.length() - File.separator.length());
                }
                currdir = new File(currdir).getParent();
                File currf = new File(currdir);
                list = currf.list();
            }
        }  // end while
        // Marks the end. consumed is false, so hasMoreElements answers false without walking
        // again.
        if (hier == -1) {
            nextFile = null;
            hasMore = false;
            consumed = false;
        }
    }

    /*
    * p is the position in the pattern and s the position in the string. The pattern may hold several
    * alternatives separated by '|'; when one alternative fails, matching restarts with the next one.
    */
    public boolean match(String pattern, String string) {
        // Example: "?.txt" matches "a.txt" but not "ab.txt". "*.java|*.txt" accepts "Foo.txt"
        // after its first alternative fails. An empty pattern matches only an empty string.
        int p = 0;

        while (true) {
            int s = 0;
            while (true) {
                boolean sEnd = s >= string.length();
                boolean pEnd = (p >= pattern.length() || pattern.charAt(p) == '|');

                if (sEnd && pEnd) // we're done
                    return true;

                if (pEnd || (sEnd && pattern.charAt(p) != '*')) // one ended before the other: this alternative fails
                    break;

                if (pattern.charAt(p) != '?') {
                    if (pattern.charAt(p) == '*') {
                        p++;
                        // try the rest of the pattern against each suffix, letting '*' swallow as much as possible first
                        for (int i = string.length(); i >= s; i--)
                            if (match(pattern.substring(p), string.substring(i)))
                                return true;
                        break;
                    }
                    if (pattern.charAt(p) != string.charAt(s))
                        break;
                }
                p++;
                s++;
            }

            // move on to the next alternative, if any
            if ((p = pattern.indexOf('|', p)) == -1) {
                return false;
            }
            p++;
        }
    }
}
