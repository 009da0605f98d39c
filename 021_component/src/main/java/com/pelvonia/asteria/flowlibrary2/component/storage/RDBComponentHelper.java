/*
 * Rewrites SQL text for execution: a name between dollar signs is replaced by that flow
 * parameter's text, and a name between question marks becomes a "?" placeholder whose name is
 * appended to sqlParams.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.BooleanHolder;

import java.util.List;

public class RDBComponentHelper {

	/**
	 * @param sqlParams out parameter.  list of variable name which if preparedStatement need
	 * @param useReplace out parameter. set to true when a flow parameter is substituted.
	 */
	public static String parseSQL(String sql, List sqlParams, Mapable flowParams, BooleanHolder useReplace) throws FlowException {
		StringBuilder ret;
		ret = new StringBuilder(sql.length());
		StringBuilder buf = ret;
		int len = sql.length();
		boolean bStart = false;
		char startChar = 0;
		// Inside a dollar name a "?" is part of the name, and inside a question-mark name a "$"
		// is, while a doubled "$$" or "??" adds one literal character. For example, "A=?id? AND
		// B='$n$'" with n = x gives "A=? AND B='x'", adds "id" to sqlParams and sets useReplace.b.
		for (int idx = 0; idx < len; idx++) {
			char ch = sql.charAt(idx);
			switch (ch) {
			case '$':
				if ((idx + 1 < len) && (sql.charAt(idx + 1) == '$')) {
					buf.append(ch);
					idx++;
				} else if (bStart) {
					if (startChar == '?') {
						buf.append(ch);
					} else {
						String key = buf.toString();
						Value v = flowParams.getValue(key);
						// An unknown parameter name fails with message "2" of RDB(Get).
						if (v == null) {
							String msg = FlowEngine
									.getComponentManager().getMessage(
											"RDB(Get)", "2");
							throw new ComponentException(msg);
						}
						buf = ret;
						buf.append(v.strValue());
						bStart = false;
						startChar = 0;
						// useReplace is only ever set to true here and never reset, so the caller
						// must initialise it.
						useReplace.b = true;
					}
				} else {
					buf = new StringBuilder();
					bStart = true;
					startChar = '$';
				}
				break;
			case '?':
				if ((idx + 1 < len) && (sql.charAt(idx + 1) == '?')) {
					buf.append(ch);
					idx++;
				} else if (bStart) {
					if (startChar == '$') {
						buf.append(ch);
					} else {
						sqlParams.add(buf.toString());
						buf = ret;
						buf.append(ch);
						bStart = false;
						startChar = 0;
					}
				} else {
					buf = new StringBuilder();
					bStart = true;
					startChar = '?';
				}
				break;
			default:
				buf.append(ch);
			}
		}
		// An unclosed name at the end of the text fails with message "1".
		if (bStart) {
			String msg = FlowEngine.getComponentManager().getMessage(
					"RDB(Get)", "1");
			throw new ComponentException(msg);
		}
		return ret.toString();
	}

}
