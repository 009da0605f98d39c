package com.pelvonia.asteria.log.parser;

import com.pelvonia.asteria.log.analyze.AnalyzeRequest;
import com.pelvonia.asteria.log.analyze.AnalyzeResult;

import java.io.IOException;

public interface LogItemProvider {
	
	/**
	 * Subdirectory for application logs. For this kind, listing reads the directory instead of
	 * matching file names.
	 */
	public static String APPLICATION_LOGDIR = "application";
	
	/**
	 * 로그에 대한 고유 이름
	 */
	String getFileName();

	/**
	 * 로그내에서 데이터 검색
	 * @param request 검색 요청 정보
	 * @return 검색된 결과 또는 null(검색 데이터 없음)
	 * @throws IOException
	 */
	SearchResult search(SearchRequest request) throws IOException;
	
	/**
	 * 로그에 할당된 자원을 해제한다.
	 */
	void close() throws IOException;
	
	/**
	 * 로그에 대한 전체 통계 처리.
	 * @param request 통계처리를 위한 요청 정보
	 * @return 통계된 정보.
	 * @throws IOException
	 */
	AnalyzeResult analyze(AnalyzeRequest request) throws IOException;
}
