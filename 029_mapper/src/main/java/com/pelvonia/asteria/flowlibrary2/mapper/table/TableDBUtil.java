package com.pelvonia.asteria.flowlibrary2.mapper.table;

import com.pelvonia.asteria.util.rdb.SelectTokenizer;

import java.util.List;

/**
 * TableDB 패키지 유틸리티 클래스
 */
public class TableDBUtil {
	/**
	 * SQL문에서 SELECT 필드 목록 추출
	 * @param sql SQL문
	 * @param sqlFieldList 컬럼 목록 배열
	 * @return sqlFieldList
	 */
	public static List getSelectFieldList(String sql, List sqlFieldList) {
		// Appends fields in order to the caller's list without clearing it, and returns that same
		// list.
		SelectTokenizer st = new SelectTokenizer(sql);
		while (st.hasNext()) {
			sqlFieldList.add(st.next());
		}
		
		return sqlFieldList;
	}
}
