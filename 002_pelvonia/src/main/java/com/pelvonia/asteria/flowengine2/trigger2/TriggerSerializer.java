package com.pelvonia.asteria.flowengine2.trigger2;

import org.w3c.dom.Element;

/**
 * Trigger の永続化を提供します。
 * 使用されているプロパティです。
 *
 * 　<Trigger>
 *      　type
 *      　mode
 *      　execUser
 *      　sessionLifetime	セッション保持タイムアウト時間（既定値 1800）
 *      　enabled (既定値 true)
 *      　execCount
 *      　lastExec
 *      　
 *          　owner 所有者のユーザID
 *          　project プロジェクト　ファイルパス
 *          　flow プロジェクトファイル　フロー ID
 *          　</Trigger>
 *
 */
public interface TriggerSerializer {
	
	// 名前空間
	public static final String NSURI
		= "http://www.pelvonia.com/asteria/flowengine/triggers";

	// 要素
	public static final String
			E_TRIGGER_MAP = "TriggerMap",
			E_TYPE = "Type",
			E_TRIGGER = "Trigger",
			E_RELATED = "Related",
			E_PROPERTY = "Property"; 
	
	// 属性
	public static final String
		A_NAME = "name",

			A_SERIALIZER = "serializer",

			A_TYPE = "type",

			A_MODE = "mode",
				A_EXECUTE_USER = "execUser",
			A_SESSION_LIFETIME = "sessionLifetime",
			A_ENABLED = "enabled",
				A_EXEC_COUNT = "execCount",
				A_LAST_EXEC = "lastExec",
			
			A_OWNER = "owner",
			A_PROJECT = "project",
			A_FLOW = "flow";
			
	/**
	 * This attribute shares the name "enabled" with A_ENABLED but belongs on the TriggerMap root
	 * element, where it switches all triggers at once; A_ENABLED applies to a single Trigger
	 * element.
	 */
	public static final String
	ALL_ENABLED = "enabled";
			
	/**
	 * トリガーを書き出します。
	 * @param trigger 書き出すトリガー
	 * @param el 書き出し先の要素
	 * @param b エクスポート用の場合true
	 */
	public void assignTo(Trigger trigger, Element el, boolean b);
	
	/**
	 * 要素からトリガーを生成します。
	 * @param el
	 * @return 生成したトリガー
	 */
	public Trigger parse(Element el);
	
	/**
	 * インポート時に属性を持っているトリガーに対して事前処理を行います。
	 */
	public void prepareImport(Element el, String asteriaHome);
}
