/*
 * Table model for a stream definition's properties in an inspector, able to collapse to a single
 * row and to lock the stream type row. Row count depends on the expand flag, and editing is
 * refused for streams that reference a definition and for the stream type row while it is locked.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import com.pelvonia.asteria.flowbuilder2.aspect.AspectOrientable;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.gui.property.inspector.InspectorTableModel;
import com.pelvonia.gui.property.inspector.PropertyEditable;

class StreamTableModel extends InspectorTableModel
{
	private boolean _streamTypeEditable = true ;

	public StreamTableModel(StreamDefinition sd)
	{
		setShowCategoryName(false) ;

		setPropertyEditable(sd) ;
		setPropertyNameRenderer(_renderer) ;

		FieldDefinition fd = sd.getFieldDefinition() ;
		// Otherwise the table starts collapsed to its first row.
		_bExpand = (fd == null) || (! fd.isUserDefinable()) ;
	}

	public boolean isStreamTypeEditable()
	{
		return _streamTypeEditable ;
	}

	/**
	 * Fires a data change only when the flag really changes, so the table redraws the lock state.
	 */
	public void streamTypeEditable(boolean b)
	{
		if (_streamTypeEditable != b)
		{
			_streamTypeEditable = b ;
			fireTableDataChanged() ;
		}
	}

	public String getColumnName(int col)
	{
		return ((col == 0) ? UI.LABEL_PROPERTY_NAME : UI.LABEL_VALUE) ;
	}

	private static ExpandIconRenderer _renderer = new ExpandIconRenderer() ;

	private boolean _bExpand ;


	public int getRowCount()
	{
		// Collapsed shows just the first row; getRealRowCount still gives the full count.
		return (_bExpand ? super.getRowCount() : 1) ;
	}

	public int getRealRowCount()
	{
		return super.getRowCount() ;
	}

	public boolean isExpand()
	{
		return _bExpand ;
	}

	public void setExpand(boolean b)
	{
		if (_bExpand != b)
		{
			_bExpand = b ;
			fireTableDataChanged() ;
		}
	}

	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		PropertyEditable pe = getPropertyEditable() ;
		if (pe instanceof AspectOrientable)
		{
			AspectOrientable ao = (AspectOrientable)pe ;
			// A stream with a reference id is read-only in every cell.
			if (ao.getReferenceId() != null) return false ;
		}

		if (! _streamTypeEditable)
		{
			if (getProperty(rowIndex) instanceof StreamTypeProperty) return false ;
		}

		return super.isCellEditable(rowIndex, columnIndex) ;
	}
}
