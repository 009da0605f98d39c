package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.connection.resource.ConnectionInfo;
import com.pelvonia.asteria.definition.Struct;
import com.pelvonia.asteria.security.aac.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 접속 정보.
 */
public class ConnectionEntry extends Struct implements ConnectionInfo {
    
    /** 접근을 허용할 그룹 명을 가리키는 속성. */
    public static final String PROP_ROLE = "role";
    /** 동적 연결 유무. */
    public static final String PROP_DYNAMIC = "dynamic";
    
    // 로딩시 해당 ConnectionManager 의 인스턴스를 가진다.
    private transient ConnectionManager _owner = null;
    /**
     * _owner and _hash are transient, so a deserialized entry has neither until setOwner is called
     * again.
     */
    private boolean _bPool = false;
    private transient int _hash = 0;
    private boolean _bUserDefined = true;
    private boolean _bXA = false;
    private boolean _bDynamic = false;

    static final long serialVersionUID = 532827488841060143L;

    /**
     * 생성자.
     */
    public ConnectionEntry() {}
    
    /**
     * 생성자.
     * @param type 정보 유형
     * @param name 정보 명
     */
    public ConnectionEntry(String type, String name) {
        super(type, name, "connection");
    }
    
    /*
     * (non-Javadoc)
     * @see com.pelvonia.asteria.connection.resource.ConnectionInfo#getConnectionType()
     */
    public String getConnectionType() {
        return getStructType();
    }
    
    /**
     * pool 여부.
     * @return true if using pool
     */
    public boolean isPool() {
        return _bPool;
    }
    
    /**
     * pool 여부 지정.
     * @param b 풀 사용 여부
     */
    protected void setPool(boolean b) {
        _bPool = b;
    }
    
    /**
     * XA 여부.
     * @return true if XA enable
     */
    public boolean isXA() {
        return _bXA;
    }
    
    /**
     * XA 여부 지정.
     * @param b XA 여부
     */
    protected void setXA(boolean b) {
        _bXA = b;
    }

    /**
     * 동적 연결 타입 여부.
     * @return true if dynamic
     */
    public boolean isDynamic() {
        return _bDynamic;
    }
    
    /**
     * 속성 리스트.
     * @return 속성 Map
     */
    public Map getAttributes() {
        Map ret = new HashMap();
        
        // Each property is flattened to one string by its kind. Unknown kinds are left out.
        for (Iterator it = _propMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            Struct.PropertyInfo info = (Struct.PropertyInfo) entry.getValue();
            switch (info.type ) {
            case 1 :
                ret.put(entry.getKey(), info.getValue());
                break;
            case 2 :
                // Array items are joined with commas and no escaping: {"a","b"} gives "a,b", and
                // an empty array gives "".
                String[] array = info.getArray();
                StringBuilder buf = new StringBuilder();
                for (int i = 0; i < array.length; ++i) {
                    if ( i != 0 ) {
                        buf.append(',');    
                    }
                    buf.append(array[i]);
                }
                ret.put(entry.getKey(), buf.toString());
                break;
            case 3 :
                Map param = info.getParam();
                // Keys are sorted so the output is stable: {b=2, a=1} gives "a=1,b=2". Keys must
                // be Strings that can be compared with each other.
                ArrayList list = new ArrayList(param.keySet());
                Collections.sort(list);
                buf = new StringBuilder();
                for (int i = 0; i < list.size(); ++i) {
                    if ( i != 0 ) {
                        buf.append(',');    
                    }
                    String key = (String) list.get(i);
                    buf.append(key).append('=').append(param.get(key));
                }
                ret.put(entry.getKey(), buf.toString());
                break;
            default :
                break;
            }
        }
        
        return ret;
    }

    /**
     * 접속 권한 검사.
     * @param user 사용자 정보
     * @return return true if allow to access, otherwise false
     */
    public boolean canUse(User user) {
        String role = getValue(PROP_ROLE);
        if ( role == null ) {
            // role 지정이 안되어 있는 경우에는 항상 허용한다.
            return true;
        }
        // When a role is set, user must not be null.
        return user.hasRole(role);
    }
    
    /**
     * 접속 허용 권한.
     * @return 권한 명칭
     */
    public String getRole() {
        return getValue(PROP_ROLE);
    }
    
    /**
     * 소유자 조회.
     * @return 소유자
     */
    public ConnectionManager getOwner() {
        return _owner;
    }
    
    /**
     * 소유자 지정.
     * @param owner 소유자
     */
    void setOwner(ConnectionManager owner) {
        // Must be called once per entry, before hashCode is used. The assert rejects a second call
        // when assertions are on.
        _owner = owner;
        _bUserDefined = owner.isUserDefined();
        assert _hash == 0;
        // The hash mixes in the owner, so equal structs under different managers usually hash
        // apart. This matches equals, which requires the same owner.
        _hash = owner.hashCode() * super.hashCode(); 
    }
    
    /**
     * 사용자 정의 여부.
     * @return true if 사용자 정의
     */
    public boolean isUserDefined() {
        return _bUserDefined;
    }
    
    /**
     * 초기화.
     * @throws ConnectionException 초기화 예외
     */
    public void init() throws ConnectionException {
        
        String v = getValue(PROP_DYNAMIC);
        // The dynamic flag is read before doInit so that its errors can be suppressed. A dynamic
        // entry may then be left partly initialised.
        _bDynamic = (v != null && Boolean.valueOf(v));
        try {
            doInit();
        } catch ( ConnectionException e ) {
            // 동적 연결인 경우 초기화 오류를 무시한다.
            if ( !isDynamic() ) {
                throw e;
            }
        }
    }
    
    /**
     * 초기화.
     * @throws ConnectionException 초기화 예외
     */
    protected void doInit() throws ConnectionException {
        
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Fails only when assertions are enabled. Otherwise an entry without an owner returns 0.
        assert _hash != 0 : "owner not set";
        return _hash;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        boolean ret = super.equals(o);
        if ( ret ) {
            ConnectionEntry entry = (ConnectionEntry) o;
            // Owners are compared by identity, not equals.
            ret = getOwner() == entry.getOwner();
        }
        return ret;
    }
    
    /**
     * 지원 속성 여부.
     * @param name 속성 명
     * @param type 속성 유형
     * @return true if supported
     */
    protected boolean isSupportProperty(String name, int type) {
        // The base class accepts only the single-value role and dynamic properties. Subclasses add
        // their own and call this first.
        if ( type != 1 ) {
            return false;
        }
        
        return PROP_ROLE.equals(name)
            || PROP_DYNAMIC.equals(name);
    }
}
