package com.pelvonia.asteria.mc.webapi.servlet;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractContents implements Contents {

   
    private String _contentType;
    /**
     * Created on the first setHeader call. Null means no header was ever set, and every reader
     * below treats null as empty. Insertion order is kept, and setting the same name again
     * replaces the value without moving it.
     */
    private LinkedHashMap<String,String> _headerMap = null;
   


    /**
     * (非 Javadoc)
     * 
     * @see com.pelvonia.asteria.mc.webapi.servlet.Contents#getContentType()
     */
    @Override
    public String getContentType() {
        return _contentType;
    }

    /**
     * (非 Javadoc)
     * 
     * @see com.pelvonia.asteria.mc.webapi.servlet.Contents#setContentType(java.lang.String)
     */
    @Override
    public void setContentType(String contentType) {
        this._contentType = contentType;
    }

  
    /**
     * 이 컨텐츠에 지정된 HTTP 헤더 정보의 집합을 리턴합니다.
     * 헤더정보가 지정되어 있지 않으면 길이가 0인 집합을 리턴합니다.
     * @return 이 컨텐츠에 지정된 HTTP 헤더 이름과 값을 가지고 있는 집합
     */
    @Override
    public Map<String,String> getHeaders() {
        if(_headerMap == null) {
            // Returns an immutable empty map. Once a header exists, the live internal map is
            // returned rather than a copy, so callers' changes affect the headers.
            return Collections.emptyMap();
        }
        return _headerMap;
    }

    /**
     * Headers 에 지정된 {@code name} 에 해당하는 값을 리턴합니다.
     * 지정된 값이 없으면 null 을 리턴합니다.
     * @param name 헤더 키 
     * @return {@code name} 에 해당하는 값
     */
    @Override
    public String getHeaderValue(String name) {
        return (_headerMap == null) ? null : _headerMap.get(name);
    }

    /**
     * Headers 에 지정된 키에 대한 {@link java.util.Iterator} 객체를 리턴합니다.
     * 지정된 데이터가 없다면 {@link Collections#emptyList()} 로 생성한 객체를 사용합니다.
     * @return 지정된 헤더 키에 대한 {@link java.util.Iterator} 객체
     */
    @Override
    public Iterator<String> getHeaderKeys() {
        if(_headerMap == null) {
            List<String> lst = Collections.emptyList();
            return lst.iterator();
        }
        return _headerMap.keySet().iterator();
    }

    /**
     * 지정된 {@code name}, {@code value} 쌍을 HTTP 헤더 정보에 설정합니다.
     * @param name 설정 대상 헤더 이름
     * @param value 설정대상 헤더 값
     */
    @Override
    public void setHeader(String name, String value) {
        if(_headerMap == null) {
            _headerMap = new LinkedHashMap<String,String>();
        }
        _headerMap.put(name, value);
    }

    
    /**
     * 지정된 헤더 정보가 있는지 반환합니다.
     * @return 지정된 헤더 정보가 있으면 true, 없으면 false 를 반환합니다.
     */
    @Override
    public boolean hasHeaders() {
        // False both when no header was ever set and when the map exists but is empty.
        return (_headerMap == null) ? false : !_headerMap.isEmpty();
    }

 
}
