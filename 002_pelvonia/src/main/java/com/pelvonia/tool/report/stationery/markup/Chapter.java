package com.pelvonia.tool.report.stationery.markup;

/**
 * 章
 * <p>
 * 先頭の子要素としてタイトルを持ちます
 * </p>
 * 
 *
 * <div lang="ja">
 * <dl class="syncope">
 *   <dt>Description:</dt>
 *   <dd>
 *   	文書の章
 *   </dd>
 * </dl>
 * </div>
 */
public class Chapter extends MarkupNode {

	/**
	 * Constructor
	 */
	public Chapter() {
		this(null);
	}
	/**
	 * Constructor
	 * @param title
	 */
	public Chapter(String title) {
		// The title is always child 0 and is never absent: null becomes "UnTitle".
		super("Chapter");
		if(title != null) {
			add(new Title(title));
		}
		else {
			add(new Title("UnTitle"));
		}
	}

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#getType()
	 */
	public int getType() {
		return Markup.CHAPTER;
	}
}
