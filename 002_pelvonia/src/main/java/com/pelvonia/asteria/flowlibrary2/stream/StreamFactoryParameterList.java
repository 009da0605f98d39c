/*
 * Builds parameter-list streams through a strategy and gives each one an output format, XML (1) or
 * JSON (2). The format comes from the constructor's source or from the "OutputFormat" property
 * that addProperty parses. Each create method asks the strategy for the stream and then hands it
 * to the inherited setProperties. The doSetProperties override writes the format after the
 * superclass settings, and doEquals adds the format to the superclass comparison.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyParameterList;

/**
 * パラメータリストオブジェクトを生成するファクトリクラスです。
 */
public class StreamFactoryParameterList extends StreamFactory {

    /** 変換後の形式(1:XML、2:JSON) */
    private int _format = 1;

    /**
     * コンストラクタ
     */
    StreamFactoryParameterList() {
        _type = 8;
    }

    /**
     * コンストラクタ
     *
     * @param stream StreamDataParameterListオブジェクト
     */
    StreamFactoryParameterList(StreamDataParameterList stream) {
        _type = 8;
        // Taking the format from the existing stream makes a factory rebuilt from that stream
        // produce streams with the same output format.
        _format = stream.getOutputFormat();

        setFieldDefinition(stream.getFieldDefinition());
    }

    /**
     * コンストラクタ
     *
     * @param factory StreamFactoryParameterListオブジェクト
     */
    StreamFactoryParameterList(StreamFactoryParameterList factory) {
        super(factory);

        _format = factory._format;
    }

    public StreamDataObject create(byte[] b) throws StreamException {
        // The strategy's result is cast to StreamDataParameterList, so the strategy from
        // getStrategy() must produce that type or this call fails with ClassCastException.
        StreamDataParameterList ret = (StreamDataParameterList) getStrategy().create(b,
                getStreamProperties());
        setProperties(ret);
        return ret;
    }

    /**
     * StreamDataParameterListオブジェクトを生成します。
     *
     * @return 生成されたStreamDataParameterListオブジェクト
     * @throws StreamException ストリーム処理に関するエラーが発生した場合
     */
    public StreamDataParameterList create() throws StreamException {
        StreamDataParameterList ret = (StreamDataParameterList)
                        getStrategy().create(getStreamProperties());
        setProperties(ret);
        return ret;
    }

    /**
     * 新規ストリームオブジェクトを生成します。
     *
     * @return 新規ストリームデータ
     */
    public StreamDataObject createEmptyStream() throws StreamException {
        // Builds the empty stream directly with an empty FlatFieldDefinition, without going
        // through the strategy or setProperties.
        return new StreamDataParameterList(new FlatFieldDefinition());
    }

    /**
     * 生成したストリームへ各種設定を行うメソッド
     *
     * @param stream 生成したストリームオブジェクト
     * @param isSetFieldDef フィールド定義を設定するかどうか
     * @throws StreamException ストリーム生成時に例外が発生した場合
     */
    protected void doSetProperties(StreamDataObject stream, boolean isSetFieldDef)
    throws StreamException {

        super.doSetProperties(stream, isSetFieldDef);

        StreamDataParameterList pl = ((StreamDataParameterList) stream);
        // Runs after the superclass settings and writes this factory's current format onto the
        // stream.
        pl.setOutputFormat(_format);

    }

    public void addProperty(String name, String value) throws CompileException {

        if (name.equals("OutputFormat")) {
            // Matching is exact and case-sensitive: "JSON" gives 2 and "XML" gives 1, while "json"
            // or a null value falls through to the CompileException.
            if ("JSON".equals(value)) {
                _format = 2;
            } else if ("XML".equals(value)) {
                _format = 1;
            } else {
                throw new CompileException(1006,
                        name, value);
            }
        } else {
            // Any other property name goes to the superclass.
            super.addProperty(name, value);
        }
    }

    /**
     * デフォルトのストラテジを返します。
     */
    protected IStreamStrategy getDefaultStrategy() {

        return new StreamStrategyParameterList();
    }

    /* (非 Javadoc)
     *
     * @see StreamFactory#getDefaultStreamProperties()
     */
    protected StreamProperties getDefaultStreamProperties() {

        return new StreamProperties();
    }

    /* (非 Javadoc)
     *
     * @see StreamFactory#doEquals(StreamFactory)
     */
    protected boolean doEquals(StreamFactory sf) {

        final StreamFactoryParameterList sf2 = (StreamFactoryParameterList) sf;

        // Equality needs both the superclass comparison and the same format, and the cast needs sf
        // to be a StreamFactoryParameterList.
        return super.doEquals(sf) &&
                _format == sf2._format;
    }
}
