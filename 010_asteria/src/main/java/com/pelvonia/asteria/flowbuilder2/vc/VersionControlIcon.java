/*
 * Draws a base icon plus a small version-status badge chosen by getIcon, and an extra "new" marker
 * when the node is flagged new or unregistered. The mode decides where the badge goes: bottom-left
 * over the base, bottom-right over the base, or just to the right outside it. getIconWidth widens
 * the icon to leave room for an outside badge and for the marker. Status and flags are set through
 * setters and are read again on every paint.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.vc.VersionStatus;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * アプリケーションで使用する各ツリーノードのアイコン。
 */
public class VersionControlIcon implements Icon {

  private static final Icon ADDED      = IconConstants.getImageIcon("vcAdd.png");
  private static final Icon DELETED    = IconConstants.getImageIcon("vcDelete.png");
  private static final Icon MODIFIED   = IconConstants.getImageIcon("vcModified.png");
  private static final Icon UPDATED    = IconConstants.getImageIcon("vcUpdate.png");
  private static final Icon LOCKED     = IconConstants.getImageIcon("vcLock.png");
  private static final Icon UNVERSIONED= IconConstants.getImageIcon("vcUnversion.png");
  private static final Icon NORMAL     = IconConstants.getImageIcon("vcNormal.png");
  private static final Icon CONFLICTED = IconConstants.getImageIcon("vcConflict.png");
  private static final Icon IGNORED    = IconConstants.getImageIcon("vcIgnore.png");
  private static final Icon READONLY   = IconConstants.getImageIcon("vcReadonly.png");
  
  /**
   * Badge placement modes used by paintIcon and getIconWidth.
   */
  public static final int MODE_LEFT = 1;
  public static final int MODE_RIGHT = 2;
  public static final int MODE_RIGHT_OUT = 3;

  private static final Icon NEW_ICON = IconConstants.getImageIcon("unregistering8.png");
  
  private Icon _baseIcon;
  private VersionStatus _status;

  /**
   * Maps each status to one of the shared static icons, and REPLACED reuses the MODIFIED badge. A
   * null or unlisted status yields null, meaning no badge; LOCKED is never returned here and is
   * only substituted in paintIcon.
   */
  public static Icon getIcon( VersionStatus status) {
    if( status == null) return null;
    if( status == VersionStatus.NORMAL) {
      return NORMAL;
    }
    else if( status == VersionStatus.READONLY) {
      return READONLY;
    }
    else if( status == VersionStatus.ADDED) {
      return ADDED;
    }
    else if( status == VersionStatus.MODIFIED) {
      return MODIFIED;
    }
    else if( status == VersionStatus.DELETED) {
      return DELETED;
    }
    else if( status == VersionStatus.IGNORED) {
      return IGNORED;
    }
    else if( status == VersionStatus.CONFLICTED) {
      return CONFLICTED;
    }
    else if( status == VersionStatus.UNVERSIONED) {
      return UNVERSIONED;
    }
    else if( status == VersionStatus.UPDATED) {
      return UPDATED;
    }
    else if( status == VersionStatus.REPLACED) {
      return MODIFIED;
    }
    
    return null;
  }

  private boolean _bNew = false;
  private boolean _bLocked = false;
  /**
   * Registered defaults to true, so the new marker appears only after setNew(true) or
   * setRegistered(false).
   */
  private boolean _bRegistered = true;
  private int _mode;
  
  public VersionControlIcon(Icon baseIcon) {
    // Without an explicit mode the badge is drawn outside to the right.
    this(baseIcon, MODE_RIGHT_OUT);
  }

  public VersionControlIcon(Icon baseIcon, int mode) {
    _baseIcon = baseIcon;
    _mode = mode;
  }

  public Icon getBaseIcon() {
    return _baseIcon;
  }

  public void setBaseIcon(Icon icon) {
    _baseIcon = icon;
  }
  
  public boolean isNew() {
    return _bNew;
  }
  
  
  public void setNew( boolean bNew) {
    _bNew = bNew;
  }

  public boolean isRegistered() {
    return _bRegistered;
  }

  public void setRegistered(boolean registered) {
    _bRegistered = registered;
  }

  public boolean isLocked() {
    return _bLocked;
  }

  public void setLocked(boolean locked) {
    _bLocked = locked;
  }

  public VersionStatus getVersionStatus() {
    return _status;
  }

  public void setVersionStatus(VersionStatus vs) {
    _status = vs;
  }

  public int getIconHeight() {
      // Height is the base icon's alone; badges are bottom-aligned within it.
      return _baseIcon.getIconHeight();
  }

  public int getIconWidth() {
    int width = _baseIcon.getIconWidth();
    getIcon(_status);
    // Only the outside mode adds badge width, using ADDED's width as the slot. For example, with a
    // 16-pixel base and an 8-pixel badge the width is 24, plus NEW_ICON's width if the marker is
    // shown.
    if(_mode == MODE_RIGHT_OUT && _status != null) {
      width += ADDED.getIconWidth();
    }
    if(_bNew || !_bRegistered) {
      width += NEW_ICON.getIconWidth();
    }
    return width;
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    _baseIcon.paintIcon(c, g, x, y);
    Icon stIcon = getIcon( _status);
    if( stIcon != null) {
      // The lock badge replaces only the NORMAL badge, so a modified locked file still shows as
      // modified.
      if( stIcon == NORMAL && _bLocked) stIcon = LOCKED;
      int x2 = x;
      int y2 = y;
      switch( _mode) {
      case MODE_LEFT:
        // Bottom-aligns the badge, for example a 16-pixel-high base and an 8-pixel badge give y2 =
        // y + 8.
        y2 += getIconHeight() - stIcon.getIconHeight();
        break;
      case MODE_RIGHT:
        // Right-aligns the badge inside the base's width.
        x2 += _baseIcon.getIconWidth() - stIcon.getIconWidth();
        y2 += getIconHeight() - stIcon.getIconHeight();
        break;
      case MODE_RIGHT_OUT:
        // Starts the badge exactly where the base ends, in the space getIconWidth reserved.
        x2 += _baseIcon.getIconWidth();
        y2 += getIconHeight() - stIcon.getIconHeight();
        break;
      }
      stIcon.paintIcon(c, g, x2, y2);
    }
    if(_bNew || !_bRegistered) {
      // The marker is top-aligned and starts at the base's right edge.
      int x2 = x + _baseIcon.getIconWidth();
      // 3 is MODE_RIGHT_OUT's value, so the marker is pushed past the badge only when the badge
      // sits outside.
      if( stIcon != null && _mode == 3) {
        x2 += stIcon.getIconWidth();
      }
      NEW_ICON.paintIcon( c, g, x2, y);
    }
 }
}
