/*
 * A combo box model whose first entry is an empty string, followed by the scheduler provider's
 * holiday names, which are fetched again on every query. The model registers itself as the
 * provider's refresh listener so each refresh redraws the whole list. Its renderer shows the empty
 * entry as the "no holiday" label, but callers must install that renderer on the combo box
 * themselves.
 */
package com.pelvonia.asteria.tm.gui;

import com.pelvonia.asteria.tm.event.RefreshEvent;
import com.pelvonia.asteria.tm.event.RefreshListener;
import com.pelvonia.asteria.tm.provider.SchedulerInfoProvider;
import com.pelvonia.asteria.tm.resource.UI;

import java.awt.Component;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class HolidayNameComboBoxModel extends AbstractListModel implements ComboBoxModel, RefreshListener {
	private SchedulerInfoProvider _provider;
	private Object _selectedItem;
	/**
	 * Both a null value and an empty string are shown as the no-holiday label, so the blank first
	 * entry and an unset selection look the same.
	 */
	private ListCellRenderer _renderer = new DefaultListCellRenderer() {

		/**
		 * Shows an empty entry with the "no holiday" label.
		 */
		public Component getListCellRendererComponent(
			JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			
			if (value == null || value.toString().length() == 0) {
				value = UI.HOLIDAY_NONE;
			}
			return super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
		}

	};
	
	public HolidayNameComboBoxModel(SchedulerInfoProvider provider) {
		_provider = provider;
		_provider.addRefreshListener(this);
	}

	public void setSelectedItem(Object anItem) {
		_selectedItem = anItem;
	}

	public Object getSelectedItem() {
		return _selectedItem;
	}

	public int getSize() {
		// One extra slot holds the blank entry, so 3 holidays give a size of 4.
		return _provider.getHolidayNames().length + 1;
	}

	public Object getElementAt(int index) {
		// Index 0 is the blank entry, and index i maps to holiday i-1, so index 1 returns the
		// first holiday name.
		if( index == 0 ) {
			return "";
		} else {
			return _provider.getHolidayNames() [index-1];
		}
	}

	public void refreshPerformed(RefreshEvent e) {
		fireContentsChanged(e.getSource(), 0, getSize()-1);
	}
	
	/**
	 * The model never installs this renderer itself, so without it the blank entry appears as an
	 * empty row.
	 */
	public ListCellRenderer getRenderer() {
		return _renderer;
	}
}
