/*
 * Holds the settings for parameter-list streams: a mutable format number that defaults to 1. It
 * also has static accessors that return the fixed XML vocabulary of a parameter list, namely its
 * namespace URI, the ParameterList, Field and Value element names, and the name and type attribute
 * names.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

/**
 * パラメータリスト用ストリームプロパティクラス
 */
public class StreamPropertiesParameterList extends StreamProperties {
    /** serialVersionUID */
    private static final long serialVersionUID = 3322259987552557178L;
    /** 名前空間 URI */
    private final static String PARAMETERLIST_NSURI = "http://www.pelvonia.com/asteria/flowlibrary/ParameterList";
    

    /** 要素 ParameterList の名前*/
    private final static String _E_PARAMETERLIST = "ParameterList";

    /** 要素 Field の名前 */
    private final static String _E_FIELD = "Field";
    
    /** 要素 Value の名前 */
    private final static String _E_VALUE = "Value";

    
    /** 属性 name の名前 */
    private final static String _A_NAME = "name";

    /** 属性 type の名前 */
    private final static String _A_TYPE = "type";
    
    /** Format */
    private int     _format             = 1;

    /**
     * Format を取得する。
     * 
     * @return Format
     */
    public int getFormat() {
        return _format;
    }

    /**
     * These accessors are static and return constants, so callers can get the names without an
     * instance, and every caller sees the same strings.
     */
    public static String getNSURI() {
        return PARAMETERLIST_NSURI;
    }

    public static String getElementIdParameterList() {
        return _E_PARAMETERLIST;
    }

    public static String getElementIdField() {
        return _E_FIELD;
    }    

    public static String getElementIdValue() {
        return _E_VALUE;
    }    

    public static String getAttributeIdName() {
        return _A_NAME;
    }    

    public static String getAttributeIdType() {
        return _A_TYPE;
    }    
    
    /**
     * Format を設定する。
     * 
     * @param format Format
     */
    public void setFormat(int format) {
        // No range check is made; any int is stored as given.
        _format = format;
    }
}
