/*
 * Writes the HTTP replies for the flow service. response() sets the status and headers, then
 * setContents() writes the body. The body is either raw bytes streamed from a Contents object, a
 * merged template, or the contents serialized by a formatter chosen from the numeric format type.
 * error() builds an XML error document and sends it through the same header and serialization
 * path. The formatters and template handler are created once per receiver and shared by all calls,
 * while the date formatter is held per thread.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.mc.webapi.util.DateFormat;
import com.pelvonia.asteria.flowservice.rest.util.JSONFormatter;
import com.pelvonia.asteria.flowservice.rest.util.XMLBuilder;
import com.pelvonia.asteria.flowservice.rest.util.XMLFormatter;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.net.http.HttpProcess;
import com.pelvonia.asteria.net.util.ResponseUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SimpleReceiver implements Receiver {
	/**
	 * Each thread lazily gets its own DateFormat from initialValue, so requests on different
	 * threads never share one instance.
	 */
	private final ThreadLocal<DateFormat> _dateInstance = new ThreadLocal<DateFormat>() {
        protected DateFormat initialValue() { return new DateFormat(); }
    };
    private Logger _logger;
    private TemplateHandler _templateHandler;
    private ContentsFormatter _xmlFormatter;
    private ContentsFormatter _jsonFormatter;
    
    protected HttpProcess _hprocess;
    
    public SimpleReceiver(Logger log, HttpProcess hprocess) {
    	_hprocess = hprocess;
    	setLogger(log);
    	_templateHandler = new VelocityTemplate();
    	_xmlFormatter = new XMLFormatter();
    	_jsonFormatter = new JSONFormatter();
    }
    
	/**
	 * The content type comes from one of three places: a Contents object carries its own type and
	 * extra headers, a template request uses the template config's format type, and anything else
	 * uses the context's format type. Headers are all set before setContents writes the body.
	 */
	public void response(ContentsContext context) throws ServletException
	{
		try {
			HttpServletResponse response = context.getResponse();
			response.setStatus(context.getStatus());
			
			if (context.getContents() instanceof Contents) {
				final Contents contents = (Contents)context.getContents();
				setHeader(response, contents.getContentType());
				if (contents.hasHeaders()) {
		            Iterator<String> itr = contents.getHeaderKeys();
		            while (itr.hasNext()) {
		                final String key = (String)itr.next();
		                response.setHeader(key, contents.getHeaderValue(key));
		            }
		        }
			} else {
				if (context.getTemplateType() != 0) {
					setHeader(response,getContentType(context.getTemplateConfig().getFormatType(),context.getEncoding()));
				} else {
					setHeader(response, context);
				}
			}
			
			ResponseUtil.setDefaultHeaders(response,this._hprocess);
			setContents(context);
		} catch (ServletException e) {
			throw e;
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Same as the five-argument form with the encoding fixed to utf-8.
	 */
	public void error(HttpServletResponse response, int formatType,Const.ErrorType errorType, String message) throws ServletException
	{
		this.error(response, formatType, errorType, message, "utf-8");
	}
	
	public void error(HttpServletResponse response, int formatType,Const.ErrorType errorType, String message,String encoding) throws ServletException
	{
		try
		{
			// The cast holds because getErrorObject builds its result with XMLBuilder; an override
			// that returns something other than a Document would fail here.
			Document doc = (Document)getErrorObject(errorType,message);
			response.setStatus(errorType.status());
			setHeader(response, getContentType(formatType, encoding));
			ResponseUtil.setDefaultHeaders(response,this._hprocess);
			// The format type picks the serializer, so 2 yields JSON and an unknown type yields an
			// empty body with content length 0.
			byte[] data = getResponseByteArray(formatType, encoding, doc);
			response.setContentLength(data.length);
			response.getOutputStream().write(data);
		}
		catch (ServletException e) {
			throw e;
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}
	
	public Object getErrorObject(Const.ErrorType errorType, String message)
	{
		// Produces an error root element whose children are code and message, e.g. code holding
		// errorType.code() and message holding the given text.
		XMLBuilder xml = new XMLBuilder("error");
		Element root = xml.getDocumentElement();
		xml.append(root, "code", String.valueOf(errorType.code()))
			.append(root, "message", message);
		return xml.getDocument(); 
	}
	
	public void setLogger(Logger logger) {
		_logger = logger; 
	}

	protected void setHeader(HttpServletResponse response, ContentsContext context)	
	{
		setHeader(response,getContentType(context.getFormatType(),context.getEncoding()));
	}

	/**
	 * Date is set to now and Expires to one second later, both in RFC 1123 form, alongside the
	 * no-cache headers.
	 */
	protected void setHeader(HttpServletResponse response, String contentType)	
	{
		response.setContentType(contentType);
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		Calendar cal = Calendar.getInstance();
    	response.setHeader("Date",getDateFormat().getRFC1123Formatter().format(cal.getTime()));
    	cal.add(Calendar.SECOND, 1);
    	response.setHeader("Expires", getDateFormat().getRFC1123Formatter().format(cal.getTime()));
	}
	
	protected String getContentType(int formatType, String encoding)
	{
		// For example, (2, "utf-8") gives "text/javascript; charset=utf-8", a null encoding leaves
		// the charset off, and an unlisted type with an encoding gives just "; charset=utf-8".
		StringBuilder contentType = new StringBuilder();
		switch (formatType) {
			case 1: contentType.append("application/xml"); break;
			case 2: contentType.append("text/javascript"); break;
			case 4: contentType.append("text/html"); break;
			case 8: contentType.append("text/plain"); break;
			default: break;	
		}
		if (encoding != null) {
			contentType.append("; charset=" + encoding);
        }
		return contentType.toString();
	}
	
	//---- Not publicly --------------------------------------------------------------------------

	protected void setContents(ContentsContext context) throws ServletException, IOException
	{
		HttpServletResponse response = context.getResponse();
		if (context.getContents() instanceof Contents) {
			Contents contents = (Contents)context.getContents();
			// The long length is narrowed with intValue, so it is exact only up to
			// Integer.MAX_VALUE.
			response.setContentLength(Long.valueOf(contents.getContentLength()).intValue());
			InputStream in = contents.getInputStream();
			try {
				ServletOutputStream outputStream = response.getOutputStream();
				// Copies in 4096-byte chunks until read returns -1; the finally closes the input
				// even if a write fails, while the servlet output stream is left open.
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					((OutputStream) outputStream).write(buf, 0, len);
				}
			} finally {
				in.close();
			}
		} else {
			byte[] contents;
	        // Any nonzero template type takes the template path, so this must agree with the
	        // branch chosen for the content type in response().
	        if (context.getTemplateType() != 0) {
	        	contents = getTemplateByteArray(context);
	        } else {
	        	contents = getResponseByteArray(context);
	        }
			response.setContentLength(contents.length);
			response.getOutputStream().write(contents);
		}
	}
	
	protected byte[] getTemplateByteArray(ContentsContext context) throws ServletException
	{
        try {
            String tmp;
            // Type 1 merges the template named by the context; every other nonzero type merges
            // layout.vm from the same template directory.
            if (context.getTemplateType() == 1) {
            	tmp = _templateHandler.merge(context,_templateHandler.getTemplateDir(context),context.getTemplate());
            } else {
                tmp = _templateHandler.merge(context,_templateHandler.getTemplateDir(context),"layout.vm");
            }
            // Any failure, including an unsupported encoding name, is logged and rethrown as
            // ServletException.
            return tmp.getBytes(context.getEncoding());
        } catch (Exception e) {
            _logger.error(e.getMessage(),e);
            throw new ServletException(e);
        }
	}
	
	protected byte[] getResponseByteArray(ContentsContext context) throws ServletException
	{
		int formatType = context.getFormatType();
		String encoding = context.getEncoding();
		Object contents = context.getContents();
		// A formatter supplied by the context takes precedence; when it returns null, the built-in
		// switch below decides.
		ContentsFormatter formatter = context.getFormatter(formatType);
		return (formatter == null) 
               ? getResponseByteArray(formatType, encoding, contents)
               : formatter.format(contents, encoding);	
	}
	
	protected byte[] getResponseByteArray(int formatType, String encoding, Object contents) throws ServletException
	{
		// Types 1, 4 and 8 all go through the XML formatter, even though getContentType labels 4
		// and 8 as text/html and text/plain.
		switch (formatType) {
		case 1:
		case 4:
		case 8: return _xmlFormatter.format(contents, encoding);
		case 2: return _jsonFormatter.format(contents, encoding);
		}
		return new byte[0];
	}
    
    public DateFormat getDateFormat() {
        return _dateInstance.get();
    }
}
