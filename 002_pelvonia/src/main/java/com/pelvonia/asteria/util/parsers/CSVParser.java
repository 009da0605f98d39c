/*
 * Splits character input into rows of string fields, one row per nextLine call, with a
 * configurable separator, quote, escape characters and escape replacements. readLine pulls raw
 * lines, newline included, into a shared CurrentLine cursor. getNextToken scans that cursor one
 * character at a time and returns a field, an empty string for a trailing empty field, or null at
 * the end of a row; nextLine gathers tokens until it gets null. A quoted field can continue across
 * lines because the in-quote flag is carried into the next line, and the parse mode decides how
 * quotes and escapes behave.
 */
package com.pelvonia.asteria.util.parsers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CSVParser implements TextParser
{
	/**
	 * Wraps a char so it can sit in collections. equals(Object) and hashCode both use the char
	 * value, so equal characters reach the same Hashtable entry.
	 */
	private class Char
	{
		private char _ch;
		public Char(char ch) {
			_ch = ch;
		}
		public char getCh() {
			return _ch;
		}
		public boolean equals(char ch) {
			return _ch == ch;
		}
		public int hashCode() {
			return (int)_ch;
		}
		
		public boolean equals(Object obj) {
			if( obj instanceof Char
				&&
				((Char)obj).getCh() == _ch
			) {
				return true;
			}
			return false;
		}
	}
	/**
	 * Holds the escape characters and matches them by linear scan. Duplicates are kept, and remove
	 * takes out only the first match.
	 */
	private class CharList
	{
		List<Char> _list = null;
		public CharList () {
			_list = new LinkedList<Char> ();
		}
		public void addChar (char ch) {
			_list.add(new Char(ch));
		}
		public boolean isMacth (char ch) {
			Iterator<Char> itr = _list.iterator();
			while(itr.hasNext()) {
				Char chr = itr.next();
				if(chr.equals(ch)) {
					return true;
				}
			}
			return false;
		}
		public boolean remove (char ch) {
			Iterator<Char> itr = _list.iterator();
			while(itr.hasNext()) {
				Char chr = itr.next();
				if(chr.equals(ch)) {
					itr.remove();
					return true;
				}
			}
			return false;
		}
		/**
		 * Returns null rather than an empty array when no characters are held.
		 */
		public char[] getChar () {
			if(_list.size() == 0) {
				return null;
			}
			
			char[] ch = new char[_list.size()];
			Iterator<Char> itr = _list.iterator();
			int idx = 0;
			while(itr.hasNext()) {
				Char chr = itr.next();
				ch[idx++] = chr.getCh();
			}
			return ch;
		}

		/**
		 * A null argument leaves the list unchanged; otherwise the argument replaces all entries.
		 */
		public void setChar (char[] ch) {
			if(ch == null) {
				return;
			}
			_list.clear();
			for(int kk = 0;kk < ch.length;++kk) {
				_list.add(new Char(ch[kk]));
			}
		}
		public void clear () {
			_list.clear();
		}
	}
	
	/**
	 * Maps the character that follows an escape to the character appended in its place.
	 */
	private class CharReplaceMap
	{
		private Hashtable<Char,Char> _map = null;
		public CharReplaceMap () {
			_map = new Hashtable<Char,Char> ();
		}

		public Object put(char key, char value) {
			return _map.put(new Char(key), new Char(value));
		}

		public boolean containsKey (char key) {
			Enumeration<Char> enumration = _map.keys();
			while (enumration.hasMoreElements()) {
				Char ch = enumration.nextElement();
				if(ch.equals(key)) {
					return true;
				}

			}
			return false;
		}

		/**
		 * Returns char 0 when the key is absent, which is why the scanner calls containsKey first.
		 */
		public char get (char key) {
			Char chr = _map.get(new Char(key));
			if(chr == null) {
				return (char)0;
			}
			return chr.getCh();
		}

		/**
		 * keys and values return null when the map is empty.
		 */
		public char[] keys() {
			if(_map.size() == 0) {
				return null;
			}
			Enumeration<Char> enumration = _map.keys();
			char[] ch = new char[_map.size()];
			int idx = 0;
			while (enumration.hasMoreElements()) {
				Char chr = enumration.nextElement();
				ch[idx++] = chr.getCh();
			}
			return ch;
		}

		public void clear() {
			_map.clear();
		}

		public char[] values() {
			if(_map.size() == 0) {
				return null;
			}

			Collection<Char> col = _map.values();
			char[] ch = new char[col.size()];
			Char[] cha = new Char[col.size()];
			col.toArray(cha);
			for(int kk = 0;kk < col.size();++kk) {
				ch[kk] = cha[kk].getCh();
			}
			return ch;
		}
	}

	/**
	 * Cursor over the current raw line. cur_idx is the scan position, field_index counts fields
	 * already returned from this line, element_flag is set while inside a quoted field, and
	 * newline_existance_control is the logical end index, which excludes a trailing newline.
	 */
	private class CurrentLine {
		public String line = null;
		public int cur_idx;
		public int line_number;
		public int field_index;
		public boolean element_flag;
		public int newline_existance_control = 0;
		public CurrentLine (String line,int cidx,int line_num,int fld_idx,boolean elm_flag) {
			this.line = line;
			cur_idx = cidx;
			line_number = line_num;
			field_index = fld_idx;
			element_flag = elm_flag;
		}
		/**
		 * A null line makes isNeedNextLine true, so the first token request loads a line.
		 */
		public CurrentLine () {
			this(null,-1,0,0,false);
		}
		/**
		 * line must be set before setNextLineControl, which reads its last character through
		 * curEnd. element_flag is passed in rather than reset, so a quoted field stays open on the
		 * next line.
		 */
		public void init(String nextline,int line_num,boolean elm_flag) {
			line = nextline;
			line_number = line_num;
			cur_idx = 0;
			field_index = 0;
			element_flag = elm_flag;
			setNextLineControl(nextline);
		}
		/**
		 * Example: "a,b\n" has logical end 3, and so does "a,b" at end of input. A carriage return
		 * before the newline stays inside the content.
		 */
		private void setNextLineControl (String line) {
			if(line != null) {
				if('\n' == curEnd()) {
					newline_existance_control = line.length() - 1;
				} else {
					newline_existance_control = line.length();
				}
			} else {
				newline_existance_control = 0;
			}
		}
		public boolean isNeedNextLine() {
			if(line == null) {
				return true;
			}
			if(newline_existance_control <= cur_idx) {
				return true;
			}
			return false;
		}
		public void prevCurIdx() {
			cur_idx -= 1;
		}
		public void nextCurIdx() {
			cur_idx += 1;
		}
		public void nextFieldIndex() {
			field_index += 1;
		}
		public char curChar() {
			return line.charAt(cur_idx);
		}
		public char curEnd () {
			return line.charAt(line.length()-1);
		}
	};

	private CurrentLine _curline = null;
	
	public static final char 	DEFAULT_FIELD_SEPARATOR 	= ',';
	public static final char            DEFAULT_QUOTE 			= '\"';
	public static final char			ASTERIA_ESCAPE			= '\\';
	public static final String DEFAULT_ENCODING 		= "UTF-8";
	
	private BufferedReader 	_reader						= null;
	private boolean 		_white_space_trim_flag;
	public static final int 		MODE_XLS					= 1;
	public static final int			MODE_AS						= 2;
	public static final int 		MODE_NO_GOOD				= 3;
	private int 			_parse_mode;

	private char			_separator;
	private char            _quote;
	private CharList		_escape;
	private CharReplaceMap	_map_escape_replace;
	public static final byte CR 						= 13;
	public static final byte LF							= 10;
	private LinkedList<String[]> _csv_content 			= null;
	
	
	public CSVParser(InputStream is,String encoding) throws UnsupportedEncodingException 
	{
		this(new BufferedReader(new InputStreamReader(is,encoding)));
	}
	public CSVParser(InputStream is) 
	{
		this(new BufferedReader(new InputStreamReader(is)));
	}
	/**
	 * Defaults are a comma separator, a double quote, trimming on, Excel mode, and escape mappings
	 * of comma and quote onto themselves. _escape must exist before setParseMode, which clears or
	 * extends it.
	 */
	public CSVParser(Reader r) {
		_reader = new BufferedReader(r);
		_separator = DEFAULT_FIELD_SEPARATOR;
		_quote = DEFAULT_QUOTE;
		_escape = new CharList ();
		_csv_content = new LinkedList<String[]> ();
		_white_space_trim_flag = true;
		_curline = new CurrentLine ();
		_map_escape_replace = new CharReplaceMap ();
		setParseMode (MODE_XLS);
		_map_escape_replace.put(',',',');
		_map_escape_replace.put('\"','\"');
	}

	private boolean isSeparator() {
		if(_curline.curChar() == _separator) {
			return true;
		}
		return false;
	}

	private boolean isEscape () {
		if(_escape.isMacth(_curline.curChar())) {
			return true;
		}
		return false;
	}

	/**
	 * Reads one character at a time up to and including '\n'. At end of input a partial line is
	 * still returned, and null comes back only when nothing was read; after closeStream the
	 * missing reader also gives null.
	 */
	private String readLine()  throws IOException {
		if(_reader == null) {
			return null;
		}
		int rint = 0;
		StringBuilder str = new StringBuilder ();
		
		while((rint = _reader.read()) != -1) {
			str.append((char)rint);	
			if((char)rint == '\n') {
				break;
			}	
		}
		if(rint == -1) {
			if(str.length() != 0) {
				return str.toString();
			}
			return null;
		}
		return  str.toString();
	}

	private boolean isQuota () {
		if (_quote == _curline.curChar()) {
			return true;
		}
		return false;
	}
	/**
	 * Sets _curline to null at end of input, which makes every later token request return null.
	 */
	private void nextCurrentLine () throws IOException {
		String nextline =	readLine ();
		if(nextline != null) {
			_curline.init(nextline, _curline.line_number+1, _curline.element_flag);	
		} else {
			_curline = null;
		}
	}

	/**
	 * Example for "a,\n": the first call returns "a" and leaves cur_idx at 2, the logical end. The
	 * second call finds cur_idx equal to that end and returns "". The third sees cur_idx 3, resets
	 * field_index and returns null to end the row, and the call after that loads a fresh line.
	 */
	private String getNextToken()  throws IOException {
		boolean DoneFlag = true;
		if(_reader == null) {
			return null;
		}
		if (_curline == null) {
			return null;
		}
		if (_curline.isNeedNextLine()) {
			// A non-zero field_index means this line already produced tokens, so the row ends here
			// instead of reading ahead.
			if (_curline.field_index != 0) 
			{
				// A separator just before the line end leaves one empty field to return first.
				if (_curline.cur_idx == _curline.newline_existance_control) {
					_curline.nextCurIdx();
					_curline.nextFieldIndex();
					return "";
				}
				_curline.field_index = 0;
				return null;
			}

			nextCurrentLine ();
			if (_curline == null)
			{
				return null;
			}
		}

		StringBuilder token = new StringBuilder();
		
		while(DoneFlag) {
			// Inside quotes, separators are plain text and a line end becomes part of the field.
			if (_curline.element_flag) {									
				if (_curline.isNeedNextLine()) {
					// Keeps the line's final character (its newline when it has one) and continues
					// on the next line; cur_idx -1 makes the increment below land on index 0. At
					// end of input the loop stops with the field as read so far.
					token.append(_curline.curEnd());
					nextCurrentLine ();
					if (_curline == null) {
						break;
					}
					_curline.cur_idx = -1;
				} else {
					if (isQuota()) 
					 {
						// In Excel mode, two quotes in a row give one literal quote, with the
						// cursor left on the second so the increment skips it. A single quote
						// steps back and closes the field, and the increment then passes it.
						if(_parse_mode == MODE_XLS) 
						 {
							_curline.nextCurIdx();
							if(!_curline.isNeedNextLine() && isQuota()) 		
							{
								token.append(_curline.curChar());
							} else 
							{
								_curline.prevCurIdx();	
								_curline.element_flag = false;
							}
						} else {
							// Other modes close the field on any quote, so a literal quote needs
							// an escape.
							_curline.element_flag = false;
						}
					} else if(isEscape()) 
					{
						// The character after the escape is replaced when it has a mapping;
						// otherwise both are kept. With a backslash escape and the default map,
						// backslash-comma and backslash-quote become a bare comma and quote.
						char escape = _curline.curChar();
						_curline.nextCurIdx();
						if(_map_escape_replace.containsKey(_curline.curChar())) {
							token.append(_map_escape_replace.get(_curline.curChar()));
						} else {
							token.append(escape);		
							token.append(_curline.curChar());
						}
					} else {
						token.append(_curline.curChar());
					}
				}
			} else {
				// A line end or separator finishes the field and counts it. The increment after
				// the loop moves past the separator, or one past the logical end.
				if (_curline.isNeedNextLine()) {
					_curline.nextFieldIndex ();
					DoneFlag = false;
				} else if (isSeparator()) {
					_curline.nextFieldIndex();
					DoneFlag = false;
				} else if (isQuota()) {
					if (_parse_mode == MODE_XLS) {
						_curline.element_flag = true;
					} else if (_parse_mode == MODE_NO_GOOD) {
					} else {
						_curline.element_flag = true;
					}
				} else if(isEscape()) {
					char escape_ch = _curline.curChar();
					_curline.nextCurIdx();
					if(_map_escape_replace.containsKey(_curline.curChar())) {
						token.append(_map_escape_replace.get(_curline.curChar()));
					} else {
						token.append(escape_ch);		
						token.append(_curline.curChar());
					}
				} else {
					token.append(_curline.curChar());
				}
			}
			_curline.nextCurIdx();
		}
		// Trimming applies to the whole token, including spaces that were kept inside quotes.
		if(_white_space_trim_flag) {
			return token.toString().trim();
		}
		return token.toString();
	}

	/**
	 * Returns null at end of input and an empty array for a row whose only field is empty, such as
	 * a blank line. Any exception from scanning, including index errors, is wrapped in
	 * ParseException with the current position.
	 */
	public String[] nextLine() throws ParseException {
		String token;
		LinkedList<String> list = new LinkedList<String> ();
		
		try {
			token = getNextToken();
			while (token != null) {
				list.add(token);
				token = getNextToken();
			}
		} catch (IOException ix) {
			throw new ParseException(ix, CSVParser.class.getName(), createParseExceptionMessage(ix));
		} catch (Exception ex) {
			throw new ParseException(ex, CSVParser.class.getName(), createParseExceptionMessage(ex));
		}

		if (list.size() == 0) {
			return null;
		} else if (list.size() == 1 && list.get(0).length() == 0) {
			return new String[0];
		}

		String[] ret = new String[list.size()];
		return list.toArray(ret);
	}

	/**
	 * The position values are concatenated without separators. Once _curline is null, only the
	 * exception text is available.
	 */
	private String createParseExceptionMessage(Exception ex) {
		if(_curline == null) {
			return ex.toString();
		}
		return "File Line    : " + _curline.line_number + "Column Index : " + _curline.field_index + "Char Position: " + _curline.cur_idx
		;
	}

	/**
	 * Replaces any earlier result and reads all remaining rows, so rows already taken with
	 * nextLine are not included.
	 */
	public List<String[]> parse () throws ParseException {
		_csv_content = new LinkedList<String[]> ();
		String[] next = nextLine ();
		while (next != null) {
			_csv_content.add(next);
			next = nextLine ();
		}
		return _csv_content;
	}

	/**
	 * Dropping the reader makes later reads return null, and a second call does nothing.
	 */
	public void closeStream () throws IOException
	{
		if (_reader != null) {
			_reader.close ();
			_reader = null;
		}
	}

	public char[] getEscapeTargetChar() {
		return _map_escape_replace.keys();
	}
	
	public char[] getEscapeRelaceChar() {
		return _map_escape_replace.values();
	}
	
	/**
	 * Putting a key that is already present replaces its replacement character.
	 */
	public void putEscapeReplaceChar(char targ , char replace) {
		_map_escape_replace.put(targ, replace);
	}

	public char getEscapeReplaceChar(char key) {
		return _map_escape_replace.get(key);
	}
	
	public void clearEscapeReplaceChar() {
		_map_escape_replace.clear();
	}
	
	public char[] getEscape() {
		return _escape.getChar();
	}
	
	public void addEscape(char escape) {
		_escape.addChar(escape);
	}
	
	public boolean removeEscape(char ch) {
		return _escape.remove(ch);
	}
	
	public void setEscape(char[] ch) {
		if(ch == null)
		{
			return;
		}
		_escape.setChar(ch);
	}

	public char getQuote() {
		return _quote;
	}

	public void setQuote(char _quote) {
		this._quote = _quote;
	}

	public char getSeparator() {
		return _separator;
	}

	public void setSeparator(char _separator) {
		this._separator = _separator;
	}

	public boolean getWhiteSpaceTrimFlag() {
		return _white_space_trim_flag;
	}

	public void setWhiteSpaceTrimFlag(boolean _white_space_trim_flag) {
		this._white_space_trim_flag = _white_space_trim_flag;
	}

	public int getParseMode() {
		return _parse_mode;
	}

	/**
	 * Excel mode clears all escapes, while the other two add a backslash escape to any already
	 * set. An unknown mode changes nothing, not even the stored mode.
	 */
	public void setParseMode(int mode) {
		switch(mode) {
		case MODE_XLS:
			_escape.clear();
			break;
		case MODE_AS:
		case MODE_NO_GOOD:
			_escape.addChar(ASTERIA_ESCAPE);
			break;
		default:
			return;
		}
		_parse_mode = mode;
	}

	public static String getModeString(int mode)
	{
		switch(mode)
		{
		case MODE_XLS:
			return "Excel Parse Mode";
		case MODE_AS:
			return "Asteria Parse Mode";
		case MODE_NO_GOOD:
			return "NO GOOD Parse Mode";
		default:
			return "Not Supported Mode!!";
		}
	}
	@Override
	public void dispose() throws ParseException {
		try {
			closeStream();
		} catch (IOException e) {
			throw new ParseException(e, CSVParser.class.getName(), "Failed to close Reader.");
		}
	}
	@Override
	public String[] parseNextLine() throws ParseException {
		return nextLine();
	}
}
