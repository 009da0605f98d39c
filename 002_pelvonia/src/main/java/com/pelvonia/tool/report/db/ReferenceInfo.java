/*
 * Holds one column pair of a reference between tables: the PK table and column, the FK table and
 * column, both constraint names, and the position within the key. The KEY direction is fixed at
 * construction, while every other field has a setter.
 */
package com.pelvonia.tool.report.db;

public class ReferenceInfo {
	
	/**
	 * 
	 * Imported：PKTable_NameがThisTableを表す
	 * Exported：FKTable_NameがThisTableを表す
	 */
	public enum KEY {
		IMPORTED, EXPORTED, UNKNOWN
	}
	
	private String pk_tablename = null;
	private String pk_columnname = null;
	private String fk_tablename = null;
	private String fk_columnname = null;
	/**
	 * -1 until setKeySeq is called, which marks a sequence that has not been set yet.
	 */
	private int keyseq = -1;
	private String fk_name = null;
	private String pk_name = null;
	/**
	 * Both constructors replace this default with their argument.
	 */
	private KEY key = KEY.UNKNOWN;
	
	public ReferenceInfo(KEY key){
		this.key = key;
	}
	
	/**
	 * Fills only the FK side; the PK table and column and both names stay null until their setters
	 * run.
	 */
	public ReferenceInfo(KEY key, String fk_tab, String fk_col){
		this.key = key;
		fk_tablename = fk_tab;
		fk_columnname = fk_col;
	}
	
	public void setPKTable(String s){
		pk_tablename = s;
	}
	public String getPKTable(){
		return pk_tablename;
	}
	
	public void setPKColumn(String s){
		pk_columnname = s;
	}
	public String getPKColumn(){
		return pk_columnname;
	}
	
	public void setKeySeq(int n){
		keyseq = n;
	}
	public int getKeySeq(){
		return keyseq;
	}
	
	public void setFKTable(String s){
		fk_tablename = s;
	}
	public String getFKTable(){
		return fk_tablename;
	}
	
	public void setFKColumn(String s){
		fk_columnname = s;
	}
	public String getFKColumn(){
		return fk_columnname;
	}
	
	public void setFKName(String s){
		fk_name = s;
	}
	public String getFKName(){
		return fk_name;
	}
	
	public void setPKName(String s){
		pk_name = s;
	}
	public String getPKName(){
		return pk_name;
	}
	
	public KEY getKey(){
		return key;
	}

}
