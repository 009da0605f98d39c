/*
 * A read-only list model over a CommandResult that turns each FileInfo into a one-line status
 * string for LockDialog.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.CommandResult;

import javax.swing.AbstractListModel;

/**
 * LockDialogのリストモデルです。
 */
class LockResultListModel extends AbstractListModel {
	/**
	 * The model keeps the result itself, so its size and rows always come from result.getList().
	 */
	private CommandResult _result;

	/**
	 * コンストラクタ
	 * @param result CommandResult
	 */
	public LockResultListModel(CommandResult result) {
		_result = result;
	}

	/**
	 * リストの要素数を返します。
	 * @return リストの要素数
	 */
	public int getSize() {
		return _result.getList().size();
	}

	/**
	 * 指定位置にある要素を返します。
	 * @param idx 位置
	 * @return 要素
	 */
	public Object getElementAt(int idx) {
		// A null "message" means success; for example, a success gives "LABEL_SUCCEED: dir/a.xfp",
		// and a failure gives "LABEL_FAILED: dir/a.xfp - reason".
		FileInfo info = (FileInfo)_result.getList().get(idx);
		String msg = info.getProperty("message");

		StringBuilder buf = new StringBuilder();

		if (msg == null)
			buf.append(UI.LABEL_SUCCEED);
		else
			buf.append(UI.LABEL_FAILED);

		buf.append(": ").append(info.getRelativePath());
		if (msg != null)
			buf.append(" - ").append(msg);

		return buf.toString();
	}

}
