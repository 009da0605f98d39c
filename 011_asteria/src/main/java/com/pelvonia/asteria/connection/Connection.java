package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.security.aac.User;

/**
 * 접속 정보.
 *
 * @see ConnectionEntry
 * @see ConnectionContext
 */
public interface Connection {
    
    /**
     * Entry 조회.
     * @return the ConnectionEntry
     */
    ConnectionEntry getEntry();
    
    /**
     * 연결.
     * @throws ConnectionException 연결 예외
     */
    void open() throws ConnectionException;

    /**
     * 닫기.
     * @throws ConnectionException 닫기 예외
     */
    void close() throws ConnectionException;

    /**
     * 연결 상태 확인.
     * @return return true if alive
     */
    boolean isAlive();

    /**
     * 연결 반납.<br>
     * 개별적으로 생성된 객체 일 경우 close() 를 호출하고, 그렇지 않으면 관리자에게 반납
     * @see com.pelvonia.asteria.connection.ConnectionManager#putConnection(Connection) 
     */
    void release();
    
    /**
     * 연결 사용 권한 조회.
     * @param user the User instance
     * @return return true if the current user can access this connection
     */
    boolean canUse(User user);
    
    /**
     * 접속 객체 생성 생성 시간 조회.
     * @return the created time (millisecond)
     */
    long getCreatedTime();
    
    /**
     * 접속 객체가 사용된 횟수 증가.
     * @return use count
     */
    int incUseCount();

    /**
     * 접속 객체가 사용된 횟수 조회.
     * @return use count
     */
    int getUseCount();
    
    /**
     * 초기 환경 설정.
     * @param context the ConnectionContext
     * @throws ConnectionException 초기 환경 설정 예외
     */
    void init(ConnectionContext context) throws ConnectionException;
    
    /**
     * 정리.
     * @param context the ConnectionContext
     * @throws ConnectionException 정리 예외
     */
    void term(ConnectionContext context) throws ConnectionException;
    
    /**
     * 커밋.
     * @param context the ConnectionContext
     * @throws ConnectionException 커밋 예외
     */
    void commit(ConnectionContext context) throws ConnectionException;

    /**
     * 롤백.
     * @param context the ConnectionContext
     * @throws ConnectionException 롤백 예외
     */
    void rollback(ConnectionContext context) throws ConnectionException;
    
    /**
     * 리셋.
     * @param context the ConnectionContext
     * @throws ConnectionException 리셋 예외
     */
    void reset(ConnectionContext context) throws ConnectionException;
    
    /**
     * 접속 확인.
     * @return TestResult
     */
    TestResult test();
    
    /**
     * 접속 확인. 임의의 객체를 사용하여 테스트한다.
     * @param obj 임의의 객체
     * @return TestResult
     */
    TestResult test(Object obj);
    
}
