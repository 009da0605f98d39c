package com.pelvonia.asteria.flowbuilder2;

/**
 * Features the running application offers, set by the application class before its windows are
 * built. The defaults are those of the designer: server connections and log settings, no local
 * execution.
 */
public class GlobalFlags
{
	/** サーバ接続をサポートする */
	public static boolean SUPPORT_SERVER = true;
	/** ローカル実行をサポートする */
	public static boolean SUPPORT_LOCAL = false;
	/** ログ設定を表示する */
	public static boolean SHOW_LOGSETTING = true;

	private GlobalFlags()
	{
	}
}
