package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.net.http.HttpProcess;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Rest 요청을 처리하는 핸들러
 *
 */
public interface RestHandler {

    /**
     * 컨텍스트 설정
     *
     * @param application ServletContext
     * @param config ServletConfig
     *
     * @throws ServletException Servlet 예외가 발생
     */
    public void init(ServletContext application, ServletConfig config) throws ServletException;

    /**
     * 자원을 해제한다.
     */
    public void destroy();

    /**
     * 요청 메소드 처리
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     *
     * @throws IOException
     * @throws ServletException
     */
    public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

    /**
     * 인증처리
     * @param context ContentsContext
     * @param request HttpServletRequest
     * @return Key 인증키, 실패 시 null
     */
    public Key authenticate(ContentsContext context, HttpServletRequest request);

    /**
     * 인증처리기 획득
     * @param keyLength int
     * @return KeyAuthenticator
     */
    public KeyAuthenticator getKeyAuthenticator(int keyLength);

    /**
     * Receiver 생성
     * @param logger Logger
     * @param hprocess HttpProcess
     * @return Receiver
     */
    public Receiver createReceiver(Logger logger, HttpProcess hprocess);

    /**
     * Receiver 획득
     * @return Receiver
     */
    public Receiver getReceiver();

    /**
     * ResourceBundle 획득
     * @param context Locale
     * @return ResourceBundle
     */
    public ResourceBundle getResourceBundle(Locale context);

}
