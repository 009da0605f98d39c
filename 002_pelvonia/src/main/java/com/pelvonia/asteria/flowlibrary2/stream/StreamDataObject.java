package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategyFB;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;

/**
 * ストリームデータです。
 *
 * <p>実際のデータへのアクセスは、専用の {@link IStreamDataStrategy}を介して
 * 行います。このクラス自体は、コンテント、プロパティ、ストラテジーを
 * まとめるコンテナになっています。</p>
 *
 * <p>また、{@link RecordSet} としても作用します。</p>
 *
 * <p>このクラスは、最低、以下のものを保持しています。</p>
 *
 * <table border="1"><tr><th>Value</th><td>説明</td></tr>
 * <tr><th>StreamContent</th><td>ストリームの状態や、実データを管理しています</td></tr>
 * <tr><th>StreamProperties</th><td>ストリームに適用されるプロパティです</td></tr>
 * <tr><th>IStreamDataStrategy</th><td>ストリームへのアクセスや状態の操作を
 * 行う戦略オブジェクトです</td></tr>
 * </table>
 */
public abstract class StreamDataObject implements RecordSet, Serializable {

	/**
	 * ファイル名を表すプロパティです。
	 */
	public static final String PROPERTY_FILENAME = "FileName";

	/**
	 * ファイルパスを表すプロパティです。
	 */
	public static final String PROPERTY_FILEPATH = "FilePath";
	
	private static final long serialVersionUID = 4003689656561148009L;

	/**
	 * ストリームデータタイプです。
	 */
	private int _type = 0;

	/**
	 * ストリームデータに関連付けられている属性のリストです。
	 */
	private VariableList _varList = null;

	/**
	 * StreamPropertiesが設定済みかどうかです。
	 */
	private transient boolean _bPropertySet = false;

	/**
	 * ストリームのコンテントです。
	 */
	protected StreamContent _streamContent = null;

	/**
	 * ストリームのストラテジーです。
	 */
	protected IStreamDataStrategy _streamStrategy = null;

	/**
	 * ストリームデータのプロパティです。
	 */
	private StreamProperties 	_streamDataProperties = null;

	/**
	 * ストリームデータタイプを指定して構築します。
	 *
	 * @param type ストリームデータタイプ
	 */
	protected StreamDataObject(int type) {

		// These overridable factories run before any subclass constructor body or field
		// initializer. Overrides must not depend on subclass instance state, and subclasses may
		// cast _streamContent and the properties to the types their overrides return.
		_type = type;
		_streamContent = getDefaultStreamContent();
		_streamStrategy = getDefaultStrategy();
		_streamDataProperties = getDefaultStreamDataProperties();
	}

	/**
	 * Content and strategy are used as given; only the properties come from the overridable
	 * default.
	 */
	protected StreamDataObject(
			int type, StreamContent content, IStreamDataStrategy strategy) {

		_type = type;
		_streamContent = content;
		_streamStrategy = strategy;
		_streamDataProperties = getDefaultStreamDataProperties();
	}

	/**
	 * このストリームデータのタイプを取得します。
	 *
	 * @return ストリームデータタイプ
	 */
	public int getType() { return _type; }


	/**
	 * このStreamDataから大きなデータを処理できるかをチェックします。
	 *
	 * @return 大きなデータを処理できる場合はtrue、そうでない場合はfalse
	 */
	public boolean  canProcessBigData() {
		return _streamStrategy.canProcessBigData();
	}

	/**
	 * バイトバッファへのアクセスを行います。
	 *
	 * @return バイトバッファ
	 */
	public byte[] byteValue()
			throws StreamException {
		
		return _streamStrategy.byteValue(_streamContent, _streamDataProperties);
	}

	/**
	 * バイトデータへのInputStreamを返します。
	 *
	 * @return InputStreamオブジェクト
	 */
	public InputStream	getDataInputStream()
		throws StreamException {
		
		return _streamStrategy.getDataInputStream(_streamContent, _streamDataProperties);
	}
	
	/**
	 * バイトデータを文字列として取得します。
	 *
	 * @return バイトデータの文字列表現
	 */
	public String strValue()
			throws StreamException {
		
		return _streamStrategy.strValue(_streamContent, _streamDataProperties);
	}
	
	/**
	 * バイトデータを読み込むReaderを返します。
	 *
	 * @return Readerオブジェクト
	 */
	public Reader getDataStringReader()
		throws StreamException {
		
		return _streamStrategy.getDataStringReader(_streamContent, _streamDataProperties);
	}
	
	/**
	 * このストリームデータに関連付けられている {@link FieldDefinition} を
	 * 返します。
	 *
	 * @return {@link FieldDefinition}
	 */
	public FieldDefinition getFieldDefinition() {
		return _streamDataProperties.getFieldDef();
	}

