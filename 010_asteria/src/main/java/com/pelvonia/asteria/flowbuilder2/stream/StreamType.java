/*
 * Bit flags for stream kinds, combined with OR, plus conversion between a mask and display names.
 * ALL sets every defined bit, while ANY is -1 and is handled before any bit test.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import java.util.ArrayList;

public class StreamType
{
	public static final int UNKNOWN				= 0x00 ;	//不明
	public static final int BINARY				= 0x01 ;	//BINARY
	public static final int TEXT				= 0x02 ;	//TEXT
	public static final int HTML				= 0x04 ;	//HTML
	public static final int PARAMETER_LIST		= 0x08 ;	//パラメ－タ－リスト型
	public static final int RECORDS    			= 0x10 ;	//レコード型
	public static final int CSV					= 0x20 ;	//ＣＳＶ形式
	public static final int FIXED_STRING		= 0x40 ;	//固定長
	public static final int MIME				= 0x80 ;	//ＭＩＭＥ
	public static final int XML					= 0x100 ;	//ＸＭＬ

	public static final int ALL					= BINARY | TEXT | HTML | PARAMETER_LIST | RECORDS | CSV | FIXED_STRING | MIME | XML ;	//すべてのタイプを許可する
	public static final int ANY					= -1 ;	//すべてのタイプを許可する


	public static String toString(int type)
	{
		return toString(type, "|") ;
	}

	public static String toString(int type, String sep)
	{
		// -1 has every bit set, so it is caught first to give Any instead of a list of all names.
		if (type == -1) return "Any" ;

		String[] strs = toStringArray(type) ;

		// Example: TEXT | CSV is 0x22 and gives Text|CSV; a mask of 0 gives an empty string.
		if (strs.length == 0) return "" ;
		else if (strs.length == 1) return strs[0] ;

		StringBuffer buf = new StringBuffer() ;
		buf.append(strs[0]) ;

		for (int i = 1 ; i < strs.length ; i++)
		{
			buf.append(sep).append(strs[i]) ;
		}

		return buf.toString() ;
	}

	public static String[] toStringArray(int type)
	{
		ArrayList list = new ArrayList() ;
		// Names always come out in bit order, lowest first, whatever order the mask was built in.
		if ((type & BINARY) == BINARY) list.add("Binary") ;
		if ((type & TEXT) == TEXT) list.add("Text") ;
		if ((type & HTML) == HTML) list.add("HTML") ;
		if ((type & PARAMETER_LIST) == PARAMETER_LIST) list.add("ParameterList") ;
		if ((type & RECORDS) == RECORDS) list.add("Record") ;
		if ((type & CSV) == CSV) list.add("CSV") ;
		if ((type & FIXED_STRING) == FIXED_STRING) list.add("FixedLength") ;
		if ((type & MIME) == MIME) list.add("MIME") ;
		if ((type & XML) == XML) list.add("XML") ;

		String[] ret = new String[list.size()] ;
		return (String[])list.toArray(ret) ;
	}

	public static int strToType(String str)
	{
		// Any is matched without regard to case here; every other name goes to the flowlibrary
		// StreamType.
		if (str.equalsIgnoreCase("Any")) return -1 ;

		return com.pelvonia.asteria.flowlibrary2.stream.StreamType.strToType(str) ;
	}

}
