/*
 * Formats a string property by expanding ${keyword} and ${keyword[predicate]} placeholders each
 * time format is called. parse runs the Tokenizer over the value and turns its tokens into a list
 * of FormatObject pieces. Literal text becomes a FormatString. Each keyword is looked up in the
 * shared static prototype map, and that prototype's getInstance builds a new piece holding the
 * predicate. format reparses only when the current value differs from the last parsed text, then
 * joins each piece's toString(context), so dates, UUIDs and system variables are produced fresh on
 * every call; setString, clone and assign keep the cached text and piece list in step with the
 * value.
 */
package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.SystemVariables;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.util.resource.MessageFormat;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.value.Value;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 書式を処理する StringProperty です。
 * 最後に設定されたプロパティの文字列を解析し内部に保持します。
 * フォーマットされる文字列が頻繁に変化する場合は使用しないでください。
 * 
 * 書式の設定方法は以下のとおりです。
 * 
 * ${}のなかにキーワードを指定します。キーワードは []で述語を指定できます。
 * ${} で括られていない文字列はそのまま出力されます。
 * 
 * date		:= 日付時刻における日付部分を出力します。述語に SimpleDateFormat の返還パターンを指定できます。
 * time		:= 日付時刻における時刻部分を出力します。述語に SimpleDateFormat の返還パターンを指定できます。
 * datetime	:= 日付時刻を出力します。述語に SimpleDateFormat の返還パターンを指定できます。
 * uuid		:= UUID 文字列を出力します。述語に UUID の区切り文字を指定できます。
 * system	:= システム変数を出力します。述語にシステム変数名を指定します。
 * 
 */
public class FormattedStringProperty extends StringProperty {
	/*======================================================================================
	定数宣言/列挙型宣言
	======================================================================================*/
	private static final MessageFormat mf = ExecuteInfo.getInstance();
	/**
	 * Pattern used by ${datetime} when no predicate is given; date and time get their own defaults
	 * in the static block.
	 */
	private static final String DEFAULT_FORMAT = "yyyyMMddHHmmss";
	private static final String KEY_DATETIME = "datetime";
	private static final String KEY_DATE = "date";
	private static final String KEY_TIME = "time";
	private static final String KEY_UUID = "uuid";
	private static final String KEY_SYSTEM_VARIABLES = "system";

	/*======================================================================================
	クラス変数宣言
	======================================================================================*/
	private static Map<String, FormatObject> _map = new HashMap<String, FormatObject>();
	static {
		// These are prototypes only: parseKeyword calls getInstance on them and adds the returned
		// objects, so the shared entries are never placed in a list. Keys are matched exactly and
		// case-sensitively.
		_map.put(KEY_DATETIME, new FormatDatetime(KEY_DATETIME));
		_map.put(KEY_DATE, new FormatDatetime(KEY_DATE, "yyyyMMdd"));
		_map.put(KEY_TIME, new FormatDatetime(KEY_TIME, "HHmmss"));
		_map.put(KEY_UUID, new FormatUUID(KEY_UUID));
		_map.put(KEY_SYSTEM_VARIABLES, new FormatSystemVariables(KEY_SYSTEM_VARIABLES));
	}
	/*======================================================================================
	インスタンス変数宣言
	======================================================================================*/
	private String _string = null;
	/**
	 * Pieces in output order, rebuilt by each parse. _string holds the text they were built from,
	 * or null before the first parse.
	 */
	private List<FormatObject> _list = new ArrayList<FormatObject>();

	/*======================================================================================
	コンストラクタ
	======================================================================================*/
	/**
	 * コンストラクタです
	 * 
	 * @param name					プロパティ名
	 */
	public FormattedStringProperty(String name) {
		this(name, false, true, null);
	}
	
	/**
	 * コンストラクタです
	 * 
	 * @param name					プロパティ名
	 * @param required				必須／任意
	 */
	public FormattedStringProperty(String name, boolean required) {
		this(name, required, true, null);
	}
	
	/**
	 * コンストラクタです
	 * 
	 * @param name					プロパティ名
	 * @param required				必須／任意
	 * @param mapable				マッピング可否
	 */
	public FormattedStringProperty(String name, boolean required, boolean mapable) {
		this(name, required, mapable, null);
	}
	
	/**
	 * コンストラクタです
	 * 
	 * @param name					プロパティ名
	 * @param required				必須／任意
	 * @param mapable				マッピング可否
	 * @param value					プロパティ値
	 */
	public FormattedStringProperty(String name, boolean required, boolean mapable, String value) {
		super(name, required, mapable, value);
	}
	
