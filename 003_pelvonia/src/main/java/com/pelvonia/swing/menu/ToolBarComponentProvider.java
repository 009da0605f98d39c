/*
 * Lets an Action supply its own toolbar component in place of a button.
 */
package com.pelvonia.swing.menu;

import java.awt.Component;

public interface ToolBarComponentProvider {
    public Component getComponent();
}
