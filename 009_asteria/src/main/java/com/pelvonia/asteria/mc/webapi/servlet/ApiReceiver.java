/*
 * Writes API error responses: each error becomes a FailureResponse holding the code and a message,
 * serialized as XML or JSON by format type and sent with the exception's HTTP status.
 */
package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.response.FailureResponse;
import com.pelvonia.asteria.mc.webapi.writer.JSONWriter;
import com.pelvonia.asteria.mc.webapi.writer.Writer;
import com.pelvonia.asteria.mc.webapi.writer.XMLWriter;
import com.pelvonia.asteria.net.http.HttpProcess;
import com.pelvonia.asteria.net.util.ResponseUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class ApiReceiver extends SimpleReceiver {

	public ApiReceiver(Logger log, HttpProcess hprocess) {
		super(log, hprocess);
	}
	
	@Override
	public void error(HttpServletResponse res, int type, RestException exception, String message, String encoding) throws ServletException {
		try {
			FailureResponse obj = (FailureResponse)getErrorObject(exception.getCode(), message);
			res.setStatus(exception.getStatus());
			setHeader(res, getContentType(type, encoding));
			ResponseUtil.setDefaultHeaders(res, _hprocess);
			byte[] data = getResponseByteArray(type, encoding, obj);
			// The length is taken from the encoded bytes, not the string, so multi-byte UTF-8
			// characters are counted correctly.
			res.setContentLength(data.length);
			res.getOutputStream().write(data);
		} catch (ServletException ex) {
			// A ServletException is rethrown as is; only I/O failures while writing are wrapped.
			throw ex;
		} catch (IOException ex) {
			throw new ServletException(ex);
		}
	}

	@Override
	public void error(HttpServletResponse res, int type, RestException exception, String encoding) throws ServletException {
		try {
			FailureResponse obj = (FailureResponse)getErrorObject(exception.getCode(), exception.getMessage());
			res.setStatus(exception.getStatus());
			setHeader(res, getContentType(type, encoding));
			ResponseUtil.setDefaultHeaders(res, _hprocess);
			byte[] data = getResponseByteArray(type, encoding, obj);
			res.setContentLength(data.length);
			res.getOutputStream().write(data);
		} catch (ServletException ex) {
			throw ex;
		} catch (IOException ex) {
			throw new ServletException(ex);
		}
	}

	@Override
	public Object getErrorObject(int code, String message) {
		return new FailureResponse(code, message);
	}

	@Override
	protected byte[] getResponseByteArray(int type, String encoding, Object obj) throws ServletException {
		Writer writer = null;
		// Types 1, 4 and 8 are written as XML and 2 as JSON; any other type gets no writer and
		// yields an empty body.
		switch (type) {
		// XML formats
		case 1:
		case 4:
		case 8:
			writer = new XMLWriter();
			break;
		// JSON format
		case 2:
			writer = new JSONWriter();
			break;
		default:
			break;
		}
		
		if (writer != null) {
			// obj must be a DataMap for this cast to succeed; the error methods pass the
			// FailureResponse built by getErrorObject.
			writer.write((DataMap)obj);
			try {
				return writer.toString().getBytes("utf-8");
			} catch (UnsupportedEncodingException e) { }
		}
		
		return new byte[0];
	}

}
