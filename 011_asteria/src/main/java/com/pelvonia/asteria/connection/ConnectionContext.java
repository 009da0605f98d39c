package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.log.ILogger;

/**
 * 접속 컨텍스트.<br>
 * Connection 에 전파된다.
 */
public interface ConnectionContext extends ILogger {
    
    /**
     * DEBUG INFO 메시지 추가.
     * @param msg debug message
     */
    void debugInfo(String msg);
    
    /**
     * DEBUG INFO 메시지 추가.
     * @param msg debug message
     * @param t exception
     */
    void debugInfo(String msg, Throwable t);
    
    /**
     * DEBUG INFO CODE 추가.
     * @param code Code
     */
    void debugInfo(int code);

    /**
     * DEBUG INFO CODE 추가.
     * @param code Code
     * @param t Throwable
     */
    void debugInfo(int code, Throwable t);

    /**
     * DEBUG INFO CODE 추가.
     * @param code Code
     * @param hint hint
     */
    void debugInfo(int code, Object hint);
    
    /**
     * DEBUG INFO CODE 추가.
     * @param code Code
     * @param hint hint
     * @param t Throwable
     */
    void debugInfo(int code, Object hint, Throwable t);
    
    /**
     * DEBUG INFO 메시지 출력 여부.
     * @return true if debug can
     */
    boolean isDebugInfoEnabled();
   
}
