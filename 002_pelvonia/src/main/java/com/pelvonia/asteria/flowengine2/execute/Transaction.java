package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowlibrary2.FlowException;

/**
 * 플로우 단위 트랜잭션을 지원하기 위한 인터페이스입니다. 
 */
public interface Transaction {
    /**
     * 트랜잭션을 커밋합니다.
     * @param context 실행 컨텍스트
     * @throws FlowException
     */
    public void commit(ExecuteContext context) throws FlowException;
    
    /**
     * 트랜잭션을 롤백합니다.
     * @param context 실행 컨텍스트
     * @throws FlowException
     */
    public void rollback(ExecuteContext context) throws FlowException;    
}
