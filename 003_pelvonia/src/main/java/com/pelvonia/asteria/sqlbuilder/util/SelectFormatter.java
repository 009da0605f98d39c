/*
 * Reformats a SELECT statement by finding the first FROM, WHERE, GROUP BY and ORDER BY and copying
 * each section in turn with line breaks added. Commas in the select list, GROUP BY and ORDER BY
 * start a new indented line, and in the WHERE part each AND or OR starts one. Keywords are found
 * by plain, case-sensitive text search.
 */
package com.pelvonia.asteria.sqlbuilder.util;

/**
 * SELECT문 포매터.
 */
public class SelectFormatter {

	/**
	 * 문자열이 공백 문자만으로 이루어졌는지 조사한다.
	 */
	private static boolean isSpace(String s){
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			if("\r\n\t ".indexOf(c) == -1){
				return false;
			}
		}
		return true;
	}

	/**
	 * 지정 위치 앞에서 찾은 키워드의 위치를 돌려준다. 없으면 -1.
	 */
	private static int indexBefore(String s, String k, int from, int end){
		// Only the first occurrence at or after from counts; a first match at 35 with end 30
		// yields -1.
		int i = s.indexOf(k, from);
		return i != -1 && i < end ? i : -1;
	}

	/**
	 * 포매팅을 수행한다.
	 */
	public String format(String sql) {
		/* SELECT문의 구성 부분을 찾는다. */
		int fromIndex = sql.indexOf("FROM ");
		int whereIndex = sql.indexOf("WHERE ");
		int groupByIndex = sql.indexOf("GROUP BY");
		int orderByIndex = sql.indexOf("ORDER BY");
		
		/* 첫부분을 분석한다. */
		int loopEndIndex = sql.length();
		// The first section ends at WHERE if present, otherwise at GROUP BY, otherwise at ORDER
		// BY, otherwise at the end of the string.
		if(whereIndex != -1) {
			loopEndIndex = whereIndex;
		}else if(groupByIndex != -1) {
			loopEndIndex = groupByIndex;
		}else if(orderByIndex != -1) {
			loopEndIndex = orderByIndex;
		}

		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < loopEndIndex; i++){
			/* FROM을 들여쓴다. */
			if(i == fromIndex){
				// The break goes before the F, so for "SELECT a FROM t" the output is "SELECT a ",
				// a newline and two spaces, then "FROM t".
				buf.append("\n  ");
			}

			/* 편집 */
			char c = sql.charAt(i);
			buf.append(c);
			
			/* 콤마 뒤에서 개행하고 이어지는 공백은 건너뛴다. */
			if(c == ','){
				buf.append("\n       ");
				// Moves i over the whitespace after the comma, so the outer loop's increment lands
				// on the next visible character.
				for(;i+1 < loopEndIndex; i++){
					char c2 = sql.charAt(i + 1);
					if(c2 != ' ' && c2 != '\t' && c2 != '\r' && c2 != '\n'){
						break;
					}
				}
			}
		}
		
		/* WHERE부 처리 */
		if(whereIndex != -1) {
			buf.append("\n ");
			
			/* AND, OR를 처리하다. */
			int cur = whereIndex;
			// The WHERE part ends at GROUP BY if present, else at ORDER BY, else at the end of the
			// string.
			loopEndIndex = groupByIndex == -1 ? 
				orderByIndex == -1 ? sql.length() : orderByIndex : groupByIndex;
			int orIndex = indexBefore(sql, " OR ", cur, loopEndIndex);
			int andIndex = indexBefore(sql, " AND ", cur, loopEndIndex);
			while(orIndex != -1 || andIndex != -1) {
				/* 처리할 부분을 찾는다. */
				int n;
				if(orIndex == -1) {
					n = andIndex;
				}else if(andIndex == -1) {
					n = orIndex;				
				}else {
					// Whichever connective comes first is handled next, so mixed AND and OR keep
					// their order.
					n = Math.min(andIndex, orIndex);
				}
				
				/* 전재한다. */
				buf.append(sql.substring(cur, n));

				/* 개행 후 이동한다. */
				if(n == orIndex) {
					buf.append("\n    OR ");
					// n is the leading space of the match, so n+3 and n+4 put cur on the space
					// after OR or AND.
					cur = n + 3;
				}else {
					buf.append("\n   AND ");
					cur = n + 4;
				}

				orIndex = indexBefore(sql, " OR ", cur, loopEndIndex);
				andIndex = indexBefore(sql, " AND ", cur, loopEndIndex);
			}

			buf.append(sql.substring(cur, loopEndIndex));
		}

		if(groupByIndex != -1) {
			buf.append("\n ");
			// GROUP BY runs up to ORDER BY when one follows, otherwise to the end of the string.
			loopEndIndex = orderByIndex == -1 ? sql.length() : orderByIndex;

			/* GROUP BY부를 전재한다. */			
			for(int cur = groupByIndex; cur < loopEndIndex; cur++){
				char c = sql.charAt(cur);
				buf.append(c);
			
				/* 콤마 뒤에서 개행하고 이어지는 공백은 건너뛴다. */
				if(c == ','){
					buf.append("\n          ");
					for(;cur+1 < loopEndIndex; cur++){
						char c2 = sql.charAt(cur + 1);
						if(c2 != ' ' && c2 != '\t' && c2 != '\r' && c2 != '\n'){
							break;
						}
					}
				}
			}
		}
		
		if(orderByIndex != -1) {
			buf.append("\n ");
			loopEndIndex = sql.length();

			/* ORDER BY부를 전재한다. */			
			for(int cur = orderByIndex; cur < loopEndIndex; cur++){
				char c = sql.charAt(cur);
				buf.append(c);
			
				/* 콤마 뒤에서 개행하고 이어지는 공백은 건너뛴다. */
				if(c == ','){
					buf.append("\n          ");
					for(;cur+1 < loopEndIndex; cur++){
						char c2 = sql.charAt(cur + 1);
						if(c2 != ' ' && c2 != '\t' && c2 != '\r' && c2 != '\n'){
							break;
						}
					}
				}
			}
		}
		
		return buf.toString();
	}
}
