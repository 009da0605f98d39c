package com.pelvonia.asteria.flowlibrary2.stream;

/**
 * XMLデータ用ストリームプロパティクラス
 */
public class StreamPropertiesXML extends StreamPropertiesText {
    /** serialVersionUID */
    private static final long serialVersionUID = -1935125657597980022L;

    /** 入力時検証をするかどうか */
    private boolean _validate   = false;
    /** システムID */
    private String  _systemId   = null;
    /** 名前空間とか処理するどうか */
    private boolean _normalize  = true;
    /** 出力形式 */
    private int     _outputForm = 0;
    /** 出力時にXML宣言をするかどうか */
    private boolean _outputXMLDeclaration   = true;
    
    /** 空データ要素を出力するかどうか */
    private boolean _bEmptyTag = true;
    
    /**
     * Validate を取得する。
     * 
     * @return Validate
     */
    public boolean isValidate() {
        // Defaults to false, so input is not validated unless this is enabled.
        return _validate;
    }
    
    /**
     * Validate を設定する。
     * 
     * @param validate Validate
     */
    public void setValidate(boolean validate) {
        _validate = validate;
    }
    
    /**
     * SystemId を取得する。
     * 
     * @return SystemId
     */
    public String getSystemId() {
        // Null until set. It is stored as given.
        return _systemId;
    }
    
    /**
     * SystemId を設定する。
     * 
     * @param systemId SystemId
     */
    public void setSystemId(String systemId) {
        _systemId = systemId;
    }
    
    /**
     * Normalize を取得する。
     * 
     * @return Normalize
     */
    public boolean isNormalize() {
        // Defaults to true.
        return _normalize;
    }
    
    /**
     * Normalize を設定する。
     * 
     * @param normalize Normalize
     */
    public void setNormalize(boolean normalize) {
        _normalize = normalize;
    }

    /**
     * 出力形式を取得する。
     * 
     * @return 出力形式
     */
    public int getOutputForm() {
        // Defaults to 0. setOutputForm stores any value without a check.
        return _outputForm;
    }

    
    /**
     * 出力形式を設定する。
     * 
     * @param outputForm 出力形式
     */
    public void setOutputForm(int outputForm) {
        _outputForm = outputForm;
    }

    
    /**
     * 出力時にXML宣言をするかどうかを取得する。
     * 
     * @return 出力時にXML宣言をするかどうか
     */
    public boolean isOutputXMLDeclaration() {
        // Defaults to true.
        return _outputXMLDeclaration;
    }

    
    /**
     * 出力時にXML宣言をするかどうかを設定する。
     * 
     * @param outputXMLDeclaration 出力時にXML宣言をするかどうか
     */
    public void setOutputXMLDeclaration(boolean outputXMLDeclaration) {
        _outputXMLDeclaration = outputXMLDeclaration;
    }

    
    /**
     * XMLの空データ要素を出力するかどうかを取得する。
     * 
     * @return 出力されるかどうか
     */
    public boolean isEmptyTag() {
        // Defaults to true.
        return _bEmptyTag;
    }

    
    /**
     * XMLの空データ要素を出力するかどうかを設定する。
     * 
     * @param emptyTag 出力されるかどうか
     */
    public void setEmptyTag(boolean emptyTag) {
        this._bEmptyTag = emptyTag;
    }
}
