/*
 * Wraps one Swing input component as a wizard page action that fills it with a default value,
 * places it on a page and reads back its value. The default comes from an element's text or a
 * given string and is applied in init. When the element's useVelocity attribute is true, prepare
 * applies the default again after DefaultPageItem.processVelocity runs it with the flow info and
 * page items. getValue converts the component's state according to its type.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.specs.Util;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.jidesoft.swing.CheckBoxListWithSelectable;
import com.jidesoft.wizard.DefaultWizardPage;

import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Element;

class AddComponent 
	extends PageAction
	implements ValueHolder {
	protected JComponent _component;
	private String _keyword;
	private String _default;
	private boolean _bUseVelocity = false;

	public AddComponent(String keyword, JComponent component) {
		_keyword = keyword;
		_component = component;
	}

	public AddComponent(String keyword, JComponent component, Element el) {
		this(keyword, component);
		_default = DOMUtil.getChildText(el);
		// Only "true", ignoring case, turns Velocity processing on; any other or absent value
		// leaves it off.
		if(Boolean.valueOf(el.getAttribute("useVelocity")).booleanValue())
			_bUseVelocity = true;
	}

	public AddComponent(String keyword, JComponent component, String def) {
		this(keyword, component);
		_default = def;
	}

	public String getKeyword() {
		return _keyword;
	}

	public void init(RootContext rc) {
		doInit(_default);
	}

	public void prepare(ReplaceItem flowInfo, List<PageItem> list) {
		// Without Velocity the value set by init stays.
		if(!_bUseVelocity) return;
		
		doInit(DefaultPageItem.processVelocity(_default, flowInfo, list));
	}

	private void doInit(String value) {
		// A null default leaves the component as it is.
		if(value == null) return;
		if(_component instanceof JTextComponent)
			((JTextComponent)_component).setText(value);
		else if(_component instanceof JComboBox) {
			JComboBox combo = (JComboBox)_component;
			// An empty value keeps the combo's current items; otherwise Util.stringList splits the
			// value into the items that replace them.
			if(value.length() > 0) {
				List list = Util.stringList(value);
				combo.removeAllItems();
				for(int i=0; i<list.size(); i++)
					combo.addItem(list.get(i));
			}
		}
		else if(_component instanceof JCheckBox)
			((JCheckBox)_component).setText(value);
		else if(_component instanceof CheckBoxListWithSelectable) {
			CheckBoxListWithSelectable list = (CheckBoxListWithSelectable)_component;
			if(value.length() > 0)
				list.setListData(Util.stringList(value).toArray());
		}
	}
	
	public void execute(DefaultWizardPage page) {
		JComponent c = _component;
		// Text areas and check-box lists are wrapped in scroll panes before being added; a check
		// box takes the page's background instead.
		if(_component instanceof JTextArea)
			c = new JScrollPane(_component);
		
		if(_component instanceof JCheckBox)
			c.setBackground(page.getBackground());
		else if(_component instanceof CheckBoxListWithSelectable)
			c = new JScrollPane(_component);
		
		page.addComponent(c);
	}

	public Object getValue() {
		// JTextArea is a JTextComponent, so text areas also go through normalize; a component of
		// any other type yields null.
		if(_component instanceof JTextComponent)
			return normalize(((JTextComponent)_component).getText());
		else if(_component instanceof JComboBox)
			return ((JComboBox)_component).getSelectedItem();
		else if(_component instanceof JCheckBox)
			return Boolean.valueOf(((JCheckBox)_component).isSelected());
		else if(_component instanceof CheckBoxListWithSelectable)
			return Arrays.asList(((CheckBoxListWithSelectable)_component).getSelectedObjects());
		else
			return null;
	}

	// Escapes the text and writes every line break as "&#xd;" followed by a newline.
	private static String normalize(String s) {
		if(s == null || s.length() == 0)
			return s;

		// Escaping runs first so the inserted "&#xd;" is not escaped again.
		s = Util.escape(s, true);

		StringBuffer buf = new StringBuffer(s.length());
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			// CR LF counts as one break, so "a\r\nb", "a\rb" and "a\nb" all become "a&#xd;\nb".
			if(c == '\r') {
				if(i + 1 < s.length() && s.charAt(i + 1) == '\n')
					i++;
				buf.append("&#xd;\n");
			}
			else if(c == '\n') {
				buf.append("&#xd;\n");
			}			
			else {
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
