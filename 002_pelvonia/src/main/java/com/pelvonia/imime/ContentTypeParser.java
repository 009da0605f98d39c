package com.pelvonia.imime;

import java.io.UnsupportedEncodingException;

/**
 Class that parses and writes the Content-Type header field:
 "type/subtype; name1=value1; ...".<br>
 Until a field is parsed the type is text/plain, the MIME default.
 */
public class ContentTypeParser extends ParameterFieldParser
{
  private String _strMediaType;
  private String _strSubType;

  /**
   public constructor, for parsing (type text/plain until parsed)
   */
  public ContentTypeParser()
  {
    this("text", "plain");
  }

  /**
   public constructor, for writing
   @param strMediaType media type such as "multipart"
   @param strSubType sub type such as "mixed"
   */
  public ContentTypeParser(String strMediaType, String strSubType)
  {
    super();
    _strMediaType = strMediaType;
    _strSubType = strSubType;
  }

  public boolean parse(Part part, String strName, BooleanHolder bExist)
  {
    // A missing field is not an error: true is returned and the type stays as it was.
    ByteBuffer strValue = part.getRawField(strName, 0, bExist);
    if(bExist.b == false)
      return true;

    Tokenizer t = new Tokenizer(strValue, Tokenizer.F_RECOGNIZECOMMENT | Tokenizer.F_TSPECIAL);
    ByteBuffer strToken = new ByteBuffer();
    try
    {
      // type "/" subtype, comments skipped
      short token = nextToken(t, strToken);
      if(token != Tokenizer.T_ATOM)
        return false;
      String strMediaType = strToken.toString("UTF8");

      token = nextToken(t, strToken);
      if(token != Tokenizer.T_SPECIAL || strToken.toString("UTF8").compareTo("/") != 0)
        return false;

      token = nextToken(t, strToken);
      if(token != Tokenizer.T_ATOM)
        return false;
      _strMediaType = strMediaType;
      _strSubType = strToken.toString("UTF8");
    }
    catch(UnsupportedEncodingException e)
    {
      return false;
    }
    _listParameter.clear();
    return parseParameter(part, t);
  }

  public boolean unparse(Part part, ByteBuffer strValue)
  {
    // Only ASCII type names can be written.
    if(!isAscii(_strMediaType) || !isAscii(_strSubType))
      return false;
    try
    {
      strValue.append(_strMediaType + "/" + _strSubType, "UTF8");
    }
    catch(UnsupportedEncodingException e) {}
    return unparseParameter(part, strValue);
  }

  private static short nextToken(Tokenizer t, ByteBuffer strToken)
  {
    short token;
    do
      token = t.getToken(strToken);
    while(token == Tokenizer.T_COMMENT);
    return token;
  }

  public String getMediaType()
  {
    return _strMediaType;
  }

  public void setMediaType(String strMediaType)
  {
    _strMediaType = strMediaType;
  }

  public String getSubType()
  {
    return _strSubType;
  }

  public void setSubType(String strSubType)
  {
    _strSubType = strSubType;
  }
}
