package com.pelvonia.asteria.flowservice.rest.servlet;

import java.io.File;

public interface TemplateHandler {
	/**
	 * 요청정보와 설정되어있는 파라메터 정보, 템플릿 명을 이용해서 템플릿을 만든다.
	 * 
	 * @param context
	 *            요청정보, 파라메터 정보
	 * @param templateDir
	 * @param templateName
	 * 
	 * @throws Exception
	 *             템플릿 엔진에서 발생한 예외
	 * 
	 * @return 만들어진 템플릿 문서
	 */
	String merge(ContentsContext context, File templateDir, String templateName)
			throws Exception;

	/**
	 * Returns the directory that the template name given to merge is resolved against.
	 */
	File getTemplateDir(ContentsContext context);
}
