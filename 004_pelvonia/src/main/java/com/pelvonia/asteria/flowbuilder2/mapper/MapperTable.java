/*
 * A JTable that shows the items of a MapperTableModel. It draws every cell with one shared
 * MapperCellRenderer, toggles an item's expansion when a click lands on its expand icon, and
 * builds a tooltip for each cell. As a listener for "Scale" changes from a MapperPanel, it
 * rescales every connector's link point by the old scale divided by the new one. Grid visibility,
 * grid color and the always-visible expand icon are read from the UI profile once, when the class
 * loads. It can also measure its rows and paint them into a Graphics for an image, leaving out
 * fields that the enclosing MapperContainer hides.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.mapper.table.MapperTableFilter;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.gui.description.MultilineToolTip;
import com.pelvonia.swing.table.ExpandItemIterator;
import com.pelvonia.swing.table.ExpandItemRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * ユーザーが閲覧し、操作するテーブルです。
 */
@SuppressWarnings("serial")
public class MapperTable extends JTable implements PropertyChangeListener {

	/**
	 * コンストラクタです。
	 * @param model	表示するテーブルモデルです。
	 */
	public MapperTable(MapperTableModel model) {
		super(model);

		// フォーカスキーはなし
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		// With empty traversal key sets in both directions, no key moves focus out of the table by
		// focus traversal, so Tab and Shift+Tab stay with the table.
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);

		// 展開アイコンの処理
		addMouseListener(new Listener());

		setGridColor(LINE_COLOR);
		setShowGrid(SHOW_LINES);
		// When grid lines are hidden, the row margin is set to zero so that adjacent rows touch
		// with no gap between them.
		if (!SHOW_LINES) {
			setRowMargin(0);
		}
		getTableHeader().setReorderingAllowed(false);
		// Columns cannot be reordered, and the header ignores mouse input.
		getTableHeader().setEnabled(false);

		setUI(new MapperTableUI());

