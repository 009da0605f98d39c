package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.KeyConst;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.util.StringUtil;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Base class for per-type converters between ConnectionEntry and the DataMap of a request or
 * response. Subclasses supply the type-specific keys and the entry constructor, and the final
 * methods fix the order of the steps.
 */
public abstract class ConnectionConverter implements KeyConst {
	/**
	 * Timeout in seconds. Entries store it in milliseconds, so 60 becomes "60000".
	 */
	private final static long DEFAULT_TIME_OUT = 60;
	
	protected final static String DEFAULT_ENCODING = "utf-8";
	
    /**
     * Connection Entry Name 의 유효성을 체크하여 적합여부를 반환
     * <p>
     * Connection 이름은 ( 영문자, 숫자, 특수문자 ()[]{}.?_-\ ) 만 사용 가능 
     * </p>
     * @param s 체크할 이름
     * @return 적합 여부
     */
	public static final boolean isValidConnectionName(String s) {
        // Null and empty names are invalid.
        if (s == null || s.length() == 0) return false;
        
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);

            // Only ASCII digits and letters plus the listed symbols pass. "db_01(main)" is valid;
            // "my db" and names with non-ASCII letters are not.
            if  ((c < '0' || c > '9')               // 1 숫자
                    && (c < 'A' || c > 'Z')         // 2 영문자
                    && (c < 'a' || c > 'z')         // 3 
                    && !("()[]{}.?_-\\"
                                .indexOf(c) != -1)) // 특수문자
            {
                return false;
            }
        }
        
        return true;
    }
	
	/**
	 * Connection Entry 로부터 Connection 리스트 화면 정보를 추출하여 DataMap 형태로 반환
	 * @param entry 현재 설정된 Entry 
	 * @return 화면에 표시되는 상세, 목록 정보
	 */
	public final DataMap convertEntryToBasicMap(ConnectionEntry entry) {
	    DataMap info = new DataMap();
	    
	    // 1) Connection 이름 입력
	    info.putString("name", entry.getName());
	    
	    // 2) 공통 항목 입력 
	    setBasicInfo(info, entry);

	    return info;
	}
	
	/**
	 * Connection 타입별로 각 keyword 에 매핑되는 Value 만 ConnectionEntry 로부터 추출하여 DataMap 에 설정
	 * @param info
	 * @param entry
	 */
	protected abstract void setBasicInfo(DataMap info, ConnectionEntry entry);
	
	/**
	 * Connection Entry 로부터 Connection 상세보기 화면 정보를 추출하여 DataMap 형태로 반환
     * @param entry
     * @return
     */
    public final DataMap convertEntryToDetailMap(ConnectionEntry entry) {
        // Starts from the basic map, so the detail view always contains the name and the basic
        // keys.
        DataMap info = convertEntryToBasicMap(entry);
        
        // 1) Connection Type 별 항목 입력
        setDetailInfo(info, entry);
        
        // 개별적으로 데이터를 변환 하여야 하는 값들의 경우
        // String type 으로 (ex. "is-true", 1, 3) 보관되는 데이터를 Boolean type 값으로 변환 
        // 1) Dynamic Pooling 설정
        info.putBoolean("dynamic", CommonUtils.getBooleanByString(entry.getValue("dynamic"))); 

        return info;
    }
    
    /**
     * Connection 상세 정보 보기 페이지 데이터를 Data Map 형태로 반환.
     * Connection Type 별로 각 keyword 에 매핑되는 Value 만 ConnectionEntry 로부터 추출하여 DataMap 에 설정
     * @param info
     * @param entry
     */
    protected abstract void setDetailInfo(DataMap info, ConnectionEntry entry);
    
    ////////////////////////////////////////////////////////////////
    //
    // Connection 생성
    //
    ////////////////////////////////////////////////////////////////
    
    /**
     * Web Request 로부터 전송된 Data Map 을 ConnectionEntry 로 변환
     * @param dataMap
     * @return
     * @throws DataException
     * @throws ConnectionException
     * @throws RestException
     */
    public final ConnectionEntry convertDataMapToEntry(DataMap dataMap) throws DataException, ConnectionException, RestException {
        // 1) 이름 유효성 체크
        String connectionName = dataMap.getString("name", true);
        // The name is checked before any entry is created. An invalid name gives 2905.
        checkConnectionName(connectionName);

        // 2) Connection Entry 생성
        ConnectionEntry entry = createConnectionEntry(connectionName);
        
        // 3) 공통 속성 설정
        setEntryValue(entry, "dynamic", dataMap.getBoolean("dynamic"));
        
        // 4) 각 Entry 별 Value 설정
        setEntryInfo(entry, dataMap);
        
        // 5) Connection 초기화 (Connection Pooling 방식인 경우 Pool 생성 등)
        entry.init();
        
        return entry;
    }
    
    protected abstract void setEntryInfo(ConnectionEntry entry, DataMap dataMap) throws DataException, RestException;
    
    /**
     * 주어진 값으로 ConnectionEntry 설정
     * @param entry 설정할 Connection Entry 
     * @param key keyword
     * @param value value
     */
    protected void setEntryValue(ConnectionEntry entry, String key, Object value) {
        // A null value is skipped, so the entry keeps whatever its constructor set. Any other
        // value is stored as its String.valueOf text, for example Boolean.TRUE becomes "true".
        if (value != null)
        {
            entry.setValue(key, String.valueOf(value));
        }
    }
    
    /**
     * Extended property 를 위한 Map type Data 설정
     * @param entry 설정할 Connection Entry 
     * @param key keyword
     * @param dataMap client 로부터 전송된 데이터
     * @param paramName client 로부터 전송된 Map 의 name
     * @throws RestException Extended property 설정값에 문자열이 아닌 데이터가 포함된 경우 예외 발생
     */
    protected void setEntryParamMap(ConnectionEntry entry, String key, DataMap dataMap, String paramName) throws RestException {
        DataMap paramMap = dataMap.getDataMap(paramName);
        
        if (paramMap != null) 
        {
            // String 형태의 Extended Property 값들에 문자열이 아닌 값이 포함되었는지 확인
            for (Object value : paramMap.getMap().values())
            {
                // A single non-string value rejects the whole map with 2103, and no param is set.
                if (value instanceof String == false)
                {
                    throw new RestException(2103, paramName, "string");
                }
            }
            
            entry.setParam(key, paramMap.getMap());
        }
    }
    
    
    ////////////////////////////////////////////////////////////////
    //
    // Connection 변경
    //
    ////////////////////////////////////////////////////////////////
    
    public final ConnectionEntry updateEntryByMap(DataMap dataMap, ConnectionEntry entry) throws DataException, RestException, ConnectionException {
        // 1) 현재 설정을 참조하여 각 항목들을 모두 새 값으로 설정한 새로운 Connection 생성 (이름 변경 시 이름도 새로운 값으로 설정)
        String newName =
                (dataMap.getString("name") == null ? entry.getName() : dataMap.getString("name"));
        if (!newName.equals(entry.getName())) checkConnectionName(newName);
        
        // 1-1) 새로운 (변경된) Connection Entry 생성
        ConnectionEntry newEntry = createConnectionEntry(newName);
        
        // 2) 공통 속성 설정
        updateEntryValue(newEntry, entry, "dynamic", dataMap.getBoolean("dynamic"));
        
        // 3) 각 Entry 별 Value 설정
        updateEntryInfo(newEntry, dataMap, entry);
        
        // 4) Connection 초기화 (Connection Pooling 방식인 경우 Pool 생성 등)
        newEntry.init();

        return newEntry;
    }
    
    /**
     * Called after the common "dynamic" key is set and before init(). updateEntryValue and
     * updateEntryParamMap carry over the old values for keys the request omits.
     */
    protected abstract void updateEntryInfo(ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) throws DataException, RestException;
    
    protected void updateEntryValue(ConnectionEntry newEntry, ConnectionEntry entry, String key, Object value) {
        // When the request omits the value, the old entry's value is copied, so an update changes
        // only the keys that were sent.
        newEntry.setValue(key, (value == null ? entry.getValue(key) : String.valueOf(value)));
    }
    
    protected void updateEntryParamMap(ConnectionEntry newEntry, ConnectionEntry entry, String key, DataMap dataMap, String paramName) throws RestException {
        // An absent map keeps the old param. A present map replaces it completely and is validated
        // as in the create path.
        if (dataMap.getDataMap(paramName) == null) newEntry.setParam(key, entry.getParam(key));
        else setEntryParamMap(newEntry, key, dataMap, paramName);
    }
    
    /**
     * Connection 타입 별 각기 다른 생성자를 사용한 ConnectionEntry 구현 생성
     * @param connectionName 변경할 이름
     * @return 변경된 Connection Entry
     * @throws RestException 지원하지 않는 Connection 인 경우 예외 발생
     */
    protected abstract ConnectionEntry createConnectionEntry(String connectionName) throws RestException;
    
    protected String getMilliSecondStringFromSecond(DataMap dataMap, String name, long defaultValue) {
        // Input is in seconds, and a missing number uses the default. longValue drops any
        // fraction: 1.5 becomes 1, then "1000".
        long time = 
                (dataMap.getNumber(name) == null ? defaultValue : dataMap.getNumber(name).longValue());
        return String.valueOf(TimeUnit.MILLISECONDS.convert(time, TimeUnit.SECONDS));
    }
    
    protected String getMilliSecondStringFromSecond(DataMap dataMap, String name) {
        return getMilliSecondStringFromSecond(dataMap, name, DEFAULT_TIME_OUT);
    }
    
    protected String getMilliSecondStringFromSecond(DataMap dataMap) {
        return getMilliSecondStringFromSecond(dataMap, "timeOut");
    }
    
    protected long getSecondFromMilliSecond(ConnectionEntry entry, String key) {
        // Inverse conversion, which truncates: 1500 ms becomes 1 s. The stored value must parse as
        // a long.
        return TimeUnit.SECONDS.convert(Long.parseLong(entry.getValue(key)), TimeUnit.MILLISECONDS);
    }
    
    /**
	 * 
	 * Checks the validity of authentication type.
	 * @param authType Authentication type to be checked.
	 * @param types Allowed authentication types.
	 * @param paramName Parameter name reported when authType is not allowed.
	 * @param defaultValue Default authentication type used when authType is empty.
	 * @return Correct authentication type which can be used.
	 * @throws RestException
	 */
    protected String getAuthenticationType(String authType, String[] types, String paramName, String defaultValue) throws RestException {
        String verifedAuthType = authType;
        
        // A non-empty type must exactly match one of types, otherwise 2101. An empty type takes
        // the default when the default is non-empty; otherwise it is returned unchanged (null or
        // "").
        if (StringUtil.isEmpty(verifedAuthType) == false &&
                Arrays.asList(types).contains(verifedAuthType) == false)
        {
            throw new RestException(2101, paramName);
        }
        
        if (StringUtil.isEmpty(verifedAuthType) && StringUtil.isEmpty(defaultValue) == false) {
            verifedAuthType = defaultValue;
        }
        
        return verifedAuthType;
    }
    
    protected String getAuthenticationType(String authType, String[] types, String paramName) throws RestException {
        // With an empty default, an empty authType is returned as it was passed.
        return getAuthenticationType(authType, types, paramName, "");
    }
    
    private void checkConnectionName(String name) throws RestException {
        if (isValidConnectionName(name) == false)
        {
            throw new RestException(2905, name);
        }
    }
}
