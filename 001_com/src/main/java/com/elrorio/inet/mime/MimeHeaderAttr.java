/*
 * Represents one name=value parameter of a MIME header, such as a charset or boundary. It is built
 * either by parsing raw text, which splits at the first '=', or from a separate name and value,
 * which encodes the value under MimeHeader's attribute encoding policy and quotes it when it holds
 * a special character. getValue and getValueString undo RFC 2047 encoding on read, and toString
 * rebuilds the text, using RFC2231Encoder under that policy.
 */
package com.elrorio.inet.mime;

import com.elrorio.util.ByteBuffer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class MimeHeaderAttr implements Serializable
{
	
	/**
	 * Characters that force the value into double quotes in the three-argument constructor; space,
	 * tab and line-break characters count alongside the punctuation.
	 */
	protected static final char[] TSPECIALS = {'(',')','<','>','@',',',';',':','\\','"','/','[',']','?','=',' ','\t','\r','\n','\f'};
	
	protected String name;
	
	protected String value;
	
	protected String encoding;
	
	public MimeHeaderAttr()
	{
		name     = ""; 
		value    = "";
	}
	
	public MimeHeaderAttr(String attr) throws MimeException 
	{
		this();
		// The string is converted to US-ASCII bytes, so any non-ASCII character reaches the parser
		// as '?'.
		parse(attr.getBytes(StandardCharsets.US_ASCII));
	}
	
	public MimeHeaderAttr(byte[] attr) throws MimeException 
	{
		this();
		parse(attr);
	}
	
	public MimeHeaderAttr(String name, String value) throws MimeException
	{
		
		this(name,value,"us-ascii");
	}
	
	
	public MimeHeaderAttr(String name, String value, String characterEncoding) throws MimeException
	{
		
		this.name     = name;
		this.value    = value;
		this.encoding = characterEncoding;
		
		try 
		{
			this.value = characterSetEncode(value,characterEncoding);
			
			// The quote test looks at the unencoded argument while the specials test looks at the
			// encoded field; for example "a b" is stored as "\"a b\"", while a value already
			// starting with a quote is left as is.
			if (!value.startsWith("\"") && containsSpecials()) {
				this.value = "\"" + this.value + "\"";
			}
			
		}
		catch (UnsupportedEncodingException ue) 
		{
			throw new MimeException("Unable to encode value using " + characterEncoding);
		}
		
	}
	
	
	private String characterSetEncode(String value, String characterEncoding) throws UnsupportedEncodingException
	{	
		if (MimeHeader.getAttributeEncodingPolicy()==AttributeEncodingPolicy.RFC2047) 
		{
			return RFC2047Encoder.encode(value,characterEncoding,0);
		}
		else 
		{
			return value;
		}
	}

	
	protected void parse(byte[] data) throws MimeException
	{
		ByteBuffer buf = new ByteBuffer(data);
		parse(buf);
	}
	
	protected void parse(ByteBuffer buffer) throws MimeException 
	{

		try 
		{
		
			String tmp = buffer.toString(StandardCharsets.US_ASCII).trim();
			
			
			// Only the first '=' splits: "a=b=c" gives name "a" and value "b=c"; with no '=' the
			// whole trimmed text becomes the name and value stays null.
			int start = tmp.indexOf('=');
			
			String namePart  = null;
			String valuePart = null;
			
			
			if (start == -1) 
			{
				
				namePart = tmp;
				
			}
			else
			{
				namePart    = tmp.substring(0,start);
				valuePart   = tmp.substring(start+1);
			}
			
			
			name   = namePart; 
			value  = valuePart;
			
			if (name != null)
			{
				name = name.trim();
			}
			
			
			if (value != null) 
			{
				value = value.trim();
			}
			
			
		}
		catch (StringIndexOutOfBoundsException sto) 
		{
			throw new MimeException("Unable to parse MIME header attr: " + buffer.toString(),sto);
		}
	
	}
	
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	
	public String getValue() throws MimeException 
	{
		
		String valueString = getValueString();
		// Removes every double quote, so a stored "\"x y\"" is returned as x y; a null value
		// passes through as null.
		return valueString == null ? null : MimeMessage.removeChar(valueString,'"');
	
	}
	
	
	public String getValueString()
	{
		
		if (value != null && value.indexOf("=?")!=-1) {
			return RFC2047Encoder.getDecodedValue(value);
		}
		else 
		{
			return value;
		}
		
	}
	
	
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public String toString()
	{
		
		if (value != null)
		{
			
			// If RFC2231 encoding throws, the exception is dropped and the plain name=value form
			// below is returned instead.
			if (MimeHeader.getAttributeEncodingPolicy()==AttributeEncodingPolicy.RFC2231) 
			{
				
				try
				{
					return RFC2231Encoder.encode(this);
				}
				catch (MimeException | UnsupportedEncodingException m)
				{
					
				}
				
				
			}
			
			return name + "=" + value;
		}
		else
		{
			return name;
		}
		
	}
	
	private boolean containsSpecials() 
	{
		boolean containsSpecials = false;

		char[] data = value.toCharArray();
		
		for (int i=0;i<data.length;i++) 
		{
			char c = data[i];
			for (int ts=0;ts<TSPECIALS.length;ts++)
			{
				if (c == TSPECIALS[ts]) 
				{
					containsSpecials = true;
					break;
				}
			}
		}
		return containsSpecials;
	}

	
}
