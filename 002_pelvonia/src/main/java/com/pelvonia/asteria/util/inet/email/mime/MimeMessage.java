package com.pelvonia.asteria.util.inet.email.mime;

import com.pelvonia.asteria.util.mime.Encoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * This class can be used as a mail message or it can manage mime messages. When used as a mime message a separate instance is created for every
 * mime part. If the mime message is part of a mail instance itself these mime messages can be become a mime body part.
 */
public class MimeMessage implements Serializable
{
	/**
	 * _definedBody is set by setBody and written through the Content-Transfer-Encoding.
	 * _messageBody is the parsed body, still transfer-encoded. _message holds the constructor's
	 * raw bytes.
	 */
	private static final long		serialVersionUID	= -2973024869423795395L;

	protected byte[]				_definedBody			=	null;

	protected byte[]				_messageBody			=	null;

	protected byte[]				_message				=	null;
	
	private String					_contentType		=	null;

	/**
	 * List order is output order. _headerIndex stores positions into this list, so every add,
	 * replace or remove must keep both in step.
	 */
	private List<MimeHeader>		_headers			=	Collections.synchronizedList(new ArrayList<MimeHeader>());

	private List<MimeMessage>		_parts				=	Collections.synchronizedList(new ArrayList<MimeMessage>());

	// Index to optimize for more than one header with the same name
	private Map<String, List<Integer>>
									_headerIndex		=	Collections.synchronizedMap(
																new HashMap<String, List<Integer>>()
															);

	/**
	 * While false, no part has changed and _message is set, getMessage returns _message unchanged
	 * instead of rebuilding it.
	 */
	protected boolean				_changed			=	false;
	
	/**
	 * Creates a new mime message.
	 */
	public MimeMessage() 
	{
		_headers	=	Collections.synchronizedList(new ArrayList<MimeHeader>());

		_parts		=	Collections.synchronizedList(new ArrayList<MimeMessage>());		
	}
	
	/**
	 * Splits at the first CRLF CRLF. Parse errors are swallowed, so a bad message yields whatever
	 * headers and body were read before the failure.
	 */
	public MimeMessage(byte[] message) 
		throws 	MimeException
	{
		_message	=	message;
		
		try
		{
			ByteBuffer buffer = new ByteBuffer(message);

			ByteBuffer body		=	new ByteBuffer();

			ByteBuffer headers	=	new ByteBuffer();

			int endHeaders = buffer.indexOf("\r\n\r\n".getBytes(StandardCharsets.US_ASCII));

			if (endHeaders != -1)
			{
				headers.append(buffer.getBuffer(0, endHeaders));
				// The +4 skips the blank line. For "A: b\r\n\r\nx", endHeaders is 4 and the body
				// starts at 8.
				body.append(buffer.getBuffer(endHeaders + 4));
			}
			else
			{
				// With no blank line, header and continuation lines are collected up to the first
				// line that is neither. After that every line is body, and each line gets its CRLF
				// back.
				ByteBufferTokenizer tokenizer = new ByteBufferTokenizer(
					buffer, "\r\n".getBytes(StandardCharsets.US_ASCII), true, false
				);

				boolean headersFound = false;

				while (tokenizer.hasMoreElements())
				{
					ByteBuffer tmp = tokenizer.nextElement();
					
					if (!headersFound && (tmp.indexOf((byte) ' ') == 0 || tmp.indexOf((byte) '\t') == 0))
					{
						headers.append(tmp);
						headers.append("\r\n".getBytes(StandardCharsets.US_ASCII));
					}
					else if (!headersFound && tmp.indexOf((byte) ':') != -1)
					{
						headers.append(tmp);
						headers.append("\r\n".getBytes(StandardCharsets.US_ASCII));
					}
					else
					{
						headersFound = true;
						body.append(tmp);
						body.append("\r\n".getBytes(StandardCharsets.US_ASCII));
					}
				}
			}

			// Handle headers	
			parseHeaders(headers);

			// Handle body
			parseBody(body);
		}
		catch (Exception exception)
		{
			// Do nothing
		}
		finally
		{
			// Parsing calls addHeader and addPart, which set _changed. Resetting it here, even
			// after a failure, makes getMessage return the original bytes.
			_changed	=	false;
		}
	}
	
