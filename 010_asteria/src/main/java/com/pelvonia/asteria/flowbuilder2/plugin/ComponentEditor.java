/*
 * Base for component-editing plugins. Setup reads an optional menu caption and mnemonic, menuPopup
 * adds a matching action to the popup menu, and a double click calls doAction. The action's
 * enabled state and doAction's flag both come from whether the base holder is editable.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.gui.util.MetaData;

import java.awt.event.KeyEvent;

import javax.swing.Action;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class ComponentEditor extends BaseObjectAdapter implements MetaData {
	private static final Object DEFAULT_KEY = EditProperty.class;

	private static final String A_MENUITEM = "menuItem";
	private static final String A_MNEMONIC = "mnemonic";
	
	private String _menuItem = null;
	private int _mnemonic = 0;
	
	private static boolean isTarget(Node node, String name) {
		return (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName()));
	}
	
	/**
	 * The mnemonic is read only when menuItem is present. A name such as "E" is resolved by
	 * reflection to KeyEvent.VK_E, and an unknown name leaves 0.
	 */
	public void setup(Element el) {
		if (el.getAttributeNode(A_MENUITEM) != null) {
			_menuItem = el.getAttribute(A_MENUITEM);
			if (el.getAttributeNode(A_MNEMONIC) != null) {
				String m = el.getAttribute(A_MNEMONIC);
				try {
					// KeyEvent の VK_ 定数名から値を引く
					_mnemonic = KeyEvent.class.getField("VK_" + m).getInt(KeyEvent.class);
				} catch (NoSuchFieldException e) {
				} catch (IllegalAccessException e) {
				}
			}
		}
	}
	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public void menuPopup(BaseObjectMenuEvent e) {
		if (_menuItem != null) {
			String caption = _menuItem;
			Action a = getDoubleClickAction(e, _menuItem, _mnemonic);
			// A mnemonic of 0 means none was configured, so no key is set.
			if (_mnemonic != 0) a.putValue(Action.MNEMONIC_KEY, new Integer(_mnemonic));
			a.setEnabled(e.isBaseHolderEditable());
			e.addAction(a);
		}
	}

	public void onDoubleClick(BaseObjectUndoableEvent e) {
		doAction(e, e.isBaseHolderEditable());
	}
	
	/**
	 * editable tells the subclass whether the base holder allows changes.
	 */
	protected abstract void doAction(BaseObjectUndoableEvent e, boolean editable);
	
}
