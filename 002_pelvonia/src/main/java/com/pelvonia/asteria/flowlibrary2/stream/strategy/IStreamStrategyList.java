package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;

import java.util.List;

/**
 *
 * StreamとListの変換を定義するインターフェース
 *
 *
 *
 */
public interface IStreamStrategyList extends IStreamStrategyText {

	/**
	 * Streamオブジェクトから List&lt;String&gt;オブジェクトを取得する。<br/>
	 *
	 * @param streamContent		Streamオブジェクト
	 * @param props		プロパティ
	 * @return	List&lt;String&gt;オブジェクト
	 * @throws StreamException 入出力ストリームに関する処理でエラーが発生した場合。
	 * @dwp.internal
	 */
	List getData(StreamContent streamContent,  StreamProperties props) throws StreamException;

	/**
	 * Streamオブジェクトを構文解析して、List&lt;String[]&gt;オブジェクトの取得を試みる。<br/>
	 *
	 * @param streamContent		Streamオブジェクト
	 * @param force		強制的に構文解析を行うかどうかを示すフラグ
	 * @param props		プロパティ
	 * @throws StreamException 入出力ストリームに関する処理でエラーが発生した場合。
	 * @dwp.internal
	 */
	 void parse(StreamContent streamContent, boolean force,  StreamProperties props) throws StreamException;


}
