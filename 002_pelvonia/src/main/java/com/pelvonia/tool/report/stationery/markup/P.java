package com.pelvonia.tool.report.stationery.markup;

/**
 * 段落
 * 
 *
 * <div lang="ja">
 * <dl class="syncope">
 *   <dt>Description:</dt>
 *   <dd>
 *     段落を表現する要素
 *   </dd>
 * </dl>
 * </div>
 */
public class P extends MarkupTextNode {

	/**
	 * Constructor
	 */
	public P() {
		// Leaves the paragraph text null, so no text is emitted.
		this(null);
	}
	
	/**
	 * Constructor
	 * @param txt
	 */
	public P(String txt) {
		super("P",txt);
	}
	
	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#getType()
	 */
	public int getType() {
		return Markup.P;
	}
}
