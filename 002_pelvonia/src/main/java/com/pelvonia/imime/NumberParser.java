package com.pelvonia.imime;

import java.io.UnsupportedEncodingException;

/**
 Class that parses numbers in a MIME structure
 */
public class NumberParser extends FieldParser
{
  private boolean _bRecognizeComment;
  private int _n;

  /**
   public constructor
   @param bRecognizeComment whether to recognize comments
   */
  public NumberParser(boolean bRecognizeComment)
  {
    this._bRecognizeComment = bRecognizeComment;
    this._n = 0;
  }
  /**
   Public constructor
   @param n Initial value
   */
  public NumberParser(int n)
  {
    this._bRecognizeComment = false;
    this._n = n;
  }
  /**
   Parse numbers
   @return Returns true if the parsing succeeds
   @see         #unparse
   */
  public boolean parse(Part part, String strName, BooleanHolder bExist)
  {
    ByteBuffer strValue = part.getRawField(strName, 0, bExist);
    // A missing field is success and keeps the current value.
    if(!bExist.b)
      return true;

    final short S_BEGIN = 1;
    final short S_ATOM = 2;
    final short S_END = 3;

    Tokenizer t = new Tokenizer(strValue, 0x100 | (_bRecognizeComment ? 1 : 0));
    short token, state = S_BEGIN;
    ByteBuffer strToken = new ByteBuffer(strValue.length()), strNumber = null;

    while(state != S_END)
    {
      token = t.getToken(strToken);
      if(token == 5)continue;
      switch(state)
      {
      case S_BEGIN:
        // Exactly one token of type 2 must come before the end of input, and tokens of type 5 are
        // ignored anywhere.
        if(token == 2 )
        {
          strNumber = new ByteBuffer(strToken);
          state = S_ATOM;
        }
        else return false;
        break;

      case S_ATOM:
        if(token == 0)state = S_END;
        else        return false;
        break;
      }
    }
    if(strNumber != null)
    {
      // Every char must be a digit, so a sign or a decimal point in the token fails the parse.
      for(int n = 0; n < strNumber.length(); n++)
      {
        char c = (char)strNumber.charAt(n);
        if(c < '0' || '9' < c) return false;
      }
      // A digit string beyond int range makes parseInt throw NumberFormatException, which fails
      // the parse. _n changes only on success.
      try{ this._n = Integer.parseInt(strNumber.toString("UTF8"));
      }catch(UnsupportedEncodingException e){ return false; }catch(NumberFormatException e){ return false; }
    }
    return true;
  }
  /**
   Return Numbers as MIME structure and include it in argument
   @return Returns true if the un-parsing succeeds
   @see         #parse
   */
  public boolean unparse(Part part, ByteBuffer strValue)
  {
    try
    {
      // Written in decimal, e.g. 42 gives "42".
      strValue.append(Integer.toString(_n), "UTF8");
      return true;
    }
    catch(UnsupportedEncodingException e)
    {
      return false;
    }
  }
  public int getValue()
  {
    return _n;
  }
};
