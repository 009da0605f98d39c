/*
 * Parses a raw MIME entity held in a ByteBuffer into a Part tree, using absolute offsets into that
 * buffer. decode first calls decodeHeader, which stores each header field on the part and returns
 * the body offset. It then either hands the body to decodeContent or, for a multipart type, splits
 * the body at delimiters and recurses once per child. Each child is a RawPart over the parent's
 * raw byte array with its own offset and length, so the buffer and that array must hold the same
 * bytes at the same offsets.
 */
package com.pelvonia.imime;

import java.io.UnsupportedEncodingException;

public class RawContentParser extends MIMEContentParser {
	final static byte[] B_CRLFHH = { '\r', '\n', '-', '-' };
	final static byte[] B_HHCRLF = { '-', '-', '\r', '\n' };
	final static byte[] B_CRLF   = { '\r', '\n' };
	
	@Override
	protected void encodeAddtionalHeader(Part part, ByteBuffer strBody, ByteBuffer strContent) throws MIMEException {
	}

	@Override
	protected boolean isIgnoreField(String strFieldName) {
		return false;
	}

	public void decode(RawPart part, ByteBuffer strContent, int nPos, int nLen) throws MIMEException {
		// A length of -1 means the entity runs from nPos to the end of strContent.
		if (nLen == -1)
			nLen = strContent.length() - nPos;

		int nBody = decodeHeader(part, strContent, nPos, nLen);
		
		ContentTypeParser contentType = new ContentTypeParser();
		// decodeHeader has already stored a default Content-Type when none was present.
		if (!part.getField("content-type", contentType))
			throw new MIMEException((short) 4);
		
		if (contentType.getMediaType().toLowerCase().compareTo("multipart") == 0) {
			ByteBuffer strBoundary = null;
			try {
				strBoundary = new ByteBuffer(contentType.getParameter("boundary"), "UTF8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage());
			}
			
			if (strBoundary.length() == 0)
				throw new MIMEException((short) 4);
			// For boundary "abc" the pattern becomes "\r\n--abc", 7 bytes, so the CRLF before each
			// delimiter belongs to the match and not to the part before it.
			strBoundary.insert(0, B_CRLFHH);

			int n, nEnd;
			boolean bZeroBoundary = false;

			// the body may begin directly with the boundary, without a leading CRLF
			if (part.isOption((short) 64)) 
				bZeroBoundary = 
					(strContent.length() >= nBody + strBoundary.length() - 2) && 
					(ByteBuffer.compare(strContent, nBody, strBoundary, 2, strBoundary.length() - 2));
			
			BMFindString bmfs = new BMFindString(strBoundary);
			// find skips any preamble; with no delimiter at all n is -1, and the part gets no
			// children and no error.
			n = (bZeroBoundary ? nBody : bmfs.find(strContent, nBody));

			while (n != -1) {
				n += strBoundary.length();
				if (bZeroBoundary) {
					// Take back the two CRLF bytes that a headless first match never had; for
					// "abc", n ends at nBody + 5, just past "--abc".
					n -= 2;
					bZeroBoundary = false;
				}
				// A "--" followed by CRLF or by the end of data right after a boundary closes the
				// multipart, and the rest of the data is not looked at.
				if (((strContent.length() == n + 2) && 
					(ByteBuffer.compare(strContent, n, B_HHCRLF, 0, 2))) ||
					((strContent.length() >= n + 4) && 
					(ByteBuffer.compare(strContent, n, B_HHCRLF, 0, 4))))
					return;
				// After a delimiter, only CRLF or a closing "--" is accepted.
				if (!(strContent.length() >= n + 2) || 
					!(ByteBuffer.compare(strContent, n, B_CRLF, 0, 2)))
					throw new MIMEException((short) 8);
			
				n += 2;
				
				// The next delimiter ends this child, and its leading CRLF stays outside it.
				nEnd = bmfs.find(strContent, n);
				if (nEnd == -1)
					throw new MIMEException((short) 8);

				byte[] rawData = part.getRawMessage();
				RawPart partChild = new RawPart(rawData, n, nEnd - n);
				// The child is decoded on the same buffer with absolute offsets, so nested
				// multiparts recurse. n then restarts at nEnd, so the loop matches that same
				// delimiter next.
				decode(partChild, strContent, n, nEnd - n);
				part.appendPart(partChild);
				
				n = nEnd;
			}
		} else {
			// The body length is what remains after the header: nPos 10, nLen 100 and nBody 40
			// give 70 bytes.
			decodeContent(part, strContent, nBody, nLen - (nBody - nPos));
		}
	}

	/**
	 * Returns the offset of the first body byte. A CRLF followed by space or tab folds the field
	 * onto the next line. Any other CRLF ends the current field, and CRLF CRLF ends the header.
	 */
	private int decodeHeader(Part part, ByteBuffer strContent, int nPos, int nLen) throws MIMEException {
		int nBegin, nColon;
		int nBody;

		// An entity that starts with CRLF has an empty header, so its body starts two bytes later.
		if ((nPos + 1 < strContent.length()) && 
			(strContent.charAt(nPos) == '\r') && (strContent.charAt(nPos + 1) == '\n')) {
			nBody = nPos + 2;
		} else {
			nBegin = nBody = nPos;
			for (nColon = -1, nBody = nPos; nBody < nPos + nLen; nBody++) {
				char c = (char)strContent.charAt(nBody);
				if ((c == '\r') && 
					(nBody + 1 < strContent.length()) && strContent.charAt(nBody + 1) == '\n') {
					boolean bEnd = false;
					char c2 = nBody + 2 < strContent.length() ? (char)strContent.charAt(nBody + 2) : '\0';
					if (c2 == ' ' || c2 == '\t') {
						continue;
					}
					if ((c2 == '\r') && 
						(nBody + 3 < strContent.length()) && strContent.charAt(nBody + 3) == '\n') {
						bEnd = true;
					}

					// A field with no colon before its line end is rejected.
					if (nColon == -1)
						throw new MIMEException((short) 7);
					
					int nValue = nColon + 1;

					// Skip leading blanks of the value, including the CR and LF of a fold right
					// after the colon.
					for (; nValue < nBody; nValue++) {
						char cv = (char)strContent.charAt(nValue);
						if (cv == ' ' || cv == '\t' || cv == '\r' || cv == '\n')
							continue;
						break;
					}

					try {
						part.setRawField(
							strContent.toString(nBegin, nColon - nBegin, "UTF8"), strContent.substring(nValue, nBody));
					} catch (UnsupportedEncodingException e) {
						// not occure
					}
					
					if (bEnd)
						break;
						
					// The next field starts after the CRLF; nBody++ here and the loop increment
					// together step over both bytes.
					nBegin = nBody + 2;
					nColon = -1;
					nBody++;
				} else if ((c == ':') && (nColon == -1))
					nColon = nBody;
			}
			// Data that ends without a blank line is rejected.
			if (nBody == nPos + nLen)
				throw new MIMEException((short) 7);
			// Step from the CR that ended the last field past CRLF CRLF.
			nBody += 4;
		}

		BooleanHolder bExist = new BooleanHolder(false);
		ContentTypeParser contentType = new ContentTypeParser();
		if (!part.getField("content-type", contentType, bExist))
			throw new MIMEException((short) 4);
		
		// An entity without Content-Type gets the parser's default, which decode then relies on.
		if (!bExist.b)
			part.setRawField("Content-Type", getDefaultContentType());
		
		return nBody;
	}
}
