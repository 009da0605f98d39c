package com.pelvonia.asteria.flowengine2.execute;

import java.io.IOException;

/**
 * Mapping結果を読み込むクラスの基底クラスです．
 * <p>
 * Mapping結果を読み込みモードについて<br>
 * {@link #MODE_MAPPING_AND_STREAM }(デフォルト)の場合，
 * {@link #read()}および{@link #read(int)}では
 * マッピング情報とストリームが読み込まれます．
 * {@link #getMode()}が{@link #MODE_MAPPING}の場合，
 * 読み込むのはマッピング情報のみになります．<br>
 * {@link #MODE_STREAM}の場合，読み込むのはStreamのみとなります．
 * </p>
 */
public abstract class MappingDumpReader {
	
	/**
	 * マッピング情報とストリームを読み込みます．
	 */
	public static final int MODE_MAPPING_AND_STREAM = 1;
	
	/**
	 * マッピング情報を読み込みます．
	 */
	public static final int MODE_MAPPING = 2;
	
	/**
	 * ストリーム情報を読み込みます．
	 */
	public static final int MODE_STREAM = 3;
	
	/**
	 * Stays -1 until setLimitByteSize is called. This class only stores the value and never reads
	 * it.
	 */
	private int limitByteSize = -1;
	private boolean readLastRecord = false;
	/**
	 * Because the default is MODE_MAPPING_AND_STREAM, isReadMapping and isReadStream both return
	 * true until setMode is called.
	 */
	private int readMode = MODE_MAPPING_AND_STREAM;
	
	/**
	 * 読み取りモードを設定します．
	 * @param mode	モード値
	 */
	public void setMode(int mode) {
		// The value is not checked. Any value other than the three MODE constants makes both
		// isReadMapping and isReadStream return false.
		this.readMode = mode;
	}
	
	/**
	 * 読み取りモードを返します．
	 * @return 読み取りモードの値
	 */
	public int getMode() {
		return this.readMode;
	}
	
	public void setLimitByteSize(int limitByteSize) {
		this.limitByteSize = limitByteSize;
	}
	
	public int getLimitByteSize() {
		return this.limitByteSize;
	}
	
	
	/**
	 * Mapping情報を読み込むかどうかを返します．
	 * @return	true: 読み込む, false: 読み込まない
	 */
	public boolean isReadMapping() {
		return ( this.readMode == MODE_MAPPING_AND_STREAM || this.readMode == MODE_MAPPING);
	}
	
	/**
	 * ストリーム情報を読み込むかどうかを返します．
	 * @return	true: 読み込む, false: 読み込まない
	 */
	public boolean isReadStream() {
		return ( this.readMode == MODE_MAPPING_AND_STREAM || this.readMode == MODE_STREAM);
	}

	/**
	 * 指定したマッピングダンパーを使用するマッピング情報を読み込むリーダーを作成します．
	 * 
	 * @param dumper マッピングダンパー
	 * @return マッピング情報リーダー
	 */
	public static MappingDumpReader getInstance(MappingDumper dumper) {
		
		// Only these two dumper classes are recognised. Any other dumper, and null, gives null, so
		// callers must check the result before calling read().
		if ( dumper instanceof MemoryMappingDumper ) {
			return new MemoryMappingDumpReader(((MemoryMappingDumper)dumper).getData());
		}
		else if ( dumper instanceof FileMappingDumper ) {
			final FileMappingDumper fmd = (FileMappingDumper)dumper;
			return new FileMappingDumpReader(fmd.getFile(), fmd.getMapping());
		}
		else {
			return null;
		}
	}

	/**
	 * 先頭の結果を読み込みます．
	 * @return	結果
	 * @throws IOException ダンプファイルの入出力エラーです．
	 */
	public abstract MappingResult read() throws IOException;

	/**
	 * 指定の件目のダンプを読み込みます．
	 * @param nRecord レコード番号
	 * @return	結果
	 * @throws IOException ダンプファイルの入出力エラーです．
	 */
	public abstract MappingResult read(int nRecord) throws IOException;
	
	/**
	 * 指定した件目から続く個数のダンプを読み込みます．
	 * @param nRecord	レコード番号
	 * @param limit	個数制限
	 * @return 指定した個数分の結果を返します．
	 * @throws IOException ダンプファイルの入出力エラーです．
	 */
	public abstract MappingResult read(int nRecord, int limit) throws IOException;

	/**
	 * Defaults to false. This class only stores the flag.
	 */
	public void setReadLastRecord(boolean readLastRecord) {
		this.readLastRecord = readLastRecord;
	}
	
	public boolean isReadLastRecord() {
		return this.readLastRecord;
	}
}