	/**
	 * Returns mime message as byte array.
	 * @return byte[] mime message as byte array.
	 * @throws MimeException
	 */
	public byte[] getMessage() 
		throws 	MimeException
	{
		if (_message != null && !_changed && !partsChanged())
		{
			return _message;
		}
		
		ByteBuffer msg = new ByteBuffer();
		
		// Skipped by identity, so only the header that getHeader returns (the last one indexed) is
		// left out.
		MimeHeader bcc = getHeader("Bcc");
		
		for (int i = 0; i < _headers.size(); i++) 
		{
			MimeHeader header = _headers.get(i);
			
			if (header == bcc) 
			{
				continue;
			}
			
			msg.append(header.toString(), StandardCharsets.US_ASCII);
			msg.append("\r\n", StandardCharsets.US_ASCII);
		}
		
		// A defined body wins over a parsed one. It is encoded here, while _messageBody is already
		// encoded and is written as is.
		if (_definedBody != null && _definedBody.length > 0) 
		{
			// One empty line between header and body
			msg.append("\r\n", StandardCharsets.US_ASCII);
			
			// Returns null for values such as 7bit or 8bit, so the bytes are written raw.
			String encoding = getVerifiedEncodingName(getContentTransferEncoding());
			
			if (encoding != null) 
			{
				// Encode body
				byte[] chars = Encoder.encode(_definedBody, encoding);
				
				msg.append(new String(chars), StandardCharsets.US_ASCII);
			}
			else 
			{
				// No encoding needed
				msg.append(_definedBody);
			}
			
			if (_parts.size() > 0) 
			{
				// One empty line between body and mime part
				msg.append("\r\n", StandardCharsets.US_ASCII);
			}
		}
		else 
		{
			// One empty line between header and body
			msg.append("\r\n", StandardCharsets.US_ASCII);
			
			if (_messageBody != null && _messageBody.length > 0) 
			{
				msg.append(_messageBody);
				
				if (_parts.size() > 0) 
				{
					// One empty line between body and mime part
					msg.append("\r\n", StandardCharsets.US_ASCII);
				}
			}
		}
		
		for (int i = 0; i < _parts.size(); i++) 
		{
			// Send an empty line before every boundary
			if (i != 0 || _definedBody != null && _definedBody.length > 0) 
			{
				msg.append("\r\n", StandardCharsets.US_ASCII);
			}
			
			msg.append("--", StandardCharsets.US_ASCII);
			msg.append(getBoundary(), StandardCharsets.US_ASCII);
			msg.append("\r\n", StandardCharsets.US_ASCII);
			
			MimeMessage m = _parts.get(i);
			
			// Recursive. A part that is still unchanged after parsing is copied as its original
			// bytes.
			msg.append(m.getMessage());
		}
		
		if (_parts.size() > 0) 
		{
			// Send an empty line before every boundary
			msg.append("\r\n", StandardCharsets.US_ASCII);
			msg.append("--", StandardCharsets.US_ASCII);
			msg.append(getBoundary(), StandardCharsets.US_ASCII);
			msg.append("--", StandardCharsets.US_ASCII);
			msg.append("\r\n", StandardCharsets.US_ASCII);
		}
		
		return msg.toByteArray();
	}
	
	private boolean partsChanged()
	{
		for (int i = 0; i < _parts.size(); i++) 
		{
			MimeMessage m = _parts.get(i);
			
			if (m._changed || m.partsChanged()) 
			{
				return true;
			}
		}
		
		return false;
	}
	
