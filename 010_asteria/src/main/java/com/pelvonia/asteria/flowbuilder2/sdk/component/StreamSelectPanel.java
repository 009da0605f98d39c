/*
 * Shows the stream type names as a checkbox list, all checked at first, with select-all and
 * clear-all buttons. It converts between the checked names and an int type mask. When a combo box
 * is linked, every change in the checked set rebuilds the combo's items from the checked names.
 */
package com.pelvonia.asteria.flowbuilder2.sdk.component;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.jidesoft.swing.CheckBoxListWithSelectable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class StreamSelectPanel extends JPanel
{
	private CheckBoxListWithSelectable _list;
	private JButton _btnSelectAll;
	private JButton _btnClearAll;

	private JComboBox _relatedCombo = null;
	
	public StreamSelectPanel(Color bc) {
		super(new BorderLayout());
		setBackground(bc);
		
		String[] items = StreamType.toStringArray(511);
		_list = new CheckBoxListWithSelectable(items);
		// The item listener is added only at the end of the constructor, so this first selectAll
		// never touches a combo.
		_list.selectAll();
		add(new JScrollPane(_list));
		
		
		JPanel pnlFoot = new JPanel();
		pnlFoot.setBackground(bc);
		_btnSelectAll = new JButton(UI.LABEL_SELECT_ALL);
		_btnSelectAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				_list.selectAll();
			}
		});
		_btnClearAll = new JButton(UI.LABEL_CLEAR_ALL);
		_btnClearAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				_list.selectNone();
			}
		});

		pnlFoot.add(_btnSelectAll);
		pnlFoot.add(_btnClearAll);
		add(pnlFoot, BorderLayout.SOUTH);
		
		_list.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e)
			{
				updateComboBox();
			}
		});
	}
	
	/**
	 * ORs strToType of each checked name. For names mapping to 1 and 4 the result is 5; with no
	 * names checked it is 0.
	 */
	public int getSelectedType() {
		int ret = 0;
		Object[] types = _list.getSelectedObjects();
		if(types != null && types.length > 0) {
			for(int i=0; i<types.length; i++) {
				String s = (String)types[i];
				ret |= StreamType.strToType(s);
			}
		}
		return ret;
	}
	
	public void setSelectedType(int n) {
		// Clearing first makes the list hold exactly the names for n, instead of adding them to
		// the old selection.
		_list.selectNone();
		String[] types = StreamType.toStringArray(n);
		_list.setSelectedObjects(types);
	}
	
	public void setEditable(boolean b) {
		_list.setEnabled(b);
		_btnSelectAll.setEnabled(b);
		_btnClearAll.setEnabled(b);
	}
	
	
	
	/**
	 * Rebuilds the combo from the checked names in list order and restores the old choice if it is
	 * still among them. Otherwise the default combo model selects the first item added, or nothing
	 * when no names are checked.
	 */
	private void updateComboBox() {
		if(_relatedCombo == null) return;
		
		String s = (String)_relatedCombo.getSelectedItem();
		boolean bExists = false;	// restore the previous selection if it is still listed
		
		_relatedCombo.removeAllItems();
		Object[] types = _list.getSelectedObjects();
		
		if(types != null && types.length > 0) {
			for(int i=0; i<types.length; i++) {
				_relatedCombo.addItem(types[i]);
				if(s != null && s.equals(types[i])) {
					bExists = true;
				}
			}
		}
		
		if(bExists) {
			_relatedCombo.setSelectedItem(s);
		}
	}
	
	public JComboBox getRelatedComboBox() {
		return _relatedCombo;
	}
	
	public void setRelatedComboBox(JComboBox c) {
		_relatedCombo = c;
	}
	
}
