package com.pelvonia.imime;

import com.pelvonia.iconv.ConverterUtilEx;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/** Part (attribute and body) of MIME.
*/
public class Part
{
  /** Constant for RFC2231.
   * Ensure correct handing of RFC2231 header parameters */
  public static final short O_RFC2231 = 0x01;
  /** Constant for decoding quoted qstring. */
  public static final short O_ALLOW_ENCODED_QSTRING = 0x02;
  /** Constant for decoding header parameters. */
  public static final short O_ALLOW_ENCODED_PARAMETER = 0x04;
  /** Constant for decoding phrase part in comments.
   * Used when parsing a header-value */
  public static final short O_USE_COMMENT_AS_PHRASE = 0x08;
  /** Constant for enforcing quoted-string parameters.
   * Used when parsing the header-value.
   * */
  public static final short O_FORCE_QSTRING_PARAMETER = 0x10;
  /** Constant : Disable folding of headers.
   * Inhibit folding of header lines.
   * */
  public static final short O_DONT_FOLD_HEADER = 0x20;
  /** Constant for allowing content to start with the boundary.
   * Always set in the options. */
  public static final short O_ALLOW_START_WITH_BOUNDARY = 0x40;

  /** Constructor.
    */
  public Part()
  {
    // Integer.MAX_VALUE is a marker for "use the global options", not an option mask.
    this(Integer.MAX_VALUE);
  }

  /** Constructor.
  * @param nOptions combination of MIME options
  */
  public Part(int nOptions)
  {
    _parent = null;
    // With the marker, the current global options are copied, so later setGlobalOptions calls do
    // not reach this part. Any other value gets O_ALLOW_START_WITH_BOUNDARY added, so that flag is
    // always on.
    _nOptions = (nOptions == Integer.MAX_VALUE ? s_nOptions
                 : nOptions | O_ALLOW_START_WITH_BOUNDARY);
    _strBody = new ByteBuffer();
    _mapField = new TreeMap<String, ArrayList<Pair>>();
    _listPart = new ArrayList<Part>();
  }

  /** Constructor.
    * @param strContent MIME content
    * @param parser parser for MIME
    * @exception MIMEException illegal MIME content
    */
  public Part(ByteBuffer strContent, ContentParser parser)
  throws MIMEException
  {
    this(strContent, parser, Integer.MAX_VALUE);
  }

  /** Constructor.
    * @param strContent MIME content
    * @param parser parser for MIME
    * @param nOptions combination of MIME options
    * @exception MIMEException illegal MIME content
    */
  public Part(ByteBuffer strContent, ContentParser parser, int nOptions)
  throws MIMEException
  {
    _parent = null;
    _nOptions = (nOptions == Integer.MAX_VALUE ? s_nOptions
                 : nOptions | O_ALLOW_START_WITH_BOUNDARY);
    _strBody = new ByteBuffer();
    _mapField = new TreeMap<String, ArrayList<Pair>>();
    _listPart = new ArrayList<Part>();
    // The parser receives this part, so the map, body and part list must be created before this
    // call.
    parser.decode(this, strContent, 0, -1);
  }

  /** Returns the MIME content of this part.
    * @param parser parser for MIME
    * @return MIME content
    * @exception MIMEException illegal MIME content
    */
  public ByteBuffer getContent(ContentParser parser)
  throws MIMEException
  {
    ByteBuffer strContent = new ByteBuffer();

    parser.encode(this, strContent);
    return strContent;
  }

  /** Gets the field.
    * @param strName field name
    * @param parser parser for field
    * @return true if this function processed
    */
  public boolean getField(String strName, FieldParser parser)
  {
    return getField(strName, parser, null);
  }

