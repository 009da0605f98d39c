package com.pelvonia.asteria.flowlibrary2.component.webservice;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.ExtendedCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.webservice.client.Service;

/**
 * SOAP Invoker 인터페이스를 정의한다.
 */
abstract class Invoker {
	
	/**
	 * Indexes of the OutputType choices. Values below IDX_RESPONSE_MIME are request outputs, and
	 * InvokerFactory puts the service in no-op mode for those.
	 */
	public static final int IDX_REQUEST_MIME = 0;
    public static final int IDX_REQUEST_ENVELOPE = 1;
	public static final int IDX_RESPONSE_MIME = 2;
    public static final int IDX_RESPONSE_ENVELOPE = 3;
	public static final int IDX_RESPONSE_TYPE = 4;
	public static final int IDX_EXECUTE_CALL = 2;
    
    public static enum CookieScope {
        NONE,
        REQUEST,
        SESSION
    }
    
	protected Service _service;
	protected OperationInfo _info;
    private ExtendedCategoryProperty _requestHeaders;
    private ExtendedCategoryProperty _responseHeaders;
	private String _endpoint;
    /**
     * Stays NONE until a scope is set.
     */
    private CookieScope _cookieScope = CookieScope.NONE;

	protected Invoker(Service service, OperationInfo info) {
		_service = service;
		_info = info;
	}
	
    /**
     * 요청의 HTTP 헤더 속성 설정
     */
    public void setRequestHeaders(ExtendedCategoryProperty prop) {
        _requestHeaders = prop;
    }

    /**
     * 요청의 HTTP 헤더 속성 리턴
     */
    public ExtendedCategoryProperty getRequestHeaders() {
        return _requestHeaders;
    }

    /**
     * 응답의 HTTP 헤더 속성 설정
     */
    public void setResponseHeaders(ExtendedCategoryProperty prop) {
        _responseHeaders = prop;
    }

    /**
     * 응답의 HTTP 헤더 속성 리턴
     */
    public ExtendedCategoryProperty getResponseHeaders() {
        return _responseHeaders;
    }

    /**
     * 엔드포인트 정보를 설정한다.
     */
    public void setEndpoint(String endpoint) {
    	_endpoint = endpoint;
    }
    
    /**
     * 엔드포인트 정보를 리턴한다.
     */
    public String getEndpoint() {
    	return _endpoint;
    }
    
    /**
     * Cookie Scope 정보를 설정한다.
     */
    public void setCookieScope(CookieScope cookieScope) {
        _cookieScope = cookieScope;
    }
    
    /**
     * Cookie Scope 정보를 리턴한다.
     */
    public CookieScope getCookieScope() {
        return _cookieScope;
    }
    
	/**
	 * web service component에서 output으로 지정된 stream 타입에 따라 WSDL의 binding type과 일치하는지 여부를 체크한다.
	 */
	public void check(StreamFactory inputFactory, StreamFactory outputFactory) throws FlowException {
        // 그 외의 output type은 MIME, XML, ParameterList 모두 허용
        int type = 392;
        
        // MIME outputs accept only stream type 128 and envelope outputs only 256. Any other output
        // type keeps 392, which is 256 | 128 | 8, the three types the comment above names.
        switch(_info.outputType) {
        case IDX_REQUEST_MIME:
        case IDX_RESPONSE_MIME:
            type = 128;
        	break;
        case IDX_REQUEST_ENVELOPE:
        case IDX_RESPONSE_ENVELOPE:
            type = 256;
            break;
        default:
        	break;
        }
        
        // Fails when the output factory's type shares no bit with the allowed mask, and reports
        // that type by name.
        if ((type & outputFactory.getType()) == 0) {
            throw new WebServiceComponentException(6, StreamType.toString(outputFactory.getType()));
        }
	}

	/**
	 * SOAP 방식에 따라 input stream을 변환 후 webservice를 호출하고 리턴된 값을 output stream 형태로 변환해준다.
	 */
	public abstract StreamDataObject invoke(ExecuteContext context, StreamDataObject inputStream, StreamFactory outputStream) throws FlowException;

}
