package com.pelvonia.imime;

import java.io.UnsupportedEncodingException;

/**
 Class that parses the Content-Disposition header field
 */
public class IEContentDispositionParser extends ContentDispositionParser
{
  private String _encoding = null;
  private String _strDispositionType2 = null;

  /**
   public constructor
   @param encoding Character set used for parsing, should be equivalent to 'iso-8859-1' or 'us-ascii'
   */
  public IEContentDispositionParser(String encoding)
  {
    _encoding = encoding;
  }
  /**
   public constructor
   @param strDispositionType DispositionType design
   @param encoding Character set used for parsing, should be equivalent to 'iso-8859-1' or 'us-ascii'
   */
  public IEContentDispositionParser(String strDispositionType, String encoding)
  {
    super(strDispositionType);
    _encoding = encoding;
  }
  public boolean parse(Part part, String strName, BooleanHolder bExist)
  {
    // A missing field is not an error: true is returned and the disposition type stays unset.
    ByteBuffer strValue = part.getRawField(strName, 0, bExist);
    if(bExist.b == false)
      return true;

    int opt = part.getOptions();
    try
    {
      // The options are lowered by 2 only while tokenizing and are restored in finally on every
      // return path.
      part.setOptions(opt - 2);
      Tokenizer t = new Tokenizer(strValue, 0x1200);
      ByteBuffer strToken = new ByteBuffer();
      int token;

      token = t.getToken(strToken);
      // The first token must be of type 2, and its text converted with _encoding becomes the
      // disposition type. Any other first token fails the parse.
      if(token == 2)
      {
        try{ _strDispositionType2 = strToken.toString(_encoding); }catch(UnsupportedEncodingException e){}
      }
      else return false;

      return parseParameter(part, t, _encoding);
    }
    finally
    {
      part.setOptions(opt);
    }
  }
  public String getDispositionType()
  {
    // Falls back to the base value until a parse has stored a type.
    return _strDispositionType2 == null ? super.getDispositionType() : _strDispositionType2;
  }
};
