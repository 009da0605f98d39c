/*
 * Renders a DataMap as JSON text with Gson's streaming JsonWriter, recursing into nested DataMap
 * and DataArray values. The text is kept in _text until toString() returns it. Each write call
 * replaces the previous text, so an instance holds only the latest result.
 */
package com.pelvonia.asteria.mc.webapi.writer;

import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataMap;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import com.google.gson.stream.JsonWriter;

/**
 * Renders a DataMap as JSON. write wraps it as {"result":{...}}, the JSON counterpart of the
 * XMLWriter root element; writeWithoutResultProperty writes the map itself.
 */
public class JSONWriter implements Writer
{
	private String _text = null;


	public JSONWriter()
	{}


	@Override
	public void write( DataMap response )
	{
		// For example, a response holding a=1 renders as {"result":{"a":1}}.
		DataMap root = new DataMap();
		root.putDataMap( "result", response );
		writeWithoutResultProperty( root );
	}

	public void writeWithoutResultProperty( DataMap response )
	{
		StringWriter sw = new StringWriter( 512 );
		// Closing the JsonWriter also closes sw, which is harmless because StringWriter.toString
		// still works after close.
		try ( JsonWriter jw = new JsonWriter( sw ) )
		{
			writeJSONObject( jw, response );
		}
		catch ( IOException e )
		{
			// a StringWriter does not fail
			throw new IllegalStateException( e );
		}
		_text = sw.toString();
	}

	@Override
	public String toString()
	{
		// Before any write call, an empty string is returned.
		if ( _text == null )
			return "";
		return _text;
	}

	//
	// private method
	//

	private void writeJSONObject( JsonWriter jw, Object value ) throws IOException
	{
		// Null becomes JSON null. Number and Boolean values stay unquoted literals, and any other
		// value, such as a Date, becomes a quoted string. A NaN or infinite Double makes the
		// non-lenient JsonWriter throw IllegalArgumentException.
		if ( value == null )
			jw.nullValue();
		else if ( value instanceof DataMap )
		{
			jw.beginObject();
			// Keys are written in the order getMap() iterates them.
			for ( Map.Entry<String, Object> entry : ( (DataMap) value ).getMap().entrySet() )
			{
				jw.name( entry.getKey() );
				writeJSONObject( jw, entry.getValue() );
			}
			jw.endObject();
		}
		else if ( value instanceof DataArray )
		{
			jw.beginArray();
			for ( Object item : ( (DataArray<?>) value ).getList() )
				writeJSONObject( jw, item );
			jw.endArray();
		}
		else if ( value instanceof Number )
			jw.value( (Number) value );
		else if ( value instanceof Boolean )
			jw.value( ( (Boolean) value ).booleanValue() );
		else
			jw.value( value.toString() );
	}

}
