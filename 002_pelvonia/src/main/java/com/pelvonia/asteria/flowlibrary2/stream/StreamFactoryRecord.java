/*
 * Builds record streams from lists of Value arrays, from raw bytes or from a JDBC ResultSet by
 * delegating to a record strategy. Each create path ends by passing the resulting stream to the
 * inherited setProperties. The single-argument and two-argument ResultSet overloads both funnel
 * into the four-argument version, which returns the stream paired with a Boolean that the strategy
 * supplies. The add method hands single records straight to the same strategy.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategyRecord;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyRecord;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.value.Value;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * レコードオブジェクトを生成するファクトリクラスです。
 */
public class StreamFactoryRecord extends StreamFactory {

    /**
     * コンストラクタ
     */
    StreamFactoryRecord() {
        _type = 16;
    }

    /**
     * コンストラクタ
     * 
     * @param stream StreamDataRecordオブジェクト
     */
    StreamFactoryRecord(StreamDataRecord stream) {
        // The factory gets its own strategy from newInstance() on the stream's strategy, and then
        // takes over the stream's field definition.
        super(((IStreamStrategyRecord) stream.getStrategyForFactory()).newInstance());
        _type = 16;

        setFieldDefinition(stream.getFieldDefinition());
    }
    
    StreamFactoryRecord(IStreamStrategyRecord strategy) {
        super(strategy);

        _type = 16;
    }

    StreamFactoryRecord(StreamFactoryRecord factory) {
        super(factory);
    }

    /**
     * StreamDataRecordオブジェクトを生成します。
     * 
     * @param list Value型の配列からなるリスト
     * @return 生成されたStreamDataRecordオブジェクト
     */
    public StreamDataRecord create(List<Value[]> list) throws StreamException {
    
        // getStrategy() is cast to IStreamStrategyRecord, so a factory holding a strategy of
        // another kind fails here with ClassCastException.
        final StreamDataRecord ret = (StreamDataRecord) ((IStreamStrategyRecord) getStrategy()).
                create(list, getStreamProperties());
        setProperties(ret);
        return ret;
    }
    
    public StreamDataObject create(byte[] b) throws StreamException {
        final StreamDataRecord ret = (StreamDataRecord) getStrategy().create(b,
                getStreamProperties());
        setProperties(ret);
        return ret;    
    }
    
    public StreamDataObject create(ResultSet rs) throws StreamException {
        // Uses false for supportNvarchar.
        return create(rs, false);
    }
        
    public StreamDataObject create(ResultSet rs, boolean supportNvarchar) throws StreamException {
        // Passes 0 as start and 0 as count, and keeps only the stream from the returned Pair,
        // dropping the Boolean.
        return create(rs, 0, 0, supportNvarchar).first;
    }

    /**
     * ResultSetオブジェクトを入力としてストリームを生成するメソッドです。
     * 
     * @param rs 入力となるResultSet
     * @param start ResultSetレコードの取り出し開始位置
     * @param cnt 取り出すレコードの数
     * @param supportNvarchar nvarcharをサポートするかどうか
     * @return 生成されたストリームオブジェクトを含むPair
     * @throws StreamException ストリームでの処理に起因した問題が発生した場合
     */
    public Pair<StreamDataObject, Boolean> create(ResultSet rs, int start, int cnt, boolean supportNvarchar) throws StreamException {

        final Pair<StreamDataObject, Boolean> ret = ((IStreamStrategyRecord) getStrategy()).
        create(rs, start, cnt, supportNvarchar, getStreamProperties());
        // setProperties is applied to the stream inside the pair, and the Pair itself is returned
        // unchanged to the caller.
        setProperties(ret.first);    
        return ret;
    }

    /**
     * 新規ストリームオブジェクトを生成します。
     * 
     * @return 新規ストリームデータ
     */
    public StreamDataObject createEmptyStream() throws StreamException {

        // The empty list still goes through the strategy and setProperties, so the empty stream
        // gets the same post-processing as a filled one.
        return create(new ArrayList<Value[]>());
    }

    /**
     * ストラテジオブジェクトに値を1件追加するメソッドです。
     * 
     * @param record Value型の値の配列
     */
    public void add(Value[] record) throws StreamException {
        ((IStreamStrategyRecord) getStrategy()).add(record);
    }

    /**
     * デフォルトのストラテジを返します。
     */
    protected IStreamStrategy getDefaultStrategy() {
    
        return new StreamStrategyRecord();
    }

    /* (非 Javadoc)
     * 
     * @see StreamFactory#getDefaultStreamProperties()
     */
    protected StreamProperties getDefaultStreamProperties() {

        return new StreamProperties();
    }
}
