/*
 * Finds and rewrites references to one external variable inside expression text. A reference is
 * "$exvar." or "${exvar." followed by a group and a variable, and each is written either as a bare
 * name or in get("...") form. isMatch only reports whether such a reference exists. replace copies
 * the text and swaps the group and variable names in every matching reference. Both walk the
 * string once from left to right, and appendGroupName and appendVarName choose which form each
 * rewritten part takes.
 */
package com.pelvonia.asteria.flowengine2.search;

import com.pelvonia.asteria.util.text.StringFilter;

public class ExvarFilter implements StringFilter
{
    private String _group, _varname;
    
    public ExvarFilter(String group, String varname)
    {
        _group = group;
        _varname = varname;
    }
    
    public boolean isMatch(String str)
    {
        return isMatch(str, _group, _varname);
    }
    
    /**
     * Scans for each '$' and tries to read a reference after it; on a mismatch it resumes scanning
     * from the current index rather than failing. With a brace the variable must be followed
     * directly by '}'; without one, a match of the variable text is enough.
     */
    public static boolean isMatch(String str, String groupName, String varName)
    {
        int len = str.length();
        int idx = 0;
        
        while (idx < len) {
            char c = str.charAt(idx);
            if (c != '$') { ++idx; continue; }
            if (++idx >= len) break;
            boolean bEmp = false;
            if (str.charAt(idx) == '{') {
                bEmp = true;
                if (++idx >= len) return false;
            }
            if (str.indexOf("exvar.", idx) != idx) continue;
            idx += 6;
            if (idx >= len) break;
            
            if (str.indexOf(groupName+".", idx) == idx) {
                idx += groupName.length() + 1;
            } else if (str.indexOf("get(\""+groupName+"\").", idx) == idx) {
                // Skips the get("...") wrapper: five characters before the name and three after,
                // so group db written as get("db"). advances 2 + 8 = 10.
                idx += groupName.length() + 8;
            } else {
                continue;
            }
            if (idx >= len) break;
            
            if (str.indexOf(varName, idx) == idx) {
                idx += varName.length();
            } else if (str.indexOf("get(\""+varName+"\")", idx) == idx) {
                // Five characters of get(" plus two of ") make the 7 added to the name length.
                idx += varName.length()+7;
            } else {
                continue;
            }
            if (bEmp == false) {
                return true;
            }
            if (idx >= len) return false;
            if (str.charAt(idx) == '}') {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Builds the result in buf, copying every character that is not part of a matching reference.
     * When convertGet is set, a new group or variable name that VariableFilter rejects as a
     * reference name is written in get("...") form, and a group already in get form keeps it.
     * Example: ${exvar.db.user} with db/user renamed to db2/name and convertGet false gives
     * ${exvar.db2.name}.
     */
    public static String replace(String str, String groupName, String varName, String newGroupName, String newVarName, boolean convertGet)
    {
        boolean convertGroup = convertGet && !VariableFilter.isValidReferenceName(newGroupName);
        boolean convertVar = convertGet && !VariableFilter.isValidReferenceName(newVarName);
        StringBuilder buf = new StringBuilder();
        int len = str.length();
        int idx = 0;
        
        while (idx < len) {
            char c = str.charAt(idx);
            if (c != '$') { buf.append(c); ++idx; continue; }
            buf.append(c);
            if (++idx >= len) break;
            boolean bEmp = false;
            if (str.charAt(idx) == '{') {
                buf.append('{');
                bEmp = true;
                if (++idx >= len) break;
            }
            if (str.indexOf("exvar.", idx) != idx) continue;
            idx += 6;
            buf.append("exvar.");
            if (idx >= len) break;
            
            boolean bGroupGet = convertGroup;
            if (str.indexOf(groupName+".", idx) == idx) {
                idx += groupName.length() + 1;
            } else if (str.indexOf("get(\""+groupName+"\").", idx) == idx) {
                idx += groupName.length() + 8;
                bGroupGet = true;
            } else {
                // "exvar." is already in buf, so the outer loop copies the unmatched group text
                // one character at a time.
                continue;
            }
            if (idx >= len) {
                appendGroupName(buf, groupName, bGroupGet); 
                break;
            }
            
            if (bEmp) {
                if (str.indexOf(varName+"}", idx) == idx) {
                    idx += varName.length() + 1;
                    appendGroupName(buf, newGroupName, bGroupGet);
                    appendVarName(buf, newVarName, convertVar);
                    buf.append('}');
                    continue;
                }
                if (str.indexOf("get(\""+varName+"\")}", idx) == idx) {
                    idx += varName.length() + 8;
                    appendGroupName(buf, newGroupName, bGroupGet);
                    // A variable read through get("...") is written back in get form whatever
                    // convertVar says.
                    appendVarName(buf, newVarName, true);
                    buf.append("}");
                    continue;
                }
                // The variable did not match, so the old group name is written back in its
                // original form and the rest of the text is copied by the outer loop.
                appendGroupName(buf, groupName, bGroupGet);
            } else {
                // The next character must not extend the name into a longer valid reference, so
                // with variable a the text $exvar.g.ab is left as it is.
                if (str.indexOf(varName, idx) == idx && (idx + varName.length() >= len
                        || !VariableFilter.isValidReferenceName(varName + str.charAt(idx + varName.length())))) {
                    idx += varName.length();
                    appendGroupName(buf, newGroupName, bGroupGet);
                    appendVarName(buf, newVarName, convertVar);
                    continue;
                }
                if (str.indexOf("get(\""+varName+"\")", idx) == idx) {
                    idx += varName.length() + 7;
                    appendGroupName(buf, newGroupName, bGroupGet);
                    appendVarName(buf, newVarName, true);
                    continue;
                }
                appendGroupName(buf, groupName, bGroupGet);
            }
        }
        return buf.toString();
    }
    
    private static void appendGroupName(StringBuilder buf, String groupName, boolean bGroupGet)
    {
        if (bGroupGet) {
            buf.append("get(\"").append(groupName).append("\").");
        } else {
            buf.append(groupName).append('.');
        }
    }
    
    private static void appendVarName(StringBuilder buf, String varName, boolean bVarGet)
    {
        if (bVarGet) {
            buf.append("get(\"").append(varName).append("\")");
        } else {
            buf.append(varName);
        }
    }
}