  /** Gets the field.
    * If strName equals to the field name of this field,
    * then this field is parsed by {@linkplain FieldParser} parser
    * and set to pbExist if not null.
    * @param strName field name
    * @param parser parser for field
    * @param pbExist target to retrieve the fact of field exists.
    *   Do not care if null.
    * @return true if this function processed
    */
  public boolean getField(String strName, FieldParser parser, BooleanHolder pbExist)
  {
    // The parser always gets a holder of its own. The caller's holder is optional and only
    // receives the result.
    BooleanHolder bExist = new BooleanHolder(false);
    boolean b;

    b = parser.parse(this, strName, bExist);
    if (pbExist != null)
      pbExist.b = bExist.b;

    return b;
  }

  /** Check the field that has a specific field name in headers.
    * @param strName field name
    * @return true if found
    */
  public boolean hasField(String strName)
  {
    // Keys are lower-cased, so field lookups ignore case; the spelling as given is kept in each
    // Pair's first element.
    String strKey = strName.toLowerCase();
    return _mapField.containsKey(strKey);
  }

  /** Sets the field.
    * Fails if the field is already set.
    * If the field is not set now, the field is appended.
    * @param strName field name
    * @param parser parser of the field value
    * @return true if success
    * @see #removeField(String)
    * @see #setField(String, FieldParser, boolean)
    */
  public boolean setField(String strName, FieldParser parser)
  {
    return setField(strName, parser, false);
  }

  /** Sets the field.
    * Multiple field allowd if bAllowMultiple is ture.
    * @param strName field name
    * @param parser parser of the field value
    * @param bAllowMultiple true if adds without removing
    * @return true if success
    */
  public boolean setField(String strName, FieldParser parser, boolean bAllowMultiple)
  {
    // An existing name with bAllowMultiple false fails before unparse runs. An unparse failure
    // also leaves the map untouched.
    String strKey = strName.toLowerCase();

    ArrayList<Pair> it = _mapField.get(strKey);
    if (it != null && !bAllowMultiple)
      return false;

    ByteBuffer strValue = new ByteBuffer();
    if (!parser.unparse(this, strValue))
      return false;

    try
    {
      // Values for one name keep their insertion order, and new ones go at the end.
      if (it != null)
        it.add(new Pair(new ByteBuffer(strName, "UTF8"), strValue));
      else
      {
        it = new ArrayList<Pair>();
        it.add(new Pair(new ByteBuffer(strName, "UTF8"), strValue));
        _mapField.put(strKey, it);
      }
    }
    catch(UnsupportedEncodingException ex) {}

    return true;
  }

  /** Replaces the field value.
    * @param strName field name
    * @param parser parser of the field value
    * @return true if success
    * @see #replaceField(String, FieldParser, int)
    */
  public boolean replaceField(String strName, FieldParser parser)
  {
    return replaceField(strName, parser, 0);
  }

  /** Replaces the field value.
    * @param strName field name
    * @param parser parser of the field value
    * @param nIndex nth-field
    * @return true if success
    * @see #replaceField(String, FieldParser)
    */
  public boolean replaceField(String strName, FieldParser parser, int nIndex)
  {
    // The new value is appended, not put back at nIndex. For values [a, b, c], replacing index 0
    // gives [b, c, new]. If the nth value does not exist, the call only adds one.
    removeField(strName, nIndex);
    return setField(strName, parser, true);
  }

  /** Removes the field by field name.
    * If field name is found, delete the first value.
    * @param strName field name
    * @return true if the field found
    */
  public boolean removeField(String strName)
  {
    return removeField(strName, 0);
  }

  /** Removes the field by field name.
    * If field name is found, delete the nth value.
    * @param strName field name
    * @param nIndex nth-field
    * @return true if the field found
    * @see #removeField(String)
    */
  public boolean removeField(String strName, int nIndex)
  {
    String strKey = strName.toLowerCase();

    // Integer.MAX_VALUE removes every value stored under the name.
    if (nIndex == Integer.MAX_VALUE)
      return (_mapField.remove(strKey) != null);
    else
    {
      ArrayList<Pair> it = _mapField.get(strKey);
      if (it != null && it.size() > nIndex)
      {
        // If no more value, delete
        if (it.size() == 1)
          _mapField.remove(strKey);
        else
          it.remove(nIndex);
        return true;
      }
      return false;
    }
  }

