/*
 * Parses a property string with ${keyword} and ${keyword[predicate]} macros into an ordered list
 * of FormatObject pieces, then renders that list either against an ExecuteContext or as plain
 * text. The Tokenizer walks the string as a small state machine, and parse turns its tokens into
 * pieces. A keyword is resolved through a shared static table of prototype objects, whose
 * getInstance methods build the per-string pieces. Parsing runs once, in the constructor; the
 * object is read-only afterwards.
 */
package com.pelvonia.asteria.flowlibrary2.property.macro;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.util.resource.MessageFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertyMacro {
	private static final MessageFormat mf = ExecuteInfo.getInstance();
	private static final String KEY_DATETIME = "datetime";
	private static final String KEY_DATE = "date";
	private static final String KEY_TIME = "time";
	private static final String KEY_UUID = "uuid";
	private static final String KEY_SYSTEM_VARIABLES = "system";
	private static final String KEY_PROJECT_VARIABLES = "project";
	private static final String KEY_FLOW_VARIABLES = "flow";
	private static final String KEY_SESSION_VARIABLES = "session";
	private static final String KEY_COMPONENT = "component";
	
	/**
	 * Prototype per keyword, filled once in the static block and shared by every instance;
	 * parseKeyword only reads it, and the pieces stored in _list come from getInstance rather than
	 * from this map.
	 */
	private static Map<String, FormatObject> _map = new HashMap<String, FormatObject>();
	private String _string = null;
	/**
	 * Pieces in source order, literal text as FormatString and each macro as the object its
	 * prototype returned.
	 */
	private List<FormatObject> _list = null;

	static {
		_map.put(KEY_DATETIME, new FormatDatetime(KEY_DATETIME));
		_map.put(KEY_DATE, new FormatDatetime(KEY_DATE, "yyyyMMdd"));
		_map.put(KEY_TIME, new FormatDatetime(KEY_TIME, "HHmmss"));
		_map.put(KEY_UUID, new FormatUUID(KEY_UUID));
		_map.put(KEY_SYSTEM_VARIABLES, new FormatSystemVariables(KEY_SYSTEM_VARIABLES));
		_map.put(KEY_PROJECT_VARIABLES, new FormatProjectVariables(KEY_PROJECT_VARIABLES));
		_map.put(KEY_FLOW_VARIABLES, new FormatFlowVariables(KEY_FLOW_VARIABLES));
		_map.put(KEY_SESSION_VARIABLES, new FormatSessionVariables(KEY_SESSION_VARIABLES));
		_map.put(KEY_COMPONENT, new FormatProperties(KEY_COMPONENT));
	}
	
	public PropertyMacro(String str) throws PropertyException {
		_string = str;
		parse(str);
	}
	
	
	/* フォーマット */
	
	public String format(ExecuteContext context) {
		// Concatenates each piece's context-dependent rendering in list order; literal text and
		// macros keep their relative positions.
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < _list.size(); i++) {
			buf.append(_list.get(i).toString(context));
		}	
		return buf.toString();
	}

	/* 属性・プロパティ */
	public boolean isUseMacro() {
		// True as soon as one piece is not literal text, so a string with no ${...} at all reports
		// false.
		for (int i = 0; i < _list.size(); i++) {
			if (!(_list.get(i) instanceof FormatString)) {
				return true;
			}
		}
		return false;
	}

	public String getString() {
		return _string;
	}

	/* 構文解析 */

	// マクロ構文の解析、FormatObjectオブジェクトを_listへ登録
	protected void parse(String str) throws PropertyException {

		// Example trace for "a${date}b": T_STRING "a" adds text; T_KEYWORD "date" is held in key;
		// T_STRING "b" first flushes key with no predicate, then adds "b"; T_END ends the loop.
		Tokenizer tk;
		StringBuilder buf;
		_list = new ArrayList<FormatObject>();

		
		tk = new Tokenizer(str);
		buf = new StringBuilder(64);
		_list.clear();

		// A keyword is held here instead of resolved at once, because only the next token tells
		// whether a predicate follows it.
		String key = null;
		for (;;) {
			switch (tk.next(buf)) {
			// 通常の文字列
			case Tokenizer.T_STRING:
				if (key != null) {
					parseKeyword(key, null);
				}
				key = null;
				_list.add(new FormatString(buf.toString()));
				break;
			// キーワード
			case Tokenizer.T_KEYWORD:
				if (key != null) {
					parseKeyword(key, null);
				}
				key = buf.toString();
				break;
			// プレディケート
			case Tokenizer.T_PREDICATE:
				// The tokenizer emits T_PREDICATE only right after a T_KEYWORD ended by '[', so
				// key is set here.
				parseKeyword(key, buf.toString());
				key = null;
				break;
			// 終端
			case Tokenizer.T_END:
				// A macro at the very end of the string, as in "x${uuid}", is still pending and
				// must be flushed before returning.
				if (key != null) {
					parseKeyword(key, null);
				}
				return;
			// エラー
			case Tokenizer.T_ERROR:
				// Raised for an unclosed "${..." or a ']' not directly followed by '}'.
				throw new PropertyException(mf.getMessage(2211, str));
			default:
				throw new IllegalStateException();
			}
		}
	}

	/**
	 * Same traversal as format but uses each piece's context-free convert; the raw string is
	 * returned when no piece list exists.
	 */
	public String convert() {
		if (_list == null) {
			return _string;
		}

		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < _list.size(); i++) {
			FormatObject fo = _list.get(i);
			buf.append(fo.convert());
		}
		return buf.toString();
	}

	/**
	 * An unknown keyword raises a PropertyException; a known one adds a new piece built by its
	 * prototype, passing the predicate when one was given.
	 */
	private void parseKeyword(String keyword, String predicate) throws PropertyException {

		FormatObject fo = _map.get(keyword);
		if (fo == null) {
			throw new PropertyException(mf.getMessage(2214, keyword));
		}

		if (predicate == null) {
			_list.add(fo.getInstance());
		} else {
			_list.add(fo.getInstance(predicate));
		}
	}

	/**
	 * Splits the string into text, keyword and predicate tokens; a '$' not followed by '{' and a
	 * '}' outside a macro are kept as literal text.
	 */
	private static class Tokenizer {
		// トークン種別
		public static final int T_STRING = 1, T_KEYWORD = 2, T_PREDICATE = 3, T_END = 4, T_ERROR = 5;

		// 状態識別子
		private static final int S_STRING = 1, S_KEYWORD = 2, S_PREDICATE = 3;

		private String _str = null;
		/**
		 * Read position, carried across next calls.
		 */
		private int _it = 0;

		/**
		 * Which kind of token the characters being read belong to; it persists between calls so
		 * each call resumes where the last stopped.
		 */
		private int _state = S_STRING;

		public Tokenizer(String str) {
			_str = str;
		}

		/**
		 * Fills buf with one token's text and returns its kind. For "${flow[v]}" the calls yield
		 * an empty T_STRING, T_KEYWORD "flow", T_PREDICATE "v", then T_END.
		 */
		public int next(StringBuilder buf) {
			int ret = 0;
			int len = _str.length();
			buf.setLength(0);
			ret = T_ERROR;

			while (_it < len) {
				char c = _str.charAt(_it++);
				if (_state == S_STRING) {
					// "${" closes the current text token, even an empty one, and switches to
					// keyword reading; both characters are consumed and kept out of buf.
					if ((c == '$') && (_it < len) && (_str.charAt(_it) == '{')) {
						_it++;
						ret = T_STRING;
						_state = S_KEYWORD;
						break;
					}
				} else if (_state == S_KEYWORD) {
					if (c == '}') {
						ret = T_KEYWORD;
						_state = S_STRING;
						break;
					} else if (c == '[') {
						ret = T_KEYWORD;
						_state = S_PREDICATE;
						break;
					}
				} else if (_state == S_PREDICATE) {
					if (c == ']') {
						// The predicate must end with "]}" exactly; any other character after ']'
						// makes the whole string invalid.
						if ((_it < len) && (_str.charAt(_it) == '}')) {
							_it++;
							ret = T_PREDICATE;
							_state = S_STRING;
							break;
						} else {
							return T_ERROR;
						}
					}
				} else {
					throw new IllegalStateException();
				}
				buf.append(c);
			}

			// Running out of input is only valid while reading text: leftover text becomes
			// T_STRING and nothing left means T_END. Ending inside a keyword or predicate keeps
			// T_ERROR.
			if ((ret == T_ERROR) && (_state == S_STRING)) {
				ret = ((buf.length() == 0) ? T_END : T_STRING);
			}

			return ret;
		}
	}
}
