package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.security.aac.User;

/**
 * 접속 추상 클래스.<br>
 * <p>
 * 대부분의 Connection 이 상속받는 클래스.<br> 
 */
public abstract class AbstractConnection implements Connection {

    private ConnectionEntry _connectionEntry;
    private long _created;
    private int _useCount = 0;
    private TestParameter _testParameter = null;
    
    /**
     * 생성자.
     * @param entry ConnectionEntry
     */
    protected AbstractConnection(ConnectionEntry entry) {
        _connectionEntry = entry;
        // The created time is the owner's load time, not the moment this object was made. It stays
        // 0 when there is no owner.
        if ( entry.getOwner() != null ) {
            _created = entry.getOwner().getLoadTime();
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.pelvonia.asteria.connection.Connection#getEntry()
     */
    @Override
    public ConnectionEntry getEntry() {
        return _connectionEntry;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        // A connection with an owner goes back to its manager. One without an owner is closed here
        // if alive, and close errors are dropped.
        ConnectionManager cm = getEntry().getOwner();
        if ( cm != null ) {
            cm.putConnection(this);
        } else {
            if ( isAlive() ) {
                try {
                    close();
                } catch (ConnectionException e) {
                    // ignore if occurred error
                }
            }
        }            
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canUse(User user) {
        return getEntry().canUse(user);
    }
    
    /**
     * 접속 객체 생성 시간 조회.
     * @return the connection created time (millisecond)
     */
    @Override
    public long getCreatedTime() {
        return _created;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() {
        // A fallback for connections never released. Errors are ignored because nothing can handle
        // them here.
        if ( isAlive() ) {
            try {
                close();
            } catch (ConnectionException e) {
                // ignore if occurred error
            }
        }
    }
    
    /**
     * 접속 객체가 사용된 횟수 증가.
     * @return use count
     */
    @Override
    public synchronized int incUseCount() {
        // Synchronized so that concurrent users do not lose increments.
        return ++_useCount;
    }

    /**
     * 접속 객체가 사용된 횟수 조회.
     * @return use count
     */
    @Override
    public synchronized int getUseCount() {
        return _useCount;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public TestResult test(Object obj) {
        // default do nothing...
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTestParameter(TestParameter parameter) {
        _testParameter = parameter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TestParameter getTestParameter() {
        return _testParameter;
    }
}
