/*
 * Collects the files and directories under a base directory whose names pass a
 * PatternFilenameFilter, optionally descending into subdirectories. Include and exclude patterns
 * are registered first. scan() then fills a sorted list and returns its size, and getResult()
 * exposes that list read-only.
 */
package com.pelvonia.asteria.util.file;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryScanner {
  private File _basedir = null;
  private boolean _subDirectory = false;
  private PatternFilenameFilter _filter = new PatternFilenameFilter();
  private ArrayList<File> _result = null;

  private static File currentDir() {
    try {
      // Returns null if the canonical path cannot be resolved.
      return new File(".").getCanonicalFile();
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  public DirectoryScanner() {
    this(currentDir());
  }

  public DirectoryScanner(String basedir) {
    this(new File(basedir));
  }

  public DirectoryScanner(File basedir) {
    _basedir = basedir;
  }

  public boolean addIncludes(String pattern) {
    _filter.addIncludes(pattern);
    return true;
  }

  public boolean addIncludes(String pattern, boolean caseSensitive) {
    _filter.addIncludes(pattern, caseSensitive);
    return true;
  }

  public boolean addExcludes(String pattern) {
    _filter.addExcludes(pattern);
    return true;
  }

  public boolean addExcludes(String pattern, boolean caseSensitive) {
    _filter.addExcludes(pattern, caseSensitive);
    return true;
  }

  public void setScanSubDirectory(boolean value) {
    _subDirectory = value;
  }

  public boolean isScanSubDirectory() {
    return _subDirectory;
  }

  public int scan() throws IllegalStateException {
    // Each scan starts a fresh list, so results from an earlier scan are dropped.
    if (!_basedir.isDirectory()) throw new IllegalStateException(_basedir.toString());
    _result = new ArrayList<File>();
    return scan(_basedir);
  }

  private int scan(File dir) {
    // Only the entry name is tested, so directories with matching names are results too. A null
    // from listFiles counts as zero entries.
    File[] files = dir.listFiles((FilenameFilter) _filter);
    if (files == null) return 0;
    int ret = files.length;
    for (int i = 0; i < files.length; i++) {
      _result.add(files[i]);
    }

    if (_subDirectory) {
      // Recursion enters every subdirectory, whether or not its name matches.
      File[] dirs = dir.listFiles(new DirFilter());
      if (dirs != null) {
        for (int i = 0; i < dirs.length; i++) {
          ret += scan(dirs[i]);
        }
      }
    }

    // The shared list is re-sorted after each directory, and the final top-level sort orders every
    // collected entry by path.
    Collections.sort(_result);
    return ret;
  }

  public List<File> getResult() {
    // Read-only view of the latest scan, so scan() must run first.
    return Collections.unmodifiableList(_result);
  }

  private static class DirFilter implements FileFilter {
    public boolean accept(File file) {
      return file.isDirectory();
    }
  }
}
