package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.util.StringUtil;

public abstract class AbstractModel implements ContentsModel {
	/**
	 * This is a bit mask of allowed HTTP methods. With the default of 0, no method is allowed
	 * unless isSupportedMethod accepts it.
	 */
	private int _allowMethod = 0;
	private ContentsContext _context;
	
	public AbstractModel() {
	}
	
	public AbstractModel(int method) {
		_allowMethod = method;
	}
	
	/**
	 * 인증이 필요하면 true, 아니면 false를 반환한다.
	 */
	public boolean supportedAuthentication() {
		return true;
	}
	
	/**
	 * 주어진 http method가 지원되면 true, 그렇지 않는 경우는 false를 반환한다.
	 */
	public boolean supportedMethod(String httpMethod) {
		return (_allowMethod & Const.getMethodType(httpMethod)) > 0;
	}
	
	/**
	 * 주어진 http method가 지원되면 true, 그렇지 않는 경우는 false를 반환한다.
	 */
	public boolean supportedMethod(String httpMethod, 
			String controller, String invokeMethod) {
		// The per-controller check is asked first. The mask is used only when that check returns
		// false.
		return (isSupportedMethod(httpMethod, controller, invokeMethod) ? true : supportedMethod(httpMethod));
	}
	
	// XML(1) 과 JSON(2) 형식만 지원한다.
	public boolean supportedFormatType(int formatType) {
		return formatType == 1 || 
				formatType == 2;
	}
	
	public void prepare(ContentsContext context) {
		_context = context;
	}
	
	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.flowservice.rest.servlet.ContentsModel#term()
	 */
	public void term() {
		// Clears the context set by prepare, so a model does not keep it after the request.
		_context = null;
	}
	
	public ContentsContext getContext() {
		return _context;
	}
	
	protected abstract boolean isSupportedMethod(String httpMethod, 
				String controller, String invokeMethod);
	
	/**
	 * A null or empty value throws BAD_REQUEST and names the parameter.
	 */
	protected String getRequiredParameter(ContentsContext context, String name) 
			throws RestException {
		String value = context.getParameter(name);
		if( StringUtil.isEmpty(value) ) {
			throw new RestException(Const.ErrorType.ERROR_BAD_REQUEST,"Parameter '"+name+"' is null.");
		}
		return value;
	}
}
