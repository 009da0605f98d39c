/*
 * Holds the method names and parameter keys shared by RestSender, which puts them in plugin
 * requests, and OpenApiUtil, which looks them up in the returned XML.
 */
package com.pelvonia.asteria.flowlibrary2.component.network.restplugin;

/**
    REST 컴포넌트 플러그인 상수 클래스
 */
public class RestPluginConstants {

	// 플러그인 메소드 명
    public static final String METHOD_TEST = "executeTest";
    /**
     * Each method name here equals the name of a public method of RestReceiver.
     */
    public static final String METHOD_OPEN_API_GET_OPTIONS = "getOpenApiOptions";
	public static final String METHOD_OPEN_API_GET_SCHEMAS = "getOpenApiSchemas";

    
    // 플러그인 파라미터
	public static final String PARAM_FILENAME = "filename";
	/**
	 * Sent as a boolean by getOpenApiSchemas, not as a string.
	 */
	public static final String PARAM_SEPARATE_MULTIPART_FILES = "separateMultipartFiles";
	
	// OpenAPI 옵션 파라미터
	public static final String PARAM_SERVERLIST = "servers";
	public static final String PARAM_SERVER = "server";
	public static final String PARAM_PATHLIST = "paths";
	/**
	 * Attribute whose value getOptionsMap uses as the map key when isAttr is true.
	 */
	public static final String ATTR_VALUE = "value";

	// #Request
	// - 전송 body타입에 따른 Body스키마
	public static final String PARAM_BODYSCHEMA= "requestBody";
	// - url param
	public static final String PARAM_URLPARAM = "urlParam";
	// - 요청 헤더
	public static final String PARAM_REQHEADER = "requestHeader";
	// - request 쿠키
	public static final String PARAM_COOKIES = "cookies";
	
	// #Response
	public static final String PARAM_FIELD = "field";
	public static final String ATTR_FIELD_NAME = "name";
	public static final String ATTR_FIELD_TYPE = "type";

	// - 응답 body타입에 따른 응답스키마
	public static final String PARAM_RESSCHEMA = "response";
	// - response 헤더
	public static final String PARAM_RESPHEADER = "responseHeader";

	// ffd정보
	public static final String PARAM_STREAM_TYPE = "streamType";
	/**
	 * getStreamDefinition imports this file only if a streamType element came before it among the
	 * same children; deleteFFTFiles finds it under requestBody and response with XPath such as
	 * root/requestBody/streamDefFile/text().
	 */
	public static final String PARAM_STREAMDEF_FILE = "streamDefFile";
	
	public static final String PARAM_MULTIPART_FILES = "multipartFiles";
	
	public static final String PARAM_PATH = "path";
	public static final String PARAM_HTTPMETHOD = "httpMethod";
	public static final String PARAM_BODY_CONTENT_TYPE = "bodyContentType";
	public static final String PARAM_RES_CONTENT_TYPE = "resContentType";
}
