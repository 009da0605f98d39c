/*
 * Parses a decimal-format pattern once into digit counts, grouping size, a per-sign prefix and
 * suffix, and a percent or per-mille flag, then uses them to format numbers. The constructor runs
 * a state machine over the pattern: integer digits, then fraction digits, then suffix, with the
 * pattern separator switching to the negative subpattern. format scales and rounds the value,
 * builds the integer part with zero padding and grouping, takes the fraction digits from a fixed
 * 20-digit java.text formatter, and wraps the result in the prefix and suffix for the value's
 * sign.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.ValueNumber;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Locale;

/** 
 * Formats numbers according to a decimal-format pattern.
 */
class DecimalFormat
{
  /**
   * @param symbols
   * @param strPattern
   * @throws XSLTException
   */
	public DecimalFormat(DecimalFormatSymbols symbols, String strPattern) throws XSLTException
	{
		this(symbols, strPattern, "");
	}

  /**
   * @param symbols
   * @param strPattern
   * @param strLocale
   * @throws XSLTException
   */
	public DecimalFormat(DecimalFormatSymbols symbols, String strPattern, String strLocale) throws XSLTException
	{
		_symbols = symbols;
		_nDigitGroup = 0;
		_nIntegerMinCount = 0;
		_nFractionMinCount = 0;
		_nFractionMaxCount = 0;
		_flag = NONE;
		_strPrefix = new String[2];
		_strSuffix = new String[2];
		
		// Index 0 collects the positive subpattern and 1 the negative one; digit counts and the
		// percent flag are taken only from the positive one.
		int n = 0;  //pos or neg
		short state = BEGIN;
		// itLastSep holds the index of the last grouping separator, and the pattern length means
		// none is pending.
		int itLastSep = strPattern.length();
		int it;
		// Prefix and suffix builders are kept per subpattern; text before the first digit is
		// prefix, and text after the digits is suffix.
		StringBuilder[] _sbPrefix = {new StringBuilder(), new StringBuilder()};
		StringBuilder[] _sbSuffix = {new StringBuilder(), new StringBuilder()};

		for(it = 0;it != strPattern.length();it++)
		{
			char c = strPattern.charAt(it);
			
			if(state == BEGIN)
			{
				if(c == symbols.getZeroDigit())
				{
					if(n == 0) _nIntegerMinCount++;
					state = INTEGER_ZERO;
				}
				else if(c == symbols.getDigit())
					state = INTEGER_SHARP;
				else if(c == symbols.getGroupingSeparator())
					itLastSep = it;
				else if(c==symbols.getGroupingSeparator() || c==symbols.getDecimalSeparator())
  				throw new XSLTException((short) 121, null, "");
				else if(c==symbols.getPercent())
				{
					if(n == 0)
					{
						if(_flag != NONE) throw new XSLTException((short) 121, null, "");
						_flag = PERCENT;
					}
				}
				else if(c == symbols.getPerMill())
				{
					if(n == 0)
					{
						if(_flag != NONE) throw new XSLTException((short) 121, null, "");
						_flag = PERMILLE;
					}
				}
				else
	        _sbPrefix[n].append(c);
			}
			else if(state == INTEGER_SHARP)
			{
				if(c == symbols.getZeroDigit())
				{
					if(n == 0) _nIntegerMinCount++;
					state = INTEGER_ZERO;
				}
				else if(c == symbols.getDigit())
					;
				else if(c == symbols.getGroupingSeparator())
					itLastSep = it;
				else if(c == symbols.getDecimalSeparator())
				{
					if(n == 0 && itLastSep != strPattern.length())
					{
						// The group size is the number of digits between the last separator and
						// this point. Example: in "#,##0.00" the separator is at 1 and the decimal
						// point at 5, so 5-1-1 gives 3.
						_nDigitGroup = it-itLastSep-1;
						itLastSep = strPattern.length();
					}
					state = FRACTION_ZERO;
				}
				else if(c == symbols.getPatternSeparator())
				{
					if(n != 0) throw new XSLTException((short) 121, null, "");
					if(itLastSep != strPattern.length())
					{
						_nDigitGroup = it-itLastSep-1;
						itLastSep = strPattern.length();
					}
					n++;
					state = BEGIN;
				}
				else if(c == symbols.getPercent())
				{
					if(n == 0)
					{
						if(_flag != NONE) throw new XSLTException((short) 121, null, "");
						_flag = PERCENT;
					}
				}
				else if(c == symbols.getPerMill())
				{
					if(n == 0)
					{
						if(_flag != NONE) throw new XSLTException((short) 121, null, "");
						_flag = PERMILLE;
					}
				}
				else
				{
					if(n == 0 && itLastSep != strPattern.length())
					{
						_nDigitGroup = it-itLastSep-1;
						itLastSep = strPattern.length();
					}
	        _sbSuffix[n].append(c);
					// The first character that is not pattern syntax ends the digits, so all later
					// text goes to the suffix.
					state = POSINEGASEP;
				}
			}
			else if(state == INTEGER_ZERO)
			{
				if(c == symbols.getZeroDigit())
				{
					if(n == 0) _nIntegerMinCount++;
				}
				else if(c == symbols.getGroupingSeparator())
					itLastSep = it;
				else if(c == symbols.getDecimalSeparator())
				{
					if(n == 0 && itLastSep != strPattern.length())
					{
						_nDigitGroup = it-itLastSep-1;
						itLastSep = strPattern.length();
					}
					state = FRACTION_ZERO;
				}
				else if(c == symbols.getPatternSeparator())
				{
					if(n != 0) throw new XSLTException((short) 121, null, "");
					if(itLastSep != strPattern.length())
					{
						_nDigitGroup = it-itLastSep-1;
						itLastSep = strPattern.length();
					}
					n++;
					state = BEGIN;
				}
				else if(c == symbols.getDigit())
					throw new XSLTException((short) 121, null, "");
				else if(c == symbols.getPercent())
				{
					if(n == 0)
					{
						if(_flag != NONE) throw new XSLTException((short) 121, null, "");
						_flag = PERCENT;
					}
				}
				else if(c == symbols.getPerMill())
				{
					if(n == 0)
					{
						if(_flag != NONE) throw new XSLTException((short) 121, null, "");
						_flag = PERMILLE;
					}
				}
				else
				{
					if(n == 0 && itLastSep != strPattern.length())
					{
						_nDigitGroup = it-itLastSep-1;
						itLastSep = strPattern.length();
					}
    			_sbSuffix[n].append(c);
					state = POSINEGASEP;
				}
			}
			else if(state == FRACTION_ZERO)
			{
				if(c == symbols.getZeroDigit())
				{
					if(n == 0)
					{
						_nFractionMinCount++;
						_nFractionMaxCount++;
					}
				}
				else if(c == symbols.getDigit())
				{
					if(n == 0) _nFractionMaxCount++;
					state = FRACTION_SHARP;
				}
				else if(c == symbols.getPatternSeparator())
				{
      		if(n != 0) throw new XSLTException((short) 121, null, "");
					n++;
					state = BEGIN;
				}
				else if(c == symbols.getPercent())
				{
					if(n == 0)
					{
						if(_flag != NONE) throw new XSLTException((short) 121, null, "");
						_flag = PERCENT;
					}
				}
				else if(c == symbols.getPerMill())
				{
					if(n == 0)
					{
						if(_flag != NONE) throw new XSLTException((short) 121, null, "");
						_flag = PERMILLE;
					}
				}
				else
				{
	    		_sbSuffix[n].append(c);
					state = POSINEGASEP;
				}
			}
			else if(state == FRACTION_SHARP)
			{
				if(c == symbols.getDigit())
				{
					if(n == 0) _nFractionMaxCount++;
				}
				else if(c == symbols.getPatternSeparator())
				{
      		if(n != 0) throw new XSLTException((short) 121, null, "");
					n++;
					state = BEGIN;
				}
				else if(c == symbols.getDecimalSeparator() || c == symbols.getZeroDigit())
      		throw new XSLTException((short) 121, null, "");
				else if(c == symbols.getPercent())
				{
					if(n == 0)
					{
						if(_flag != NONE) throw new XSLTException((short) 121, null, "");
						_flag = PERCENT;
					}
				}
				else if(c == symbols.getPerMill())
				{
					if(n == 0)
					{
						if(_flag != NONE) throw new XSLTException((short) 121, null, "");
						_flag = PERMILLE;
					}
				}
				else
				{
	    		_sbSuffix[n].append(c);
					state = POSINEGASEP;
				}
			}
			else if(state == POSINEGASEP)
			{
				// after a suffix only a pattern separator, percent or per-mille may follow
				if(c == symbols.getPatternSeparator())
				{
					if(n == 0)
					{
						n++;
						state = BEGIN;
						continue;
					}
					throw new XSLTException((short) 121, null, "");
				}
				if(c == symbols.getPercent())
				{
					if(n == 0)
					{
						if(_flag != NONE) throw new XSLTException((short) 121, null, "");
						_flag = PERCENT;
					}
					// A percent or per-mille sign after the suffix stops the scan, and any pattern
					// text after it is not read.
					break;
				}
				if(c == symbols.getPerMill())
				{
					if(n == 0)
					{
						if(_flag != NONE) throw new XSLTException((short) 121, null, "");
						_flag = PERMILLE;
					}
					break;
				}
				// Once a suffix has started, any ordinary character fails the pattern.
				throw new XSLTException((short) 121, null, "");
			}
		}
		// without a negative subpattern the positive one is used for both
		if(n == 0)
		{
			// A group still pending at the end is measured to where scanning stopped. Example:
			// "#,###" gives 5-1-1, which is 3.
			if(itLastSep < strPattern.length())
  			_nDigitGroup = it-itLastSep-1;
			_sbPrefix[1] = _sbPrefix[0];
			_sbSuffix[1] = _sbSuffix[0];
		}
		
		
		_strPrefix[0] = _sbPrefix[0].substring(0);
		_strSuffix[0] = _sbSuffix[0].substring(0);
		_strPrefix[1] = _sbPrefix[1].substring(0);
		_strSuffix[1] = _sbSuffix[1].substring(0);
	}
	
	
  /**
   * @param vn
   * @return
   */
	public String format(ValueNumber vn)
	{
  	String strValue;
  	
		// Flags 0, 4 and 5 take the numeric path; only flag 0 uses the stored value, and the other
		// two format as zero.
		if(vn.flags()==0 || vn.flags()==4 || vn.flags()==5)
		{
  		double d = vn.flags()==0 ? vn.value() : 0;
  		// The sign is chosen before scaling, and a value of zero counts as positive.
  		int nPos = (d >= 0)?0:1;
  		if(_flag == PERCENT) d *= 100;
  		else if(_flag == PERMILLE) d *= 1000;
  		
  		// The value is first rounded to the maximum fraction digit count.
  		if(!Double.isInfinite(d))
  			d = BigDecimal.valueOf(d).setScale(_nFractionMaxCount, RoundingMode.HALF_EVEN).doubleValue();
  		// The integer part is converted and printed without its sign, which is added later through
  		// the prefix or minus sign.
  		long n = (long)d;
  		StringBuilder strInteger = new StringBuilder(Long.toString(n<0 ? -n : n));
  		StringBuilder strZero = new StringBuilder();
  		// pad the integer part with leading zeros
  		if(_nIntegerMinCount > strInteger.length())
  		{
  			// Example: with a minimum of 3 integer digits and a value of 5, two zero digits are
  			// prepended, giving "005".
  			for(int m = 0;m < (_nIntegerMinCount - strInteger.length());m++)
  				strZero.append(_symbols.getZeroDigit());
  		}
  	  strInteger.insert(0,strZero.substring(0));

  	  // insert grouping separators
  	  if(_nDigitGroup != 0)
      {
    		StringBuilder str = new StringBuilder();
  	  	int nCount = 0;
    		// Digits are read right to left, with a separator put before every group-size-th
    		// digit, and the result is reversed. Example: "1234" with size 3 gives "1,234".
    		for(int it = strInteger.length()-1;it >= 0;it--)
    		{
    			if(nCount != 0 && nCount%_nDigitGroup == 0) str.append(_symbols.getGroupingSeparator());
    			str.append(strInteger.charAt(it));
      		nCount++;
    		}
  	  	str.reverse();
  	  	strInteger = str;
      }

  	  StringBuffer strFraction = new StringBuffer();
  	  FieldPosition fpFraction = new FieldPosition(NumberFormat.FRACTION_FIELD);
  	  try {
  		// The formatter's FRACTION_FIELD begin index lies just after the decimal point, so
  		// deleting up to it leaves only the fraction digits; a whole number leaves an empty
  		// string.
  		_df20.format(d,strFraction,fpFraction);
  		strFraction.delete(0,fpFraction.getBeginIndex());
  	  } catch(IllegalArgumentException ill) {
  	  }
  	  // drop trailing zeros of the fraction
  	  while(strFraction.length()!=0 && strFraction.charAt(strFraction.length()-1)=='0')
  	  	strFraction.setLength(strFraction.length()-1);
  	  // pad or cut the fraction to the pattern's digit counts
  	  while(strFraction.length() < _nFractionMinCount)
  	  	strFraction.append(_symbols.getZeroDigit());
  	  // The value was already rounded, so any excess fraction digits left are cut off.
  	  if(strFraction.length() > _nFractionMaxCount)
  	  	strFraction.setLength(_nFractionMaxCount);

  		StringBuilder sbValue = new StringBuilder();
  		sbValue.append(_strPrefix[nPos]);
  		// A negative value with an empty negative prefix gets the minus symbol; without a negative
  		// subpattern the negative prefix equals the positive one. Example: "#,##0.00" formats
  		// 1234.5 as "1,234.50" and -3 as "-3.00".
  		if(nPos == 1 && _strPrefix[nPos].length()==0)
  			sbValue.append(_symbols.getMinusSign());
  		sbValue.append(strInteger);
  	  if(strFraction.length()!=0)
    	{
    		sbValue.append(_symbols.getDecimalSeparator());
    		sbValue.append(strFraction);
    	}
  	  // The percent or per-mille symbol is always placed just before the suffix, wherever it stood
  	  // in the pattern.
  	  if(_flag == PERCENT)
  			sbValue.append(_symbols.getPercent());
  	  else if(_flag == PERMILLE)
  			sbValue.append(_symbols.getPerMill());
  		sbValue.append(_strSuffix[nPos]);
  		
  		strValue = sbValue.substring(0);
		}
		else
		{
  		// Flag 1 gives the NaN symbol, 2 infinity and 3 the minus sign followed by infinity; any
  		// other flag gives an empty string.
  		if(vn.flags() == 1)
  			strValue = _symbols.getNaN();
  		else if(vn.flags() == 2)
  			strValue = _symbols.getInfinity();
  		else if(vn.flags() == 3)
    	{
  			strValue = _symbols.getMinusSign() + _symbols.getInfinity();
    	}
  		else
  			strValue = "";
		}
		
    return strValue;
    
	}

  /**
   * Shared formatter used only to extract up to 20 fraction digits, with fixed symbols so the
   * field position does not depend on the default locale.
   */
  private static java.text.DecimalFormat _df20 = new java.text.DecimalFormat("#.####################",new java.text.DecimalFormatSymbols(Locale.JAPANESE));
  private DecimalFormatSymbols	_symbols;
	private int			_nDigitGroup;			//grouping size
	private int			_nIntegerMinCount;	//count of integer '0' digits
	private int			_nFractionMinCount;	//count of fraction '0' digits
	private int			_nFractionMaxCount;	//count of fraction '0' and '#' digits
	private String[]  _strPrefix;         //[0] positive, [1] negative
	private String[]  _strSuffix;         //[0] positive, [1] negative
	private short 			_flag;				//NONE | PERCENT | PERMILLE
  //attr enum
  private static final short NONE         = 0x1;
  private static final short PERCENT      = 0x2;
  private static final short PERMILLE     = 0x3;

  //state
	private static final short BEGIN = 1;
	private static final short INTEGER_SHARP = 2;
	private static final short INTEGER_ZERO = 3;
	private static final short FRACTION_ZERO = 4;
	private static final short FRACTION_SHARP = 5;
	private static final short POSINEGASEP = 6;
}
