/*
 * Displays one query table as a movable, resizable box on the builder canvas: a bold header with
 * the table name over a checkbox list of its columns. Ticking a column adds or removes its
 * SelectColumn in the SQLBuilder's select list through undo-aware actions. The list renderer also
 * marks conditions, aggregates and sort order for each column. The pane listens to the table, the
 * select and order-by lists and the condition list to rebuild or repaint itself, and it saves its
 * final bounds into the Table after a drag or resize. The constructor registers all of these
 * listeners and release() removes each of them, so both must stay in step.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.event.ColumnListEvent;
import com.pelvonia.asteria.sqlbuilder.event.ColumnListListener;
import com.pelvonia.asteria.sqlbuilder.event.ConditionEvent;
import com.pelvonia.asteria.sqlbuilder.event.ConditionListener;
import com.pelvonia.asteria.sqlbuilder.event.TableEvent;
import com.pelvonia.asteria.sqlbuilder.event.TableListener;
import com.pelvonia.asteria.sqlbuilder.menu.AddColumnAction;
import com.pelvonia.asteria.sqlbuilder.menu.RemoveColumnAction;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.ColumnCondition;
import com.pelvonia.asteria.sqlbuilder.model.ColumnList;
import com.pelvonia.asteria.sqlbuilder.model.Condition;
import com.pelvonia.asteria.sqlbuilder.model.FreeFormatCondition;
import com.pelvonia.asteria.sqlbuilder.model.GroupByColumn;
import com.pelvonia.asteria.sqlbuilder.model.OrderByColumn;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.SelectColumn;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.util.Selectable;
import com.pelvonia.swing.event.ComponentBoundsEvent;
import com.pelvonia.swing.event.ComponentBoundsListener;
import com.pelvonia.swing.tool.DragHandler;
import com.pelvonia.swing.tool.ResizeHandler;
import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.CheckBoxListWithSelectable;
import com.jidesoft.swing.StyleRange;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseListener;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;

public class TablePane
	extends JPanel
	implements Selectable, ComponentBoundsListener, ColumnListListener,
	ConditionListener, TableListener {

	private final static Color
		DEFAULT_COLOR = new JPanel().getBackground(),
		SELECTED_COLOR = new Color(173, 199, 247);

	/**
	 * Horizontal gap in pixels between the pane edge and the point where a join line attaches.
	 */
	public final static int LINK_POINT_DISTANCE = 8;

	private SQLBuilder _builder;
	private Table _table;
	private UndoManager _undoManager;
	/**
	 * Whether the header prefixes the schema, as in "HR.EMP" versus "EMP".
	 */
	private boolean _bSchemaVisible = true;
	private ResizeHandler _resizeHandler;
	private DragHandler _dragHandler;
	private boolean _bSelected = false;

	private JPanel _pnlHead;
	private JLabel _lblName;
	private JScrollPane _scroll;
	private CheckBoxListWithSelectable _list;

	private Color _defaultColor = DEFAULT_COLOR;
	private Color _selectedColor = SELECTED_COLOR;

	public TablePane(SQLBuilder builder, Table table, UndoManager um) {
		super(new BorderLayout());

		_builder = builder;
		_table = table;
		_undoManager = um;

		// These registrations keep references to this pane in the model; release() unregisters the
		// same four.
		_table.addTableListener(this);
		_builder.getSelect().addColumnListListener(this);
		_builder.getOrderBy().addColumnListListener(this);
		_builder.getCondition().addConditionListener(this);

		_pnlHead = new JPanel();
		_lblName = new JLabel(getHeaderString());
		_lblName.setFont(_lblName.getFont().deriveFont(Font.BOLD));
		_pnlHead.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		_pnlHead.add(_lblName);

		// 선택을 나타내기 위해 ColumnSelectable로 감싼다.
		ListModel model = new ListModel(table);
		_list = new CheckBoxListWithSelectable(model);
		_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		_list.setCellRenderer(new Renderer());
		_scroll = new JScrollPane(_list);

		add(_pnlHead, BorderLayout.NORTH);
		add(_scroll);

		// A table with no stored bounds or a zero width or height gets a size from calcSize, which
		// needs _list and _pnlHead, so this must come after they are built.
		Rectangle r = table.getBounds();
		if (r == null) r = new Rectangle();
		if (r.width == 0 || r.height == 0) calcSize(r);
		setBounds(r);

		// The resize handler goes on the scroll pane and list too, since those children receive
		// the mouse events near the pane's edges first.
		_resizeHandler = new ResizeHandler(this);
		_resizeHandler.setMinimumSize(100, 100);
		// 자식 컴포넌트에 이벤트를 전달해줘야 함.
		_scroll.addMouseListener(_resizeHandler);
		_scroll.addMouseMotionListener(_resizeHandler);
		_list.addMouseListener(_resizeHandler);
		_list.addMouseMotionListener(_resizeHandler);
		addMouseListener(_resizeHandler);
		addMouseMotionListener(_resizeHandler);

		_dragHandler = new DragHandler(this);
		// 머리 부분을 이용해 moving 하도록.
		_pnlHead.setBackground(DEFAULT_COLOR);
		_pnlHead.addMouseListener(_dragHandler);
		_pnlHead.addMouseMotionListener(_dragHandler);

		// Must follow creating both handlers, because addComponentBoundsListener forwards to them;
		// it makes moveFinished and resizeFinished store the bounds in the Table.
		addComponentBoundsListener(this);

		setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
	}

	public void requestFocus2() {
		_list.requestFocus();
	}

	/** _pnlHead를 대신해 MouseListener를 addMouseListener 해줘야 함. */
	public void addMouseListenerEx(MouseListener l) {
		_scroll.addMouseListener(l);
		_list.addMouseListener(l);
		_pnlHead.addMouseListener(l);
		addMouseListener(l);
	}

	/** _pnlHead를 대신해 MouseListener를 removeMouseListener 해줘야 함. */
	public void removeMouseListenerEx(MouseListener l) {
		_scroll.removeMouseListener(l);
		_list.removeMouseListener(l);
		_pnlHead.removeMouseListener(l);
		removeMouseListener(l);
	}

	/** schema 가 보이는 상태인지 */
	public boolean isSchemaVisible() {
		return _bSchemaVisible;
	}
	public void setSchemaVisible(boolean b) {
		// Relabels only on an actual change, using getHeaderString for the new text.
		if (_bSchemaVisible != b) {
			_bSchemaVisible = b;
			_lblName.setText(getHeaderString());
			_pnlHead.repaint();
		}
	}

	private String getHeaderString() {
		String schema = _table.getSchema();
		String name = _table.getName();
		// With schema "HR" and name "EMP" this gives "HR.EMP"; a null or empty schema, or a hidden
		// schema, gives just "EMP".
		if (_bSchemaVisible && schema != null && schema.length() != 0)
			return schema + "." + name;
		return name;
	}

	public Table getTable() {
		return _table;
	}

	public JPanel getHeaderPanel() {
		return _pnlHead;
	}

	public JList getJList() {
		return _list;
	}

	public JScrollBar getVerticalScrollBar() {
		return _scroll.getVerticalScrollBar();
	}

	public ResizeHandler getResizeHandler() {
		return _resizeHandler;
	}

	public DragHandler getDragHandler() {
		return _dragHandler;
	}

	/**
	 * Returns the join-line anchor for a column in parent coordinates: the vertical centre of its
	 * list row, and an x just outside the right edge (bEast) or the left edge.
	 */
	public Point getLinkPoint(Column column, boolean bEast) {
		int idx = _table.indexOf(column);
		Rectangle rect = _list.getCellBounds(idx, idx);

		// rect 는 list 좌표계. 부모 좌표계로 변환한다.
		Point p = SwingUtilities.convertPoint(_list,
			rect.x, rect.y + rect.height / 2, getParent());
		// For a pane at x 50 and width 200 this gives 258 on the east side and 42 on the west
		// side.
		p.x = bEast ? getX() + getWidth() + LINK_POINT_DISTANCE :
			getX() - LINK_POINT_DISTANCE;
		// 컴포넌트 범위 내로...
		if (p.y < getY()) p.y = getY();
		else if (p.y > getY() + getHeight()) p.y = getY() + getHeight();
		return p;
	}

	public void addComponentBoundsListener(ComponentBoundsListener l) {
		_resizeHandler.addComponentBoundsListener(l);
		_dragHandler.addComponentBoundsListener(l);
	}
	public void removeComponentBoundsListener(ComponentBoundsListener l) {
		_resizeHandler.removeComponentBoundsListener(l);
		_dragHandler.removeComponentBoundsListener(l);
	}

	// implementation of Selectable interface
	public boolean isSelected() {
		return _bSelected;
	}
	public void setSelected(boolean b) {
		if (_bSelected != b) {
			Color c = b ? _selectedColor : _defaultColor;
			_pnlHead.setBackground(c);
			_bSelected = b;
			_pnlHead.repaint();
		}
	}

	/**
	 * Undoes every listener the constructor added, so the model stops calling back into a pane
	 * that has been removed.
	 */
	public void release() {
		removeComponentBoundsListener(this);
		_scroll.removeMouseListener(_resizeHandler);
		_scroll.removeMouseMotionListener(_resizeHandler);
		_list.removeMouseListener(_resizeHandler);
		_list.removeMouseMotionListener(_resizeHandler);
		removeMouseListener(_resizeHandler);
		removeMouseMotionListener(_resizeHandler);

		_pnlHead.removeMouseListener(_dragHandler);
		_pnlHead.removeMouseMotionListener(_dragHandler);

		_builder.getSelect().removeColumnListListener(this);
		_builder.getOrderBy().removeColumnListListener(this);
		_builder.getCondition().removeConditionListener(this);
		_table.removeTableListener(this);
	}

	// implementation of ComponentBoundsListener interface
	public void moveFinished(ComponentBoundsEvent e) {
		// Copies the final on-screen bounds into the Table so the position is kept with the model.
		_table.setBounds(getBounds());
	}
	public void resizeFinished(ComponentBoundsEvent e) {
		_table.setBounds(getBounds());
	}

	/** 테이블이 선택되지 않았을 때의 색상 */
	public Color getDefaultColor() {
		return _defaultColor;
	}
	public void setDefaultColor(Color c) {
		_defaultColor = c;
		// A new colour shows at once only if it is the one currently in use; otherwise it appears
		// at the next setSelected change.
		if (!_bSelected) _pnlHead.setBackground(c);
	}

	/** 테이블이 선택되었을 때의 색상 */
	public Color getSelectedColor() {
		return _selectedColor;
	}
	public void setSelectedColor(Color c) {
		_selectedColor = c;
		if (_bSelected) _pnlHead.setBackground(c);
	}

	private void tableChanged() {
		ListModel model = (ListModel) getJList().getModel();
		model.doTableChanged();
	}

	// Implementation of TableListener Interface
	public void columnAdded(TableEvent e)   { tableChanged(); repaint(); }
	public void columnRemoved(TableEvent e) { tableChanged(); repaint(); }

	// Implementation of ColumnListListener Interface
	public void columnAdded(ColumnListEvent e)   { repaint(); }
	public void columnRemoved(ColumnListEvent e) { repaint(); }

	// Implementation of ConditionListener Interface
	public void conditionChanged(ConditionEvent e) { repaint(); }

	// 컬럼이 select에 포함돼 있는 지 검색한다.
	private boolean isSelected(Column c) {
		ColumnList select = _builder.getSelect();
		for (int i = 0; i < select.size(); ++i) {
			SelectColumn sel = (SelectColumn) select.getColumn(i);
			// Matches by identity of the underlying Column, not by name.
			if (sel.getColumn() == c) return true;
		}
		return false;
	}

	private SelectColumn getSelectColumn(Column c) {
		ColumnList select = _builder.getSelect();
		for (int i = 0; i < select.size(); ++i) {
			SelectColumn sel = (SelectColumn) select.getColumn(i);
			if (sel.getColumn() == c) return sel;
		}
		return null;
	}

	/**
	 * Returns the rows highlighted in the list, which is separate from the checkbox state that
	 * reflects the select list.
	 */
	public Column[] getSelectedColumns() {
		Object[] os = _list.getSelectedValues();
		Column[] ret = new Column[os.length];
		for (int i = 0; i < os.length; ++i) {
			// 리스트 요소는 ColumnSelectable로 감싸져 있다.
			if (os[i] instanceof ColumnSelectable)
				ret[i] = ((ColumnSelectable) os[i]).getColumn();
			else
				ret[i] = (Column) os[i];
		}
		return ret;
	}

	/**
	 * Holds one ColumnSelectable per table column, in table order, and rebuilds the whole array on
	 * each change rather than tracking single inserts or removals.
	 */
	private class ListModel extends AbstractListModel {
		private ColumnSelectable[] _list;

		public ListModel(Table t) {
			init(t);
	    }

		private void init(Table t) {
			int len = t.getColumnCount();
			_list = new ColumnSelectable[len];
			for (int i = 0; i < len; ++i) {
				_list[i] = new ColumnSelectable(t.getColumn(i));
			}
	    }

		// 요소의 숫자를 돌려준다
		public int getSize() {
			return _list.length;
		}

		// 요소를 돌려준다
		public Object getElementAt(int idx) {
			return _list[idx];
		}

		public void doTableChanged() {
			init(_table);
			// Reports rows 0 to length-1, e.g. 0 to 4 for five columns; an empty table still
			// reports index 0.
			int idx = _list.length == 0 ? 0 : _list.length - 1;
			fireContentsChanged(this, 0, idx);
		}
	}

	/**
	 * Checkbox state of one row: it reads as checked when the column is in the select list, and
	 * setting it edits that list.
	 */
	public class ColumnSelectable implements com.jidesoft.swing.Selectable {
		private Column _col;

		public ColumnSelectable(Column col) {
			_col = col;
		}
		public Column getColumn()           { return _col; }
		public void invertSelected() {
			setSelected(!isSelected());
		}
		public boolean isEnabled() {
			return true;
		}
		public void setEnabled(boolean enabled) {
			// 항상 enabled 이다.
		}
		public boolean isSelected() {
			return TablePane.this.isSelected(_col);
		}
		public void setSelected(boolean selected) {
			// Without this guard, checking an already selected column would add a second
			// SelectColumn, and unchecking an absent one would hand a null SelectColumn to the
			// remove action.
			if (isSelected() == selected) return;
			ColumnList select = _builder.getSelect();
			if (selected) {
				// The new column goes just before the select entry of the next checked column in
				// table order. With table columns A, B, C, D and select [D, B], checking C finds D
				// at index 0 and gives [C, D, B]; checking D when no later column is checked
				// appends it.
				int idx = -1;
				// 현재 테이블에서 다음에 선택돼 있는 컬럼의 index를 구한다.
				// 구현돼 있는 selectList는 순서상 섞여 있을 수 있다.
				for (int i = _table.indexOf(_col) + 1; i < _table.getColumnCount(); ++i) {
					Column col2 = _table.getColumn(i);
					if (TablePane.this.isSelected(col2)) {
						// select list에서 SelectColumn을 찾아야 함.
						idx = select.indexOf(TablePane.this.getSelectColumn(col2));
						break;
					}
				}
				// 없으면 맨 끝에 추가된다.
				if (idx == -1) idx = select.size();
				// The change goes through AddColumnAction with the undo manager instead of editing
				// the list directly; the resulting select-list event then triggers this pane's
				// repaint.
				new AddColumnAction(_undoManager, new SelectColumn(_col), select, idx).actionPerformed(null);
			} else {
				new RemoveColumnAction(
					_undoManager, TablePane.this.getSelectColumn(_col), select).actionPerformed(null);
			}
		}
	}

	/**
	 * Sizes the pane from the rendered rows: list height is the sum of row heights and list width
	 * the widest row. The pane width is the larger of header and list width, at least 100, and the
	 * height is header plus list plus 8. For three 18-pixel rows, a 24-pixel header and widths 80
	 * and 70, r becomes 100 by 86.
	 */
	private void calcSize(Rectangle r) {
		Dimension d = new Dimension();
		ListCellRenderer renderer = _list.getCellRenderer();
		for (int i = 0; i < _list.getModel().getSize(); ++i) {
			Object o = _list.getModel().getElementAt(i);
			Component c = renderer.getListCellRendererComponent(_list, o, i, false, false);
			Dimension d2 = c.getPreferredSize();
			d.height += d2.height;
			if (d2.width > d.width) d.width = d2.width;
		}
		// Fixing the list's preferred size here lets the scroll pane report the summed row height.
		_list.setPreferredSize(d);

		Dimension size = _pnlHead.getPreferredSize();
		r.width  = (size.width > d.width) ? size.width : d.width;
		if (r.width < 100) r.width = 100;
		r.height = size.height + d.height + 8;
	}

	/**
	 * Builds each row's text from the column name plus up to three suffixes and styles them: bold
	 * name when selected, red condition, blue aggregate, blue sort mark.
	 */
	private class Renderer extends StyledListCellRenderer {
		private StyleRange[] _styles = new StyleRange[4];

		protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The renderer is reused for every row, so ranges and slots left from the previous row
			// must be cleared first.
			clearStyleRanges();
			_styles[0] = null; // select point
			_styles[1] = null; // cond
			_styles[2] = null; // group by
			_styles[3] = null; // order by

			if (value instanceof ColumnSelectable)
				value = ((ColumnSelectable) value).getColumn();
			if (value instanceof Column) {
				Column c = (Column) value;
				if (TablePane.this.isSelected(c))
					_styles[0] = new StyleRange(0, c.getName().length(), Font.BOLD);

				// 조건
				Condition cond = null;
				String condStr = null;
				// A second condition on the same column stops the scan and shows "*" instead of
				// any one condition.
				for (int i = 0; i < _builder.getCondition().size(); ++i) {
					Condition cond2 = _builder.getCondition().getCondition(i);
					if (cond2.getRelatedColumn() == c) {
						if (cond != null) {
							condStr = "*";
							break;
						}
						cond = cond2;
					}
				}
				// A ColumnCondition shows operator and value, e.g. "= 10"; free text "ID > 5" on
				// column ID shows "> 5"; any other text or condition type shows "*".
				if (condStr == null && cond != null) {
					if (cond instanceof ColumnCondition) {
						ColumnCondition cc = (ColumnCondition) cond;
						condStr = cc.getOpString() + " " + cc.getValue();
					} else if (cond instanceof FreeFormatCondition) {
						String text = ((FreeFormatCondition) cond).getText();
						if (text.startsWith(c.getName()))
							condStr = text.substring(c.getName().length()).trim();
						else
							condStr = "*";
					} else {
						condStr = "*";
					}
				}

				// Each style range starts at the buffer length before its suffix and covers what
				// was appended. For column "ID" with condition "= 10", the red range starts at 2
				// with length 7, over " (= 10)".
				StringBuffer buf = new StringBuffer();
				buf.append(c.getName());
				if (condStr != null) {
					int start = buf.length();
					buf.append(" (").append(condStr).append(")");
					int len = buf.length() - start;
					_styles[1] = new StyleRange(start, len, Color.red);
				}

				// group by
				GroupByColumn gbCol = _builder.getAggregateColumn(c);
				if (gbCol != null && gbCol.getAggregate() != null) {
					int start = buf.length();
					buf.append(" (").append(gbCol.getAggregate()).append(")");
					int len = buf.length() - start;
					_styles[2] = new StyleRange(start, len, Color.blue);
				}

				// order by
				for (int i = 0; i < _builder.getOrderBy().size(); ++i) {
					OrderByColumn oc = (OrderByColumn) _builder.getOrderBy().getColumn(i);
					if (oc.getColumn() != c) continue;
					int start = buf.length();
					buf.append(" ");
					if (oc.isAsc())
						buf.append(Resource.getString("Sort.AscMark"));
					else
						buf.append(Resource.getString("Sort.DescMark"));
					int len = buf.length() - start;
					_styles[3] = new StyleRange(start, len, Color.blue);
					break;
				}

				value = buf.toString();
			}
			// Values that are not columns are shown by their toString without styling.
			setText(value.toString());

			for (int i = 0; i < _styles.length; ++i) {
				if (_styles[i] != null) addStyleRange(_styles[i]);
			}
		}
	}
}
