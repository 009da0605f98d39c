/*
 * Supplies the HTTP-specific hooks for ContentParser. The body is copied as raw bytes in both
 * directions. A Content-Length header is written only for the top-level part. Incoming
 * Content-Length and Content-Transfer-Encoding fields are ignored. text/plain with charset
 * iso-8859-1 is the default content type.
 */
package com.pelvonia.imime;

import java.io.UnsupportedEncodingException;

/**
 Class for parsing HTTP files
 */
public class HTTPContentParser extends ContentParser
{
  protected void decodeContent(Part part, ByteBuffer strContent, int nPos, int nLen) throws MIMEException
  {
    // Takes the nLen bytes starting at nPos unchanged, with no transfer decoding.
    part.setBody(strContent.substring(nPos, nPos + nLen));
  }
  protected void encodeContent(Part part, ByteBuffer strContent) throws MIMEException
  {
    ByteBuffer body = part.getBody();
    if(body != null)
      strContent.append(body);
  }
  protected void encodeAddtionalHeader(Part part, ByteBuffer strBody, ByteBuffer strContent) throws MIMEException
  {
    try
    {
      //Content-Length: for top level only
      if(part.getParentPart() == null)
      {
        strContent.append("Content-Length: ", "UTF8");
        // The value is the decimal length of strBody; for example, a length of 1234 gives
        // "Content-Length: 1234" followed by CRLF.
        strContent.append(Integer.toString(strBody.length()), "UTF8");
        strContent.append(Const.B_CRLF);
      }
    }
    catch(UnsupportedEncodingException e){}
  }
  protected boolean isIgnoreField(String strFieldName)
  {
    // Lowercasing makes the match case-insensitive, so "CONTENT-LENGTH" is ignored too.
    String strLower = strFieldName.toLowerCase();
    return strLower.compareTo("content-length") == 0 || strLower.compareTo("content-transfer-encoding") == 0;
  }

  protected ByteBuffer getDefaultContentType()
  {
    try{ return new ByteBuffer("text/plain; charset=iso-8859-1", "UTF8"); }catch(UnsupportedEncodingException e){ return null; }
  }
};
