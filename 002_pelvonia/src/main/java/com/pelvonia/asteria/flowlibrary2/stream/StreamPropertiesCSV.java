package com.pelvonia.asteria.flowlibrary2.stream;

/**
 * CSVファイルの読み込み、及び書き込みに必要な設定項目を格納します。
 * 
 */
public class StreamPropertiesCSV extends StreamPropertiesText implements Cloneable {

    /**
     * _startRow is serialized along with the other settings.
     */
    private static final long serialVersionUID = -1682536903753443604L;
    
    /** 読み込み時の開始行 */
    private int _startRow = 1;

    /** フィールド区切り文字 */
    private char _separator = ',';

    /** フィールド囲み文字 */
    private char _quote = '\"';

    /** NULL値の囲み方 */
    private int _nullQuoting = 1;

    /** フィールド名出力の有無 */
    private int _outputFieldName = 1;

    /** 囲み処理文字のエスケープモード */
    private int _escapeMode = 2;

    /** フィールド囲み文字の付加モード */
    private int _quoteTarget = 1;

    /** 読み込み時のトリムの有無 */
    private boolean _bReadTrim = true;
    
    /** メモリ削減モード */    
    private boolean _memoryReductionMode = false;

    /** 開始行情報適用済みフラグ */
    private boolean _bStartRowApplied = false;
    
    /**
     * フィールド区切り文字を取得します。 
     * 
     * @return フィールド区切り文字
     */
    public char getSeparator() {
        return _separator;
    }
    
    /**
     * フィールド区切り文字を設定します。
     * 
     * @param separator フィールド区切り文字
     */
    public void setSeparator(char separator) {
        _separator = separator;
    }

    /**
     * フィールド囲み文字を取得します。
     * 
     * @return フィールド囲み文字
     */
    public char getQuote() {
        return _quote;
    }
    
    /**
     * フィールド囲み文字を設定します。
     * 
     * @param quote フィールド囲み文字
     */
    public void setQuote(char quote) {
        _quote = quote;
    }

    /**
     * 読み込み時の開始行を取得します
     * 
     * @return 読み込み時の開始行
     */
    public int getStartRow() {
        // _startRow is serialized, so a deserialized instance reports the configured start row.
        return _startRow;
    }
    
    /**
     * 読み込み時の開始行を設定します
     * 
     * @param startRow 読み込み時の開始行
     */
    public void setStartRow(int startRow) {
        _startRow = startRow;
    }

    /**
     * NULL値の囲み方を取得します。
     * 
     * @return NULL値の囲み方
     */
    public int getNullQuoting() {
        return _nullQuoting;
    }
    
    /**
     * NULL値の囲み方を設定します。
     * 
     * @param nullQuoting NULL値の囲み方
     */
    public void setNullQuoting(int nullQuoting) {
        _nullQuoting = nullQuoting;
    }

    /**
     * フィールド名出力の有無を取得します。
     * 
     * @return フィールド名出力の有無
     */
    public int getOutputFieldName() {
        return _outputFieldName;
    }
    
    
    /**
     * フィールド名出力の有無を設定します。 
     * 
     * @param outputFieldName フィールド名出力の有無
     */
    public void setOutputFieldName(int outputFieldName) {
        _outputFieldName = outputFieldName;
    }

    /**
     * 囲み処理文字のエスケープモードを取得します。
     * 
     * @return 囲み処理文字のエスケープモード
     */
    public int getEscapeMode() {
        return _escapeMode;
    }
    
    /**
     * 囲み処理文字のエスケープモードを設定します。
     * 
     * @param escapeMode 囲み処理文字のエスケープモード
     */
    public void setEscapeMode(int escapeMode) {
        _escapeMode = escapeMode;
    }

    /**
     * フィールド囲み文字の付加モードを取得します。
     * 
     * @return フィールド囲み文字の付加モード
     */
    public int getQuoteTarget() {
        return _quoteTarget;
    }
    
    /**
     * フィールド囲み文字の付加モードを設定します。
     * 
     * @param quoteTarget フィールド囲み文字の付加モード
     */
    public void setQuoteTarget(int quoteTarget) {
        _quoteTarget = quoteTarget;
    }

    /**
     * 読み込み時のトリムの有無を取得します。
     * 
     * @return 読み込み時のトリムの有無
     */
    public boolean isReadTrim() {
        return _bReadTrim;
    }
    
    /**
     * 読み込み時のトリムの有無を設定します。
     * 
     * @param readTrim 読み込み時のトリムの有無
     */
    public void setReadTrim(boolean readTrim) {
        _bReadTrim = readTrim;
    }

    /* (非 Javadoc)
     *
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        // The copy is built field by field through setters, so any new field must also be added
        // here or clones will lose it.
        final StreamPropertiesCSV clonedObject = new StreamPropertiesCSV();

        // The field definition object is shared by reference, not copied.
        clonedObject.setFieldDef(getFieldDef());
        // Line feed and encoding come from the StreamPropertiesText parent class and must be
        // copied explicitly.
        clonedObject.setLineFeed(getLineFeed());
        clonedObject.setEncoding(getEncoding());
        
        clonedObject.setEscapeMode(_escapeMode);
        clonedObject.setNullQuoting(_nullQuoting);
        clonedObject.setOutputFieldName(_outputFieldName);
        clonedObject.setQuote(_quote);
        clonedObject.setQuoteTarget(_quoteTarget);
        clonedObject.setReadTrim(_bReadTrim);
        clonedObject.setSeparator(_separator);
        // Like serialization, clone keeps the start row.
        clonedObject.setStartRow(_startRow);
        clonedObject.setMemoryReductionMode(_memoryReductionMode);
        // The applied flag is copied as well, so the clone reports the same state as the original.
        clonedObject.setStartRowApplied(_bStartRowApplied);
        
        return clonedObject;
    }    
    
    /**
     * _bStartRowAppliedを返します。
     * 
     * @return  _bStartRowApplied
     */
    public boolean isStartRowApplied() {
        return _bStartRowApplied;
    }

    
    /**
     * _bStartRowAppliedをセットします。
     * 
     * @param startRowApplied  _bStartRowApplied
     */
    public void setStartRowApplied(boolean startRowApplied) {
        _bStartRowApplied = startRowApplied;
    }    
    
    /**
     * メモリ削減モードか否かを取得します。
     * @return isMemoryReductionMode
     */
    public boolean isMemoryReductionMode() {        
        return _memoryReductionMode;
    }

    /**
     * メモリ削減モードのオンオフ設定をします。
     * 
     * @param memoryReductionMode _memoryReductionMode
     */
    public void setMemoryReductionMode(boolean memoryReductionMode) {               
        _memoryReductionMode = memoryReductionMode;
    }
}