	private void parseBody(ByteBuffer body) 
		throws 	UnsupportedEncodingException, 
				MimeException
	{
		MimeHeader contentTypeHeader = getHeader("Content-Type");
		
		if (contentTypeHeader == null) 
		{
			_messageBody	=	body.toByteArray();	
		}
		else 
		{
			if (contentTypeHeader.getValue().toLowerCase().startsWith("multipart") && contentTypeHeader.getAttribute("boundary") != null) 
			{
				// Mime multipart
				MimeHeaderAttr boundaryAttr = contentTypeHeader.getAttribute("boundary");
	
				// The delimiter includes the CRLF on both sides, so boundary text inside a line
				// never splits. Quotes are stripped, so boundary="abc" becomes "\r\n--abc\r\n".
				String boundary = "\r\n--" + removeChar(boundaryAttr._value.trim(), '"') + "\r\n";
					
				String endBoundary = "\r\n--" + removeChar(boundaryAttr._value.trim(), '"') + "--";
				
				int endBoundaryIndex = body.indexOf(endBoundary, StandardCharsets.US_ASCII);
				
				if (endBoundaryIndex == -1) 
				{
					// Also finds a close delimiter that has no line break before it.
					endBoundary = "--" + removeChar(boundaryAttr._value.trim(), '"') + "--";
					
					endBoundaryIndex = body.indexOf(endBoundary, StandardCharsets.US_ASCII);
				}
				
				if (endBoundaryIndex == -1) 
				{
					// Boundary wasn't found expect the whole file as a body
					body = body.getBuffer(0);
				}
				else 
				{
					// Get part after ending boundary and drop it
					body = body.getBuffer(0, endBoundaryIndex);					
				}
				
				// Check if body starts with boundary so it has to be handled by the boundary tokenizer
				if (body.startsWith("--", StandardCharsets.US_ASCII)) 
				{
					// Append new line so that the boundary tokenizer finds interior boundarys
					ByteBuffer tmp = new ByteBuffer();
					
					tmp.append("\r\n", StandardCharsets.US_ASCII);					
					
					tmp.append(body);
					
					body = tmp;
				}
				
				// Split body at boundaries
				ByteBufferTokenizer boundaryTokenizer = new ByteBufferTokenizer(body, boundary.getBytes(StandardCharsets.US_ASCII), true, false);
				
				// Use first sub part as message body
				ByteBuffer line	=	null;
				
				if (boundaryTokenizer.hasMoreElements()) 
				{
					line	=	boundaryTokenizer.nextToken();
					
					_messageBody	 = line.toByteArray();
				}
				// Handle every other sub part as mime part
				while (boundaryTokenizer.hasMoreElements()) 
				{
					line = boundaryTokenizer.nextToken();
					
					// addPart also removes this message's Content-Transfer-Encoding header. The
					// constructor's finally resets _changed afterwards.
					MimeMessage part = new MimeMessage(line.toByteArray());
					
					addPart(part);
				}
			}
			else 
			{
				_messageBody = body.toByteArray();	
			}
		}	
	}
	
	/**
	 * Folded lines (starting with space or tab) are joined to the preceding header before parsing.
	 */
	private void parseHeaders(ByteBuffer headers) 
		throws 	UnsupportedEncodingException, 
				MimeException
	{
		byte[] headerDelim = new byte[] { 13, 10 };
	
		ByteBufferTokenizer headerTokenizer = new ByteBufferTokenizer(headers, headerDelim, true);
		
		ByteBuffer line = headerTokenizer.nextToken();
		
		ByteBuffer header = new ByteBuffer();
		
		// With a single line, the whole buffer is one header, and it is kept only if valid.
		if (!headerTokenizer.hasMoreElements()) 
		{
			MimeHeader head = new MimeHeader();
			
			head.parse(headers);
			
			if (head.isValid()) 
			{
				addHeader(head);
			}
		}
		
		while (headerTokenizer.hasMoreElements()) 
		{
			boolean multiline = false;
			
			// line always runs one token ahead. It is appended here, and the next token is read to
			// look for continuations.
			header.append(line);
			
			// Read every multiline header line
			line = headerTokenizer.nextToken();
			
			while (line.startsWith(" ", StandardCharsets.US_ASCII) || line.startsWith("\t", StandardCharsets.US_ASCII)) 
			{
				// Only the line break is removed and the leading whitespace is kept. For example,
				// "Subject: a" followed by " b" gives "Subject: a b".
				header.append(line);
				
				if (!headerTokenizer.hasMoreElements()) 
				{
					// The last token was consumed as a continuation and must not be added again
					// below.
					multiline = true;
					
					break;
				}
				 
				line = headerTokenizer.nextToken();
			}
			
			if (header.toString().trim().length() > 0) 
			{
				MimeHeader head = new MimeHeader();
				
				head.parse(header);				
				
				addHeader(head);
			}
			
			header = new ByteBuffer();
			
			// The read-ahead line is the final header. Without this block it would be dropped.
			if (!headerTokenizer.hasMoreElements() && !multiline) 
			{
				header.append(line);
				
				MimeHeader last = new MimeHeader();
		
				last.parse(header);			
				
				addHeader(last);
			}
		}
	}

