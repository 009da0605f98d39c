/*
 * Renders API responses and errors as XML or JSON. error wraps the code and message in a
 * FailureResponse, sets the HTTP status and content type, then writes the serialized bytes with an
 * exact content length. getResponseByteArray chooses the writer from the format code.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.response.FailureResponse;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.writer.JSONWriter;
import com.pelvonia.asteria.flowservice.rest.response.writer.Writer;
import com.pelvonia.asteria.flowservice.rest.response.writer.XMLWriter;
import com.pelvonia.asteria.log.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class ApiReceiver extends SimpleReceiver {
	public ApiReceiver(Logger log) {
		super(log);
	}

	@Override
	public void error(HttpServletResponse response, int formatType,
			Const.ErrorType errorType, String message, String encoding) 
		throws ServletException {
		try {	
			FailureResponse failureResponse = (FailureResponse) getErrorObject(errorType, message);
			response.setStatus(errorType.status());
			setHeader(response, getContentType(formatType, encoding));
			byte[] data = getResponseByteArray(formatType, encoding, failureResponse);
			// Uses the byte count, not the character count, so multibyte UTF-8 text is measured
			// correctly.
			response.setContentLength(data.length);
			response.getOutputStream().write(data);
		} catch( ServletException ex ) {
			throw ex;
		} catch( IOException ex ) {
			throw new ServletException(ex);
		}
	}
	
	@Override
	public Object getErrorObject(Const.ErrorType errorType, String message) {
		return new FailureResponse(errorType.code(), message);
	}

	@Override
	protected byte[] getResponseByteArray(int formatType, String encoding,
			Object contents) throws ServletException {
		Writer writer = null;
		// Format 2 uses JSON; 1, 4 and 8 use XML; any other code yields an empty body.
		switch (formatType) {
			case 2:
				writer = new JSONWriter();
				break;
				
			case 1:
			case 4:
			case 8:
				writer = new XMLWriter();
				break;
	
		}
		if( writer != null ) {
			writer.write((ResponseMap)contents);
			try {
				// The text is encoded as UTF-8 whatever the encoding argument says.
				return writer.toString().getBytes("utf-8");
			} catch( UnsupportedEncodingException ex ) {
			}
		}
		return new byte[0];
	}
}
