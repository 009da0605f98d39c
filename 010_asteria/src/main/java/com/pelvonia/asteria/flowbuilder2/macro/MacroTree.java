/*
 * Displays the items of a MacroCodeComplete as a tree and shows each item's tooltip under the
 * mouse. It turns a tree path into macro text, used both for drags that start in the tree and by
 * MacroTreeAdapter. getMacro joins the decorated names along the path into a "${...}" string.
 */
package com.pelvonia.asteria.flowbuilder2.macro;

import com.pelvonia.gui.util.DefaultDragSourceListener;
import com.pelvonia.swing.tree.JTreeEx;

import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

/**
 * マクロツリークラス
 */
public class MacroTree extends JTreeEx {
	/**
	 * コンストラクタ
	 * @param macro		マクロ入力支援
	 */
	public MacroTree(MacroCodeComplete macro) {
		this(macro, true);
	}

	/**
	 * コンストラクタ
	 * @param macro		マクロ入力支援
	 * @param bDrag		ドラッグを許可する場合はtrue
	 */
	public MacroTree(MacroCodeComplete macro, boolean bDrag) {
		super(new MacroTreeModel(macro));
		if (bDrag) {
			setDragAction(java.awt.dnd.DnDConstants.ACTION_COPY_OR_MOVE);
		}
	}

	/**
	 * ツールチップを返す
	 * @param	e	マウスイベント
	 * @return	ノードに対応したツールチップ
	 */
	public String getToolTipText(MouseEvent e) {
		TreePath path = getPathForLocation(e.getX(), e.getY());
		if (path == null) {
			return null;
		}
		Object o = path.getLastPathComponent();
		if (o instanceof MacroItem) {
			return ((MacroItem) o).getTooltip();
		}
		return null;
	}

	private String getMacro(Point p) {
		TreePath path = getPathForLocation(p.x, p.y);
		if (path == null) {
			return null;
		}
		return getMacro(path);
	}

	/**
	 * 指定された場所のマクロ名称の取得
	 * @param path パス
	 * @return マクロ名称
	 */
	public String getMacro(TreePath path) {
		// Path nodes that are not MacroItems, such as a model root, are skipped; the result is
		// null when none remain.
		Object[] objs = path.getPath();
		StringBuilder buf = new StringBuilder();
		buf.append("${");
		MacroItem item = null;
		for (int i = 0; i < objs.length; i++) {
			if (!(objs[i] instanceof MacroItem)) {
				continue;
			}
			// A dot goes between names only if the previous name does not already end with one, so
			// dot-flagged items are not doubled.
			if (item != null && buf.charAt(buf.length()-1) != '.') {
				buf.append('.');
			}
			item = (MacroItem) objs[i];
			buf.append(item.getName());
		}
		if (item == null) {
			return null;
		}
		// Example: the path flow then count gives "${flow.count}", while a path ending at the
		// dot-flagged "flow" gives "${flow." left open for further typing.
		if (!item.isDotContains()) {
			buf.append('}');
		}
		return buf.toString();
	}

	/**
	 * 対象ソースのドラッグ動作を開始することを認識
	 * @param	dge	ドラッグジェスチャーイベント
	 */
	public void dragGestureRecognized(DragGestureEvent dge) {
		// No drag starts while a node is being edited, for gestures from another component, or
		// over empty space where getMacro returns null.
		if (isEditing()) {
			return;
		}
		if (dge.getComponent() != this) {
			return;
		}
		String macro = getMacro(dge.getDragOrigin());
		if (macro != null) {
			dge.startDrag(DragSource.DefaultCopyNoDrop, new StringSelection(macro), new DefaultDragSourceListener());
		}
	}
}