	protected static String removeChar(String input, char ch) 
	{		
		int len		=	input.length();
		StringBuilder buf	=	new StringBuilder(len);
		
		for (int i = 0; i < len; i++) 
		{
			char c = input.charAt(i);
			
			if (c == ch) 
			{
				continue;
			}
			
			buf.append(c);
		}
		
		return buf.toString();
	}

	// Convert b to base64 and q to quoted-printable
	protected static String getVerifiedEncodingName(String name) 
	{
		// Case-insensitive. Returns the lowercase canonical name, or null when no encoding step
		// applies. "b" and "q" are the encoded-word codes.
		if (name != null) 
		{
			String c = name.toLowerCase();
			
			if (c.equals("b")) 
			{
				return "base64";
			}
	
			if (c.equals("q")) 
			{
				return "quoted-printable";
			}
			
			if (c.equals("base64") || c.equals("quoted-printable") || c.equals("uuencode")) 
			{	
				return c;
			}
		}
		
		return null;
	}
	
	/**
	 * Defines the content type of the mime message.
	 * @param contentType Content type of the mime message. Like text/plain or multipart/mixed
	 * @throws MimeException The content type header could not be parsed.
	 */
	public void setContentType(String contentType) 
		throws 	MimeException
	{
		synchronized (this)
		{
			_contentType	=	contentType;
		}

		MimeHeader h	=	new MimeHeader("Content-Type", contentType);

		addReplaceHeader(h);
	}
	
	/**
	 * Returns the mime message content type. Like text/plain or multipart/mixed
	 * @return content type of the mime message.
	 */
	public String getContentType() 
	{
		return _contentType;
	}
	
	/**
	 * Returns the content transfer encoding of the mime message. Like base64 or quoted-printable.
	 * @return content transfer encoding of the mime message.
	 */
	public String getContentTransferEncoding() 
	{
		String contentTransferEncoding = null;
		
		MimeHeader t = getHeader("Content-Transfer-Encoding");
		
		if (t != null) 
		{
			contentTransferEncoding = t.getValue();
		}
		
		return contentTransferEncoding;
	}
	
	/**
	 * Defines the mime message body. The body is encoded with the encoding defined as content transfer encoding. 
	 * The default charset used for the mime message is assumed to be us-ascii.
	 * 
	 * @param body message body as string.
	 */
	public void setBody(String body) 
	{
		synchronized (this)
		{
			// Characters outside US-ASCII become the charset's replacement byte '?'.
			setBody(body.getBytes(StandardCharsets.US_ASCII));				
		}
	}

	/**
	 * Defines the mime message body. The body is encoded with the encoding defined as content transfer encoding and a charset 
	 * defined by the contentType.
	 * 
	 * @param body message body as string.
	 */
	public void setBody(String body, String characterSet) 
		throws 	MimeException
	{
		synchronized (this)
		{
			_changed	=	true;
			
			_definedBody = body.getBytes(characterSet == null ? StandardCharsets.US_ASCII : Charset.forName(characterSet));
			
			// Clearing the parsed body makes getBodyData and getMessage use the new body.
			_messageBody	=	null;	
			
			MimeHeader tmpType = getHeader("Content-Type");
			
			// If non defined guess it to be text/plain
			if (tmpType == null) 
			{
				tmpType	=	new MimeHeader("Content-Type", "text/plain");
			} 
	
			// If it is text set charset if necessary to us-ascii
			if (tmpType.getValue().toLowerCase().startsWith("text")) 
			{
				if(characterSet == null)
				{
					tmpType.addAttribute(new MimeHeaderAttr("charset", StandardCharsets.US_ASCII.name()));
				}
				else
				{
					tmpType.addAttribute(new MimeHeaderAttr("charset", characterSet));
				}
			}
			
			// This also adds the header when none existed. _contentType is not refreshed when an
			// existing header is replaced.
			addReplaceHeader(tmpType);
		}
	}
	
