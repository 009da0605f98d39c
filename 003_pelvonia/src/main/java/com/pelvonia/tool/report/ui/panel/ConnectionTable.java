/*
 * Lists the tables of one connection, one ConnectionTableModel.TableItem per row, with a checkbox
 * header for selecting all rows and a detail view per row. A single click toggles a row's
 * selection after the multi-click interval, unless a double click arrives, which instead opens or
 * closes that row's detail; the popup menu offers the same four actions. Mouse handlers record the
 * clicked item, row and column in fields that the timer and popup listener later read, so those
 * fields always describe the last click. Selection changes go to TableSelectListeners, detail
 * opening asks TableColumnInfoRequestListeners for column data, and the model sends row-height
 * changes back through actionPerformed. Column widths are stored and restored through
 * ConnectionTableModel's static width methods.
 */
package com.pelvonia.tool.report.ui.panel;

import com.pelvonia.asteria.log.parser.LogItem;
import com.pelvonia.gui.description.MultilineToolTip;
import com.pelvonia.tool.report.resource.UiResources;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class ConnectionTable extends JTable implements ActionListener {
	/** 接続先名 */
	private String _connectionName;
	/** レンダラー */
	private ConnectionTableItemRenderer _renderer = new ConnectionTableItemRenderer();
	/** エディタ */
	private ConnectionTableItemEditor _editor = new ConnectionTableItemEditor();
	/** ポップアップメニューのリスナ */
	private PopupActionListener _popupActionListener = new PopupActionListener();
    /** テーブルの選択状態の変化を通知するリスナのリスト */
    private List<TableSelectListener> _tableSelectListeners = new ArrayList<TableSelectListener>();
    /** テーブルの列情報の取得要求を通知するリスナのリスト */
    private List<TableColumnInfoRequestListener> _tableColumnInfoRequestListeners = new ArrayList<TableColumnInfoRequestListener>();
	/** ポップアップメニュー*/
	private JPopupMenu _popupMenu = new JPopupMenu();
	/** 選択されたテーブルのデータ */
	private ConnectionTableModel.TableItem _selectedTableItem = null;
	/** 選択された行 */
	private int _selectedTableRow = -1;
	/** 選択された列 */
	private int _selectedTableColumn = -1;
	/** 開く前の行高 */
	private int _rowHeight = 16;
	/**
	 * Delay used to tell a single from a double click; the desktop's multi-click interval when it
	 * reports an Integer, else 250 ms.
	 */
	private int mouseClickDelay = multiClickInterval();

	private static int multiClickInterval() {
		Object v = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
		return (v instanceof Integer) ? ((Integer) v).intValue() : 250;
	}
	 
	/**
	 * Shared between the click handler and the timer: set by the second click of a double click
	 * and cleared by the timer after it fires.
	 */
	boolean doubleClicked = false;
	
    //to handle single click and double click at the same time.
    
    private void singleClickActionWaitDoubleClick() {
        // One-shot check after the interval. Example with 250 ms: a click at 0 ms starts this
        // timer; a second click at 100 ms sets doubleClicked, so at 250 ms the toggle is skipped
        // and the flag reset. With no second click, the item from the first click flips its
        // selection and the listeners are told.
        Timer timer = new Timer(mouseClickDelay, new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (!doubleClicked) {
            		_selectedTableItem.setSelected(!_selectedTableItem.isSelected());
        			updateTebleItem(_selectedTableItem, _selectedTableRow, true);
                }
                doubleClicked = false;
            }
        });
        //In case, the double click happens, then if we don't execute the single-click actions, it is better to set the repeat property false.
        timer.setRepeats(false);
        timer.start();
    }

	/**
	 * コンストラクタ
	 * @param connectionName 接続先名
	 * @param model テーブルデータモデル
	 */
	public ConnectionTable(String connectionName, ConnectionTableModel model) {
		super(model);
		_connectionName = connectionName;
		// Registers this table for the model's height events, which arrive in actionPerformed.
		model.addTableHeightListener(this);
		setDefaultRenderer(LogItem.class, _renderer);
		setDefaultRenderer(Object.class, _renderer);
		// ヘッダーの設定
		getColumnModel().getColumn(0).setHeaderRenderer(new HeaderRenderer(getTableHeader(), 0));
		setDefaultEditor(Object.class, _editor);
		
		setAutoResizeMode(AUTO_RESIZE_LAST_COLUMN);
		getTableHeader().setReorderingAllowed(false);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// テーブルの列の間隔
		getColumnModel().setColumnMargin(2);
		// カラムの幅
		TableColumnModel cm = getColumnModel();
		// A stored width of -1 leaves the column's default width. Column 0 gets equal min and max
		// so the user cannot resize it.
		for (int i = 0; i < cm.getColumnCount(); i++) {
			int idx = ConnectionTableModel.getModelIndex(i);
			int w = ConnectionTableModel.getColumnWidth(idx);
			TableColumn col = cm.getColumn(i);
			if(w != -1){
				if (i == 0) {
					col.setMaxWidth(w);
					col.setMinWidth(w);
				}
				col.setPreferredWidth(w);
				col.setWidth(w);
			}
			// Every column gets the same header text; headerCheck at the end then replaces column
			// 0's header with a Status for the checkbox renderer.
			col.setHeaderValue(UiResources.get("TABLE_NAME"));
		}
		// マウスリスナー
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					int count = e.getClickCount();
					if(count == 2){
						doubleClicked = true;
						_selectedTableItem = getClickedTableItem(e);
						// The table-wide row height is saved before opening so closing can restore
						// it; the open row's new height comes from the column-info listeners
						// through the model.
						if (!_selectedTableItem.isShowDetail()) {
							// 開く
							_rowHeight = getRowHeight();
							_selectedTableItem.showDetail(true);
							// false: opening or closing detail does not change selection, so
							// TableSelectListeners are not called.
							updateTebleItem(_selectedTableItem, _selectedTableRow, false);
							tableColumnInfoRequest(_selectedTableItem.getTableName(), _selectedTableItem.getName(), _selectedTableRow);
						} else {
	        				// 閉じる
	        				setRowHeight(_selectedTableRow, _rowHeight);
	        				_selectedTableItem.showDetail(false);
	        				updateTebleItem(_selectedTableItem, _selectedTableRow, false);
	        			}
					}else {
						_selectedTableItem = getClickedTableItem(e);
						singleClickActionWaitDoubleClick();
					}
				}
			}

			// The popup trigger is checked on both press and release because platforms differ on
			// which of the two reports it.
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					_selectedTableItem = getClickedTableItem(e);
					_popupMenu.show((Component) e.getSource(), e.getX(), e.getY());
				}
				//選択されたセルの行を選択状態にする
				int row=rowAtPoint(new Point(e.getX(), e.getY()));
				setRowSelectionInterval(row, row);
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					_selectedTableItem = getClickedTableItem(e);
					_popupMenu.show((Component) e.getSource(), e.getX(), e.getY());
				}
				//選択されたセルの行を選択状態にする
				int row=rowAtPoint(new Point(e.getX(), e.getY()));
				setRowSelectionInterval(row, row);
			}
		});

		// ポップアップメニューの作成
		JMenuItem selectMenuItem = new JMenuItem(UiResources.get("POPUP_MENU_SELECT"));
		JMenuItem unSelectMenuItem = new JMenuItem(UiResources.get("POPUP_MENU_UNSELECT"));
		JMenuItem openDetailMenuItem = new JMenuItem(UiResources.get("POPUP_MENU_OPEN_DETAIL"));
		JMenuItem closeDetailMenuItem = new JMenuItem(UiResources.get("POPUP_MENU_CLOSE_DETAIL"));
		selectMenuItem.addActionListener(_popupActionListener);
		unSelectMenuItem.addActionListener(_popupActionListener);
		openDetailMenuItem.addActionListener(_popupActionListener);
		closeDetailMenuItem.addActionListener(_popupActionListener);
		_popupMenu.add(selectMenuItem);
		_popupMenu.add(unSelectMenuItem);
		_popupMenu.add(openDetailMenuItem);
		_popupMenu.add(closeDetailMenuItem);

		add(_popupMenu);
		
		// Sets the initial checkbox state of the header from the rows given in the model.
		headerCheck();
	}

    /**
     * クリックされたテーブルデータを取得する。
     * 
     * @param e クリックイベント
     * @return テーブルデータ
     */
    private ConnectionTableModel.TableItem getClickedTableItem(MouseEvent e) {
		// Stores the row and column as shared state; the popup listener and the single-click timer
		// reuse _selectedTableRow.
		Point point = new Point(e.getX(), e.getY());
		_selectedTableColumn = columnAtPoint(point);
		_selectedTableRow = rowAtPoint(point);
		
		Object obj = getModel().getValueAt(_selectedTableRow, _selectedTableColumn);
		ConnectionTableModel.TableItem item = (ConnectionTableModel.TableItem) obj;
		return item;
    }

    /**
     * テーブルの情報を更新する。選択状態が変化する場合はリスナに通知する。 
     * 
     * @param item テーブル
     * @param row 行
     * @param selectChange 選択状態の変化
     */
    private void updateTebleItem(ConnectionTableModel.TableItem item, int row, boolean selectChange) {
    	// Listeners are told before the item is written back, and the header is recomputed because
    	// the change may move it between all, none and some selected.
    	if (selectChange) {
    		changeTableSelect(item.getName(), item.isSelected());
    	}
		// 値の設定
    	ConnectionTableModel m = (ConnectionTableModel)getModel();
		m.setValueAt(row, item);
		headerCheck();
		repaint();
    }

    /**
     * ポップアップメニューのイベント 
     */
    private class PopupActionListener implements ActionListener {
		/**
		 * Unlike a double click, opening from the popup sets the row height to 100 at once and
		 * passes true, so listeners also receive the current selection state again.
		 */
		public void actionPerformed(ActionEvent e) {
			if (UiResources.get("POPUP_MENU_SELECT").equals(e.getActionCommand())) {
				_selectedTableItem.setSelected(true);
				updateTebleItem(_selectedTableItem, _selectedTableRow, true);
			} else if (UiResources.get("POPUP_MENU_UNSELECT").equals(e.getActionCommand())) {
				_selectedTableItem.setSelected(false);
				updateTebleItem(_selectedTableItem, _selectedTableRow, true);
			} else if (UiResources.get("POPUP_MENU_OPEN_DETAIL").equals(e.getActionCommand())) {
				_rowHeight = getRowHeight();
				setRowHeight(_selectedTableRow, 100);
				_selectedTableItem.showDetail(true);
				updateTebleItem(_selectedTableItem, _selectedTableRow, true);
				tableColumnInfoRequest(_selectedTableItem.getTableName(), _selectedTableItem.getName(), _selectedTableRow);
			} else if (UiResources.get("POPUP_MENU_CLOSE_DETAIL").equals(e.getActionCommand())) {
				setRowHeight(_selectedTableRow, _rowHeight);
				_selectedTableItem.showDetail(false);
				updateTebleItem(_selectedTableItem, _selectedTableRow, true);
			}
			// The item is cleared after any command, so each popup use needs a fresh press or
			// release to record one.
			_selectedTableItem = null;
		}
    }

    /**
     * Recomputes column 0's header from every row. Example: 3 rows with 2 selected gives
     * INDETERMINATE, 3 of 3 gives SELECTED, and an empty table has selected 0 and so gives
     * DESELECTED.
     */
    public void headerCheck() {
        TableColumn column = getColumnModel().getColumn(0);
        int selected = 0;
        int deselected = 0;
        
        TableModel m = getModel();
        for (int i = 0; i < m.getRowCount(); i++) {
        	ConnectionTableModel.TableItem item = (ConnectionTableModel.TableItem) m.getValueAt(i, 0);
        	if (item.isSelected()) {
        		selected++;
        	} else {
        		deselected++;
        	}
        }
        
        if (selected == 0) {
        	column.setHeaderValue(Status.DESELECTED);
        } else if (deselected == 0) {
        	column.setHeaderValue(Status.SELECTED);
        } else {
        	column.setHeaderValue(Status.INDETERMINATE);
        }
        getTableHeader().repaint();
    }

    /**
     * テーブルを返却する。
     * 
     * @return テーブル
     */
    public JTable getTable() {
    	return this;
    }

    /**
     * カラムの情報取得のリスナをセットする。
     * 
     * @param listener リスナ
     */
    public void setTableColumnInfoRequestListener(TableColumnInfoRequestListener listener) {
    	_tableColumnInfoRequestListeners.add(listener);
    }

    /**
     * テーブルの列情報を取得する。
     * 
     * @param tableName テーブル名
     * @param tableNameWithSchema スキーマ付きのテーブル名
     * @param targetRow 選択された行
     */
    public void tableColumnInfoRequest(String tableName, String tableNameWithSchema, int targetRow) {
		// Listeners run on the calling thread, so the wait cursor stays until all of them have
		// returned.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		for (TableColumnInfoRequestListener listener : _tableColumnInfoRequestListeners) {
			listener.tableColumnInfoRequest(tableName, tableNameWithSchema, targetRow);
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * テーブルの選択状態の変化を通知するリスナをセットする。
     * 
     * @param listener リスナ
     */
    public void setTableSelectListener(TableSelectListener listener) {
        _tableSelectListeners.add(listener);
    }

    /**
     * テーブルの選択状態の変化を通知する。
     * 
     * @param tableName テーブル名
     * @param selected 選択状態
     */
    public void changeTableSelect(String tableName, boolean selected) {
        for (TableSelectListener listener : _tableSelectListeners) {
            listener.tableSelectChanged(_connectionName, tableName, selected);
        }
    }

	/**
	 * Only HeightTableModelEvent is acted on; it sets the height of the single row it names.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e instanceof ConnectionTableModel.HeightTableModelEvent) {
			int h = ((ConnectionTableModel.HeightTableModelEvent) e).getHeight();
			int r = ((ConnectionTableModel.HeightTableModelEvent) e).getRow();
			setRowHeight(r, h);
		}
	}

	public void loadWidths() {
		TableColumnModel cm = getColumnModel();
		for (int i = 0; i < cm.getColumnCount(); i++) {
			TableColumn col = cm.getColumn(i);
			// The width is stored under the model index, so it matches the column even when view
			// order differs.
			int idx = ConnectionTableModel.getModelIndex(i);
			int w = ConnectionTableModel.getColumnWidth(idx);
			if(w != -1){
				if (i == 0) {
					col.setMaxWidth(w);
					col.setMinWidth(w);
				}
				col.setPreferredWidth(w);
				col.setWidth(w);
			}
		}
		
    }

    /**
     * Stores the current width of each column under its model index, for loadWidths and for the
     * next table built.
     */
    public void saveWidths() {
		TableColumnModel cm = getColumnModel();
		for (int i = 0; i < cm.getColumnCount(); i++) {
			TableColumn col = cm.getColumn(i);
			int idx = ConnectionTableModel.getModelIndex(i);
			ConnectionTableModel.setColumnWidth(idx, col.getWidth());
		}
    }
    
    public ConnectionTableItemRenderer getRenderer() {
    	return _renderer;
    }

	public JToolTip createToolTip() {
		MultilineToolTip tip = new MultilineToolTip();
		tip.getDescription().setWidthLimit(Integer.MAX_VALUE);
		tip.setComponent(this);
		return tip;
	}

	/**
	 * Returning null outside any row makes Swing show no tooltip; inside, the tooltip is the name
	 * of the row's column 0 item.
	 */
	public String getToolTipText(MouseEvent e) {
		Point p = e.getPoint();
		int row = rowAtPoint(p);
		if (row == -1) return null;
		ConnectionTableModel.TableItem item = (ConnectionTableModel.TableItem) getValueAt(row, 0);
		return item.getName();
	}
	
	/**
	 * Returns an empty string unless exactly one row is selected.
	 */
	public String getLogMessage() {
		ConnectionTable table = this;
		int[] rows = table.getSelectedRows();
		if (rows.length != 1) return "";
		return ((LogItem)table.getValueAt(rows[0], 0)).getMessage();
	}

	
	/**
	 * ヘッダの列のレンダラ
	 */
    class HeaderRenderer extends JCheckBox implements TableCellRenderer {
		/**
		 * コンストラクタ
		 * @param header テーブルのヘッダ
		 * @param targetColumnIndex 処理対象
		 */
		public HeaderRenderer(JTableHeader header, final int targetColumnIndex) {
		    setOpaque(false);
		    setFont(header.getFont());
		    header.addMouseListener(new MouseAdapter() {
		        public void mouseClicked(MouseEvent e) {
		            JTableHeader header = (JTableHeader)e.getSource();
		            JTable table = header.getTable();
		            TableColumnModel columnModel = table.getColumnModel();
		            int vci = columnModel.getColumnIndexAtX(e.getX());
		            int mci = table.convertColumnIndexToModel(vci);
		            // The click's view column is converted to a model index so only the target
		            // column reacts, whatever the column order.
		            if (mci == targetColumnIndex) {
		                TableColumn column = columnModel.getColumn(vci);
		                Object v = column.getHeaderValue();
		                // DESELECTED header selects all rows; SELECTED or INDETERMINATE clears
		                // all. Example: 2 of 3 selected shows INDETERMINATE, and a click deselects
		                // all 3.
		                boolean b = Status.DESELECTED.equals(v)?true:false;
				        ConnectionTableModel m = (ConnectionTableModel)table.getModel();
				        for (int i = 0; i < m.getRowCount(); i++) {
				        	ConnectionTableModel.TableItem item = (ConnectionTableModel.TableItem) m.getValueAt(i, mci);
				        	item.setSelected(b);
		        			// Every row is reported to the selection listeners, even those whose
		        			// state did not change.
		        			changeTableSelect(item.getName(), item.isSelected());
	        				m.setValueAt(i, item);
				        }
				        column.setHeaderValue(b?Status.SELECTED:Status.DESELECTED);
		                header.repaint();
		                table.repaint();
		            }
		        }
		    });
		}

		public Component getTableCellRendererComponent(JTable tbl, Object val,
		                                               boolean isS, boolean hasF,
		                                               int row, int col) {
		    // The header's default renderer builds the label with empty text, so the header keeps
		    // the look and feel's style while this checkbox is painted as its icon.
		    TableCellRenderer r = tbl.getTableHeader().getDefaultRenderer();
		    JLabel l = (JLabel)r.getTableCellRendererComponent(tbl, "", isS, hasF, row, col);
		
		    if (val instanceof Status) {
		    	switch ((Status) val) {
		    	case SELECTED:
		    		setSelected(true);
		    		setEnabled(true);
		    		break;
		    	case DESELECTED:
		    		setSelected(false);
		    		setEnabled(true);
		    		break;
		    	// The mixed state is drawn as a checked but disabled box.
		    	case INDETERMINATE:
		    		setSelected(true);
		    		setEnabled(false);
		    		break;
		    	}
		    } else {
		    	setEnabled(true);
		    	setSelected(false);
		    }
		    l.setIcon(new CheckBoxIcon(this));
		    if (l.getPreferredSize().height > 1000) {
		        // 異常に大きい高さを補正する
		        l.setPreferredSize(new Dimension(0, 28));
		    }
		    return l;
		}
    }

    /**
     * Paints the live checkbox as an icon, sized by the checkbox's preferred size and drawn 4 px
     * left of the given x.
     */
    class CheckBoxIcon implements Icon {
		private final JCheckBox check;
		
		public CheckBoxIcon(JCheckBox check) {
		    this.check = check;
		}
		
		public int getIconWidth() {
		    return check.getPreferredSize().width;
		}
		
		public int getIconHeight() {
		    return check.getPreferredSize().height;
		}
		
		public void paintIcon(Component c, Graphics g, int x, int y) {
		    SwingUtilities.paintComponent(g, check, (Container)c,
		                                  x - 4, y, getIconWidth(), getIconHeight());
		}
    }
            
    /**
     * The three header states that headerCheck sets and HeaderRenderer draws.
     */
    public enum Status {
        SELECTED,
        DESELECTED,
        INDETERMINATE
    }
}
