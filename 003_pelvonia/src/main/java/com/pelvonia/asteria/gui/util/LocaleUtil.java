package com.pelvonia.asteria.gui.util;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.UIManager;

/**
 * Utilities on Locale.
 */
public class LocaleUtil {

  /**
   * Localize the OK and Cancel texts of standard Swing dialogs when the
   * default locale is not English.
   */
  public static void initialize() {
    Locale l = Locale.getDefault();
    // Swing's built-in texts are already English. The keys must be set before dialogs are created,
    // and a missing key throws MissingResourceException.
    if (!l.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
      ResourceBundle r = ResourceBundle.getBundle(
        "com.pelvonia.asteria.gui.resource.Resource", l
      );
      UIManager.put("FileChooser.cancelButtonText", r.getString("Common.CANCEL"));
      UIManager.put("ColorChooser.cancelText", r.getString("Common.CANCEL"));
      UIManager.put("OptionPane.cancelButtonText", r.getString("Common.CANCEL"));
      UIManager.put("ColorChooser.okText", r.getString("Common.OK"));
      UIManager.put("OptionPane.okButtonText", r.getString("Common.OK"));
    }
  }
}
