/*
 * Draws a file icon with version-control badges: a status overlay picked from a VersionStatus and
 * a separate badge for new or unregistered entries. The static getIcon maps a status to its
 * overlay image, and the instance methods use it both to size the composite and to paint it, so
 * width and painting have to agree. The layout mode decides whether the overlay sits inside the
 * base icon at its bottom-left or bottom-right, or outside to its right, which widens the icon.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.vc.VersionStatus;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class VersionControlIcon implements Icon {
    // -- VersionControl icons
    private static final Icon ADDED = IconConstants.getImageIcon("vcAdd.png");
    private static final Icon DELETED = IconConstants.getImageIcon("vcDelete.png");
    private static final Icon MODIFIED = IconConstants.getImageIcon("vcModified.png");
    private static final Icon UPDATED = IconConstants.getImageIcon("vcUpdate.png");
    private static final Icon LOCKED = IconConstants.getImageIcon("vcLock.png");
    private static final Icon UNVERSIONED = IconConstants.getImageIcon("vcUnversion.png");
    private static final Icon NORMAL = IconConstants.getImageIcon("vcNormal.png");
    private static final Icon CONFLICTED = IconConstants.getImageIcon("vcConflict.png");
    private static final Icon IGNORED = IconConstants.getImageIcon("vcIgnore.png");
    private static final Icon READONLY = IconConstants.getImageIcon("vcReadonly.png");

    public static final int MODE_LEFT = 1;
    public static final int MODE_RIGHT = 2;
    public static final int MODE_RIGHT_OUT = 3;

    /**
     * Returns null for a null status or any status not listed, and then no overlay is drawn;
     * REPLACED shares the modified image.
     */
    public static Icon getIcon(VersionStatus status) {
        if (status == null) return null;

        if (VersionStatus.NORMAL.equals(status)) {
            return NORMAL;
        } else if (VersionStatus.READONLY.equals(status)) {
            return READONLY;
        } else if (VersionStatus.ADDED.equals(status)) {
            return ADDED;
        } else if (VersionStatus.MODIFIED.equals(status)) {
            return MODIFIED;
        } else if (VersionStatus.DELETED.equals(status)) {
            return DELETED;
        } else if (VersionStatus.IGNORED.equals(status)) {
            return IGNORED;
        } else if (VersionStatus.CONFLICTED.equals(status)) {
            return CONFLICTED;
        } else if (VersionStatus.UNVERSIONED.equals(status)) {
            return UNVERSIONED;
        } else if (VersionStatus.UPDATED.equals(status)) {
            return UPDATED;
        } else if (VersionStatus.REPLACED.equals(status)) {
            return MODIFIED;
        }
        return null;
    }

    /**
     * Badge drawn at the top edge, right of the base icon and of any outside overlay, when the
     * entry is new or not registered.
     */
    private static final Icon NEW_ICON = IconConstants.getImageIcon("unregistering8.png");

    private Icon _baseIcon;
    private VersionStatus _status;

    private boolean _bNew = false;
    private boolean _bLocked = false;
    /**
     * Registered by default, so the badge appears only after setNew(true) or setRegistered(false).
     */
    private boolean _bRegistered = true;
    /**
     * One of the MODE_ constants; any other value leaves the overlay at the composite's top-left
     * corner, because the switch then moves nothing.
     */
    private int _mode;

    public VersionControlIcon(Icon baseIcon) {
    	// Places the overlay outside, to the right of the base icon, by default.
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

    public void setNew(boolean value) {
        _bNew = value;
    }

    public boolean isRegistered() {
        return _bRegistered;
    }
    public void setRegistered(boolean value) {
        _bRegistered = value;
    }

    public boolean isLocked() {
        return _bLocked;
    }

    public void setLocked(boolean value) {
        _bLocked = value;
    }

    public VersionStatus getVersionStatus() {
        return _status;
    }

    public void setVersionStatus(VersionStatus vs) {
        _status = vs;
    }

    @Override
    public int getIconHeight() {
        // Height is the base icon's alone, so overlays are aligned to the base icon's bottom edge.
        return _baseIcon.getIconHeight();
    }

    @Override
    public int getIconWidth() {
        int width = _baseIcon.getIconWidth();
        getIcon(_status);
        // Outside mode reserves the width of the added image whenever a status is set; the badge
        // adds its own width on top. With a base 16 wide and an 8-wide slot, a new file in outside
        // mode reports 24 plus the badge width.
        if (_mode == MODE_RIGHT_OUT && _status != null) {
            width += ADDED.getIconWidth();
        }
        if (_bNew || !_bRegistered) {
            width += NEW_ICON.getIconWidth();
        }
        return width;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        _baseIcon.paintIcon(c, g, x, y);

        Icon stIcon = getIcon(_status);
        if (stIcon != null) {
            // The lock image replaces only the normal overlay; a locked file in any other status
            // keeps its status image.
            if (stIcon == NORMAL && _bLocked) {
                stIcon = LOCKED;
            }
            int stX = x;
            int stY = y;
            switch (_mode) {
            case MODE_LEFT:
                stY += getIconHeight() - stIcon.getIconHeight();
                break;

            case MODE_RIGHT:
                // With a 16×16 base and an 8×8 overlay this gives x+8, y+8, so the overlay's
                // bottom-right corner meets the base's.
                stX += _baseIcon.getIconWidth() - stIcon.getIconWidth();
                stY += getIconHeight() - stIcon.getIconHeight();
                break;

            case MODE_RIGHT_OUT:
                stX += _baseIcon.getIconWidth();
                stY += getIconHeight() - stIcon.getIconHeight();
                break;
            }
            stIcon.paintIcon(c, g, stX, stY);
        }

        if (_bNew || !_bRegistered) {
            int newX = x + _baseIcon.getIconWidth();
            // Moves the badge past the overlay only when the overlay was drawn outside; in the
            // inside modes it sits right after the base icon.
            if (stIcon != null && _mode == MODE_RIGHT_OUT) {
                newX += stIcon.getIconWidth();
            }
            NEW_ICON.paintIcon(c, g, newX, y);
        }
    }

}