	/**
	 * Defines the mime message body. The body is encoded with the encoding defined as content transfer encoding.
	 * 
	 * @param contents message body as byte array.
	 */
	public void setBody(byte[] contents) 
	{
		synchronized (this)
		{
			_changed		=	true;
	
			// The array is stored, not copied, so later changes to it show up in the output.
			_definedBody	=	contents;
			
			_messageBody	=	null;
		}
	}
	
	/**
	 * Defines the mime message body. The body is encoded with the encoding defined as content transfer encoding.
	 * 
	 * @param file file whose content is used as message body.
	 */
	public void setBody(File file) 
		throws 	IOException
	{
		synchronized (this)
		{
			try (InputStream fin = Files.newInputStream(file.toPath()))
			{
				// The whole file is read into memory.
				byte[] body	=	IOUtils.toByteArray(fin);
				
				setBody(body);
			}
		}
	}
	
	/**
	 * Returns the header value of the provided header name.
	 * 
	 * @param name header name
	 * @return header value of the provided header name. Returns null if header couldn't be found.
	 */
	public String getHeaderValue(String name) 
	{
		String value =	null;
		
		MimeHeader h = getHeader(name);
		
		if (h != null) 
		{
			value	=	h.getValue();
		}
		
		return value;
	}
	
	/**
	 * Returns the mime header with the provided name. If the requested header with the same name appears more than once the value of 
	 * the last occurrence of the header in the mime message will be returned.
	 * 
	 * @param name header name.
	 * @return mime header. Null if the header couldn't be found.
	 */
	public MimeHeader getHeader(String name) 
	{		
		// Keys are lowercase, so lookup ignores case. A null name throws.
		List<Integer> indizes = _headerIndex.get(name.toLowerCase());
		
		if (indizes != null) 
		{
			// Get the last header index and return the according header of the list
			int index = indizes.get(indizes.size() - 1);
			
			return _headers.get(index);			
		}
		
		return null;
	}
	
	/**
	 * Returns the decoded body of the mime message. The encoding that will be used to encode the byte array to a string is obtained 
	 * by the charset in the Content-Type header. If no charset is defined ISO-8859-1 will be used.
	 * 
	 * @return decoded body. An empty string is returned if no body is available or it couldn't be decoded.
	 */
	public String getBody() 
		throws 	MimeException
	{
		String body = null;
	
		byte[] data = null;
		
		try 
		{
			Charset charset = null;
			
			// Get charset from mime header
			MimeHeader contentTypeHeader = getHeader("Content-Type");
			
			if (contentTypeHeader != null) 
			{
				MimeHeaderAttr charSetAttr = contentTypeHeader.getAttribute("charset");
				
				if (charSetAttr != null) 
				{
					// An unknown charset throws here and is caught, and the method then returns
					// "".
					charset	=	Charset.forName(charSetAttr.getValue());
				}
			}
			
			if (charset == null) 
			{
				// If no charset available use default as fallback
				charset	=	StandardCharsets.ISO_8859_1;
			}
			// Get byte array to fetch data encoded as defined by 'Content-Transfer-Encoding' header
			data = getBodyData();
			
			if (data != null) 
			{
				// Get body as string in the defined charset
				body = new String(data, charset);
			}
		}
		catch (Exception e) 
		{
			// Fall back to an empty body if an error occurred
		}	
		
		if (body == null) 
		{
			body	=	"";
		}
		
		return body;
	}
	
	/**
	 * Returns the encoded body of the mime message as byte array.
	 * 
	 * @return encoded body. Null could be returned.
	 */
	public byte[] getBodyData() 
		throws 	MimeException
	{
		byte[] body = null;
		
		try 
		{
			
			// Parsed bodies are decoded with the transfer encoding. A defined body is returned as
			// given, unencoded.
			if (_messageBody != null) 
			{
				String encodingName = null;
				
				MimeHeader codecHeader = getHeader("Content-Transfer-Encoding");
				
				if (codecHeader != null) 
				{
					encodingName	=	getVerifiedEncodingName(codecHeader.getValue());
				}
				
				if (encodingName != null) 
				{
					// Get byte array to fetch data encoded as defined by 'Content-Transfer-Encoding' header
					body	=	Encoder.decode(_messageBody, encodingName);
				}
				else 
				{
					// No transfer encoding
					body	=	_messageBody;
				}
			}
			else 
			{
				body	=	_definedBody;
			}
		}
		catch (Exception e) 
		{			 
			// On a decoding failure body stays null.
			e.printStackTrace();
		}	
		
		return body;
	}
	
