/*
 * Builds text streams from strings, byte arrays, files, input streams or a checkpointed stream,
 * always through a text strategy. The encoding and the line feed are kept in the
 * StreamPropertiesText object returned by getStreamProperties(), not in fields of this class.
 * Every create method here hands its result to the inherited setProperties and calls terminate()
 * in a finally block, so terminate() runs whether creation succeeds or throws. The doSetProperties
 * override copies the encoding and line feed onto the new stream when they are non-null. Settings
 * come either from addProperty, which parses the declaration form, or from addPropertyForReCreate,
 * which takes the stored form used when reconnecting at a checkpoint.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategyText;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyText;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * テキストオブジェクトを生成するファクトリクラスです。
 */
public class StreamFactoryText extends StreamFactory {

    /**
     * コンストラクタ
     */
    StreamFactoryText() {
        _type = 2;

        // By default a text factory describes its data as a single string field.
        setFieldDefinition(StreamFactory.FIELD_DEF_STRING);
    }

    /**
     * コンストラクタ
     * 
     * @param stream StreamDataTextオブジェクト
     */
    StreamFactoryText(StreamDataText stream) {
        // The factory gets a fresh strategy from newInstance() on the stream's strategy, and then
        // copies the stream's encoding and line feed into its own properties.
        super(((IStreamStrategyText) stream.getStrategyForFactory()).newInstance());
        _type = 2;

        setFieldDefinition(StreamFactory.FIELD_DEF_STRING);
        setEncoding(stream.getEncoding());
        setLineFeed(stream.getLineFeed());
    }

    /**
     * コンストラクタ
     * 
     * @param streamFactoryStrategy IStreamStrategyTextインターフェースを実装した
     * オブジェクト
     */
    StreamFactoryText(IStreamStrategyText streamFactoryStrategy) {
        super(streamFactoryStrategy);

        _type = 2;
        setFieldDefinition(StreamFactory.FIELD_DEF_STRING);
    }

    /**
     * コンストラクタ
     * 
     * @param factory StreamFactoryTextオブジェクト
     */
    StreamFactoryText(StreamFactoryText factory) {
        super(factory);

        // After the superclass copy, the two text settings are written into this factory's
        // properties object.
        setEncoding(factory.getEncoding());
        setLineFeed(factory.getLineFeed());
    }

    /**
     * テキストを追加します。
     * 
     * @param data ストリームに加える文字列
     */
    public void add(String data) throws StreamException {

        // The string goes straight to the text strategy, and no stream is produced by this call.
        getTextStrategy().add(data);
    }

    public StreamDataObject create(byte[] b) throws StreamException {
        try{
            // This overload uses the generic strategy create with no explicit encoding.
            StreamDataObject ret = getStrategy().create(b, getStreamProperties());
            setProperties(ret);
            return ret;
        } finally {
            terminate();
        }
    }

    /**
     * チェックポイントファイルに保存されたテキストデータのストリームから、
     * 　再びストリームオブジェクトを生成します。
     * 
     * @param checkpointStream 文字変換前のテキストデータから生成したストリームオブジェクト
     * @param encoding 文字エンコーディング
     * @return 生成されたテキストストリーム
     */
    public StreamDataObject recreateCheckpointStream(StreamDataObject checkpointStream,
            String encoding) throws StreamException {

        try {
            // The checkpointed stream holds the text before character conversion, so the encoding
            // given here is what the strategy uses to rebuild it.
            StreamDataObject ret = getTextStrategy().recreateCheckpointStream(
                    checkpointStream, encoding, getStreamProperties());
            setProperties(ret);
            return ret;
        } finally {
            terminate();
        }
    }

    /**
     * StreamDataTextオブジェクトを生成します。
     * 
     * @param str 文字列データ
     * @return 生成されたStreamDataTextオブジェクト
     * @throws StreamException ストリームでの処理に起因した問題が発生した場合
     */
    public StreamDataObject create(String str) throws StreamException {

        try {
            StreamDataObject ret = getTextStrategy().create(str, getStreamProperties());
            setProperties(ret);
            return ret;
        } finally {
            terminate();
        }
    }

