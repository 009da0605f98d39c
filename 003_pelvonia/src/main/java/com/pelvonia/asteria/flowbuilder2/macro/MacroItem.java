/*
 * One node of the macro tree, holding a name, optional children, an icon and two flags that change
 * how the name is rendered. getName is what both MacroCodeComplete's matching and MacroTree's path
 * text see, so the flags shape typed completion and dragged or inserted text alike.
 */
package com.pelvonia.asteria.flowbuilder2.macro;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.swing.tree.NodeIconProvider;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class MacroItem extends NameDef implements NodeIconProvider{

	private static final Icon MACRO_ICON = IconConstants.getImageIcon("macro.png");
	
	/**
	 * Created lazily by the first addItem; stays null for a node that never gets children.
	 */
	private List _list = null;
	/**
	 * When set, getName ends with ".", so callers treat the name as already carrying its
	 * separator.
	 */
	private boolean _bDot = false;
	private Icon _icon = null;
	/**
	 * When set, names that are not plain identifiers render as get("name").
	 */
	private boolean _bGet = false;
	
	public MacroItem(String name){
		super(name);
	}

	/**
	 * Example: with both flags set, "my var" renders as get("my var"). and "abc" renders as abc.
	 */
	public String getName(){
		String ret = super.getName();
		if(_bGet && checkGet(ret))
			ret = "get(\"" + ret + "\")";
			
		if(_bDot){
			ret += ".";
		}
		return ret;
	}

	public void addItem(MacroItem item){
		if(_list == null)
			_list = new ArrayList();
		_list.add(item);
	}

	public boolean hasItem(){
		return (_list != null && _list.size() > 0);
	}
	
	public MacroItem[] getItems(){
		if(_list == null)
			return null;
		MacroItem[] ret = new MacroItem[_list.size()];
		return (MacroItem[])_list.toArray(ret);
	}
	
	/**
	 * Compares against each child's rendered getName, so the lookup name must include any get(...)
	 * wrapping or trailing dot.
	 */
	public MacroItem getChild(String name){
		if(_list == null)
			return null;
		for(int i=0;i<_list.size();i++){
			MacroItem item = (MacroItem)_list.get(i);
			if(item.getName().equals(name))
				return item;
		}
		return null;
	}
	
	public boolean isDotContains(){
		return _bDot;
	}
	
	public void setDotContains(boolean b){
		_bDot = b;
	}
	
	public Icon getIcon(){
		return _icon;
	}
	
	public void setIcon(Icon icon){
		_icon = icon;
	}
	
	public String getTooltip(){
		return getDescription();
	}
	
	public void setTooltip(String s){
		setDescription(s);
	}

	/**
	 * True when the name needs quoting: it does not start with an ASCII letter, or it later holds
	 * anything other than letters, digits, '-' or '_'. Null or empty names are not quoted.
	 * Example: "a-1" passes, while "1a" and "a.b" need quoting.
	 */
	private boolean checkGet(String s){
		if(s == null || s.length() == 0)
			return false;
		char c = s.charAt(0);
		if(!isAlpha(c))
			return true;
			
		for(int i=1;i<s.length();i++){
			c = s.charAt(i);
			if(!isValidChar(c))
				return true;
		}
		return false;
	}
	
	private static boolean isAlpha(char c){
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}
	
	private static boolean isValidChar(char c){
		return isAlpha(c) || (c >= '0' && c <= '9') || (c == '-' || c == '_');
	}
	
	public boolean isGetMethod(){
		return _bGet;
	}
	
	public void setGetMethod(boolean b){
		_bGet = b;
	}

	/**
	 * Leaves have no default icon, whereas open and closed nodes fall back to the macro icon.
	 */
	public Icon getLeafIcon() {
		return _icon;
	}

	public Icon getOpenIcon() {
		return (_icon != null ? _icon : MACRO_ICON);
	}

	public Icon getClosedIcon() {
		return (_icon != null ? _icon : MACRO_ICON);
	}

}
