/*
 * Edits a record stream as a table with one column per field and one row per record.
 * createFieldDefinition copies the builder-side field names and types into a library
 * FieldDefinition that RecordEditor and the produced stream share. getStreamData wraps the
 * editor's row list, and setStreamData walks a stream's records into rows of Value arrays.
 */
package com.pelvonia.asteria.flowbuilder2.stream.builder;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinitionBuilder;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.value.Value;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class RecordBuilder implements StreamBuilder {
	private JPanel _pnlMain;
	private RecordEditor _editor;
	
	private JButton _btnClear;
	private FieldDefinition _fieldDef;
	
	public RecordBuilder(StreamDefinition sd) {
		// The field definition must exist before the editor, whose table model takes its columns
		// from it.
		_fieldDef = createFieldDefinition(sd);
		_pnlMain = new JPanel(new BorderLayout());
		_editor = new RecordEditor(_fieldDef);
		
		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT, 15, 5));
		_btnClear = new JButton(UI.LABEL_CLEAR);
		_btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_editor.clear();
			}
		});
		pnlFoot.add(_btnClear);
		
		_pnlMain.add(new JScrollPane(_editor));
		_pnlMain.add(pnlFoot, BorderLayout.SOUTH);
	}

	public int getType() {
		// Type code 16 is the one StreamBuilderFactory maps to this builder.
		return 16;
	}
	
	public Component getEditorComponent() {
		return _pnlMain;
	}

	public boolean isEditable() {
		return _editor.isEditable();
	}
	
	public void setEditable(boolean b) {
		_editor.setEditable(b);
		_btnClear.setEnabled(b);
	}
	
	private FieldDefinition createFieldDefinition(StreamDefinition sd) {
		FieldDefinitionBuilder fdBuilder = new FieldDefinitionBuilder();
		com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition fd = sd.getFieldDefinition();
		
		if (fd != null)
			for (int i = 0; i < fd.size(); i++)
				fdBuilder.addField(fd.getField(i).getName(), fd.getField(i).getType());
		
		return fdBuilder.getDefinition();
	}
	
	public StreamDataObject getStreamData() throws StreamException {
		// This is the table model's own list, not a copy, holding one Value[] per record row.
		List list = _editor.getRecordList();
		
		return new StreamDataRecordByList(list, _fieldDef);
	}
	
	public void setStreamData(StreamDataObject s) {
		List list = new ArrayList();
		
		try {
			Record rec = s.getRecord();
			
			while (rec != null) {
				// Each row is a Value[] indexed like _fieldDef, the same shape RecordTableModel
				// creates for a new row.
				Value[] values = new Value[_fieldDef.getFieldCount()];
				
				for (int i = 0; i < _fieldDef.getFieldCount(); i++) {
					Field f = _fieldDef.getField(i);
					Value v = rec.getValue(f.getName());
					
					// A field missing from the record gets an empty value of the field's type, so
					// every cell holds a non-null Value that RecordTableModel.setValueAt can
					// update in place.
					if (v == null)
						v = new Value(f.getType().toValueType());
					
					values[i] = v;
				}
				list.add(values);
				
				rec = rec.nextRecord();
			}
		}
		catch (StreamException e) {}
		
		_editor.setRecordList(list);
	}
}
