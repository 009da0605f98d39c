/*
 * Describes a general-purpose connection whose settings are free-form name/value maps: a plain
 * Param map and a MaskedParam map that is encrypted, plus an optional pool flag read in doInit.
 */
package com.pelvonia.asteria.connection;

import java.util.Map;
import java.util.TreeMap;

/**
 * 범용 접속 정보.
 */
public class CommonConnectionEntry extends ConnectionEntry {

    /** 접속 정보 유형. */
    public static final String TYPE = "CommonConnection";
    /** Param 속성 명. */
    public static final String PROP_PARAM = "Param";
    /** MaskedParam 속성 명. */
    public static final String PROP_MASKED_PARAM = "MaskedParam";
    /** POOL. */
    public static final String PROP_POOL = "pool";
    
    static final long serialVersionUID = -6153211747130996418L;
    
    /**
     * 생성자.
     */
    public CommonConnectionEntry() {}
    
    /**
     * 생성자.
     * @param name 접속 기기 이름
     */
    public CommonConnectionEntry(String name) {
        super(TYPE, name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doInit() throws ConnectionException {
        
        String pool = getValue(PROP_POOL);
        // Pooling is on only when pool is "true" in any letter case; a missing value means off.
        setPool(pool != null && Boolean.valueOf(pool));
    }

    /**
     * 속성 Map.
     * @return map
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Map getParameterMap() {
        
        // A TreeMap returns the merged parameters sorted by name.
        Map ret = new TreeMap();
        
        Map p1 = getParam(PROP_PARAM);
        if ( p1 != null ) {
            ret.putAll(p1);
        }
        
        // Added second, so a name present in both maps ends up with its MaskedParam value.
        Map p2 = getParam(PROP_MASKED_PARAM);
        if ( p2 != null ) {
            ret.putAll(p2);
        }
        
        return ret;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isEncrypt(String name) {
        if ( PROP_MASKED_PARAM.equals(name) ) {
            return true;
        }
        return super.isEncrypt(name);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isSupportProperty(String name, int type) {
        
        if ( super.isSupportProperty(name, type) ) {
            return true;
        }
        
        // Type 3 is the map kind that getAttributes renders as key=value pairs, allowed only for
        // Param and MaskedParam; pool must be a single value of type 1.
        return (type == 3 && PROP_PARAM.equals(name))
            || (type == 3 && PROP_MASKED_PARAM.equals(name))
            || (type == 1 && PROP_POOL.equals(name))
            ;
    }
    
}
