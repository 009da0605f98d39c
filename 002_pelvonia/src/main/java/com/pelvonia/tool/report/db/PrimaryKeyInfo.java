/*
 * Records one column of a table's primary key. Table and column names are set at construction, and
 * schema, key name and the column's sequence within the key are set later; every field has a
 * setter.
 */
package com.pelvonia.tool.report.db;

public class PrimaryKeyInfo {
	
	private String tablename = null;
	private String schema = null;
	private String colname = null;
	/**
	 * Remains 0 until setKeySeq is called.
	 */
	private short keynum = 0;
	private String pkname = null;
	
	public PrimaryKeyInfo(String tab, String col){
		tablename = tab;
		colname = col;
	}

	public void setTableName(String nm){
		tablename = nm;
	}

	public String getTableName(){
		return tablename;
	}
	
	public void setSchema(String s){
		schema = s;
	}
	
	public String getSchema(){
		return schema;
	}

    public void setColumnName(String c){
    	colname = c;
    }

    public String getColumnName(){
    	return colname;
    }

    public void setKeySeq(short s){
    	keynum = s;
    }

    public short getKeySeq(){
    	return keynum;
    }

    public void setPrimaryKeyName(String p){
    	pkname = p; 	
    }
    
    public String getPrimarykeyName(){
    	return pkname;
    }

}
