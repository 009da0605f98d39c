/*
 * Shows one search's results as a panel: a header with the title and a hit-count label, above a
 * sortable table of SearchResultTableModel rows in a scroll pane. Replace mode is on only when a
 * ReplaceInfo is given and enabled. In that mode column 0 gets a check-box header that selects or
 * clears every row and turns the replace button of the enclosing SearchResultPane on or off. The
 * given popup adapter is attached to the header panel, the title, the table and the scroll pane,
 * so right-clicks on any of them reach it. Later calls to setList swap the rows and refresh the
 * count label together.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.description.MultilineToolTip;
import com.pelvonia.swing.menu.PopupMenuAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

//////////////////////////////////////////////////////////////////////
//
// ResultView class
//
//////////////////////////////////////////////////////////////////////
class ResultView extends JPanel 
{
	/**
	 * Owns the SearchResultTableModel; the model accessors below all read it back by casting
	 * getModel().
	 */
	private JTable       _table;
	private SearchAgain  _searchAgain;
	private ReplaceInfo  _replaceInfo;
	private JLabel       _lblCount;
	
	public ResultView( final RootContext rc, String title, List list, boolean bMapper, PopupMenuAdapter pma, SearchAgain sa, ReplaceInfo ri ) {
		
		super(new BorderLayout());
		_searchAgain = sa;
		_replaceInfo = ri;
		
		JPanel pnlHead = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel lblTitle = new JLabel(title);
		_lblCount = new JLabel();
		// Must run after _lblCount is created, since setupCount writes straight into that label.
		setupCount(list);
		pnlHead.add(lblTitle);
		pnlHead.add(_lblCount);
		
		boolean bReplaceMode = ri != null && ri.isEnabled();
		final SearchResultTableModel model = new SearchResultTableModel(rc, list, bMapper, bReplaceMode );
		_table = new JTable(model) {
			@Override
			public JToolTip createToolTip() {
				JToolTip tip = new MultilineToolTip();
				tip.setComponent(this);
				return tip;
			}

			@Override
			public String getToolTipText(MouseEvent e) {
				// The table can be sorted, so the view row under the mouse is converted to a model
				// row before the result is looked up; the tip is that result's value, and null
				// means no tip over empty space.
				Point p = e.getPoint();
				int row = rowAtPoint(p);
				if( row != -1 ) {
					row = convertRowIndexToModel(row);
					SearchResult ret = model.getValueAt(row);
					return ret.getValue();
				}
				return null;
			}
			
		};
		
		_table.setRowSorter(new TableRowSorter<SearchResultTableModel>(model) {
			@Override
			public boolean isSortable(int column) {
				return column != 0; //0番目の列のみソートしない
			}
		});
		_table.setRowSelectionAllowed(true);
		_table.setShowGrid(false);
		// Any non-null text registers the table with the tooltip manager; the text shown comes
		// from getToolTipText(MouseEvent) above.
		_table.setToolTipText("Dummy");
		_table.getTableHeader().setReorderingAllowed(false);
		
		if( bReplaceMode ) {
			fixColumn( _table.getColumnModel().getColumn(0), 40 );
			fixColumn( _table.getColumnModel().getColumn(1), 35 );
			final JTableHeader header = _table.getTableHeader();
			
			header.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						// The header listener does nothing unless the view sits inside a
						// SearchResultPane that is not replacing.
						SearchResultPane parent = (SearchResultPane)SwingUtilities.getAncestorOfClass( SearchResultPane.class, ResultView.this );
						if( parent == null ) {
							return;
						}
						if( parent.isInReplacing() ) {
							return;
						}
					    int iCol = header.columnAtPoint(e.getPoint());
					    if( iCol != 0 ) {
					    	return;
					    }
					    // The cast holds because the header renderer of column 0 is set to a
					    // CheckBoxRenderer below, before any click can arrive.
					    CheckBoxRenderer cb = (CheckBoxRenderer)header.getColumnModel().getColumn(0).getHeaderRenderer();
					    boolean bSel = !cb.isSelected();
					    cb.setSelected(bSel);
					    model.selectAll(bSel);
					    header.repaint();
					    // The replace button stays enabled only while at least one row is checked,
					    // so clearing all disables it.
					    parent.setReplaceButtonEnabled(model.getSelectedCount() > 0);
					}
			});
			_table.getColumnModel().getColumn(0).setHeaderRenderer( new CheckBoxRenderer() );
		}
		else {
			// Without replace mode there is no check-box header, and column 0 is fixed at 35
			// pixels instead of 40.
			fixColumn( _table.getColumnModel().getColumn(0), 35 );
		}
		
		_table.setDefaultRenderer(String.class, new SearchResultRenderer());
		// Cells of type SearchResult are drawn by wrapping the table's default Boolean renderer,
		// which supplies the check box.
		_table.setDefaultRenderer(SearchResult.class, new ReplaceSelectRenderer( _table.getDefaultRenderer(Boolean.class) ) );
		
		JScrollPane sp = new JScrollPane(_table);
		sp.setBackground( _table.getBackground() );
		
		this.add(pnlHead, BorderLayout.NORTH);
		this.add(sp);
		
		pnlHead.addMouseListener(pma);
		lblTitle.addMouseListener(pma);
		_table.addMouseListener(pma);
		sp.addMouseListener(pma);
		
	}
	
	/**
	 * Pins a column to one width by setting preferred, minimum and maximum to the same value and
	 * blocking user resizing.
	 */
	private void fixColumn( TableColumn col, int width ) {
		col.setPreferredWidth(width);
		col.setMaxWidth(width);
		col.setMinWidth(width);
		col.setResizable(false);
	}
	
	/**
	 * With no results the label shows the zero-result text in red; otherwise it is black, e.g. 3
	 * results give "  (3" followed by the count text and ")".
	 */
	private void setupCount( List list ) {
		if( list.size() == 0 ) {
			_lblCount.setForeground(Color.red);
			_lblCount.setText("  " + UI.LABEL_SEARCH_RESULT_ZERO );
		}
		else {
			_lblCount.setForeground(Color.black);
			_lblCount.setText("  (" + list.size() + UI.LABEL_SEARCH_RESULT_COUNT + ")");
		}
	}
	
	/**
	 * テーブルを取得する。
	 * @return テーブル
	 */
	public JTable getTable() {
		return _table;
	}
	
	/**
	 * モデルを取得する。
	 * @return モデル
	 */
	public SearchResultTableModel getModel() {
		return (SearchResultTableModel)_table.getModel();
	}
	
	/**
	 * 再検索に使用するコントロールを取得する
	 * @return コントロール
	 */
	public SearchAgain getSearchAgain() {
		return _searchAgain;
	}
	
	/**
	 * 置換に対するインフォメーションを取得する。
	 * @return 置換インフォメーション
	 */
	public ReplaceInfo getReplaceInfo() {
		return _replaceInfo;
	}
	
	/**
	 * Swaps the model's rows and refreshes the count label so the two never disagree.
	 */
	public void setList( List list ) {
		SearchResultTableModel model = (SearchResultTableModel)_table.getModel();
		model.setList(list);
		setupCount(list);
	}
	public List getList() {
		SearchResultTableModel model = (SearchResultTableModel)_table.getModel();
		return model.getList();
	}
	
	public RootContext getRootContext() {
		SearchResultTableModel model = (SearchResultTableModel)_table.getModel();
		return model.getRootContext();
	}
	
	
	/**
	 * Number of rows currently checked for replacement, as counted by the model.
	 */
	public int getSelectedCount() {
		SearchResultTableModel model = (SearchResultTableModel)_table.getModel();
		return model.getSelectedCount();
	}
}
