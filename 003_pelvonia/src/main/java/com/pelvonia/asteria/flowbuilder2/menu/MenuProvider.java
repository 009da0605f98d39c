/*
 * Stores menu entries by name, each either a ready JMenuItem or an Action, and hands them out as
 * menu items or actions. Registering an item that is also an ApplicationListener, or a
 * TreeSelectionListener when the application is a DesignerApp, hooks it into the application
 * before it is stored.
 */
package com.pelvonia.asteria.flowbuilder2.menu;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.swing.menu.JCheckBoxMenuItemEx;
import com.pelvonia.swing.menu.NamedMenuProvider;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.TreeSelectionListener;

public class MenuProvider implements NamedMenuProvider {

	private Map _map = new HashMap();
	private Application _app;
	
	public MenuProvider(Application app) {
		_app = app;
	}
	
	@Override
	public JMenuItem getMenuItem(String name) {
		// A stored JMenuItem is returned as the same instance on every call. An Action yields a
		// new item on each call, a check box or radio item when its "MenuItem" value says so.
		// Unknown names give null.
		Object value = _map.get(name);
		if (value instanceof JMenuItem) {
			return (JMenuItem) value;
		}
		if (value instanceof Action) {
			Action action = (Action) value;
			String menuType = (String) action.getValue("MenuItem");
			if ("CheckBox".equals(menuType)) {
				return new JCheckBoxMenuItemEx(action);
			}
			if ("Radio".equals(menuType)) {
				return new JRadioButtonMenuItem(action);
			}
			return new JMenuItem((Action) value);
		}
		return null;
	}

	@Override
	public Action getAction(String name) {
		Object value = _map.get(name);
		return (value instanceof Action) ? (Action) value : null;
	}
	
	public void addMenuItem(String name, Action action) {
		add(name, action);
	}
	
	public void addMenuItem(String name, JMenuItem menuItem) {
		add(name, menuItem);
	}

	private void add(String name, Object item) {
		if (item instanceof ApplicationListener) {
			_app.addApplicationListener((ApplicationListener) item);
		}
		if (item instanceof TreeSelectionListener && _app instanceof DesignerApp) {
			((DesignerApp)_app).getTreePane().addTreeSelectionListener((TreeSelectionListener) item);
		}
		
		// A repeated name throws, but only after the new item has replaced the old one and its
		// listeners have been added.
		Object rep = _map.put(name, item);
		if (rep != null) {
			throw new IllegalStateException();
		}
	}
}
