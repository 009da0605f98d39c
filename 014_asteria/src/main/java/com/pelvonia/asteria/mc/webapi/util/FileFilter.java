package com.pelvonia.asteria.mc.webapi.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Accepts file names that match a regular expression as a whole, plus names added one by one
 * with addIncludeFileName. Only the name is checked, not the directory or the file itself.
 */
public class FileFilter implements FilenameFilter {

    private final Pattern _pattern;
    private final Set<String> _includeNames = new HashSet<String>();

    public FileFilter(String pattern) {
        _pattern = Pattern.compile(pattern);
    }

    /**
     * The name is accepted as it is, whether or not it matches the pattern. A null name is
     * ignored.
     */
    public void addIncludeFileName(String fileName) {
        if (fileName != null) {
            _includeNames.add(fileName);
        }
    }

    @Override
    public boolean accept(File dir, String name) {
        if (name == null) {
            return false;
        }
        return _includeNames.contains(name) || _pattern.matcher(name).matches();
    }
}
