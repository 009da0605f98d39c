/*
 * Holds one quick icon action: its icon, drawing color, action type and display name.
 */
package com.pelvonia.asteria.flowbuilder2.quickicon;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.component.Component;

import java.awt.Color;

import javax.swing.Icon;

public class QuickIconItem 
{
	///////////////////////////////////////
	// FIELDS
	///////////////////////////////////////	
	private Icon _icon;
	private Color _color;
	private QuickIcon.ActionType _actionType;
	/**
	 * The constructor always replaces this default with its name argument, which may be null.
	 */
	private String _name = "Item";
	
	///////////////////////////////////////
	// CONSTRUCTOR
	///////////////////////////////////////	
	public QuickIconItem( Icon icon, QuickIcon.ActionType actionType, String name, Color color ) 
	{
		_icon = icon;
		_actionType = actionType;
		_name = name;
		_color = color;
	}
	
	///////////////////////////////////////
	// GETTER/SETTER
	///////////////////////////////////////	
	public Icon getIcon() 
	{
		return _icon;
	}
	
	public void setIcon(Icon icon)
	{
		_icon = icon;
	}
	
	public Color getColor() 
	{
		return _color;
	}
	
	public void setColor(Color color)
	{
		_color = color;
	}
	
	public QuickIcon.ActionType getActionType() 
	{
		return _actionType;
	}
	////////////////////////
	// METHODS
	////////////////////////
	public BaseObject getToolTipObject()
	{
		// Each call builds a new Component, passing null to its constructor, and names it after
		// this item, so the name can be returned as a BaseObject.
		Component obj = new com.pelvonia.asteria.flowbuilder2.component.Component(null);
		obj.setName( _name );
		return obj;
	}
}
