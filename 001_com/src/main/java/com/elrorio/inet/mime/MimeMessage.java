/*
 * Holds a MIME entity, made of an ordered header list, a body and nested parts, and converts
 * between it and raw bytes. The byte-array constructor splits headers from body, folds
 * continuation lines while parsing headers, and, for a multipart Content-Type with a boundary,
 * cuts the body at each delimiter into child MimeMessage objects built recursively. Callers may
 * instead build one through setBody, addHeader and addPart. getMessage returns the original bytes
 * while neither this message nor any nested part has changed, and otherwise serialises headers,
 * body and boundary-delimited parts. The headers vector keeps order and duplicates, while
 * headerIndex maps each lowercased name to the most recently added or replaced header for lookup.
 */
package com.elrorio.inet.mime;

import com.elrorio.inet.util.Codec;
import com.elrorio.inet.util.CodecFactory;
import com.elrorio.inet.util.Uuencode;
import com.elrorio.util.ByteBuffer;
import com.elrorio.util.ByteBufferTokenizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MimeMessage implements Serializable {
	/*
	 * In the event that the message body is defined using setBody(...) 
	 * rather than by specifying a fully formed message, we store it here.
	 * We use this to ensure that the MIME data is encoded prior to transmission.
	 */
	protected byte[] definedBody = null;
	
	/*
	 * In the event that the message is received, it is decomposed into its
	 * body and header, and that is stored here for parsing and analysis.
	 */
	protected byte[] messageBody = null;
	
	/**
	 * In the event that the MimeMessage object is constructed with a complete
	 * byte array representing the MIME message, it is stored here for later use.
	 */
	protected byte[] message = null;
	
	/**
	 * The content type of the message.
	 */
	protected String contentType = null;
	
	/**
	 *  The MIME headers of the message.
	 */
	protected Vector headers = new Vector();
	
	/**
	 * The character encoding for this MimeMessage.
	 */
	protected String characterEncoding = null;
	
	/**
	 * The parts contained within the MimeMessage.
	 */
	protected Vector parts = new Vector();
	
	/**
	 * The header index.
	 */
	protected Hashtable headerIndex = new Hashtable();
	
	/**
	 * While false, no part has changed and the original bytes are held, getMessage returns those
	 * bytes untouched. Every mutator sets it.
	 */
	protected boolean changed = false;
	
	/**
	 * Construct a new MimeMessage object.
	 */
	public MimeMessage() 
	{
		
		headers      = new Vector();
		parts        = new Vector();
		
	}
	
	
	public MimeMessage(byte[] message) throws MimeException
	{
		
		// The original bytes are kept so getMessage can return them untouched; changed is reset in
		// the finally block because the addHeader and addPart calls made while parsing set it.
		this.message = message;
		
		try 
		{
			ByteBuffer buffer = new ByteBuffer(message);
			ByteBuffer body = null;
			ByteBuffer headers = null;
			headers = new ByteBuffer();
			body = new ByteBuffer();
			
			// The first blank line ends the headers and its four bytes belong to neither side, so
			// "A: b" CRLF CRLF "body" yields headers "A: b" and body "body".
			int endHeaders = buffer.indexOf("\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			
			if (endHeaders != -1) 
			{
				
				headers.append(buffer.getBuffer(0,endHeaders));
				body.append(buffer.getBuffer(endHeaders+4));
				
			}
			else
			{
				
				// Without a blank line, lines are classified one at a time: a line starting with a
				// space or tab, or holding a colon, stays in the headers until the first other
				// line, after which every line goes to the body; each kept line gets its CRLF
				// back.
				ByteBufferTokenizer tz = new ByteBufferTokenizer(buffer,"\r\n".getBytes(StandardCharsets.US_ASCII),true,false);
				boolean headersFound = false;
				int count = 0;
				while (tz.hasMoreElements()) 
				{
					
					ByteBuffer tmp = (ByteBuffer)tz.nextElement();
					

					if (!headersFound && (tmp.indexOf((byte)32)==0||tmp.indexOf((byte)9)==0))
					{
						headers.append(tmp);
						headers.append("\r\n".getBytes(StandardCharsets.US_ASCII));
					}
					else if (!headersFound && tmp.indexOf((byte)58)!=-1)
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
					
					count++;
					
				}
				
			}	
			
			// Headers must be parsed first because parseBody reads Content-Type and its boundary
			// through getHeader. Any exception during parsing is not reported, and the object
			// keeps whatever headers and parts were added before it.
			parseHeaders(headers);
			parseBody(body);
			
			
		}
		catch (Exception e) 
		{
			
		}
		finally 
		{
			changed = false;	
		}
		
		
	}
	
	/**
	 * Return the message.
	 */
	public byte[] getMessage() throws MimeException
	{
		
		// if the message was specified and has not changed, then return the message
		if (message != null && !changed && !partsChanged()) 
		{
			// The cached bytes are returned only when no nested part at any depth reports a
			// change, as checked by partsChanged.
			return message;
		}
		
		ByteBuffer msg = new ByteBuffer();
		
		// Headers are written in insertion order, each followed by CRLF; the blank line closing
		// the header block is appended by whichever body branch runs below.
		for (int i=0;i<headers.size();i++) 
		{
			MimeHeader header = (MimeHeader)headers.elementAt(i);
			msg.append(header.toString(),StandardCharsets.US_ASCII);
			msg.append("\r\n",StandardCharsets.US_ASCII);
		}
		
		// If we have a defined body then we encode and use that, otherwise
		// we output the received message body as is.
		if (definedBody != null && definedBody.length > 0) 
		{
			
			// Blank line ending the headers. This branch only runs for a non-empty definedBody; an
			// empty array falls through to the received-body branch.
			msg.append("\r\n",StandardCharsets.US_ASCII);
			
			// definedBody is set through the setBody calls, so the data
			// needs to be converted to MIME encoding.
			String encoding = getContentTransferEncoding();
			// The body is encoded with the codec named by Content-Transfer-Encoding; when the
			// factory returns no codec, the raw bytes are written.
			Codec codec = CodecFactory.getCodec(encoding);
			if (codec != null) 
			{
				
				char[] encodedData = codec.encode(definedBody);
				
				// Special Case for Uuencode
				if (codec instanceof Uuencode) 
				{
					for (int i=0;i<encodedData.length;i++) 
					{
						// Uuencoded output gets a bare LF before every 64th character, so 130
						// characters are written as lines of 64, 64 and 2.
						if (i%64==0&&i>0) 
						{
							msg.append('\n');
						}
						msg.append(encodedData[i]);
					}
					
				}
				else 
				{
					msg.append(new String(encodedData),StandardCharsets.US_ASCII);
				}
				
			}
			else
			{
				msg.append(definedBody);
			}
			
			if (parts.size()>0) 
			{
				msg.append("\r\n",StandardCharsets.US_ASCII);
			}
			
			for (int i=0;i<parts.size();i++) 
			{
				
				// Together with the CRLF added above, the first delimiter follows the defined body
				// after two CRLFs; each later delimiter is preceded by one CRLF after the previous
				// part.
				if (i==0) 
				{

					if (definedBody!=null) 
					{
						msg.append("\r\n",StandardCharsets.US_ASCII);
					}
					
				}
				else 
				{
					msg.append("\r\n",StandardCharsets.US_ASCII);
				}
				
				// Each part is written as "--" + boundary + CRLF followed by the part's own
				// getMessage output, which recurses into its nested parts.
				msg.append("--",StandardCharsets.US_ASCII);
				msg.append(getBoundary(),StandardCharsets.US_ASCII);
				msg.append("\r\n",StandardCharsets.US_ASCII);
				MimeMessage m = (MimeMessage)parts.elementAt(i);
				msg.append(m.getMessage());	
				
			}
			
			// The closing delimiter "--" + boundary + "--" with a trailing CRLF is written only
			// when at least one part exists.
			if (parts.size()>0)
			{
				msg.append("\r\n",StandardCharsets.US_ASCII);
				msg.append("--",StandardCharsets.US_ASCII);
				msg.append(getBoundary(),StandardCharsets.US_ASCII);
				msg.append("--",StandardCharsets.US_ASCII);
				msg.append("\r\n",StandardCharsets.US_ASCII);
			}
			
		}
		else 
		{
			
			
			// A received body is written as stored, without re-encoding, and is separated from the
			// first delimiter by one CRLF, unlike the defined-body branch; with no body the first
			// delimiter follows the header blank line directly.
			msg.append("\r\n",StandardCharsets.US_ASCII);
			if (messageBody != null && messageBody.length > 0) 
			{
				msg.append(messageBody);  
				if (parts.size()>0) 
				{
					msg.append("\r\n",StandardCharsets.US_ASCII);
				}
			}
			
			
			for (int i=0;i<parts.size();i++) 
			{
				
				if (i!=0) 
				{
					msg.append("\r\n",StandardCharsets.US_ASCII);
				}
				
				msg.append("--",StandardCharsets.US_ASCII);
				msg.append(getBoundary(),StandardCharsets.US_ASCII);
				msg.append("\r\n",StandardCharsets.US_ASCII);
				
				MimeMessage m = (MimeMessage)parts.elementAt(i);
				msg.append(m.getMessage());	
				
			}
			
			if (parts.size()>0) 
			{

				msg.append("\r\n",StandardCharsets.US_ASCII);
				msg.append("--",StandardCharsets.US_ASCII);
				msg.append(getBoundary(),StandardCharsets.US_ASCII);
				msg.append("--",StandardCharsets.US_ASCII);
				msg.append("\r\n",StandardCharsets.US_ASCII);
			}
			
		}
		
		
		return msg.toByteArray();
		
	}
	

	/**
	 * Walks the part tree depth-first and returns true as soon as any descendant has its changed
	 * flag set; this message's own flag is checked by the caller.
	 */
	private boolean partsChanged()
	{
		for (int i=0;i<parts.size();i++) 
		{
			MimeMessage m = (MimeMessage)parts.elementAt(i);
			if (m.changed || m.partsChanged()) 
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Without a Content-Type, or with a non-multipart type or no boundary attribute, the whole
	 * body is kept in messageBody; for multipart, the text before the first delimiter becomes
	 * messageBody and each later segment becomes a child part.
	 */
	private void parseBody(ByteBuffer body) throws UnsupportedEncodingException,MimeException
	{
		
		MimeHeader contentTypeHeader = getHeader("Content-Type");
		
		if (contentTypeHeader == null) 
		{
			
			messageBody = body.toByteArray();
			
		}
		else 
		{
			
			if (contentTypeHeader.getValue().toLowerCase().startsWith("multipart") && contentTypeHeader.getAttribute("boundary")!=null) 
			{
				
				MimeHeaderAttr boundaryAttr = contentTypeHeader.getAttribute("boundary");
				// Delimiters use the boundary with its quotes removed; the inner one includes CRLF
				// on both sides, so for boundary xyz it is CRLF + "--xyz" + CRLF.
				String boundary = "\r\n--" + removeChar(boundaryAttr.value.trim(),'"') + "\r\n";
				String endBoundary = "\r\n--" + removeChar(boundaryAttr.value.trim(),'"') + "--";
				int endBoundaryIndex = body.indexOf(endBoundary,StandardCharsets.US_ASCII);
				
				// If the closing delimiter is not preceded by CRLF, it is searched for again
				// without one; when absent both times the whole body is kept, otherwise everything
				// from it onward is dropped.
				if (endBoundaryIndex == -1)
				{
					endBoundary = "--" + removeChar(boundaryAttr.value.trim(),'"') + "--";
					endBoundaryIndex = body.indexOf(endBoundary,StandardCharsets.US_ASCII);
				}
				
				if (endBoundaryIndex == -1) 
				{
					body = body.getBuffer(0);
				}
				else 
				{
					body = body.getBuffer(0,endBoundaryIndex);
				}
				
				// A body opening directly with a delimiter gets a CRLF prefixed so that first
				// delimiter matches the CRLF-led pattern like the others.
				if (body.startsWith("--",StandardCharsets.US_ASCII)) 
				{
					
					ByteBuffer tmp = new ByteBuffer();
					tmp.append("\r\n",StandardCharsets.US_ASCII);
					tmp.append(body);
					body = tmp;
					
				}
				
				ByteBufferTokenizer boundaryTokenizer = new ByteBufferTokenizer(body,boundary.getBytes(StandardCharsets.US_ASCII),true,false);
				
				ByteBuffer line = null;
				
				// The first line is always just passed as is.
				if (boundaryTokenizer.hasMoreElements()) 
				{
					// The first token, the preamble before the first delimiter, is stored as this
					// message's messageBody and is written back by getMessage ahead of the parts.
					line = boundaryTokenizer.nextToken();
					messageBody = line.toByteArray();
				}
				
				while (boundaryTokenizer.hasMoreElements()) 
				{
					
					line = boundaryTokenizer.nextToken();
					// Each remaining segment is parsed recursively as a full MIME entity; addPart
					// sets changed, which the constructor later clears, and also removes this
					// message's Content-Transfer-Encoding header.
					MimeMessage part = new MimeMessage(line.toByteArray());		
					addPart(part);
					
				}
				
			}
			else 
			{
				
				
				messageBody = body.toByteArray();	
			
			}
			
			
		}
		
		
	}
	
	
	/**
	 * Splits the header block at CRLF and joins continuation lines, those starting with a space or
	 * tab, onto the preceding header before parsing each into a MimeHeader.
	 */
	private void parseHeaders(ByteBuffer headers) throws UnsupportedEncodingException,MimeException 
	{
		
		byte[] headerDelim = {13,10};
		ByteBufferTokenizer headerTokenizer = new ByteBufferTokenizer(headers,headerDelim,true);
		
		ByteBuffer line   = headerTokenizer.nextToken();
		ByteBuffer header = new ByteBuffer();
		
		
		// A block with a single line never enters the loop below, so it is parsed here as one
		// header and kept only if MimeHeader.isValid accepts it.
		if (!headerTokenizer.hasMoreElements()) 
		{
			
			MimeHeader head = new MimeHeader();
			head.parse(headers);
			if (head.isValid())
			{	
				addHeader(head);
			}
			
		}
		
		// For "A: 1" CRLF " x" CRLF "B: 2", the first pass builds "A: 1 x" and parses it, then
		// parses "B: 2" as the final header.
		while (headerTokenizer.hasMoreElements()) 
		{
			
			boolean multiline = false;
			header.append(line);
			// The line read here is the candidate start of the next header; the loop always holds
			// one line of lookahead.
			line = headerTokenizer.nextToken();
			
			// If the line starts with one or more spaces or tab, then it is a multi-line
			// header so we just accumulate more data into the header until a new header
			// presents itself or there are no more lines left.
			while(line.startsWith(" ",StandardCharsets.US_ASCII) || line.startsWith("\t",StandardCharsets.US_ASCII)) 
			{
				
				// Removes only the line break and keeps the leading whitespace.
				// "Subject: a" + CRLF + " b" becomes "Subject: a b".
				header.append(line);
				
				// When the input ends inside a continuation, multiline records that the last line
				// is already in header, so it is not parsed again below.
				if (!headerTokenizer.hasMoreElements())
				{
					multiline = true;
					break;
				}
				line = headerTokenizer.nextToken();
				
			}

			// As this could be the end of the header section, we check to see if the
			// header has length prior to parsing it.
			if (header.toString().trim().length()>0) 
			{
				
				MimeHeader head = new MimeHeader();
				head.parse(header);
				addHeader(head);
				
			}
			
			header = new ByteBuffer();
			
			// With no lines left, the lookahead line would otherwise be lost, so it is parsed on
			// its own as the last header.
			if (!headerTokenizer.hasMoreElements() && !multiline){
				header.append(line);
				MimeHeader last = new MimeHeader();
				last.parse(header);	
				addHeader(last);
			}
			
		}
		
	}
	
	/**
	 * Strips every occurrence of the given character from a String.
	 */
	protected static String removeChar(String a, char ch)
	{
		
		// For example removeChar("\"abc\"", '"') returns abc; each character is compared exactly.
		int len = a.length();
		StringBuffer buf = new StringBuffer(len);
		
		for(int i=0 ; i<len ; ++i){
			char c = a.charAt(i);
			if(c != ch){
				buf.append(c);
			}
		}
		
		return buf.toString();
		
	}
	
	public void setContentType(String contentType) throws MimeException 
	{
		
		synchronized (this) 
		{	
			// The cached field is set here because addReplaceHeader only updates contentType when
			// it falls back to addHeader, not when it replaces an existing header.
			this.contentType = contentType;
		}
		
		MimeHeader h = new MimeHeader("Content-Type",contentType);
		addReplaceHeader(h);
		
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public String getContentTransferEncoding() {
		
		// Returns null when the header is absent; getMessage passes that result straight to
		// CodecFactory.
		String contentTransferEncoding = null;
		
		MimeHeader header = getHeader("Content-Transfer-Encoding");
		
		if (header != null) 
		{
			contentTransferEncoding = header.getValue();
		}

		
		return contentTransferEncoding;
		
	}
	
	/**
	 * Set the body of the message as specified by the file reference.
	 */
	private File bodyAsFile = null;
	public void setBodyAsFile(File body) 
	{
		changed       = true;
		bodyAsFile    = body;
		// A non-empty placeholder makes getMessage take the defined-body branch; the file is not
		// read here, so these placeholder bytes are what getMessage and getBodyData use.
		definedBody   = "[PlaceHolder]".getBytes(StandardCharsets.US_ASCII);
		messageBody   = null;

	}
	
	/**
	 * Get the body as set for a file.
	 */
	public File getBodyAsFile() 
	{
		return bodyAsFile;
	}
	
	
	public void setBody(String body) 
	{
		synchronized (this) 
		{
			// Uses US-ASCII, turning non-ASCII characters into '?', and unlike the two-argument
			// form leaves Content-Type untouched.
			setBody(body.getBytes(StandardCharsets.US_ASCII));	
		}
		
	}
	
	public void setBody(String body, String characterSet) throws MimeException
	{
		
		synchronized (this) 
		{
			
			changed       = true;
			// A null character set means US-ASCII; an unknown name makes Charset.forName throw an
			// unchecked exception rather than MimeException.
			definedBody   = body.getBytes(characterSet == null ? StandardCharsets.US_ASCII : Charset.forName(characterSet));
			messageBody   = null;
			
			MimeHeader tmpType = getHeader("Content-Type");
			
			if (tmpType == null) 
			{
				// Without a Content-Type header a text/plain one is created, so the charset
				// attribute below is recorded for it.
				tmpType = new MimeHeader("Content-Type","text/plain");
			}
			
			// Only text types get a charset attribute, named after the chosen set or US-ASCII when
			// none was given.
			if (tmpType.getValue().toLowerCase().startsWith("text"))
			{		
				
				if (characterSet == null) 
				{
					tmpType.addAttribute(new MimeHeaderAttr("charset",StandardCharsets.US_ASCII.name()));
				} 
				else 
				{	
					tmpType.addAttribute(new MimeHeaderAttr("charset",characterSet));	
				}	
				
			}
			
			addReplaceHeader(tmpType);
			
		}
		
	}
	
	public void setBody(byte[] contents)
	{
		
		synchronized (this) 
		{
			changed       = true;
			// The caller's array is stored as is, and messageBody is cleared so getMessage and
			// getBodyData use this body instead of received bytes.
			definedBody   = contents;
			messageBody   = null;	
		}
		
	}
	
	public void setBody(File file) throws IOException
	{
		
		synchronized (this) 
		{
			
			try (InputStream fin = Files.newInputStream(file.toPath());
				 ByteArrayOutputStream bout = new ByteArrayOutputStream())
			{
				
				// Reads the whole file into memory in 1024-byte chunks and hands it to
				// setBody(byte[]); try-with-resources closes both streams even when reading fails.
				byte[] buffer = new byte[1024];
				int b = 0;
				
				while ((b = fin.read(buffer))!=-1) 
				{
					bout.write(buffer,0,b);
				}
				
				setBody(bout.toByteArray());
			}
			
		}	
			
	}
	
	public String getHeaderValue(String name)
	{
		
		String value = null;
		MimeHeader h = getHeader(name);
		
		if (h != null) 
		{
			value = h.getValue();
		}
	
		return value;
		
	}
	
	public MimeHeader getHeader(String name) 
	{
		
		// Tries the lowercased name first; the key scan below matches any key case-insensitively,
		// and null means no such header.
		MimeHeader header = (MimeHeader)headerIndex.get(name.toLowerCase());
		String tmp;
		if (header == null) 
		{
				
			Enumeration e =  headerIndex.keys();
				
			while (e.hasMoreElements()) 
			{	
				tmp = (String)e.nextElement();	
				if (tmp.equalsIgnoreCase(name)) 
				{	
					header = (MimeHeader)headerIndex.get(tmp);	
					break;	
				}	
			}
			
		}
		
		return header;
		
	}
	
	public String getBody() throws MimeException
	{
			
		String body = null;
		byte[] d = null;
		
		try 
		{	
			
			// The charset attribute of Content-Type picks the decoding, defaulting to ISO-8859-1;
			// any exception, including an unknown charset name, leaves body null, which is
			// returned as an empty string.
			Charset charset = null;
			MimeHeader contentTypeHeader = getHeader("Content-Type");
			
			if (contentTypeHeader != null) 
			{
				
				MimeHeaderAttr charSetAttr = contentTypeHeader.getAttribute("charset");
				if (charSetAttr != null) 
				{
					charset = Charset.forName(charSetAttr.getValue());
				}
				
			}
			
			if (charset == null) 
			{
				charset = StandardCharsets.ISO_8859_1;
			}

			d = getBodyData();
			
			if (d != null) 
			{
				body = new String(d,charset);
			}
			
		}
		catch (Exception e) 
		{
			//TODO Exception Handling - Suppressed
		}
		
		if (body == null) 
		{
			body = "";
		}
		
		return body;
		
	}


	public byte[] getBodyData() throws MimeException
	{
		
		
		byte[] body = null;
		
		try {
			
			// Received bodies are decoded with the codec named by Content-Transfer-Encoding,
			// reading the bytes as US-ASCII characters; without a codec they are returned as
			// stored, and a defined body is returned unencoded. If decoding throws, the trace is
			// printed and null is returned.
			if (messageBody != null) 
			{

				Codec codec = null;
				MimeHeader codecHeader = getHeader("Content-Transfer-Encoding");
				
				if (codecHeader != null) 
				{
					
					codec = CodecFactory.getCodec(codecHeader.getValue());
					
				}
				
				if (codec != null) 
				{
					
					char[] encoded = new String(messageBody,StandardCharsets.US_ASCII).toCharArray();
					body = codec.decode(encoded);
					
				}
				else 
				{	
					body = messageBody;	
				}
			}
			else 
			{
				body = definedBody;
			}
			
		}
		catch (UnsupportedEncodingException use)
		{
			use.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}


		return body;
		
		
	}
	
	public byte[] getRawBodyData()
	{
		
		byte[] body = null;
		
		// Same source choice as getBodyData but never decodes; received bytes take priority over a
		// defined body.
		if (messageBody != null) 
		{
			body = messageBody;
		}
		else 
		{
			body = definedBody;
		}
		
		return body;
		
	}
	
	public String getBoundary() throws MimeException 
	{
		
		String boundary = null;
		MimeHeader contentTypeHeader = getHeader("Content-Type");
		
		if (contentTypeHeader != null) 
		{
			MimeHeaderAttr boundaryAttr = contentTypeHeader.getAttribute("boundary");
			if (boundaryAttr != null) 
			{
				// getValue strips quotes, so boundary="abc" yields abc; the result is null when
				// Content-Type or its boundary attribute is absent.
				boundary = boundaryAttr.getValue().trim();
			}
		}
		
		return boundary;
		
	}
	
	private String getRandomString() 
	{
		double rand = Math.random();
		// Double.toString of a random value in [0, 1000), used only to vary generated boundaries.
		return Double.toString(rand*1000); 
	}
	
	public void addPart(MimeMessage message) throws MimeException
	{
		
		synchronized (this) 
		{
			changed = true;
			parts.addElement(message);
		
			// If the message does not specify a boundary, we just create one and set it
			// to multipart/mixed.  
			
			if (getBoundary()==null)
			{
				
				// A boundary is generated only when none exists, from the current time and a
				// random value; an existing multipart Content-Type keeps its type and gains the
				// attribute, any other is replaced by multipart/mixed.
				String boundary = "___BoUnDaRy_" + Long.toString(System.currentTimeMillis()) + "." + getRandomString(); 
				
				MimeHeader current = getHeader("Content-Type");
				MimeHeader head = new MimeHeader("Content-Type","multipart/mixed");
				
				if (current!=null&&current.getValue().startsWith("multipart")) 
				{
					head = current;
				}
				
				MimeHeaderAttr attr = new MimeHeaderAttr("boundary",boundary);
				head.addAttribute(attr);
				addReplaceHeader(head);
				contentType = new String("multipart/mixed"); 
				
			}
			
			// Runs on every call, whether or not a boundary was generated.
			removeHeader("Content-Transfer-Encoding");
			
		}
		
	}
	
	public Enumeration getParts()
	{
		return parts.elements();
	}

	
	public void removePart(int index)
	{
		
		synchronized (this) 
		{
			changed = true;
			// Vector.removeElementAt throws ArrayIndexOutOfBoundsException for an index outside
			// the current range.
			parts.removeElementAt(index);
		}
		
	}
	
	public void removeParts() 
	{
		synchronized (this) 
		{
			changed = true;
			parts.clear();
		}
	}
	
	public void addHeader(MimeHeader header) 
	{
		
		synchronized (this) 
		{
			changed = true;
			// Earlier headers of the same name are kept, so the vector holds all of them for
			// output while the index points only at the newest; a Content-Type header also
			// refreshes the cached contentType.
			if (header.name.toLowerCase().equals("content-type")) 
			{
				contentType = header.value;
			}
		
			headers.addElement(header);
			headerIndex.put(header.getName().toLowerCase(),header);
			
		}
		
	}

	
	
	public void addReplaceHeader(MimeHeader header)
	{
		synchronized (this) 
		{
			changed = true;
			// Replaces the first header with a matching name in place, keeping its position; later
			// duplicates stay in the vector. The index is updated on both paths so getHeader
			// returns the new header.
			int index = getHeaderIndex(header.name);
			if (index == -1) 
			{	
				addHeader(header);
			}
			else 
			{	
				headers.set(index,header);	
			}
			
			headerIndex.put(header.name.toLowerCase(),header);
			
		}
	}


	public void addReplaceHeader(String name, String value) throws MimeException
	{
		
		synchronized (this) 
		{
			MimeHeader header = new MimeHeader(name,value);
			addReplaceHeader(header);
		}
		
	}
	
	private int getHeaderIndex(String name)
	{
		
		int index = -1;
		for (int i=0;i<headers.size();i++) 
		{
			MimeHeader h = (MimeHeader)headers.elementAt(i);
			// Position of the first header whose name matches case-insensitively, or -1 when none
			// does.
			if (h.name.toLowerCase().equals(name.toLowerCase())) 
			{
				index = i;
				break;
			}
		}
		
		return index;
		
	}
	
	public void addHeader(String name, String value) throws MimeException
	{
		addHeader(new MimeHeader(name,value));
	}

	
	public void removeHeader(String name) 
	{
		
		// Nothing happens, and changed keeps its value, when the index has no entry for the name.
		// Matches are collected first and removed afterwards so the scan is not disturbed by
		// shifting positions.
		if (headerIndex.containsKey(name.toLowerCase())) 
		{
			
			changed = true;
			
			
			Vector toRemove = new Vector();
			for (int i=0;i<headers.size();i++)
			{
				
				MimeHeader h = (MimeHeader)headers.elementAt(i);
				if (h.getName().equalsIgnoreCase(name)) 
				{
					toRemove.add(h);
				}
				
			}
			
			for (int i=0;i<toRemove.size();i++) 
			{
				
				headers.remove(toRemove.elementAt(i));
				
			}
			
			headerIndex.remove(name.toLowerCase());
			
		}
		
		
	}
	
	public Enumeration getHeaders()
	{
		return headers.elements();
	}

	public Enumeration getHeaders(String name)
	{
		
		// Collects every header with that name in insertion order, unlike getHeader which returns
		// only one.
		Vector tmp = new Vector();
		
		for (int i=0;i<headers.size();i++)
		{
			
			MimeHeader h = (MimeHeader)headers.elementAt(i);
			if (h.getName().equalsIgnoreCase(name)) 
			{
				tmp.addElement(h);
			}
			
		}
		
		return tmp.elements();
		
	}

	
	public MimeMessage getPart(int index) 
	{
		// Throws ArrayIndexOutOfBoundsException when index is not below the part count.
		return (MimeMessage)parts.elementAt(index);
	}
	
	
	
	
}
