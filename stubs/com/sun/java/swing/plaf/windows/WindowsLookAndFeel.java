/*
 * Stand-in for the JDK's Windows look and feel, which JDKs for other systems do not have. jide-oss
 * 2.4.8 asks whether this look and feel is in use before it paints a StyledLabel (the SQL builder's
 * table columns), and without the class the painting fails. Like the real one away from Windows,
 * it cannot be set, so it is never in use.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicLookAndFeel;

public class WindowsLookAndFeel extends BasicLookAndFeel {
    public String getName() { return "Windows"; }
    public String getID() { return "Windows"; }
    public String getDescription() { return "Windows look and feel"; }
    public boolean isNativeLookAndFeel() { return false; }
    public boolean isSupportedLookAndFeel() { return false; }
}
