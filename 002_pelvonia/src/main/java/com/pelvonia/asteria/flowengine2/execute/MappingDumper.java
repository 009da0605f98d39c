package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperUtil;
import com.pelvonia.asteria.flowlibrary2.mapper.MappingItem;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * マッピング情報を出力するためのダンパーについて定義したクラスの基底クラスです．
 * <p>
 * マッパーコンポーネントによるマッピング結果の確認のため，
 * マッピング結果を出力するダンパーを組み込むことができます．
 * このクラスで提供する{@link MemoryMappingDumper}や
 * {@link FileMappingDumper}を使用することで，
 * マッピング結果を取り扱うことができます．
 * <p>
 * マッピングダンパーは，マッピング情報のファイル出力やメモリ上の出力など，
 * 様々な方法で実装が可能です．
 * <p>
 * マッピングダンパーによる出力はファイル容量の制限情報
 * ({@link DumpFileLimitationInfo})を設定することができます．
 * 制限情報にはファイル容量とレコード数があります．
 */
public abstract class MappingDumper {

	/** 
	 * 結果をファイルに出力することを表します．
	 */
	public static final int DUMP_FILE	= 1;
	
	/** 
	 * 結果をメモリに出力することを表します．
	 */
	public static final int DUMP_MEMORY = 2;

	/**
	 * Stays -1 until setLimitByteSize is called. It is held apart from the limit of any reader
	 * built from this dumper.
	 */
	private int limitByteSize = -1;
	
	/**
	 * Null until setDumpFileLimit is called. Callers of getDumpFileLimit must handle null.
	 */
	private DumpFileLimitationInfo _dumpFileLimitInfo;

	/**
	 * マッピング結果を出力するファイル容量を制限する情報を格納するクラスです．
	 */
	public static class DumpFileLimitationInfo {
		private boolean _isLimited;
		private long _fileSize;
		private int _recordCount;

		/**
		 * リクエストからフラグ情報を設定します．
		 * @param request request
		 */
		public DumpFileLimitationInfo(RunningStatusRequest request) {
			// The three values are copied once, here. Later changes to the request are not seen by
			// this object.
			_isLimited = request.isLimitDumpFile();
			_fileSize = request.getLimitDumpFileSize();
			_recordCount = request.getLimitDumpRecordCount();
		}

		public boolean isLimited() {
			return _isLimited;
		}

		public long getFileSize() {
			return _fileSize;
		}

		public int getRecordCount() {
			return _recordCount;
		}
	}

	private MapperComponent component	= null;	//マッパーComponent
	
	/**
	 * ダンパーを構築します．
	 * @param mapper mapper component
	 */
	public MappingDumper(MapperComponent mapper) {
		this.component = mapper;
	}
	public MapperComponent getMapper() {
		return this.component;	
	}

	public void setLimitByteSize(int n) {
		this.limitByteSize = n;
	}

	public int getLimitByteSize() {
		return this.limitByteSize;
	}
	
	public void setDumpFileLimit(DumpFileLimitationInfo limitInfo) {
		_dumpFileLimitInfo = limitInfo;
	}

	public DumpFileLimitationInfo getDumpFileLimit() {
		return _dumpFileLimitInfo;
	}

	/**
	 * マッピング前のレコード情報をダンプします．
	 * デフォルトでは何もしません．
	 * @param recordNumber record number
	 * @param record record
	 */
	public void dump(int recordNumber, com.pelvonia.asteria.flowlibrary2.stream.Record record) {
	}

	/**
	 * マッピング後のレコード情報をダンプします．
	 * @param layerCount layer count
	 * @param item mapping item
	 * @param rec record
	 */
	public abstract void dump(int layerCount, MappingItem item, Value rec);

	/**
	 * マッピング後のレコード情報をダンプします．
	 * @param layerCount layer count
	 * @param item mapping item
	 * @param ex exception
	 */
	public abstract void dump(int layerCount, MappingItem item, Throwable ex);

	/**
	 * マッピング後の変数情報をダンプします．
	 * @param compName component name
	 * @param layerCount layer count
	 * @param item mapping item
	 * @param variable variable
	 */
	public abstract void dump(String compName , int layerCount, MappingItem item, Value variable);
	
	/**
	 * マッピング後の変数情報をダンプします．
	 * @param compName component name
	 * @param layerCount layer count
	 * @param item mapping item
	 * @param ex exception
	 */
	public abstract void dump(String compName , int layerCount, MappingItem item, Throwable ex);

	/**
	 * ダンプの初期化処理を行います．
	 * @throws IOException IO error
	 */
	public abstract void open() throws IOException;
	
	/**
	 * ダンプファイルのクローズ処理を行います．
	 * @throws IOException ダンプファイルの入出力エラーです．
	 */
	public abstract void close() throws IOException;
	
	/**
	 * マッピングダンプを初期化します．
	 * パイプラインのように複数回対象処理が繰り返し実行される場合，モジュール単位での
	 * 出力処理などが可能となるように，この初期化処理を実装することができます．
	 */
	public abstract void init();

	/**
	 * マッピングダンプを終了処理します．
	 * @throws IOException IO error
	 */
	public abstract void terminate() throws IOException;
	
	/**
	 * 出力項目の場合，コンポーネント名をマッピング項目名へ付与して返します．<br>
	 * (例：[コンポーネント名]/[マッピング項目])
	 * @param mi マッピング項目情報
	 * @return 指定したマッピング項目の項目名をコンポーネントを含めた名前を返します．
	 */
	public static String getItemName(MappingItem mi) {
		// Only items of type 3 get the component prefix. For an item "X" whose component name is
		// "C", the result is "C/X". Items of other types return their plain name.
		String name = mi.getName();
		if( mi.getType() == 3 )
			name = MapperUtil.getComponentName(mi) + "/" + name;
		return name;
	}
	
	/**
	 * エラー情報からスタックトレースを取得します．
	 * @param ex exception
	 * @return error message
	 */
	protected String getStackTrace(Throwable ex){

		// A null exception gives null, not an empty string.
		if ( ex == null )
			return null;
		
		StringWriter sw = new StringWriter();

		ex.printStackTrace(new PrintWriter(sw));

		String msg = sw.toString();

		return msg;

	}
	
	/**
	 * マッピング項目の値を返します．取得に失敗した場合はエラー内容を値として返します．
	 * @param mi mapping item
	 * @return 項目の値
	 */
	protected Value getMappingItemValue(MappingItem mi) {
		Value v = null;
		
		try{
			v = mi.getValue();
		}
		catch( MapperException me ) {
			// Only MapperException is turned into a value. The dump then goes on with an "###
			// ERROR : " marker value, and other runtime exceptions still propagate.
			v  = new Value("### ERROR : " + me.toString());
		}
		
		return v;
	}
}
