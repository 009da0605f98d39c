/*
 * Accepts only existing, readable regular files named with a jar or zip suffix, in any case.
 */
package com.pelvonia.asteria.iframework;

import java.io.File;
import java.io.FileFilter;

/**
 * FileFilter for Jar Files
 */
class JarFileFilter implements FileFilter {
    public JarFileFilter() { }

    public boolean accept(File pathname) {
        try {
            if (!pathname.exists() ||
                    !pathname.isFile() ||
                    !pathname.canRead()) {
                return false;
            }
        } catch (SecurityException e) {
            // A denied permission check counts as rejection rather than propagating.
            return false;
        }

        String filename = pathname.getName();
        // The last dot picks the suffix: lib.v2.Zip gives Zip, which passes.
        int indexOfSuffix = filename.lastIndexOf('.');

        if (indexOfSuffix == -1) {  return false;         }
        String suffix = filename.substring(indexOfSuffix + 1);
        return (suffix.equalsIgnoreCase("jar") || suffix.equalsIgnoreCase("zip"));
    }
}