	/**
	 * Returns the boundary string of the mime message. This is the 'boundary' header attribute defined by the multipart content type.
	 * 
	 * @return boundary string.
	 */
	public String getBoundary() 
		throws 	MimeException
	{
		String boundary = null;
		
		// Get boundary from mime header
		MimeHeader contentTypeHeader = getHeader("Content-Type");
		
		if (contentTypeHeader != null) 
		{
			MimeHeaderAttr boundaryAttr = contentTypeHeader.getAttribute("boundary");
	
			if (boundaryAttr != null) 
			{
				// Quotes in the value are kept here, while parseBody strips them.
				boundary	=	boundaryAttr.getValue().trim();
			}
		}
		
		return boundary;
	}
	
	private String getRandomString() 
	{
		double rand = Math.random();
		
		// Value in [0, 1000) as decimal text, for example "523.41...".
		return Double.toString(rand*1000);
	}
	
	/**
	 * Adds the provided mime message as body part to this mime message. If not already defined on this mime message the Content-Type header 
	 * will be set to 'multipart/mixed' and the default boundary named '___BoUnDaRy' followed by the actual time in MS and a random 
	 * generated string is used define the boundary string.
	 * 
	 * @param message body part to add.
	 */
	public void addPart(MimeMessage message) 
		throws 	MimeException
	{
		synchronized (this)
		{
			_changed = true;
			
			_parts.add(message);
			
			// If no boundary set default one
			if (getBoundary() == null) 
			{
				// For example "___BoUnDaRy_<millis>.<random>". It contains a dot from both parts.
				String boundary = "___BoUnDaRy_" + Long.toString(System.currentTimeMillis()) + "." + getRandomString();
				
				MimeHeader head = null;
				
				MimeHeader current = getHeader("Content-Type");
		
				// This prefix test is case-sensitive. An existing multipart header keeps its
				// subtype and only gains the boundary.
				if (current != null && current.getValue().startsWith("multipart")) 
				{
					head	=	current;
				}
				else 
				{
					head	=	new MimeHeader("Content-Type", "multipart/mixed");
				}
				
				MimeHeaderAttr attr	=	new MimeHeaderAttr("boundary", boundary);
				
				head.addAttribute(attr);
				
				addReplaceHeader(head);
				
				_contentType	=	new String("multipart/mixed");
			}
			
			// Remove Content-Transfer-Encoding from message if adding a part to it
			removeHeader("Content-Transfer-Encoding");
		}
	}
	
	/**
	 * Returns list with the body parts as mime messages.
	 * 
	 * @return body parts.
	 */
	public List<MimeMessage> getParts() 
	{
		// Live list. Changes made through it do not set _changed.
		return _parts;
	}
	
	/**
	 * Deletes the mime body part from the mime message on the provided index position.
	 * 
	 * @param index position of body part to remove.
	 */
	public void removePart(int index) 
	{
		synchronized (this)
		{
			_changed = true;
			
			_parts.remove(index);
		}
	}
	
	/**
	 * Removes all defined body parts from the mime message.
	 */
	public void removeParts() 
	{
		synchronized (this)
		{
			_changed = true;
			
			_parts.clear();
		}
	}
	
	/**
	 * Adds a new mime header to the mime message. If the header already exists it is added again to the mime message.
	 * 
	 * @param header to add.
	 */
	public void addHeader(MimeHeader header) 
	{
		synchronized (this)
		{
			_changed	=	true;
			
			// Cache latest defined content type
			if (header._name.toLowerCase().equals("content-type")) 
			{
				_contentType	=	header._value;
			}
			
			// Add header
			_headers.add(header);
			
			// Index it
			_headerIndex.computeIfAbsent(
				header.getName().toLowerCase(), n -> new ArrayList<Integer>() 
			).add(_headers.size() - 1);		
		}
	} 
	
