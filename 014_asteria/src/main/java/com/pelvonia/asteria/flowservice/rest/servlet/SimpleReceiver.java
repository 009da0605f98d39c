/*
 * Writes REST responses and errors to the servlet response by setting status, content type and
 * no-cache headers, then writing the body with an explicit content length. The body comes from a
 * Contents stream, a Velocity template, a formatter supplied by the context, or the built-in JSON
 * and XML formatters chosen by format code. Errors are built as a small XML document and
 * serialised in the requested format.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.mc.webapi.util.DateFormat;
import com.pelvonia.asteria.flowservice.rest.util.JSONFormatter;
import com.pelvonia.asteria.flowservice.rest.util.XMLBuilder;
import com.pelvonia.asteria.flowservice.rest.util.XMLFormatter;
import com.pelvonia.asteria.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SimpleReceiver implements Receiver {
	/**
	 * Each thread gets its own DateFormat, so header formatting is never shared between concurrent
	 * requests.
	 */
	private final ThreadLocal _dateInstance = new ThreadLocal() {
		protected Object initialValue() {
			return new DateFormat();
		}
	};
	private Logger _logger;
	private TemplateHandler _templateHandler;
	private ContentsFormatter _xmlFormatter;
	private ContentsFormatter _jsonFormatter;

	public SimpleReceiver(Logger log) {
		setLogger(log);
		_templateHandler = new VelocityTemplate();
		_xmlFormatter = new XMLFormatter();
		_jsonFormatter = new JSONFormatter();
	}

	public void response(ContentsContext context) throws ServletException {
		try {
			HttpServletResponse response = context.getResponse();
			// Status and headers are set before setContents writes the body, because they cannot
			// change once the response is committed.
			response.setStatus(context.getStatus());

			// A Contents object's extra headers are set after the defaults, so they can replace
			// Cache-Control, Date or Expires.
			if (context.getContents() instanceof Contents) {
				Contents contents = (Contents) context.getContents();
				setHeader(response, contents.getContentType());
				if (contents.hasHeaders()) {
					Iterator<String> itr = contents.getHeaderKeys();
					while (itr.hasNext()) {
						String key = itr.next();
						response.setHeader(key, contents.getHeaderValue(key));
					}
				}
			} else {
				// Templated output takes its content type from the template config's format type,
				// not the context's.
				if (context.getTemplateType() != 0)
					setHeader(response, getContentType(context
							.getTemplateConfig().getFormatType(),
							context.getEncoding()));
				else
					setHeader(response, context);
			}
			setContents(context);
		} catch (ServletException e) {
			throw e;
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	public void error(HttpServletResponse response, int formatType,
			Const.ErrorType errorType, String message) throws ServletException {
		error(response, formatType, errorType, message, "utf-8");
	}

	public void error(HttpServletResponse response, int formatType,
			Const.ErrorType errorType, String message, String encoding)
			throws ServletException {
		try {
			// The body is an "error" element with "code" and "message" children; formatType only
			// picks the serialiser, e.g. 2 sends it through the JSON formatter as text/javascript.
			Document doc = (Document) getErrorObject(errorType, message);
			response.setStatus(errorType.status());
			setHeader(response, getContentType(formatType, encoding));
			byte[] data = getResponseByteArray(formatType, encoding, doc);
			response.setContentLength(data.length);
			response.getOutputStream().write(data);
		} catch (ServletException e) {
			throw e;
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	public Object getErrorObject(Const.ErrorType errorType, String message) {
		XMLBuilder xml = new XMLBuilder("error");
		Element root = xml.getDocumentElement();
		xml.append(root, "code", String.valueOf(errorType.code())).append(root,
				"message", message);
		return xml.getDocument();
	}

	public void setLogger(Logger logger) {
		_logger = logger;
	}

	protected void setHeader(HttpServletResponse response,
			ContentsContext context) {
		setHeader(response, getContentType(context.getFormatType(), context
				.getEncoding()));
	}

	protected void setHeader(HttpServletResponse response, String contentType) {
		response.setContentType(contentType);
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		Calendar cal = Calendar.getInstance();
		response.setHeader("Date", getDateFormat().getRFC1123Formatter().format(
				cal.getTime()));
		// Expires is set one second after Date, both in RFC 1123 form.
		cal.add(Calendar.SECOND, 1);
		response.setHeader("Expires", getDateFormat().getRFC1123Formatter()
				.format(cal.getTime()));
	}

	/**
	 * Maps format codes 1, 2, 4 and 8 to XML, JavaScript, HTML and plain text; any other code
	 * gives no MIME type. A non-null encoding is appended, so (2, "utf-8") gives "text/javascript;
	 * charset=utf-8" and (3, "utf-8") gives "; charset=utf-8".
	 */
	protected String getContentType(int formatType, String encoding) {
		StringBuilder contentType = new StringBuilder();
		switch (formatType) {
		case 1:
			contentType.append("application/xml");
			break;
		case 2:
			contentType.append("text/javascript");
			break;
		case 4:
			contentType.append("text/html");
			break;
		case 8:
			contentType.append("text/plain");
			break;
		}
		if (encoding != null) {
			contentType.append("; charset=" + encoding);
		}
		return contentType.toString();
	}

	protected void setContents(ContentsContext context) throws ServletException,
			IOException {
		HttpServletResponse response = context.getResponse();
		if (context.getContents() instanceof Contents) {
			Contents contents = (Contents) context.getContents();
			response.setContentLength((Long.valueOf(contents.getContentLength())
					.intValue()));
			InputStream in = contents.getInputStream();
			try {
				OutputStream outputStream = response.getOutputStream();
				byte[] buf = new byte[1024 * 4];
				int len;
				// Copies in 4 KB chunks until end of stream; the input stream is closed in finally
				// even when writing fails.
				while ((len = in.read(buf)) != -1) {
					outputStream.write(buf, 0, len);
				}
			} finally {
				in.close();
			}
		} else {
			byte[] contents;
			if (context.getTemplateType() != 0) {
				contents = getTemplateByteArray(context);
			} else {
				contents = getResponseByteArray(context);
			}
			response.setContentLength(contents.length);
			response.getOutputStream().write(contents);
		}
	}

	protected byte[] getTemplateByteArray(ContentsContext context)
			throws ServletException {
		try {
			String tmp;
			// Type 1 renders the context's own template, and any other non-zero type renders
			// "layout.vm" from the same directory; failures are logged and rethrown as
			// ServletException.
			if (context.getTemplateType() == 1) {
				tmp = _templateHandler.merge(context, _templateHandler
						.getTemplateDir(context), context.getTemplate());
			} else {
				tmp = _templateHandler.merge(context, _templateHandler
						.getTemplateDir(context), "layout.vm");
			}
			return tmp.getBytes(context.getEncoding());
		} catch (Exception e) {
			_logger.error(e.getMessage(), e);
			throw new ServletException(e);
		}
	}

	protected byte[] getResponseByteArray(ContentsContext context)
			throws ServletException {
		int formatType = context.getFormatType();
		String encoding = context.getEncoding();
		Object contents = context.getContents();
		// A formatter the context returns for the format type takes precedence over the built-in
		// ones.
		ContentsFormatter formatter = context.getFormatter(formatType);
		return ((formatter == null) ? getResponseByteArray(formatType,
				encoding, contents) : formatter.format(contents, encoding));
	}

	protected byte[] getResponseByteArray(int formatType, String encoding,
			Object contents) throws ServletException {
		// Codes 4 and 8 reuse the XML formatter; an unknown code yields an empty body with content
		// length 0.
		switch (formatType) {
		case 2:
			return _jsonFormatter.format(contents, encoding);
		case 8:
		case 4:
		case 1:
			return _xmlFormatter.format(contents, encoding);
		}
		return new byte[0];
	}

	public DateFormat getDateFormat() {
		return (DateFormat) _dateInstance.get();
	}
}
