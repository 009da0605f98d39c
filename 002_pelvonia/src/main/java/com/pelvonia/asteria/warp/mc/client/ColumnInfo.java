package com.pelvonia.asteria.warp.mc.client;

/**
 * Information of a data column in data source
 */

public class ColumnInfo extends Info
{

    public static final int PRIMARY_KEY = 1;

    public static final int COLUMN = 2;

    private String colType = "";

    public ColumnInfo()
    {
    }

    public ColumnInfo(String id, String name, int status)
    {
        super(id, name, status);
    }

    public String getStatusString(int status)
    {
        return (status == PRIMARY_KEY) ? "(PK)" : "";
    }

    protected void appendString(StringBuilder buffer)
    {
        appendString("[%s]%s%6s:", buffer);
    }

    protected void appendString(String format, StringBuilder buffer)
    {
        buffer.append(String.format(format, getIndexString(), getName(), getStatusString()));
    }

    protected void setIndex(String index)
    {
        setId(index);
    }

    /**
     * Get a column index string of this column
     * 
     * @return column index string.
     */
    public String getIndexString()
    {
        return getId();
    }

    /**
     * Get a column index of this column
     * 
     * @return column index, -1 if the index is not a number.
     */
    public int getIndex()
    {
        try {
            return Integer.parseInt(getId());
        }
        catch (NumberFormatException ex) {
            // do nothing
        }
        return -1;
    }

    /**
     * Tells whether this column is primary key of the table.
     * 
     * @return true if this column is a primary key of a table.
     */
    public boolean isPrimaryKey()
    {
        return (getStatus() == PRIMARY_KEY);
    }

    protected void setPrimaryKey(int pk)
    {
        setStatus(pk);
    }

    protected void setColumnType(String type)
    {
        colType = type;
    }

    /**
     * Get data type of this column
     * 
     * @return data type of this column
     */
    public String getColumnType()
    {
        return colType;
    }
}
