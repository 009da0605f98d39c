/*
 * Holds a named, always-required property whose value is an ordered list of Sheet entries. Each
 * Sheet carries its own ordered lists of input fields, output fields and literal cells. Package
 * code fills the property through addSheet and reads it back by zero-based index through
 * getSheetCount and getSheet. Field and Cell are plain holders set by their constructors, except a
 * Field's range name, which is set afterwards. A clone shares the same sheet list, and assign
 * points this object at the other property's list instead of copying it.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyType;

import java.util.ArrayList;

public class ExcelMapperProperty implements Property, Cloneable {
	/**
	 * Type tag returned by getType; assign compares it, so both properties must report this same
	 * type for a copy to go through.
	 */
	public static final PropertyType PROPERTY_EXCEL_MAPPER = new PropertyType("ExcelMapper");
	
	private String _name;
	/**
	 * Insertion order is kept, so getSheet(0) is the first sheet added.
	 */
	private ArrayList<Sheet> _sheets;
	
	public ExcelMapperProperty(String name) {
		_name = name;
		_sheets = new ArrayList<Sheet>();
	}
	
	public String getName() {
		return _name;
	}

	public PropertyType getType() {
		return PROPERTY_EXCEL_MAPPER;
	}

	public boolean isRequired() {
		return true;
	}

	public boolean isMapable() {
		return false;
	}

	public String toString() {
		return _name;
	}

	public boolean isNull() {
		return false;
	}
	
	/**
	 * Object.clone makes a shallow copy, so the clone refers to the same _sheets list and sheets
	 * added through either object are seen by both.
	 */
	public Object clone() {
		try {
			return super.clone();
		}
		catch(CloneNotSupportedException e) {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * クローンしたインスタンスに値をコピーします.<br>
	 * 但しname、typeの値が異なる場合はIllegalStateExceptionがスローされます.<br>
	 **/
	public void assign(Property prop) {
		// The cast below takes the other property to be of this class, and the list is then shared
		// by reference rather than copied.
		if(prop.getName().equals(getName()) && prop.getType().equals(getType())) {
			_sheets = ((ExcelMapperProperty)prop)._sheets;
		}
		else {
			throw new IllegalStateException();
		}
	}
	
	public void init(ExecuteContext context) {
		// 何もしない.
	}
	
	void addSheet(Sheet sheet) {
		_sheets.add(sheet);
	}
	
	int getSheetCount() {
		return _sheets.size();
	}
	
	Sheet getSheet(int index) {
		return _sheets.get(index);
	}
	
	//==========================================================================================
	// outputValueColumn: 指定されていない場合は{@link ExcelMapperProperty.Sheet#getOutputValueColumn()}
	//                    で-1が返されるので注意すること.
	static class Sheet {
		private String _name;
		private String _type;
		private int _inputValueColumn;
		private int _outputValueColumn;
		
		private ArrayList<Field> _inputFields;
		private ArrayList<Field> _outputFields;
		private ArrayList<Cell> _cells;
		
		/**
		 * Only the three-argument form leaves the output column unset; for example Sheet(n, t, 3)
		 * gives an input column of 3 and an output column of -1.
		 */
		Sheet(String name, String type, int valueColumn) {
			this(name, type, valueColumn, -1);
		}
		
		Sheet(String name, String type, int inputValueColumn, int outputValueColumn) {
			_inputFields = new ArrayList<Field>();
			_outputFields = new ArrayList<Field>();
			_cells = new ArrayList<Cell>();
			_name = name;
			_type = type;
			_inputValueColumn = inputValueColumn;
			_outputValueColumn = outputValueColumn;
		}
		
		String getName() {
			return _name;
		}
		String getSheetType() {
			return _type;
		}
		int getInputValueColumn() {
			return _inputValueColumn;
		}
		int getOutputValueColumn() {
			return _outputValueColumn;
		}
		void addInputField(Field field) {
			_inputFields.add(field);
		}
		int getInputFieldCount() {
			return _inputFields.size();
		}
		Field getInputField(int index) {
			return _inputFields.get(index);
		}
		void addOutputField(Field field) {
			_outputFields.add(field);
		}
		int getOutputFieldCount() {
			return _outputFields.size();
		}
		Field getOutputField(int index) {
			return _outputFields.get(index);
		}
		void addCell(Cell cell) {
			_cells.add(cell);
		}
		int getCellCount() {
			return _cells.size();
		}
		Cell getCell(int index) {
			return _cells.get(index);
		}
	}
	
	/**
	 * Pairs a field name with an address string given at construction; the range name stays null
	 * until setRange is called.
	 */
	static class Field {
		private String _name;
		private String _rangeName;
		private String _address;
		
		Field(String name, String address) {
			_name = name;
			_address = address;
		}
		
		void setRange(String rangeName) {
			_rangeName = rangeName;
		}
		
		String getName() {
			return _name;
		}
		
		String getRangeName() {
			return _rangeName;
		}
		
		/**
		 * Returns the address string passed to the constructor.
		 */
		String getRangeLocation() {
			return _address;
		}
	}
	
	/**
	 * Holds one cell: its row and column numbers, its address string, its value text and whether
	 * that text is a formula. Every field is fixed by the constructor.
	 */
	static class Cell {
		private int _row;
		private int _column;
		private String _address;
		private String _value;
		private boolean _isFormula;
		
		Cell(int row, int column, String address, String value, boolean isFormula) {
			_row = row;
			_column = column;
			_address = address;
			_value = value;
			_isFormula = isFormula;
		}
		
		int getRow() {
			return _row;
		}
		
		int getColumn() {
			return _column;
		}
		
		String getCellLocation() {
			return _address;
		}
		
		String getValue() {
			return _value;
		}
		
		boolean isFormula() {
			return _isFormula;
		}
	}
}