    /**
     * StreamDataTextオブジェクトを生成します。
     * 
     * @param bytes テキストデータ
     * @param enc バイト列から文字列に変換する際の文字エンコーディング
     * @return 生成されたStreamDataTextオブジェクト
     * @throws StreamException ストリームでの処理に起因した問題が発生した場合
     */
    public StreamDataObject create(byte[] bytes, String enc) throws StreamException {

        try {
            StreamDataObject ret = getTextStrategy().create(bytes, enc, getStreamProperties());
            setProperties(ret);
            return ret;
        } finally {
            terminate();
        }
    }

    /**
     * StreamDataTextオブジェクトを生成します。
     * 
     * @param file テキストデータが格納されたファイル
     * @param enc バイト列から文字列に変換する際の文字エンコーディング
     * @return 生成されたStreamDataTextオブジェクト
     * @throws StreamException ストリームでの処理に起因した問題が発生した場合
     */
    public StreamDataObject create(File file, String enc) throws StreamException {

        try {
            // The buffered file stream is closed in the inner finally before the outer terminate()
            // runs. An IOException from opening, reading or closing becomes a StreamException.
            InputStream is = new BufferedInputStream(new FileInputStream(file));
            try {
                return create(is, enc);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw new StreamException(e);
        } finally {
            terminate();
        }
    }

    /**
     * StreamDataTextオブジェクトを生成します。
     * 
     * @param input テキストデータが格納されたストリーム
     * @param enc バイト列から文字列に変換する際の文字エンコーディング
     * @return 生成されたStreamDataTextオブジェクト
     * @throws StreamException ストリームでの処理に起因した問題が発生した場合
     */
    public StreamDataObject create(InputStream input, String enc) throws StreamException {

        try{
            // The strategy's IOException is wrapped as a StreamException, and terminate() still
            // runs afterwards.
            StreamDataObject ret = getTextStrategy().create(input, enc, getStreamProperties());
            setProperties(ret);
            return ret;
        } catch (IOException e) {
            throw new StreamException(e);
        } finally {
            terminate();
        }
    }

    /**
     * 生成したストリームへ各種設定を行うメソッド
     * 
     * @param stream 生成したストリームオブジェクト
     * @param isSetFieldDef フィールド定義を設定するかどうか
     * @throws StreamException ストリーム生成時に例外が発生した場合
     */
    public void doSetProperties(StreamDataObject stream, boolean isSetFieldDef)
    throws StreamException {

        super.doSetProperties(stream, isSetFieldDef);

        // 生成したストリームに文字コードと改行コードを設定
        StreamDataText ret = (StreamDataText) stream;
        // A null encoding or line feed on the factory leaves the stream's own value in place
        // instead of overwriting it with null.
        if (getEncoding() != null) {
            ret.setEncoding(getEncoding());
        }
        if (getLineFeed() != null) {
            ret.setLineFeed(getLineFeed());
        }

    }

    public void addProperty(String name, String value) throws CompileException {

        if (name.equals("Encoding")) {
            // After parsing, the name is checked by encoding the name string itself with it.
            // getBytes throws UnsupportedEncodingException for a charset the JVM does not support,
            // and that is reported as a CompileException.
            setEncoding(FactoryHelper.parseEncoding(value));
            try {
                getEncoding().getBytes(getEncoding());
            } catch (UnsupportedEncodingException e) {
                throw new CompileException(
                        2034, name, value);
            }
        } else if (name.equals("LineFeed")) {    
            setLineFeed(FactoryHelper.parseLineFeed(value));
            // A null result from parseLineFeed is rejected, so no null line feed is stored by this
            // path.
            if (getLineFeed() == null) {
                throw new CompileException(
                        2034, name, value);
            }
        } else {
            super.addProperty(name, value);
        }
    }

    /**
     * チェックポイント再接続時に呼び出されるCreateメソッドを補助するメソッドです。 
     * 設定値をFactoryDeclarationで使用されている型の値ではなく
     * StreamPropertyに格納されている型のまま設定します。
     * 
     * @param name 名前
     * @param value　値
     * @throws CompileException 不正な設定値が指定された場合
     */
    public void addPropertyForReCreate(String name, String value)
    throws CompileException {

        // 改行コードは数値で渡されるため、対応するLineFeedに変換する。
        if (name.equals("Encoding")) {
            // In the stored form the encoding name is taken as given, without parseEncoding, and
            // then checked in the same way as in addProperty.
            setEncoding(value);
            try {
                getEncoding().getBytes(getEncoding());
            } catch (UnsupportedEncodingException e) {
                throw new CompileException(
                        2034, name, value);
            }
        } else if (name.equals("LineFeed")) {
            // The stored line feed is an integer code, and non-numeric text makes parseInt throw
            // NumberFormatException before the switch. For example, "2" maps to CRLF, while "6"
            // matches no case, leaves linefeed null and leads to the CompileException below.
            int i = Integer.parseInt(value);
            LineFeed linefeed = null;
            switch (i) {
                case 0:
                    linefeed = LineFeed.SYSTEM;
                    break;
                case 1:
                    linefeed = LineFeed.LF;
                    break;
                case 2:
                    linefeed = LineFeed.CRLF;
                    break;
                case 3:
                    linefeed = LineFeed.CR;
                    break;
                case 4:
                    linefeed = LineFeed.NO_CONVERSION;
                    break;
                case 5:
                    linefeed = LineFeed.AUTO_DETECT;
            }

            if (linefeed == null) {
                throw new CompileException(
                        2034, name, value);
            }
            setLineFeed(linefeed);
        } else {
            // Other names go to the superclass addProperty, not to a re-create variant.
            super.addProperty(name, value);
        }
    }

    /**
     * 文字コードを取得します。
     * 
     * @return 文字コード
     */
    public String getEncoding() {

        // The cast holds only while getStreamProperties() returns a StreamPropertiesText or one of
        // its subclasses.
        return ((StreamPropertiesText) getStreamProperties()).getEncoding();
    }

    /**
     * 文字コードを設定します。
     * 
     * @param encoding 文字コード
     */
    private void setEncoding(String encoding) {

        ((StreamPropertiesText) getStreamProperties()).setEncoding(encoding);
    }

    /**
     * 改行コードを取得します。
     * 
     * @return 改行コード
     */
    public LineFeed getLineFeed() {

        return ((StreamPropertiesText) getStreamProperties()).getLineFeed();
    }

    /**
     * 改行コードを設定します。
     * 
     * @param lf 改行コード
     */
    protected void setLineFeed(LineFeed lf) {

        ((StreamPropertiesText) getStreamProperties()).setLineFeed(lf);
    }

    /**
     * デフォルトのストラテジを返します。
     */
    protected IStreamStrategy getDefaultStrategy() {

        return new StreamStrategyText();
    }

    /* (非 Javadoc)
     * 
     * @see StreamFactory#getDefaultStreamProperties()
     */
    protected StreamProperties getDefaultStreamProperties() {

        // Supplies a StreamPropertiesText, the type that the encoding and line-feed accessors cast
        // to.
        return new StreamPropertiesText();
    }

    /**
     * StreamDataTextオブジェクトの生成に利用するストラテジオブジェクトを返します。
     * 
     * @return StreamDataTextオブジェクトの生成に利用するストラテジオブジェクト
     */
    private IStreamStrategyText getTextStrategy() {

        // Casting the strategy lets the text-specific create and add overloads be reached.
        return (IStreamStrategyText) getStrategy();
    }

    /* (非 Javadoc)
     * 
     * @see StreamFactory#doEquals(StreamFactory)
     */
    protected boolean doEquals(StreamFactory sf) {

        final StreamFactoryText sf2 = (StreamFactoryText) sf;

        // Equality adds the encoding and line feed, compared through compare, on top of the
        // superclass checks.
        return super.doEquals(sf) &&
               compare(getEncoding(), sf2.getEncoding()) &&
               compare(getLineFeed(), sf2.getLineFeed());
    }
}
