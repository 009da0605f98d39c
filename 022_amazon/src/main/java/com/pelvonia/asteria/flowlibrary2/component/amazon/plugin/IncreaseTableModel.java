/*
 * Backs a Swing table with a ContentsList that is filled page by page. setData replaces the rows
 * and the next marker, addData appends to them, and each change fires a full table refresh. The
 * row count and cell values add one synthetic row. It shows a no-data message when the list is
 * empty, or a load-more message after the last item when more data exists.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import java.io.IOException;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class IncreaseTableModel<E> extends AbstractTableModel {
	protected	ContentsList<E>	_data;
	protected 	Context			_context;
	public	IncreaseTableModel( Context ctx ) {
		this( ctx, new ContentsList<E>() );
	}
	public	IncreaseTableModel( Context ctx, ContentsList<E> data ) {
		_context			= ctx;
		_data			= data;
	}
	public	boolean hasNext() {
		return _data.hasNext();
	}
	public void	clear() {
		_data.clear();
		fireTableDataChanged();
	}
	public void setData( List<E> l, String nextMarker ) {
		_data.clear();
		_data.addAll( l );
		_data.setNextMarker( nextMarker );
		fireTableDataChanged();
	}
	public void addData( List<E> l, String nextMarker ) {
		_data.addAll( l );
		_data.setNextMarker( nextMarker );
		fireTableDataChanged();
	}
	public void addData( E data ) {
		_data.add( data );
		fireTableDataChanged();
	}
	public int	size() {
		return _data.size();
	}
	public int	getRowCount() {
		int size	= _data.size();
		// Example: with 5 items and more to load this returns 6; with 5 items and none left it
		// returns 5; with no items it returns 1, for the no-data row.
		return _data.isEmpty() ? 1 : _data.hasNext() ? ( size + 1 ) : size;
	}
	public E getData( int row ) {
		// 「読み込み追加」行にはデータがない
		if( hasNext() && _data.size() == row )	return null;
		if( _data.isEmpty() )					return null;
		return _data.get( row );
	}
	public void	removeData( int row ) {
		_data.remove( row );
		fireTableDataChanged();
	}
	public void removeData( E data ) {
		_data.remove( data );
		fireTableDataChanged();
	}
	public boolean containsData( E data ) {
		return _data.contains( data );
	}
	public String getNextString() {
		return _context.getString( 151 );
	}
	public String getNoDataString() {
		return _context.getString( 150 );
	}

	/**
	 * The default does nothing; models that fetch pages override it.
	 */
	public void loadData( boolean isClear ) throws IOException {
	}
	public Context getContext( ) {
		return _context;
	}
	protected boolean isAssistColumn( int column ) {
		return column == 0;
	}
	@Override
	public Object getValueAt(int row, int column) {
		// Only the assist column (column 0 unless overridden) shows the message text; every other
		// cell in the synthetic row is blank.
		if( _data.isEmpty() )	return isAssistColumn( column ) ? getNoDataString() : "";
		if( _data.hasNext() && _data.size() == row )	return isAssistColumn( column ) ? getNextString() : "";
		return getDataObject( row, column );
	}
	/**
	 * Called only for rows that hold real data, since both synthetic rows are answered above.
	 */
	protected abstract Object getDataObject( int row, int column );

}
