/*
 * Serializes a DataMap into an XML document string whose root element is named result. write
 * starts a new buffer holding the XML declaration, then writeXMLObject recurses through the value.
 * A DataMap becomes an element wrapping one child per entry, and a DataArray repeats its own key
 * for each item. Null becomes a self-closing element, and any other value becomes an element
 * holding its escaped toString text. toString returns the buffer, or empty text if write has not
 * run.
 */
package com.pelvonia.asteria.mc.webapi.writer;

import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataMap;

import java.util.Map;

public class XMLWriter implements Writer
{
	private StringBuilder _sb = null;


	public XMLWriter()
	{}


	@Override
	public void write( DataMap response )
	{
		// Each call replaces the buffer, so a second write discards the first output instead of
		// appending to it.
		_sb = createXmlResponse();
		writeXMLObject( _sb, "result", response );
	}

	@Override
	public String toString()
	{
		if ( _sb == null )
			return "";
		return _sb.toString();
	}

	//
	// private method
	//

	private void writeXMLObject( StringBuilder buff, String key, Object value )
	{
		if ( value instanceof DataMap )
			writeXMLResponseMap( buff, key, (DataMap) value );
		else if ( value instanceof DataArray )
			writeXMLResponseArray( buff, key, (DataArray<?>) value );
		else
			if ( value == null )
				buff.append( '<' ).append( key ).append( "/>" );
			else
				appendElement( buff, key, value.toString() );
	}

	private void writeXMLResponseMap( StringBuilder buff, String key, DataMap res )
	{
		appendOpenElement( buff, key );
		// Children are written in the iteration order of the underlying map.
		for ( Map.Entry<String, Object> entry : res.getMap().entrySet() )
			writeXMLObject( buff, entry.getKey(), entry.getValue() );
		appendCloseElement( buff, key );
	}

	private <T> void writeXMLResponseArray( StringBuilder buff, String key, DataArray<T> array )
	{
		// No wrapper element is written: key item with values a and b gives
		// <item>a</item><item>b</item>, and an empty array writes nothing.
		for ( Object value : array.getList() )
			writeXMLObject( buff, key, value );
	}

	private StringBuilder createXmlResponse()
	{
		return new StringBuilder( 512 ).append( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" );
	}

	private void appendElement( StringBuilder buff, String name, String value )
	{
		appendOpenElement( buff, name );
		buff.append( encode( value ) );
		appendCloseElement( buff, name );
	}

	private void appendOpenElement( StringBuilder buff, String name )
	{
		buff.append( '<' ).append( name ).append( ">" );
	}

	private void appendCloseElement( StringBuilder buff, String name )
	{
		buff.append( "</" ).append( name ).append( ">" );
	}

	/**
	 * Escapes <, >, &, the double quote, and newline as &#xa;. All other characters pass through,
	 * and null gives empty text. For example, a<b becomes a&lt;b.
	 */
	private String encode( String src )
	{
		if ( src == null )
			return "";

		StringBuilder result = new StringBuilder();
		int n = src.length();
		for ( int i = 0; i < n; i++ )
		{
			char ch = src.charAt( i );
			switch ( ch )
			{
				case '<':
					result.append( "&lt;" );
					break;
				case '&':
					result.append( "&amp;" );
					break;
				case '\n':
					result.append( "&#xa;" );
					break;
				case '"':
					result.append( "&quot;" );
					break;
				case '>':
					result.append( "&gt;" );
					break;
				default:
					result.append( ch );
			}
		}
		return result.toString();
	}

}
