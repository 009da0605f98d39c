/*
 * Holds request headers as one value per name in a HashMap. AbstractMethod.openConnection walks
 * getHeaderNames and getHeader to add each one to the connection. A null name or value is ignored,
 * and setting an existing name replaces its value.
 */
package com.pelvonia.asteria.net.http.speaker.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * リクエストにセットするヘッダーを表すオブジェクトです。<br>
 */
public class HttpHeader {

	Map<String,String> params = null;
	
	public HttpHeader() {
		super();
		params = new HashMap<String,String>();
	}

	/**
	 * The map is copied, so later changes to either header object leave the other unchanged.
	 */
	public HttpHeader( HttpHeader header ) {
		super();
		params = new HashMap<String,String>( header.params );
	}
	
	public void setHeader( String name , String value ) {
		
		if( name == null || value == null ) {
			return;
		}
		
		this.params.put( name, value );
	}

	public void setHeader( HttpHeader header ) {
		
		if( header == null || header.params == null ) {
			return;
		}
		
		this.params.putAll( header.params );
	}
	
	public String getHeader( String name ) {
		return this.params.get( name );
	}
	
	/**
	 * The returned array is a snapshot in HashMap iteration order, not insertion order.
	 */
	public String[] getHeaderNames() {
		Iterator<String> i = this.params.keySet().iterator();
		List<String> names = new ArrayList<String>();
		while( i.hasNext() ) {
			names.add(i.next());
		}
		
		return names.toArray( new String[names.size()] );
	}
	
	public boolean containsHeader( String name ) {
		return this.params.containsKey( name );
	}
}
