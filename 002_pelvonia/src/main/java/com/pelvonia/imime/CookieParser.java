/*
 * Parses and rebuilds Cookie and Set-Cookie header values held in a Part. parse reads every raw
 * field instance of the given name and gives each to a Tokenizer. parseParameter walks the tokens
 * through a small state machine: path, domain and expires go into their own fields, and every
 * other name=value pair goes into _listParameter. unparse writes the list back in order, followed
 * by path, domain and expires, joined by "; " or a folded ";\r\n\t" depending on option 32. Parsed
 * state accumulates across calls, because nothing here clears the list or the special fields
 * before parsing.
 */
package com.pelvonia.imime;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
* CookieParser 클래스는 Cookie 관련 필드(Cookie/Set-Cookie)에 대한 [ParameterFieldParser]&nbsp;구현 클래스이다. 세미콜론(';')으로 구분되는 매개변수
*&nbsp;필드를 여러개 가질수 있으며 각 매개변수는 (name,&nbsp;value)쌍으로 나타낸다.
* <p>
*/
public class CookieParser extends ParameterFieldParser {
        // @null
        // @new
        public CookieParser() { _listParameter = new ArrayList<Pair>(); }

        // 지정된 이름을 가진 매개변수의 값을 반환한다.
        // @returns 매개변수의 값, 매개변수가 없으면 길이가 0인 문자열
        // @parameters strName 매개변수의 이름
        // @null
        // @see getParameterName, getParameter
        public String getParameter(String strName) {
            // Same lookup without reporting whether the name was found, so an absent name and an
            // empty value both come back as an empty string.
            return getParameter(strName, null);
        };
      /**
       * Searches _listParameter from the front with a case-insensitive name match, so among
       * duplicate names the first pair added wins. Path, domain and expires are never stored in
       * this list and cannot be found here.
       */
      public String getParameter(String strName, BooleanHolder pbExist) {
              int it = 0;
              for(; it != _listParameter.size() && ((String)_listParameter.get(it).first).compareToIgnoreCase(strName) != 0; it++) ;

              // it equals the list size only when the loop ran off the end, which marks the name
              // as absent.
              if(pbExist != null) pbExist.b = (it != _listParameter.size());
              return (it != _listParameter.size()) ? (String)_listParameter.get(it).second : "";
      }

        // 디코딩시에 값을 보정하기 위해 호출된다.
        // 문자열 파라메터 값이 디코딩되는 단계이므로 디코딩되어야하는 부분을 처리하기 위해
        // 파생클래스에서 구현한다.
        // @returns 디코딩시 사용할 문자열
        // @param str 디코딩할 문자열
        // @null
        // @see encodeString
        protected String decodeString(String str) {
                // Identity hook. parseParameter runs every decoded name and ordinary value through
                // it, so an override changes both what is stored and what is compared against
                // path, domain and expires.
                return str;
        }

        // 인코딩시에 호출되어 값을 보정한다.
        // @returns 인코딩된 문자열
        // @param str 인코딩할 문자열
        // @null
        // @see decodeString
        protected String encodeString(String str) {
                // Identity hook applied by unparseParameter to each list name and value; path,
                // domain and the formatted expires date are written without passing through it.
                return str;
        }

        /**
         * Replaces the value of the first pair whose name matches case-insensitively, keeping that
         * pair's spelling and position; otherwise it appends a new pair at the end.
         */
        public void setParameter(String strName, String strValue) {
            int len = _listParameter.size();
            for(int i=0; i<len; ++i) {
                Pair pair = _listParameter.get(i);
                String name = (String)(pair.first);
                
                if(name.equalsIgnoreCase(strName)) {
                    pair.second = strValue;
                    return;
                }
            }
            _listParameter.add(new Pair(strName,strValue));
        }

