/*
 * Parses raw header field values of a Part as semicolon-separated name=value pairs and writes them
 * back out. The nested Tokenizer splits the bytes into atoms, '=' and ';', and a comma stops
 * parsing. parseParameter runs a state machine over those tokens. It stores path, domain and
 * expires in their own fields and appends every other pair to an ordered list. unparse writes the
 * list first, then path, domain and expires. All parsed state lives in the instance, so parsing
 * several fields, or parsing after setParameter, adds to what is already stored.
 */
package com.pelvonia.asteria.flowengine2.isd;

import com.pelvonia.imime.BooleanHolder;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.Pair;
import com.pelvonia.imime.ParameterFieldParser;
import com.pelvonia.imime.Part;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

////////////////////////////////////////////////////
//  Grammar
// S-Exression 	= O-S AVPairs O-S
// AVPairs 		= AVPair
// AVPair 		= Attribute "=" Value ([O-S] ";" [O-S] AVPair)?
////////////////////////////////////////////////////
public class CookieParser extends ParameterFieldParser {

	/**
	 * parseParameter states: BEGIN and SEMICOLON expect a name, NAME expects '=', EQUAL expects a
	 * value, and VALUE expects ';' or the end.
	 */
	private static final short S_BEGIN = 1;
	private static final short S_SEMICOLON = 2;
	private static final short S_NAME = 3;
	private static final short S_EQUAL = 4;
	private static final short S_VALUE = 5;
	private static final short S_END = 6;

	/**
	 * Pairs other than path, domain and expires, in input order; parsing appends, so a name may
	 * appear twice.
	 */
	private ArrayList<Pair> _listParameter;
	private String _path = null;
	private String _domain = null;
	private Date _expires = null;

	public CookieParser() {
		_listParameter = new ArrayList<Pair>();
	}

	public String getParameter(String strName) {
		return getParameter(strName, null);
	}

	/**
	 * Linear case-insensitive search where the first match wins; a missing name yields "", so only
	 * pbExist tells a missing name from an empty value.
	 */
	public String getParameter(String strName, BooleanHolder pbExist) {
		int it;
		for (it = 0; it != _listParameter.size(); it++) {
			if (((String) _listParameter.get(it).first).compareToIgnoreCase(strName) == 0)
				break;
		}

		if (pbExist != null)
			pbExist.b = (it != _listParameter.size());

		return it != _listParameter.size() ? (String) (_listParameter.get(it).second) : "";
	}

	protected String decodeString(String str) {
		return str;
	}

	protected String encodeString(String str) {
		return str;
	}

	/**
	 * Overwrites the first case-insensitive match in place, else appends, so unlike parsing this
	 * never adds a duplicate.
	 */
	public void setParameter(String strName, String strValue) {
		int len = _listParameter.size();
		for (int i = 0; i < len; i++) {
			Pair pair = _listParameter.get(i);
			String name = (String) (pair.first);
			if (name.equalsIgnoreCase(strName)) {
				pair.second = strValue;
				return;
			}
		}

		_listParameter.add(new Pair(strName, strValue));
	}

	/**
	 * Only space and tab count as blanks; CR and LF become part of tokens.
	 */
	public static boolean isSpace(char c) {
		return c == ' ' || c == '\t';
	}

	//////////////////////////////////////////////////////////////////
	// Implementation of Tokenizer class
	//////////////////////////////////////////////////////////////////
	private static class Tokenizer {

		public static final short T_ATOM = 1;
		public static final short T_SEMICOLON = 2;
		public static final short T_EQUAL = 4;
		public static final short T_END = 5;
		public static final short T_ERROR = -1;

		private ByteBuffer _str = null;
		/**
		 * Read cursor shared by getToken and getDate, so getDate continues exactly where the last
		 * token ended.
		 */
		private int _it = 0;

		public Tokenizer(ByteBuffer str) {
			_str = new ByteBuffer(str);
		}

