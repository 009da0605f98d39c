/*
 * Reads text one line at a time and splits each line into the capture groups of a regular
 * expression that must match the whole line. Callers repeat parseNextLine until it returns null at
 * end of input, then call dispose to close the reader.
 */
package com.pelvonia.asteria.util.parsers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexParser implements TextParser {
	
	private Pattern _pattern;
	private BufferedReader _reader;

	public RegexParser(String regex, Reader reader) {
		_pattern = Pattern.compile(regex);
		_reader = new BufferedReader(reader);
	}
	
	public RegexParser(String regex, InputStream in, String encoding) throws UnsupportedEncodingException {
		this(regex, new InputStreamReader(in, encoding));
	}
	
	@Override
	public String[] parseNextLine() throws ParseException {
		String line = readNextLine();
		if (line == null)
			return null;
		
		Matcher matcher = _pattern.matcher(line);
		// matches() needs the entire line to fit the pattern, not just part of it; a line that
		// does not fit raises ParseException showing the line text.
		if (!matcher.matches())
			throw new ParseException(new IllegalStateException(), 
					getClass().getCanonicalName(), 
					"Failed to match.[" + line + "]");
		
		int cnt = matcher.groupCount();
		String[] items = new String[cnt];
		// Group 0 is the whole match, so the array holds groups 1 to count; for example
		// "(\\w+),(\\d+)" on "ab,12" gives ["ab", "12"].
		for (int idx = 0; idx < cnt; idx ++)
			items[idx] = matcher.group(idx + 1);
		return items;
	}
	
	@Override
	public void dispose() throws ParseException {
		if (_reader != null) {
			try {
				_reader.close();
			} catch (IOException e) {
				throw new ParseException(e, getClass().getCanonicalName(), 
						"Failed to close Reader.");
			}
			// Clearing the field makes a second dispose call do nothing.
			_reader = null;
		}
	}

	/**
	 * １行の読込み
	 * @return String 行データ
	 * @throws ParseException
	 */
	private String readNextLine() throws ParseException {
		try {
			return _reader.readLine();
		} catch (IOException e) {
			throw new ParseException(e,getClass().getCanonicalName(),
			"Failed to read.");
		}
	}
	
}
