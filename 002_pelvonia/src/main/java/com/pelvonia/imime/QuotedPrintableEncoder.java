/*
 * Converts byte buffers to and from quoted-printable form, with a Q mode for encoded words. encode
 * copies printable ASCII, writes other bytes as =XX and inserts soft breaks to keep lines within
 * the configured length. decode reverses this: it drops soft breaks and strips literal whitespace
 * before hard line breaks. The binary, line-length and ignore-error settings are read on every
 * call, so set them before encoding or decoding.
 */
package com.pelvonia.imime;

public class QuotedPrintableEncoder extends Encoder
{
	public QuotedPrintableEncoder(boolean bQ)
	{
		_bQ = bQ;
		// 76 is the longest line the quoted-printable format allows.
		_nLineLength = 76;
		_bBinary = false;
		_bIgnoreError = false;
	}

	public boolean isBinary()
	{
        return _bBinary;
	}

	public void setBinary(boolean bBinary)
	{
		_bBinary = bBinary;
    }

	public int getLineLength()
	{
		return _nLineLength;
	}

	public void setLineLength(int nLineLength)
	{
		_nLineLength = nLineLength;
	}

	public boolean isIgnoreError()
	{
		return _bIgnoreError;
	}

	public void setIgnoreError(boolean bIgnoreError)
	{
		_bIgnoreError = bIgnoreError;
	}

	public ByteBuffer encode(ByteBuffer strData, int nPos, int nLen) throws MIMEException
	{
		// A length of -1 means to the end of the buffer.
		if (nLen == -1)
		{
			nLen = strData.length() - nPos;
		}

		ByteBuffer strRet = new ByteBuffer(strData.length());
		byte c;
		boolean bWhitespace = false;
        int nLineLen = 0;

		for (int n = nPos; n < nPos+nLen; n++)
		{
			// Grows the buffer by doubling whenever fewer than 10 bytes are spare, which leaves
			// room for one step's output.
			if (strRet.capacity() < strRet.length()+10)
			{
				strRet.ensureCapacity(strRet.capacity()*2);
			}

	        c = strData.charAt(n);
			// In text mode an input CR LF becomes a hard break. If whitespace ends the line, a
			// soft break is written first so decoding does not strip that whitespace.
			if (!isBinary() && c == 13 && n+1 < strData.length() && strData.charAt(n+1) == 10)
			{
				if (bWhitespace)
				{
					strRet.append(Const.B_EQCRLF);
				}
				strRet.append(Const.B_CRLF);
				bWhitespace = false;
				n++;
				nLineLen = 0;
			}
			else if (((33 <= c && c <= 60) || (62 <= c && c <= 126) || c == 32 || c == 9)
				&& !(_bQ && (c == 32 || c == 9 || c == '?' || c == '_')))
			{
				// The +2 keeps room for the soft-break marker. With a length of 76 and 75 bytes
				// already on the line, 77 > 76, so the line wraps first.
				if ((nLineLen + 2) > _nLineLength)
				{
					strRet.append(Const.B_EQCRLF);
					nLineLen = 0;
				}
				strRet.append(c);
				nLineLen++;
				bWhitespace = (c == 32 || c == 9);
			}
			else if (c == 32 && _bQ)
			{
				if ((nLineLen + 2) > _nLineLength)
				{
					strRet.append(Const.B_EQCRLF);
					nLineLen = 0;
				}
				strRet.append('_');
			}
			else
			{
				// An escape needs 3 columns plus the marker. At column 73, 77 > 76 forces a wrap.
				if ((nLineLen + 4) > _nLineLength)
				{
					strRet.append(Const.B_EQCRLF);
					nLineLen = 0;
				}
				strRet.append('=');
				// Uppercase hex of each nibble; for example, byte 0xE9 becomes "=E9".
				strRet.append(hex[(c&0xf0)>>4]);
				strRet.append(hex[(c&0xf)]);
				nLineLen += 3;
				bWhitespace = false;
			}
		}

		// Output ends with a line break, and trailing whitespace gets a soft break. A Q encoded word
		// (RFC 2047) gets neither: it must stay on one line, with space as '_' and '?', '_' escaped.
		if (!_bQ && strRet.length() != 0 && (bWhitespace || strRet.charAt(strRet.length()-1)!= 10))
		{
			strRet.append(Const.B_EQCRLF);
		}
		return strRet;
    }

