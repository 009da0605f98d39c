/*
 * Turns stream data objects into MIME parts or into Content-Type strings. It picks the media type
 * from the stream's type code and the charset through getCharset. The overloads taking
 * StreamDataObject dispatch on the runtime class to the typed overloads. The two default charsets
 * are read once from engine message entries when the class loads, and the converter's type decides
 * MIME-only steps such as transfer encodings and line-end conversion.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.util.resource.MessageFormat;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.ContentTypeParser;
import com.pelvonia.imime.Part;
import com.pelvonia.imime.SimpleParser;

public class MIMEConverter
{
	public static String MIME_CHARSET_DEFAULT;
	public static String HTTP_CHARSET_DEFAULT;
	static
	{
		MessageFormat mf = EngineInfo.getInstance();
		MIME_CHARSET_DEFAULT=mf.getMessage(802);
		HTTP_CHARSET_DEFAULT=mf.getMessage(801);
	};
	
	// option flags passed to every created Part
	private static final int DEFAULT_OPTION = 110;
	
	/**
	 * Says whether parts are built for MIME or for HTTP, which changes the charset defaults and
	 * the headers.
	 */
	private StreamDataMIME.Type _type;
	private String _charset = null;
	
	public MIMEConverter(StreamDataMIME.Type type)
	{
		this(type,null);
	}
	
	public MIMEConverter(StreamDataMIME.Type type,String charset)
	{
		_charset = charset;
		_type = type;
	}
	
	/**
	 * An explicit charset always wins. Otherwise, with no encoding, the MIME or HTTP default is
	 * used by type; with an encoding, it is kept only for HTTP, so a MIME converter labels a
	 * "UTF-16" stream with the MIME default.
	 */
	private String getCharset(String encoding)
	{
		if( _charset != null) return _charset;
		
		if(encoding == null)
			return (_type==StreamDataMIME.TYPE_MIME) ?
					MIME_CHARSET_DEFAULT : HTTP_CHARSET_DEFAULT; 
		else{
			return (_type==StreamDataMIME.TYPE_HTTP) ?
					encoding : MIME_CHARSET_DEFAULT;
		}
	}
	
	public Part createPartHeader(StreamDataText stream)
	{
		Part part = new Part(DEFAULT_OPTION);
		
		String mediaType = "text";
		String subtype = "plain";
		// Type code 256 maps to text/xml, 4 to text/html, 512 to application/json and any other
		// code to text/plain; the charset parameter is added in every case, JSON included.
		if(stream.getType()==256)
			subtype = "xml";
		else if(stream.getType()==4)
			subtype = "html";
		else if(stream.getType()==512){
			mediaType = "application";
			subtype = "json";
		}
		
		ContentTypeParser contentType = new ContentTypeParser(mediaType,subtype);
		String charset = getCharset(stream.getEncoding());
		contentType.setParameter("charset",charset);
		part.setField("Content-Type",contentType);
		
		return part;
	}
	
	/**
	 * Builds the same type as createPartHeader, but as a string, e.g. "text/html; charset="
	 * followed by the chosen charset.
	 */
	public String getContentType(StreamDataText stream)
	{
		String mediaType = "text";
		String subtype = "plain";
		if(stream.getType()==256)
			subtype = "xml";
		else if(stream.getType()==4)
			subtype = "html";
		else if(stream.getType()==512){
			mediaType = "application";
			subtype = "json";
		}
		
		StringBuilder buf = new StringBuilder(64);
		buf.append(mediaType).append("/").append(subtype);
		
		String charset =  getCharset(stream.getEncoding());
		buf.append("; charset=").append(charset);
		
		return buf.toString();
	}

	public Part toPart(StreamDataText stream)
	throws StreamException
	{
		Part part = createPartHeader(stream);

		String text = stream.strValue();

		// MIME text is marked 7bit, and its line ends become CRLF when the feed is AUTO_DETECT,
		// CR, LF, or SYSTEM with text other than CRLF.
		if(_type==StreamDataMIME.TYPE_MIME){
			LineFeed lf = stream.getLineFeed();
			
			part.setField("Content-Transfer-Encoding",new SimpleParser("7bit",false));

			if( lf==LineFeed.AUTO_DETECT ||
				lf==LineFeed.CR ||
				lf==LineFeed.LF ||
				(lf==LineFeed.SYSTEM && !lf.toString().equals("\r\n"))) text = convertCRLF(text);
		}
		part.setBodyText(text);
		return part;
	}
	
	public Part createPartHeader(StreamDataBinary stream)
	{
		Part part = new Part(DEFAULT_OPTION);

		ContentTypeParser contentType = new ContentTypeParser("application","octet-stream");
		part.setField("Content-Type",contentType);
		
		// Only MIME parts declare base64 transfer encoding.
		if(_type==StreamDataMIME.TYPE_MIME)
			part.setField("Content-Transfer-Encoding",new SimpleParser("base64",false));

		return part;
	}
	
	public Part toPart(StreamDataBinary stream)
	throws StreamException
	{
		Part part = createPartHeader(stream);
		part.setBody(new ByteBuffer(stream.byteValue()));
		return part;
	}	
	
	public Part createPartHeader(StreamDataRecord stream)
	{
		Part part = new Part(DEFAULT_OPTION);
		
		ContentTypeParser contentType = new ContentTypeParser("text","xml");
		contentType.setParameter("charset","UTF-8");
		part.setField("Content-Type",contentType);

		return part;
	}
	
	public Part toPart(StreamDataRecord stream)
	throws StreamException
	{
		Part part = createPartHeader(stream);
		byte[] b = stream.byteValue();

		part.setBody(new ByteBuffer(b));
		return part;
	}

	public Part createPartHeader(StreamDataParameterList stream)
	{
		Part part = new Part(DEFAULT_OPTION);

		// Output format 1 gives XML in UTF-8; any other format gives JSON with no charset
		// parameter.
		if(stream.getOutputFormat()==1){
			ContentTypeParser contentType = new ContentTypeParser("text","xml");
			contentType.setParameter("charset","UTF-8");
			part.setField("Content-Type",contentType);
		}
		else{
			ContentTypeParser contentType = new ContentTypeParser("application","json");
			part.setField("Content-Type",contentType);			
		}

		return part;
	}
	
	public Part toPart(StreamDataParameterList stream)
	throws StreamException
	{
		Part part = createPartHeader(stream);
		byte[] b = stream.byteValue();
		
		part.setBody(new ByteBuffer(b));
		return part;
	}
	
	/**
	 * Builds a new part from the content the stored part yields for its content parser, together
	 * with that parser.
	 */
	public Part toPart(StreamDataMIME stream)
	throws StreamException
	{
		ByteBuffer b = stream.getPart().getContent(stream.getContentParser());
		return new Part(b,stream.getContentParser(),DEFAULT_OPTION);
	}
	
	/**
	 * Tests run in the order shown; a stream of no listed class throws IllegalStateException.
	 */
	public Part toPart(StreamDataObject stream)
	throws StreamException
	{
		if(stream instanceof StreamDataText)
			return toPart((StreamDataText)stream);
		else if(stream instanceof StreamDataRecord)
			return toPart((StreamDataRecord)stream);
		else if(stream instanceof StreamDataParameterList)
			return toPart((StreamDataParameterList)stream);
		else if(stream instanceof StreamDataBinary)
			return toPart((StreamDataBinary)stream);
		else if(stream instanceof StreamDataMIME)
			return toPart((StreamDataMIME)stream);
		else
			throw new IllegalStateException();
	}
	
	/**
	 * Has no MIME branch, so a StreamDataMIME also throws IllegalStateException here.
	 */
	public Part createPartHeader(StreamDataObject stream)
	throws StreamException
	{
		if(stream instanceof StreamDataText)
			return createPartHeader((StreamDataText)stream);
		else if(stream instanceof StreamDataRecord)
			return createPartHeader((StreamDataRecord)stream);
		else if(stream instanceof StreamDataParameterList)
			return createPartHeader((StreamDataParameterList)stream);
		else if(stream instanceof StreamDataBinary)
			return createPartHeader((StreamDataBinary)stream);
		else
			throw new IllegalStateException();
	}
	
	/**
	 * Turns each lone CR and each lone LF into CRLF and leaves existing CRLF pairs alone, e.g.
	 * "a\rb\nc\r\n" becomes "a\r\nb\r\nc\r\n"; the buffer starts ten percent larger than the input
	 * to leave room for the added characters.
	 */
	public static String convertCRLF(String str)
	{
		int len = str.length();
		StringBuilder buf = new StringBuilder((int)(len*1.1));

		for(int i=0;i < len;i++){
			char c = str.charAt(i);
			if(c=='\r' && (i+1 >= len || str.charAt(i+1) != '\n'))
				buf.append("\r\n");
			else if(c=='\n' && (i==0 || str.charAt(i-1) != '\r'))
				buf.append("\r\n");
			else
				buf.append(c);
		}
		return buf.toString();
	}
	
	/**
	 * Type code 1 is binary; 2, 4, 32, 64, 256 and 512 are handled as text; 8 is a parameter list
	 * whose output format picks XML or JSON; 16 is XML. Any other code throws
	 * IllegalStateException.
	 */
	public String getContentType(StreamDataObject stream)
	{
		switch(stream.getType()){
			case 1:
				return "application/octet-stream";
	
			case 2:
			case 4:
			case 32:
			case 64:
			case 256:
			case 512:
				return getContentType((StreamDataText)stream);
			
			case 8:
				{
					StreamDataParameterList st = (StreamDataParameterList)stream;
					if(st.getOutputFormat()==1)
						return "text/xml; charset=utf-8";
					else
						return "application/json";
				}
		
			case 16:
				return "text/xml; charset=utf-8";
			}
			
		throw new IllegalStateException();
	}
}
