package com.pelvonia.asteria.mc.webapi.servlet;

/**
 * API 호출 정보를 파싱한 객체 클래스
 *
 *
 * @see com.pelvonia.asteria.mc.webapi.servlet.RequestInfo
 */
public class ApiRequestInfo extends RequestInfo {
    /**
     * ApiRequestInfo 기본 생성자
     *
     * @param className 클라이언트에서 요청한 클래스 정보
     * @param method  클라이언트에서 요청한 메소드 정보
     * @see   RequestInfo#RequestInfo(java.lang.String, java.lang.String)
     */
    public ApiRequestInfo(String className, String method) {
        super(className, method);
    }

    /**
     * ApiRequestInfo 기본 생성자
     *
     * @param className 클라이언트에서 요청한 클래스 정보
     * @param method  클라이언트에서 요청한 메소드 정보
     * @param format 클라이언트에서 요청한 전문 형식
     * @see RequestInfo#RequestInfo(java.lang.String, java.lang.String, java.lang.String)
     */
    public ApiRequestInfo(String className, String method, String format) {
        super(className, method, format);
    }

    /**
     * Return Controller class suffix. RestAPI Controller class has 'Controller' suffix.
     * @return Controller 서픽스 문자열
     */
    @Override
    protected String getModelSuffix() {
        // The class-name suffix for API controllers. Changing it changes which classes requests
        // resolve to.
        return "Controller";
    }
}
