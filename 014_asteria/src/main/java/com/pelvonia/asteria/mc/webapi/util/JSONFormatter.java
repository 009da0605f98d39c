package com.pelvonia.asteria.mc.webapi.util;

import com.pelvonia.asteria.mc.webapi.Const;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.servlet.ContentsFormatter;
import com.pelvonia.asteria.mc.webapi.writer.JSONWriter;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Turns response contents into JSON bytes. A DataMap is written by JSONWriter as
 * {"result":{...}}; any other object is written as its toString() in the requested encoding.
 */
public class JSONFormatter implements ContentsFormatter {

	@Override
	public int getFormatType() {
		return Const.FORMAT_JSON;
	}

	@Override
	public byte[] format(Object contents, String encoding) throws ServletException {
		try {
			if (contents instanceof DataMap) {
				JSONWriter writer = new JSONWriter();
				writer.write((DataMap) contents);
				return writer.toString().getBytes(encoding);
			} else {
				return contents.toString().getBytes(encoding);
			}
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}
}