	/*======================================================================================
	public メソッド
	======================================================================================*/
	/**
	 * パラメータをフォーマットします。
	 * 文字列が変更された場合は書式解析を行います。
	 * 
	 * @param context					実行コンテキスト
	 * @return							フォーマット後の文字列を返します。
	 * @throws PropertyException		変数が未割当ての場合に発生します。
	 */
	public String format(ExecuteContext context) throws PropertyException {
		String str = strValue();
		// Comparing with the cached text means an unchanged value is not reparsed, while a value
		// stored without going through setString is still parsed here before use.
		if (str.equals(_string) == false) {
			parse(str);
		}
		
		StringBuilder buf = new StringBuilder();
		for (int i=0 ; i<_list.size() ; i++) {
			buf.append(_list.get(i).toString(context));
		}
		return buf.toString();
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * <p>文字列を解析済みの状態に設定します。</p>
	 */
	public void setString(String str) throws PropertyException {
		super.setString(str);
		// Parsing right after storing makes a malformed value fail in setString rather than at the
		// first format call. If parse throws, _string keeps its old text, so format will parse
		// again.
		parse(str);
	}
	
	/**
	 * 文字列を解析し内部構造を構築します。
	 * 
	 * @param str						パラメータ
	 * @throws PropertyException		プロパティの形式が不正の場合に発生します。
	 */
	public void parse(String str) throws PropertyException {
		// Tokens for "a${date[yyyy]}b" are T_STRING "a", T_KEYWORD "date", T_PREDICATE "yyyy",
		// T_STRING "b" and then T_END. A value that starts with "${" first yields an empty
		// T_STRING.
		Tokenizer tokenizer = new Tokenizer(str);
		StringBuilder buf = new StringBuilder(64);
		_list.clear();
		// A keyword is held back until the next token shows whether a predicate follows. Any other
		// token flushes it with a null predicate, so pieces stay in source order.
		String keyword = null;
		
		while(true) {
			int t = tokenizer.next(buf);
			switch (t) {
			case Tokenizer.T_STRING:
				if (keyword != null) {
					parseKeyword(keyword, null);
				}
				keyword = null;
				
				_list.add(new FormatString(buf.toString()));
				break;
			case Tokenizer.T_KEYWORD:
				if (keyword != null) {
					parseKeyword(keyword, null);
				}
				
				keyword = buf.toString();
				break;
			case Tokenizer.T_PREDICATE:
				parseKeyword(keyword, buf.toString());
				
				keyword = null;
				break;
			case Tokenizer.T_END:
				if (keyword != null) {
					parseKeyword(keyword, null);
				}
				
				// _string is updated only after the whole text parsed without error.
				_string = str;
				return ;
			case Tokenizer.T_ERROR:
				// Reached when the text ends inside ${...} or when a ']' in a predicate is not
				// directly followed by '}'.
				throw new PropertyException(mf.getMessage(2211, str));
			default:
				throw new IllegalStateException();
			}
		}
	}

	/**
	 * An unknown keyword raises message 2214. A null predicate selects the no-argument
	 * getInstance, which throws for system because that prototype does not override it.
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
	 * {@inheritDoc}
	 */
	public Object clone() {
		FormattedStringProperty ret = (FormattedStringProperty)super.clone();
		ret._string = _string;
		// A new ArrayList over the same piece objects, so a later parse on the clone, which clears
		// its list, leaves this object's list intact.
		ret._list = new ArrayList<FormatObject>(_list);
		return ret;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void assign(Property prop) {
		// Only a property with the same name is accepted; the cast then assumes it is a
		// FormattedStringProperty.
		if (!prop.getName().equals(getName())) {
			throw new IllegalStateException();
		}
		super.assign(prop);
		FormattedStringProperty fsp = (FormattedStringProperty)prop;
		_string = fsp._string;
		// Clearing and refilling keeps this object's own list instead of sharing the source's, for
		// the same reason as in clone.
		_list.clear();
		_list.addAll(fsp._list);
	}
	
	/*======================================================================================
	内部/ユーティリティクラス
	======================================================================================*/
	private abstract static class FormatObject {
		protected String _name;
		public FormatObject(String name) {
			_name = name;
		}
		
		public FormatObject getInstance() throws PropertyException {
			throw new PropertyException(mf.getMessage(2212, _name));
		}

		public FormatObject getInstance(String predicate) throws PropertyException {
			throw new PropertyException(mf.getMessage(2213, _name));
		}
		
		public abstract String toString(ExecuteContext context);
	}
	
	/**
	 * Literal text piece whose _name holds the text itself. It is created directly by parse and
	 * never reached through getInstance.
	 */
	private static class FormatString extends FormatObject {
		public FormatString(String name) {
			super(name);
		}
		
		public String toString(ExecuteContext context) {
			return _name;
		}
	}
	
	/**
	 * The prototype keeps _default. Instances built by getInstance hold the compiled
	 * SimpleDateFormat and print the current time on each toString.
	 */
	private static class FormatDatetime extends FormatObject {
		private SimpleDateFormat _format = null;
		private String _default = DEFAULT_FORMAT;
		
		public FormatDatetime(String name) {
			super(name);
		}
		
		public FormatDatetime(String name, String def) {
			super(name);
			_default = def;
		}
		
		public FormatObject getInstance() throws PropertyException {
			return getInstance(_default);
		}

		/**
		 * An invalid pattern such as an unclosed quote makes SimpleDateFormat throw
		 * IllegalArgumentException, which is rethrown as PropertyException with the same message.
		 */
		public FormatObject getInstance(String predicate) throws PropertyException {
			FormatDatetime ret = new FormatDatetime(_name);
			try {
				ret._format = new SimpleDateFormat(predicate);
			} catch (IllegalArgumentException e) {
				throw new PropertyException(e.getMessage());
			}
			return ret;
		}
		
		public String toString(ExecuteContext context) {
			return _format.format(new Date());
		}
	}
	
	private static class FormatUUID extends FormatObject {
		private String _separator = null;
		
		public FormatUUID(String name) {
			super(name);
		}
		
		/**
		 * With no predicate the separator is "-". ${uuid[]} passes an empty predicate and so gives
		 * an empty separator.
		 */
		public FormatObject getInstance() throws PropertyException {
			return getInstance("-");
		}
		
		public FormatObject getInstance(String predicate) throws PropertyException {
			FormatUUID ret = new FormatUUID(_name);
			ret._separator = predicate;
			return ret;
		}
		
		public String toString(ExecuteContext context) {
			return new UUID().toString(_separator);
		}
	}
	
	/**
	 * Only the predicate form is overridden, so ${system} alone fails with message 2212, and
	 * variable names are checked with SystemVariables.isSupported at parse time.
	 */
	private static class FormatSystemVariables extends FormatObject {
		private String _varname;
		
		public FormatSystemVariables(String name) {
			super(name);
		}
		
		public FormatObject getInstance(String predicate) throws PropertyException {
			if (SystemVariables.isSupported(predicate) == false) {
				throw new PropertyException("//ToDo Unsupported sytem variables.");
			}
			
			FormatSystemVariables ret = new FormatSystemVariables(_name);
			ret._varname = predicate;
			return ret;
		}
		
		public String toString(ExecuteContext context) {
			Value v = context.getSystemVariables().getValue(_varname);
			// A variable with no value prints as an empty string.
			return v == null ? "" : v.strValue();
		}
	}
	
	/**
	 * State machine over the value: S_STRING collects literal text until "${", S_KEYWORD collects
	 * until '}' or '[', and S_PREDICATE collects until "]}". Each call to next fills buf with one
	 * token's text, without its delimiters.
	 */
	private static class Tokenizer {
		public static final int T_STRING	= 1;
		public static final int T_KEYWORD	= 2;
		public static final int T_PREDICATE	= 3;
		public static final int T_END		= 4;
		public static final int T_ERROR		= 5;
		
		private static final int S_STRING	= 1;
		private static final int S_KEYWORD	= 2;
		private static final int S_PREDICATE= 3;

		private String _str = null;
		private int _it = 0;
		private int _state = S_STRING;
		
		public Tokenizer(String str) {
			_str = str;
		}
		
		public int next(StringBuilder buf) {
			int len = _str.length();
			buf.setLength(0);
			int ret = T_ERROR;
			
			while(_it < len) {
				char c = _str.charAt(_it++);
				
				if (_state == S_STRING) {
					// A '$' not followed by '{' stays literal. Delimiters are consumed but never
					// appended, because each break skips the append below.
					if (c == '$' && _it < len && _str.charAt(_it) == '{') {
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
						if (_it < len && _str.charAt(_it) == '}') {
							_it++;
							ret = T_PREDICATE;
							_state = S_STRING;
							
							break;
						} else {
							// The ']' must close the placeholder at once, so "${date[a]b}" is an
							// error and a predicate cannot contain ']'.
							return T_ERROR;
						}
					}
				} else {
					throw new IllegalStateException();
				}
				
				buf.append(c);
			}
			
			// Input ran out. In S_STRING, leftover text is a final T_STRING and an empty buffer is
			// T_END. Inside a keyword or predicate the result stays T_ERROR.
			if (ret == T_ERROR && _state == S_STRING) {
				ret = buf.length() == 0 ? T_END : T_STRING;
			}
			return ret;
		}
	}
}
// End of FormattedStringProperty.java
