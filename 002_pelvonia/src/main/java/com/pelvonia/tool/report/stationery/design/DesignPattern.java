package com.pelvonia.tool.report.stationery.design;

import jxl.format.Colour;

/**
 * 
 *
 * <div lang="ja">
 * <dl class="syncope">
 *   <dt>Description:</dt>
 *   <dd>
 *   	デザインを取得する
 *   </dd>
 * </dl>
 * </div>
 */
public interface DesignPattern {
	/**
	 * 背景色を返却します
	 * 
	 * @return
	 */
	public Colour getBackgroundColor();
	/**
	 * 文字色を返却します
	 * 
	 * @return
	 */
	public Colour getColor();
}
