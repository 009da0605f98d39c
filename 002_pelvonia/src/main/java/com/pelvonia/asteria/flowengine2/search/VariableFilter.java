/*
 * Recognises and rewrites references to a variable written as $prefix.name, ${prefix.name},
 * $prefix.get("name") or ${prefix.get("name")}. isMatch walks the text from each '$' and returns
 * true at the first complete reference. replace copies the text, renaming matching references and
 * switching to the get("...") form when asked and the new name is not a plain identifier. The
 * instance only binds a prefix and name to the StringFilter interface.
 */
package com.pelvonia.asteria.flowengine2.search;

import com.pelvonia.asteria.util.text.StringFilter;

/**
 *
 * <p>Title: VariableFilter</p>
 *
  */
public class VariableFilter implements StringFilter {

    private String _prefix;
    private String _varname;

    /**
     * コンストラクタ
     * @param prefix 接頭辞
     * @param varname 変数名
     */
    public VariableFilter(String prefix, String varname) {
        _prefix = prefix;
        _varname = varname;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isMatch(String text) {
        return isMatch(text, _prefix, _varname);
    }

    /**
     * マッチング
     * @param text 対象テキスト
     * @param prefix 接頭辞
     * @param varName 変数名
     * @return マッチングしたらtrue
     */
    public static boolean isMatch(String text, String prefix, String varName) {
        // Trace for "${ev.count}" with prefix "ev" and name "count": '$' at 0 and '{' at 1 set
        // bEmp, "ev." matches at 2 and "count" at 5, then '}' at 10 returns true. Without braces,
        // finding the name is enough, whatever follows it. A trailing '$' ends the scan with
        // false, and a trailing "${" returns false at once.
        boolean bEmp;
        int len=text.length();
        int idx=0;
        while (idx<len) {
            char c=text.charAt(idx);
            if (c=='$') {
                if (++idx>=len) break;
                bEmp=false;
                if (text.charAt(idx)=='{') {
                    bEmp=true;
                    if (++idx>=len) return false; //マッチング失敗
                }

                // When the prefix does not follow, idx already points past the '$' or '{', so
                // scanning resumes from there.
                if (text.indexOf(prefix+".",idx)==idx) {
                    idx+=(prefix.length()+1);
                    if (idx>=len) break;

                    if (text.indexOf(varName,idx)==idx) {
                        idx+=varName.length();
                    } else if (text.indexOf("get(\""+varName+"\")",idx)==idx) {
                        // Seven covers the get(" and ") around the name.
                        idx+=(varName.length()+7);
                    } else {
                        // Neither form of the name follows the prefix, so scanning continues after
                        // "prefix.".
                        continue;
                    }

                    if (!bEmp) {
                        return true;
                    } else {
                        if (idx>=len) return false;
                        if (text.charAt(idx)=='}') {
                            return true;
                        }
                    }
                }

            } else {
                idx++;
            }
        }

        return false;
    }

    /**
     * 外部変数名の置換を行う
     *
     * @param text 対象文字列
     * @param prefix 接頭辞
     * @param varName 変数名
     * @param newVarName 新変数名
     * @return 置換後の文字列
     * @param convertGet 変数のプレフィックス（get(""))の変換を行う
     */
    public static String replace(String text, String prefix, String varName, String newVarName, boolean convertGet) {
        boolean bEmp;
        // The get("...") form is forced only when convertGet is set and the new name fails
        // isValidReferenceName, as "1st" does by starting with a digit.
        boolean convertVar = convertGet && !isValidReferenceName(newVarName);

        StringBuilder buf=new StringBuilder();
        int len=text.length();
        int idx=0;
        while (idx<len) {
            char c=text.charAt(idx);
            if (c=='$') {
                buf.append(c);
                if (++idx>=len) break;
                bEmp=false;
                if (text.charAt(idx)=='{') {
                    buf.append('{');
                    bEmp=true;
                    if (++idx>=len) break;
                }

                // The '$', '{', prefix and dot are copied as they are consumed, so a reference
                // that does not match passes through unchanged, with its remaining characters
                // copied by the plain branch.
                if (text.indexOf(prefix+".",idx)==idx) {
                    buf.append(prefix).append('.');
                    idx+=(prefix.length()+1);
                    if (idx>=len) break;
                    if (bEmp) {
                        // Braced references need '}' right after the name. With new name "total",
                        // "${ev.count}" becomes "${ev.total}"; with new name "1st" and convertGet
                        // set, it becomes ${ev.get("1st")}. Eight covers get(" plus ")}.
                        if (text.indexOf(varName+"}",idx)==idx) {
                            idx+=(varName.length()+1);
                            if (convertVar) {
                                buf.append("get(\"").append(newVarName).append("\")}");
                            } else {
                                buf.append(newVarName).append('}');
                            }
                        } else if (text.indexOf("get(\""+varName+"\")}",idx)==idx) {
                            idx+=(varName.length()+8);
                            buf.append("get(\"").append(newVarName).append("\")}");
                        }
                    } else {
                        // An unbraced name must end at the end of the text or at a character that
                        // cannot continue a name, so "$ev.count2" is left alone when renaming
                        // "count". An existing get("...") reference keeps the get form whatever
                        // the new name.
                        if (text.indexOf(varName,idx)==idx
                                && (idx+varName.length()>=len || !isValidChar(text.charAt(idx+varName.length())))) {
                            idx+=varName.length();
                            if (convertVar) {
                                buf.append("get(\"").append(newVarName).append("\")");
                            } else {
                                buf.append(newVarName);
                            }
                        } else if (text.indexOf("get(\""+varName+"\")",idx)==idx) {
                            idx+=(varName.length()+7);
                            buf.append("get(\"").append(newVarName).append("\")");
                        }
                    }
                }

            } else {
                buf.append(c);
                idx++;
            }
        }

        return buf.toString();
    }
    
    /**
     * 有効な参照変数名かどうか
     * @param text 対象テキスト
     * @return 有効な場合trueを返す
     */
    public static boolean isValidReferenceName(String text) {
        // Null or empty text is rejected; otherwise the first character must be an ASCII letter
        // and each later one an ASCII letter, digit, '-' or '_'.
        if (text==null || text.length()==0) {
            return false;
        }
        
        char c=text.charAt(0);
        if (!isAlpha(c)) {
            return false;
        }

        for (int i=1; i<text.length(); i++) {
            c=text.charAt(i);
            if (!isValidChar(c)) {
                return false;
            }
        }
        
        return true;
    }    

    private static boolean isAlpha(char c) {
        return ((c>='a' && c<='z') ||
                (c>='A' && c<='Z'));
    }

    /**
     * Characters allowed after the first; replace also uses them to find where an unbraced name
     * ends.
     */
    private static boolean isValidChar(char c) {
        return (isAlpha(c) ||
                (c>='0' && c<='9') ||
                c=='-' || c=='_');
    }

}
