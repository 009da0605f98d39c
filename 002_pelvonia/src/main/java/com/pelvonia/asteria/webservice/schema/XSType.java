package com.pelvonia.asteria.webservice.schema;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A common view of built-in, simple and complex types.
 */
public interface XSType {
    /** 기본 내장형임. SimpleType도 아니고 ComplexType도 아니지만 Type 정보를 가짐 */
    public static final int TYPE_BASE = 1;
    /** SimpleType형임. */
    public static final int TYPE_SIMPLE = 2;
    /** ComplexType형임. */
    public static final int TYPE_COMPLEX = 3; 
    
    /**
     * Returns TYPE_BASE, TYPE_SIMPLE or TYPE_COMPLEX.
     */
    public int getTypeType();
    
    public QName getQName();
    /**
	 * 이 객체에 속한 Element WSDL List를 리턴합니다.
	 * @return java.util.List
	 */
    public List getContainedElements();

    /**
     * Simple types return null here instead of a list.
     */
    public List getContainedAttributes();
}
