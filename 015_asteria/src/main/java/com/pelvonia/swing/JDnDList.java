/*
 * A single-selection list whose items are reordered by dragging them within the list, moving each
 * item inside its DefaultListModel. MoveHandler records the dragged index when a drag starts and
 * accepts a drop only while that index is set. On a drop it removes the item and reinserts it. It
 * clears the index when the drag ends, so later drops are refused until a new drag starts here.
 */
package com.pelvonia.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;

/**
 * <p>ドラッグ＆ドロップで項目の順番を入れ替えられるリストです。<br/>
 * 項目はモデル（DefaultListModel）の中で移動します。</p>
 */
public class JDnDList<E> extends JList<E> {

	public JDnDList(DefaultListModel<E> model) {
		super(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setDragEnabled(true);
		// Insert mode gives drop locations between items, from 0 up to the list size.
		setDropMode(DropMode.INSERT);
		setTransferHandler(new MoveHandler());
	}

	@SuppressWarnings("unchecked")
	private DefaultListModel<E> getListModel() {
		return (DefaultListModel<E>) getModel();
	}

	/**
	 * Moves the dragged item to the drop position inside this list only.
	 */
	private class MoveHandler extends TransferHandler {
		private int _from = -1;

		@Override
		public int getSourceActions(JComponent c) {
			return MOVE;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			_from = getSelectedIndex();
			return _from == -1 ? null : new StringSelection(String.valueOf(getSelectedValue()));
		}

		@Override
		public boolean canImport(TransferSupport support) {
			return support.isDrop() && _from != -1 && support.isDataFlavorSupported(DataFlavor.stringFlavor);
		}

		@Override
		public boolean importData(TransferSupport support) {
			if (!canImport(support)) {
				return false;
			}
			int to = ((JList.DropLocation) support.getDropLocation()).getIndex();
			DefaultListModel<E> model = getListModel();
			E item = model.remove(_from);
			// Removing an item above the drop position shifts that position up by one.
			if (to > _from) {
				// For example, moving index 1 of [a, b, c, d] to drop index 4 leaves [a, c, d]
				// after the removal, so the item goes in at 3: [a, c, d, b].
				to--;
			}
			model.add(to, item);
			setSelectedIndex(to);
			return true;
		}

		@Override
		protected void exportDone(JComponent source, Transferable data, int action) {
			_from = -1;
		}
	}
}
