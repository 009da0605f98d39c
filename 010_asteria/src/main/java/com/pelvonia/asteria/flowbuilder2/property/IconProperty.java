/*
 * Holds an icon file name and keeps a loaded Icon in step with it. setValue stores the name
 * through doSetValue, then resolves it to a file and loads it as an ImageIcon. A null name, or a
 * file that does not finish loading, leaves the placeholder UNKNOWN_OBJECT. The file editor gets
 * the PNG filter and the files-only mode through the FileSelectionInfoProvider adapter.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.property.AbstractProperty;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.editor.FilePropertyEditor;
import com.pelvonia.gui.property.provider.FileSelectionInfoProvider;

import java.awt.MediaTracker;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.undo.UndoableEdit;

public class IconProperty
    extends AbstractProperty
    implements FileSelectionInfoProvider {

  public static final String PROPERTY_TYPE = "file";

  static {
    EditorCache.getInstance().registerEditor(PROPERTY_TYPE,
                                             FilePropertyEditor.class);
  }

  public String getType() {
    return PROPERTY_TYPE;
  }

  /**
   * Shared by all instances. Directories are accepted so the chooser can navigate into them, and
   * files are matched on a lowercased ".png" suffix, so "Logo.PNG" passes.
   */
  private static final FileFilter[] _filters = new FileFilter[] {
      new FileFilter() {
        public boolean accept(File f) {
          if (f.isDirectory()) {
            return true;
          }
          String s = f.getName().toLowerCase();
          return s.endsWith(".png");
        }

        public String getDescription() {
          return "PNG files";
        }
      }};

  /**
   * Stays the placeholder until a value is set.
   */
  private Icon _icon = IconConstants.UNKNOWN_OBJECT;

  public IconProperty(PropertyHolder owner, String name) {
    super(owner, name);
  }

  public IconProperty(String name) {
    super(name);
  }

  public Icon getIcon() {
    return _icon;
  }

  /**
   * Replaces only the icon and leaves the stored file name as it is.
   */
  public void setIcon(Icon icon) {
    _icon = icon;
  }

  public FileFilter[] getChoosableFileFilters() {
    return _filters;
  }

  public int getFileSelectionMode() {
    return JFileChooser.FILES_ONLY;
  }

  public UndoableEdit setValue(Object o, boolean canUndo) throws PropertyException {
    String filename = o == null ? null : o.toString();
    // The name is stored first, whatever the outcome of loading the icon.
    UndoableEdit ret = doSetValue(filename, canUndo);

    if (filename == null) {
      _icon = IconConstants.UNKNOWN_OBJECT;
    }
    else {
      File f = new File(filename);
      // A relative name is looked up under the icon directory, so "a.png" becomes that directory
      // plus "a.png". An absolute path is used as it is.
      if (!f.isAbsolute()) {
        f = new File(IconConstants.getIconDirectory(), filename);
      }
      ImageIcon icon = new ImageIcon(f.toString());
      // Any load status other than COMPLETE, such as for a missing file, falls back to the
      // placeholder.
      _icon = icon.getImageLoadStatus() == MediaTracker.COMPLETE ? icon :
          IconConstants.UNKNOWN_OBJECT;
    }

    return ret;
  }

  public UndoableEdit setValueAsString(String o, boolean canUndo) throws PropertyException {
    // String input takes the same path, so the icon is resolved the same way.
    return setValue(o, canUndo);
  }

  /**
   * Adds nothing to the copy made by the base class.
   */
  protected void doClone(AbstractProperty prop) {}

  public Object getAdapter(Class clazz) {
    if (clazz == FileSelectionInfoProvider.class) {
      return this;
    }
    return super.getAdapter(clazz);
  }

}
