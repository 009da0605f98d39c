/*
 * Contract for turning a DataMap response into text, which toString then returns.
 */
package com.pelvonia.asteria.mc.webapi.writer;

import com.pelvonia.asteria.mc.webapi.DataMap;

public interface Writer
{
	void write( DataMap response );

	String toString();

}
