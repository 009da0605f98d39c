/*
 * Looks up a Swing Action by string id.
 */
package com.pelvonia.swing.menu;

import javax.swing.Action;

public interface NamedActionProvider {
    public Action getAction(String id);
}
