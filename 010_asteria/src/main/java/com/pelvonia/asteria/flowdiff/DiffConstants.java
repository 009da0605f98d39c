/*
 * Reads the four diff highlight colors from the UI profile once, when the class is first
 * initialized, so later profile changes do not reach these constants.
 */
package com.pelvonia.asteria.flowdiff;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;

import java.awt.Color;

public class DiffConstants {
    public static final Color COLOR_ADD;
    public static final Color COLOR_DELETE;
    public static final Color COLOR_CHANGE;
    public static final Color COLOR_NO_CHANGE;

    static {
        final UserProfile profile = UIProfile.getInstance();
        // Each color comes from a Diff.*.color profile string, with green, red, blue and black
        // passed to ParserUtil.strToColor as the respective defaults.
        COLOR_ADD = ParserUtil.strToColor(
            profile.getString("Diff.add.color"),
            Color.GREEN);
        COLOR_DELETE = ParserUtil.strToColor(
            profile.getString("Diff.delete.color"),
            Color.RED);
        COLOR_CHANGE = ParserUtil.strToColor(
            profile.getString("Diff.change.color"),
            Color.BLUE);
        COLOR_NO_CHANGE = ParserUtil.strToColor(
            profile.getString("Diff.noChange.color"),
            Color.BLACK);
    }
}
