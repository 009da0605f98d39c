/*
 * Holds the element and attribute names of the definition XML vocabulary. It maps element names
 * and the property type attribute to integer indexes that the SAX handler switches on.
 */
package com.pelvonia.asteria.definition;

public class Constant {
	
	public static final String NSURI             = "http://www.pelvonia.com/asteria/definitions";
	
	public static final String E_DEFINITION      = "Definition";
	public static final String E_STRUCT          = "Struct";
	public static final String E_PROPERTY        = "Property";
	public static final String E_PARAM           = "Param";
	public static final String E_ARRAY           = "Array";
	
	public static final String A_NAME            = "name";
	public static final String A_TYPE            = "type";
	public static final String A_USE             = "use";
	
	public static final String V_PARAM           = "param";
	public static final String V_ARRAY           = "array";
	
	/** unknown element (-1) */
	public static final int IDX_UNKNOWN          = -1;
	/** Struct element (1) */
	public static final int IDX_STRUCT           = 1;
	/** Property element (2) */
	public static final int IDX_PROPERTY         = 2;
	/** Param element (3) */
	public static final int IDX_PARAM            = 3;
	/** Array element (4) */
	public static final int IDX_ARRAY            = 4;
	
	
	/**
	 * Matching is case-sensitive. Definition, the root element, is not listed, so it yields
	 * IDX_UNKNOWN like any other unlisted name.
	 */
	public static int getElementIndex( String name ) {
		if ( name.equals( E_STRUCT ) ) {
			return IDX_STRUCT;
		}
		if ( name.equals( E_PROPERTY ) ) {
			return IDX_PROPERTY;
		}
		if ( name.equals( E_PARAM ) ) {
			return IDX_PARAM;
		}
		if ( name.equals( E_ARRAY ) ) {
			return IDX_ARRAY;
		}
		return IDX_UNKNOWN;
	}
	
	/**
	 * Reads the type attribute of a Property. An absent attribute means a plain value
	 * (IDX_PROPERTY), "param" and "array" select the nested forms, and any other text throws
	 * IllegalStateException.
	 */
	public static int getTypeIndex( String name ) {
		if ( name == null ) {
			return IDX_PROPERTY;
		}
		if ( name.equals( V_PARAM ) ) {
			return IDX_PARAM;
		}
		if ( name.equals( V_ARRAY ) ) {
			return IDX_ARRAY;
		}
		throw new IllegalStateException();
	}
}
