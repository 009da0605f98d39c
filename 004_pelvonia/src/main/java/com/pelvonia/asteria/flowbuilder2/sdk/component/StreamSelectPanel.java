/*
 * Shows a Swing checkbox list of stream type names, letting the user pick a set of stream types
 * that is read or written as an int of OR-ed StreamType flags. Select-all and clear-all buttons
 * drive the list. Each reported check change refills an optional linked combo box with the checked
 * names, so a default can only be picked among the chosen types.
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

public class StreamSelectPanel extends JPanel {
	private CheckBoxListWithSelectable _list;
	private JButton _btnSelectAll;
	private JButton _btnClearAll;
	
	private JComboBox _relatedCombo = null;
	
	public StreamSelectPanel(Color background) {
		super(new BorderLayout());
		
		setBackground(background);
		
		// Lists the names for all stream bits and starts with every one checked, so a new panel
		// reports the full set.
		_list = new CheckBoxListWithSelectable(StreamType.toStringArray(1023));
		_list.selectAll();
		
		add(new JScrollPane(_list));
		
		JPanel pnlFoot = new JPanel();
		pnlFoot.setBackground(background);
		
		_btnSelectAll = new JButton(UI.LABEL_SELECT_ALL);
		_btnSelectAll.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				_list.selectAll();
			}
		});
		
		_btnClearAll = new JButton(UI.LABEL_CLEAR_ALL);
		_btnClearAll.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				_list.selectNone();
			}
		});
		
		pnlFoot.add(_btnSelectAll);
		pnlFoot.add(_btnClearAll);
		
		add(pnlFoot, BorderLayout.SOUTH);
		
		_list.addItemListener(new ItemListener() {
			
			public void itemStateChanged(ItemEvent e) {
				updateComboBox();
			}
		});
	}
	
	public int getSelectedType() {
		int ret = 0;
		
		Object[] types = _list.getSelectedObjects();
		// Nothing checked yields 0.
		if ( types == null || types.length <= 0 ) {
			return ret;
		}
		
		// Each checked name is mapped back to its flag and OR-ed into the result.
		for ( int i = 0; i < types.length; i++ ) {
			String name = (String) types[i];
			ret |= StreamType.strToType(name);
		}
		
		return ret;
	}
	
	public void setSelectedType(int type) {
		// Clearing first leaves unchecked every name whose bit is absent from type.
		_list.selectNone();
		String[] types = StreamType.toStringArray(type);
		_list.setSelectedObjects(types);
	}
	
	public void setEditable(boolean editable) {
		_list.setEnabled(editable);
		_btnSelectAll.setEnabled(editable);
		_btnClearAll.setEnabled(editable);
	}
	
	private void updateComboBox() {
		// Without a linked combo there is nothing to refill, and linking one does not fill it
		// until the next check change.
		if ( _relatedCombo == null ) {
			return;
		}
		
		// The previous choice is restored only if its name is still checked, and otherwise the
		// combo keeps whatever selection refilling gives it.
		String previous = (String) _relatedCombo.getSelectedItem();
		boolean bExists = false;
		_relatedCombo.removeAllItems();
		
		Object[] types = _list.getSelectedObjects();
		if ( types != null && types.length > 0 ) {
			for ( int i = 0; i < types.length; i++ ) {
				_relatedCombo.addItem(types[i]);
				if ( previous != null && previous.equals(types[i]) ) {
					bExists = true;
				}
			}
		}
		
		if ( bExists ) {
			_relatedCombo.setSelectedItem(previous);
		}
	}
	
	public JComboBox getRelatedComboBox() {
		return _relatedCombo;
	}
	public void setRelatedComboBox(JComboBox combo) {
		_relatedCombo = combo;
	}
}
