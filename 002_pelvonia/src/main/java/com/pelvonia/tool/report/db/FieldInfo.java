/*
 * Describes one column or data item: its physical and logical names, type strings, SQL type code,
 * length, key and compare flags, nullability code and position. Only name and type come from the
 * constructor; everything else is filled in through setters afterwards. equals and hashCode treat
 * two instances as the same value when their names, types, flags, nullability, position and length
 * match.
 */
package com.pelvonia.tool.report.db;

import java.util.Objects;

/**
 * 
 * 項目情報を表す。Tableの列情報を含む
 * 
 */
public class FieldInfo {

	
	// Nullable 値の定数	
	public static final int FIELD_NULLABLE = 20;
	public static final int FIELD_NONULLS = 30;
	public static final int FIELD_NULLABLE_UNKNOWN = 10;	
		
	private String _name = null;
	private String _logicalName = null;
	private String _type = null;
	private String _originalType = null;
	private String _length = null;	// 長さ情報
	private String _description = null;  //　定義書作成用　備考 
	
	private int _sqlType = 0;
	private boolean _isKey = false;
	private boolean _isPrimaryKey = false;
	private boolean _isCompare = false;
	private int position = 0;
	/**
	 * Starts as FIELD_NULLABLE_UNKNOWN. Since isNullableField tests only for FIELD_NULLABLE, an
	 * unset code reads as not nullable.
	 */
	private int nulltype = FIELD_NULLABLE_UNKNOWN;
	
	/**
	 * originalType, length, the flags and the other fields keep their defaults until their setters
	 * are called.
	 */
	public FieldInfo(String name, String type) {
		_name = name;
		_type = type;
	}

	public String getName() {
		return _name;
	}
	
	public void setName(String  name) {
		_name = name;
	}
	
	
	public String getLogicalName() {
		return _logicalName;
	}
	
	public void setLogicalName(String  name) {
		_logicalName = name;
	}
	
	public String getType() {
		return _type;
	}
	public void setType(String  type) {
		_type = type;
	}
	
	public String getOriginalType() {
		return _originalType;
	}
	public void setOriginalType(String originalType) {
		_originalType = originalType;
	}
	
	public int getSqlType() {
		return _sqlType;
	}
	public void setSqlType(int  sqlType) {
		_sqlType = sqlType;
	}
	
	public String getLength() {
		return _length;
	}
	
	public void setLength(String length) {
		_length = length;
	}

	public boolean isKey() {
		return _isKey;
	}
	public void setKey(boolean  isKey) {
		_isKey = isKey;
	}
	
	/**
	 * プライマリ・キーの一レベル目
	 * 
	 * @return
	 */
	public boolean isPrimaryKey() {
		return _isPrimaryKey;
	}
	
	/**
	 * プライマリ・キーの一レベル目
	 * 
	 * @param isPrimaryKey
	 */
	public void setPrimaryKey(boolean isPrimaryKey) {
		_isPrimaryKey = isPrimaryKey;
	}
	
	
	public boolean isCompare() {
		return _isCompare;
	}
	public void setCompare(boolean  isCompare) {
		_isCompare = isCompare;
	}
	
	public void setNullType(int typ) {
		nulltype = typ;
	}
	public int getNullType() {
		return nulltype;
	}
	
	/**
	 * True only for FIELD_NULLABLE (20). FIELD_NONULLS, FIELD_NULLABLE_UNKNOWN and any other code
	 * give false.
	 */
	public boolean isNullableField() {
		return nulltype == FIELD_NULLABLE;
	}
	
	public void setPosition(int p) {
		position = p;
	}
	public int getPosition() {
		return position;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		this._description = description;
	}
	
	@Override
	public int hashCode(){
		// Adds the hash codes of name, type and originalType to the nullability code and position,
		// with int overflow wrapping. For example, nulltype 20 and position 3 add 23 to the string
		// hashes. Every input here is also compared in equals, so equal objects hash alike.
		int ret=0;
		ret += _name.hashCode();
		ret += _type.hashCode();
		ret += _originalType.hashCode();
		ret += nulltype;
		ret += position;
		return ret;
		
	}
	
	@Override
	public boolean equals(Object o){
		if(o == this){ return true;}
		if(o instanceof FieldInfo){
			FieldInfo fi = (FieldInfo) o;
			if(!_name.equals(fi.getName())){ return false;}
			if(!_type.equals(fi.getType())){ return false;}
			// ! binds before ==, so this returns false when the flags differ. For example, false
			// against false gives true == false, which is false, so the check passes.
			if(!_isCompare == fi.isCompare()){ return false;}
			if(!_isKey == fi.isKey()){ return false;}
			if(!_originalType.equals(fi.getOriginalType())){ return false;}
			if(nulltype != fi.getNullType()){ return false;}
			if(position != fi.getPosition()){ return false;}
			// Objects.equals lets length be null on either side. sqlType, logicalName, description
			// and the primary key flag take no part in equality.
			if(!Objects.equals(_length, fi._length)){ return false;}
			return true;
		} else {
			return false;
		}
		
	}
	
	@Override
	public String toString(){
		StringBuilder buf = new StringBuilder();
		buf.append("FieldInfo: ");
		buf.append("name = "); buf.append(_name); buf.append(" ");
		buf.append("type = "); buf.append(_type); buf.append(" ");
		buf.append("originalType = "); buf.append(_originalType); buf.append(" ");
		buf.append("sqlType = "); buf.append(_sqlType); buf.append(" ");
		buf.append("length = "); buf.append(_length); buf.append(" ");
		buf.append("isKey = "); buf.append(_isKey); buf.append(" ");
		buf.append("isCompare = "); buf.append(_isCompare); buf.append(" ");
		buf.append("nulltype = "); buf.append(nulltype); buf.append(" ");
		buf.append("position = "); buf.append(position);
		return buf.toString();
	}
}
