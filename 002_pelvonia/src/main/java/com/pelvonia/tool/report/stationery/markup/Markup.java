package com.pelvonia.tool.report.stationery.markup;

import java.util.List;

import org.jdom2.Element;

/**
 * マークアップ文書表現
 * 
 *
 * <div lang="ja">
 * <dl class="syncope">
 *   <dt>Description:</dt>
 *   <dd>
 *    マークアップのノード
 *   </dd>
 * </dl>
 * </div>
 */
public interface Markup {
	
	/**
	 * Each concrete node returns exactly one of these from getType; values run 1 to 14 and must
	 * stay unique.
	 */
	public final static int DOCUMENT = 1;
	public final static int TITLE = 2;
	public final static int DATE = 3;
	public final static int AUTHOR = 4;
	public final static int CHAPTER = 5;
	public final static int SECTION = 6;
	public final static int P = 7;
	public final static int IMAGE = 8;
	public final static int TABLE = 9;
	public final static int TR = 10;
	public final static int TH = 11;
	public final static int TD = 12;
	public final static int CAPTION = 13;
	public final static int DESCRIPTION = 14;
	/**
	 * 要素の種別を返却します
	 * 
	 * @return
	 */
	public int getType();
	/**
	 * 文書要素名を返却します
	 * @return 名前
	 */
	public String getName();

	/**
	 * 関連する親を返却します
	 * 
	 * @return
	 */
	public Markup getParent();
	/**
	 * 子要素を返却します
	 * <p>
	 * 子を許可しない場合は要素の数を０として返却します
	 * </p>
	 * @return 子要素
	 */
	public List<Markup> getChildren();
	/**
	 * 子を追加します
	 * 
	 * @param markup 
	 */
	public void add(Markup markup);
	/**
	 * 子を削除します
	 * 
	 * @param markup
	 * @return 削除された場合 true
	 */
	public boolean removeChild(Markup markup);
	/**
	 * 親から切り離します
	 * 
	 * @return
	 */
	public Markup detach() ;
	/**
	 * XMLの要素に変換します
	 * 
	 * @return 要素
	 */
	public Element toElement()  ;
	/**
	 * 属性を設定します
	 * 
	 * @param k
	 * @param v
	 */
	public void setAttribute(String k , String v);
	/**
	 * 属性値を返却します
	 * 
	 * @param k
	 * @return
	 */
	public String getAttribute(String k);
}
