/*
 * Presents a stream definition's fields as an editable argument table and converts between that
 * table and a parameter-list stream. The constructor turns each field into a Variable of the same
 * name and type and hands them to ArgumentEditor. getStreamData reads each Variable's default
 * value back into a StreamDataParameterList built from the same fields. setStreamData writes
 * stream values into those defaults and refreshes the table, and array fields travel as one text
 * value with one element per line.
 */
package com.pelvonia.asteria.flowbuilder2.stream.builder;

import com.pelvonia.asteria.flowbuilder2.execute.ArgumentEditor;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinitionBuilder;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.value.Value;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ParameterListBuilder implements StreamBuilder {
	private JPanel _pnlMain;
	private ArgumentEditor _editor;
	
	private JButton _btnClear;
	private StreamDefinition _streamDef;
	
	public ParameterListBuilder(StreamDefinition sd) {
		this(sd, true);
	}
	
	/**
	 * When clearBtn is false no Clear button is made and _btnClear stays null, which setEditable
	 * checks for.
	 */
	public ParameterListBuilder(StreamDefinition sd, boolean clearBtn) {
		_streamDef = sd;
		
		VariableDefinition vd = new VariableDefinition();
		FieldDefinition fd = sd.getFieldDefinition();
		
		if (fd != null)
			for (int i = 0; i < fd.size(); i++) {
				Field f = fd.getField(i);
				Variable v = new Variable(f.getName(), f.getType());
				
				vd.add(v);
			}
		
		_pnlMain = new JPanel(new BorderLayout());
		_editor = new ArgumentEditor();
		_editor.setVariableDefinition(vd);
		
		_pnlMain.add(new JScrollPane(_editor));
		if (clearBtn) {
			JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT, 15, 5));
			_btnClear = new JButton(UI.LABEL_CLEAR);
			_btnClear.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					_editor.clear();
				}
			});
			pnlFoot.add(_btnClear);
			_pnlMain.add(pnlFoot, BorderLayout.SOUTH);
		}
	}

	public int getType() {
		// Type code 8 is the one StreamBuilderFactory maps to this builder.
		return 8;
	}
	
	public Component getEditorComponent() {
		return _pnlMain;
	}

	public boolean isEditable() {
		return _editor.isEditable();
	}
	
	public void setEditable(boolean b) {
		_editor.setEditable(b);
		if (_btnClear != null)
			_btnClear.setEnabled(b);
	}
	
	public StreamDataObject getStreamData() throws StreamException {
		FieldDefinition fd = _streamDef.getFieldDefinition();
		FieldDefinitionBuilder fdBuilder = new FieldDefinitionBuilder();
		
		if (fd != null)
			for (int i = 0; i < fd.size(); i++) {
				Field f = fd.getField(i);
				fdBuilder.addField(f.getName(), f.getType());
			}
		
		StreamDataParameterList ret = new StreamDataParameterList(fdBuilder.getDefinition());
		VariableDefinition vd = _editor.getVariableDefinition();
		
		// Variables are matched to fields by position i, so the editor's variables must still be
		// in the order the constructor built them from the same field definition.
		for (int i = 0; i < vd.size(); i++) {
			Field f = fd.getField(i);
			Value value = ((Variable)vd.getField(i)).getDefaultValue();
			
			if (value == null) {
				ret.setValue(f.getName(), value);
			}
			else if (f.getType().isArray()) {
				String s = value.strValue();
				StringTokenizer st = new StringTokenizer(s, "\r\n"); 
				while (st.hasMoreTokens()) {
					ret.setValue(f.getName(), new Value(st.nextToken()));
				}
			}
			else {
				ret.setValue(f.getName(), value);
			}
		}
		
		return ret;
	}
	
	public void setStreamData(StreamDataObject s) {
		StreamDataParameterList pl = (StreamDataParameterList)s;
		VariableDefinition vd = _editor.getVariableDefinition();
		
		for (int i = 0; i < vd.size(); i++) {
			Variable v = (Variable)vd.getField(i);
			Value[] values = pl.getValueArray(v.getName());
			
			if (values != null && values.length > 0) {
				// A single value is kept as it is; two or more are joined with a CRLF after each,
				// so a and b give "a\r\nb\r\n", which getStreamData splits back into the same two
				// values.
				if (values.length == 1) {
					v.setDefaultValue(values[0]);
				}
				else {
					StringBuffer buf = new StringBuffer();
					
					for (int j = 0; j < values.length; j++)
						buf.append(values[j]).append("\r\n");
					
					v.setDefaultValue(new Value(buf.toString()));
				}
			}
		}
		
		// Defaults were changed on the variables directly, so the table must be told to refresh.
		_editor.fireTableDataChanged();
	}
}
