package com.pelvonia.asteria.connection;

import java.util.Map;

/**
 * 범용 접속 정보.<br>
 * 외부 시스템 접속 을 위한 정보 저장.
 */
public class CommonConnection extends AbstractConnection {

    private Object _object = null;
    
    /**
     * 생성자.
     * @param entry ConnectionEntry
     */
    public CommonConnection(ConnectionEntry entry) {
        super(entry);
    }

    /**
     * 값.
     * @param name 속성 명
     * @return 속성 값
     */
    public String getValue(String name) {

        CommonConnectionEntry entry = (CommonConnectionEntry) getEntry();
        
        // Param is searched first. MaskedParam is used only when Param gives no non-null value, so
        // Param wins when a name is in both.
        Map map = entry.getParam(CommonConnectionEntry.PROP_PARAM);
        if ( map != null ) {
            String ret = (String) map.get(name);
            if ( ret != null ) {
                return ret;
            }
        }
        
        map = entry.getParam(CommonConnectionEntry.PROP_MASKED_PARAM);
        if ( map != null ) {
            return (String) map.get(name);
        }
        
        return null;
    }
    
    /**
     * 속성 Map.
     * @return map
     */
    @SuppressWarnings("rawtypes")
    public Map getParameterMap() {
        CommonConnectionEntry entry = (CommonConnectionEntry) getEntry();
        // Precedence here is the reverse of getValue: MaskedParam values replace Param values for
        // the same key.
        return entry.getParameterMap();
    }
    
    /**
     * 연관된 객체 조회. 일반적으로 파일 접근일 경우 파일 접근 객체등.<br>
     *  접속 에 의한 부속적인 객체.
     * @return 연관 객체
     */
    public Object getRelatedObject() {
        return _object;
    }
    
    /**
     * 연관된 객체 지정. 일반적으로 파일 접근일 경우 파일 접근 객체등
     * @param o 연관 객체
     */
    public void setRelatedObject(Object o) {
        _object = o;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void open() throws ConnectionException {
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void close() throws ConnectionException {
        // Only a related object that implements Closable is closed. Its failure is printed and
        // rethrown as a ConnectionException.
        if ( _object instanceof Closable ) {
            try {
                ((Closable) _object).close();
            } catch (Exception e) {
                e.printStackTrace();
                throw new ConnectionException(e);
            }
        }
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public boolean isAlive() {
        // Always true, so release without an owner always calls close.
        return true;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void init(ConnectionContext context) throws ConnectionException {
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void term(ConnectionContext context) throws ConnectionException {
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void commit(ConnectionContext context) throws ConnectionException {
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void rollback(ConnectionContext context) throws ConnectionException {
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void reset(ConnectionContext context) throws ConnectionException {
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public TestResult test() {
        // This type has no connection check, so the test always reports failure.
        return new TestResult(false);
    }
}