  /** Gets Content-Type field value.
    * @return {@linkplain Pair} object which first is media type
    *   and second is subtype
    */
  public Pair getContentType()
  {
    ContentTypeParser parser = new ContentTypeParser();
    BooleanHolder bExist = new BooleanHolder(false);

    // If getField reports failure, the result is text/plain. A missing header (bExist false) goes
    // to the parent rule below.
    if (getField("Content-Type", parser, bExist))
    {
      // 1) multipart/digest -> message/rfc822
      return getContentType(bExist.b ? parser : null);
    }

    return new Pair("text", "plain");
  }

  /** Gets Content-Type field value.
    * @param parser parser for Content-Type MIME field
    * @return {@linkplain Pair} object which first is media type
    *   and second is subtype
    */
  private Pair getContentType(ContentTypeParser parser)
  {
    Pair contentType = new Pair("text", "plain");

    if (parser != null)
    {
      contentType.first = parser.getMediaType().toLowerCase();
      contentType.second = parser.getSubType().toLowerCase();
    }
    else if (_parent != null)
    {
      // Recurses up the parent chain. Without its own Content-Type, a child of multipart/digest
      // defaults to message/rfc822; under any other parent it is text/plain.
      Pair pct = _parent.getContentType();

      // 1) multipart/digest -> message/rfc822
      if (((String)pct.first).compareTo("multipart") == 0 &&
          ((String)pct.second).compareTo("digest") == 0)
        contentType = new Pair("message", "rfc822");
    }
    return contentType;
  }

  /** Returns charset of Content-Type MIME field.
    * @return charset (null if not exist). If Content-Type MIME field exits but charset
      parameter not exist, return default charset (us-ascii).
    */
  public String getCharset()
  {
    // Null only when the Content-Type parser fails. With a header, the charset parameter is used,
    // or us-ascii if it is absent. Without a header, us-ascii is used when MIME-Version is
    // present, otherwise the configurable default.
    String strCharset = null;

    ContentTypeParser parser = new ContentTypeParser();
    BooleanHolder bExist = new BooleanHolder(false);

    if (getField("Content-Type", parser, bExist))
    {
      if (bExist.b)
      {
        strCharset = parser.getParameter("charset", bExist);

        if (!bExist.b)
        {
          // 1) Default body charset is US-ASCII.
          strCharset = "us-ascii";
        }
      }
      else
      {
        if (hasField("MIME-Version"))
          strCharset = "us-ascii"; // MIME.
        else
          strCharset = s_strDefaultCharset;
      }
    }
    return strCharset;
  }

  /** Returns whether Content-Type is "multipart".
    * @return true if Content-Type is "multipart"
    */
  public boolean isMultipart()
  {
    return ((String)getContentType().first).compareToIgnoreCase("multipart") == 0;
  }

  /** Returns the field count of this part.
    * @return number of fields
    */
  public int getFieldCount()
  {
    int nCount = 0;

    Iterator<ArrayList<Pair>> it = _mapField.values().iterator();
    while(it.hasNext())
      nCount += it.next().size();

    return nCount;
  }

  /** Returns the field by field name. If field name exists, return its value.
    * @param strName the field name
    * @param nIndex nth-field
    * @param bExist to retrieve the field exists.
    * @return value of field name (null if not exist)
    */
  public ByteBuffer getRawField(String strName, int nIndex, BooleanHolder bExist)
  {
    String strKey = strName.toLowerCase();
    bExist.b = false;
    ArrayList<Pair> it = _mapField.get(strKey);
    if (it != null && it.size() > nIndex)
    {
      bExist.b = true;
      // The stored value stays folded; only the returned copy is unfolded.
      return unfold((ByteBuffer)it.get(nIndex).second);
    }
    return null;
  }

