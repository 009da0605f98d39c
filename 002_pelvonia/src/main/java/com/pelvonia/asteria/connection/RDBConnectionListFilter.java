package com.pelvonia.asteria.connection;

import java.util.Arrays;

/**
 * RDBConnection관련 클래스로 warp_metrics는 접속객체 목록에서 제외하고 표시한다. 
 */
public class RDBConnectionListFilter {

	/**
	 * warp_metrics 접속객체명은 제외하고 기타 목록만 반환한다.
	 * 단 사용자가 직접 설정한 접속객체명은 보여준다.
	 *
	 * @param source 전체 접속객체 정보목록 
	 * @return warp_metrics는 제외된 접속객체 정보목록
	 */
	public static ConnectionEntry[] filterOutFromArray(ConnectionEntry[] source) {
		// Removes only entries named exactly warp_metrics, case-sensitive, and only when they are
		// not user defined. Entries with a null name are kept.
		return Arrays.stream(source).filter(entry -> !("warp_metrics".equals(entry.getName()))
				  								|| entry.isUserDefined()).toArray(ConnectionEntry[]::new);
	}
}
