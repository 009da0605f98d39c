/*
 * Holds the Simplified Chinese strings for the kintone component's dialogs, tables and error
 * messages, keyed by decimal strings. ResourceBundle.getBundle selects it for the zh_CN locale. A
 * missing key falls back through the zh and base bundles, if they exist, before
 * MissingResourceException is thrown. Its key set mirrors the Japanese bundle one for one, so the
 * same lookup code works for both.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.resource;

import java.util.ListResourceBundle;

/**
 * The zh_CN suffix must match the locale's language and country exactly for getBundle to choose
 * this class. The public implicit constructor lets it be instantiated by reflection.
 */
public class KintoneResourceResourceBundle_zh_CN
	extends 	ListResourceBundle {

	/**
	 * Invoked once by ListResourceBundle when the first key is requested. The resulting pairs are
	 * cached in a map, so this array is not read again afterwards.
	 */
	@Override
	public Object[][] getContents() {
		// Hands back the same static array on every call, not a copy.
		return contents;
	}

	/**
	 * Rows are {key, value}, with keys written as Integer.toString(n) so that the text matches
	 * what callers pass to getString, for example "3002" for the query test failure. Several
	 * values keep English terms such as "API Token", "Sort Key" and "Query" inside the Chinese
	 * text. Key 103 keeps a bracketed placeholder inside a URL template, and 363 escapes a
	 * quotation mark with a backslash. Keys must stay unique and non-null. A duplicate would
	 * silently replace the earlier value, and a null would throw NullPointerException when the
	 * bundle loads.
	 */
	static final Object[][] contents = {
		// LOCALIZE THIS
		// 一覧のヘッダー関連
		{Integer.toString(1), "记录编号"},
		{Integer.toString(2), "创建人"},
		{Integer.toString(3), "创建时间"},
		{Integer.toString(4), "更新人"},
		{Integer.toString(5), "更新时间"},

		// LOCALIZE THIS
		// タイトル文字列関連
		{Integer.toString(100), "kintone生成器"},
		{Integer.toString(101), "测试结果"},
		{Integer.toString(102), "创建新的连接"},
		{Integer.toString(103), "https://[subdomain].cybozu.com/k/v1/"},


		// LOCALIZE THIS
		// ボタン名関連
		{Integer.toString(110), "保存"},
		{Integer.toString(111), "取消"},
		{Integer.toString(112), "关闭"},
		{Integer.toString(113), "选择"},
		{Integer.toString(114), "修改"},
		{Integer.toString(115), "获取全部"},
		{Integer.toString(120), "开始测试"},

		// LOCALIZE THIS
		// 左表示テーブルのカラム名関連
		{Integer.toString(201), "新建kintone连接"},
		{Integer.toString(202), "连接名"},
		{Integer.toString(203), "URL"},
		{Integer.toString(204), "登录名"},
		{Integer.toString(205), "密码"},
		{Integer.toString(206), "API Token"},
		{Integer.toString(207), "基本认证登录名"},
		{Integer.toString(208), "基本认证密码"},
		{Integer.toString(209), "超时（秒）"},


		// LOCALIZE THIS
		// ラベル文字列関連
		{Integer.toString(210), "认证"},
		{Integer.toString(211), "密码认证"},
		{Integer.toString(212), "API Token"},
		{Integer.toString(213), "使用基本认证"},
		{Integer.toString(214), "使用代理"},
		{Integer.toString(215), "App ID"},

		// LOCALIZE THIS
		// 一覧のボタン名関連
		{Integer.toString(330), "选择"},
		{Integer.toString(331), "取消选择"},
		{Integer.toString(332), "追加条件"},
		{Integer.toString(333), "设置Sort Key"},
		{Integer.toString(334), "全选"},
		{Integer.toString(335), "取消全选"},
		{Integer.toString(350), "修改"},
		{Integer.toString(351), "向上移动"},
		{Integer.toString(352), "向下移动"},
		{Integer.toString(353), "删除"},

		// LOCALIZE THIS
		// 条件関連設定画面のボタン名関連
		{Integer.toString(360), "修改条件"},
		{Integer.toString(361), "与固定值比较"},
		{Integer.toString(362), "直接输入"},
		{Integer.toString(363), "用\"包围值"},

		// LOCALIZE THIS
		// クエリ関連のラベル関連
		{Integer.toString(400), "降序"},
		{Integer.toString(401), "升序"},
		{Integer.toString(402), "同步"},
		{Integer.toString(403), "缩进"},
		{Integer.toString(404), "Sort Key"},
		{Integer.toString(405), "限制"},
		{Integer.toString(406), "Offset"},

		// LOCALIZE THIS
		// 条件関連設定画面
		{Integer.toString(410), "关系"},
		{Integer.toString(411), "条件"},
		{Integer.toString(412), "条件"},

		// LOCALIZE THIS
		// フィールドリストタブ
		{Integer.toString(420), "域Code"},
		{Integer.toString(421), "域类型"},
		{Integer.toString(422), "域Key"},
		{Integer.toString(423), "副表名"},

		// LOCALIZE THIS
		// アプリ一覧
		{Integer.toString(430), "应用名"},
		{Integer.toString(431), "应用Code"},
		{Integer.toString(432), "应用ID"},
		{Integer.toString(433), "应用的说明"},
		{Integer.toString(434), "创建者名"},
		{Integer.toString(435), "创建者Code"},
		{Integer.toString(436), "创建时间"},
		{Integer.toString(437), "更新者名"},
		{Integer.toString(438), "更新者Code"},
		{Integer.toString(439), "更新时间"},
		{Integer.toString(440), "Space ID"},
		{Integer.toString(441), "Thread ID"},

		// LOCALIZE THIS
		// プロパティ一覧
		{Integer.toString(450), "属性名"},
		{Integer.toString(451), "值"},

		// レコード削除
		{Integer.toString(460), "删除方式"},
		{Integer.toString(461), "全部记录"},
		{Integer.toString(462), "指定Key"},
		{Integer.toString(463), "Query"},

		// 登録, 更新
		{Integer.toString(470), "操作方式"},
		{Integer.toString(471), "插入"},
		{Integer.toString(472), "更新"},
		{Integer.toString(473), "插入/更新"},

		// 登録, 更新
		{Integer.toString(480), "操作方式"},
		{Integer.toString(481), "插入"},
		{Integer.toString(482), "替换"},
		{Integer.toString(483), "更新"},
		{Integer.toString(484), "插入/更新"},

		// LOCALIZE THIS
		// レコード削除
		{Integer.toString(490), "删除方式"},
		{Integer.toString(491), "全部记录"},
		{Integer.toString(492), "指定Key"},

		// LOCALIZE THIS
		// メッセージ類（保存時のエラーチェック結果のダイアログでのメッセージ）
		{Integer.toString(2000), "请输入连接名。"},
		{Integer.toString(2001), "请输入URL。"},
		{Integer.toString(2002), "请输入登录名。"},
		{Integer.toString(2003), "请输入API Token。"},
		{Integer.toString(2004), "请输入基本认证的登录名。"},
		{Integer.toString(2005), "请输入超时的值。"},
		{Integer.toString(2006), "请输入一个正整数超时。"},
		{Integer.toString(2007), "请输入App ID。"},
		{Integer.toString(2008), "请输入在所述的AppID正整数。"},

		{Integer.toString(3000), "应用列表的更新失败。"},
		{Integer.toString(3001), "域列表的更新失败。"},
		{Integer.toString(3002), "Query测试执行失败。"},
		{Integer.toString(3003), "新建连接失败。"},

		{Integer.toString(4000), "未设置连接名。"}

	};

}