	public ByteBuffer decode(ByteBuffer strData, int nPos, int nLen) throws MIMEException
	{
		if (nLen == -1)
		{
			nLen = strData.length() - nPos;
		}

        byte c, c1, c2;
		int code;
        ByteBuffer strRet = new ByteBuffer();
        int nb;
		int nLastEncoded = -1;

		for (int n = nPos; n < nPos+nLen; n++)
		{
			if (strRet.capacity() < strRet.length()+10)
			{
				strRet.ensureCapacity(strRet.capacity()*2);
			}

	        c = strData.charAt(n);
			if (c == '=')
			{
				c1 = (n+1<strData.length()) ? strData.charAt(n+1) : (byte)0;
				c2 = (n+2<strData.length()) ? strData.charAt(n+2) : (byte)0;

				// "=" followed by CR LF is a soft break and produces no output; the n += 2 below
				// skips it either way.
				if (!(c1 == 13 && c2 == 10))
				{
					if (isValidEncodedChar(c1) && isValidEncodedChar(c2))
					{
						code = getCode(c1);
						code <<= 4;
						code += getCode(c2);
						strRet.append((byte)code);
					}
					else if (isIgnoreError())
					{
						strRet.append(strData, n, Math.min(3, strData.length() - n));
					}
					else
					{
						throw new MIMEException((short) 2);
					}
				}

				// Records where escaped output ends, so trimming at the next line break stops
				// there.
				nLastEncoded = strRet.length();
				n += 2;
			}
			else if (c == '_' && _bQ)
			{
				strRet.append(32);
				nLastEncoded = strRet.length();
			}
			else if (c == 13)
			{
				if (n+1 < strData.length() && strData.charAt(n+1) == 10)
				{
					if (strRet.length() != 0 && strRet.length() != nLastEncoded)
					{
						nb = strRet.length()-1;
						while (true)
						{
							c = strRet.charAt(nb);
							if ((c == 32 || c == 9) && nb != 0 && nb != nLastEncoded)
							{
								nb--;
							}
							else
							{
								break;
							}
						}
						// Cuts the trailing literal spaces and tabs found by the backward scan.
						strRet.setLength(nb+((nb==nLastEncoded || (strRet.charAt(nb) != 32 && strRet.charAt(nb) != 9))?1:0));
					}

					strRet.append(Const.B_CRLF);
					n++;
				}
				else
				{
					// A CR without LF is rejected even when errors are ignored.
					throw new MIMEException((short) 2);
				}
			}
			else if (isIgnoreError() || ((33 <= c && c <= 60) || (62 <= c && c <= 126) || c == 32 || c == 9))
			{
				strRet.append(c);
			}
			else
			{
				throw new MIMEException((short) 2);
			}
        }
		return strRet;
	}

	private static boolean isValidEncodedChar(byte c)
	{
		return (('0' <= c && c <= '9') || ('A' <= c && c <= 'F'));
	}

	private static byte getCode(byte c)
	{   
		// Callers check the byte first: '0'-'9' give 0-9 and 'A'-'F' give 10-15. Lowercase digits
		// are not accepted.
		return (byte)(('0' <= c && c <= '9') ? c - '0' : (c - 'A' + 10));
	}

	private boolean _bQ;
	private boolean _bBinary;
	private int _nLineLength;
	private boolean _bIgnoreError;

	private static final byte[] hex =
		{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
}
