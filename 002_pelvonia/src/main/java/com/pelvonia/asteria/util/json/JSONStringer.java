/*
 * Writes JSON into an in-memory buffer; toString returns the text only once the top-level value is
 * complete, otherwise null.
 */
package com.pelvonia.asteria.util.json;

import java.io.StringWriter;

public class JSONStringer extends org.json.JSONWriter {
	public JSONStringer(){
		super(new StringWriter());
	}
	
	public String toString() {
		return this.mode == 'd' ? this.writer.toString() : null;
	}
}
