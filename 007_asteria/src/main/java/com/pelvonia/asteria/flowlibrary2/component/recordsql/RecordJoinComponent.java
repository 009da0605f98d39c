/*
 * Runtime side of RecordJoin, which joins exactly two input streams with one SQL query.
 * checkProperty resolves the output columns into SelectField pairs of stream number and field
 * number, and the JoinKey rows into pairs of field numbers. getSQL turns those pairs into a select
 * over the first input, joined to the second input with the chosen join clause and an "and" chain
 * of equal keys. Both getSQL and getKeyList read lists that only checkProperty fills, so
 * checkProperty must run first. getKeyList throws IllegalStateException if it has not.
 */
package com.pelvonia.asteria.flowlibrary2.component.recordsql;

import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.value.VariableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * コンポーネント名：RecordJoinComponent（レコード結合）<br>
 * <br>
 * @see RecordJoinAdapter
 */
public class RecordJoinComponent
    extends RecordSqlComponentBase {

    //メッセージコード
	private static final String ERROR_TWO_INPUT = "4";
	private static final String ERROR_NOT_INPUT1_FD = "5";
	private static final String ERROR_NOT_INPUT2_FD = "6";
	private static final String ERROR_NOT_OUTPUT_FD = "7";
	private static final String ERROR_NOT_EXIST_OUTPUT_FD = "8";
	private static final String ERROR_NOT_JOIN_KEY = "9";
	private static final String ERROR_NOT_EXIST_JOIN_KEY = "10";

    /** コンポーネント名 */
    static private final String COMPONENT_NAME = "RecordJoin";

    /** 結合モード */
    private final static String PROP_JOIN_MODE = "JoinMode";
    /**
     * The JoinMode default is "outer", which gives a left outer join. Any value not listed falls
     * back to an inner join in getJoinClauseModifier.
     */
    private final static String ENUM_INNER_JOIN = "inner";
    private final static String ENUM_LEFT_OUTER_JOIN = "outer";
    private final static String ENUM_RIGHT_OUTER_JOIN = "rightOuterJoin";
    private final static String ENUM_FULL_OUTER_JOIN = "fullOuterJoin";

    /** 結合キー */
    private final static String PROP_JOIN_KEY_CATEGORY = "JoinKey";

    /** 出力フィールド */
    private final static String PROP_OUTPUT_FIELD = "OutputField";

    /* JoinMode プロパティ */
    private StringProperty _propJoinMode = new StringProperty(PROP_JOIN_MODE, true, false, ENUM_LEFT_OUTER_JOIN);

    /** 結合キープロパティ */
    private SimpleCategoryProperty _propJoinKeyCategory = new SimpleCategoryProperty(PROP_JOIN_KEY_CATEGORY);

    /** RecordJoin専用のOutputFieldプロパティ */
    private SimpleCategoryProperty _propOutputField = new SimpleCategoryProperty(PROP_OUTPUT_FIELD);

    /** 入力１と２より選択されたカラムリスト (SelectField) */
    private List<SelectField> _selectColumns = null;

    /** JoinKeyリスト (JoinKey) */
    private List<KeyField> _joinKeys = null;

    /**
     * RecordJoinコンポーネントを構築します。
     */
    public RecordJoinComponent() {
        super();

		// The input must have exactly two links, and 112 is the accepted stream type mask for both
		// connectors.
		getInputConnector().setAcceptLinkCount(2);
		// レコード、固定長、CSV の各ストリーム型を受け付ける
		getInputConnector().setAcceptType(112);
		getOutputConnector().setAcceptType(112);

        // プロパティの登録 (常に表示)
        registerProperty(_propJoinMode);
        registerProperty(_propJoinKeyCategory);
        registerProperty(_propOutputField);
    }

    /** コンポーネント名を返す */
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    /**
     * プロパティチェックメソッド
     * @throws ComponentException
     */
    protected void checkProperty() throws ComponentException {

        FieldDefinition in1Fd = null;
        FieldDefinition in2Fd = null;
        FieldDefinition outFd = null;

		// The checks run in order: exactly two inputs, then non-empty field definitions for input
		// 1, input 2 and the output.
		if(_inputFds.length != 2)
			throw new ComponentExceptionByMessageCode(this, ERROR_TWO_INPUT);

		in1Fd = _inputFds[0];
		in2Fd = _inputFds[1];
		outFd = _factory.getFieldDefinition();

		if (in1Fd.getFieldCount() == 0)
			throw new ComponentExceptionByMessageCode(this,	ERROR_NOT_INPUT1_FD);

		if (in2Fd.getFieldCount() == 0)
			throw new ComponentExceptionByMessageCode(this,	ERROR_NOT_INPUT2_FD);

		if (outFd.getFieldCount() == 0)
			throw new ComponentExceptionByMessageCode(this,	ERROR_NOT_OUTPUT_FD);

        // With OutputField empty, every output field name is parsed. Otherwise the OutputField
        // values are parsed, so there is always at least one column.
        _selectColumns = new ArrayList<>(outFd.getFieldCount());

        // OutputField プロパティの内容から出力フィールドを作成する
        if (_propOutputField.size() == 0) {
            // OutputField プロパティが空のときは全カラムをリストする
            for (Iterator<String> it = outFd.keys(); it.hasNext();) {
                String outFieldName = it.next();
                _selectColumns.add(parseFieldName(outFieldName));
            }
        }
        else {
            for (Iterator<String> it = _propOutputField.keySet().iterator(); it.hasNext();) {
                String key = it.next();

                String outFieldName = _propOutputField.getValue(key).strValue();
                _selectColumns.add(parseFieldName(outFieldName));
            }
        }

        // JoinKey プロパティから結合キーフィールドを作成する
        VariableList list = _propJoinKeyCategory.getVariables();
        // In each JoinKey entry the name is the input 1 field and the value is the input 2 field.
        // A field number of 0 means not found, and the error carries the raw name and the side it
        // came from, 1 or 2.
        if (list == null || list.size() == 0)
            throw new ComponentExceptionByMessageCode(this,	ERROR_NOT_JOIN_KEY);
        _joinKeys = new ArrayList<>(list.size());
        int n = list.size();
        for (int i = 0; i < n; i++) {
			String in1KeyName = getFieldName(1, list.getName(i));
			String in2KeyName = getFieldName(2, list.getValue(i).strValue());
            int fieldNumber1 = getInputFieldNumber(in1Fd, in1KeyName);
            if (fieldNumber1 == 0)
                throw new ComponentExceptionByMessageCode(this,	ERROR_NOT_EXIST_JOIN_KEY, list.getName(i), Integer.valueOf(1));

            int fieldNumber2 = getInputFieldNumber(in2Fd, in2KeyName);
            if (fieldNumber2 == 0) {
                throw new ComponentExceptionByMessageCode(this,	ERROR_NOT_EXIST_JOIN_KEY, list.getValue(i).strValue(), Integer.valueOf(2));
            }
            _joinKeys.add(new JoinKey(fieldNumber1, fieldNumber2));
        }
    }

    /**
     * 出力フィールド名を解析する
     * 
     * @param outFieldName String
     * @throws ComponentException
     * @return SelectField
     */
    private SelectField parseFieldName(String outFieldName) throws ComponentException {
        // A name without a period uses input 1's table. Otherwise the text before the first period
        // is the table and the rest is the field, so "in[2].CODE" gives stream 2 and field CODE.
        String tableName = getSqlTableName(1);
        String fieldName = outFieldName;
        int periodIndex = outFieldName.indexOf('.');
        if (periodIndex != -1) {
            tableName = outFieldName.substring(0, periodIndex);
			fieldName = outFieldName.substring(periodIndex+1);
        }

        int streamNumber = getInputStreamNumber(tableName);
        if(streamNumber == 0)
                throw new ComponentExceptionByMessageCode(this, ERROR_NOT_EXIST_OUTPUT_FD, outFieldName);

        // Stream number 1 is looked up in the first input's definition, and any other non-zero
        // number in the second.
        int fieldNumber = getInputFieldNumber(streamNumber == 1? _inputFds[0]: _inputFds[1], fieldName);
        if(fieldNumber == 0)
                throw new ComponentExceptionByMessageCode(this, ERROR_NOT_EXIST_OUTPUT_FD, outFieldName);

        return new SelectField(streamNumber, fieldNumber);
    }

    /**
     * SQL文を作成する
     * 
     * @return SQL文
     */
    protected String getSQL() throws ComponentException {
        // With two columns and one key this builds "select T1.A,T2.B from T1 left outer join T2 on
        // T1.K = T2.K", where T1, T2, A, B and K stand for the names returned by getSqlTableName
        // and getSqlFieldName.
        StringBuilder buf = new StringBuilder(512);
        buf.append("select ");

        int n = _selectColumns.size();
        for (int i = 0; i < n; i++) {
        	SelectField sf = _selectColumns.get(i);
            buf.append(getSqlTableName(sf.getStreamNumber())).append(".").append(getSqlFieldName(sf.getFieldNumber())).append(",");
        }

        // 最後の','を取り除く
        buf.setLength(buf.length() - 1);
        
        buf.append(" from ").append(getSqlTableName(1))
			.append(" ");
		buf.append(getJoinClauseModifier()).append(" ");
		buf.append(getSqlTableName(2));
		buf.append(" on ");

		// checkProperty rejects an empty key list, so there is always a trailing " and " to trim.
		// With two keys the clause reads "T1.K1 = T2.K1 and T1.K2 = T2.K2".
		int n1 = _joinKeys.size();
		for (int i = 0;i<n1; i++) {
			JoinKey key = (JoinKey)_joinKeys.get(i);
			buf.append(getSqlTableName(1)).append(".").append(getSqlFieldName(key.getFieldNumber1())).append(" = ").append(getSqlTableName(2)).append(".").append(getSqlFieldName(key.getFieldNumber2())).append(" and ");
		}
		buf.setLength(buf.length() - " and ".length());

        return buf.toString();
    }

    /**
     * 結合句(INNER JOIN, LEFT OUTER JOIN, RIGHT OUTER JOIN, FULL OUTER JOIN)を返す
     *
     * @return 結合句修飾子
     */
    private String getJoinClauseModifier() {
        // JoinMode is matched against the enum constants, and "inner" together with any other
        // value takes the default branch.
        String joinMode = _propJoinMode.strValue();

		String modifier;
		switch (joinMode){
			case ENUM_LEFT_OUTER_JOIN :
				modifier = "left outer join";
				break;
			case ENUM_RIGHT_OUTER_JOIN :
				modifier = "right outer join";
				break;
			case ENUM_FULL_OUTER_JOIN :
				modifier = "full outer join";
				break;
			default :								//case ENUM_INNER_JOIN		
				modifier = "inner join";
				break;
		}

        return modifier;
    }
    
    /**
     * キーリストを取得する
     * 
     * @return JoinKeyのリスト
     */
    protected List<KeyField> getKeyList() throws ComponentException {

        // Keys exist only after checkProperty, so an earlier call fails here instead of returning
        // null.
        if (_joinKeys == null)
            throw new IllegalStateException("_joinKeys is null.");

        return _joinKeys;
    }

	/** 入力ストリームの番号を取得します
	 * @param tableName	SQLテーブル名
	 * @return 入力ストリーム番号、該当しないとき 0
	 */
	private int getInputStreamNumber(String tableName){

		// Parses the digits between position 3 and the first "]", so "in[2]" gives 2. A missing
		// "]" or non-numeric text makes the parse throw, and the method returns 0, which callers
		// treat as not found.
		if(tableName == null || tableName.length() == 0)
			return 0;
		try{
			String number = tableName.substring("in[".length(),  tableName.indexOf(']'));
			return Integer.parseInt(number);
		}
		catch(Exception e){
			return 0;
		}
	}

	/**
	 * 結合キー (入力1と入力2のフィールド番号の組)
	 */
	private class JoinKey implements KeyField{
		/**
		 * A pair of 1-based field numbers, one in input 1 and one in input 2. getFieldNumber
		 * accepts only stream 1 or 2, and getOrder returns null because join keys carry no sort
		 * order.
		 */
		private int _fieldNumber1;
		private int _fieldNumber2;

		public JoinKey(int fieldNumber1, int fieldNumber2){
			_fieldNumber1 = fieldNumber1;
			_fieldNumber2 = fieldNumber2;
		}
		public int getFieldNumber(int streamNumber){
			switch(streamNumber){
				case 1:
					return getFieldNumber1();
				case 2:
					return getFieldNumber2();
				default:
					throw new IllegalArgumentException("Invalid stream number : " + streamNumber);
			}
		}
		public int getFieldNumber1(){
			return _fieldNumber1;
		}
		public int getFieldNumber2(){
			return _fieldNumber2;
		}
		public String getOrder(int streamNumber){
			return null;
		}
	}
	/**
	 * One selected output column: the input stream it comes from (1 or 2) and its field number
	 * there, read by getSQL.
	 */
	private class SelectField{
		private int _streamNumber;
		private int _fieldNumber;

		public SelectField(int streamNumber, int fieldNumber){
			_streamNumber = streamNumber;
			_fieldNumber = fieldNumber;
		}
		public int getStreamNumber(){
			return _streamNumber;
		}
		public int getFieldNumber(){
			return _fieldNumber;
		}
	}


/**
 * Returns an empty stream built by the output connector's own stream factory.
 */
public StreamDataObject getIgnoreThroughStream() throws StreamException{
	return getOutputConnector().getStreamFactory().createEmptyStream();
}
}
