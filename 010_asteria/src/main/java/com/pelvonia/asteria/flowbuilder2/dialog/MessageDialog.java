/*
 * Formats numbered builder messages and shows them as error, warning, plain or confirmation
 * dialogs. Each kind has overloads taking zero to three format arguments. The shorter overloads
 * pad the missing arguments with null and delegate to the four-argument form. That form gets the
 * text from the BuilderInfo singleton and passes the resulting string to the inherited
 * String-based method of the same kind.
 */
package com.pelvonia.asteria.flowbuilder2.dialog;

import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;

/**
 * This class has the same simple name as its superclass. The unqualified String-argument calls
 * below therefore go to the inherited static methods, not back into these int-numbered overloads.
 */
public class MessageDialog extends com.pelvonia.asteria.gui.dialog.MessageDialog {
    public static void showError(int messageNo) {
        showError(messageNo, null, null, null);
    }

    public static void showError(int messageNo, Object arg1) {
        showError(messageNo, arg1, null, null);
    }

    public static void showError(int messageNo, Object arg1, Object arg2) {
        showError(messageNo, arg1, arg2, null);
    }

    /**
     * All argument padding ends here: the message number selects the format text and the three
     * arguments fill it.
     */
    public static void showError(int messageNo, Object arg1, Object arg2, Object arg3) {
        String msg = BuilderInfo.getInstance().getFormatString(messageNo, arg1, arg2, arg3);
        showError(msg);
    }

    public static void showWarning(int messageNo) {
        showWarning(messageNo, null, null, null);
    }

    public static void showWarning(int messageNo, Object arg1) {
        showWarning(messageNo, arg1, null, null);
    }

    public static void showWarning(int messageNo, Object arg1, Object arg2) {
        showWarning(messageNo, arg1, arg2, null);
    }

    public static void showWarning(int messageNo, Object arg1, Object arg2, Object arg3) {
        String msg = BuilderInfo.getInstance().getFormatString(messageNo, arg1, arg2, arg3);
        showWarning(msg);
    }

    public static void showMessage(int messageNo) {
        showMessage(messageNo, null, null, null);
    }

    public static void showMessage(int messageNo, Object arg1) {
        showMessage(messageNo, arg1, null, null);
    }

    public static void showMessage(int messageNo, Object arg1, Object arg2) {
        showMessage(messageNo, arg1, arg2, null);
    }

    public static void showMessage(int messageNo, Object arg1, Object arg2, Object arg3) {
        String msg = BuilderInfo.getInstance().getFormatString(messageNo, arg1, arg2, arg3);
        showMessage(msg);
    }

    public static int showConfirm(int messageNo, int options) {
        return showConfirm(messageNo, null, null, null, options);
    }

    public static int showConfirm(int messageNo, Object arg1, int options) {
        return showConfirm(messageNo, arg1, null, null, options);
    }

    public static int showConfirm(int messageNo, Object arg1, Object arg2, int options) {
        return showConfirm(messageNo, arg1, arg2, null, options);
    }

    /**
     * The options value is passed through unchanged, and the caller gets back whatever choice code
     * the inherited confirmation dialog returns.
     */
    public static int showConfirm(int messageNo, Object arg1, Object arg2, Object arg3, int options) {
        String msg = BuilderInfo.getInstance().getFormatString(messageNo, arg1, arg2, arg3);
        return showConfirm(msg, options);
    }
}