  /** Gets the nth-field from this MIME part.
    * @param nIndex nth-field
    * @return Pair object that contains the field name and the value
    */
  public Pair getRawField(int nIndex)
  {
    // The flat index runs over names in TreeMap order (lower-cased key, alphabetical), not header
    // order. With "cc" x2 and "to" x1, index 2 is the first "to". An index past the end gives an
    // empty Pair.
    Iterator<ArrayList<Pair>> it = _mapField.values().iterator();
    ArrayList<Pair> vec = null;
    while(it.hasNext())
    {
      vec = it.next();
      if (nIndex < vec.size())
        break;
      nIndex -= vec.size();
      vec = null;
    }

    if (vec == null)
      return new Pair();
    else
      return vec.get(nIndex);
  }

  /** Set the field name and the value.
    * @param strName field name
    * @param strValue field value
    */
  public void setRawField(String strName, ByteBuffer strValue)
  {
    // Unlike setField, no parser runs and duplicates are always appended.
    String strKey = strName.toLowerCase();
    ArrayList<Pair> it = _mapField.get(strKey);
    try
    {
      if (it == null)
      {
        ArrayList<Pair> vec = new ArrayList<Pair>();
        vec.add(new Pair(new ByteBuffer(strName, "UTF8"), strValue));

        _mapField.put(strKey, vec);
      }
      else
      {
        it.add(new Pair(new ByteBuffer(strName, "UTF8"), strValue));
      }
    }
    catch (UnsupportedEncodingException ex) {}
  }

  /** Return charset for the header field.
    * Inner parts use the charset of the parent part.
    * For a multipart root part, the charset of the first inner part is used.
    * @return charset for the header part
    * @see #setHeaderCharset(String)
    */
  public String getHeaderCharset()
  {
    String strCharset = null;

    // A non-empty explicit charset wins. Otherwise inner parts take their parent's header charset,
    // and a root multipart uses its first child's body charset. The final fallback is the global
    // default.
    if (_strHeaderCharset != null && _strHeaderCharset.length() > 0)
      return _strHeaderCharset;

    if (getParentPart() != null)
      strCharset = getParentPart().getHeaderCharset();
    else
    {
      if (((String)getContentType().first).compareToIgnoreCase("multipart") == 0)
      {
        if (!_listPart.isEmpty())
          strCharset = (_listPart.get(0)).getCharset();
      }
      else
      {
        strCharset = getCharset();
      }

      if (strCharset == null || strCharset.length() == 0)
      {
        // Charset is not exist. Use default charset.
        strCharset = getDefaultCharset();
      }

    }
    return strCharset;
  }

  /** Sets charset for the header field.
    * @param strCharset charset
    * @see #getHeaderCharset()
    */
  public void setHeaderCharset(String strCharset)
  {
    _strHeaderCharset = strCharset;
  }

  /** Returns map object of MIME.
    * @return map object
    */
  public TreeMap<String, ArrayList<Pair>> getFields()
  {
    // The live map is returned, so changes by the caller alter this part's headers.
    return _mapField;
  }

  /** Returns the body part of this MIME.
    * @return body part
    */
  public ByteBuffer getBody()
  {
    return _strBody;
  }

  /** Sets the body part of this MIME.
    * @param strBody body part
    * @exception MIMEException illegal MIME content
    */
  public void setBody(ByteBuffer strBody)
  throws MIMEException
  {
    // A part holds either a body or inner parts, never both. insertPart enforces the same rule
    // from the other side.
    if (getPartCount() != 0)
      throw new MIMEException((short) 6);

    _strBody = strBody;
  }

  /** Gets body text. Encoding is not specified.
    * @return body text
    * @exception MIMEException illegal argument
    */
  public String getBodyText()
  throws MIMEException
  {
    return getBodyText(null);
  }

