/*
 * Builds XML streams from byte arrays, strings, DOM Documents, files and input streams. It reuses
 * the text factory's encoding and line-feed handling and adds six XML settings: validation,
 * DOCTYPE system id, normalisation, output form, XML declaration and the empty-tag form. These
 * settings live in the StreamPropertiesXML reached through getXMLProperties(). They are filled by
 * the constructors, addProperty or addPropertyForReCreate, and the doSetProperties override copies
 * them onto each new stream. Streams read from a file take the separate setPropertiesForFromFile
 * path, which checks the stream type, applies the settings at most once, and finishes with either
 * applyProperties or whitespace normalisation.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategyText;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyXML;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * XMLオブジェクトを生成するファクトリクラスです。 本ファクトリクラスから生成したストリームに対して、 バリデーション(読み込み時)、形式設定(出力時) の設定を行うことができます。
 * 
 */
public class StreamFactoryXML extends StreamFactoryText {

    /**
     * コンストラクタ
     */
    StreamFactoryXML() {
        // The implicit super() has set type 2 and the string field definition, so both are
        // replaced here, and XML streams start with no field definition.
        _type = 256;

        setFieldDefinition(null);
    }

    /**
     * コンストラクタ
     * 
     * @param stream StreamDataXMLオブジェクト
     */
    StreamFactoryXML(StreamDataXML stream) {
        super(stream);
        _type = 256;

        // super(stream) has already taken the strategy, encoding and line feed, so this
        // constructor only overrides the field definition and copies the six XML settings from the
        // stream.
        setFieldDefinition(stream.getFieldDefinition());
        getXMLProperties().setValidate(stream.isValidating());
        getXMLProperties().setSystemId(stream.getDoctypeSystemId());
        getXMLProperties().setNormalize(stream.isNormalize());
        getXMLProperties().setOutputForm(stream.getOutputForm());
        getXMLProperties().setOutputXMLDeclaration(stream.isOutputXMLDeclaration());
        getXMLProperties().setEmptyTag(stream.isUseEmptyTag());
    }

    /**
     * コンストラクタ
     * 
     * @param factory StreamFactoryXMLオブジェクト
     */
    StreamFactoryXML(StreamFactoryXML factory) {
        super(factory);

        // The XML settings are read through the source factory's getters and written into this
        // factory's own properties object.
        getXMLProperties().setValidate(factory.isValidating());
        getXMLProperties().setSystemId(factory.getDoctypeSystemId());
        getXMLProperties().setNormalize(factory.isNormalize());
        getXMLProperties().setOutputForm(factory.getOutputForm());
        getXMLProperties().setOutputXMLDeclaration(factory.isOutputXMLDeclaration());
        getXMLProperties().setEmptyTag(factory.isUseEmptyTag());
    }

    /**
     * バイト列からStreamDataXMLを生成します。 検証する設定の場合は、ここでgetDocument()を呼び出して検証を行います。
     * 
     * @param bytes バイト列
     * @return 生成したストリームオブジェクト
     * @exception StreamException ストリーム生成時に例外が発生した場合
     */
    public StreamDataObject create(byte[] bytes) throws StreamException {

        final StreamDataXML ret = (StreamDataXML) getStrategy().create(bytes, getStreamProperties());
        setProperties(ret);
        if (isValidating()) {
            // The document returned by getDocument() is discarded, because the call is made only
            // so that validation happens during creation.
            ret.getDocument();
        }
        return ret;
    }

    /**
     * サポートしないため、UnsupportedOperationExceptionを投げます。
     * 
     * @param bytes バイト列
     * @param enc 文字エンコーディング
     * @return なし
     */
    public StreamDataObject create(byte[] bytes, String enc) throws StreamException {
        // This overrides the text factory's byte-and-encoding overload, so XML bytes are read only
        // through create(byte[]) with no external encoding.
        throw new UnsupportedOperationException();
    }

    public StreamDataObject create() throws StreamException {
        StreamDataXML ret = (StreamDataXML) getStrategy().create(getStreamProperties());
        setProperties(ret);
        return ret;
    }

    /**
     * StreamDataXMLを、文字列からの変換で生成します。
     * 
     * @param str 文字列
     * @return 生成されたStreamDataXMLオブジェクト
     * @throws StreamException ストリームでの処理に起因した問題が発生した場合
     */
    public StreamDataObject create(String str) throws StreamException {

        final StreamDataXML ret = (StreamDataXML) getTextStrategy().create(str, getStreamProperties());
        setProperties(ret);
        return ret;
    }

    /**
     * StreamDataXMLを、Documentから生成します。
     * 
     * @param doc Document
     * @return 生成されたStreamDataXMLオブジェクト
     * @throws StreamException ストリームでの処理に起因した問題が発生した場合
     */
    public StreamDataXML create(Document doc) throws StreamException {

        // The Document is wrapped directly in a StreamDataXML, bypassing the strategy, and then
        // goes through setProperties.
        final StreamDataXML ret = new StreamDataXML(doc);
        setProperties(ret);
        return ret;
    }

