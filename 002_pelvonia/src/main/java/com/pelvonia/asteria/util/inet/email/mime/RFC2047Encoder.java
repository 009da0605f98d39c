/*
 * Encodes header text as base64 encoded words and decodes B or Q encoded words back into text.
 * encode first encodes the whole value through getEncodedValue. Only when that result does not fit
 * the room left on the line does it split the input characters into chunks whose encoded forms
 * each fit. getDecodedValue finds encoded words with a regular expression and passes each one to
 * getDecodedWord, which returns the word unchanged on any failure. All methods are static and
 * share no state.
 */
package com.pelvonia.asteria.util.inet.email.mime;

import com.pelvonia.asteria.util.mime.Encoder;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RFC2047Encoder 
{

	/**
	 * Line length limit for encode. offset must be below it, and every chunk after the first gets
	 * the whole limit.
	 */
	private static final int    HEADER_MAX_LENGTH  = 74;
	/**
	 * Only its length, two, is used: encode reserves that much room when the value comes out as an
	 * encoded word.
	 */
	private static final String ENCODED_STRING     = "\"\"";
	private static final String ENCODED_START      = "=?"; 
	
	/**
	 * Method encodes the input data into an RFC 2047 compliant string.
	 * 
	 * @param data               - string to encode
	 * @param characterEncoding  - encoding (i.e. utf-8, big5)
	 * @param offset             - position where encoded string would be located   
	 * @throws                   UnsupportedEncodingException
	 */
	public static String encode(final String data, final String characterEncoding, final int offset)
		throws UnsupportedEncodingException
	{
		int    maxLen;
		float  encodedRatio;
		int    length;
		int    start;
		String encoded;
		char   array[];
		String tmp;
		boolean usePrevious = false;
		
		StringBuilder buffer = new StringBuilder();
		boolean       ascii;
		
		if(offset >= HEADER_MAX_LENGTH)
		{
			throw new UnsupportedEncodingException("According with RFC 2047 encoded-words can not be greater than 75 characters");
		}
		
		//first of all encode the whole value
		encoded = getEncodedValue(data, characterEncoding);
		// Example: offset 10 with utf-8 gives maxLen 74 - 10 - 2 = 62, while us-ascii leaves the
		// text as is and gives 64.
		if(encoded.startsWith(ENCODED_START))
		{
			//reserve room for the quotes of an encoded word
		   maxLen = HEADER_MAX_LENGTH - offset - ENCODED_STRING.length();
		}
		else
		{
			//... calculate max length
		   maxLen = HEADER_MAX_LENGTH - offset;
		}
		// For ascii the chunks are plain text, so they are joined without a separating space.
		ascii  = characterEncoding.equalsIgnoreCase("ascii") || characterEncoding.equalsIgnoreCase("us-ascii");
		
		if(encoded.length() >= maxLen)
		{
			array        = data.toCharArray();
			start        = 0;
			// Estimates the characters per chunk: 10 chars that encode to 100 give a ratio of 10,
			// so with maxLen 72 the first trial length is 7.
			encodedRatio = (float)encoded.length() / data.length();
			length       = (int) (maxLen/encodedRatio);
			
			// length grows by one while the encoded chunk fits and shrinks by one when it doesn't.
			// usePrevious records that the last trial fit, so the first failure after a fit emits
			// the chunk one shorter than the failing one.
			while(true)
			{
				tmp     = new String(array, start, length);
				encoded = getEncodedValue(tmp, characterEncoding);				
				if(encoded.length() >= maxLen)
				{
					length --;
					if(usePrevious)
					{
						//use previous match
						if(length > 1 && Character.isHighSurrogate(array[start + length - 1]))
						{
							length --;
						}
						// The step above drops one more char when the chunk would end on a high
						// surrogate, which keeps a surrogate pair inside one encoded word.
						tmp = new String(array, start, length);//find previous
						encoded = getEncodedValue(tmp, characterEncoding);
						buffer.append(encoded);
						//keep in mind that for ascii no separator needed
						if(!ascii)
						{
							buffer.append(" ");
						}
						
						// Later chunks no longer sit after the offset, so they get the full limit.
						maxLen     = HEADER_MAX_LENGTH;
						usePrevious = false;
						
						start += length;
						// Clamped so that a trial on the last chunk never reads past the end of
						// the array.
						length = Math.min(length, array.length - start);
					}
				}
				else
				{
					// Only the chunk that reaches the end of the input is appended here; earlier
					// chunks are appended in the shrink branch.
					if(start + length == array.length)
					{
						//this is the last part
						buffer.append(encoded);
						encoded = buffer.toString();
						break;
					}
					else
					{
						usePrevious = true;
						length ++;
					}
				}
			}			
		}
		
		return encoded;
	}
	
	/**
	 * Method is responsible for preparing the data according with specified character encoding
	 * 
	 * @param data
	 * @param characterEncoding
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private static String getEncodedValue(final String data, final String characterEncoding)
		throws UnsupportedEncodingException
	{
		StringBuilder buffer = new StringBuilder();
		// A null, ascii or us-ascii encoding passes the text through unchanged. Any other charset
		// gives "=?charset?B?", then the base64 of the text's bytes in that charset, then "?=".
		if (characterEncoding != null 
				&& !characterEncoding.equalsIgnoreCase("us-ascii") 
				&& !characterEncoding.equalsIgnoreCase("ascii"))
		{
			buffer.append(ENCODED_START);
			buffer.append(characterEncoding);
			buffer.append("?B?");
			byte encoded[] = Encoder.encode(data.getBytes(Charset.forName(characterEncoding)), "base64");
			buffer.append(new String(encoded));
			buffer.append("?=");
		}
		else
		{
			buffer.append(data);	
		}
		
		return buffer.toString();
	}
	
	public static String getDecodedValue(final String value)
	{
		// Drops the whitespace between two adjacent encoded words so that it does not show up in
		// the decoded text.
		String ret = value.replaceAll("\\?=\\s+=\\?", "\\?==\\?");
		
		Pattern pattern = Pattern.compile("=\\?.*?(\\?[B|Q]\\?){1}.*?\\?=", Pattern.CASE_INSENSITIVE);
		
		Matcher matcher = pattern.matcher(ret);
		
		while (matcher.find()) 
		{
			String subString = matcher.group();
			
			// replace changes every occurrence of the matched text, so identical encoded words are
			// all decoded in one pass.
			ret = ret.replace(subString, getDecodedWord(subString));
		}
		return ret;
	}
	
	private static String getDecodedWord(final String word)
	{
		byte[]   decoded = null;
		
		// Example "=?utf-8?Q?a_b?=": the charset runs from 2 to 7, giving "utf-8". The codec at 8
		// is "Q". The data starts at 10 and ends before the "?=" at 13, giving "a_b".
		int beginCharacterSet = word.indexOf("?") + 1;
		int endCharacterSet   = word.indexOf("?", beginCharacterSet);
		int beginCodec        = endCharacterSet + 1;
		int beginData         = beginCodec + 2;
		int endData           = word.indexOf("?=", beginData);
		
		String characterSet = word.substring(beginCharacterSet, endCharacterSet);
		String codecStr     = word.substring(beginCodec, beginCodec + 1);
		String data         = word.substring(beginData, endData);
		
		String encodingName = MimeMessage.getVerifiedEncodingName(codecStr);
		
		// In Q data an underscore stands for a space, so it is rewritten as "=20" before
		// quoted-printable decoding; "a_b" becomes "a=20b".
		if (encodingName.equals("quoted-printable") && data.contains("_"))
		{
			//need to replace "_" for 0x20 before processing
			char[]        dataArray = data.toCharArray();
			StringBuilder buffer    = new StringBuilder();
			for(int i = 0; i < dataArray.length; i ++)
			{
				char ch = dataArray[i];
				if(ch == '_')
				{
					buffer.append("=20");
				}
				else
				{
					buffer.append(ch);
				}
			}
			data = buffer.toString();
		}
		try
		{
			if (encodingName != null) 
			{
				// Decode the encoded-word data
				decoded = Encoder.decode(data.getBytes(), encodingName);
			}
		}
		catch(Exception exception)
		{
			// If decoding fails here or the charset is unknown below, the encoded word stays in
			// the output as it was.
			return word;
		}
		
		try
		{
			return new String(decoded, Charset.forName(characterSet));
		}
		catch(Exception exception)
		{
			return word;
		}
	}
	
}
