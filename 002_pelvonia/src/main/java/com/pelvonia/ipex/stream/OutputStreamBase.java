/*
 * Encodes characters and writes them to a byte stream, or to a Writer for UCS-2 built with one,
 * using an encoding that setEncoding picks from a charset name. putChar is the single encoding
 * path: write sends each character of a string through it, and the first call writes a byte order
 * mark for UTF-16. The current encoding, a pending high surrogate and a scratch byte buffer live
 * in fields shared across calls, so a surrogate pair may arrive in two separate calls. Failures
 * come back as false, and any IOException is kept for getException.
 */
package com.pelvonia.ipex.stream;

import com.pelvonia.iconv.Converter;
import com.pelvonia.iconv.ConverterFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class OutputStreamBase
{
  /**
   * Modes for the converter path of putChar: NONE makes a converter return of 3 fail the call,
   * while DEC and HEX instead append the character as a decimal or hexadecimal reference.
   */
  static final short NONE = 0;
  static final short DEC = 1;
  static final short HEX = 2;
  
  // encoding types: UTF-16 big-endian, UTF-16 little-endian, UTF-8, UCS-2 and converter based
  private static final short MOTO = 0;
  private static final short INTEL = 1;
  private static final short UTF8 = 2;
  private static final short UCS2 = 3;
  private static final short CNVT = 4;
   
  /**
   * Starts at type -1 so that the result of setEncoding reflects only this charset; a null charset
   * selects UTF-8.
   */
  public OutputStreamBase(java.io.OutputStream stream, String charset)
                                                throws UnsupportedEncodingException
  {
    _stream = stream;
    _writer = null;
    _exception = null;
    _encodingType = -1;
    _bFirst = true;
    if (! setEncoding(charset))
    {
      UnsupportedEncodingException e = charset == null ?
        new UnsupportedEncodingException() :
        new UnsupportedEncodingException(charset);
      throw e;
    }
  }
  
  /**
   * The setEncoding result is not checked because a null name always maps to UTF-8.
   */
  public OutputStreamBase(java.io.OutputStream stream)
  {
    _stream = stream;
    _writer = null;
    _exception = null;
    _encodingType = -1;
    _bFirst = true;
    setEncoding(null);
  }
  
  /**
   * Fixes the type at UCS2 so that putChar, flush and close all go to the writer, and the byte
   * order mark step writes nothing.
   */
  protected OutputStreamBase(Writer writer)
  {
    _stream = null;
    _writer = writer;
    _exception = null;
    _encodingType = UCS2;
    _bFirst = true;
  }
  
  /**
   * Neither stream nor writer is set here, so putChar needs a stream supplied through setStream
   * first.
   */
  protected OutputStreamBase(String charset)
                                       throws UnsupportedEncodingException
  {
    _stream = null;
    _writer = null;
    _exception = null;
    _encodingType = -1;
    _bFirst = true;
    setEncoding(charset);
  }
  
  public Exception getException()
  {
    return _exception;
  }
  
  /**
   * Goes to the writer only for UCS2 with a writer set, and flushes the byte stream in every other
   * case.
   */
  public boolean flush()
  {
    try
    {
      if (_encodingType != UCS2 || _writer == null)
        _stream.flush();
      else
        _writer.flush();
    }
    catch (IOException e)
    {
      _exception = e;
      return false;
    }
    
    return true;
  }
  
  /**
   * Closes the same target that flush uses and skips it if it is null, then drops both references
   * so a second close does nothing; on failure the references are kept.
   */
  public boolean close()
  {
    try
    {

      if (_encodingType != UCS2 || _writer == null)
      {
        if(_stream != null)
        {
          _stream.close();
        }
      }
      else
      {
        if(_writer != null)
        {
          _writer.close();
        }
      }
        
    }
    catch (IOException e)
    {
      _exception = e;
      return false;
    }
    _stream = null;
    _writer = null;
    return true;
  }
  
  
  /**
   * Holds the one or two characters to emit for the current putChar call; a '\0' in the second
   * slot means only one.
   */
  private char cs[] = { '\0', '\0' };
  
  /**
   * Scratch output shared by the converter and writeUtf8; its 16 bytes bound what one character
   * may produce.
   */
  private byte szMB[] = new byte[16];
  
  /**
   * A high surrogate waiting across putChar calls for its low half; '\0' means none is pending.
   */
  private char _surrogateBuf = '\0';
  
  private java.io.OutputStream _stream;
  private Writer _writer;
  
  private Exception _exception;
  
  private Converter _converter;
  
  /**
   * One of the private type constants, or -1 while no encoding has been set.
   */
  private short _encodingType;
  
  /**
   * True until the first putChar, which then writes the byte order mark.
   */
  private boolean _bFirst;
  
  public boolean putChar(char c)
  {
    return putChar(c, NONE);
  }
  
  public boolean putChar(char c, short mode)
  {
    if (_bFirst)
    {
      // Cleared before the mark is written, because writeByteOrderMark calls putChar itself and
      // would otherwise recurse.
      _bFirst = false;
      writeByteOrderMark();
    }
    
    if(c == '\n' && isCrLf())
    {
      cs[0] = '\r';
      cs[1] = '\n';
    }
    else
    {
      cs[0] = c;
      cs[1] = '\0';
    }
    
    try
    {
      // Runs twice only when '\n' was expanded to CR LF.
      for (int n = 0; n < (cs[1] != '\0' ? 2 : 1); n++)
      {
        // MOTO writes the high byte first, so 'A' (0x0041) gives 00 41; INTEL reverses this to 41
        // 00.
        if (_encodingType == MOTO)
        {
          _stream.write((byte)(cs[n] >> 8));
          _stream.write((byte)(cs[n] & 0x00FF));
        }
        else if (_encodingType == INTEL)
        {
          _stream.write((byte)(cs[n] & 0x00FF));
          _stream.write((byte)(cs[n] >> 8));
        }
        else if (_encodingType == UCS2)
        {
          if(_writer != null)
          {
            _writer.write(cs[n]);
          }
          else
          {
            // Without a writer, UCS2 falls back to low byte first, the same as INTEL.
            _stream.write((byte)(cs[n] & 0x00FF));
            _stream.write((byte)(cs[n] >> 8));
          }
        }
        else if (_encodingType == CNVT)
        {
          // A return of 4 always fails. A return of 3 fails only in NONE mode; otherwise the
          // character is written as a reference after whatever bytes the converter left in szMB.
          short cRet = _converter.toMultiByte(cs[n], szMB);
          byte szRef[] = null;
          if (cRet == 4)
          {
            return false;
          }
          else if (cRet == 3)
          {
            if (mode == NONE) return false;
            // A lead surrogate is only buffered here, and the reference is built once its trail
            // arrives; a trail with nothing buffered fails.
            if (isSurrogateLead(cs[n]))
            {
              _surrogateBuf = cs[n];
            }
            else if (isSurrogateTrail(cs[n]))
            {
              if (_surrogateBuf == '\0') return false;
              int ncc = surrogate(_surrogateBuf, cs[n]);
              // The pair is always referenced in hex, e.g. U+1F600 gives "&#x1f600;".
              String strRef = "&#x" + Integer.toHexString(ncc) + ";";
              szRef = strRef.getBytes();
              _surrogateBuf = '\0';
            }
            else
            {
              String strRef;
              // HEX gives 'é' as "&#xe9;", DEC as "&#233;".
              if (mode == HEX)
              {
                strRef = "&#x" + Integer.toHexString(cs[n]) + ";";
              }
              else
              {
                strRef = "&#" + Integer.toString(cs[n]) + ";";
              }
              szRef = strRef.getBytes();
            }
          }
          // The converter output is taken as the bytes before the first zero, at most 16.
          int length = 0;
          while (length < szMB.length && szMB[length] != 0)
          {
            length += 1;
          }
          _stream.write(szMB, 0, length);
          if (szRef != null) _stream.write(szRef);
        }
        else
        {
          // UTF-8 path: ASCII goes out as one byte, and other characters go through writeUtf8,
          // with a surrogate pair first combined into one code point.
          if (cs[n] <= 0x007F)
          {
            _stream.write((byte)cs[n]);
          }
          else
          {
            if (isSurrogateLead(cs[n]))
            {
              _surrogateBuf = cs[n];
            }
            else if (isSurrogateTrail(cs[n]))
            {
              if (_surrogateBuf == '\0') return false;
              int ncc = surrogate(_surrogateBuf, cs[n]);
              writeUtf8(ncc);
              _surrogateBuf = '\0';
              return true;
            }
            else
            {
              writeUtf8(cs[n]);
            }
          }
        }
      }
    }
    catch (IOException e)
    {
      _exception = e;
      return false;
    }
    
    return true;
  }
  private boolean isSurrogateLead(char c)
  {
    return c >= (char)0xD800 && c <= (char)0xDBFF;
  }
  
  private boolean isSurrogateTrail(char c)
  {
    return c >= (char)0xDC00 && c <= (char)0xDFFF;
  }
  /**
   * Combines a pair into a code point: D83D with DE00 gives 0x10000 + ((0x3D << 10) | 0x200) =
   * 0x1F600.
   */
  private int surrogate(char lc, char tc)
  {
    return 65536 + (((lc & 0x03FF)<<10)| (tc & 0x03FF));
  }
  
  /**
   * Picks 1 to 4 bytes by range and writes them from szMB; 0xE9 gives C3 A9, and 0x1F600 gives F0
   * 9F 98 80.
   */
  private void writeUtf8(int n) throws IOException
  {
    int len = 0;
    if (n <= 0x0000007F)
    {

      szMB[0] = (byte)n;
      ++len;
    }
    else if (n <= 0x000007FF)
    {
      szMB[0] = (byte)(0xC0 | (n >> 6));
      szMB[1] = (byte)(0x80 | (n & 0x3F));
      ++len;
      ++len;
    }
    else if (n <= 0x0000FFFF)
    {

      szMB[0] = (byte)(0xE0 | (n >> 12));
      szMB[1] = (byte)(0x80 | ((n >> 6) & 0x3F));
      szMB[2] = (byte)(0x80 | (n & 0x3F));
      ++len;
      ++len;
      ++len;
    }
    else if (n <= 0x001FFFFF)
    {

      szMB[0] = (byte)(0xF0 | (n >> 18));
      szMB[1] = (byte)(0x80 | ((n >> 12) & 0x3F));
      szMB[2] = (byte)(0x80 | ((n >> 6) & 0x3F));
      szMB[3] = (byte)(0x80 | (n & 0x3F));
      ++len;
      ++len;
      ++len;
      ++len;
    }
    _stream.write(szMB, 0, len);
  }
  
  /**
   * Stops at the first character putChar rejects; the characters before it have already been
   * written.
   */
  public boolean write(String text)
  {
    for (int i = 0; i < text.length(); i++)
    {
      if (!putChar(text.charAt(i), NONE))
      {
        return false;
      }
    }
    return true;
  }
  
  
  public int getEncodingType()
  {
    return _encodingType;
  }
  
  /**
   * Matches names case-insensitively, and a bare "utf-16" means little-endian; any other name is
   * looked up through ConverterFactory. An unknown name leaves the current type in place, so the
   * result is false only while no encoding has been set.
   */
  public boolean setEncoding(String encoding)
  {
    if(encoding == null) encoding = "utf-8";
    String enc = encoding.toLowerCase();
    if(enc.equals("utf-8"))
    {
      _encodingType = UTF8;
    }
    else if(enc.equals("utf-16") || enc.equals("utf-16le"))
    {
      _encodingType = INTEL;
    }
    else if (enc.equals("utf-16be"))
    {
      _encodingType = MOTO;
    }
    else if (enc.equals("iso-10646-ucs2"))
    {
      _encodingType = UCS2;
    }
    else
    {
      Converter converter = ConverterFactory.getInstance(enc);
      if(converter != null)
      {
        _converter = converter;
        _encodingType = CNVT;
      }
    }
    return _encodingType != -1;
  }
  
  public String getEncoding()
  {
    // Both UTF-16 byte orders report the same name, so the byte order cannot be told from the
    // result.
    if(_encodingType == INTEL || _encodingType == MOTO)
    {
      return "utf-16";
    }
    else if(_encodingType == UTF8)
    {
      return "utf-8";
    }
    else if(_encodingType == UCS2)
    {
      return "iso-10646-ucs-2";
    }
    else if(_encodingType == CNVT)
    {
      return _converter.getName();
    }
    return null;
  } 
  protected Converter getConverter()
  {
    return _converter;
  }
  
  protected java.io.OutputStream getStream()
  {
    return _stream;
  }
  
  protected Writer getWriter()
  {
    return _writer;
  }
  
  protected void setStream(java.io.OutputStream stream)
  {
    _stream = stream;
  }
  
  /**
   * Only the UTF-16 types get a mark: FEFF becomes FE FF for MOTO and FF FE for INTEL.
   */
  protected boolean writeByteOrderMark()
  {
    if (_encodingType == INTEL || _encodingType == MOTO)
    {
      return putChar('\uFEFF');
    }
    return true;
  }
  
  /**
   * Returning false keeps '\n' as a single character; an override that returns true makes putChar
   * emit CR LF instead.
   */
  protected boolean isCrLf()
  {
    return false;
  }
  
  
}
