package com.pelvonia.asteria.flowbuilder2.mapper;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicTableUI;

/**
 * Table UI of the mapper tables. A mouse drag draws links from the selected rows (see
 * MapperContainer), so dragging must not change the selection: drag events are not passed to the
 * standard handler, and a press on an already selected row only selects it once the button is
 * released without dragging.
 */
public class MapperTableUI extends BasicTableUI {

	protected MouseInputListener createMouseInputListener() {
		final MouseInputListener base = super.createMouseInputListener();
		return new MouseInputListener() {
			private MouseEvent _deferredPress = null;
			private boolean _bDragged = false;

			public void mousePressed(MouseEvent e) {
				_bDragged = false;
				_deferredPress = null;
				JTable t = (JTable)e.getSource();
				int row = t.rowAtPoint(e.getPoint());
				if (row != -1 && t.isRowSelected(row) && !e.isControlDown() && !e.isShiftDown() && !e.isPopupTrigger()) {
					_deferredPress = e;
					return;
				}
				base.mousePressed(e);
			}

			public void mouseReleased(MouseEvent e) {
				if (_deferredPress != null) {
					if (!_bDragged) {
						base.mousePressed(_deferredPress);
						base.mouseReleased(e);
					}
					_deferredPress = null;
					return;
				}
				base.mouseReleased(e);
			}

			public void mouseDragged(MouseEvent e) {
				_bDragged = true;
			}

			public void mouseClicked(MouseEvent e) {
				base.mouseClicked(e);
			}

			public void mouseEntered(MouseEvent e) {
				base.mouseEntered(e);
			}

			public void mouseExited(MouseEvent e) {
				base.mouseExited(e);
			}

			public void mouseMoved(MouseEvent e) {
				base.mouseMoved(e);
			}
		};
	}
}