		/**
		 * Example: "a=b; c" yields ATOM "a", EQUAL, ATOM "b", SEMICOLON, ATOM "c", then END.
		 */
		public short getToken(ByteBuffer strToken) {
			strToken.setLength(0);

			int len = _str.length();

			for (; _it != _str.length(); _it++) {
				char c = (char) (_str.charAt(_it));
				if (!isSpace(c))
					break;
			}

			// Reaching the end here also covers input that is empty or all blanks.
			if (_it == len) // If reach to end, then return T_END
				return T_END;

			char c = (char) (_str.charAt(_it));
			strToken.append(c);
			_it++;

			switch (c) {
			case ',':
				return T_ERROR; // Unexpected comma
			case '=':
				return T_EQUAL;
			case ';':
				return T_SEMICOLON;
			}

			// A '=' or ';' ending an atom is left unconsumed so the next call returns it as its
			// own token.
			for (; _it != len;) {
				c = (char) (_str.charAt(_it));

				if (isSpace(c)) {
					return T_ATOM;
				} else {
					switch (c) {
					case ',':
						return T_ERROR; // Unexpected comma
					case '=':
					case ';':
						return T_ATOM;
					default:
						_it++;
						strToken.append(c);
						continue;
					}
				}
			}

			return T_ATOM;
		}