		// Any non-null text registers the table with the tooltip manager, which is what makes
		// Swing call getToolTipText(MouseEvent); the text shown comes from that override.
		setToolTipText("Dummy");	// コンポーネント単位でのツールチップ動作の有効化
	}

	/*
	 * カラム、行を問わずデフォルトのセルレンダラを返します。
	 */
	public TableCellRenderer getCellRenderer(int row, int col) {
		// Every cell uses the single static renderer, whatever its row or column, so the
		// renderer's state is shared by all MapperTable instances and by image painting.
		return DEFAULT_RENDERER;
	}

	/**
	 * フィルタを設定します。
	 * @param mappings	マッピング
	 * @param position	フィールドの位置
	 */
	public void setFilter(Mappings mappings, MapperContainer.FieldPosition position) {
		// A new sorter is built on each call, replacing any earlier filter. MapperTableFilter
		// decides from the mappings and field position which rows are visible.
		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(getModel());
		sorter.setRowFilter(new MapperTableFilter(mappings, position));
		setRowSorter(sorter);
	}

	/*
	 * 展開・縮小のアイコンを処理します。
	 */
	private class Listener extends MouseAdapter {
		/**
		 * A click toggles expansion only when it hits the expansion icon of an item that has
		 * children. The icon rectangle is relative to the cell, so it is shifted by the cell's
		 * origin before the hit test; for example, an icon at (10,2) in a cell starting at (0,40)
		 * is tested at (10,42). After the toggle, the selection is cleared and the model
		 * recomputes its rows starting from the clicked item and row.
		 */
		public void mouseClicked(MouseEvent e) {
			if (!(e.getSource() instanceof JTable)) {
				return;
			}
			JTable table = (JTable)e.getSource();
			Point p = e.getPoint();
			int col = table.columnAtPoint(p);
			int row = table.rowAtPoint(p);
			Object o = table.getValueAt(row, col);
			if (!(o instanceof MappingWrapper)) {
				return;
			}
			MappingWrapper item = (MappingWrapper)o;
			if (!item.hasChildren()) {
				return;
			}
			Rectangle r = ExpandItemRenderer.getExpansionRect(item.getDepth(), table.getRowHeight(row));
			Rectangle cellRect = table.getCellRect(row, col, false);
			r.x += cellRect.x;
			r.y += cellRect.y;
			if (r.contains(p)) {
				item.setExpand(!item.isExpand());
				clearSelection();
				((MapperTableModel)getModel()).calcRowIndex(item, row);
			}
		}
	}

	/**
	 * プロパティの変化を受信します。
	 * @param e		プロパティのタイプ/値
	 */
	public void propertyChange(PropertyChangeEvent e) {
		// Only "Scale" events that come from a MapperPanel are handled. The old and new values
		// must be Double, or the casts fail.
		if (!(e.getSource() instanceof MapperPanel)) {
			return;
		}
		if (!"Scale".equals(e.getPropertyName())) {
			return;
		}
		double o = (Double)e.getOldValue();
		double n = (Double)e.getNewValue();
		List list = ((MapperTableModel)getModel()).getMappingItems();
		for (int i = 0; i < list.size(); i++) {
			MappingItemWrapper item = (MappingItemWrapper)list.get(i);
			if (item.getConnector() != null) {
				Point p = item.getConnector().getLinkPoint();
				// Each coordinate is multiplied by old/new and truncated to int. For example,
				// x=200 with the scale going from 1.0 to 2.0 becomes x=100.
				int x = (int)(p.x * o / n);
				int y = (int)(p.y * o / n);
				item.getConnector().resetPoint(new Point(x, y));
			}
		}
	}

	/**
	 * マッピング済みフィールドを含む要素を展開します。
	 */
	public void expandMappedItem() {
		MapperTableModel model = (MapperTableModel)getModel();
		// A top-level item with any linked field is expanded at every item ExpandItemIterator
		// yields from it. Any other top-level item is collapsed, but only that item's own flag
		// changes. One fireTableChanged(true) refreshes the table after all flags are set.
		for (int i = 0; i < model.getTopLevelItemCount(); i++) {
			MappingWrapper item = model.getTopLevelItem(i);
			if (MapperUtil.isMapped(item)) {
				ExpandItemIterator it = new ExpandItemIterator(item);
				while (it.hasNext()) {
					((MappingWrapper)it.next()).setExpand(true);
				}
			} else {
				item.setExpand(false);
			}
		}
		model.fireTableChanged(true);
	}

	/**
	 * テーブルの高さを取得します。
	 * @return	テーブルの高さ
	 */
	public int getTableHeight(MapperContainer mc) {
		MapperTableModel model = (MapperTableModel)getModel();
		int row = 0;
		// Rows are counted from the model, not the view, so the sorter's filter does not reduce
		// the count. Only MappingItemWrapper rows that the container hides are skipped. For
		// example, 10 rows with 2 hidden items at a row height of 18 give 144.
		for (int i = 0; i < model.getRowCount(); i++) {
			Object o = model.getValueAt(i, 0);
			if (o instanceof MappingItemWrapper) {
				MappingItemWrapper item = (MappingItemWrapper)o;
				if (!mc.isHideField(model, item)) {
					row++;
				}
			} else {
				row++;
			}
		}
		return row * getRowHeight();
	}

	/**
	 * 印刷します。
	 * @param g		グラフィックコンテキスト
	 * @param x		X 座標
	 * @param y		Y 座標
	 * @return		印刷した列幅
	 */
	public int paintImage(Graphics g, int x, int y) {
		int h = getRowHeight();
		int w = 0;
		MapperCellRenderer r = DEFAULT_RENDERER;
		// The enclosing MapperContainer decides which rows are left out, so this method expects
		// the table to sit inside one.
		MapperContainer mc = (MapperContainer)SwingUtilities.getAncestorOfClass(MapperContainer.class, this);
		MapperTableModel model = (MapperTableModel)getModel();
		int cnt = model.getRowCount();
		for (int i = 0; i < cnt; i++) {
			Object o = model.getValueAt(i, 0);
			if (!mc.isHideField(model, o)) {
				// セルの矩形が既定のものとは異なるので、オフセットはなにもなし
				Component c = r.getTableCellRendererComponent(this, o, false, false, i, 0);
				Color bc = c.getBackground();
				// Layer and bold highlight backgrounds are replaced by the table background, so
				// they do not appear in the image. The test compares Color references, not color
				// values.
				if (bc == MapperCellRenderer.OTHER_LAYER_BACK || bc == MapperCellRenderer.BOLD_BACK) {
					c.setBackground(getBackground());
				}
				Dimension d = r.getPreferredSize();
				// The row width is the renderer's preferred width plus 5, and w keeps the largest
				// width seen so far. That running maximum is both the width this row is painted at
				// and the width returned.
				int tmp = (d.width + 5);
				if (tmp > w) {
					w = tmp;
				}
				// 矩形が変わったため、矩形を設定する必要あり
				c.setSize(w, h);
				// Each row paints into a child Graphics limited to its own rectangle, and then y
				// moves down by one row height.
				Graphics g2 = g.create(x, y, w, h);
				c.paint(g2);
				y += h;
			}
		}
		// Painting resized the shared renderer, which the on-screen table also uses, so its size
		// is set back to zero.
		r.setSize(0, 0);
		return w;
	}

	/**
	 * テーブルのイメージの幅を取得します。
	 * @return	幅
	 */
	public int getImageWidth() {
		// Uses the same width rule as paintImage, preferred width plus 5 with the maximum kept,
		// but over every model row, including rows the container would hide.
		int w = 0;
		MapperCellRenderer r = DEFAULT_RENDERER;
		MapperTableModel model = (MapperTableModel)getModel();
		int cnt = model.getRowCount();
		for (int i = 0; i < cnt; i++) {
			Object o = model.getValueAt(i, 0);
			// セルの矩形が既定のものとは異なるので、オフセットはなにもなし
			r.getTableCellRendererComponent(this, o, false, false, i, 0);
			Dimension d = r.getPreferredSize();
			int tmp = (d.width + 5);
			if (tmp > w) {
				w = tmp;
			}
		}
		return w;
	}

	/*
	 * マルチラインツールチップ
	 */
	public JToolTip createToolTip() {
		// Swing calls this for each tooltip it shows, so all of this table's tooltips use the
		// multiline form.
		JToolTip tip = new MultilineToolTip(800);	// 適当
		tip.setComponent(this);
		return tip;
	}
	
	/**
	 * ツールチップの文字列を取得します。
	 * @param e		マウスイベント
	 * @return	ツールチップの文字列
	 */
	public String getToolTipText(MouseEvent e) {
		Point p = e.getPoint();
		int row = rowAtPoint(p);
		int col = columnAtPoint(p);
		// rowAtPoint and columnAtPoint return -1 when the point is outside every cell, and then no
		// tooltip is shown.
		if (row == -1 || col == -1) {
			return null;
		}
		Object o = getValueAt(row, col);
		if (!(o instanceof MappingItemWrapper)) {
			return null;
		}
		MappingItemWrapper item = (MappingItemWrapper)o;
		// 未接続の時は、フル呼称
		if (item.getConnector() != null && item.getConnector().getLinkCount() != 0) {
			// A connector with at least one link supplies its own tooltip text.
			return item.getConnector().getTooltip();
		}
		// Without a linked connector, an item backed by FieldXML shows its canonical name, and any
		// other item shows its plain name.
		Object relObject = item.getRelatedObject();
		if (relObject instanceof FieldXML) {
			return ((FieldXML)relObject).getCanonicalName();
		}
		return item.getName();
	}
	
	/*
	 * デフォルトのセルレンダラ
	 */
	private static final MapperCellRenderer DEFAULT_RENDERER = new MapperCellRenderer();

	/*
	 * セルレンダラ
	 */
	private TableCellRenderer _renderer = DEFAULT_RENDERER;

	/*
	 * 罫線を表示するか
	 */
	private static boolean SHOW_LINES = true;

	/*
	 * 罫線の色
	 */
	private static Color LINE_COLOR = Color.black;

	static {
		// プロファイル処理
		UserProfile profile = UIProfile.getInstance();
		// Profile values are read once, at class load. Missing keys keep the defaults: grid lines
		// shown and the expand icon not forced visible.
		SHOW_LINES = profile.getBoolean("Mapper.showLines", SHOW_LINES);
		DEFAULT_RENDERER.setAlwaysShowExpandIcon(profile.getBoolean("Mapper.alwaysShowExpandIcon", false));
		String tmp = profile.getString("Mapper.lineColor");
		// Black is passed as the fallback color for the profile string.
		LINE_COLOR = ParserUtil.strToColor(tmp, Color.black);
	}
}
