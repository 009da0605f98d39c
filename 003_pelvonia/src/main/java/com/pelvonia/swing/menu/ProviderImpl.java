/*
 * Mutable map of Actions by id that serves both provider interfaces. getMenuItem wraps the Action
 * in a new JMenuItem on each call, or returns null when the id is absent.
 */
package com.pelvonia.swing.menu;

import java.util.HashMap;

import javax.swing.Action;
import javax.swing.JMenuItem;

public class ProviderImpl implements NamedActionProvider, NamedMenuProvider {

    private HashMap _map = new HashMap();

    public Action getAction(String id) {
        return (Action) _map.get(id);
    }

    public JMenuItem getMenuItem(String id) {
        Action action = getAction(id);
        if (action == null) {
            return null;
        }
        return new JMenuItem(action);
    }

    /**
     * An existing id is replaced without error.
     */
    public void add(String id, Action action) {
        _map.put(id, action);
    }

    public void remove(String id) {
        _map.remove(id);
    }

    public void clear() {
        _map.clear();
    }
}
