package com.pelvonia.swing.menu;

/**
 * ActionConstants
 */
public class ActionConstants {
	//-- Properties
	public static final String PROP_SELECTED = "Selected"; // Boolean value
	/**
	 * Action value keys. Selected holds a Boolean read by the button classes.
	 */
	public static final String PROP_MENUITEM = "MenuItem"; // MenuItem Type

	//-- MenuItem Types
	public static final String MENU_CHECKBOX = "CheckBox";
	public static final String MENU_RADIO = "Radio";
}
