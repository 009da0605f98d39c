/*
 * Options for XML and JSON import. It holds repeat-as-record, default true, which collapses
 * same-named sibling elements, and the JSON text encoding, default "utf-8". As a
 * FileChooserAccessory it supplies a Swing panel whose check box and encoding combo write directly
 * into this option object.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.FileChooserAccessory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * XMLの入出力設定項目。
 */
public class XMLOption implements FileChooserAccessory {
	
	private boolean _bRepeatAsRecord = true;
	private String _jsonEncoding = "utf-8";
	
	public XMLOption(){
	}
	
	/**
	 * 
	 * 同じ要素の繰り返しをレコードをする。
	 */
	public boolean isRepeatAsRecord() { return _bRepeatAsRecord; }
	
	/**
	 * 
	 * 同じ要素の繰り返しをレコードをする設定。
	 */
	public void setRepeatAsRecord(boolean b) { _bRepeatAsRecord = b; }
	
	/**
	 * Json 문서의 encoding을 반환한다.
	 */
	public String getJsonEncoding() { return _jsonEncoding; }
	
	/**
	 * Json 문서의 encoding을 설정한다.
	 */
	public void setJsonEncoding(String encoding) { _jsonEncoding = encoding; }
	
	/**
	 * @see com.pelvonia.asteria.flowbuilder2.util.FileChooserAccessory#getFileChooserAccessory()
	 */
	@Override
	public JComponent getFileChooserAccessory() {
		// Each call builds a new panel, and every such panel writes into this same option
		// instance.
		return new Accessory();
	}
	
	public class Accessory extends Box {
		
		private JCheckBox _cbRepeatAsRecord;
		private JComboBox _cmbEncoding;
		
		public Accessory() {
			super(BoxLayout.Y_AXIS);
			// The box always starts checked, whatever the current setting is; the field changes
			// only when the user toggles it.
			JCheckBox cb = new JCheckBox(UI.ELEMENT_REPEAT_AS_RECORD, true);
			cb.setBorder(new EmptyBorder(2, 2, 2, 2));
			add(cb);
			_cbRepeatAsRecord = cb;
			
			cb.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					_bRepeatAsRecord = _cbRepeatAsRecord.isSelected();
				}
			});
			
			JLabel label = new JLabel(UI.ENCODING);
			label.setBorder(new EmptyBorder(2, 2, 2, 2));
			label.setAlignmentX(Component.LEFT_ALIGNMENT);
			add(label);
			
			String[] encodings = AppConstants.getSupportEncodings();
			JComboBox combo = new JComboBox(encodings);
			combo.setEditable(false);
			// Showing the first supported encoding does not call setJsonEncoding; the stored
			// encoding stays at its value until the user picks an entry.
			combo.setSelectedItem(encodings[0]);
			combo.setAlignmentX(Component.LEFT_ALIGNMENT);
			add(combo);
			_cmbEncoding = combo;
			
			_cmbEncoding.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setJsonEncoding((String)_cmbEncoding.getSelectedItem());
				}
			});
		}
		
		/**
		 * Lets a caller grey out a control that does not apply to the chosen file kind while still
		 * showing it.
		 */
		public void setRepeatAsRecordEnabled(boolean b) {
			_cbRepeatAsRecord.setEnabled(b);
		}
		
		public void setEncodingEnabled(boolean b) {
			_cmbEncoding.setEnabled(b);
		}
	}
}