	/**
	 * Defines a mime header. If a mime header with the same name already exists it is replaced by the provided header. Otherwise 
	 * the provided header is added.
	 * 
	 * @param header mime header to add or replace with.
	 */
	public void addReplaceHeader(MimeHeader header) 
	{
		synchronized (this)
		{
			_changed = true;
			
			// Get index of current header
			List<Integer> indizes = _headerIndex.get(header._name.toLowerCase());
			
			if (indizes != null) 
			{
				// Header is defined so replace the first indexed header
				int index = indizes.get(0);
				
				// Replace
				_headers.set(index, header);
				
				// Move the index to the end so that getHeader returns the replaced header
				indizes.add(indizes.remove(0));
			}
			else 
			{
				//Header is not defined yet so add it
				addHeader(header);
			}
		}
	}
	
	/**
	 * Defines a mime header value. If a mime header with the same name already exists the value of this header is updated. Otherwise 
	 * a new mime header is added with the provided name and value.
	 * 
	 * @param name mime header name to add.
	 * @param value mime header value.
	 */
	public void addReplaceHeader(String name, String value) 
		throws 	MimeException
	{
		synchronized (this)
		{
			MimeHeader header = new MimeHeader(name, value);
			
			addReplaceHeader(header);			
		}
	}
	
	/**
	 * Adds a mime header value. If a mime header with the same name already exists more than one header with the same name is added to the mime message. 
	 * 
	 * @param name mime header name to add.
	 * @param value mime header value.
	 */
	public void addHeader(String name, String value) 
		throws 	MimeException
	{
		addHeader(new MimeHeader(name, value));
	}
	
	/**
	 * Removes a mime header from the mime message. If a header with the same header name occured more than one time every instance of this header is deleted.
	 * 
	 * @param name mime header name to remove.
	 */
	public void removeHeader(String name) 
	{
		// Worked example: removing positions [1, 3] from five headers moves index 4 to 2 and index
		// 2 to 1.
		List<Integer> indizes = _headerIndex.remove(name.toLowerCase());
		
		if (indizes != null) 
		{
			// Sort descending
			Collections.sort(indizes, Collections.reverseOrder());
			
			// Remove from the highest index down so the remaining indexes don't shift
			for (Integer index : indizes) 
			{
				_headers.remove(index.intValue());
			}
			
			// Rebuild the index of the remaining headers
			for (List<Integer> oldIndizes : _headerIndex.values()) 
			{
				for (int i = 0; i < oldIndizes.size(); i++) 
				{
					Integer index = oldIndizes.get(i);
					
					// Shift down once for every removed header before it
					for (Integer indexRemoved : indizes) 
					{
						if (index > indexRemoved) 
						{
							index--;
						}
					}
					
					oldIndizes.set(i, index);
				}
			}
		}
	}
	
	/**
	 * Returns all mime headers of the mime message as list.
	 * 
	 * @return mime headers of the mime message.
	 */
	public List<MimeHeader> getHeaders() 
	{
		// Live list. Adding or removing through it leaves _headerIndex out of step.
		return _headers;	
	}
	
	/**
	 * Returns all mime headers of the mime message defined by the provided header name as list.
	 * 
	 * @return mime headers of the mime message defined by the provided header name 
	 */
	public List<MimeHeader> getHeaders(String name) 
	{
		// Return value
		List<MimeHeader> ret = new ArrayList<MimeHeader>();
		
		// Get list of all indizes with the header name
		List<Integer> indizes = _headerIndex.get(name.toLowerCase());
		
		// Get the headers and add them to the list
		if (indizes != null) 
		{
			for (Integer index : indizes) 
			{
				ret.add(_headers.get(index.intValue()));
			}
		}
		
		return ret;
	}

	/**
	 * Returns the mime body part defined by the provided index.
	 * 
	 * @param index position of body part in body part list.
	 * @return the mime message defined by the provided index.
	 */
	public MimeMessage getPart(int index) 
	{
		return _parts.get(index);
	}
}
