/*
 * Adapts a Matcher to java.io.FileFilter, accepting only regular files whose bare name, not full
 * path, the matcher accepts.
 */
package com.elrorio.util.regex;

import com.elrorio.util.Assert;

import java.io.File;
import java.io.FileFilter;

public class FileMatcherFilter implements FileFilter {

    private final Matcher matcher;

    public FileMatcherFilter(Matcher matcher) {
        Assert.notNull(matcher);

        this.matcher = matcher;
    }

    @Override public boolean accept(File pathname) {
        // Directories are rejected even when their name matches.
        return pathname.isFile() && matcher.matches(pathname.getName());
    }

    @Override public String toString() {
        return "FileMatcherFilter {matcher=" + matcher + '}';
    }

}
