package com.pelvonia.asteria.util;

/**
 * 문자열 이름을 반환하는 getName 함수를 가지는 인터페이스
 *
 */
public interface HasName {

    /**
     * 이름을 반환한다.
     *
     * @return String
     */
    String getName();
}