	/**
	 * このストリームデータに関連付ける {@link FieldDefinition} を設定します。
	 *
	 * @param fd {@link FieldDefinition}
	 */
	void setFieldDefinition(FieldDefinition fd) {
		_streamDataProperties.setFieldDef(fd);
	}

	/**
	 * デフォルトのストリームコンテントを取得します。
	 *
	 * @return ストリームコンテントオブジェクト
	 */
	protected StreamContent getDefaultStreamContent() {
		
		return new StreamContentDefault();
	}

	/**
	 * デフォルトのIStreamDataStrategyを取得します。
	 *
	 * @return {@link IStreamDataStrategy}オブジェクト
	 */
	protected abstract IStreamDataStrategy getDefaultStrategy();

	/**
	 * ストリーム内部の IStreamDataStrategyを取得します。
	 *
	 * @return {@link IStreamDataStrategy} オブジェクト
	 */
	public IStreamDataStrategy getStrategy()
	{
		return _streamStrategy;
	}
	
	/**
	 * ストリーム内部の IStreamDataStrategyを、
	 * {@link IStreamStrategy} にキャストした上で取得します。
	 *
	 * @return {@link IStreamStrategy} オブジェクト
	 */
	public IStreamStrategy getStrategyForFactory()
	{
		// Throws ClassCastException if the strategy does not also implement IStreamStrategy.
		return (IStreamStrategy)_streamStrategy;
	}
	
	
	/**
	 * デフォルトの {@link StreamProperties} オブジェクトを取得します。
	 *
	 * @return {@link StreamProperties} オブジェクト
	 */
	protected StreamProperties getDefaultStreamDataProperties() {
		
		return new StreamProperties();
	}

	/**
	 * このストリームが保持している{@link StreamProperties}を返します。
	 * @return StreamPropertiesオブジェクト
	 */
	protected StreamProperties getStreamDataProperties() {
		
		return _streamDataProperties;
	}

	/**
	 * StreamPropertiesオブジェクトの状態を設定します。
	 * 
	 * @param value 設定済みの場合true
	 */
	protected void setPropertySet(boolean value) {
		_bPropertySet = value;
	}

	/**
	 * {@link StreamProperties}オブジェクトが設定済みかどうかを判断します。
	 * 
	 * @return true: 設定済み false:未設定
	 */
	protected boolean isPropertySet() {
		// The flag is transient, so it reads false again after deserialization.
		return _bPropertySet;
	}

	/**
	 * ストリームに、設定されている {@link StreamProperties}を適用します。
	 */
	protected void applyProperties()
		throws StreamException {
		_streamStrategy.applyProperties(_streamContent, _streamDataProperties);
	}

	/**
	 * このストリームデータに、指定の値を設定します。
	 *
	 * @param name 変数名
	 * @param value 変数値
	 */
	public void putStreamVariable(String name, Value value) {

		putStreamProperty(name, value);
	}

	/**
	 * このストリームデータに、指定の値を設定します。
	 *
	 * @param name 変数名
	 * @param value 変数値
	 */
	public void	putStreamProperty(String name, Value value) {

		// The variable list is created lazily. Until the first put, lookups return null, the count
		// is 0 and the name iterator is empty.
		if (_varList == null)
			_varList = new VariableList();
		_varList.putValue(name, value);
	}

	/**
	 * このストリームデータから、指定の値を取得します。
	 *
	 * @param name 変数名
	 * @return ストリームデータの属性値、存在しない場合はnull
	 */
	public Value getStreamVariable(String name) {
		return getStreamProperty(name);
	}

	/**
	 * このストリームデータから、指定の値を取得します。
	 *
	 * @param name 属性名
	 * @return ストリームデータの属性値、存在しない場合はnull
	 */
	public Value getStreamProperty(String name) {

		if (_varList == null)
			return null;
		return _varList.getValue(name);
	}
	
	/**
	 * このストリームデータの内部コンテントを返します。
	 * @return StreamContentオブジェクト
	 */
	public StreamContent getStreamContent() {
		return _streamContent;
	}
	
	/**
	 * このストリームデータに設定されている属性変数の個数を取得します。
	 *
	 * @return 属性変数の個数
	 */
	public int getStreamVariableCount() {

		return (_varList == null) ? 0 : _varList.size();
	}

	/**
	 * このストリームデータのストリーム変数名をすべて取得します。
	 *
	 * @return ストリーム変数名のイテレータ
	 */
	public Iterator<String> getStreamVariableNames() {

		return getStreamPropertyNames();
	}

	/**
	 * このストリームデータの属性名をすべて取得します。
	 *
	 * @return 属性名のイテレータ
	 */
	public Iterator<String> getStreamPropertyNames() {

		return (_varList == null) ?
				Collections.<String>emptyList().iterator()
				: _varList.keySet().iterator();
	}

