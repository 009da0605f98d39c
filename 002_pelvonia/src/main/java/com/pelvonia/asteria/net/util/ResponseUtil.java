/*
 * Applies an HttpProcess's default headers to a servlet response, choosing a merge path or a
 * per-header path by the response's concrete type.
 */
package com.pelvonia.asteria.net.util;

import com.pelvonia.asteria.net.http.HttpHeader;
import com.pelvonia.asteria.net.http.HttpProcess;
import com.pelvonia.asteria.net.http.HttpResponse;

import javax.servlet.http.HttpServletResponse;

/**
 * 응답 헤더 정보를 설정하는 기능을 제공하는 유틸리티 클래스이다.
 */

public class ResponseUtil {
	
	private ResponseUtil() {
	}
	
	public static void setDefaultHeaders(HttpServletResponse hsResponse, HttpProcess hprocess) {
		if (hprocess == null)
			return;
		if (hsResponse instanceof HttpResponse) {
			HttpResponse hres = (HttpResponse)hsResponse;
			// Replaces the whole header set at once, so headers already on the response pass
			// through getCombinedHeaders first.
			hres.setHeaders(hprocess.getCombinedHeaders(hres.getHeaders()));
		}
		else {
			for(HttpHeader header : hprocess.getDefaultSetHeaders())
				hsResponse.setHeader(header.getName(), header.getStringValue());
		}
	}
}
