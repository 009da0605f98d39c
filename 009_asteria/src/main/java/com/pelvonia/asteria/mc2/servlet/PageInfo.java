package com.pelvonia.asteria.mc2.servlet;

import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.version.ProductInfo;

import java.util.Locale;

public class PageInfo {

	private String _template;

	private String _titleId;

	private String _helpId;

	private Locale _locale;

	/** タイトル **/
	private String _title;



	/**
	 * ダイナミックページ用(メッセージベース)
	 *
	 * @param template テンプレート名
	 * @param titleId 画面名に表示するメニュー名のメッセージID
	 * @param helpId
	 */
	public PageInfo(String template, String titleId, String helpId) {
		this(template, titleId, helpId, null);
	}

	/**
	 * ダイナミックページ用(文字列ベース)
	 *
	 * @param template テンプレート名
	 * @param titleId 画面名に表示するメニュー名のメッセージID
	 * @param helpId
	 * @param title
	 */
	public PageInfo(String template, String titleId, String helpId, String title) {
		_template = template;
		_titleId = titleId;
		_helpId = helpId;
		_title = title;
	}

	/**
	 * ロケール設定.
	 *
	 * @param locale ロケール
	 */
	public void setLocale(Locale locale) {
		_locale = locale;
	}

	/**
	 * テンプレート取得.
	 *
	 * @return template テンプレート
	 */
	public String getTemplate() {
		return _template;
	}

	/**
	 * メニュー応答リンク用テンプレート.
	 *
	 * @return template テンプレート
	 */
	public String getLinkTemplate() {
		StringBuilder sb = new StringBuilder();
		sb.append(_template.substring(0, _template.lastIndexOf(".vm")));
		sb.append("_link.vm");
		return sb.toString();
	}

	/**
	 * @return ページタイトル
	 */
	public String getTitle() {
		StringBuilder sb = new StringBuilder();
		if (!StringUtil.isEmpty(_titleId)) {
			sb.append(UiResourceManager.getInstance().getResource(_locale).get(_titleId)).append(" - ");
		} else if (! StringUtil.isEmpty(_title)) {
			sb.append(_title).append(" - ");
		}
		sb.append(UiResourceManager.getInstance().getResource(_locale).get("S_MC_TITLE"));

		return sb.toString();
	}

	/**
	 * ヘルプ用リンク.
	 *
	 * @return URL
	 */
	public String getHelpLocation() {
		return StringUtil.isEmpty(_helpId) ? "" : "#" + _helpId;

	}

	/**
	 * ヘルプ参照バージョン.
	 *
	 * @return バージョン
	 */
	public String getHelpVersion() {
		return ProductInfo.getVersion(1);
	}
}
