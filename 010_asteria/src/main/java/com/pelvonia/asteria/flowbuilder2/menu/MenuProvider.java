/*
 * Registers menu entries by name, each either a ready JMenuItem or a Swing Action, and hands them
 * back as menu items or actions. Registering also wires the value into the application: an
 * ApplicationListener joins the application's listeners, and a TreeSelectionListener is attached
 * to the tree pane when the application is a DesignerApp. A second registration under one name
 * throws IllegalStateException, after the map already holds the new value.
 */
package com.pelvonia.asteria.flowbuilder2.menu;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.swing.menu.JCheckBoxMenuItemEx;
import com.pelvonia.swing.menu.NamedMenuProvider;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class MenuProvider implements NamedMenuProvider
{
    private Map _map = new HashMap();
    private Application _app;
    
    public MenuProvider(Application app)
    {
		_app = app;
    }
    
	/**
	 * A stored JMenuItem comes back as the same instance, while an Action yields a new item on
	 * every call, chosen by its MenuItem value: CheckBox or Radio pick those types, and anything
	 * else, including no value, gives a plain JMenuItem; a non-String value throws
	 * ClassCastException.
	 */
	public JMenuItem getMenuItem(String name)
	{
		Object o = _map.get(name);
		
		if (o instanceof JMenuItem)
		{  
			return (JMenuItem)o;
		}
		else if (o instanceof Action)
		{
			Action action = (Action)o;
			String menuType = (String)action.getValue("MenuItem");
			if ("CheckBox".equals(menuType))
			{
				return new JCheckBoxMenuItemEx(action);
			}
			else if ("Radio".equals(menuType))
			{
				return new JRadioButtonMenuItem(action);
			}
			else
			{
				return new JMenuItem((Action)o);
			}
		}
		else
		{ 
			return null;
		}
	}
	
	/**
	 * A name registered with a JMenuItem returns null here, the same as an unknown name.
	 */
	public javax.swing.Action getAction(String name)
	{
		Object o = _map.get(name);
		
		if (o instanceof Action)
		{
			return (Action)o;
		}
		else
		{
			return null;
		}
	}
	
	public void addMenuItem(String name, javax.swing.Action action)
	{
		add(name, action);
	}
	
	public void addMenuItem(String name, JMenuItem item)
	{
		add(name, item);
	}
	
	private void add(String name, Object value)
	{
        if (value instanceof ApplicationListener)
        {
            _app.addApplicationListener((ApplicationListener)value);
        }
        
        if (value instanceof javax.swing.event.TreeSelectionListener &&
            _app instanceof com.pelvonia.asteria.flowbuilder2.app.DesignerApp)
        {
            ((com.pelvonia.asteria.flowbuilder2.app.DesignerApp)_app).getTreePane().addTreeSelectionListener((javax.swing.event.TreeSelectionListener)value);
        }
        
		Object rep = _map.put(name, value);
		if (rep != null)
		{
			throw new IllegalStateException();
		}
		
	}
	
}
