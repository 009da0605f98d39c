/*
 * Describes the columns used to move field definitions to and from CSV text, each column pairing a
 * header name with code that reads or writes one property of a Field. getInstance builds the
 * column list from the kind of definition: name and type always, the fixed-length positions for
 * fixed-length definitions, and default, optional access, optional editable and description for
 * variable definitions. Each column carries a target flag that CSVImporter checks, and the
 * Accessory panel lets the user flip those flags and pick an encoding inside a file chooser.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldFixedLength;
import com.pelvonia.asteria.flowbuilder2.stream.field.FixedLengthFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.util.FileChooserAccessory;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class CSVOption extends TextOption implements FileChooserAccessory {
	/**
	 * The order of the add calls is the CSV column order, and the name column must stay first
	 * because the importer reads the name from cell 0.
	 */
	public static CSVOption getInstance(FieldDefinition fd) {
		CSVOption ret = new CSVOption();
		ret.add(new Column(UI.FIELD_NAME) {
			@Override
			public String getValue(Field f) {
				return f.getName();
			}

			@Override
			public void setValue(Field f, String s) {
				f.setName(s);
			}
		});
		ret.add(new Column(UI.FIELD_TYPE) {
			@Override
			public String getValue(Field f) {
				return f.getType().toString();
			}

			@Override
			public void setValue(Field f, String s) {
				// Unknown type text falls back to STRING instead of failing the import.
				FieldType ft = FieldType.strToType(s);
				if (ft == null) {
					ft = FieldType.STRING;
				}
				f.setType(ft);
			}
		});
		if (fd instanceof FixedLengthFieldDefinition) {
			ret.add(new Column(UI.FIELD_START_POS) {
				@Override
				public String getValue(Field f) {
					return Integer.toString(((FieldFixedLength)f).getStartPos());
				}
				@Override
				public void setValue(Field f, String s) {
					// Non-numeric text throws NumberFormatException here, which CSVImporter wraps
					// in ImportException.
					int n = Integer.parseInt(s);
					((FieldFixedLength)f).setStartPos(n);
				}
			});
			ret.add(new Column(UI.FIELD_LENGTH) {
				@Override
				public String getValue(Field f) {
					return Integer.toString(((FieldFixedLength)f).getLength());
				}
				@Override
				public void setValue(Field f, String s) {
					int n = Integer.parseInt(s);
					((FieldFixedLength)f).setLength(n);
				}
			});
			ret.add(new Column(UI.FIELD_FRACTION_LENGTH) {
				@Override
				public String getValue(Field f) {
					return Integer.toString(((FieldFixedLength)f).getFractionLength());
				}
				@Override
				public void setValue(Field f, String s) {
					int n = Integer.parseInt(s);
					((FieldFixedLength)f).setFractionLength(n);
				}
			});
		}
		if (fd instanceof VariableDefinition) {
			VariableDefinition vd = (VariableDefinition)fd;
			ret.add(new Column(UI.FIELD_DEFAULT) {
				@Override
				public String getValue(Field f) {
					Value v = ((Variable)f).getDefaultValue();
					return v == null ? "" : v.toString();
				}
				@Override
				public void setValue(Field f, String s) {
					// Text that cannot convert to the variable's type is ignored, and the row
					// still imports.
					try {
						((Variable)f).setDefaultValue(s);
					} catch (ValueConvertException e) {
						return;
					}
				}
			});
			if (vd.isUseAccessSpecifier()) {
				ret.add(new Column(UI.FIELD_ACCESS) {
					@Override
					public String getValue(Field f) {
						Variable v = (Variable)f;
						// Access specifier 1 is written as true and any other value as false;
						// setValue maps true back to 1 and false to 2.
						boolean b = v.getAccessSpecifier() == 1;
						return Boolean.toString(b);
					}
					@Override
					public void setValue(Field f, String s) {
						Variable v = (Variable)f;
						boolean b = Boolean.valueOf(s).booleanValue();
						int n = b ? 1 : 2;
						v.setAccessSpecifier(n);
					}
				});
			}
			if (vd.isUseReadOnly()) {
				ret.add(new Column(UI.FIELD_EDITABLE) {
					@Override
					public String getValue(Field f) {
						Variable v = (Variable)f;
						// The column shows editability, so it is the inverse of the read-only flag
						// in both directions.
						boolean b = !v.isReadOnly();
						return Boolean.toString(b);
					}
					@Override
					public void setValue(Field f, String s) {
						Variable v = (Variable)f;
						boolean b = Boolean.valueOf(s).booleanValue();
						v.setReadOnly(!b);
					}
				});
			}
			ret.add(new Column(UI.FIELD_DESCRIPTION) {
				@Override
				public String getValue(Field f) {
					String s = f.getDescription();
					if (s == null) {
						s = "";
					}
					return s;
				}
				@Override
				public void setValue(Field f, String s) {
					// Empty text is stored as null, and getValue writes null as empty text, so a
					// round trip keeps a missing description missing.
					if (s != null && s.length() == 0) {
						s = null;
					}
					f.setDescription(s);
				}
			});
		}
		return ret;
	}

	/**
	 * Columns in CSV order; the Accessory checkboxes use the same indices.
	 */
	private List _list;
	private boolean _bQuote;

	private CSVOption() {
		_list = new ArrayList();
		_bQuote = true;
	}

	public boolean isQuote() {
		return _bQuote;
	}

	public void setQuote(boolean b) {
		_bQuote = b;
	}

	private void add(Column col) {
		_list.add(col);
	}

	public int size() {
		return _list.size();
	}

	public Column getColumn(int idx) {
		return (Column)_list.get(idx);
	}

	/**
	 * Linear search that returns the first column with this name, or null; the checkbox listener
	 * relies on the names being distinct.
	 */
	public Column getColumn(String name) {
		for (int i = 0; i < _list.size(); i++) {
			Column c = (Column)_list.get(i);
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	@Override
	public JComponent getFileChooserAccessory() {
		return new Accessory();
	}

	/**
	 * New columns are targets, so all columns take part until their checkbox is cleared.
	 */
	public abstract static class Column {
		private String _name;
		private boolean _bTarget;

		public Column(String name) {
			_bTarget = true;
			_name = name;
		}

		public String getName() {
			return _name;
		}

		public boolean isTarget() {
			return _bTarget;
		}

		public void setTarget(boolean b) {
			_bTarget = b;
		}

		public abstract String getValue(Field f);

		public abstract void setValue(Field f, String s);
	}
	/**
	 * Inner class that reads and updates the enclosing option's column list and encoding, so it
	 * must be built after getInstance has added every column.
	 */
	public class Accessory extends Box {
		private JComboBox _cmbEncoding;
		private JCheckBox[] _cbColumns;
		public Accessory() {
			// Axis 1 is BoxLayout.Y_AXIS, which stacks the labels, combo box and checkboxes
			// vertically.
			super(1);
			JLabel label = new JLabel(UI.ENCODING);
			label.setBorder(new EmptyBorder(2, 2, 2, 2));
			label.setAlignmentX(0.0f);
			add(label);
			String[] encodings = AppConstants.getSupportEncodings();
			JComboBox combo = new JComboBox(encodings);
			combo.setEditable(false);
			combo.setSelectedItem(encodings[0]);
			combo.setAlignmentX(0.0f);
			add(combo);
			_cmbEncoding = combo;
			// The listener is added after the first item is selected, so that initial selection
			// does not call setEncoding.
			_cmbEncoding.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setEncoding((String)_cmbEncoding.getSelectedItem());
				}
			});
			label = new JLabel(UI.SELECT_IO_COLUMN);
			label.setBorder(new EmptyBorder(2, 2, 2, 2));
			label.setAlignmentX(0.0f);
			add(label);
			_cbColumns = new JCheckBox[_list.size()];
			for (int i = 0; i < _list.size(); i++) {
				Column col = getColumn(i);
				JCheckBox cb = new JCheckBox(col.getName());
				cb.setSelected(true);
				// The name checkbox stays checked and disabled because every imported row needs
				// its name cell.
				if (i == 0) {
					cb.setEnabled(false);
				}
				add(cb);
				_cbColumns[i] = cb;
				cb.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						JCheckBox cb = (JCheckBox)e.getSource();
						// The checkbox text is the column name, so this finds the column by name.
						Column col = getColumn(cb.getText());
						col.setTarget(cb.isSelected());
					}
				});
			}
		}

		public void setEncodingEnabled(boolean b) {
			_cmbEncoding.setEnabled(b);
		}
		public void setColumnsEnabled(boolean b) {
			// Starts at 1 so the name checkbox stays disabled whatever b is.
			for (int i = 1; i < _cbColumns.length; i++) {
				_cbColumns[i].setEnabled(b);
			}
		}
	}
}
