package com.pelvonia.asteria.flowlibrary2.stream;

/**
 * 固定長データ用ストリームプロパティクラス
 */
public class StreamPropertiesFixedString extends StreamPropertiesText {
    /** serialVersionUID */
    private static final long serialVersionUID = -2044538639397648683L;
    /** スタートロウ */
    private int     _startRow              = 1;
    /** デリミタ */
    private int     _delimiter             = 1;
    /** レコード長 */
    private int     _recordLength          = 0;
    /** スペース文字 */
    private byte    _spaceChar             = 0;
    /** パックデータ区切り文字 */
    private int     _packedSign            = 1;
    /** パックデータ符号フォーマット */
    private int     _packedSignFormat      = 0;
    /** ゾーンデータ区切り文字 */
    private int     _zonedSign             = 1;
    /** ゾーンデータ符号フォーマット */
    private int     _zonedSignFormat       = 0;
    /** SOSIコードを含めたデータ長を使用するか */
    private boolean _countShiftCode        = true;
    /** EBCDICか */
    private boolean _isEBCDIC              = false;
    /** シフトイン */
    private byte[]  _shiftIn;
    /** シフトアウト */
    private byte[]  _shiftOut;
    /** メモリ削減モードかどうか */
    private boolean _memoryReductionMode   = false; 
    
    /** スタートロウを既に適用したかどうか */
    private boolean _bStartRowApplied = false;

    /**
     * スタートロウを取得する。
     * 
     * @return スタートロー
     */
    public int getStartRow() {
        // Defaults to 1. No range check is made here or in the setter.
        return _startRow;
    }


    /**
     * スタートロウを設定する。
     * 
     * @param startRow スタートロウ
     */
    public void setStartRow(int startRow) {
        _startRow = startRow;
    }


    /**
     * デリミタを取得する。
     * 
     * @return デリミタ
     */
    public int getDelimiter() {
        return _delimiter;
    }


    /**
     * デリミタを設定する。
     * 
     * @param delimiter デリミタ
     */
    public void setDelimiter(int delimiter) {
        _delimiter = delimiter;
    }


    /**
     * レコード長を取得する。
     * 
     * @return レコード長
     */
    public int getRecordLength() {
        return _recordLength;
    }


    /**
     * レコード長を設定する。
     * 
     * @param recordLength レコード長
     */
    public void setRecordLength(int recordLength) {
        // Stored as given, with no range check. The default is 0.
        _recordLength = recordLength;
    }


    /**
     * パックデータ区切り文字を取得する。
     * 
     * @return パックデータ区切り文字
     */
    public int getPackedSign() {
        return _packedSign;
    }


    /**
     * パックデータ区切り文字を設定する。
     * 
     * @param packedSign パックデータ区切り文字
     */
    public void setPackedSign(int packedSign) {
        _packedSign = packedSign;
    }


    /**
     * パックデータ符号フォーマットを取得する。
     * 
     * @return パックデータ符号フォーマット
     */
    public int getPackedSignFormat() {
        return _packedSignFormat;
    }


    /**
     * パックデータ符号フォーマットを設定する。
     * 
     * @param packedSignFormat パックデータ符号フォーマット
     */
    public void setPackedSignFormat(int packedSignFormat) {
        _packedSignFormat = packedSignFormat;
    }


    /**
     * ゾーンデータ区切り文字を取得する。
     * 
     * @return ゾーンデータ区切り文字
     */
    public int getZonedSign() {
        return _zonedSign;
    }


    /**
     * ゾーンデータ区切り文字を設定する。
     * 
     * @param zonedSign ゾーンデータ区切り文字
     */
    public void setZonedSign(int zonedSign) {
        _zonedSign = zonedSign;
    }


    /**
     * ゾーンデータ符号フォーマットを取得する。
     * 
     * @return ゾーンデータ符号フォーマット
     */
    public int getZonedSignFormat() {
        return _zonedSignFormat;
    }


    /**
     * ゾーンデータ符号フォーマットを設定する。
     * 
     * @param zonedSignFormat ゾーンデータ符号フォーマット
     */
    public void setZonedSignFormat(int zonedSignFormat) {
        _zonedSignFormat = zonedSignFormat;
    }


    /**
     * SOSIコードを含めたデータ長を使用するかどうかを取得する。
     * 
     * @return SOSIコードを含めたデータ長を使用するかどうか
     */
    public boolean isCountShiftCode() {
        return _countShiftCode;
    }


    /**
     * SOSIコードを含めたデータ長を使用するかどうかを設定する。
     * 
     * @param countShiftCode SOSIコードを含めたデータ長を使用するかどうか
     */
    public void setCountShiftCode(boolean countShiftCode) {
        _countShiftCode = countShiftCode;
    }


    /**
     * EBCDICかどうかを取得する。
     * 
     * @return EBCDICかどうか
     */
    public boolean isEBCDIC() {
        return _isEBCDIC;
    }


    /**
     * EBCDICかどうかを設定する。
     * 
     * @param isEBCDIC EBCDICかどうか
     */
    public void setEBCDIC(boolean isEBCDIC) {
        _isEBCDIC = isEBCDIC;
    }


    /**
     * シフトインを取得する。
     * 
     * @return シフトイン
     */
    public byte[] getShiftIn() {
        // Returns the same array that was set, not a copy, so changes by the caller are seen here.
        // It is null until set.
        return _shiftIn;
    }


    /**
     * シフトインを設定する。
     * 
     * @param shiftIn シフトイン
     */
    public void setShiftIn(byte[] shiftIn) {
        // Keeps the caller's array reference. Later changes to that array change this property.
        _shiftIn = shiftIn;
    }


    /**
     * シフトアウトを取得する。
     * 
     * @return シフトアウト
     */
    public byte[] getShiftOut() {
        // Returns the same array that was set, not a copy. It is null until set.
        return _shiftOut;
    }


    /**
     * シフトアウトを設定する。
     * 
     * @param shiftOut シフトアウト
     */
    public void setShiftOut(byte[] shiftOut) {
        // Keeps the caller's array reference, as setShiftIn does.
        _shiftOut = shiftOut;
    }


    /**
     * スペース文字を取得する。
     * 
     * @return スペース文字
     */
    public byte getSpaceChar() {
        // Defaults to 0 until set.
        return _spaceChar;
    }


    /**
     * スペース文字を設定する。
     * 
     * @param spaceChar スペース文字
     */
    public void setSpaceChar(byte spaceChar) {
        _spaceChar = spaceChar;
    }


    /**
     * スタートロウを適用済みかどうかをチェックする。
     * 
     * @return スタートロウを適用済みかどうか
     */
    public boolean isStartRowApplied() {
        // Starts false for each new instance. Only the setter changes it.
        return _bStartRowApplied;
    }


    /**
     * スタートロウを適用済みかどうかを設定する。
     * 
     * @param startRowApplied スタートロウを適用済みかどうか
     */
    public void setStartRowApplied(boolean startRowApplied) {
        // Only this setter changes the flag. The class never resets it by itself.
        this._bStartRowApplied = startRowApplied;
    }


	/**
	 * メモリ削減モードかどうかを取得する。
	 * @return メモリ削減モードかどうか
	 */
	public boolean isMemoryReductionMode() {
		return _memoryReductionMode;
	}


	/**
	 * メモリ削減モードかどうかを設定する。
	 * @param memoryReductionMode メモリ削減モードかどうか
	 */
	public void setMemoryReductionMode(boolean memoryReductionMode) {
		// Defaults to false.
		this._memoryReductionMode = memoryReductionMode;
	}
}
