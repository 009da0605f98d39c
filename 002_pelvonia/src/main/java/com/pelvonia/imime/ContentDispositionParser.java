/*
 * Parses and writes a Content-Disposition value. parse reads the raw field from the part, skips
 * leading comments, and takes the first atom as the disposition type. The superclass then reads
 * the parameters from the same tokenizer. unparse writes the type first and then lets the
 * superclass append the parameters.
 */
package com.pelvonia.imime;

import java.io.UnsupportedEncodingException;

/**
 Class that parses and writes the Content-Disposition header field:
 "disposition-type; filename=...".
 */
public class ContentDispositionParser extends ParameterFieldParser
{
  private String _strDispositionType;

  /**
   public constructor, for parsing
   */
  public ContentDispositionParser()
  {
    this("");
  }

  /**
   public constructor, for writing
   @param strDispositionType disposition type such as "attachment" or "inline"
   */
  public ContentDispositionParser(String strDispositionType)
  {
    super();
    _strDispositionType = strDispositionType;
  }

  public boolean parse(Part part, String strName, BooleanHolder bExist)
  {
    ByteBuffer strValue = part.getRawField(strName, 0, bExist);
    // A missing field is not an error: true is returned and the type stays as it was.
    if(bExist.b == false)
      return true;

    Tokenizer t = new Tokenizer(strValue, Tokenizer.F_RECOGNIZECOMMENT | Tokenizer.F_TSPECIAL);
    ByteBuffer strToken = new ByteBuffer();
    short token;
    // Comments before the type are skipped.
    do
      token = t.getToken(strToken);
    while(token == Tokenizer.T_COMMENT);
    if(token != Tokenizer.T_ATOM)
      return false;
    try
    {
      _strDispositionType = strToken.toString("UTF8");
    }
    catch(UnsupportedEncodingException e)
    {
      return false;
    }
    // Old parameters are cleared only after the type is accepted, so a failed parse keeps them.
    _listParameter.clear();
    return parseParameter(part, t);
  }

  public boolean unparse(Part part, ByteBuffer strValue)
  {
    // A non-ASCII type returns false before anything is appended to strValue.
    if(!isAscii(_strDispositionType))
      return false;
    try
    {
      strValue.append(_strDispositionType, "UTF8");
    }
    catch(UnsupportedEncodingException e) {}
    return unparseParameter(part, strValue);
  }

  public String getDispositionType()
  {
    return _strDispositionType;
  }

  public void setDispositionType(String strDispositionType)
  {
    _strDispositionType = strDispositionType;
  }
}