  /** Gets body text.
    * @param enc encoding for the body text
    * @return body text
    * @exception MIMEException illegal argument
    */
  public String getBodyText(String enc)
  throws MIMEException
  {
    BooleanHolder bExist = new BooleanHolder(false);

    ContentTypeParser contentType = new ContentTypeParser();
    // Code 4 means the Content-Type header is missing.
    if (!getField("content-type", contentType, bExist) || !bExist.b)
      throw new MIMEException((short) 4);

    String strCharset = contentType.getParameter("charset", bExist);
    if (!bExist.b && enc == null)
      throw new MIMEException((short) 10);

    // The header's charset parameter takes precedence; enc is only a fallback when that parameter
    // is absent.
    if (!bExist.b && enc != null)
      strCharset = enc;

    if (!ConverterUtilEx.isSupported(strCharset))
      throw new MIMEException((short) 10);

    return ConverterUtilEx.mbs2ucs(getBody().toByteArray(), strCharset);
  }

  /** Sets body text. charset is retrieved from content-type by charset parameter.
    * @param strBody new body text
    * @exception MIMEException illegal MIME content
    */
  public void setBodyText(String strBody)
  throws MIMEException
  {
    BooleanHolder bExist = new BooleanHolder(false);

    ContentTypeParser contentType = new ContentTypeParser();
    if (getField("content-type", contentType, bExist) == false || bExist.b == false)
      throw new MIMEException((short) 4);

    String strCharset = contentType.getParameter("charset", bExist);
    // There is no fallback encoding here: the charset parameter must be present and supported.
    if (bExist.b == false || ConverterUtilEx.isSupported(strCharset) == false)
      throw new MIMEException((short) 10);

    setBody(new ByteBuffer(ConverterUtilEx.ucs2mbs(strBody, strCharset)));
  }

  /** Returns the inner part of this MIME.
    * @return inner part
    */
  public ArrayList<Part> getPartList()
  {
    return _listPart;
  }

  /** Appends the inner part at the end of this MIME.
    * @param part inner part
    * @return appended inner part
    * @exception MIMEException illegal MIME content, part is null or has some body content
    */
  public Part appendPart(Part part)
  throws MIMEException
  {
    return insertPart(_listPart.size(), part);
  }

  /** Insert the inner part of this MIME on the n-th.
    * @param n position to insert
    * @param part inner part
    * @return inserted inner part
    * @exception MIMEException illegal MIME content, part is null or has some body content
    */
  public Part insertPart(int n, Part part)
  throws MIMEException
  {
    // n equal to the current count appends at the end.
    if (part == null || n > getPartCount())
      throw new MIMEException((short) 1);
    // A part may have only one parent. The parent link is set only after the list insert succeeds.
    if (part.getParentPart() != null)
      throw new MIMEException((short) 9);

    if (_strBody.length() != 0)
      throw new MIMEException((short) 6);
    _listPart.add(n, part);
    part.setParentPart(this);

    return part;
  }

  /** Removes the inner part of this MIME.
    * @param part inner part
    * @return removed inned part
    * @exception MIMEException part is null or does not exist
    */
  public Part removePart(Part part)
  throws MIMEException
  {
    if (part == null)
      throw new MIMEException((short) 1);

    int nDel = 0;
    // Matches by identity, not equals(). The index is not advanced after a removal, so adjacent
    // repeats of the same part are all removed.
    for(int it = 0; it < _listPart.size();)
    {
      if (_listPart.get(it) == part)
      {
        _listPart.remove(it);
        part.setParentPart(null);
        nDel++;
      }
      else
        it++;
    }
    if (nDel == 0)
      throw new MIMEException((short) 9);

    return part;
  }

  /** Gets number of parts.
    * @return number of parts
    */
  public int getPartCount()
  {
    return _listPart.size();
  }

  /** Returns the inner part of this MIME.
    * @param n position of requested part
    * @return inner part
    */
  public Part getPart(int n)
  {
    // An index past the end yields null rather than an exception.
    return (n < _listPart.size()) ? _listPart.get(n) : null;
  }

  /** Returns the parent part of this MIME.
    * @return the parent part
    */
  public Part getParentPart()
  {
    return _parent;
  }

  /** Checks the option specified.
    * @param option option
    * @return true if the option specified is enabled.
    */
  public boolean isOption(short option)
  {
    return (_nOptions & option) != 0;
  }