		/**
		 * Takes the raw text up to the next ';' (which is consumed) or the end, because a date has
		 * spaces and a comma that getToken would split or reject.
		 */
		public Date getDate(ByteBuffer strToken) {
			strToken.setLength(0);
			int len = _str.length();

			for (; _it != _str.length(); _it++) {
				char c = (char) (_str.charAt(_it));
				if (!isSpace(c))
					break;
			}

			for (; _it != len;) {
				char c = (char) (_str.charAt(_it));
				_it++;
				if (c == ';')
					break;
				else
					strToken.append(c);
			}

			try {
				// Needs English day and month names and the literal GMT suffix; any other layout
				// makes parse fail and null is returned.
				SimpleDateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'",
						Locale.US);
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				return df.parse(strToken.toString("UTF8"));
			} catch (UnsupportedEncodingException e) {
				return null;
			} catch (ParseException e) {
				return null;
			}
		}
	}

	/**
	 * Returns false at the first grammar error, and pairs stored before it stay stored. Example:
	 * "a=b; path=/x" appends (a,b), sets _path to "/x", then ends true.
	 */
	protected boolean parseParameter(Part part, Tokenizer t) {
		int state = S_BEGIN;
		ByteBuffer strToken = new ByteBuffer();

		String strName = null;
		try {
			for (;;) {
				if (state == S_END) {
					break;
				}

				short token = t.getToken(strToken);

				// After a value only ';' or the end is accepted; a trailing ';' leads to an END
				// token in S_SEMICOLON, which returns false.
				if (state == S_VALUE) {
					if (token == Tokenizer.T_END) {
						state = S_END;
					} else if (token == Tokenizer.T_SEMICOLON) {
						state = S_SEMICOLON;
					} else {
						return false;
					}
				} else if (state == S_BEGIN || state == S_SEMICOLON) {
					if (token != Tokenizer.T_ATOM) {
						return false;
					}

					strName = decodeString(strToken.toString("UTF8"));
					state = S_NAME;
				} else if (state == S_NAME) {
					if (token != Tokenizer.T_EQUAL) {
						return false;
					}

					state = S_EQUAL;

					// These name checks are case-sensitive, unlike getParameter; expires reads its
					// date directly and a null result fails the parse.
					if (strName.equals("expires")) {
						_expires = t.getDate(strToken);
						if (_expires == null) {
							return false;
						}

						state = S_VALUE;
					}
				} else if (state == S_EQUAL) {
					if (token != Tokenizer.T_ATOM) {
						return false;
					}

					String strValue = decodeString(strToken.toString("UTF-8"));

					// 1. Process special parameter, such as path, domain
					if (strName.equals("path")) {
						// Across several fields the longest path wins: "/a" then "/a/b" keeps
						// "/a/b", and "/a/b" then "/a" also keeps "/a/b".
						if (_path == null || _path.length() < strValue.length()) {
							_path = strValue;
						}
					} else if (strName.equals("domain")) {
						// The last domain seen replaces any earlier one.
						_domain = strValue;
					} else {
						_listParameter.add(new Pair(strName, strValue));
					}

					state = S_VALUE;
				} else if (state == S_END) {
					return true;
				}
			}
		} catch (UnsupportedEncodingException e) {
			return false;
		}

		return true;
	}

	/**
	 * Returns false only when the list is empty, so path, domain and expires alone are never
	 * written. Option 32 picks "; " over the folded ";\r\n\t" separator. Example with pairs (a,1)
	 * and (b,2) and option 32 set: "a=1; b=2".
	 */
	protected boolean unparseParameter(Part part, ByteBuffer strValue) {
		try {
			Pair pair;

			int cnt = _listParameter.size();

			if (cnt == 0) {
				return false;
			}

			pair = (_listParameter.get(0));
			String name = (String) (pair.first);
			String value = (String) (pair.second);
			strValue.append(encodeString(name), "UTF8");
			strValue.append('=');
			strValue.append(encodeString(value), "UTF8");

			for (int it = 1; it != cnt; it++) {
				// 1. append parmeter
				if (part.isOption((short) 32))
					strValue.append("; ", "UTF8");
				else
					strValue.append(";\r\n\t", "UTF8");

				pair = (_listParameter.get(it));
				name = (String) (pair.first);
				value = (String) (pair.second);
				strValue.append(encodeString(name), "UTF8");
				strValue.append('=');
				strValue.append(encodeString(value), "UTF8");
			}

			// 2. append special parmeter
			if (_path != null && _path.length() > 0) {

				if (part.isOption((short) 32))
					strValue.append("; ", "UTF8");
				else
					strValue.append(";\r\n\t", "UTF8");
				strValue.append("path=", "UTF8");
				strValue.append(_path, "UTF8");
			}

			if (_domain != null && _domain.length() > 0) {

				if (part.isOption((short) 32))
					strValue.append("; ", "UTF8");
				else
					strValue.append(";\r\n\t", "UTF8");
				strValue.append("domain=", "UTF8");
				strValue.append(_domain, "UTF8");
			}

			// Uses the same pattern as getDate, so the written date can be parsed back.
			if (_expires != null) {
				SimpleDateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'",
						Locale.US);
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				if (part.isOption((short) 32))
					strValue.append("; ", "UTF8");
				else
					strValue.append(";\r\n\t", "UTF8");
				strValue.append("expires=", "UTF8");
				strValue.append(df.format(_expires), "UTF8");
			}
		} catch (UnsupportedEncodingException e) {
		}

		return true;
	}

	public String getPath() {
		return _path;
	}

	public void setPath(String path) {
		_path = path;
	}

	public String getDomain() {
		return _domain;
	}

	public void setDomain(String domain) {
		_domain = domain;
	}

	public Date getExpires() {
		return _expires;
	}

	public void setExpires(Date expires) {
		_expires = expires;
	}

	/**
	 * Reads every raw field named strName by index until the holder comes back false. All of them
	 * parse into this same instance. One failure makes the result false, but later fields are
	 * still parsed.
	 */
	public boolean parse(Part part, String strName, BooleanHolder bExist) {
		boolean ret = true;
		bExist.b = false;

		BooleanHolder bh = new BooleanHolder(false);

		for (int idx = 0;; idx++) {
			ByteBuffer strValue = part.getRawField(strName, idx, bh);
			if (!bh.b)
				break;

			bExist.b = true;
			Tokenizer t = new Tokenizer(strValue);
			ret &= parseParameter(part, t);
		}

		return ret;
	}

	public boolean unparse(Part part, ByteBuffer strValue) {
		return unparseParameter(part, strValue);
	}

	/**
	 * Index-based accessors follow list order; an index out of range throws
	 * IndexOutOfBoundsException from ArrayList.
	 */
	public int getParameterCount() {
		return _listParameter.size();
	}

	public String getParameterName(int index) {
		Pair pair = _listParameter.get(index);
		return (String) (pair.first);
	}

	public String getParameter(int index) {
		Pair pair = (_listParameter.get(index));
		return (String) (pair.second);
	}
}