        // 버퍼로부터 매개변수의 값을 분석하여 매개변수 리스트를 생성한다.
        // @protected - 파생클래스에서 수정 가능하다.
        // @returns 분석이 성공적으로 수행되었는지 여부
        // @parameters t 분석할 매개변수 필드의 값을 가진 Tokenizer
        // @null
        // @see unparseParameter
        protected boolean parseParameter(Part part, Tokenizer t) {
                // The grammar is name '=' value, repeated with ';' between items. S_BEGIN and
                // S_SEMICOLON expect a name atom, S_NAME expects '=', S_EQUAL expects a value
                // atom, and S_VALUE expects ';' or the end. Any other token returns false at once
                // and keeps the pairs already stored. An empty field, or one ending right after
                // ';', also returns false, because T_END is accepted only in S_VALUE.
                int state = S_BEGIN;
                ByteBuffer strToken = new ByteBuffer();
                String strName = null;

                try {
                          while(state != S_END) {
                                short token = t.getToken(strToken);

                                  if(state == S_VALUE) {
                                                if(token == Tokenizer.T_END) state = S_END;
                                                else if(token == Tokenizer.T_SEMICOLON) state = S_SEMICOLON;
                                                else return false;
                                  } else if(state != S_BEGIN && state != S_SEMICOLON) {
                                          if(state == S_NAME) {
                                                if(token != Tokenizer.T_EQUAL) return false;
                                                state = S_EQUAL;

                                                // Only the exact lowercase name "expires" takes this
                                                // path. Its value contains spaces and a comma that
                                                // getToken would reject, so it is read raw through
                                                // getDate up to the next ';', and the state jumps
                                                // straight to S_VALUE.
                                                if(strName.equals("expires")) {
                                                        _expires = t.getDate(strToken);
                                                        // A date that does not match the pattern sets
                                                        // _expires to null and fails the whole parse.
                                                        if(_expires == null) return false;
                                                        state = S_VALUE;
                                                }
                                          } else if(state == S_EQUAL) {
                                                if(token != Tokenizer.T_ATOM) return false;
                                                String strValue = decodeString(strToken.toString("UTF-8"));
                                                if(strName.equals("path")) {
                                                        // Among several path values the longest is kept:
                                                        // "/a" then "/a/b" leaves "/a/b", and "/a/b" then
                                                        // "/a" also leaves "/a/b". Domain simply takes the
                                                        // last value seen.
                                                        if(_path == null || _path.length() < strValue.length()) _path = strValue;
                                                } else if(strName.equals("domain")) {
                                                        _domain = strValue;
                                                } else {
                                                        // Other names are appended without checking for an
                                                        // existing pair, so a repeated name is stored twice
                                                        // and getParameter(String) returns the first one.
                                                        _listParameter.add(new Pair(strName, strValue));
                                                }

                                                state = S_VALUE;
                                          } else if(state == S_END) {
                                                  break;
                                          }
                                } else {
                                        // In S_BEGIN or S_SEMICOLON only an atom is accepted as a
                                        // name; T_END, '=' or a comma-triggered T_ERROR all fail.
                                        if(token != Tokenizer.T_ATOM) return false;
                                        strName = decodeString(strToken.toString("UTF8"));
                                        state = S_NAME;
                                }
                          }
                          // Reached only after T_END arrives in S_VALUE.
                          return true;
                   } catch(UnsupportedEncodingException e) {
                          return false;
                   }
        }
        // 리스트의 멤버변수를 분석하여 매개변수 필드의 값을 생성한다.
        // @protected - 파생클래스에서 수정 가능하다.
        // @returns 생성 여부, 매개변수가 없으면 false
        // @parameters strValue 분석하여 만들어낸 매개변수 필드의 값
        // @null
        // @see parseParameter
        protected boolean unparseParameter(Part part, ByteBuffer strValue) {
                try {
                    String name, value;
                    int cnt = _listParameter.size();
                    // With no ordinary parameters nothing is written and false is returned, even
                    // when path, domain or expires are set.
                    if(cnt == 0) return false;
                    {
                        Pair pair = _listParameter.get(0);
                        name = (String)pair.first;
                        value = (String)pair.second;
                    }
                    strValue.append(encodeString(name), "UTF8");
                          strValue.append((int)'=');
                          strValue.append(encodeString(value), "UTF8");
                    for(int it=1; it!=cnt; it++) {
                            // Option 32 keeps everything on one line with "; ", and without it
                            // each item starts a folded continuation line. For pairs (a,1),(b,2)
                            // and path "/x" this gives "a=1; b=2; path=/x" or
                            // "a=1;\r\n\tb=2;\r\n\tpath=/x".
                            if(part.isOption((short)32)) strValue.append("; ", "UTF8");
                            else strValue.append(";\r\n\t", "UTF8");
                            {
                                Pair pair = _listParameter.get(it);
                                name = (String)pair.first;
                                value = (String)pair.second;
                            }
                            strValue.append(encodeString(name), "UTF8");
                            strValue.append((int)'=');
                            strValue.append(encodeString(value), "UTF8");
                    }

                    // A null or empty path or domain is omitted. The special items follow the
                    // ordinary pairs in the order path, domain, expires.
                    if(_path != null && _path.length() > 0) {
                            if(part.isOption((short)32)) strValue.append("; ", "UTF8"); 
                            else strValue.append(";\r\n\t", "UTF8");
                            strValue.append("path=", "UTF8");
                            strValue.append(_path, "UTF8");
                    }
                    if(_domain != null && _domain.length() > 0) {
                            if(part.isOption((short)32)) strValue.append("; ", "UTF8");
                            else strValue.append(";\r\n\t", "UTF8");
                            strValue.append("domain=", "UTF8");
                            strValue.append(_domain, "UTF8");
                    }
                    if(_expires != null) {
                            // Same pattern and GMT zone that Tokenizer.getDate parses with.
                            SimpleDateFormat df = new SimpleDateFormat ("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
                            df.setTimeZone(TimeZone.getTimeZone("GMT"));
                            if(part.isOption((short)32)) strValue.append("; ", "UTF8");
                            else strValue.append(";\r\n\t", "UTF8");
                            strValue.append("expires=", "UTF8");
                            strValue.append(df.format(_expires), "UTF8");
                    }
                } catch(UnsupportedEncodingException e) { }
                // A charset exception stops writing midway but still reports success.
                return true;
        }

        // Path 매개변수를 구한다.
        // @null
        // @new
        // @returns Path정보
        // @see setPath
        public String getPath() { return _path; }
        // Path 매개변수를 바꾼다.
        // @null
        // @see getPath
        public void setPath(String path) { _path = path; }
        // Domain 매개변수를 구한다.
        // @null
        // @new
        // @returns Domain정보
        // @see setDomain
        public String getDomain() { return _domain; }
        // Domain 매개변수를 바꾼다.
        // @null
        // @see getDomain
        public void setDomain(String domain) { _domain = domain; }
        // Expires 매개변수를 구한다.
        // @null
        // @new
        // @returns Expires정보
        // @see setExpires
        public Date getExpires() { return _expires; }
        // Expires 매개변수를 바꾼다.
        // @null
        // @see getExpires
        public void setExpires(Date expires) { _expires = expires; }

        // @null
        // @see unparse
        public boolean parse(Part part, String strName, BooleanHolder bExist) {
                // Parses every raw field instance named strName in turn, from index 0 upward until
                // getRawField reports none, feeding all of them into this parser's state. bExist
                // becomes true once any instance exists. ret is the AND of all parseParameter
                // results, so one bad instance makes the result false while later instances are
                // still parsed.
                boolean ret = true;
                bExist.b = false;
              BooleanHolder bFound = new BooleanHolder(false);
              int idx = 0;
              while(true) {
                ByteBuffer strValue = part.getRawField(strName, idx, bFound);
                if(!bFound.b) break;
                        bExist.b = true;
                        Tokenizer t = new Tokenizer(strValue);
                        ret &= parseParameter(part, t);
                        idx++;
              }
                return ret;
        }
        // @null
        // @see parse
        public boolean unparse(Part part, ByteBuffer strValue) {
                return unparseParameter(part, strValue);
        }

        // 매개변수의 개수를 구한다.
        // @null
        // @new
        // @returns 매개변수의 개수
        // @see getParameterName
        public int getParameterCount() { return _listParameter.size(); }
        // 매개변수의 이름을 구한다.
        // @null
        // @returns 매개변수의 이름
        // @parameters index 매개변수위치
        // @see getParameterCount
        public String getParameterName(int index) { 
            // index goes straight to ArrayList.get, so a value outside 0 to getParameterCount()-1
            // throws IndexOutOfBoundsException.
            Pair pair = _listParameter.get(index);
            return (String)pair.first; 
        }
        // parameter값을 반환한다.
        // @null
        // @returns 매개변수의 값
        // @parameters index 매개변수위치
        // @see getParameterCount
        public String getParameter(int index) { 
            Pair pair = _listParameter.get(index);
            return (String)pair.second; 
        }

        // 쿠키 필드 값을 토큰으로 분리하는 내부 클래스
        private static class Tokenizer {
                /**
                 * Token kinds returned by getToken; T_ERROR marks a comma, which this grammar
                 * never accepts.
                 */
                public static final short T_ERROR = (short)-1;
                public static final short T_ATOM = (short)1;
                public static final short T_SEMICOLON = (short)2;
                public static final short T_EQUAL = (short)4;
                public static final short T_END = (short)5;
    
                private ByteBuffer _str = null;
                /**
                 * Read cursor into _str. getToken and getDate both advance it, so they share one
                 * position and must be called in the order the grammar needs.
                 */
                private int _it = 0;
    
                public Tokenizer(ByteBuffer str) {
                        _str = new ByteBuffer(str);
                }
                /**
                 * Skips spaces and tabs, then returns one token in strToken. '=', ';' and ',' are
                 * single-character tokens. An atom runs until a space, tab, '=', ';' or the end,
                 * and a ',' inside an atom yields T_ERROR. For "a=b", successive calls give T_ATOM
                 * "a", T_EQUAL "=", T_ATOM "b", then T_END.
                 */
                public short getToken(ByteBuffer strToken) {
                        strToken.setLength(0);
                        int len = _str.length();
                    char c;
    
                        for(; _it != _str.length() && CookieParser.isSpace((char)(_str.charAt(_it))); _it++) ;
                        if(_it == len) return T_END;
    
                        for(c = (char)(_str.charAt(_it)), strToken.append(c), _it++; ; ) {
                                switch(c) {
                                case ',':
                                        return T_ERROR;  
                                case '=': 
                                        return T_EQUAL;
                                case ';': 
                                        return T_SEMICOLON;
                                }
                                // The delimiter that ends an atom is not consumed, so the next
                                // call starts on it after skipping blanks.
                                if(_it != len) {
                                        c = (char)(_str.charAt(_it));
                                        if(CookieParser.isSpace(c)) return T_ATOM;
                                        switch(c) {
                                        case ';': return T_ATOM;
                                        case '=': return T_ATOM;
                                        case ',': return T_ERROR;
                                        }
                                        _it++;
                                        strToken.append(c);
                                        continue;
                                }
                                break;
                        }
                        return T_ATOM;
                }
                /**
                 * Reads everything after leading blanks up to, but not including, the next ';' or
                 * the end. It then parses that text with the pattern "EEE, dd-MMM-yyyy HH:mm:ss
                 * 'GMT'" in the GMT zone and returns null when the text does not match.
                 */
                public Date getDate(ByteBuffer strToken) {
                        strToken.setLength(0);
                        int len = _str.length();
                    char c;
                        for(; _it != _str.length() && CookieParser.isSpace((char)(_str.charAt(_it))); _it++) ;
                        for(; _it != len; ) {
                                c = (char)(_str.charAt(_it));
                                // 세미콜론은 다음 getToken에서 구분자로 읽도록 남겨둔다.
                                if(c == ';') break;
                            _it++;
                                strToken.append(c);
                        }

                        try { 
                                SimpleDateFormat df = new SimpleDateFormat ("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
                                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                                return df.parse(strToken.toString("UTF8"));
                          } catch(UnsupportedEncodingException e) {
                  } catch(ParseException e) {
                    return null;
                }
                          // Reached when the charset is rejected; the caller sees the same null as
                          // for a bad date.
                          return null;
                }
        }

        /**
         * Only space and tab count as blanks; CR and LF are treated as ordinary atom characters.
         */
        public static boolean isSpace(char c) {
            return (c == ' ' || c == '\t');
        }

        /**
         * Parser states for parseParameter; S_END ends the loop and is set only when T_END arrives
         * in S_VALUE.
         */
        private static final short S_BEGIN = (short)1;
        private static final short S_SEMICOLON = (short)2;
        private static final short S_NAME = (short)3;
        private static final short S_EQUAL = (short)4;
        private static final short S_VALUE = (short)5;
        private static final short S_END = (short)6;      

        /**
         * Special cookie attributes kept outside _listParameter; null means not set, and they
         * persist across parse calls.
         */
        private String _path = (String)null;
        private String _domain = (String)null;
        private Date _expires = (Date)null;
        /**
         * Ordinary name/value pairs as String pairs, in parse or insertion order; the constructor
         * creates the list empty.
         */
        private ArrayList<Pair> _listParameter;
}
