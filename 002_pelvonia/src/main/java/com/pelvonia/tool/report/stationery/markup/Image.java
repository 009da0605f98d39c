package com.pelvonia.tool.report.stationery.markup;

/**
 * 　画像の要素。
 * 
 *
 * <div lang="ja">
 * <dl class="syncope">
 *   <dt>Description:</dt>
 *   <dd>
 *    画像の要素
 *   </dd>
 * </dl>
 * </div>
 */
public class Image extends MarkupTextNode {

	/**
	 * Constructor
	 */
	public Image() {
		// Leaves the source null, so no text is written for it.
		this(null);
	}
	
	/**
	 * Constructor
	 */
	public Image(String img) {
		super("Image",img);
	}

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#getType()
	 */
	public int getType() {
		return Markup.IMAGE;
	}
	
	/**
	 * 表示したい画像の参照先を指定します。
	 * 
	 * @param src
	 */
	public void setSource(String src) {
		// The image reference is stored as the element's text.
		setText(src);
	}

	/**
	 * 表示したい画像の参照先を返却します。
	 * 
	 * @return
	 */
	public String getSource() {
		return getText();
	}
}