    /**
     * ファイルからXMLストリームを生成します。 ファイルサイズがintの最大値を超える場合は例外となります。
     * 
     * @param file XMLファイル
     * @return 生成したストリームオブジェクト
     * @exception StreamException ストリーム生成時に例外が発生した場合
     */
    public StreamDataObject create(File file) throws StreamException {

        // file.length() is a long, and anything above Integer.MAX_VALUE (2,147,483,647 bytes) is
        // refused before reading. For example, a 3,000,000,000-byte file raises a StreamException
        // carrying its name and length.
        if (file.length() > Integer.MAX_VALUE) {
            throw new StreamException(
                    2072,
                    file.getName(), Long.toString(file.length()));
        }
        try {
            final StreamDataXML ret = (StreamDataXML) getStrategy().create(file, getStreamProperties());
            // File input uses setPropertiesForFromFile instead of the inherited setProperties.
            setPropertiesForFromFile(ret);
            return ret;
        } catch (IOException e) {
            throw new StreamException(e);
        }
    }
        
    /**
     * ファイルからXMLストリームを生成した時のみ使用します。
     * 
     * @param stream StreamDataXMLオブジェクト
     * @throws StreamException ストリーム生成時に例外が発生した場合
     */
    private void setPropertiesForFromFile(StreamDataXML stream)
        throws StreamException {

        // A stream that is already marked returns at once, so calling this again on the same
        // stream changes nothing.
        if (stream.isPropertySet()) {
            return;
        }

        // Streamのタイプが正しいかどうか確認する。
        if (stream.getType() != _type) {
            // A stream whose type differs from this factory's _type is rejected, and the message
            // names both types.
            throw new StreamException(
                    2067,
                    StreamType.toString(_type),
                    StreamType.toString(stream.getType()));
        }

        // Passing true makes the field definition part of the settings written to the stream.
        doSetProperties(stream, true);

        if (getXMLProperties().getSystemId() != null) {
            // When a system id is set, applyProperties is called. Without one, only whitespace
            // normalisation is set on the stream.
            stream.applyProperties();
        } else {
            stream.setNormalizeWhitespace();
        }

        // The flag is set only after every step has succeeded, so if an earlier step throws, the
        // stream stays unmarked.
        stream.setPropertySet(true);
    }

