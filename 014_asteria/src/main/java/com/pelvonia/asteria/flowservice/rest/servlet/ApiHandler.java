/*
 * Dispatches a REST request to a controller by reflection. The path after the context path is
 * parsed into class path, method name and format. The class is found through the package prefixes,
 * then instantiated, prepared with a context, and checked for authentication, HTTP method and
 * format before its no-argument method is invoked. Each failing stage writes an error through the
 * receiver and returns; a created model is always terminated in finally.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.log.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApiHandler extends SimpleHandler {
	
	@Override
	public Receiver createReceiver(Logger logger) {
		return new ApiReceiver(logger);
	}

	@Override
	protected void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		try {
			// Set before any parameter is read so request bodies decode as UTF-8; the exception is
			// ignored.
			request.setCharacterEncoding("utf-8");
		} catch( UnsupportedEncodingException ex ) {
		}
		String contextPath = request.getContextPath(); // /my/api
		String path = request.getRequestURI(); // /my/api/user.json
		path = path.substring(contextPath.length()); //uri : /user.json
		
		//요청정보를 추출한다.
		RequestInfo info = parseURI(path);
		// No format is known yet, so format 1 is passed, which ApiReceiver renders as XML.
		if( info == null ) {
			//파싱결과가 null이면 404 오류를 반환한다.
			_receiver.error(response, 1, Const.ErrorType.ERROR_NOT_FOUND, path);
			return;
		}
		
		String invokeMethodName = info.getInvokeMethodName(); // index
		
		Class<?> clz = null;
		try {
			// Prefixes are tried in order and the first class that loads wins, e.g. prefix p with
			// class path c loads p.c.
			for( String pkg : _packagePrefixes ) {
				try {
					clz = Class.forName(new StringBuilder(pkg)
							.append('.').append(info.getClassPath()).toString());
				} catch( ClassNotFoundException ex ) {
					clz = null;
				}
				if( clz != null ) {
					break;
				}
			}
		} catch(Throwable ex) {
			// Errors other than a missing class, such as a failing static initializer, end the
			// request as a bad request in format 1.
			_logger.error(ex.getMessage(), ex);
			_receiver.error(response, 1, Const.ErrorType.ERROR_BAD_REQUEST, ex.getMessage());
			return;
		}
		if( clz == null ) {
			_receiver.error(response, info.format(), Const.ErrorType.ERROR_NOT_FOUND, path);
			return; //사용가능한 패키지중에 해당 모델을 찾지 못했음(Const.NOT_FOUND)
		}
		
		ContentsModel model = null;
		ContentsContext context = createContext(info, request, response);
		try {
			// Looked up before instantiation, so a missing public no-argument method is reported
			// as not found before any model is created.
			Method method = clz.getMethod(invokeMethodName);
			model = (ContentsModel) clz.newInstance();
			model.prepare(context);
			Key key = null;
			// Authentication runs before the method and format checks, so an unauthenticated
			// caller gets forbidden even for an unsupported method.
			if( model.supportedAuthentication() ) {
				//인증이 필요함(Const.FORBIDDEN)
				key = authenticate(context, request);
				if( key == null ) {
					_receiver.error(response, info.format(), Const.ErrorType.ERROR_FORBIDDEN, Const.ErrorType.ERROR_FORBIDDEN.message());
					return;
				}
			}
			if( !model.supportedMethod(request.getMethod(), info.classPath(), invokeMethodName) ) {
				//지원되지 않는 HTTP Method(Const.METHOD)
				_receiver.error(response, info.format(), Const.ErrorType.ERROR_METHOD, Const.ErrorType.ERROR_METHOD.message());
				return;	
			}
			if( !model.supportedFormatType(info.format()) ) {
				//지원되지 않는 형식(Const.BAD_REQUEST)
				_receiver.error(response, info.format(), Const.ErrorType.ERROR_BAD_REQUEST, "Illegal Format Type. " + Const.getFormatTypeString(info.format()));
				return;	
			}
			// Updated before and after the call, so a long call leaves the key's last access at
			// its end; key stays null when no authentication was required.
			updateLastAccess(key);
			method.invoke(model, (Object[])null); //request.parameter 찾을 수 없는 경우(Const.BAD_REQUEST)
			updateLastAccess(key);
			_receiver.response(context);
		} catch( InvocationTargetException ex ) {
			//RestException(Const.BAD_REQUEST)
			//메소드동작 중에 에러발생(Const.SERVER_ERROR)
			Throwable cause = ex;
			// Unwraps the controller's own exception; a RestException keeps its error type, and
			// anything else becomes a server error.
			if( ex.getCause() != null ) cause = ex.getCause();
			_logger.error(cause.getMessage(), cause);
			if( cause instanceof RestException ) {
				_receiver.error(response, info.format(), ((RestException)cause).getErrorType(), cause.getMessage());	
				return;
			}
			_receiver.error(response, info.format(), Const.ErrorType.SERVER_ERROR, cause.getMessage());
			return;
		} catch( NoSuchMethodException ex ) {
			_logger.error(ex.getMessage());
			_receiver.error(response, info.format(), Const.ErrorType.ERROR_NOT_FOUND, path);
			return; //리플렉션으로도 지정한 메서드를 찾을 수 없음(Const.NOT_FOUND)
		} catch( Throwable ex ) {
			_logger.error(ex.getMessage(), ex);
			_receiver.error(response, info.format(), Const.ErrorType.SERVER_ERROR, ex.getMessage());
			return;
		} finally {
			if( model != null) model.term();
		}
	}

	@Override
	protected RequestInfo createRequestInfo(String className, String method,
			String formatType) {
		return new ApiRequestInfo(className, method, formatType);
	}

	/**
	 * 키의 마지막 사용시간을 갱신한다.
	 */
	private void updateLastAccess(Key key) {
		if( key != null ) key.updateLastAccess();
	}
}