  /** Gets option of this class.
    * @return option of this class
    */
  public int getOptions()
  {
    return _nOptions;
  }

  /** Sets option of this class.
    * Current value of options is overwritten by specified option.
    * [O_ALLOW_START_WITH_BOUNDARY] is always set.
    * @param nOptions new value of option
    */
  public void setOptions(int nOptions)
  {
    _nOptions = nOptions | O_ALLOW_START_WITH_BOUNDARY;
  }

  /** Returns parameter that indicates client data.
    * @return parameter
    * @see #setParam(Object)
    */
  public Object getParam()
  {
    return _param;
  }

  /** Sets parameter.
    * This method can be used setting the client data.
    * @param param parameter that indicates the client data
    * @see #getParam()
    */
  public void setParam(Object param)
  {
    _param = param;
  }

  /** Returns default charset. us-ascii is default.
    * @return the default charset
    */
  public static String getDefaultCharset()
  {
    return s_strDefaultCharset;
  }

  /** Sets default charset.
    * This value is used when no charset is given.
    * @param strCharset the default charset
    */
  public static void setDefaultCharset(String strCharset)
  {
    s_strDefaultCharset = strCharset;
  }

  /** Checks the global option specified.
    * @param option option
    * @return true if the option specified is enabled.
    * @see #setGlobalOptions(int)
    * @see #getOptions()
    * @see #isOption(short)
    */
  public static boolean isGlobalOption(short option)
  {
    return (s_nOptions & option) != 0;
  }

  /** Sets global options.
    * @param nOptions option of global
    * @see #getOptions()
    * @see #isOption(short)
    */
  public static void setGlobalOptions(int nOptions)
  {
    // Only parts built afterwards with the marker constructor see the new value.
    s_nOptions = nOptions | O_ALLOW_START_WITH_BOUNDARY;
  }

  /** Unfolds the string.
    * @param strValue value before unfolding
    * @return value after unfolded
    */
  public static ByteBuffer unfold(ByteBuffer strValue)
  {
    // First finds the first CRLF. With none, the same buffer object is returned, not a copy.
    int n = 0;
    for(; n < strValue.length(); n++)
      if (strValue.charAt(n) == '\r' && (n + 1) < strValue.length()
          && strValue.charAt(n + 1) == '\n')
        break;

    if (n >= strValue.length())
      return strValue;

    ByteBuffer str = strValue.substring(0, n);
    // The output never exceeds the input length, because each CRLF plus whitespace run shrinks to
    // one byte.
    str.ensureCapacity(strValue.length());

    for(; n < strValue.length(); n++)
    {
      byte c = strValue.charAt(n);

      if (c == '\r' && (n + 1) < strValue.length() && strValue.charAt(n + 1) == '\n')
      {
        // Skips the LF and every following space or tab, so the whole fold becomes one space.
        // "a\r\n\t b" gives "a b". A CRLF with no whitespace after it also becomes a space, and a
        // lone CR is kept.
        for(n += 1; (n + 1) < strValue.length()
                    && (strValue.charAt(n + 1) == ' ' || strValue.charAt(n + 1) == '\t')
                    ; n++) {}

        str.append(' ');
      }
      else
        str.append(c);
    }
    return str;
  }

  /** Sets parent part.
    * @param part parent part
    */
  private void setParentPart(Part part)
  {
    _parent = part;
  }

  private Object _param;
  private int _nOptions;
  private TreeMap<String, ArrayList<Pair>> _mapField; // Header part
  private ByteBuffer _strBody; // Body for message
  private String _strHeaderCharset = null; // HeaderCharset for header part
  private ArrayList<Part> _listPart; // Inner part for multiple part
  private Part _parent;

  /**
   * These statics are shared by every Part instance.
   */
  private static String s_strDefaultCharset = "us-ascii";
  private static int s_nOptions = O_ALLOW_START_WITH_BOUNDARY;
}
