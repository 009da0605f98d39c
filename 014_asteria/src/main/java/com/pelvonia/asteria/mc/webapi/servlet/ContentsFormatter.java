package com.pelvonia.asteria.mc.webapi.servlet;

import javax.servlet.ServletException;

/**
 * REST 서비스 객체에서 처리가 완료된 후에 최종적으로 처리된 데이터 객체를
 * 클라이어트에 전달할 정해진 데이터 형태로 포맷팅하는 기능을 제공한다.
 *
 *
 * @see ContentsContext
 */
public interface ContentsFormatter {
    /**
     * 이 형식화 객체가 담당하는 포맷 타입을 리턴한다.
     * 리턴 값은 자신이 정의하기에 따라 정의해서 사용한다.
     * @return
     * 이 형식화 객체가 담당하는 Format 타입
     */
    public int getFormatType();

    /**
     * 지정된 문자열 인코딩에 따라 입력된 {@code data} 정보를
     * 각각의 형식화 객체에서 정의하는 형식에 맞춰 변환하여 리턴한다.
     *
     * @param data Formatting data 
     * @param encoding Encoding format
     * @return formatting 수행이 적용된 바이트 배열
     * @throws ServletException Wrapping error object
     */
    public byte[] format(Object data, String encoding) throws ServletException;
}
