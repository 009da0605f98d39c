/*
 * Holds one repeating record area of a PDF mapping, parsed from an XML element into rows, where
 * each row has a y position, a height and a list of cell mappings. The first row sets the record's
 * x, width and wrap flag. A row with no fields of its own reuses the first row's cell objects. At
 * fill time setRowValues puts values into a row and lets text taller than the row spill into the
 * following rows. copyRowValues moves filled rows into another mapping, and appendTextElements
 * writes every cell into an output element. clone deep-copies rows and cells so that each copy
 * holds its own values.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

class PDFRecordMapping implements Cloneable
{
	private static final String _A_RECORD_NAME		= "name";
	private static final String _A_RECORD_AREA		= "area";
	private static final String _A_RECORD_Y			= "y";
	private static final String _A_RECORD_HEIGHT	= "height";

	/**
	 * One row of the record. textHeight is the tallest cell text from the latest setValues call;
	 * values and texts hold the row's current data, or null when the row is empty.
	 */
	private class PDFRowMapping implements Cloneable
	{ 
		private float y;
		private float height;
		private float textHeight;
		private ArrayList<PDFCellMapping>	_arrRecField;
		private int							_fieldCount;

		private Value[] values;
		private Object[] texts;

		PDFRowMapping(String strY, float y, float height)
		{
			this.y = y;
			this.height = height;
		}

		/**
		 * Clones each cell so that values set on the copy do not change the source's cells. Cells
		 * shared with the first row become separate objects in the copy.
		 */
		public Object clone()
		{
			try
			{
				PDFRowMapping rm = (PDFRowMapping)super.clone();
				rm._arrRecField = new ArrayList<PDFCellMapping>();
				for (int i = 0; i < _fieldCount; i++)
					rm._arrRecField.add((PDFCellMapping)_arrRecField.get(i).clone());
				return rm;
			}
			catch (CloneNotSupportedException e)
			{
				throw new IllegalStateException();
			}
		}

		private void addFieldMapping(PDFCellMapping cm)
		{
			if (_arrRecField == null)
				_arrRecField = new ArrayList<PDFCellMapping>();
			_arrRecField.add(cm);
			_fieldCount = _arrRecField.size();
		}

		int getFieldCount()
		{
			return _fieldCount;
		}

		PDFCellMapping getFieldMapping(int i)
		{
			return _arrRecField.get(i);
		}

		/**
		 * Matches values[i] to cell i, so values needs at least getFieldCount() entries. Returns
		 * the tallest text height, for example 30 for cells of height 12 and 30. Passing null
		 * clears the row and returns 0.
		 */
		float setValues(Value[] values)
		{
			textHeight = 0;
			this.values = values;
			if (values == null)
			{
				texts = null;
				return textHeight;
			}
			texts = new Object[getFieldCount()];
			for (int i = 0; i < getFieldCount(); i++)
			{
				PDFCellMapping cm = getFieldMapping(i);
				cm.setValue(values[i]);
				texts[i] = cm.getText();

				float height = cm.getTextHeight();
				if (textHeight < height)
					textHeight = height;
			}
			return textHeight;
		}
	}

	private String _name;
	private ArrayList<PDFRowMapping>	_arrRecRow;
	private int							_rowCount;
	private boolean						_wrap;
	private float						_x;
	private float						_y;
	private float						_height;
	private float						_width;

	/**
	 * The record element may carry only "name" and "area", and each "record" child only "y" and
	 * "height" as numbers. Anything else throws PDFMappingException 9.
	 */
	PDFRecordMapping(PDFMapping mapping, PDFPageMapping page, Element elem)  throws PDFMappingException
	{
		NamedNodeMap attrs = elem.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr attr = (Attr)attrs.item(i);
			String attrName = attr.getName();
			String attrValue = attr.getValue();
			if (attrName.equals(_A_RECORD_NAME))
				_name = attrValue;
			else if (attrName.equals(_A_RECORD_AREA) == false)
				throw new PDFMappingException(9, attrName, attrValue);
		}

		PDFRowMapping row0 = null;
		Node ndRow = elem.getFirstChild();
		while (ndRow != null)
		{
			if (ndRow.getNodeType() == Node.ELEMENT_NODE && ndRow.getLocalName().equals("record"))
			{
				Element elemRow = (Element)ndRow;

				attrs = elemRow.getAttributes();
				String strY = null;
				float y = 0;
				// With no height attribute the row has no height limit, so text placed in it never
				// spills over.
				float height = Float.MAX_VALUE;

				for (int i = 0; i < attrs.getLength(); i++)
				{
					Attr attr = (Attr)attrs.item(i);
					String attrName = attr.getName();
					String attrValue = attr.getValue();
					if (attrName.equals(_A_RECORD_Y) == false && attrName.equals(_A_RECORD_HEIGHT) == false)
						throw new PDFMappingException(9, attrName,
								attrValue);
	
					try
					{
						float d = Float.parseFloat(attrValue);
						if (attrName.equals(_A_RECORD_Y))
						{
							strY = attrValue;
							y = d;
						}
						else
							height = d;
					}
					catch (NumberFormatException e)
					{
						throw new PDFMappingException(9, attrName, attrValue);
					}
				}
				PDFRowMapping row = new PDFRowMapping(strY, y, height);
				// A row with an explicit height of 0 is skipped together with all of its fields.
				if (row.height != 0)
				{
					addRowMapping(row);
					if (row0 == null)
						row0 = row;

					Node ndText = elemRow.getFirstChild();
					while (ndText != null)
					{
						if (ndText.getNodeType() == Node.ELEMENT_NODE &&
								ndText.getLocalName().equals("field"))
						{
							PDFCellMapping cm = new PDFCellMapping(mapping, page, (Element)ndText);
							// Fields of zero width are ignored.
							if (cm.getWidth() != 0)
							{
								// Only first-row cells set the record's extent. _x is the x of the
								// first kept cell, and _width runs from _x to the right edge of
								// the latest cell. For example, cells at x=10 w=50 and x=70 w=30
								// give _x 10 and _width 90.
								if (row == row0)
								{
									if (row.getFieldCount() == 0)
										_x = cm.getX();
									_width = cm.getX() + cm.getWidth() - _x;
									if (cm.getTextAttr() != null && cm.getTextAttr().wrap())
										_wrap = true;
								}
								row.addFieldMapping(cm);
							}
						}
						ndText = ndText.getNextSibling();
					}

					// The first row's cell objects are shared here, not copied.
					if (row != row0 && row.getFieldCount() <= 0)
					{
						for (int i = 0; i < row0.getFieldCount(); i++)
							row.addFieldMapping(row0.getFieldMapping(i));
					}
				}
			}
			ndRow = ndRow.getNextSibling();
		}
	}

	public Object clone()
	{
		try
		{
			PDFRecordMapping rm = (PDFRecordMapping)super.clone();
			rm._arrRecRow = new ArrayList<PDFRowMapping>();
			for (int i = 0; i < _rowCount; i++)
				rm._arrRecRow.add((PDFRowMapping)_arrRecRow.get(i).clone());
			return rm;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException();
		}
	}

	String getName()
	{
		return _name;
	}

	boolean wrap()
	{
		return _wrap;
	}

	float getX()
	{
		return _x;
	}

	float getY()
	{
		return _y;
	}

	float getWidth()
	{
		return _width;
	}

	float getHeight()
	{
		return _height;
	}

	/**
	 * _y comes from the first row, and _height reaches the bottom of the latest row. For example,
	 * rows at y=100 h=20 and y=120 h=20 give _y 100 and _height 40.
	 */
	private void addRowMapping(PDFRowMapping rm)
	{
		if (_arrRecRow == null)
			_arrRecRow = new ArrayList<PDFRowMapping>();
		if (_arrRecRow.size() == 0)
			_y = rm.y;
		_height = rm.y + rm.height - _y;
		_arrRecRow.add(rm);
		_rowCount = _arrRecRow.size();
	}

	int getRowCount()
	{
		return _rowCount;
	}

	/**
	 * Field count and cell mappings are read from the first row; with no rows the count is 0 and
	 * the mapping is null.
	 */
	int getFieldCount()
	{
		return _rowCount <= 0 ? 0 : _arrRecRow.get(0).getFieldCount();
	}

	PDFCellMapping getFieldMapping(int i)
	{
		return _rowCount <= 0 ? null : _arrRecRow.get(0).getFieldMapping(i);
	}

	boolean hasRowValue()
	{
		for (int i = 0; i < _rowCount; i++)
		{
			PDFRowMapping	rm = _arrRecRow.get(i);
			if (rm.values != null)
				return true;
		}
		return false;
	}

	void clearRowValues()
	{
		for (int i = 0; i < _rowCount; i++)
		{
			PDFRowMapping	rm = _arrRecRow.get(i);
			rm.setValues(null);
		}
	}

	int setRowValues(int row, Value[] values)
	{
		return setRowValues(row, values, false);
	}

	/**
	 * Returns the index of the next free row, or -1 if the row index is out of range or the text
	 * does not fit. For example, with row heights 20, 20, 20 and text height 45 at row 0, the 25
	 * left after row 0 exceeds row 1, and the 5 left fits row 2, so the call returns 3. On failure
	 * the row's values are cleared.
	 */
	int setRowValues(int row, Value[] values, boolean noHeightCheck)
	{
		if (row < 0 || row >= _rowCount)
			return -1;
		PDFRowMapping	rm = _arrRecRow.get(row);
		float height = rm.setValues(values);
		if (noHeightCheck == true || height <= rm.height)
			return row + 1;

		// The text overflows this row; let it span the following rows.
		row += 1;
		height -= rm.height;
		for ( ; row < _rowCount; row++)
		{
			PDFRowMapping	rm2 = _arrRecRow.get(row);
			if (height <= rm2.height)
				return row + 1;
			height -= rm2.height;
		}
		rm.setValues(null);
		return -1;
	}

	/**
	 * Refills the target from the source's filled rows, in order, each starting at the row the
	 * previous one ended on. If the target runs out of rows, it is cleared and the call returns
	 * false.
	 */
	boolean copyRowValues(PDFRecordMapping to)
	{
		boolean res = true;
		to.clearRowValues();
		int j = 0;
		for (int i = 0; i < _rowCount; i++)
		{
			PDFRowMapping	rmSrc = _arrRecRow.get(i);
			Value[] values = rmSrc.values;
			if (values == null)
				continue;
			if (j >= to._rowCount)
			{
				res = false;
				break;
			}
			j = to.setRowValues(j, values);
			if (j < 0)
			{
				res = false;
				break;
			}
		}
		if (res == false)
			to.clearRowValues();
		return res;
	}

	/**
	 * Each cell's y and text are set just before it is appended, because rows that reuse the first
	 * row's cells share those cell objects.
	 */
	void appendTextElements(Element parent)
	{
		PDFRowMapping row0 = null;
		for (int j = 0; j < _rowCount; j++)
		{
			PDFRowMapping row = _arrRecRow.get(j);
			if (row0 == null)
				row0 = row;
	
			Object[] texts = row.texts;
			for (int k = 0; k < row.getFieldCount(); k++)
			{
				PDFCellMapping cell = row.getFieldMapping(k);
				cell.setY(row.y);
				cell.setText(texts == null ? null : texts[k]);
				cell.appendTextElement(parent);
			}
		}
	}

	/**
	 * True when y lies strictly inside a filled row's text extent. For a row at y=100 with text
	 * height 30, y=110 is inside, while 100 and 130 are not.
	 */
	boolean isSkipped(float y)
	{
		for (int j = 0; j < _rowCount; j++)
		{
			PDFRowMapping row = _arrRecRow.get(j);
			if (row.values == null || row.textHeight <= 0)
				continue;
			if (y > row.y && y < row.y + row.textHeight)
				return true;
		}
		return false;
	}
}
