package com.pelvonia.ipex.xslt;

/**
 * The symbols of an xsl:decimal-format declaration, used by format-number. Every symbol starts
 * with the XSLT default (decimal-separator '.', grouping-separator ',', infinity "Infinity",
 * minus-sign '-', NaN "NaN", percent '%', per-mille U+2030, zero-digit '0', digit '#',
 * pattern-separator ';').
 */
class DecimalFormatSymbols
{
	/**
	 * @param bBuiltIn true for the built-in default format, false for one declared in a stylesheet
	 */
	public DecimalFormatSymbols(boolean bBuiltIn)
	{
		_bBuiltIn = bBuiltIn;
	}

	public char getDecimalSeparator() { return _cDecimalSeparator; }
	public void setDecimalSeparator(char c) { _cDecimalSeparator = c; }
	public char getGroupingSeparator() { return _cGroupingSeparator; }
	public void setGroupingSeparator(char c) { _cGroupingSeparator = c; }
	public String getInfinity() { return _strInfinity; }
	public void setInfinity(String str) { _strInfinity = str; }
	public char getMinusSign() { return _cMinusSign; }
	public void setMinusSign(char c) { _cMinusSign = c; }
	public String getNaN() { return _strNaN; }
	public void setNaN(String str) { _strNaN = str; }
	public char getPercent() { return _cPercent; }
	public void setPercent(char c) { _cPercent = c; }
	public char getPerMill() { return _cPerMill; }
	public void setPerMill(char c) { _cPerMill = c; }
	public char getZeroDigit() { return _cZeroDigit; }
	public void setZeroDigit(char c) { _cZeroDigit = c; }
	public char getDigit() { return _cDigit; }
	public void setDigit(char c) { _cDigit = c; }
	public char getPatternSeparator() { return _cPatternSeparator; }
	public void setPatternSeparator(char c) { _cPatternSeparator = c; }

	/**
	 * Two formats are equal when every symbol is, so a name may be declared again with the same
	 * values.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DecimalFormatSymbols))
			return false;
		DecimalFormatSymbols dfs = (DecimalFormatSymbols)obj;
		return _bBuiltIn == dfs._bBuiltIn
			&& _cDecimalSeparator == dfs._cDecimalSeparator
			&& _cGroupingSeparator == dfs._cGroupingSeparator
			&& _strInfinity.equals(dfs._strInfinity)
			&& _cMinusSign == dfs._cMinusSign
			&& _strNaN.equals(dfs._strNaN)
			&& _cPercent == dfs._cPercent
			&& _cPerMill == dfs._cPerMill
			&& _cZeroDigit == dfs._cZeroDigit
			&& _cDigit == dfs._cDigit
			&& _cPatternSeparator == dfs._cPatternSeparator;
	}

	public int hashCode()
	{
		return ((_cDecimalSeparator * 31 + _cGroupingSeparator) * 31 + _cZeroDigit) * 31 + _strNaN.hashCode();
	}

	private boolean _bBuiltIn;
	private char _cDecimalSeparator = '.';
	private char _cGroupingSeparator = ',';
	private String _strInfinity = "Infinity";
	private char _cMinusSign = '-';
	private String _strNaN = "NaN";
	private char _cPercent = '%';
	private char _cPerMill = '\u2030';
	private char _cZeroDigit = '0';
	private char _cDigit = '#';
	private char _cPatternSeparator = ';';
}
