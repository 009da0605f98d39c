/*
 * Builds an output string from the template in the Data property. At run time, $inputN or
 * ${inputN} is replaced by the Nth input's text, and $nameN or ${nameN} by the last path segment
 * of the Nth mapped input's name. postCompile uses the Tokenizer to parse the template once into
 * _list, a sequence of literal and input-reference pieces, and execute only concatenates those
 * pieces against the current inputs. Tag numbers are 1-based in the template and stored 0-based. A
 * backslash before $ or before another backslash makes that character literal.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.MappingItem;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.List;

public class EMBED extends Function
{
	private static final String INVALID_DATA = "1";
	
	private static final String INPUT_TAG = "input";
	private static final String NAME_TAG = "name";
	private static final String FUNCTION_NAME = "EMBED";
	
	private static final String PROPERTY_DATA = "Data";
	private static final String PROPERTY_ENABLE_METACHARACTER = "EnableMetaCharacter";
	
	/**
	 * Pieces filled by parse and read in order by execute. The list is empty, so the output is an
	 * empty string, until a non-null Data property has been parsed.
	 */
	private List<FormatObject> _list = new ArrayList<>();
	
	/**ファンクション名を取得する。 */
	public String getFunctionName() { return FUNCTION_NAME; }
	
	/** 初期化 */
	@Override
	protected void internalInit()
	{
		registProperty(PROPERTY_DATA, Value.TYPE_STRING, false);
		registProperty(PROPERTY_ENABLE_METACHARACTER, Value.TYPE_BOOLEAN, false);
	}
	
	/**	入力チェック。 */
	public boolean checkInputCount()
	{
		// At least one input must be connected. Tag numbers are checked against this same input
		// list while parsing.
		return (getInputList().size() > 0);
	}
	
	/**	実行。	*/
	public void execute(ExecuteContext context, Value[] in, Value out)
		throws MapperException
	{
		StringBuilder buf = new StringBuilder(1024);
		
		int len = _list.size();
		for(int i=0; i < len; ++i)
		{
			FormatObject fo = _list.get(i);
			// FormatInput pieces read in[] at the index fixed during parsing, so in must follow
			// the order of the input list.
			buf.append(fo.toString(in));
		}
		out.setValue(buf.toString());
	}
	
	@Override
	protected void postCompile()
		throws MapperException
	{
		Value v = getProperty(PROPERTY_DATA);
		if (v == null)			return;
		
		String s = v.strValue();
		// The replacement happens before tokenizing, so the tokenizer sees its result rather than
		// the raw property text.
		if (getPropertyBoolean(PROPERTY_ENABLE_METACHARACTER))
		{
			s = CONST.replaceMetaCharacter(s);
		}
		parse(s);
	}
	
	private void parse(String str)
		throws MapperException
	{
		// Clearing first keeps a second compile from appending another copy of the pieces.
		_list.clear();
		Tokenizer tokenizer = new Tokenizer(str);
		
		StringBuilder buf = new StringBuilder(64);
		// Each next call refills buf. The loop ends only through T_END, or through the exception
		// for T_ERROR.
		for (int n = tokenizer.next(buf); ; n = tokenizer.next(buf))
		{
			switch(n)
			{
				case Tokenizer.T_END:		return;
				case Tokenizer.T_ERROR:
					throw new MapperException(getMessage(INVALID_DATA , str));
				case Tokenizer.T_STRING:
					// A tag at the very start, or two adjacent tags, yields an empty T_STRING, and
					// that adds no piece.
					if (buf.length() > 0)		_list.add(new FormatString(buf.toString()));
					break;
				case Tokenizer.T_INPUT:
					_list.add(new FormatInput(buf.toString()));
					break;
				case Tokenizer.T_NAME:
					// Names are resolved once, here, so the piece holds fixed text. For an input
					// named "/a/b/Field1", $name1 becomes "Field1".
					int idx = Integer.parseInt(buf.toString());
					MappingItem item = (MappingItem)getInputList().get(idx);
					String strName = item.getName();
					int idxSep = strName.lastIndexOf('/');
					if (idxSep != -1)	strName = strName.substring(idxSep + 1);
					_list.add(new FormatString(strName));
					break;
				default:
					break;
			}
		}
	}
	
	// -----------------------------------------------------------------
	private abstract static class FormatObject
	{
		public abstract String toString(Value[] in);
	}
	
	private static class FormatString extends FormatObject
	{
		private String _str;
		
		public FormatString(String str)		{ _str = str; }
		
		public String toString(Value[] in)	{ return _str; }
	}
	
	private static class FormatInput extends FormatObject
	{
		private int _idx;
		
		/**
		 * The index is the 0-based number string written by parseNumber.
		 */
		public FormatInput(String str)		{ _idx = Integer.parseInt(str); }
		
		public String toString(Value[] in)	{ return in[_idx].strValue(); }
	}
	
	/**
	 * Scans the template left to right, using _it as the cursor. On meeting a tag, next first
	 * returns the text before it as T_STRING and sets _state; the following call then parses the
	 * tag itself. _bEndTag records whether the tag was braced.
	 */
	private class Tokenizer
	{
		public static final int T_STRING = 1;	//$inputタグ、$nameタグなどの別の終了タグを含む。
		public static final int T_INPUT  = 2;	//$input1とか。番号のみを返す。
		public static final int T_NAME   = 3;	//$name2とか。番号のみを返す。
		public static final int T_END    = 4;
		public static final int T_ERROR  = 5;
		
		/**
		 * Internal state meaning the cursor stands at a tag. It is never returned to the caller.
		 */
		private static final int T_INPUT_OR_NAME = 11;
		
		private String _str        = null;
		private int    _it         = 0;
		private int    _state      = T_STRING;
		private boolean _bEndTag = false;
		
		public Tokenizer(String str)	{ _str = str; }
		
		public int next(StringBuilder buf)
		{
			int len = _str.length();
			char c, c2;
			
			// buf is reset on every call, so the caller must use its content before calling again.
			buf.setLength(0);
			if (_state == T_INPUT_OR_NAME)
			{
				_state = T_STRING;
				return parseInput(buf);
			}
			
			while(_it < len)
			{
				c = _str.charAt(_it++);
				switch (c)
				{
					case '$':
						if (_it >= len)	//$で終了していた。
						{
							buf.append(c);
						} else {
							c2 = _str.charAt(_it);
							switch(c2)
							{
								case 'i':
									// The cursor is left on 'i' so that parseInput can tell the
									// tag kind. If the text is not "input", only '$' is kept, and
									// the letter is read on the next pass.
									if (_str.substring(_it).startsWith(INPUT_TAG))
									{
										_state = T_INPUT_OR_NAME;
										_bEndTag = false;
										return T_STRING;
									} else {
										buf.append(c);
									}
									break;
								case 'n':
									if (_str.substring(_it).startsWith(NAME_TAG))
									{
										_state = T_INPUT_OR_NAME;
										_bEndTag = false;
										return T_STRING;
									} else {
										buf.append(c);
									}
									break;
								case '{':
									// Unlike the unbraced tags, the '{' is consumed here.
									++_it;
									_state = T_INPUT_OR_NAME;
									_bEndTag = true;
									return T_STRING;
								default:
									buf.append(c);
									break;
							}
						}
						break;
					// Only \$ and \\ are escapes. A backslash before any other character, or at
					// the end of the template, is kept as it is.
					case '\\':
						if (_it < len)
						{
							if (_str.charAt(_it) == '$')
							{
								++_it;
								buf.append('$');
								break;
							} else if (_str.charAt(_it) == '\\') {
								++_it;
								buf.append('\\');
								break;
							}
						}
						buf.append(c);
						break;
					default:
						buf.append(c);
				}
			}
			
			// Text left after the last tag is returned first; the call after that finds nothing
			// and returns T_END.
			return (buf.length() == 0)? T_END : T_STRING;
		}
		
		private int parseInput(StringBuilder buf)
		{
			int len = _str.length();
			int state = T_INPUT;
			
			if (_bEndTag)	//現時点で"${"は読み込んでいる。
			{
				int idx = _str.indexOf('}', _it);	//endタグの位置を取得。
				// An unclosed brace makes the whole template invalid.
				if (idx == -1)					return T_ERROR;
				String s = _str.substring(_it, idx);
				if (s.startsWith(INPUT_TAG))	state = T_INPUT;
				else if (s.startsWith(NAME_TAG))	state = T_NAME;
				else									return T_ERROR;
				
				// The cursor moves past '}' before the number is checked. For example, ${input2}
				// leaves "2" for parseNumber.
				_it = idx + 1;
				int tagLen = (state == T_INPUT)? INPUT_TAG.length() : NAME_TAG.length();
				s = s.substring(tagLen);
				return parseNumber(buf, s, state);
				
			} else {	//"$"までは読み込んでいる。
				// parseInput is entered only after next has seen "input" or "name" at the cursor,
				// so the first letter decides the kind.
				state = (_str.charAt(_it) == 'i')? T_INPUT : T_NAME;
				int tagLen = (state == T_INPUT)? INPUT_TAG.length() : NAME_TAG.length();
				_it += tagLen;
				// A tag with no digit after it, whether at the end or before another character, is
				// an error.
				if (_it >= len)							return T_ERROR;
				
				char c1 = _str.charAt(_it++);
				if (! isDigit(c1))						return T_ERROR;
				
				// A second digit is taken only when there are ten or more inputs. With fewer,
				// "$input12" means input 1 followed by the literal "2".
				if ((_it < len)  &&  (getInputList().size() >= 10)  &&  isDigit(_str.charAt(_it)))
				{
					++_it;
					return parseNumber(buf, _str.substring(_it-2, _it), state);
				} else {
					return parseNumber(buf, _str.substring(_it-1, _it), state);
				}
			}
		}
		
		private int parseNumber(StringBuilder buf, String s, int state)
		{
			try
			{
				int n = Integer.parseInt(s) - 1;
				if (n >= 0 && n < getInputList().size())			//0は許可しない
				{
					buf.append(Integer.toString(n));
					return state;
				}
				
				// Out-of-range values of 10 or less fail. Above 10, for example "$input12" with 11
				// inputs gives n = 11, so the cursor steps back one character and only "1" is
				// parsed, yielding index 0 and leaving "2" as text.
				if (n <= 10)									return T_ERROR;
				
				--_it;											//"$input10"は$input1となる動作を維持する。
				return parseNumber(buf, s.substring(0, 1), state);
				
			} catch (NumberFormatException e) {
				return T_ERROR;
			}
		}
		
	}
	
	/**
	 * Only the ASCII digits 0 to 9 count.
	 */
	private static boolean isDigit(char c)
	{
		return (c >= '0')  &&  (c <= '9');
	}
}
