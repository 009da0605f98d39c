/*
 * Builds a string from a template held in the Data property, where $inputN, $nameN or
 * ${inputN}/${nameN} stand for the value or the last path segment of the name of input N
 * (1-based). postCompile runs the Tokenizer once over the template, and parse turns its tokens
 * into FormatObject parts kept in _list. execute only concatenates those parts, each FormatInput
 * reading its input from the Value array. The Tokenizer is an inner class because it checks
 * numbers against the function's input list. For that reason postCompile must run after inputs are
 * set and before execute.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.MappingItem;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.List;

public class EMBED extends Function {


	/**
	 * Message key passed to getMessage, with the template, when the template cannot be tokenized.
	 */
	private static final String INVALID_DATA = "1";
	
	/**
	 * Tag words that may follow '$', either directly or inside braces.
	 */
	private static final String INPUT_TAG    = "input";
	private static final String NAME_TAG     = "name";
	
	private static final String FUNCTION_NAME = "EMBED";
	
	private static final String PROPERTY_DATA = "Data";
	private static final String PROPERTY_ENABLE_METACHARACTER = "EnableMetaCharacter";
	
	
	//parsed parts of the Data property, joined in order on execute
	private List _list = new ArrayList();
	
	
	public String getFunctionName() {
		return FUNCTION_NAME;
	}
	
	
	protected void internalInit() {
		registProperty(PROPERTY_DATA,Value.TYPE_STRING, false);
		registProperty(PROPERTY_ENABLE_METACHARACTER,Value.TYPE_BOOLEAN, false);
	}




	/**
	 * At least one input is required; a template that uses no tags still needs one.
	 */
	public boolean checkInputCount() {
		
		return (getInputList().size() > 0);
	}



	/**
	 * Rebuilds the result on each call from the parts made by postCompile; with no Data property
	 * _list stays empty and the output is "".
	 */
	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
		StringBuilder buf = new StringBuilder(1024);
		int len = _list.size();
		for (int i = 0;i < len;i++) {
			FormatObject fo = (FormatObject)_list.get(i);
			buf.append(fo.toString(in));
		}
		out.setValue(buf.toString());
	}

	/**
	 * Metacharacter replacement is applied to the whole template before tokenizing, so the
	 * tokenizer sees the replaced text.
	 */
	protected void postCompile() throws MapperException {
		Value v = getProperty(PROPERTY_DATA);
		if (v == null) {
			return;
		}
		String s = v.strValue();
		if (getPropertyBoolean(PROPERTY_ENABLE_METACHARACTER)) {
			s = CONST.replaceMetaCharacter(s);
		}
		parse(s);
	}

	/**
	 * Example: "Hello $input1!" with one input gives FormatString "Hello ", FormatInput 0,
	 * FormatString "!". The first next call stops at the tag and returns "Hello ", the second
	 * parses the tag, the third returns "!", and the fourth returns T_END.
	 */
	private void parse(String str) throws MapperException {
		_list.clear();
		
		Tokenizer tokenizer = new Tokenizer(str);
		StringBuilder buf = new StringBuilder(64);
		String strName;
		int n = tokenizer.next(buf);
		while (true) {
			switch (n) {
				case Tokenizer.T_STRING :
					// Empty literal text, as when the template starts with a tag or has two tags
					// in a row, adds no part.
					if (buf.length() > 0) {
						_list.add(new FormatString(buf.toString()));
					}
					break;
				case Tokenizer.T_INPUT :
					_list.add(new FormatInput(buf.toString()));
					break;
				case Tokenizer.T_NAME :
					// The index in buf is already zero-based because parseNumber subtracted one.
					int idx = Integer.parseInt(buf.toString());
					MappingItem item = getInputList().get(idx);
					strName = item.getName();
					//only the last path segment of the input name is used
					int idxSep = strName.lastIndexOf('/');
					if (idxSep != -1) {
						strName = strName.substring(idxSep + 1);
					}
					_list.add(new FormatString(strName));
					break;
				case Tokenizer.T_END:
					return;
				// Any malformed tag aborts compilation instead of being kept as text.
				case Tokenizer.T_ERROR:
					throw new MapperException(getMessage(INVALID_DATA, str));
				default :
			}
			n = tokenizer.next(buf);
		}
	}
	
	
	
	/**
	 * One piece of the output, resolved against the input values at execute time.
	 */
	private abstract static class FormatObject {
		
		public abstract String toString(Value[] in);
	}
	
	private static class FormatString extends FormatObject {
		private String _str;
		public FormatString(String str) {
			_str = str;
		}
		public String toString(Value[] in) {
			return _str;
		}
	}
	
	/**
	 * Holds a zero-based input index; the range was checked by parseNumber at compile time.
	 */
	private static class FormatInput extends FormatObject {
		private int _idx;
		public FormatInput(String str) {
			_idx = Integer.parseInt(str);
		}
		public String toString(Value[] in) {
			return in[_idx].strValue();
		}
	}
	
	/**
	 * Works in two steps. When next meets a tag, it returns the text before it as T_STRING and
	 * sets _state to T_INPUT_OR_NAME. The following next call then parses the tag itself through
	 * parseInput.
	 */
	private class Tokenizer {
		public static final int T_STRING      = 1;
		public static final int T_INPUT       = 2;
		public static final int T_NAME        = 3;
		public static final int T_END         = 4;
		public static final int T_ERROR       = 5;
		private static final int T_INPUT_OR_NAME = 11;
		
		private String _str = null;
		private int    _it = 0;
		private int    _state = T_STRING;
		/**
		 * True for the ${...} form, which is read up to the closing brace.
		 */
		private boolean _bEndTag = false;
		
		public Tokenizer(String str) {
			_str = str;
		}

		public int next(StringBuilder buf) {
			int len = _str.length();
			buf.setLength(0);
			
			char c,c2;
			//a $input/$name/${...} tag was found by the previous call
			if (_state == T_INPUT_OR_NAME) {
				_state = T_STRING;
				return parseInput(buf);
			}

			while (_it < len) {
				c = _str.charAt(_it++);
				switch (c) {
					case '$' :
						// A '$' as the last character is kept as literal text.
						if (_it >= len) {
							buf.append(c);
							continue;
						}
						c2 = _str.charAt(_it);
						switch (c2) {
							case 'i' :
								// _it is left on the 'i' or 'n' so parseInput can tell which tag
								// it is.
								if (_str.substring(_it).startsWith(INPUT_TAG)) {
									_state = T_INPUT_OR_NAME;
									_bEndTag = false;
									return T_STRING;
								}
								buf.append(c);
								break;
							case 'n' :
								if (_str.substring(_it).startsWith(NAME_TAG)) {
									_state = T_INPUT_OR_NAME;
									_bEndTag = false;
									return T_STRING;
								}
								buf.append(c);
								break;
							case '{' :
								// Skips the '{'; parseInput then reads up to the matching '}'.
								_it++;
								_state = T_INPUT_OR_NAME;
								_bEndTag = true;
								return T_STRING;
							default :
								buf.append(c);
						}
						break;
					// "\$" gives a literal '$' and "\\" gives one backslash; any other backslash
					// is kept as is.
					case '\\' :
						if (_it < len && _str.charAt(_it) == '$') {
							_it++;
							buf.append('$');
							break;
						}
						if (_it < len && _str.charAt(_it) == '\\') {
							_it++;
							buf.append('\\');
							break;
						}
						buf.append(c);
						break;
					default :
						buf.append(c);
						break;
				}
			}
			// T_END comes only once no text remains, so a trailing literal is returned before the
			// end.
			return (buf.length() == 0) ? T_END : T_STRING;
		}
		
		private int parseInput(StringBuilder buf) {
			int len = _str.length();
			// Example: "${input12}" gives s = "input12", the tag is cut off, and parseNumber gets
			// "12"; any text that is not a number after the tag gives T_ERROR.
			if (_bEndTag) {
				int state = T_INPUT_OR_NAME;
				int idx = _str.indexOf('}', _it);
				if (idx == -1) {
					return T_ERROR;
				}
				String s = _str.substring(_it, idx);
				if (s.startsWith(INPUT_TAG)) {
					state = T_INPUT;
				} else if (s.startsWith(NAME_TAG)) {
					state = T_NAME;
				} else {
					return T_ERROR;
				}
				_it = idx + 1;
				
				int tagLen = (state == T_INPUT) ? INPUT_TAG.length() : NAME_TAG.length();
				s = s.substring(tagLen);
				return parseNumber(buf,s,state);
			} else {
				// Unbraced form: _it points at the tag's first letter, which next already matched.
				int state = (_str.charAt(_it) == 'i') ? T_INPUT : T_NAME;
				int tagLen = (state == T_INPUT) ? INPUT_TAG.length() : NAME_TAG.length();
				_it += tagLen;
				// A tag with nothing after it, such as a trailing "$input", is an error.
				if (_it >= len) {
					return T_ERROR;
				}
				char c1 = _str.charAt(_it++);
				if (!EMBED.isDigit(c1)) return T_ERROR;
				//two digits are read only when there are ten or more inputs
				if (_it < len && 
					getInputList().size() >= 10 && 
					EMBED.isDigit(_str.charAt(_it))) {
					_it++;
					return parseNumber(buf,_str.substring(_it - 2,_it),state);
				}
				return parseNumber(buf,_str.substring(_it - 1,_it),state);
			}
		}
		
		/**
		 * Turns the 1-based number into a zero-based index in buf and returns state, or returns
		 * T_ERROR.
		 */
		private int parseNumber(StringBuilder buf,String s,int state) {
			try {
				int n = Integer.parseInt(s) - 1;
				if (n >= 0 && n < getInputList().size()) {
					buf.append(Integer.toString(n));
					return state;
				}
				// "0" gives n = -1, which is an error. Example: "$input15" with 12 inputs gives n
				// = 14, which is too big, so _it steps back and "1" is tried alone; input 1 is
				// then used and the "5" stays as literal text.
				if (n <= 10) return T_ERROR;
				//out of range two-digit number: retry with the first digit only
				_it--;
				return parseNumber(buf,s.substring(0,1),state);
			} catch (NumberFormatException e) {
				return T_ERROR;
			}
		}
	}
	 
	/**
	 * Only the ASCII digits '0' to '9' count.
	 */
	private static boolean isDigit(char c) {

		return (c >=  '0' && c <= '9');
	}

	

}