	/**
	 * 指定のストリームデータの属性を、このストリームに設定します。
	 * 既存の属性は置き換えられます。
	 *
	 * @param stream 属性情報を保持したストリームデータ
	 */
	public void assignProperties(StreamDataObject stream) {

		// The existing list is replaced outright, so properties that exist only on this stream are
		// dropped.
		_varList = new VariableList();
		for (Iterator<String> iter = stream.getStreamPropertyNames(); iter.hasNext(); ) {
			String name = iter.next();
			_varList.putValue(name, stream.getStreamProperty(name));
		}
	}
	
	/**
	 * FilePathからファイル名を取得
	 * @return ファイル名
	 */
	public String getFileName () {
		// The file name is read from the FilePath property, not FileName; it is null when that
		// property is unset.
		Value v = getStreamProperty(StreamDataObject.PROPERTY_FILEPATH);
		return v == null ? null : v.strValue();
	}
	
	/**
	 * StreamのFilePathを設定する。
	 *
	 * @param value ファイル名
	 */
	public void setFileName (String value) {
		putStreamProperty(StreamDataObject.PROPERTY_FILEPATH, new Value(value));
	}
	
	/**
	 * チェックポイント出力のためにストリームをパースします。
	 *
	 * @throws StreamException 操作に失敗した場合
	 */
	public void parseForCheckpoint() throws StreamException
	{
		applyProperties();
	}

	/**
	 * 指定のチェックポイントファイルを出力します。
	 *
	 * @param targetFile チェックポイントファイル
	 * @throws StreamException チェックポイントファイルへの書き出しに失敗した
	 * 場合
	 */
	public void writeCheckpointFile(File targetFile)
			throws StreamException, IOException {

		_streamStrategy.writeCheckpointFile(
				targetFile, _streamContent, _streamDataProperties);
	}

	/**
	 * このストリームをデフォルトのストラテジーのストリームに変換します。
	 * <br>
	 * プロパティと属性は変換後のストリームに引き継がれます。
	 *
	 * @param debugMode trueの場合、内容のサイズが変換上限を超えると例外になります
	 * @return 変換後のストリームオブジェクト
	 * @throws StreamException 変換に失敗した場合
	 */
	public StreamDataObject convertToDefaultStrategy(boolean debugMode)
		throws StreamException {

		// The size check only runs in debug mode. It compares the summed big-data size of this
		// stream, including container children, with the conversion limit.
		if (debugMode) {
			if (getFBContentLength(this) >
					StreamDataStrategyFB.StreamDataFbLogFile.getConversionLimitValue()) {
				throw new StreamConversionException();
			}
		}

		StreamDataObject newInstance = doConvertToDefaultStrategy();
		// Properties, the set flag and the variable list are shared by reference with the new
		// instance, not copied. When doConvertToDefaultStrategy returns this, these assignments
		// change nothing.
		newInstance._streamDataProperties = _streamDataProperties;
		newInstance._bPropertySet = _bPropertySet;
		newInstance._varList = _varList;

		return newInstance;
	}

	/**
	 * このストリームをデフォルトのストラテジーのストリームに変換します。
	 * <br>
	 * デフォルトではこのインスタンス自身を返します。
	 *
	 * @return 変換後のストリームオブジェクト
	 * @throws StreamException 変換に失敗した場合
	 */
	protected StreamDataObject doConvertToDefaultStrategy()
		throws StreamException {
		return this;
	}

	/**
	 * このストリームが保持しているリソースを解放します。
	 */
	public void clean() {
		_streamStrategy.cleanStream(_streamContent);
	}
	
	/**
	 * 指定のストリームが保持している大容量データの合計サイズを返します。
	 * コンテナの場合は、中のストリームのサイズを合計します。
	 *
	 * @param stream ストリームデータ
	 * @return 合計サイズ
	 */
	private static long getFBContentLength(StreamDataObject stream) {

		// A strategy that can process big data is expected to hold a StreamContentFB; any other
		// content makes this cast throw ClassCastException. Missing content or a missing log file
		// counts as 0 bytes.
		if (stream.getStrategy().canProcessBigData()) {
			StreamContentFB content =
				(StreamContentFB)stream.getStreamContent();

			return (content != null && content.getLogFile() != null) ?
					content.getLogFile().getContentFileSize() : 0;
		}

		// Containers are summed recursively, so nested containers are included. Streams of any
		// other kind count as 0.
		if (stream instanceof StreamDataContainer) {
			long size = 0;
			for (StreamDataObject curStream
					: ((StreamContentContainer)
							((StreamDataContainer)stream).getStreamContent()).getList()) {

				size += getFBContentLength(curStream);
			}
			return size;
		}
		return 0;
	}

	/**
	 * ストリームデータ変換時例外です。
	 *
	 */
	public static class StreamConversionException extends StreamException {
		private static final long serialVersionUID = -4821576804347223789L;

		public StreamConversionException() {
			super(2083);
		}
	}
}
