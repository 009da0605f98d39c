/*
 * Shows the tables of an SQLBuilder model as TablePane children placed at absolute positions, and
 * draws RelationLine links between their columns on top of them. Builder events add and remove
 * panes and lines, and the panel keeps _tableMap and _linkMap in step with the model. Dragging
 * from a selected column onto a row of another pane adds a relation through the builder. The line
 * made during that drag is adopted when the link is reported back. Moving, resizing or scrolling a
 * pane recomputes line endpoints, records bounds edits when an undo manager is set, and recomputes
 * the preferred size for an enclosing scroll pane. One current selection, a pane or a line, drives
 * the Delete key and the context menu.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.command.TableBoundsCommand;
import com.pelvonia.asteria.sqlbuilder.event.SQLBuilderEvent;
import com.pelvonia.asteria.sqlbuilder.event.SQLBuilderListener;
import com.pelvonia.asteria.sqlbuilder.menu.AddAllColumnAction;
import com.pelvonia.asteria.sqlbuilder.menu.AddConditionAction;
import com.pelvonia.asteria.sqlbuilder.menu.AddOrderByAction;
import com.pelvonia.asteria.sqlbuilder.menu.AddTableAction;
import com.pelvonia.asteria.sqlbuilder.menu.AggregateAction;
import com.pelvonia.asteria.sqlbuilder.menu.ChangeRelationTypeAction;
import com.pelvonia.asteria.sqlbuilder.menu.CountAsteriskAction;
import com.pelvonia.asteria.sqlbuilder.menu.RefreshTableAction;
import com.pelvonia.asteria.sqlbuilder.menu.RemoveAllColumnAction;
import com.pelvonia.asteria.sqlbuilder.menu.RemoveRelationAction;
import com.pelvonia.asteria.sqlbuilder.menu.RemoveTableAction;
import com.pelvonia.asteria.sqlbuilder.menu.SelectDistinctAction;
import com.pelvonia.asteria.sqlbuilder.model.Aggregate;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.LinkInfo;
import com.pelvonia.asteria.sqlbuilder.model.OrderByColumn;
import com.pelvonia.asteria.sqlbuilder.model.Relation;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoManagerEvent;
import com.pelvonia.gui.undo.UndoManagerListener;
import com.pelvonia.gui.util.Selectable;
import com.pelvonia.swing.event.ComponentBoundsEvent;
import com.pelvonia.swing.event.ComponentBoundsListener;
import com.pelvonia.swing.menu.PopupMenuAdapter;
import com.pelvonia.swing.menu.PopupMenuProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

public class RDBPanel extends JPanel implements SQLBuilderListener, ComponentBoundsListener,
		DropTargetListener, UndoManagerListener {
	//
	// テーブルとペイン変換用マップ
	//
	private Map _tableMap = new HashMap();
	/**
	 * Keyed by LinkInfo, so each column pair of a relation has its own line. paintChildren draws
	 * the values, and the mouse handlers hit-test them. HashMap order decides which of two
	 * overlapping lines is hit first.
	 */
	private Map _linkMap = new HashMap();
	/**
	 * One shared instance is registered on every pane's JList, so its column field carries state
	 * from the drag to the release across panes.
	 */
	private LinkHandler _linkHandler;

	/**
	 * Non-null only while a column drag is in progress. doLinkAdded takes it over instead of
	 * building a new line.
	 */
	private RelationLine _draggedLine = null;
	private TableObjectObserver _tableObserver;
	private SelectHandler _selectHandler;

	private SQLBuilder _builder;
	private TableProvider _provider;

	/**
	 * Holds at most one TablePane or RelationLine. It is changed only through setSelected, which
	 * keeps the selected flags of the old and new objects consistent.
	 */
	private Selectable _selected = null;

	private PopupMenuProvider _popupMenuProvider = null;
	private PopupMenuAdapter _popupMenuAdapter;
	
	/**
	 * Stays null until setUndoManager is called. Panes built from existing tables inside the
	 * constructor are therefore created with a null undo manager.
	 */
	private UndoManager _undoManager = null;
	private TableInfoHandler _tableInfoHandler;

	/**
	 * コンストラクタです。
	 * @param builder SQLBuilder
	 * @param provider TableProvider
	 * @param tableInfoHandler TableInfoHandler
	 */
	public RDBPanel(SQLBuilder builder, TableProvider provider, TableInfoHandler tableInfoHandler) {
		//
		// NULLレイアウト
		//
		super(null);
		_builder = builder;
		_provider = provider;
		_tableInfoHandler = tableInfoHandler;
		//
		// ビルダー
		//
		builder.addSQLBuilderListener(this);
		//
		// 背景色
		//
		setBackground(Color.white);
		//
		// マウスリスナー
		//
		_linkHandler = new LinkHandler();
		_tableObserver = new TableObjectObserver();
		_selectHandler = new SelectHandler();
		addMouseListener(_selectHandler);
		addMouseMotionListener(_selectHandler);
		//
		// ポップアップ メニュー
		//
		_popupMenuProvider = new RDBPanelMenu();
		// Popups raised on a pane's header, list or body are retargeted to the panel, with the
		// point converted into panel coordinates. For example, a click at (5,10) in a pane whose
		// origin is (100,50) reaches RDBPanelMenu as (105,60). AddTableAction relies on that
		// point.
		_popupMenuAdapter = new PopupMenuAdapter(new PopupMenuProvider() {
			public JPopupMenu getPopupMenu(Object obj, Point p) {
				if (obj != RDBPanel.this) {
					p = SwingUtilities.convertPoint((Component) obj, p, RDBPanel.this);
					obj = RDBPanel.this;
				}
				return (_popupMenuProvider != null) ? _popupMenuProvider.getPopupMenu(obj, p): null;
			}
		});
		addMouseListener(_popupMenuAdapter);

		//
		// テーブルおよびリレーションを追加
		//
		for (int i = 0; i < builder.getTableCount(); i++) {
			// Tables are added before relations so that getTablePane finds both panes when lines
			// are built. Each added pane is selected in turn, so the last table ends up selected.
			doTableAdded(builder.getTable(i));
		}
		for (int i = 0; i < builder.getRelationCount(); i++) {
			Relation r = builder.getRelation(i);
			for (int j = 0; j < r.size(); j++) {
				// _draggedLine is null during construction, so every stored link gets a freshly
				// built line here.
				doLinkAdded(r, r.getLinkInfo(j));
			}
		}
		//
		// DropTarget
		//
		new DropTarget(this, this);
		//
		// キーアクションを登録
		//
		InputMap imap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Bound to the key release. Because the condition is WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
		// it fires while focus is anywhere inside the panel, for example in a pane's list.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true), "Delete");

		ActionMap amap = getActionMap();
		amap.put("Delete", new AbstractAction() {
			/**
			 * @see javax.swing.Action#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed(ActionEvent e) {
				// Removal goes through the same undoable actions as the menu. The view changes
				// only when the builder later reports tableRemoved or linkRemoved.
				if (_selected instanceof TablePane) {
					Table table = ((TablePane) _selected).getTable();
					new RemoveTableAction(_undoManager, _builder, table).actionPerformed(e);
				} else if (_selected instanceof RelationLine) {
					RelationLine rl = (RelationLine) _selected;
					new RemoveRelationAction(_undoManager, _builder, rl.getRelation(), 
							rl.getStartColumn(), rl.getEndColumn()).actionPerformed(e);
				}
			}
		});
		//
		// 全体のサイズを計算
		//
		calcPreferredSize();
	}

	/**
	 * アンドゥ マネージャを返します。
	 * @return UndoManager
	 */
	public UndoManager getUndoManager() {
		return _undoManager;
	}

	/**
	 * アンドゥ マネージャを設定します。
	 * @param um UndoManager
	 */
	public void setUndoManager(UndoManager um) {
		//
		// リスナ登録、削除
		//
		if (_undoManager != um) {
			// Moves this listener from the old manager to the new one. Passing the same manager
			// again does nothing, and null simply detaches.
			if (_undoManager != null) {
				_undoManager.removeUndoManagerListener(this);
			}
			_undoManager = um;
			if (_undoManager != null) {
				_undoManager.addUndoManagerListener(this);
			}
		}
	}
	
	protected void paintChildren(Graphics g) {
		// Lines are painted after the children so they appear over the panes. The line being
		// dragged is painted last so it stays on top.
		super.paintChildren(g);
		Graphics2D g2 = (Graphics2D) g;

		if (_linkMap.size() > 0) {
			Iterator it = _linkMap.values().iterator();

			while (it.hasNext()) {
				((RelationLine) it.next()).paint(this, g2);
			}
		}
		if (_draggedLine != null) {
			_draggedLine.paint(this, g2);
		}
	}
	
	public TablePane getTablePane(Table table) {
		// Returns null for a table that has no pane here, for example one that was already
		// removed.
		return (TablePane) _tableMap.get(table);
	}

	/**
	 * @see com.pelvonia.asteria.sqlbuilder.event.SQLBuilderListener#tableAdded(com.pelvonia.asteria.sqlbuilder.event.SQLBuilderEvent)
	 */
	public void tableAdded(SQLBuilderEvent e) {
		doTableAdded(e.getTable());
		// The preferred size is recomputed only for event-driven additions. The constructor does
		// this once after building all panes.
		calcPreferredSize();
	}

	private TablePane doTableAdded(Table table) {
		TablePane obj = new TablePane(_builder, table, _undoManager);
		//
		// スキーマが省略可でデフォルトのスキーマならスキーマ名を非表示にする
		//
		if (_builder.getOption().isOmitDefaultSchema()) {
			String schema = _builder.getOption().getDefaultSchema();
			if (schema != null && schema.equalsIgnoreCase(table.getSchema())) {
				obj.setSchemaVisible(false);
			}
		}
		
		// Every listener attached here is detached again in tableRemoved. Any addition must be
		// mirrored there, or a removed pane would keep references to this panel's handlers.
		obj.getJList().addMouseListener(_linkHandler);
		obj.getJList().addMouseMotionListener(_linkHandler);
		obj.addComponentListener(_tableObserver);
		obj.getVerticalScrollBar().addAdjustmentListener(_tableObserver);
		obj.addMouseListener(_selectHandler);
		obj.getJList().addMouseListener(_selectHandler);
		obj.getHeaderPanel().addMouseListener(_selectHandler);
		obj.addMouseListener(_tableInfoHandler);
		obj.getJList().addMouseListener(_tableInfoHandler);
		obj.getHeaderPanel().addMouseListener(_tableInfoHandler);
		obj.addMouseListener(_popupMenuAdapter);
		obj.getJList().addMouseListener(_popupMenuAdapter);
		obj.getHeaderPanel().addMouseListener(_popupMenuAdapter);
		obj.addComponentBoundsListener(this);

		_tableMap.put(table, obj);
		add(obj);

		obj.validate();
		// A newly added pane becomes the selection, which deselects whatever was selected before.
		setSelected(obj);
		obj.requestFocus2();
		return obj;
	}

	/**
	 * @see com.pelvonia.asteria.sqlbuilder.event.SQLBuilderListener#tableRemoved(com.pelvonia.asteria.sqlbuilder.event.SQLBuilderEvent)
	 */
	public void tableRemoved(SQLBuilderEvent e) {
		Table table = e.getTable();
		// A table with no pane returns null, and the whole cleanup is skipped.
		TablePane obj = (TablePane) _tableMap.remove(table);
		if (obj != null) {
			obj.getJList().removeMouseListener(_linkHandler);
			obj.getJList().removeMouseMotionListener(_linkHandler);
			obj.removeComponentListener(_tableObserver);
			obj.getVerticalScrollBar().removeAdjustmentListener(_tableObserver);
			obj.removeMouseListener(_selectHandler);
			obj.getJList().removeMouseListener(_selectHandler);
			obj.getHeaderPanel().removeMouseListener(_selectHandler);
			obj.removeMouseListener(_tableInfoHandler);
			obj.getJList().removeMouseListener(_tableInfoHandler);
			obj.getHeaderPanel().removeMouseListener(_tableInfoHandler);
			obj.removeMouseListener(_popupMenuAdapter);
			obj.getJList().removeMouseListener(_popupMenuAdapter);
			obj.getHeaderPanel().removeMouseListener(_popupMenuAdapter);
			obj.removeComponentBoundsListener(this);
			// The selection is cleared before removal so that Delete and the context menu cannot
			// act on a pane that is gone.
			if (_selected == obj) {
				setSelected(null);
			}
			remove(obj);
			obj.release();
			calcPreferredSize();
			repaint();
		}
	}

	/**
	 * @see com.pelvonia.asteria.sqlbuilder.event.SQLBuilderListener#linkAdded(com.pelvonia.asteria.sqlbuilder.event.SQLBuilderEvent)
	 */
	public void linkAdded(SQLBuilderEvent e) {
		LinkInfo link = e.getLinkInfo();
		// The relation is looked up by the link's two columns, so a relation whose tables are
		// swapped relative to the drag is still found.
		doLinkAdded(e.getSQLBuilder().getRelation(link.getColumn1(), link.getColumn2()), link);
	}

	private void doLinkAdded(Relation r, LinkInfo link) {
		//
		// 新規リレーションのときはドラッグで生成されたやつを使い回す
		//
		RelationLine line = _draggedLine;
		// A drag ends in mouseReleased, which calls addRelation before it clears _draggedLine. A
		// link reported during that call therefore keeps the line already drawn. Otherwise the
		// line is built from the relation's two panes and its stored direction.
		if (line == null) {
			line = new RelationLine(getTablePane(r.getTable1()),
					link.getColumn1(), r.isLineEast());
			line.setEndColumn(getTablePane(r.getTable2()), link.getColumn2());
		}
		//
		// リレーション設定
		//
		line.setRelation(r);
		_linkMap.put(link, line);

		repaint();

	}

	/**
	 * @see com.pelvonia.asteria.sqlbuilder.event.SQLBuilderListener#linkRemoved(com.pelvonia.asteria.sqlbuilder.event.SQLBuilderEvent)
	 */
	public void linkRemoved(SQLBuilderEvent e) {
		LinkInfo link = e.getLinkInfo();
		// Removing a link that has no line just yields null, and the selection is left as it is.
		Object line = _linkMap.remove(link);
		if (_selected == line) {
			setSelected(null);
		}
		repaint();
	}

	/**
	 * @see com.pelvonia.asteria.sqlbuilder.event.SQLBuilderListener#distinctChanged(com.pelvonia.asteria.sqlbuilder.event.SQLBuilderEvent)
	 */
	public void distinctChanged(SQLBuilderEvent e) {
	}

	public Selectable getSelected() {
		return _selected;
	}

	private void setSelected(Selectable s) {
		// Only a real change updates the flags and repaints. Passing null clears the selection.
		if (s != _selected) {
			if (_selected != null) {
				_selected.setSelected(false);
			}
			_selected = s;
			if (_selected != null) {
				_selected.setSelected(true);
			}
			repaint();
		}
	}

	/**
	 * Handles column-to-column dragging on a pane's JList. _column records the source column from
	 * the first drag event until the button is released.
	 */
	private class LinkHandler extends MouseInputAdapter {
		//
		// フィールド
		//
		private Column _column = null;
		//
		// @see javax.swing.event.MouseInputAdapter#mouseReleased(java.awt.event.MouseEvent)
		// カラムをドラッグ解放したときの処理
		//
		public void mouseReleased(MouseEvent e) {
			// Only the left button ends a link drag. Other buttons leave the drag state untouched.
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}

			if (_draggedLine != null) {
				Point p = e.getPoint();
				p = SwingUtilities.convertPoint(e.getComponent(), p, RDBPanel.this);

				TablePane src = (TablePane) SwingUtilities.getAncestorOfClass(
						TablePane.class, e.getComponent());
				TablePane dest = getObjectAtPoint(p);
				// Drops on empty canvas or on the source table itself are ignored.
				// JList.locationToIndex returns the nearest row, so a drop below the last row
				// still targets that row, and -1 occurs only for an empty list.
				if (dest != null && dest != src) {
					p = SwingUtilities.convertPoint(RDBPanel.this, p, dest
							.getJList());
					int row = dest.getJList().locationToIndex(p);
					if (row != -1) {
						doRelation(src.getTable(), dest.getTable(), row);
					}
				}
				// Undoes the single-selection and disabled state set at drag start, whether or not
				// a relation was made.
				_draggedLine = null;
				JList list = (JList) e.getComponent();
				list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				list.setEnabled(true);
				repaint();
			}
			_column = null;
		}

		private void doRelation(Table src, Table dest, int row) {
			// The result is used without a null check here, unlike the call in mouseDragged that
			// passes false and tests for null.
			Relation r = _builder.getRelation(src, dest, true);
			Column col1 = _column;
			Column col2 = dest.getColumn(row);
			//
			// Lineの左右の方向をRelationに記憶する
			//
			if (r.size() == 0) {
				// Only the first link of a relation fixes its left or right direction. Later links
				// follow what is stored.
				r.setLineEast(_draggedLine.isLineEast());
			}
			//
			// すでにある組み合わせは新規追加しない
			//
			if (r.hasRelation(col1, col2) == false) {
				// The columns are ordered to match the relation's table1 and table2. For example,
				// if the relation is stored as B to A, dragging A.x onto B.y adds (B.y, A.x) and
				// reverses the drawn line.
				if (r.getTable1() != src) {
					col1 = col2;
					col2 = _column;
					// draggedLine が反対方向
					_draggedLine.swapPoint();
				}
				r.addRelation(col1, col2);
			}
		}

		public void mouseDragged(MouseEvent e) {
			TablePane src = (TablePane) SwingUtilities.getAncestorOfClass(
					TablePane.class, e.getComponent());
			// A drag that started on the pane's resize border is a resize, not a link drag.
			if (src.getResizeHandler().isDragging()) {
				return;
			}

			Point p = e.getPoint();
			p = SwingUtilities.convertPoint(e.getComponent(), p, RDBPanel.this);
			TablePane dest = getObjectAtPoint(p);

			// 新規のDrag
			if (_draggedLine == null) {
				JList list = (JList) e.getComponent();
				//
				// DragしたJListなのに選択されていない
				//
				if (list.getSelectedValue() == null) {
					return;
				}
				_column = ((TablePane.ColumnSelectable)list.getSelectedValue())
						.getColumn();

				if (_column == null) {
					return;
				}

				Point pEast = src.getLinkPoint(_column, true);
				Point pWest = src.getLinkPoint(_column, false);
				// The line leaves from whichever side of the column is nearer the pointer. For
				// example, with the pointer at x=190, an east point at x=200 and a west point at
				// x=100, the distances are 10 and 90, so east is chosen.
				boolean bEast = (p.distance(pEast) <= p.distance(pWest)); // 近い方を選択
				_draggedLine = new RelationLine(src, _column, bEast);

				// The list is disabled during the drag so that moving over its rows does not
				// change the selection.
				list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				list.setEnabled(false);
				repaint();
			} else {
				boolean bColumn = false;
				if (dest != null && dest != src) {
					Point p2 = SwingUtilities
							.convertPoint(RDBPanel.this, p, dest.getJList());
					int row = dest.getJList().locationToIndex(p2);
					if (row != -1) {
						Relation r = _builder.getRelation(src.getTable(), dest
								.getTable(), false);
						if (r != null) {
							// When the two tables are already related, the direction is forced to
							// match that relation, so the preview shows the side the real line
							// will use.
							_draggedLine.setLineEast(r.getTable1() == src
									.getTable());
						}
						_draggedLine.setEndColumn(dest, dest.getTable().getColumn(row));
						bColumn = true;
					}
				}
				if (!bColumn) {
					// Away from any valid row, the free end of the line simply follows the
					// pointer.
					_draggedLine.setEndColumn(null, null);
					_draggedLine.setEndPoint(p);
				}
				repaint();
			}
		}

		private TablePane getObjectAtPoint(Point p) {
			//
			// 指定位置のコンポーネントを含むテーブルペインを取り出す
			//
			TablePane ret = null;
			// The deepest component under the point is used. A point over bare panel yields null,
			// and a point over any child of a pane yields that pane.
			Component dc = SwingUtilities.getDeepestComponentAt(RDBPanel.this,
					p.x, p.y);
			if (dc != RDBPanel.this) {
				if (dc instanceof TablePane) {
					ret = (TablePane) dc;
				} else {
					ret = (TablePane) SwingUtilities.getAncestorOfClass(
							TablePane.class, dc);
				}
			}
			return ret;
		}
	}

	private static int cnt = 0;
	/**
	 * Keeps line endpoints attached to their columns while panes move, resize or scroll their
	 * lists.
	 */
	private class TableObjectObserver extends ComponentAdapter implements AdjustmentListener {
		//
		// @see ComponentListener#componentMoved(ComponentEvent)
		//
		public void componentMoved(ComponentEvent e) {
			processEvent((TablePane) e.getComponent());
		}

		//
		// @see ComponentListener#componentResized(ComponentEvent)
		//
		public void componentResized(ComponentEvent e) {
			processEvent((TablePane) e.getComponent());
		}

		//
		// @see AdjustmentListener#adjustmentValueChanged(AdjustmentEvent)
		//
		public void adjustmentValueChanged(AdjustmentEvent e) {
			Component c = (Component) e.getSource();
			// Scrolling moves the rows inside a pane, so the column link points change even though
			// the pane stays where it is.
			processEvent((TablePane) SwingUtilities.getAncestorOfClass(
					TablePane.class, c));
		}

		private void processEvent(TablePane obj) {
			Iterator it = _linkMap.values().iterator();
			boolean bRepaint = false;
			while (it.hasNext()) {
				RelationLine line = (RelationLine) it.next();
				if (line.getStartTable() == obj) {
					// The start end uses the line's east or west side, and the end uses the
					// opposite side. A line whose two ends are in the same pane is updated at both
					// ends.
					line.setStartPoint(obj.getLinkPoint(line.getStartColumn(),
							line.isLineEast()));
					bRepaint = true;
				}
				if (line.getEndTable() == obj) {
					line.setEndPoint(obj.getLinkPoint(line.getEndColumn(), !line
							.isLineEast()));
					bRepaint = true;
				}
			}
			if (bRepaint) {
				repaint();
			}
		}
	}

	/**
	 * Registered as a mouse listener on the panel and on each pane's body, list and header. It is
	 * a motion listener only on the panel, so mouseMoved reacts only over empty canvas.
	 */
	private class SelectHandler extends MouseInputAdapter {
		//
		// @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
		//
		public void mousePressed(MouseEvent e) {
			Selectable s = null;
			//
			// RDBPanel 上なら
			//
			if (e.getComponent() == RDBPanel.this) {
				// A press on bare canvas selects the first line under the point. A press away from
				// any line leaves s null and clears the selection.
				Point p = e.getPoint();
				Iterator it = _linkMap.values().iterator();
				//
				// 直線上だったら
				//
				while (it.hasNext()) {
					RelationLine line = (RelationLine) it.next();
					if (line.contains(p)) {
						s = line;
						break;
					}
				}
			} else {
				// A press anywhere inside a pane selects that pane, whichever part of it was hit.
				s = (TablePane) SwingUtilities.getAncestorOfClass(TablePane.class, e.getComponent());
			}

			setSelected(s);
		}

		public void mouseMoved(MouseEvent e) {
			Cursor c = null;
			Point p = e.getPoint();
			Iterator it = _linkMap.values().iterator();
			//
			// 直線上だったら
			//
			while (it.hasNext()) {
				RelationLine line = (RelationLine) it.next();
				if (line.contains(p)) {
					c = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
					break;
				}
			}
			// A null cursor makes the panel inherit its parent's cursor when the pointer is not
			// over a line.
			setCursor(c);
		}
	}

	/**
	 * @see com.pelvonia.swing.event.ComponentBoundsListener#moveFinished(com.pelvonia.swing.event.ComponentBoundsEvent)
	 */
	public void moveFinished(ComponentBoundsEvent e) {
		processComponentBoundsEvent(e);
	}

	/**
	 * @see com.pelvonia.swing.event.ComponentBoundsListener#resizeFinished(com.pelvonia.swing.event.ComponentBoundsEvent)
	 */
	public void resizeFinished(ComponentBoundsEvent e) {
		processComponentBoundsEvent(e);
	}

	private void processComponentBoundsEvent(ComponentBoundsEvent e) {
		// Called once per completed move or resize, so one undoable edit holds the old and new
		// bounds of the whole gesture.
		TablePane obj = (TablePane) e.getComponent();
		//
		// アンドゥログ追加
		//
		if (_undoManager != null) {
			undoableEditHappened(new TableBoundsCommand(
					obj, e.getOldBounds(), obj.getBounds()));
		}
		calcPreferredSize();
	}

	private void calcPreferredSize() {
		JScrollPane sc = (JScrollPane) SwingUtilities.getAncestorOfClass(
				JScrollPane.class, this);
		// The visible size is taken from the enclosing scroll pane when there is one, so the
		// canvas fills at least the viewport.
		Dimension size = (sc != null) ? sc.getSize() : getSize();
		Dimension d = new Dimension();

		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			int x = c.getX();
			int y = c.getY();
			// Panes dragged above or left of the origin are moved back to zero, because negative
			// positions could not be scrolled to.
			if (x < 0 || y < 0) {
				if (x < 0) {
					x = 0;
				}
				if (y < 0) {
					y = 0;
				}
				c.setLocation(x, y);
			}
			// Each pane adds a 20-pixel margin. For example, a pane at (300,40) sized 150x200
			// gives 470x260. In a 600x400 viewport this grows to 580x380.
			x += c.getWidth() + 20;
			y += c.getHeight() + 20;
			if (x > d.width) {
				d.width = x;
			}
			if (y > d.height) {
				d.height = y;
			}
		}
		if ((size.width - 20) > d.width) {
			d.width = size.width - 20;
		}
		if ((size.height - 20) > d.height) {
			d.height = size.height - 20;
		}
		setPreferredSize(d);
		if (getParent() != null) {
			// Validating the parent lets the scroll pane pick up the new preferred size.
			getParent().validate();
		}
	}

	//
	// アンドゥ マネージャへ編集を通知
	//
	private void undoableEditHappened(UndoableEdit edit) {
		//
		// マネージャが登録されていない場合
		//
		if (_undoManager == null) {
			return;
		}
		// The edit is wrapped with this panel as the event source before it is passed to the
		// manager.
		UndoableEditEvent e = new UndoableEditEvent(this, edit);
		_undoManager.undoableEditHappened(e);
	}

	/** @see UndoManagerListener */
	public void onAddEdit(UndoableEditEvent e) {
	}
	
	/** @see UndoManagerListener */
	public void onUndo(UndoableEditEvent e) {
		// Undo and redo can change pane bounds, so the layout is validated again afterwards.
		validate();
	}
	
	/** @see UndoManagerListener */
	public void onRedo(UndoableEditEvent e) {
		validate();
	}
	
	/** @see UndoManagerListener */
	public void onReverse(UndoableEditEvent e) {
	}
	
	/** @see UndoManagerListener */
	public void onResetCheckPoint(UndoManagerEvent e) {
	}
	
	//
	// @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
	//
	public void dragEnter(DropTargetDragEvent dtde) {
	}
	public void dragExit(DropTargetEvent dte) {
	}
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}
	//
	// @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
	//
	public void dragOver(DropTargetDragEvent dtde) {
		// Only table transfers are accepted. Other drags show the reject feedback.
		if (dtde.isDataFlavorSupported(TableTransferable.FLAVOR)) {
			dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		} else {
			dtde.rejectDrag();
		}
	}
	//
	// @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
	//
	public void drop(DropTargetDropEvent dtde) {
		// dropComplete in finally reports the result in every case, and it reports false when the
		// flavor is rejected or the data cannot be read.
		boolean bSuccess = false;
		try {
			if (dtde.isDataFlavorSupported(TableTransferable.FLAVOR) == false) {
				dtde.rejectDrop();
				return;
			}
			Table table = (Table) dtde.getTransferable().getTransferData(
					TableTransferable.FLAVOR);
			//
			// ドロップ箇所にテーブル挿入
			//
			Point p = dtde.getLocation();
			// Only the drop location matters here; width and height are set to zero. The pane
			// appears through the builder's tableAdded event, not from this method.
			table.setBounds(new Rectangle(p.x, p.y, 0, 0));
			_builder.addTable(table);
			dtde.acceptDrop(dtde.getDropAction());
			bSuccess = true;
			repaint();
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			dtde.dropComplete(bSuccess);
		}
	}

	/**
	 * RDBPanelクラスのコンテキストメニュー処理
	 */
	private class RDBPanelMenu implements PopupMenuProvider {
		/**
		 * @see com.pelvonia.swing.menu.PopupMenuProvider#getPopupMenu(java.lang.Object, java.awt.Point)
		 */
		public JPopupMenu getPopupMenu(Object o, Point p) {
			// A new menu is built for every popup. Its contents depend on _selected rather than on
			// the object passed in.
			JPopupMenu menu = new JPopupMenu();
			//
			// テーブル上でのポップアップ
			//
			if (_selected instanceof TablePane) {
				menu.add(new JCheckBoxMenuItem(new SelectDistinctAction(_undoManager, _builder)));
				menu.addSeparator();

				TablePane table = (TablePane) _selected;
				Object[] values = table.getJList().getSelectedValues();
				// Every selected column becomes an OrderByColumn, so the order-by entries work on
				// the whole multi-selection.
				OrderByColumn[] orderBys = new OrderByColumn[values.length];
				for (int i = 0; i < values.length; i++) {
					Column c = ((TablePane.ColumnSelectable) values[i]).getColumn();
					orderBys[i] = new OrderByColumn(c);
				}
				//
				// Itemが1つ選択されている
				//
				if (values.length == 1) {
					// The window ancestor is cast to JDialog, so this entry expects the panel to
					// sit inside a dialog.
					JDialog owner = (JDialog) SwingUtilities.getWindowAncestor(RDBPanel.this);
					menu.add(new AddConditionAction(_undoManager, owner, _builder, 
							((TablePane.ColumnSelectable) values[0]).getColumn()));
				}
				JMenu orderByMenu = new JMenu(Resource.getString("Menu.ADD_ORDERBY"));
				Action action;
				// The three entries pass 1, 2 and 3 to AddOrderByAction, labelled ascending,
				// descending and none.
				action = new AddOrderByAction(_undoManager, orderBys, _builder.getOrderBy(), 1);
				action.putValue(Action.NAME, Resource.getString("Table.SORT_ASC"));
				orderByMenu.add(action);
				action = new AddOrderByAction(_undoManager, orderBys, _builder.getOrderBy(), 2);
				action.putValue(Action.NAME, Resource.getString("Table.SORT_DESC"));
				orderByMenu.add(action);
				action = new AddOrderByAction(_undoManager, orderBys, _builder.getOrderBy(), 3);
				action.putValue(Action.NAME, Resource.getString("Menu.NONE"));
				orderByMenu.add(action);
				menu.add(orderByMenu);
				JMenu aggregateMenu = new JMenu(Resource.getString("Menu.AGGREGATE"));
				if (values.length == 1) {
					Column c = ((TablePane.ColumnSelectable) values[0]).getColumn();
					//
					// Aggregateメニュー
					//
					for (Aggregate agg : Aggregate.values()) {
						if (agg != Aggregate.COUNT_ASTERISK) {
							aggregateMenu.add(new JRadioButtonMenuItem(
								new AggregateAction(_undoManager, _builder.getGroupBy(), c, agg)
							));
						}
					}
					aggregateMenu.add(new JRadioButtonMenuItem(
						new AggregateAction(_undoManager, _builder.getGroupBy(), c, null)
					));
					aggregateMenu.addSeparator();
				}
				aggregateMenu.add(new CountAsteriskAction(_undoManager, _builder.getGroupBy()));
				menu.add(aggregateMenu);
				menu.addSeparator();
				//
				// 全属性選択・解除
				//
				menu.add(new AddAllColumnAction(_undoManager, table.getTable(), _builder.getSelect()));
				menu.add(new RemoveAllColumnAction(_undoManager, table.getTable(), _builder.getSelect()));
				menu.addSeparator();
				//
				// テーブル削除、再取得
				//
				menu.add(new RemoveTableAction(_undoManager, _builder, table.getTable()));
				menu.addSeparator();
				menu.add(new RefreshTableAction(_provider, _builder, table.getTable()));
			//
			// リレーション上
			//
			} else if (_selected instanceof RelationLine) {
				RelationLine rl = (RelationLine) _selected;
				Relation r = rl.getRelation();

				JMenu relMenu = new JMenu(Resource.getString("Menu.RELATION_TYPE"));
				// The five entries pass type codes 1 to 5, each with its own join label.
				relMenu.add(new ChangeRelationTypeAction(_undoManager, RDBPanel.this, r, 1, "="));
				relMenu.add(new ChangeRelationTypeAction(_undoManager, RDBPanel.this, r, 2, "INNER JOIN"));
				relMenu.add(new ChangeRelationTypeAction(_undoManager, RDBPanel.this, r, 3, "LEFT OUTER JOIN"));
				relMenu.add(new ChangeRelationTypeAction(_undoManager, RDBPanel.this, r, 4, "RIGHT OUTER JOIN"));
				relMenu.add(new ChangeRelationTypeAction(_undoManager, RDBPanel.this, r, 5, "FULL OUTER JOIN"));
				menu.add(relMenu);
				menu.addSeparator();
				//
				// 除去
				//
				menu.add(new RemoveRelationAction(_undoManager, _builder, rl.getRelation(), rl.getStartColumn(), rl.getEndColumn()));
			//
			// その他 ITEM
			//
			} else {
				//
				// テーブル追加
				//
				menu.add(new AddTableAction(_undoManager, _provider, _builder, p));
				menu.add(new JCheckBoxMenuItem(new SelectDistinctAction(_undoManager, _builder)));
			}
			return menu;
		}
	}
	
	/**
	 * パネルを再描画します。
	 */
	public void fireEvent()
	{
		// Only repaints. Map contents and the preferred size are left unchanged.
		repaint();
	}
}
