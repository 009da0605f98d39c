/*
 * A file chooser for importing and exporting field definitions that offers one filter per IOType
 * and hosts an option accessory. When the filter changes, it works out the selected IOType and
 * enables only the accessory controls that apply to it.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.util.FileChooserAccessory;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public class FieldFileChooser extends JFileChooser implements PropertyChangeListener {
	private IOType[] _types;
	private FileChooserAccessory _accessory;
	private JComponent _accessoryComponent;

	public FieldFileChooser(FileChooserAccessory accessory, IOType[] types, File currentDirectory) {
		super(currentDirectory);
		_accessoryComponent = null;
		_types = types;
		_accessory = accessory;
		setAcceptAllFileFilterUsed(true);
		for (int i = 0; i < types.length; i++) {
			addChoosableFileFilter(types[i]);
		}
		if (accessory != null) {
			JPanel panel = new JPanel(new BorderLayout());
			_accessoryComponent = accessory.getFileChooserAccessory();
			// Placed NORTH in a BorderLayout panel so the accessory keeps its preferred height
			// instead of stretching.
			panel.add(_accessoryComponent, BorderLayout.NORTH);
			setAccessory(panel);
		}
		// Registered before setFileFilter so that call's filter change can reach propertyChange.
		addPropertyChangeListener(this);
		setFileFilter(types[0]);
	}

	public FileChooserAccessory getFileChooserAccessory() {
		return _accessory;
	}

	/**
	 * Prefers the first type that accepts the selected file, then the current filter if it is an
	 * IOType, and otherwise, as with the accept-all filter and no file, the first type.
	 */
	public IOType getSelectedType() {
		File f = getSelectedFile();
		if (f != null) {
			for (int i = 0; i < _types.length; i++) {
				if (_types[i].accept(f)) {
					return _types[i];
				}
			}
		}
		FileFilter filter = getFileFilter();
		if (filter instanceof IOType) {
			return (IOType)filter;
		}
		return _types[0];
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		if ("fileFilterChanged".equals(e.getPropertyName())) {
			IOType type = getSelectedType();
			JComponent acs = _accessoryComponent;
			if (acs instanceof CSVOption.Accessory) {
				CSVOption.Accessory ca = (CSVOption.Accessory)acs;
				// Encoding applies to CSV and HTML, and column selection only to CSV.
				ca.setEncodingEnabled(type == IOType.CSV || type == IOType.HTML);
				ca.setColumnsEnabled(type == IOType.CSV);
			} else if (acs instanceof XMLOption.Accessory) {
				XMLOption.Accessory xa = (XMLOption.Accessory)acs;
				xa.setRepeatAsRecordEnabled(type == IOType.XML);
				xa.setEncodingEnabled(type == IOType.JSON);
			}
		}
	}
}
