/*
 * Default hooks that always allow a TextDialog to OK or cancel.
 */
package com.pelvonia.gui.util;

public class OkCancelAdapter {
    public boolean canOk(TextDialog dlg) {
        return true;
    }
    public boolean canCancel(TextDialog dlg) {
        return true;
    }
}
