package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.mc.webapi.ErrorStatus;
import com.pelvonia.asteria.net.http.HttpProcess;
import com.pelvonia.asteria.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApiHandler extends SimpleHandler {

    @Override
    public Receiver createReceiver(Logger log, HttpProcess hprocess) {
        return new ApiReceiver(log, hprocess);
    }

    @Override
    protected void doProcess(HttpServletRequest request, HttpServletResponse response)
        throws ServletException {

        try {
            // Must run before any parameter or the body is read, or the container decodes them
            // with its default charset. UTF-8 is always supported by Java, so the catch block is
            // never reached.
            request.setCharacterEncoding("utf-8");
        } catch (UnsupportedEncodingException e) {
            // POST 방식에서 한글 처리를 위해 request 객체에 문자열 인코딩을 지정할 경우
            // 해당 문자열 인코딩이 지원되지 않는 경우
        }

        String contextPath = request.getContextPath();
        String path = request.getRequestURI();

        // context path 문자열을 제거
        path = path.substring(contextPath.length());

        // 정의된 패키지 경로를 제외한 단위 컨트롤러 API 서비스 정보를 추출
        RequestInfo requestInfo = parseURI(path);
        if (requestInfo == null) {
            // No request info exists to show the requested format, so format 2, the JSON writer,
            // is used.
            _receiver.error(response, 2, new RestException(2304));
            return;
        }

        String apiUrl = requestInfo.getApiUrl();

        // 서비스 요청에 대한 실제 클래스 정보를 추출
        Class cls = null;
        try {
            // 해당 컨트롤러 클래스에 대한 검색 경로를 조회하여 검색된 클래스 정보를 cls 변수에 지정.
            // 이때 검색된 결과가 있다면, 루프를 종료하도록 조건을 추가.
            for (String prefix : _packagePrefixes) {
                try {
                    // The first prefix that loads the class wins, so the order of _packagePrefixes
                    // decides between controllers with the same name.
                    cls = Class.forName(new StringBuilder(prefix)
                        .append('.')
                        .append(requestInfo.getClassPath())
                        .toString());
                } catch (ClassNotFoundException e) {
                    // A missing class is expected for most prefixes. Any other Throwable, such as
                    // a failed static initializer, ends the whole search with 2000.
                    cls = null;
                }
                if (cls != null) {
                    break;
                }
            }
        } catch (Throwable th) {
            // 서비스 요청에 대한 클래스 정보를 조회하는 도중 예기치 않은 오류
            _logger.error(th.getMessage(), th);
            _receiver.error(response, 2, new RestException(2000, th));
            return;
        }

        if (cls == null) {
            // 정의된 컨트롤러 경로를 검색한 후에도 지정한 컨트롤러를 찾지 못한 경우
            _receiver.error(response, requestInfo.format(), new RestException(4001, path));
            return;
        }

        Controller controller = null;

        // REST API 서비스를 수행하기 위해 호출되어야할 Context 객체를 생성합니다.
        ContentsContext context = createContext(requestInfo, request, response);

        try {
            // 서비스 메소드를 수행하기 위해 대상 컨트롤러를 객체화합니다.
            controller = (Controller) cls.newInstance();

            // 클라이언트에서 API를 호출했을 때 전송된 요청 헤더 정보중에서 지역정보를 추출합니다.
            Locale locale = request.getLocale();
            // Every Chinese-language locale is mapped to simplified Chinese. For example, zh-TW
            // becomes zh-CN.
            if (locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
                locale = Locale.SIMPLIFIED_CHINESE;
            }

            // Controller 객체를 초기화합니다.
            controller.setLocale(locale);
            // prepare runs before the checks below, so hasUrl, supportedMethod and supportedRole
            // can use the context.
            controller.prepare(context);

            // 해당 컨트롤러내에서 처리할 수 있는 메소드인지 검사합니다.
            if (controller.hasUrl(apiUrl) == false) {
                _receiver.error(response, requestInfo.format(), new RestException(
                    4001, path));
                return;
            }

            // URL 처리가 가능한 메소드이긴 하지만 전송된 HTTP 메소드 형식(GET,POST등)이 지원되는지 검사합니다.
            if (controller.supportedMethod(request.getMethod(), apiUrl) == false) {
                _receiver.error(response, requestInfo.format(), new RestException(6000));
                return;
            }

            // 서비스 요청 형식이 지원되는 요청 형식인지를 검사합니다.
            if (controller.supportedFormatType(requestInfo.format()) == false) {
                _receiver.error(response, requestInfo.format(), new RestException(
                    2303, requestInfo.format()));
                return;
            }

            // 요청한 API 가 사용자 세션정보를 필요로 하는지 검사합니다.
            // 서비스 수행을 위해선 로그인 된 상태인지를 확인합니다.
            // 이때 오류가 발생되는 경우는 2가지가 있습니다. 클라이언트에서 전달한 세션 ID 정보가 없거나
            // REST 서버 측에 로그인된 사용자 정보가 없는 경우입니다.
            if (controller.requireAuthentication()) {
                String sessionId = getSessionId(context, request);

                // 클라이언트에서 요청한 세션 정보가 없거나, 해당 세션 ID를 통해 로그인된 정보가 없다면,
                // 서비스 호출을 위해 로그인된 사용자가 아닙니다.
                if (StringUtil.isEmpty(sessionId) || !_sessionManager.isLogin(sessionId)) {
                    _receiver.error(response, requestInfo.format(), new RestException(3001));
                    return;
                }

                // The session id is stored before supportedRole runs, so role checks can use
                // getSession. Role is checked only for controllers that require authentication.
                context.setSessionId(sessionId);
                _sessionManager.updateLastAccess(sessionId);

                // 요청한 API 가 자신에게 주어진 권한으로 수행이 가능한지 검사합니다.
                if (controller.supportedRole(apiUrl) == false) {
                    _receiver.error(response, requestInfo.format(), new RestException(3102));
                    return;
                }
            }

            // 해당 메소드를 수행하여 데이터를 조회하거나, 변경합니다.
            String methodName = controller.getMethodNameByUrl(apiUrl);
            // The target must be a public method with no parameters. If none exists,
            // NoSuchMethodException gives 4001.
            Method method = cls.getMethod(methodName, (Class<?>[]) null);
            method.invoke(controller, (Object[]) null);

            // 로그인 사용자가 요청한 API 명령을 수행한 경우에는 해당 사용자 세션 객체의 마지막 액세스 정보를 갱신한다.
            // 이때 로그인된 상태가 아닌 경우에는 세션 객체의 정보가 필요하지 않으므로 갱신처리를 하지 않습니다.
            if (controller.requireAuthentication()) {
                // Refreshed again after the call, so the last access time reflects when the work
                // finished.
                String sessionId = this.getSessionId(context, request);
                _sessionManager.updateLastAccess(sessionId);
            }

            // 지금까지 처리된 데이터를 전송하기 위해 수신처리 객체에 응답 데이터를 생성요청합니다.
            _receiver.response(context);
        } catch (InvocationTargetException e) {
            // 처리대상 메소드를 수행하는 과정에서 발생한 오류
            Throwable catched = e;
            // A RestException thrown by the controller keeps its own code and status. Anything
            // else is reported as 5000.
            if (e.getCause() != null) {
                catched = e.getCause();
            }
            if (catched instanceof RestException) {
                RestException re = (RestException) catched;
                _logger.error(ErrorStatus.getHeader(re.getCode())+ re.getMessage(), catched);
                _receiver.error(response, requestInfo.format(), (RestException) catched);
            } else {
                _logger.error(catched.getMessage(), catched);
                _receiver.error(response, requestInfo.format(), new RestException(5000, e));
            }
            return;
        } catch (NoSuchMethodException e) {
            // 컨트롤러 객체에서 지정한 메소드를 찾지 못한 경우
            _logger.error(e.getMessage());
            _receiver.error(response, requestInfo.format(), new RestException(4001, path, e));
            return;
        } catch (Throwable th) {
            _logger.error(th.getMessage(), th);
            // This also catches failures inside _receiver.response after the method has already
            // run.
            _receiver.error(response, requestInfo.format(), new RestException(5000, th));
        } finally {
            // 초기 객체를 초기화한 경우에는 객체의 추가적인 메모리 해제작업이 수행될 수 있도록 term() 메소드를 호출합니다.
            if (controller != null) {
                // Runs on every exit once the controller exists, including the early returns
                // above.
                controller.term();
            }
        }
    }

    @Override
    protected RequestInfo createRequestInfo(String className, String method, String format) {
        return new ApiRequestInfo(className, method, format);
    }

}