    /**
     * 入力ストリームからXMLストリームを生成します。
     * 
     * @param input 入力ストリーム
     * @return 生成されたXMLストリーム
     */
    public StreamDataObject create(InputStream input) throws StreamException {

        try {
            final StreamDataXML ret = (StreamDataXML) getStrategy().create(input,
                    getStreamProperties());
            setProperties(ret);
            return ret;
        } catch (IOException e) {
            // IOException from the strategy is wrapped as a StreamException.
            throw new StreamException(e);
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
        StreamDataXML ret = (StreamDataXML) stream;

        // 生成したストリームに、DTD等の値を設定
        ret.setValidating(isValidating());
        // A null system id on the factory leaves whatever id the stream already holds.
        if (getXMLProperties().getSystemId() != null) {
            ret.setDoctypeSystemId(getXMLProperties().getSystemId());
        }
        ret.setNormalize(isNormalize());
        ret.setOutputForm(getOutputForm());
        ret.setOutputXMLDeclaration(isOutputXMLDeclaration());
        ret.setUseEmptyTag(isUseEmptyTag());
    }

    public void addProperty(String name, String value) throws CompileException {

        if (name.equals("Validate")) {
            // Values in the declaration form are parsed by FactoryHelper before they are stored.
            getXMLProperties().setValidate(FactoryHelper.parseBoolean(value));
        } else if (name.equals("DTDFilePath")) {
            // The DTD path is stored as the system id exactly as given, with no parsing or check.
            getXMLProperties().setSystemId(value);
        } else if (name.equals("Normalize")) {
            getXMLProperties().setNormalize(FactoryHelper.parseBoolean(value));
        } else if (name.equals("OutputForm")) {
            getXMLProperties().setOutputForm(FactoryHelper.parseOutputForm(value));
        } else if (name.equals("OutputXMLDeclaration")) {
            getXMLProperties().setOutputXMLDeclaration(FactoryHelper.parseBoolean(value));
        } else if (name.equals("EmptyTag")) {
            getXMLProperties().setEmptyTag(FactoryHelper.parseBoolean(value));
        } else {
            // Other names, including Encoding and LineFeed, go to the text factory's addProperty.
            super.addProperty(name, value);
        }
    }

    /**
     * チェックポイント再接続時に呼び出されるCreateメソッドを補助するメソッドです。 設定値をFactoryDeclarationで使用されている型の値ではなく StreamPropertyに格納されている型のまま設定します。
     * 
     * @param name 名前
     * @param value　値
     * @throws CompileException 不正な設定値が指定された場合
     */
    public void addPropertyForReCreate(String name, String value) throws CompileException {

        if (name.equals("Validate")) {
            // Boolean.parseBoolean gives true only for "true" in any letter case, and any other
            // text, including null, gives false.
            getXMLProperties().setValidate(Boolean.parseBoolean(value));
        } else if (name.equals("DTDFilePath")) {
            getXMLProperties().setSystemId(value);
        } else if (name.equals("Normalize")) {
            getXMLProperties().setNormalize(Boolean.parseBoolean(value));
        } else if (name.equals("OutputForm")) {
            // The output form is stored as its integer code, and non-numeric text makes parseInt
            // throw NumberFormatException.
            getXMLProperties().setOutputForm(Integer.parseInt(value));
        } else if (name.equals("OutputXMLDeclaration")) {
            getXMLProperties().setOutputXMLDeclaration(Boolean.parseBoolean(value));
        } else if (name.equals("EmptyTag")) {
            getXMLProperties().setEmptyTag(Boolean.parseBoolean(value));
        } else {
            // Unknown names go to the text factory's re-create variant, so an Encoding or LineFeed
            // value in stored form is also accepted here.
            super.addPropertyForReCreate(name, value);
        }
    }

    /*
     * 以下、プロパティーのgetterメソッドです。
     */

    /**
     * 正規化設定値を返します。
     * 
     * @return true:[正規化する]を指定 false:[正規化しない]を指定
     */
    public boolean isNormalize() {

        return getXMLProperties().isNormalize();
    }

    /**
     * 検証設定値を返します。
     * 
     * @return true:検証ON、false:検証OFF
     */
    public boolean isValidating() {

        return getXMLProperties().isValidate();
    }

    /**
     * XML宣言の有無を返します。
     * 
     * @return true:有りにする false:無しにする
     */
    public boolean isOutputXMLDeclaration() {

        return getXMLProperties().isOutputXMLDeclaration();
    }

    /**
     * DOCTYPEのSystemIDを取得します。
     * 
     * @return SystemID
     */
    public String getDoctypeSystemId() {

        return getXMLProperties().getSystemId();
    }

    /**
     * OutputFormを取得します。
     * 
     * @return OutputForm
     */
    public int getOutputForm() {

        return getXMLProperties().getOutputForm();
    }

    /**
     * 値が空のタグを出力時に[<tag/>]のようにするのかどうかを返します。
     * 
     * @return true:強制する false:強制しない
     */
    public boolean isUseEmptyTag() {

        return getXMLProperties().isEmptyTag();
    }

    /**
     * 基本ルートタグを持つXMLストリームを生成します。
     * 
     * @return 新規ストリームデータ
     * @exception StreamException ストリーム生成時に例外が発生した場合
     */
    public StreamDataObject createEmptyStream() throws StreamException {

        // The "<root/>" string goes through create(String), so the empty stream gets the same
        // setProperties step as any string input.
        return create("<root/>");
    }

    /**
     * デフォルトのストラテジを返します。
     */
    protected IStreamStrategy getDefaultStrategy() {

        return new StreamStrategyXML();
    }

    /* (非 Javadoc)
     * 
     * @see StreamFactory#getDefaultStreamProperties()
     */
    protected StreamProperties getDefaultStreamProperties() {

        return new StreamPropertiesXML();
    }

    private IStreamStrategyText getTextStrategy() {

        // The text factory's getTextStrategy is private, so this class keeps its own cast to
        // IStreamStrategyText.
        return (IStreamStrategyText) getStrategy();
    }

    private StreamPropertiesXML getXMLProperties() {

        // The cast requires the properties object to be a StreamPropertiesXML, which
        // getDefaultStreamProperties supplies in this class.
        return (StreamPropertiesXML) getStreamProperties();
    }

    /* (非 Javadoc)
     * 
     * @see StreamFactory#doEquals(StreamFactory)
     */
    protected boolean doEquals(StreamFactory sf) {

        final StreamFactoryXML sf2 = (StreamFactoryXML) sf;

        // The system id is compared through compare, and the boolean and integer settings are
        // compared with ==, after the text factory's checks.
        return super.doEquals(sf) &&
               isValidating() == sf2.isValidating() &&
                compare(getXMLProperties().getSystemId(), sf2.getXMLProperties().getSystemId()) &&
               isNormalize() == sf2.isNormalize() &&
               getOutputForm() == sf2.getOutputForm() &&
               isOutputXMLDeclaration() == sf2.isOutputXMLDeclaration() &&
               isUseEmptyTag() == sf2.isUseEmptyTag();
    }

}
