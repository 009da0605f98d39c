/*
 * Splits a raw MIME entity held in bytes into its body buffers. getBodies first runs decodeHeader
 * to read the header block into InternetHeaders and find the offset where the body starts, then
 * reads Content-Type. A multipart entity gives one buffer per part, found by searching for the
 * boundary with BMFindString; anything else gives a single buffer. Malformed input raises
 * java.text.ParseException.
 */
package com.pelvonia.asteria.util.mime;

import com.pelvonia.imime.BMFindString;
import com.pelvonia.imime.ByteBuffer;

import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetHeaders;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Vector;

public class MimeHelper {
    /**
     * Reads header lines from nPos and returns the offset of the first body byte. A line ends at a
     * CR LF not followed by a space or tab, so folded lines stay in the value with their fold
     * bytes. The name is the untrimmed text before the first colon; the value starts after the
     * colon and any leading blanks. Example: "A: 1\r\nB: 2\r\n\r\nx" adds A=1 and B=2 and returns
     * 14, the offset of x.
     */
    private static int decodeHeader(InternetHeaders headers,
                                    ByteBuffer strContent,
                                    int nPos,
                                    int nLen) throws ParseException {
        int nBegin, nColon, nValue, nBody = nPos;

        // Content that opens with CR LF has no headers; the body starts right after it.
        if( nPos+1 < strContent.length() &&
            strContent.charAt(nPos) == '\r' &&
            strContent.charAt(nPos+1) == '\n' )
        {
            nBody = nPos + 2;
            return nBody;
        }

        nBegin = nPos;
        nColon = -1;
        int n = 0;
        for( n = nPos; n < nPos+nLen; ++n ) {
            char c = (char)(strContent.charAt(n));
            if( c == '\r' &&
                n+1 < strContent.length() &&
                strContent.charAt(n+1) == '\n')
            {
                boolean bEnd = false;
                char c2 = 0;
                if( n+2 < strContent.length() ) {
                    c2 = (char)(strContent.charAt(n+2));
                }
                if( c2 != ' ' && c2 != '\t') {
                    if( c2 == '\r' &&
                        n+3 < strContent.length() &&
                        strContent.charAt(n+3) == '\n' )
                        bEnd = true;
                    if( nColon == -1 )
                        throw new ParseException("Invalid header", n);
                    for( nValue=nColon+1; nValue<n; ++nValue ) {
                        char cv = (char)(strContent.charAt(nValue));
                        if( cv != ' ' && cv != '\t' && cv != '\r' && cv != '\n' )
                            break;
                    }

                    try {
                        headers.addHeader(strContent.toString(nBegin, nColon-nBegin, "UTF8"),
                                strContent.toString(nValue, n-nValue, "UTF8"));
                    }
                    catch(UnsupportedEncodingException e) { ; }

                    // A blank line follows this header, so the header block is complete.
                    if( bEnd )
                        break;

                    nBegin = n + 2;
                    nColon = -1;

                    // Together with the loop's own increment this skips the LF, so scanning
                    // resumes at the next line.
                    n++;
                }
            }
            else if( c == ':' && nColon == -1 )
                nColon = n;
        }

        // Reaching the end without a blank line means the header block never closed.
        if( n == nPos+nLen )
            throw new ParseException("Invalid header", n);

        // Skips the CR LF ending the last header and the CR LF of the blank line.
        nBody = n + 4;

        return nBody;
    }

    public static ByteBuffer[] getBodies(byte[] data) throws ParseException {
        Vector<ByteBuffer>      bodies        = new Vector<ByteBuffer>();
        int                     nPos    = 0;
        int                     nLen    = -1;

        ByteBuffer              strContent = new ByteBuffer(data);

        if(nLen == -1)
            nLen = strContent.length() - nPos;

        InternetHeaders  headers = new InternetHeaders();
        int             nBody = decodeHeader(headers, strContent, nPos, nLen);

        String[]   strContentType = headers.getHeader("content-type");
        ContentType contentType   = null;
        if (strContentType == null || strContentType.length == 0) {
            throw new ParseException("content-type is missing.",0);
        }
        try {
            contentType = new ContentType(strContentType[0]);
        } catch(jakarta.mail.internet.ParseException e) {
            throw new ParseException("Invalid content-type. value = " + strContentType[0], 0);
        }

        boolean isMultipart = contentType.getPrimaryType().equalsIgnoreCase("multipart");
        if( isMultipart ) {

            ByteBuffer   strBoundary = new ByteBuffer(contentType.getParameter("boundary").getBytes());
            if( strBoundary.length() == 0 )
                throw new ParseException("boudary is not set in the Content-Type", 0);
            strBoundary.insert(0, MimeConst.B_CRLFHH);

            boolean bZeroBoundary = false;
            // A body may open directly with the delimiter, lacking the first two bytes of the
            // prefixed boundary; comparing from offset 2 detects that case.
            if( strContent.length() >= nBody+(strBoundary.length())-2 &&
                ByteBuffer.compare(strContent, nBody, strBoundary, 2, strBoundary.length()-2) )
            {
                bZeroBoundary = true;
            }

            BMFindString bmfs = new BMFindString(strBoundary);
            for( int n = bZeroBoundary? nBody : bmfs.find(strContent, nBody);
                    n != -1;
                    n = bmfs.find(strContent, n) )
            {
                n += strBoundary.length();
                if( bZeroBoundary ) {
                    // The delimiter found at nBody is two bytes shorter, so its end moves back by
                    // two.
                    n -= 2;
                    bZeroBoundary = false;
                }
                // B_HHCRLF after the boundary marks the final delimiter; anything other than
                // B_CRLF there is an error.
                if( strContent.length() >= n+4 &&
                    ByteBuffer.compare(strContent, n, MimeConst.B_HHCRLF, 0, 4))
                    break;
                else if( strContent.length() < n+2 ||
                        !ByteBuffer.compare(strContent, n, MimeConst.B_CRLF, 0, 2) ) {
                    throw new ParseException("Invalid multipart", n);
                }
                n += 2;
                // A part's bytes run up to the next delimiter and include that part's own headers;
                // nested multiparts are not split.
                int nEnd = bmfs.find(strContent, n);
                if( nEnd == -1 )
                    throw new ParseException("Invalid multipart", n);

                ByteBuffer body = new ByteBuffer(strContent.substring(n, nEnd));
                bodies.add(body);

            }
        } else {
            ByteBuffer body = new ByteBuffer(strContent.substring(nBody, nLen-(nBody-nPos)));
            bodies.add(body);
        }
        ByteBuffer[] ret = new ByteBuffer[bodies.size()];
        return bodies.toArray(ret);
    }
}
