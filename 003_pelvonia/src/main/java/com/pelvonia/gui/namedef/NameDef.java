/*
 * Describes one named entry with optional display name and description plus editable and selected
 * flags. Only the name gives the entry its identity: equality and hash use nothing else, so two
 * entries with the same name but different labels or flags are equal. The table shows the display
 * name, which falls back to the name, and the table's clicks flip the selected flag in place.
 */
package com.pelvonia.gui.namedef;

public class NameDef implements Cloneable {
	private String _name;
	private String _desc = null;
	private String _displayName = null;
	private boolean _bEditable = true;
	private boolean _bSelected = false;
	
	public NameDef(String name) {
		_name = name;
	}
	
	public String getName() {
		return _name;
	}
	
	public String getDisplayName() {
		// A null display name means the raw name is shown, so clearing it with
		// setDisplayName(null) restores the default.
		return _displayName == null ? _name : _displayName;
	}
	
	public void setDisplayName(String s) {
		_displayName = s;
	}
	
	public String getDescription() {
		return _desc;
	}
	
	public void setDescription(String s) {
		_desc = s;
	}
	
	public boolean isEditable() {
		return _bEditable;
	}
	
	public void setEditable(boolean b) {
		_bEditable = b;
	}
	
	public boolean isSelected() {
		return _bSelected;
	}
	
	public void setSelected(boolean b) {
		_bSelected = b;
	}
   
   public int hashCode() {
   	return _name.hashCode();
   }

   public boolean equals(Object o) {
   	if (o == this) return true;
   	if (o instanceof NameDef) {
   		NameDef nd = (NameDef)o;
   		return _name.equals(nd._name);
   	}
   	return false;
   }
   
   public String toString() {
   	return getDisplayName();
   }
   
   /**
    * Object.clone makes a field-by-field copy, so the clone starts with the same name, labels and
    * flags but toggling its flags leaves the original alone.
    */
   public Object clone() {
   	try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Unreachable in practice because the class implements Cloneable.
			throw new IllegalStateException();
		}
   }
}
