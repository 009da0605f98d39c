/*
 * Holds the topics shown in TopicListPane's table, in fetch order, and displays one column of
 * topic names whose header is context string 201. loadData asks the context's sender for the
 * topics and either replaces or appends the rows. Every mutator calls fireTableDataChanged, so the
 * attached table redraws all rows after any change.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns.plugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class TopicTableModel extends AbstractTableModel
{
    private List<Topic> _data = new ArrayList<Topic>();
    private Context _context;

    public TopicTableModel( Context context )
    {
        _context = context;
    }

    @Override
    public int getColumnCount()
    {
        // Only the name column is visible, so the table never asks getValueAt for the ARN column.
        return 1;
    }

    @Override
    public String getColumnName( int column )
    {
        return (column==0)?_context.getString(201):"";
    }

    protected Object getDataObject( int rowIndex, int columnIndex )
    {
        // Column 0 gives the topic name, and any other index gives its ARN.
        switch( columnIndex ) {
        case 0:
            return _data.get(rowIndex).getName();
        default:
            return _data.get(rowIndex).getArn();
        }
    }

    /**
     * Marks column 1, the ARN column in getDataObject, as an assist column.
     */
    protected boolean isAssistColumn( int column )
    {
        return column == 1  ;
    }

    /**
     * @param refresh
     * @throws IOException
     */
    public void loadData( boolean refresh ) throws IOException
    {
        // With refresh true the list is replaced; with false it is appended, so topics already
        // shown can appear twice.
        Sender sender = _context.getSender();

        List<Topic> list = sender.getTopics();
        if( refresh )
            setData( list );
        else
            addData( list );
    }

    public void clear()
    {
        _data.clear();
        fireTableDataChanged();
    }

    public void setData( List<Topic> list )
    {
        // Clearing before adding makes the model hold exactly the given list.
        _data.clear();
        _data.addAll( list );
        fireTableDataChanged();
    }

    public void addData( List<Topic> list )
    {
        _data.addAll( list );
        fireTableDataChanged();
    }

    public void addData( Topic e )
    {
        _data.add( e );
        fireTableDataChanged();
    }

    public int size()
    {
        return _data.size();
    }

    public Topic getData( int rowIndex )
    {
        // Returns null only when the list is empty. On a non-empty list, an out-of-range index
        // throws from ArrayList.get.
        if( _data.isEmpty() ) return null;
        return _data.get(rowIndex);
    }

    public void removeData( int rowIndex )
    {
        _data.remove(rowIndex);
        fireTableDataChanged();
    }

    public void removeData( Topic data )
    {
        // Removes the first topic equal to data by equals; if there is none, the list is unchanged
        // but the table still refreshes.
        _data.remove(data);
        fireTableDataChanged();
    }

    public boolean containsData( Topic data )
    {
        return _data.contains(data);
    }
    /*-------------------------------------------------------*
     * @see javax.swing.table.AbstractTableModel
     *-------------------------------------------------------*/
    @Override
    public int getRowCount()
    {
        return _data.size();
    }

    @Override
    public Object getValueAt( int rowIndex, int columnIndex )
    {
        return getDataObject( rowIndex, columnIndex );
    }
}
