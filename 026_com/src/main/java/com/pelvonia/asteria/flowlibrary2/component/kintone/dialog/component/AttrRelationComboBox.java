/*
 * Fixed-size drop-down offering "and" and "or" for the relation between conditions. It reports the
 * chosen word through ADComponent, so the table renderer can draw it as plain text.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.component;

import com.pelvonia.asteria.util.StringUtil;

import java.awt.Dimension;

import javax.swing.JComboBox;

public class AttrRelationComboBox extends JComboBox<String> implements ADComponent  {
	private static final long serialVersionUID = 279215798950814029L;
	private static final String[] RELATION_ITEMS = {"and", "or"};
	private static final int COMPONENT_WIDTH  = 70;
	private static final int COMPONENT_HEIGHT = 20;
	
	public AttrRelationComboBox(String attrValue) {
		super(RELATION_ITEMS);
		setPreferredSize(new Dimension(COMPONENT_WIDTH, COMPONENT_HEIGHT));
		setMaximumSize(new Dimension(COMPONENT_WIDTH, COMPONENT_HEIGHT));
		// A null or empty attribute value selects the first item, "and".
		if (StringUtil.isEmpty(attrValue)) {
			setSelectedIndex(0);
		}
		else {
			setSelectedItem(attrValue);
		}
	}

	@Override
	public String getValue() {
		return (String)getSelectedItem();
	}
}
