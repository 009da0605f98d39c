package com.pelvonia.tool.report.stationery.markup;

/**
 * 文書要素 (ルート要素)
 * <p>
 * 子要素としてタイトル・日付・作成者をこの順に持ちます
 * </p>
 * 
 *
 * <div lang="ja">
 * <dl class="syncope">
 *   <dt>Description:</dt>
 *   <dd>
 *   	文書
 *   </dd>
 * </dl>
 * </div>
 */
public class Document  extends MarkupNode {
	
	/**
	 * Constructor
	 */
	public Document() {
		// Fixed child order: title at 0, date at 1, author at 2. The accessors below cast by these
		// indexes, so reordering or removing children breaks them.
		super("Document");
		Title t = new Title("UnTitle"); 
		add(t);
		Date dt = new Date("2008/01/01");
		add(dt);

		Author a = new Author("Who ?");
		add(a);
	}

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#getType()
	 */
	public int getType() {
		return Markup.DOCUMENT;
	}
	
	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.MarkupNode#setParent(com.pelvonia.tool.report.stationery.markup.Markup)
	 */
	protected void setParent(Markup parent) {
		// The document is the root and can never be given a parent.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * タイトルを設定します
	 * 
	 * @param s タイトル
	 */
	public void setTitle(String s) {
		// Depends on Title staying at index 0.
		Title t = (Title) getChild(0);
		t.setText(s);
	}

	/**
	 * タイトルを返却します
	 * 
	 * @return タイトル
	 */
	public String getTitle() {
		Title t = (Title) getChild(0);
		return t.getText();
	}

	/**
	 * 日付を設定します
	 * 
	 * @param s 日付
	 */
	public void setDate(String s) {
		// Depends on Date staying at index 1.
		Date d = (Date) getChild(1);
		d.setText(s);
	}

	/**
	 * 作成日付を返却します
	 * 
	 * @return 作成日付
	 */
	public String getDate() {
		Date d = (Date) getChild(1);
		return d.getText();
	}

	/**
	 * 作成者を設定します
	 * 
	 * @param s 作成者
	 */
	public void setAuthor(String s) {
		// Depends on Author staying at index 2.
		Author a = (Author) getChild(2);
		a.setText(s);
	}

	/**
	 * 作成者を返却します
	 * 
	 * @return 作成者
	 */
	public String getAuthor() {
		Author a = (Author) getChild(2);
		return a.getText();
	}
}
