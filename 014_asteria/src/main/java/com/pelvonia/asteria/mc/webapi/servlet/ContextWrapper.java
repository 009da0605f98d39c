package com.pelvonia.asteria.mc.webapi.servlet;

import java.util.Set;

import org.apache.velocity.context.Context;

/**
 * ContentsContext 객체를 좀더 쉽게 이용하기 위해 org.apache.velocity.context.Context
 * 인터페이스를 구현한 객체입니다.
 *
 */
class ContextWrapper implements Context {
    private ContentsContext _context;

    /**
     * ContentsContext 인터페이스의 구현객체를 인자로 갖는 생성자를 정의합니다.
     *
     * @param context ContentsContext 인터페이스의 구현객체
     */
    public ContextWrapper(ContentsContext context) {
        _context = context;
    }

    /**
     * (비 Javadoc)
     *
     * @see org.apache.velocity.context.Context#containsKey(java.lang.Object)
     */
    @Override
    public boolean containsKey(Object key) {
        // A key whose value is null counts as absent. The key itself must be non-null, because
        // toString is called on it.
        return (_context.getVar(key.toString()) != null);
    }

    /**
     * 지정한 키의 값을 반환합니다. 값이 없으면 키 자체를 반환합니다.
     *
     * @see org.apache.velocity.context.Context#get(java.lang.String)
     */
    @Override
    public Object get(String key) {
        Object obj = _context.getVar(key);
        // A missing variable returns its own name. For example, get("title") with no variable set
        // yields "title", while containsKey("title") stays false.
        return (obj == null) ? key : obj;
    }

    /**
     * (비 Javadoc)
     *
     * @see org.apache.velocity.context.Context#put(java.lang.String, java.lang.Object)
     */
    @Override
    public Object put(String key, Object value) {
        return _context.putVar(key, value);
    }

    /**
     * (비 Javadoc)
     *
     * @see org.apache.velocity.context.Context#getKeys()
     */
    @Override
    public Object[] getKeys() {
        Set<?> lst = _context.getVarNames();
        return lst.toArray();
    }

    /**
     * 값을 제거하지 않고 항상 null 을 반환합니다.
     *
     * @see org.apache.velocity.context.Context#remove(java.lang.Object)
     */
    @Override
    public Object remove(Object key) {
        // Nothing is removed; the value stays in the ContentsContext.
        return null;
    }

    /**
     * getTemplate method
     *
     * @return 템플릿 파일 이름
     */
    public String getTemplate() {
        return _context.getTemplate();
    }
}
