package com.pelvonia.asteria.mc.webapi.servlet;

import java.util.Locale;

/**
 * RESTful Service 가 수행하는 서비스 단위의 구현 명세를 나타내는 인터페이스입니다.
 * {@link com.pelvonia.asteria.mc.webapi.servlet.RequestInfo} 객체를 전달받아 이 객체에
 * 정의된 API URL을 처리하기 위한 기능 구현을 수행하며 이때 다음과 같은 과정을 거치게 된다.
 * <ol>
 *      <li>RequestInfo 객체에 정의된 전문 데이터 형식을 처리할 수 있는지를 검사</li>
 *      <li>RequestInfo 객체에 정의된 서비스를 수행하기 위해 로그인된 사용자여야하는지 혹은
 *                     로그인 전에도 수행할 수 있는지를 검사</li>
 *      <li>로그인이 필요한 서비스를 처리하는 경우에는 해당 API를 수행할 권한이 있는지를 검사</li>
 *      <li>RequestInfo 객체에 정의된 URL이 해당 컨트롤러에서 수행가능한지를 검사</li>
 *      <li>각 처리할 단위 컨트롤러의 기능 수행시에 필요한 값을 준비</li>
 *      <li>준비된 자료를 이용해 API 서비스에 필요한 처리를 수행</li>
 *      <li>처리된 결과를 응답객체에 저장</li>
 * </ol>
 *
 */
public interface Controller {
    /**
     * 현재 수행대상 RESTful API가 로그인된 사용자에 대해서만 동작하는지를 반환합니다.
     * @return 현재 수행대상 RESTful API가 로그인된 사용자에 대해서만 동작하는지
     */
    public boolean requireAuthentication();

    /**
     * REST 서비스 요청시 실제 Method 방식을 검증합니다.
     * 이때 다음 2가지 경우를 처리할 수 있습니다.
     * <ul>
     * <li>해당 컨트롤러에서 지원하는 REST Service URL이면서 동시에 지원 Method인 경우</li>
     * <li>해당 컨트롤러에서 지원하는 REST Service URL이지만, 기대하지 않는 Method 방식을 사용하는 경우</li>
     * </ul>
     * 일반적으로 REST Service 는 같은 URL의 API를 위해선 GET과 POST 혹은 PUT
     * 메소드는 서로 다른 동작을 수행하도록 정의하며, GET  메소드를 이용해 생성/변경은
     * 지원하지 않도록 처리하지만, 동작을 결정하는 구현명세는 각 단위 Controller에서
     * 이에 대한 처리를 구현할 수 있다.
     *
     * @param httpMethod 사용자 요청시 전달된 HTTP 메소드.
     * @param apiUrl 클라이언트가 서비스를 요청하기 위해 수신한 URL 문자열
     * @return 요청된 서비스를 수행할 수 있다면 true, 그렇지 않다면 false 반환
     */
    public boolean supportedMethod(String httpMethod, String apiUrl);

    /**
     * 클라이언트가 요청한 전문 형식을 처리할 수 있는지를 검증합니다.
     * 일반적인 REST Service 에서는 다음과 같은 형식등을 요청 및 응답 데이터로 활용할 수 있습니다.
     * <ul>
     * <li>XML</li>
     * <li>JSON</li>
     * <li>HTML</li>
     * </ul>
     * Controller 객체가 지원하는 Format 형식을 정의하기 위해 각 단위 Controller의
     * supportedFormatType() 메소드를 구현한다.
     *
     * @param formatType 처리 대상 데이터의 형식 값
     * @return 현재 RESTful Service Controller 객체에서 지원되는 데이터 형식이라면 true, 그렇지 않다면 false 을 반환
     */
    public boolean supportedFormatType(int formatType);

    /**
     * 실제 현재 ContentsContext 객체로 처리할 Controller 객체를 준비합니다.
     * 이때 Controller 클래스에서 자신이 처리한 데이터를 저장할 멤버 변수등과 같이 일반적으로 객체 생성과 더불어 초기화가 필요한 경우에 처리할 수 있습니다.
     *
     * @param context Context information passed to Controller
     */
    public void prepare(ContentsContext context);

    /**
     * 객체에 저장된 데이터를 정리합니다.
     * Controller 객체를 생성하고 prepare() 메소드를 통해 ContentsContext 객체를 전달받고 각 단위 Controller의 기능수행을 위한 처리가 종료된 이후에 객체가 가진 자료를 해제하는 처리를 합니다.
     *
     */
    public void term();

    /**
     * 각각의 Controller에서는 입력 자료, 작업자료 및 출력자료를 저장하기 위해 멤버 변수를 사용합니다.
     * 이때 입력 및 처리 자료를 읽어들이는 값은 이 context 객체를 사용합니다.
     * 이때 사용자가 요청하는 데이터 접근시 이 메소드를 이용해 ContentsContext 객체를 얻어 활용합니다.
     * @return Controller 객체에서 요청 data처리시 사용하는 context 객체
     */
    public ContentsContext getContext();

    /**
     * Checks whether the logged-in user's role allows the API at the requested URL.
     *
     * @param apiUrl A URL string that the client received to request service
     * @return If the API at the requested URL may be used, it returns true; otherwise, it returns false
     */
    public boolean supportedRole(String apiUrl);
    
    
    /**
     * 매개변수로 지정된 URL문자열을 처리하기 위해 수행될 메소드 이름을 반환합니다.
     * 하나의 API URL로 요청된 데이터에 대해 처리해야하는 동작이 정의된 메소드의 이름을 반환합니다.
     * @param apiUrl 메소드 이름을 조회하기 위한 URL 문자열
     * @return API URL문자열을 처리하게 되는 메소드의 이름. null 을 반환하는 경우는 오류발생시 반환
     */
    public String getMethodNameByUrl(String apiUrl);
    
    /**
     * 접속시 요청하는 URL 문자열을 처리할 Controller 인지를 검증합니다.
     * 일반적으로 RESTful Web API service 는 클라이언트의 요청을 POST,
     * PUT, GET, DELETE 등과 같은 메소드에 따라 같은 URL 정보들을 함께 처리하도록 합니다.
     * 이것은 Method의 종류가 미리 정의된 동작 메소드에 대응되기 때문입니다.
     * @param apiUrl 클라이언트가 서비스를 요청하기 위해 수신한 URL 문자열
     * @return 요청된 URL이 Controller에서 처리가능하다면 true, 그렇지 않다면 false 을 반환
     */
    public boolean hasUrl(String apiUrl);

    /**
     * Initialize the processed data to the local information received from the client request.
     * In general, the application service data is provided to the corresponding user by collecting messages by using local information and setting them.
     * Implementing classes specify your own variables if you need separate variables or use them if you need local information from the user.
     * 
     * @param locale Local Settings
     */
    public void setLocale(Locale locale);
}
