/*
 * Map-backed provider that wraps the registered Action in a new JMenuItem on each lookup.
 */
package com.pelvonia.swing.menu;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JMenuItem;

public class NamedMenuProviderImpl implements NamedMenuProvider {

    private Map _map = new HashMap();

    public JMenuItem getMenuItem(String id) {
        Action a = getAction(id);
        return a == null ? null : new JMenuItem(a);
    }

    public Action getAction(String id) {
        return (Action) _map.get(id);
    }

    public void addMenuItem(String id, Action a) {
        // Registering an id a second time throws IllegalStateException, after put has already
        // replaced the stored Action.
        Object rep = _map.put(id, a);
        if (rep != null) {
            throw new IllegalStateException();
        }
    }
}
