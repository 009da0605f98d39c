package com.pelvonia.asteria.gui.util;

import com.pelvonia.asteria.gui.profile.UserProfile;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

/**
 * Provides some utilities for file choosing.
 */
public class FileChooserUtil {

  private static final String PROFILE_KEY = "FileChooser.currentDirectory";

  /**
   * Computed when this class loads, so loading it before ClientPathManager.initialize with the old
   * flag keeps the new-layout profile dir.
   */
  private static File _currentDirectory = ClientPathManager.getUserProfileDir();

  /**
   * Get the currentDirectory of the profile.
   * @return File object
   */
  public static File getCurrentDirectory() {
    return _currentDirectory;
  }

  /**
   * Set the currentDirectory of the profile.
   * @param f setting File object
   */
  public static void setCurrentDirectory(File f) {
    _currentDirectory = f;
  }

  /**
   * Collect currentDirectory info from this class to the specified UserProfile.
   * @param profile UserProfile object
   */
  public static void collectProfile(UserProfile profile) {
    try {
      // On IOException the stored profile value is left unchanged.
      profile.set(PROFILE_KEY, _currentDirectory.getCanonicalPath());
    } catch (IOException e) {
    }
  }

  /**
   * Set up currentDirectory info from the specified UserProfile to this class.
   * @param profile UserProfile object
   */
  public static void setupProfile(UserProfile profile) {
    String s = profile.getString(PROFILE_KEY);
    // A missing key keeps the current directory; the stored path is not checked for existence.
    if (s != null) {
      _currentDirectory = new File(s);
    }
  }

  /**
   * Get the JFileChooser with current directory settings.
   * @return JFileChooser object
   */
  public static JFileChooser getInstance() {
    // Each call returns a new chooser. What the user navigates to is not written back, so callers
    // must call setCurrentDirectory themselves.
    JFileChooser ret = new JFileChooser(_currentDirectory);
    ret.setAcceptAllFileFilterUsed(true);
    return ret;
  }
}
