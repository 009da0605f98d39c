package com.pelvonia.asteria.connection;

/**
 *접속 생성자.
 */
public interface ConnectionFactory {

    /**
     * 접속 객체 생성.
     * @param entry ConnectionEntry 객체
     * @return Connection
     */
    Connection createConnection(ConnectionEntry entry);

    /**
     * 적용 가능한 접속 유형 Array.
     * @return String Array
     */
    String[] getSupportConnectionTypes();

    /**
     * 적용 가능한 접속 유형 여부 점검.
     * @param type Connection Type
     * @return is support Connection Type
     */
    boolean isSupportConnectionType(String type);

}
