/*
 * Lets a double-click or a popup menu item on a flow object jump to one of its properties in the
 * designer's inspector. The target is either a fixed property name or, in switch mode, a property
 * chosen by the current value of another property through Case and Default entries read in setup.
 * For flow properties that use them, the double-click opens the mapping editor or runs the macro.
 * Otherwise it starts editing the value cell and clicks the editor if it is a button editor.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.inspector.InspectorPane;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.inspector.Inspector;
import com.pelvonia.gui.property.inspector.InspectorTableModel;
import com.pelvonia.gui.util.MetaData;
import com.pelvonia.swing.table.ButtonCellEditor;
import com.pelvonia.swing.table.ButtonTextCellEditor;

import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.table.TableCellEditor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EditProperty extends BaseObjectAdapter implements MetaData
{
	/**
	 * The class object serves as the default key; no String value read from a property can equal
	 * it, so it never collides with a Case value.
	 */
	private static final Object DEFAULT_KEY = EditProperty.class;

	private static final String A_MENUITEM = "menuItem";
	private static final String A_MNEMONIC = "mnemonic";
	private static final String A_PROPERTY = "property";
	private static final String A_SWITCH = "switch";
	private static final String A_VALUE = "value";
	private static final String E_CASE = "Case";
	private static final String E_DEFAULT = "Default";
	
	private String _property = null;
	private String _switch = null;
	/**
	 * Maps each Case value to a property name, plus DEFAULT_KEY for the Default entry; it stays
	 * null unless the switch attribute is present.
	 */
	private Map _switchMap = null;
	private String _menuItem = null;
	private int _mnemonic = 0;
	private String _accelerator = null;

	private static boolean isTarget(Node node, String name)
	{
		return (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName()));
	}
	
	/* (non-Javadoc)
	 * @see com.pelvonia.gui.util.MetaData#setup(org.w3c.dom.Element)
	 */
	public void setup(Element el)
	{
		// A property attribute takes precedence; switch mode and its Case and Default children are
		// read only when that attribute is absent.
		if(el.getAttributeNode(A_PROPERTY) != null)
		{
			_property = el.getAttribute(A_PROPERTY);
		}
		else if(el.getAttributeNode(A_SWITCH) != null)
		{
			_switch = el.getAttribute(A_SWITCH);
			_switchMap = new HashMap();
	
			Node node = el.getFirstChild();
			
			while(node != null)
			{
				if(isTarget(node, E_CASE))
				{
					processCase((Element)node);
				}
				else if(isTarget(node, E_DEFAULT))
				{
					processDefault((Element)node);
				}
	
				node = node.getNextSibling();
			}
		}

		if(el.getAttributeNode(A_MENUITEM) != null)
		{
			_menuItem = el.getAttribute(A_MENUITEM);

			if(el.getAttributeNode(A_MNEMONIC) != null)
			{
				String m = el.getAttribute(A_MNEMONIC);
				
				try
				{
					// The mnemonic letter is looked up as a KeyEvent constant, so "E" yields VK_E;
					// an unknown name leaves 0, which means no mnemonic.
					_mnemonic = ((Integer)KeyEvent.class.getField("VK_" + m).getInt(KeyEvent.class)).intValue();
				}
				catch(NoSuchFieldException e)
				{
				}
				catch(IllegalAccessException e)
				{
				}
			}
		}
	}
	
	private void processCase(Element el)
	{
		String value = el.getAttribute(A_VALUE);
		String prop = el.getAttribute(A_PROPERTY);
		
		// An empty value maps the empty string, which matches a switch property whose value is
		// null, because getTargetProperty turns null into "".
		if(value.length() == 0)
		{
			_switchMap.put(value, prop);
		}
		else
		{
			final String delim = "\r\n";
			String s;
			// A value may list several entries, one per line; each non-empty line maps to the same
			// property, and a later Case overrides an earlier one for the same entry.
			StringTokenizer st = new StringTokenizer(value, delim);
			
			while(st.hasMoreTokens() == true)
			{
				s = st.nextToken();
			
				if(s != null && s.length() > 0)
				{
					_switchMap.put(s, prop);
				}
			}
		}
	}
	
	private void processDefault(Element el)
	{
		String prop = el.getAttribute(A_PROPERTY);
		_switchMap.put(DEFAULT_KEY, prop);
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	
	public void menuPopup(BaseObjectMenuEvent e)
	{
		if(_menuItem != null)
		{
			String caption = _menuItem;
			
			if(_mnemonic != 0)
			{
				// KeyEvent codes for letters and digits equal their characters, so a mnemonic of E
				// gives a caption such as "Edit(E)".
				caption += "(" + (char)_mnemonic + ")";
			}
			
			Action action = getDoubleClickAction(e, caption);
			
			if(_mnemonic != 0)
			{
				action.putValue(Action.MNEMONIC_KEY, new Integer(_mnemonic));
			}
			
			// The item is still added when the holder is not editable, only disabled.
			action.setEnabled(e.isBaseHolderEditable());
			e.addAction(action);
		}
	}
	
	public void onDoubleClick(BaseObjectUndoableEvent e)
	{
		if(!e.isBaseHolderEditable()) return;
		doDoubleClick(e.getBaseHolder(), e.getBaseObject());
	}
	
	protected Property getTargetProperty(BaseObject obj)
	{
		if(_property != null)
		{
			return obj.getProperty(_property);
		}
		else if(_switch != null)
		{
			Property prop = obj.getProperty(_switch);
			
			if(prop == null) return null;

			String value = prop.getValueAsString();
			if(value == null) value = "";
			// Example: with Case entries "A" and "B" and a Default, a switch value "C" falls back
			// to the Default property; without a Default the result is null and the double-click
			// does nothing.
			String target = (String)_switchMap.get(value);

			if(target == null)
			{
				target = (String)_switchMap.get(DEFAULT_KEY);
			}
			
			if(target != null)
			{
				return obj.getProperty(target);
			}
		}
		
		return null;
	}
	
	protected void doDoubleClick(BaseHolder holder, BaseObject obj)
	{
		Property prop = getTargetProperty(obj);
		if(prop == null) return; // no property
		
		Application app = Application.getInstance();
		if(!(app instanceof DesignerApp)) return;

		InspectorPane inspectorPane = ((DesignerApp)app).getInspectorPane();
		// Acts only when the inspector currently shows this object, since the row is looked up in
		// its table model.
		if(inspectorPane.getPropertyEditable() != obj) return;
				
		Inspector inspector = inspectorPane.getInspector();
		
		int row = ((InspectorTableModel)inspector.getModel()).indexOf(prop);
		if(row == -1) return;

		inspectorPane.stopEditing();
		inspectorPane.setSelectedIndex(0);
		
		// Mapping properties open the mapping editor,
		// macro properties run their macro.
		if(prop instanceof FlowProperty)
		{
			FlowProperty fp = (FlowProperty)prop;
			
			if(fp.isMapping())
			{
				inspectorPane.processMapping(fp);
				return;
			}
			else if(fp.isEnableMacro() && fp.getMacro() != null && fp.getMacro().length() > 0)
			{
				boolean bEditable = inspector.isEditable() && !obj.isReadOnly();
				inspectorPane.processMacro(fp, bEditable);
				return;
			}
		}

		// column 1 holds the property value
		if(!inspector.editCellAt(row, 1)) return;
		
		TableCellEditor editor = inspector.getCellEditor();

		if(editor != null)
		{
			// The cached editor is unwrapped before the type checks so that button editors are
			// recognized.
			editor = EditorCache.getNakedEditor(editor);
			
			if(editor instanceof ButtonTextCellEditor)
			{
				((ButtonTextCellEditor)editor).doClick();
			}
			else if(editor instanceof ButtonCellEditor)
			{
				((ButtonCellEditor)editor).doClick();
			}
		}		
	}
}
