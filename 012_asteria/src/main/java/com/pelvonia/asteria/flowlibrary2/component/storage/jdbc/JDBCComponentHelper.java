/*
 * Rewrites SQL text in a single pass by copying characters to the output. $name$ is replaced by
 * the string value of the flow parameter named name, and useReplace.b is set. ?name? becomes one ?
 * and name is appended to sqlParams in order. A doubled $$ or ?? yields one literal character, and
 * inside a marker the other marker character is literal. An unknown $ name throws
 * PARAMETER_MISMATCH, and a marker left open at the end throws PARAMETER_NOT_CLOSED.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.jdbc;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.BooleanHolder;

import java.util.List;

public class JDBCComponentHelper {

	public static final String PARAMETER_NOT_CLOSED = "901";
	public static final String PARAMETER_MISMATCH   = "902";
	
	/**
	 * For example, "a=?id? and b='$x$'" with x=5 returns "a=? and b='5'", and sqlParams receives
	 * "id".
	 */
	public static String parseSQL(Component component, String sql, List sqlParams, Mapable flowParams, BooleanHolder useReplace) throws FlowException {
		StringBuilder ret = new StringBuilder(sql.length());
		StringBuilder buf = ret; 
		String key;
		boolean bStart = false;
		// " $ "   : 컨버전스 사용하는 케이스 
		// " ? "   : Parameter Binding 사용하는 케이스
		char startChar = '\0';
		int len = sql.length(); 
		int idx = 0;
		while (idx < len) {
			char c = sql.charAt(idx);
			switch (c) {
				case '$' :
					if (idx + 1 < len && sql.charAt(idx + 1) == '$') {
						buf.append(c);
						idx++;
					} else if (bStart) {
						if (startChar == '?') {
							buf.append(c);
						} else { 
							key = buf.toString();
							Value v = flowParams.getValue(key);
							if (v == null) {
								throw new ComponentExceptionByMessageCode(component, PARAMETER_MISMATCH);
							}
							// Writing returns to the output buffer, because buf held only the
							// parameter name while the marker was open.
							buf = ret;
							buf.append(v.strValue());
							bStart = false;
							startChar = '\0';
							useReplace.b = true;
						}
					} else {
						buf = new StringBuilder();
						bStart = true;
						startChar = '$';
					}
					break;
				case '?' :
					if (idx + 1 < len && sql.charAt(idx + 1) == '?') {
						buf.append(c);
						idx++;
					} else if (bStart) {
						if (startChar == '$') {
							buf.append(c);
						} else {
							sqlParams.add(buf.toString());
							buf = ret;
							buf.append(c);
							bStart = false;
							startChar = '\0';
						}
					} else {
						buf = new StringBuilder();
						bStart = true;
						startChar = '?';					
					}
					break;
				default :
					buf.append(c);
			}
			idx++;
		}
		if (bStart) {
			throw new ComponentExceptionByMessageCode(component, PARAMETER_NOT_CLOSED);
		}
		return ret.toString();
	}
}
