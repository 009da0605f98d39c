package com.pelvonia.asteria.flowengine2.tool;

/**
 * 接続定義をあらわすファイルです。
 * 
 * XCNとは、接続定義 XML ファイルの拡張子です。
 */
public class ConnectionDefine extends DefineBase
{
	/** ルート要素の要素名 */
	public static final String E_CONNECTION_DEFINE = "ConnectionDefine";

	/** コンテンツ要素の要素名 */
	public static final String E_XCN = "xcn";

}
