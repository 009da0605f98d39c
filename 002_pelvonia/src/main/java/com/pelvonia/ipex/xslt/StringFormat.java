/*
 * Turns numbers into text following an XSLT number format string plus lang, letter-value and
 * grouping attribute templates. StringFormatLexer splits the format string into alternating
 * alphanumeric and other runs, and generateFormat stores them in a Formatter as format tokens and
 * separators: the first separator is a prefix and an extra trailing one becomes the suffix. The
 * two format methods write the prefix, then each number rendered by formatNumber after its
 * separator, then the suffix. The Formatter is built once when the format is literal or absent,
 * and otherwise on every call.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.util.NameCharacter;
import com.pelvonia.ipex.xpath.ValueNumber;
import com.pelvonia.ipex.xpath.ValueString;
import com.pelvonia.ipex.xpath.XPathException;

import java.util.ArrayList;

import org.w3c.dom.Element;

class StringFormat
{
	private Element 					_elemFormat;
	private AttributeValueTemplate		_avtFormat;
	private AttributeValueTemplate 		_avtLang;
	private AttributeValueTemplate 		_avtLetterValue;
	private AttributeValueTemplate 		_avtGroupingSeparator;
	private AttributeValueTemplate 		_avtGroupingSize;
	/**
	 * Built in the constructor when the format needs no evaluation; null means each format call
	 * builds its own Formatter from the context.
	 */
	private Formatter					_formatter;
	
	/**
	 * Pairs a FORMAT_ kind (first) with the number of leading zeros in its token (second), which
	 * sets the minimum width of decimal output.
	 */
	class FormatterPair
	{
		public short	first;
		public int		second;
		
		public FormatterPair(short f, int s)
		{
			first = f;
			second = s;
		}
	}
	
	class Formatter
	{
		public static final short FORMAT_1 = 1;
		public static final short FORMAT_A = 2;
		public static final short FORMAT_a = 3;
		public static final short FORMAT_I = 4;
		public static final short FORMAT_i = 5;
		
		private ArrayList<FormatterPair> _vecFormat = new ArrayList<FormatterPair>();
		/**
		 * Index 0 is the prefix written before the first number; entry k is written just before
		 * number k.
		 */
		private ArrayList<String> 		_vecSeparator = new ArrayList<String>();
		private String					_strSuffix = "";
		
		public Formatter()
		{}
		
		public void addFormat(short format, int nPad)
		{
			_vecFormat.add(new FormatterPair(format, nPad));
		}
		
		public void addSeparator(String strSeparator)
		{
			_vecSeparator.add(strSeparator);
		}
		
		/**
		 * Must run after all add calls. When the format string ends with punctuation there is one
		 * more separator than format, and that last one moves to the suffix: for "(1)" the
		 * separators "(" and ")" against one format leave "(" as prefix and ")" as suffix.
		 */
		public void createSuffix()
		{
			if (_vecFormat.size() < _vecSeparator.size())
			{
				_strSuffix = _vecSeparator.get(_vecSeparator.size() - 1);
				_vecSeparator.remove(_vecSeparator.size() - 1);
			}
		}
		
		/**
		 * Indexes past the end reuse the last format, so "1.a" renders the third level as
		 * lowercase letters; with no formats at all, a plain decimal with no padding is used.
		 */
		public FormatterPair getFormat(int nCount, ProcessContext context) throws XSLTException
		{
			if (nCount >= _vecFormat.size())
				return _vecFormat.isEmpty() ? new FormatterPair(FORMAT_1, 0) : _vecFormat.get(_vecFormat.size() - 1);
			
			return _vecFormat.get(nCount);
		}
		
		public String getSeparator(int nCount, ProcessContext context) throws XSLTException
		{
			// Past the end the last separator is reused; with none, "." is returned.
			if (nCount >= _vecSeparator.size())
				return _vecSeparator.isEmpty() ? "." : _vecSeparator.get(_vecSeparator.size() - 1);
			
			return _vecSeparator.get(nCount);
		}
		
		public boolean separatorExist(int nCount)
		{
			return _vecSeparator.size() > nCount;
		}
		
		public String getSuffix()
		{
			return _strSuffix;
		}
	}
	
	public StringFormat(Element elemFormat, 
						AttributeValueTemplate avtFormat, 
						AttributeValueTemplate avtLang, 
						AttributeValueTemplate avtLetterValue, 
						AttributeValueTemplate avtGroupingSeparator, 
						AttributeValueTemplate avtGroupingSize)
	{
		_elemFormat = elemFormat;
		_avtFormat = avtFormat;
		_avtLang = avtLang;
		_avtLetterValue = avtLetterValue;
		_avtGroupingSeparator = avtGroupingSeparator;
		_avtGroupingSize = avtGroupingSize;
		_formatter = null;
		
		// A literal or absent format gives the same Formatter for every call, so it is built once
		// here from getLiteral, with no context.
		if (_avtFormat == null || _avtFormat.isLiteral())
			_formatter = generateFormat(null);			
	}
	
	public String format(ValueNumber pvn, ProcessContext context) throws XSLTException
	{
		// Numbers with flags 1 to 5, or with flags 0 and a value below 0.5, are not formatted.
		// They are returned as their string form when the lowest bit of the context flags is set,
		// and otherwise reported as error 177.
		if ((pvn.flags() == 0 && pvn.value() < 0.5) ||
			pvn.flags() == 1 ||
			pvn.flags() == 2 ||
			pvn.flags() == 3 ||
			pvn.flags() == 4 ||
			pvn.flags() == 5)
		{
			if ((context.getFlags() & 1) != 0)
			{
				ValueString		pvs = pvn.string();
				
				try
				{
					return pvs.value();
				}
				finally
				{
					// Released in finally so the string is released both after its value is
					// returned and when the exception is thrown.
					pvs.release();
				}
			}
			else
			{
				ValueString		pvs = pvn.string();
				
				try
				{
					throw new XSLTException((short) 177, _elemFormat, pvs.value());
				}
				finally
				{
					pvs.release();
				}
			}
		}
		
		// The value is rounded in place and then cast to int; a single number uses only the
		// prefix, the first format token and the suffix.
		pvn.round();
		int n = (int) pvn.value();
		
		Formatter formatter = _formatter != null ? _formatter : generateFormat(context);
		StringBuilder str = new StringBuilder();
		
		if (formatter.separatorExist(0))
			str.append(formatter.getSeparator(0, context));
		
		str.append(formatNumber(formatter, n, 0, context));

		str.append(formatter.getSuffix());
		return str.substring(0);
	}
	
	/**
	 * Formats each level with its own format token and separator. With format "(1.a)" and values
	 * [3, 2, 5] the result is "(3.b.e)": the third level gets "." because there is no third
	 * separator, and it reuses the "a" token.
	 */
	public String format(ArrayList<Integer> vecValue, ProcessContext context) throws XSLTException
	{
		Formatter formatter = _formatter != null ? _formatter : generateFormat(context);
		int nCount = 0;
		StringBuilder strNumber = new StringBuilder(10);
		
		for (int it = 0; it < vecValue.size(); ++it, ++nCount)
		{
			String str = formatNumber(formatter, vecValue.get(it), nCount, context);
			
			if (formatter.separatorExist(nCount))
				strNumber.append(formatter.getSeparator(nCount, context));
			else
				strNumber.append('.');

			strNumber.append(str);
		}

		strNumber.append(formatter.getSuffix());
		
		return strNumber.substring(0);
	}
	
	/**
	 * Checks letter-value and lang on every call, then renders n with the format token for level
	 * nCount.
	 */
	private String formatNumber(Formatter formatter, int n, int nCount, ProcessContext context) throws XSLTException
	{
		if (_avtLetterValue != null)
		{
			try
			{
				String strLetterValue = _avtLetterValue.value(context);
				
				// Only "alphabetic" and "traditional" are accepted; any other value, or a failed
				// evaluation, raises error 138.
				if (strLetterValue.compareTo("alphabetic") == 0 || 
					strLetterValue.compareTo("traditional") == 0)
				{
				}
				else
				{
					throw new XSLTException((short) 138, _elemFormat, _elemFormat.getAttribute("letter-value"));
				}
			}
			catch (XPathException e)
			{
				throw new XSLTException((short) 138, _elemFormat, _elemFormat.getAttribute("letter-value"), e);
			}
		}
		
		if (_avtLang != null)
		{
			try
			{
				String strLang = _avtLang.value(context);
				
				if (!NameCharacter.validNmtoken(strLang))
					throw new XSLTException((short) 139, _elemFormat, _elemFormat.getAttribute("lang"));
			}
			catch (XPathException e)
			{
				throw new XSLTException((short) 139, _elemFormat, _elemFormat.getAttribute("lang"), e);
			}
		}
		
		FormatterPair format = formatter.getFormat(nCount, context);
		
		if (format.first == Formatter.FORMAT_1)
		{
			int nGroupingSize = 0;
			
			if (_avtGroupingSize != null)
			{
				try
				{
					String strGroupingSize = _avtGroupingSize.value(context);
					
					if (strGroupingSize.length() == 0)
						throw new XSLTException((short) 91, _elemFormat, _elemFormat.getAttribute("grouping-size"));
					
					int nIndex;
					
					// Every character must be an ASCII digit: "3" passes, while "3a" or "-3" raise
					// error 91.
					for (nIndex=0; nIndex<strGroupingSize.length(); ++nIndex)
					{
						char c = strGroupingSize.charAt(nIndex);
						
						if (c < '0' || '9' < c)
							break;
					}
					
					if (nIndex != strGroupingSize.length())
						throw new XSLTException((short) 91, _elemFormat, _elemFormat.getAttribute("grouping-size"));
					
					try
					{
						nGroupingSize = Integer.parseInt(strGroupingSize);
					}
					catch (NumberFormatException e)
					{
						nGroupingSize = 0;
					}
				}
				catch (XPathException e)
				{
					throw new XSLTException((short) 91, _elemFormat, _elemFormat.getAttribute("grouping-size"), e);
				}
			}
			
			String strGroupingSeparator = "";
			
			if (_avtGroupingSeparator != null)
			{
				try
				{
					strGroupingSeparator = _avtGroupingSeparator.value(context);
					
					if (strGroupingSeparator.length() != 1)
						throw new XSLTException((short) 92, _elemFormat, _elemFormat.getAttribute("grouping-separator"));
				}
				catch (XPathException e)
				{
					throw new XSLTException((short) 92, _elemFormat, _elemFormat.getAttribute("grouping-separator"), e);
				}
			}
			
			// Grouping needs both a nonzero size and a one-character separator; otherwise both are
			// cleared.
			if (nGroupingSize == 0 || strGroupingSeparator.length() == 0)
			{
				nGroupingSize = 0;
				strGroupingSeparator = "";
			}
			
			String strRaw = Integer.toString(n);
			
			StringBuilder strInt = new StringBuilder();
			
			if (nGroupingSize != 0)
			{
				// Walks the digits from the right, inserting each one at the front and putting the
				// separator ahead of every nGroupingSize-th digit, so 1234567 with size 3 and ","
				// becomes "1,234,567".
				for (int i=0; i<strRaw.length(); ++i)
				{
					if (i % nGroupingSize == 0 && i != 0)
						strInt.insert(0, strGroupingSeparator);

					strInt.insert(0, strRaw.charAt(strRaw.length() - i - 1));
				}
			}
			else
			{
				strInt.append(strRaw);
			}
			
			StringBuilder strPad = new StringBuilder();
			
			// Pads to format.second + 1 characters, counting grouping separators. With token "001"
			// (second = 2), 7 becomes "007" and 42 becomes "042", while 1234 is left as is.
			for (int i=strInt.length()-1; i<format.second; ++i)
				strPad.append("0");
				
			return strPad.length() == 0 ? strInt.substring(0) : strInt.insert(0, strPad).substring(0);
		}
		else if (format.first == Formatter.FORMAT_A)
		{
			return getAlphabeticalNumber(n, true);
		}
		else if (format.first == Formatter.FORMAT_a)
		{
			return getAlphabeticalNumber(n, false);
		}
		else if (format.first == Formatter.FORMAT_I)
		{
			return getGreekNumber(n, true);
		}
		else if (format.first == Formatter.FORMAT_i)
		{
			return getGreekNumber(n, false);
		}
		else
		{
			return "";
		}
	}
	
	private Formatter generateFormat(ProcessContext context) throws XSLTException
	{
		Formatter formatter = new Formatter();

		// Without a format template the default "1" is used; a null context comes only from the
		// constructor's literal path.
		String strFormat = _avtFormat != null ? (context != null ? _avtFormat.value(context) : _avtFormat.getLiteral()) : "1";
		StringFormatLexer lex = new StringFormatLexer(strFormat);
		
		String strToken;
		int n = 0;
		
		while ((strToken = lex.getNextToken()).length() != 0)
		{
			// A leading non-alphanumeric token starts n at 1 so that it is stored as the prefix
			// separator; otherwise an empty prefix is added first. After that, even n are format
			// tokens and odd n are separators.
			if (n == 0 && !AlphaNumeric.isAlphanumeric(strToken.charAt(0)))
				++n;
			
			if (n == 0)
				formatter.addSeparator("");
			
			if (n % 2 == 0)
			{
				short format;
				int nPad = 0;
				
				switch (strToken.charAt(0))
				{
				case 'A': format = Formatter.FORMAT_A; break;
				case 'i': format = Formatter.FORMAT_i; break;
				case 'I': format = Formatter.FORMAT_I; break;
				case 'a': format = Formatter.FORMAT_a; break;
				default: 
					format = Formatter.FORMAT_1;
					
					if (strToken.charAt(0) == '0')
					{
						for (nPad = 0; nPad < strToken.length() && strToken.charAt(nPad) == '0'; ++nPad)
						{}
					}
					
					break;
				}
				
				formatter.addFormat(format, nPad);
			}
			else
			{
				formatter.addSeparator(strToken);
			}
			
			++n;
		}

		formatter.createSuffix();
		return formatter;
	}

	private static String getAlphabeticalNumber(int n, boolean bCapital)
	{
		// Similar with column designation of MS Excel
		StringBuilder vec = new StringBuilder();
		
		// Bijective base 26: decrementing before each digit makes 26 map to "Z" and 27 to "AA",
		// and 52 becomes "AZ". Digits are collected least significant first and then reversed.
		while (n > 26)
		{
			--n;
			vec.append((char) ((n % 26) + (bCapital ? 'A' : 'a')));
			n /= 26;
		}
		
		vec.append((char) (n + (bCapital ? 'A' : 'a') - 1));
		vec.reverse();
		
		return vec.substring(0);
	}
	
	/**
	 * Builds Roman numerals by removing the largest place on each pass: 1994 gives M, then CM
	 * leaving 94, XC leaving 4, then IV, for "MCMXCIV". Values of 9000 or more are returned in
	 * decimal, and 0 yields an empty string.
	 */
	private static String getGreekNumber(int n, boolean bCapital)
	{
		StringBuilder str = new StringBuilder();
		
		while (n > 0)
		{
			if (n >= 9000)
			{
				return Integer.toString(n);
			}
			else if (n >= 5000)
			{
				str.append(bCapital ? 'L' : 'l');
				
				for (int i=0; i<(n - 5000) / 1000; ++i)
					str.append(bCapital ? 'M' : 'm');
				
				n %= 1000;
			}
			else if (n >= 4000)
			{
				str.append(bCapital ? "ML" : "ml");
				n %= 1000;
			}
			else if (n >= 1000)
			{
				for (int i=0; i<n / 1000; ++i)
					str.append(bCapital ? 'M' : 'm');
				
				n %= 1000;
			}
			else if (n >= 900)
			{
				str.append(bCapital ? "CM" : "cm");
				n %= 100;
			}
			else if (n >= 500)
			{
				str.append(bCapital ? 'D' : 'd');
				
				for (int i=0; i<(n - 500) / 100; ++i)
					str.append(bCapital ? 'C' : 'c');
				
				n %= 100;
			}
			else if (n >= 400)
			{
				str.append(bCapital ? "CD" : "cd");
				n %= 100;
			}
			else if (n >= 100)
			{
				for (int i=0; i<n / 100; ++i)
					str.append(bCapital ? 'C' : 'c');
				
				n %= 100;
			}
			else if (n >= 90)
			{
				str.append(bCapital ? "XC" : "xc");
				n %= 10;
			}
			else if (n >= 50)
			{
				str.append(bCapital ? 'L' : 'l');
				
				for (int i=0; i<(n - 50) / 10; ++i)
					str.append(bCapital ? 'X' : 'x');
				
				n %= 10;
			}
			else if (n >= 40)
			{
				str.append(bCapital ? "XL" : "xl");
				n %= 10;
			}
			else if (n >= 10)
			{
				for (int i=0; i<n / 10; ++i)
					str.append(bCapital ? 'X' : 'x');
				
				n %= 10;
			}
			else if (n >= 9)
			{
				str.append(bCapital ? "IX" : "ix");
				n = 0;
			}
			else if (n >= 5)
			{
				str.append(bCapital ? 'V' : 'v');
				
				for (int i=0; i<n - 5; ++i)
					str.append(bCapital ? 'I' : 'i');
				
				n = 0;
			}
			else if (n >= 4)
			{
				str.append(bCapital ? "IV" : "iv");
				n = 0;
			}
			else
			{
				for (int i=0; i<n; ++i)
					str.append(bCapital ? 'I' : 'i');
				
				n = 0;
			}
		}
		
		return str.substring(0);
	}
	
	class StringFormatLexer
	{
		private String	_str;
		private int		_it;
		
		public StringFormatLexer(String str)
		{
			_str = str;
			_it = 0;
		}
		
		/**
		 * Returns the run from the current position up to the first character for which an
		 * AlphaNumeric built from the start character reports isSameType; "" marks the end of
		 * input and stops the loop in generateFormat.
		 */
		String getNextToken()
		{
			if (_it == _str.length())
				return "";
				
			int itStart = _it;
			
			AlphaNumeric an = new AlphaNumeric(_str.charAt(itStart));
			
			while (_it < _str.length() && !an.isSameType(_str.charAt(_it)))
				++_it;
			
			return _str.substring(itStart, _it);
		}
	}
}
