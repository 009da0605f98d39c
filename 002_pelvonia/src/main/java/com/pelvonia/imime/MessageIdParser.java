/*
 * Parses a Message-Id value of the form <local@domain> into a bracket-free string and writes it
 * back in the same form. parse tokenizes the raw field and requires an opening '<' token. It then
 * hands the same Tokenizer to the inner AddrSpecParser, whose state machine reads dot-separated
 * local-part words, '@' and dot-separated domain words until '>'. parse then accepts only token
 * kind 0. A missing field counts as success and leaves the stored id as it was, and unparse
 * refuses ids that are not ASCII.
 */
package com.pelvonia.imime;

/**
 Message-Id header field parse class
 */
public class MessageIdParser extends FieldParser
{
  /**
   * Holds the id without angle brackets; it is set by a constructor or by parse, and is null after
   * the no-argument constructor.
   */
  private String _strMessageId;

  public MessageIdParser()
  {
  }
  /**
   public constructor
   @param strMessageId Message-Id design
   */
  public MessageIdParser(String strMessageId)
  {
    this._strMessageId = strMessageId;
  }
  /**
   Returns the parsed Message-Id
   @return Returns Message-Id. The content design is the same as the argument during initialization. (If no argument is entered, the default values will be null)
   */
  public String getValue()
  {
    return _strMessageId;
  }
  /*
   Parse Message-Id header field
   @return Returns true if the parsing succeeds
   @see         #unparse
   */
  public boolean parse(Part part, String strName, BooleanHolder bExist)
  {
    ByteBuffer strValue = part.getRawField(strName, 0, bExist);
    // An absent field is not an error: true is returned and the stored id keeps its previous
    // value.
    if(bExist.b == false)
      return true;

    Tokenizer t = new Tokenizer(strValue, 0);
    ByteBuffer strToken;
    int token;

    final short S_BEGIN = 1;
    final short S_ADDRSPEC = 2;
    final short S_END = 3;
    int state = S_BEGIN;
    strToken = new ByteBuffer();
    while(state != S_END)
    {
      token = t.getToken(strToken);
      // Tokens of kind 5 are skipped in both states.
      if(token == 5)continue;
      else if(state == S_BEGIN)
      {
        // Only a token that starts with '<' may open the value; anything else fails the parse.
        if(token == 1 && strToken.charAt(0) == '<')
        {
          //When other than Angle brackets - error
        }
        else return false;

        AddrSpecParser addrSpec = new AddrSpecParser();
        ByteBuffer strAddrSpec = new ByteBuffer(), strComment = new ByteBuffer();
        // Starting in S_LOCALPARTPERIOD means the first token must be a local-part word, and '>'
        // is passed as the terminator that closes the domain.
        if(!addrSpec.parseAddrSpec(t, AddrSpecParser.S_LOCALPARTPERIOD, strAddrSpec, strComment, '>'))
          return false;

        // The id is stored here, before the trailing token is checked, so a later failure still
        // leaves it overwritten.
        _strMessageId = strAddrSpec.toString();
        state = S_ADDRSPEC;
      }
      else if(state == S_ADDRSPEC)
      {
        // After the closing '>', only token kind 0 is accepted, and any further token makes parse
        // return false.
        if(token == 0)
        {
          state = S_END;
        }
        else
          return false;
      }
    } //while
    return true;
  }
  /*
   Unparse the Message-Id header field and include it in the given arguments
   @return Returns true if the un-parsing succeeds
   @see         #parse
   */
  public boolean unparse(Part part, ByteBuffer strValue)
  {
    //Currently not supporting 'utf-8' at message-id header field
    if(!isAscii(_strMessageId)) return false;

    // Wraps the id in '<' and '>', the reverse of parse.
    strValue.append((int)'<');
    strValue.append(_strMessageId.getBytes());
    strValue.append((int)'>');

    return true;
  }

  /**
   * parseAddrSpec handles only the local-part, '@', subdomain and subdomain-period states;
   * starting in or reaching any other state returns false.
   */
  class AddrSpecParser
  {
    public static final short S_BEGIN = 1;
    public static final short S_FIRST = 2;
    public static final short S_LOCALPARTPERIOD = 3;
    public static final short S_LOCALPARTWORD = 4;
    public static final short S_ADDRSPECAT = 5;
    public static final short S_SUBDOMAIN = 6;
    public static final short S_SUBDOMAINPERIOD = 7;
    public static final short S_PHRASE = 8;
    public static final short S_LEFTANGLE = 9;
    public static final short S_RIGHTANGLE = 10;
    public static final short S_ROUTEAT = 11;
    public static final short S_ROUTEDOMAIN = 12;
    public static final short S_ROUTECANMA = 13;
    public static final short S_ROUTECOLON = 14;
    public static final short S_SEMICOLON = 15;
    public static final short S_END = 16;

    public boolean parseAddrSpec(Tokenizer t, int state, ByteBuffer strAddrSpec, ByteBuffer strComment, char cEnd)
    {
      int token;

      ByteBuffer strToken = new ByteBuffer();

      while(state != S_END)
      {
        token = t.getToken(strToken);
        if(token == 5)
        {
          // Kind-5 tokens may appear in any state, and each one replaces strComment, so only the
          // last is kept.
          strComment.replace(strToken);
        }
        else if(state == S_LOCALPARTPERIOD)
        {
          if(token != 2 && token != 3) return false;
          strAddrSpec.append(strToken);
          state = S_LOCALPARTWORD;
        }
        else if(state == S_LOCALPARTWORD)
        {
          if(token != 1) return false;
          // A lone '@' moves to the domain, and a lone '.' asks for another local-part word; any
          // other token fails.
          if(strToken.charAt(0) == '@' && strToken.length() == 1)
          {
            strAddrSpec.append(strToken);
            state = S_ADDRSPECAT;
          }
          else if(strToken.charAt(0) == '.' && strToken.length() == 1)
          {
            strAddrSpec.append(strToken);
            state = S_LOCALPARTPERIOD;
          }
          else return false;
        }
        else if(state == S_ADDRSPECAT)
        {
          // The first domain piece may be token kind 4 or 2, but pieces after a '.' must be kind
          // 2.
          if(token == 4 || token == 2)
          {
            strAddrSpec.append(strToken);
            state = S_SUBDOMAIN;
          }
          else return false;
        }
        else if(state == S_SUBDOMAIN)
        {
          if(token == 0)
          {
            state = S_END;
          }
          else if(token == 1)
          {
            // The cEnd character ends the domain without being appended.
            if(strToken.charAt(0) == cEnd)
            {
              state = S_END;
            }
            else if(strToken.charAt(0) == '.' && strToken.length() == 1)
            {
              strAddrSpec.append(strToken);
              state = S_SUBDOMAINPERIOD;
            }
            else return false;
          }
          else return false;
        }
        else if(state == S_SUBDOMAINPERIOD)
        {
          if(token == 2)
          {
            strAddrSpec.append(strToken);
            state = S_SUBDOMAIN;
          }
          else return false;
        }
        else return false;
      } //while
      return true;
    }
  };
};
