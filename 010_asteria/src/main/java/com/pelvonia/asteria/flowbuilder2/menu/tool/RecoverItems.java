/*
 * Restores the items of an external-library list that were marked for deletion: entries with value
 * 2 are selected and set back to 1, and DeleteHandleAction drives the work with code 4002.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import java.util.Map;

class RecoverItems extends DeleteHandleAction
{
	/**
	 * インスタンスを生成します。
	 */
	public RecoverItems(ExtLibDialog dlg)
	{
		super(dlg, 4002);
	}

	@Override
	protected boolean isItem(Map.Entry<String, Integer> data)
	{
		// 削除対象として選択された項目
		return data.getValue().intValue() == 2;
	}

	@Override
	protected void setItemState(Map<String, Integer> info, Map.Entry<String, Integer> data)
	{
		info.put(data.getKey(), 1);
	}
}
