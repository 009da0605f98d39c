/*
 * Modal Swing dialog for browsing DynamoDB through DynamoDBSender: a tree of tables and their
 * indexes, a card panel with the properties of the chosen node, and below them a paged, filterable
 * grid of the chosen table's items with add, copy, edit and delete. When the window opens, connect
 * fills the tree and expandAllRow reselects the table given by the constructor's properties;
 * through the tree selection listener, that selection also reselects the given index. Selecting a
 * table node runs setTableInfo, which loads metadata, index children and the first page of items.
 * Selecting an index runs setIndexInfo, which loads index metadata and leaves the grid empty. The
 * paging and refresh buttons go through refreshItemTable. Save and Cancel set _result and dispose
 * the dialog, and the caller then reads getResult, getTable, getIndex and the key getters.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.adapter;

import com.pelvonia.asteria.flowbuilder2.component.ComponentProperty;
import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.adapter.tree.DynamoDBTableTreeRenderer;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.adapter.tree.IndexNode;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.adapter.tree.TableNode;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.plugin.DynamoDBContext;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.plugin.DynamoDBSender;
import com.pelvonia.asteria.flowlibrary2.component.amazon.resource.AWSAdapterResource;
import com.pelvonia.asteria.flowlibrary2.component.plugincall.util.JSONUtil;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.swing.table.dialog.MultiLineTextDialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amazon DynamoDB連携を行うためのダイアログであり以下の機能を提供する.
 * <ul>
 *     <li>テーブルの作成・削除</li>
 *     <li>レコードの追加・編集・削除</li>
 * </ul>
 * 
 */
public class DynamoDBDialog extends JDialog {
    /**
     * Single shared message source, static because the static getResource helpers read it; every
     * label, title and error caption in the dialog is looked up from it by numeric code.
     */
    private static final AWSAdapterResource _resource = AWSAdapterResource
            .getInstance();

    /**
     * Width of the rigid gaps that createBox and createSouthPanel insert between neighbouring
     * components.
     */
    private static final int BUTTON_SPACING_X = 5;

    private static final int BUTTON_SPACING_Y = 5;

    /**
     * Fixed height given to every button built by makeButton and to the page-size and filter-value
     * fields.
     */
    private static final int ITEM_HEIGHT = 22;

    /**
     * SHORT is used for the paging buttons and the page-size field, BUTTON for the item operations
     * and Save/Cancel, and LONG for the table operations, the refresh button and the filter-value
     * field.
     */
    private static final int SHORT_BUTTON_WIDTH = 50;

    private static final int BUTTON_WIDTH = 100;

    private static final int LONG_BUTTON_WIDTH = 150;

    /**
     * Placeholder shown in the property tables when a value is missing, and in the page label
     * before any page has been loaded.
     */
    private static final String COUNT_DEFAULT_VALUE = "-";

    /**
     * Label of the tree root, returned by getConnectInfoString.
     */
    private static final String AMAZON_DYNAMODB = "Amazon DynamoDB";

    /** 一画面における表示デフォルトレコード数 */
    private static final String DEFAULT_PAGE_SIZE = "100";

    /**
     * Filter operators offered in the condition combo box; their enum names are passed to
     * DynamoDBSender.getItemList as plain strings, so renaming a constant changes what is sent.
     */
    private enum FILTER_CONDITION_ITEMS {
        EQ, NE, LT, LE, GT, GE, NOT_NULL, NULL, CONTAINS, NOT_CONTAINS,
        BEGINS_WITH
    };

    /**
     * Keys of the three cards in _cardPanel; the toString of each constant is the card name used
     * both when the cards are added and in showPage.
     */
    private enum INFO_PANELS {
        ROOT, TABLE, INDEX
    };

    /**
     * True until the first windowOpened pass completes; while true, selecting a table keeps the
     * index passed to the constructor and selects it, and afterwards selecting a table clears
     * _selectedIndex.
     */
    private boolean _initialTime = true;

    /**
     * Set to true only by the Save button and to false by Cancel; read through getResult after the
     * modal dialog returns.
     */
    private boolean _result = false;

    /** 現在のビューのドキュメントページ */
    private int _itemPage = 1;

    /** リストで選択しているテーブル名 */
    private String _selectedTable = null;

    /** リストで選択しているインデックス名 */
    private String _selectedIndex = null;

    /** テーブルのハッシュ項目 */
    private String _hashKeyName = null;

    /** テーブルのハッシュ項目のタイプ */
    private String _hashKeyType = null;

    /** テーブルのレンジ項目 */
    private String _rangeKeyName = null;

    /** テーブルのレンジ項目のタイプ */
    private String _rangeKeyType = null;

    /** データベース接続に利用したコンテキスト情報 */
    private DynamoDBContext _context = null;

    /** DynamoDBからデータを取得するクラス */
    private DynamoDBSender _sender = null;

    /** EditorのFrame情報 */
    private Frame _frame = null;

    /** 情報表示領域用のペイン */
    private JPanel _cardPanel = new JPanel();

    /** DynamoDBのTreeComponent（左側） */
    private JTree _tree = new JTree();

    /**
     * Item grid; column 0 holds each item's raw JSON and is pinned to zero width by
     * initDocumentTable, and the remaining columns show attribute values.
     */
    private JTable _itemTable = new JTable();

    /**
     * Property rows of the TABLE card; created in createTableInfoPanel, so it is null until
     * createNorthPanel has run, and refilled by updateTableInfo.
     */
    private DefaultTableModel _tableTableModel = null;

    /**
     * Property rows of the INDEX card; created in createIndexInfoPanel and refilled by
     * updateIndexInfo.
     */
    private DefaultTableModel _indexTableModel = null;

    /**
     * Tree model whose root is a plain node labelled AMAZON_DYNAMODB; connect replaces its
     * TableNode children, and updateTableInfo adds IndexNode children under a table.
     */
    private DefaultTreeModel _treeModel = null;

    /**
     * Model currently bound to _itemTable; setTableInfo and refreshItemTable replace it with a
     * fresh model whose columns match the loaded items, and copy, edit and delete read the raw
     * JSON from its column 0.
     */
    private DefaultTableModel _itemTableModel = null;

    //
    // ROOT Menu
    //

    /** テーブル作成DIALOGボタン */
    private JButton _createTableButton = null;

    /** テーブルリストを取得しなおすボタン */
    private JButton _refreshTablesButton = null;

    //
    // TABLE Menu
    //

    /** テーブル削除ボタン */
    private JButton _deleteTableButton = null;

    /** ドキュメント追加DIALOGボタン */
    private JButton _addItemButton = null;

    /** ドキュメント編集JSONエリア */
    private JTextArea _itemJsonArea = new JTextArea("");

    //
    // COLLECTION INFORMATION
    //

    /** 一画面内で表示するドキュメントのサイズ */
    private JTextField _pageSizeField = new JTextField(DEFAULT_PAGE_SIZE);

    /** Firstページボタン */
    private JButton _pageFirstButton = null;

    /** Prevページボタン */
    private JButton _pagePrevButton = null;

    /** xx/yyページ */
    private JLabel _pageLabel = new JLabel(COUNT_DEFAULT_VALUE);

    /** Nextページボタン */
    private JButton _pageNextButton = null;

    /** 検索条件選択用コンボボックス */
    private JComboBox _filterTableItemComboBox = new JComboBox();

    /**
     * Type of the filter value, STRING or NUMBER, passed to getItemList together with the other
     * filter settings.
     */
    private JComboBox _filterTableItemTypeComboBox = new JComboBox();

    /**
     * Filter operator, holding one of the FILTER_CONDITION_ITEMS names.
     */
    private JComboBox _filterConditionComboBox = new JComboBox();

    /** 検索条件値設定用フィールド */
    private JTextField _filterValueField = new JTextField();

    //
    // ITEMS
    //

    /** 再読み込みボタン */
    private JButton _scanRefreshButton = null;

    /** コピーボタン */
    private JButton _scanCopyButton = null;

    /** 編集ボタン */
    private JButton _scanEditButton = null;

    /** 削除ボタン */
    private JButton _scanDeleteButton = null;

    /**
     * コンストラクタ
     *
     * @param context Amazon DynamoDBの接続コンテキスト
     * @param frame フレームオブジェクト
     * @param tableProperty Amazon DynamoDBの接続テーブルのプロパティ定義
     * @param indexProperty Amazon DynamoDBの接続インデックスのプロパティ定義
     */
    public DynamoDBDialog(DynamoDBContext context, JFrame frame,
            ComponentProperty tableProperty, ComponentProperty indexProperty) {
        // Modal on the editor frame, so setVisible blocks the caller until Save or Cancel disposes
        // the dialog.
        super(frame, true);

        _frame = frame;
        _context = context;
        // This single sender, built on the shared context, serves every table, index and item
        // request except the table listing in connect, which builds its own sender.
        _sender = new DynamoDBSender(_context);

        // The table and the optional index from the component properties are only preselections:
        // expandAllRow and the tree selection listener select them once the tables are loaded, and
        // later tree clicks overwrite them.
        _selectedTable = tableProperty.getValueAsString();
        _selectedIndex = indexProperty != null ? indexProperty.getValueAsString()
                : null;

        // ツリーの設定
        _tree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
        _tree.setCellRenderer(new DynamoDBTableTreeRenderer(
                _tree.getCellRenderer()));

        // TreeModelの作成
        _treeModel = createDyanamoDBTreeModel(getConnectInfoString());

        // ドキュメント一覧用のモデルの作成
        _itemTableModel = createCollectionModel();

        // ROOT Menu
        _createTableButton = makeButton(306, LONG_BUTTON_WIDTH);
        // The table-level buttons must exist before createNorthPanel runs, because
        // createRootInfoPanel and createTableInfoPanel place them into boxes.
        _refreshTablesButton = makeButton(312, LONG_BUTTON_WIDTH);

        // TABLE Menu
        _deleteTableButton = makeButton(307, LONG_BUTTON_WIDTH);

        // DOCUMENT Menu
        _addItemButton = makeButton(309, LONG_BUTTON_WIDTH);

        //
        // 構成の作成
        //
        Container container = getContentPane();
        container.setLayout(new BorderLayout());

        // Vertical split: the tree and property cards on top, and the item grid plus the
        // Save/Cancel bar below.
        JSplitPane split1 = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        JPanel split2 = new JPanel(new BorderLayout());

        // As a side effect, this creates _tableTableModel and _indexTableModel, which
        // updateTableInfo and updateIndexInfo write to later.
        JPanel northPanel = createNorthPanel();

        // Must follow the creation of _itemTableModel, because initDocumentTable binds that model;
        // it also creates the paging and item buttons that disabledPageButtons and resetItemMenu
        // touch.
        JPanel centerPanel = createCenterPanelForItems();

        JPanel southPanel = createSouthPanel();

        split1.setTopComponent(northPanel);
        split1.setBottomComponent(split2);

        split2.add(centerPanel, BorderLayout.CENTER);
        split2.add(southPanel, BorderLayout.SOUTH);

        container.add(split1);

        // ボタンや入力フィールドサイズを小さく調整する。
        _pageSizeField.setPreferredSize(new Dimension(SHORT_BUTTON_WIDTH,
                ITEM_HEIGHT));
        _pageSizeField.setMinimumSize(new Dimension(SHORT_BUTTON_WIDTH,
                ITEM_HEIGHT));
        _pageSizeField.setMaximumSize(new Dimension(SHORT_BUTTON_WIDTH,
                ITEM_HEIGHT));
        _filterValueField.setPreferredSize(new Dimension(LONG_BUTTON_WIDTH,
                ITEM_HEIGHT));
        _filterValueField.setMinimumSize(new Dimension(LONG_BUTTON_WIDTH,
                ITEM_HEIGHT));

        // The minimum heights of 250 and 200 pixels keep either half of the vertical split from
        // collapsing.
        northPanel.setPreferredSize(new Dimension(100, 300));
        northPanel.setMinimumSize(new Dimension(100, 250));

        split2.setPreferredSize(new Dimension(100, 300));
        split2.setMinimumSize(new Dimension(100, 200));

        this.setTitle(getResource(100));
        this.setSize(620, 700);

        //
        // 各種イベントの設定
        //

        //
        // クエリ条件が変更された際にボタンを初期状態に戻す
        //
        _filterTableItemComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Any change to the filter attribute, type, operator, value or page size
                // invalidates the current paging, so paging is disabled and _itemPage returns to 1
                // until the next refresh. These listeners are registered only after
                // createCenterPanelForItems has filled the combo boxes and created the buttons
                // that disabledPageButtons touches.
                disabledPageButtons();
            }
        });

        _filterTableItemTypeComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                disabledPageButtons();
            }
        });

        _filterConditionComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                disabledPageButtons();
            }
        });

        _filterValueField.getDocument().addDocumentListener(
                new DocumentListener() {
                    @Override
                    public void changedUpdate(DocumentEvent event) {
                        disabledPageButtons();
                    }

                    @Override
                    public void insertUpdate(DocumentEvent event) {
                        disabledPageButtons();
                    }

                    @Override
                    public void removeUpdate(DocumentEvent event) {
                        disabledPageButtons();
                    }
                });

        // Edits to the page size also reset paging, since page numbers computed with the old size
        // no longer line up.
        _pageSizeField.getDocument().addDocumentListener(
                new DocumentListener() {
                    @Override
                    public void changedUpdate(DocumentEvent event) {
                        disabledPageButtons();
                    }

                    @Override
                    public void insertUpdate(DocumentEvent event) {
                        disabledPageButtons();
                    }

                    @Override
                    public void removeUpdate(DocumentEvent event) {
                        disabledPageButtons();
                    }
                });

        // テーブル作成イベントの設定
        _createTableButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                createTable();
            }
        });

        // テーブルリスト更新イベントの設定
        _refreshTablesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshTables();
            }
        });

        // テーブル削除イベントの設定
        _deleteTableButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteTable();
            }
        });

        // ドキュメント追加イベントの設定
        _addItemButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addItem();
            }
        });

        // ツリー用の右クリック(ポップアップ)メニューの設定
        _tree.setComponentPopupMenu(new TreePopupMenu());

        // ツリーのコンポーネントに対するマウスイベントの設定
        _tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A right-click first selects the row under the pointer, so that
                // TreePopupMenu.show, which opens only for a selected path under the cursor, sees
                // that node as selected; a press outside every row (row -1) changes nothing and
                // shows no menu.
                if (SwingUtilities.isRightMouseButton(e)) {
                    int selRow = _tree
                            .getRowForLocation(e.getX(), e.getY());
                    if (selRow != -1) {
                        _tree.setSelectionRow(selRow);
                        _tree.getComponentPopupMenu().show(e.getComponent(),
                                e.getX(), e.getY());
                    }
                }
            }
        });

        // ツリーのユーザオブジェクトであるタイプに応じてダイアログの表示を切り替える
        _tree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                try {
                    // Only added paths are handled; events that merely remove a path from the
                    // selection are ignored.
                    if (e.isAddedPath()) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) e
                                .getPath().getLastPathComponent();
                        if (node != null) {
                            // Table chosen: show the TABLE card, remember the table's name, and
                            // let setTableInfo load its metadata, its index child nodes and its
                            // first page of items.
                            if (node instanceof TableNode) {
                                showPage(INFO_PANELS.TABLE);
                                _selectedTable = ((TableNode) node).getName();
                                setTableInfo((TableNode) node);

                                // On the first selection made while the dialog opens, the
                                // constructor's index is kept: the table row is expanded so its
                                // index children get rows, and then the IndexNode with that name
                                // is selected, which re-enters this listener through the IndexNode
                                // branch.
                                if (_initialTime) {
                                    if (_selectedIndex != null) {
                                        int rowcount = _tree.getRowCount();
                                        for (int i = 0; i < rowcount; i++) {
                                            TreePath path = _tree
                                                    .getPathForRow(i);
                                            Object obj = path
                                                    .getLastPathComponent();
                                            if ((obj instanceof TableNode)
                                                    && (((TableNode) obj)
                                                            .getName()
                                                            .equals(_selectedTable))) {
                                                _tree.expandRow(i);
                                                break;
                                            }
                                        }

                                        // The row count is read again because expanding the table
                                        // row added rows for its index children.
                                        rowcount = _tree.getRowCount();
                                        for (int i = 0; i < rowcount; i++) {
                                            TreePath path = _tree
                                                    .getPathForRow(i);
                                            Object obj = path
                                                    .getLastPathComponent();
                                            if ((obj instanceof IndexNode)
                                                    && (((IndexNode) obj)
                                                            .getIndexName()
                                                            .equals(_selectedIndex))) {
                                                _tree.setSelectionPath(path);
                                                break;
                                            }
                                        }
                                    }
                                    // Cleared here as well as in windowOpened, so that every later
                                    // table click takes the else branch.
                                    _initialTime = false;
                                } else {
                                    // After opening, picking a table means no index is chosen, so
                                    // the index selection is dropped.
                                    _selectedIndex = null;
                                }
                            } else if (node instanceof IndexNode) {
                                // Index chosen: both the table name and the index name come from
                                // the IndexNode, so getTable always names the table that getIndex
                                // belongs to.
                                showPage(INFO_PANELS.INDEX);
                                _selectedTable = ((IndexNode) node)
                                        .getTableName();
                                _selectedIndex = ((IndexNode) node)
                                        .getIndexName();
                                setIndexInfo((IndexNode) node);
                            } else {
                                // Root or any other node: nothing is selected, and the item grid
                                // and the JSON area are emptied.
                                showPage(INFO_PANELS.ROOT);
                                _selectedTable = null;
                                _selectedIndex = null;
                                clearCollectionInfo();
                            }
                        }
                    }
                } catch (Exception e2) {
                    // Any exception is only printed to the console; the dialog stays open and the
                    // new selection stands.
                    e2.printStackTrace();
                }
            }
        });

        // DIALOGオープン時に実行とツリーの初期化
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent event) {
                // Tables are fetched only once the window is showing. expandAllRow then selects
                // the preselected table, and the first-time index handling in the selection
                // listener runs inside that call, before _initialTime is cleared here.
                connect();
                expandAllRow();
                _initialTime = false;
            }
        });
    }

    /**
     * ルートを展開し、選択中のテーブルがあれば展開して選択する
     */
    private void expandAllRow() {
        // Row 0 is the root; expanding it gives one visible row for each TableNode loaded by
        // connect.
        _tree.expandRow(0);

        // Selecting the matched path fires the tree selection listener, which loads that table. If
        // no table has the stored name, nothing is selected. The row count is read before the
        // matched row is expanded, and the loop stops right after it, so the new child rows are
        // never visited.
        if (_selectedTable != null) {
            int rowcount = _tree.getRowCount();
            for (int i = 0; i < rowcount; i++) {
                TreePath path = _tree.getPathForRow(i);
                Object obj = path.getLastPathComponent();
                if ((obj instanceof TableNode)
                        && (((TableNode) obj).getName()
                                .equals(_selectedTable))) {
                    _tree.expandRow(i);

                    // フォーカスを当てる
                    _tree.setSelectionPath(path);
                    break;
                }
            }
        }
    }

    private DefaultTableModel createCollectionModel() {
        // Initial grid model, used before any table is loaded; through the overload it gets three
        // columns: the unnamed JSON column, another unnamed column and one header taken from a
        // resource code.
        String[] columnNames = { "", getResource(305) };
        return createCollectionModel(columnNames);
    }

    /**
     * 第１カラムはJSONのドキュメント保持用なので表示させない。
     *
     * @return {@link DefaultTableModel}
     */
    private DefaultTableModel createCollectionModel(String[] columnNames) {
        // Column 0 is always an extra unnamed column that carries each row's raw item JSON, and
        // the given names follow in order; for example, [id, name] gives the columns "", id, name.
        List<String> columns = new ArrayList<String>();
        columns.add("");
        for (String s : columnNames) {
            columns.add(s);
        }

        DefaultTableModel model = new DefaultTableModel(
                columns.toArray(new String[columns.size()]), 0) {
            // Cells are read-only; items change only through the add, copy and edit dialogs and
            // the delete button.
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        return model;
    }

    /**
     * コレクションに関する情報すべてクリアする
     */
    private void clearCollectionInfo() {
        // コレクションに紐づく情報すべてクリア
        _itemTableModel.setRowCount(0);
        _itemTable.revalidate();
        _itemTable.repaint();
        _itemJsonArea.setText("");
    }

    /**
     * テーブル情報を更新をする
     *
     * @param map
     * @param node TableNode
     */
    private void updateTableInfo(Map<String, Object> map, TableNode node) {
        // Rows are removed one at a time from index 0, c times, which empties the model but keeps
        // its two columns.
        int c = _tableTableModel.getRowCount();
        for (int i = 0; i < c; i++) {
            _tableTableModel.removeRow(0);
        }

        // Rows are always added in the same order: status, size, hash key, range key, read, write,
        // count. The casts assume JSONUtil maps these keys to String, Integer and JSONArray
        // values; any other type throws ClassCastException, which the catch-all in setTableInfo
        // reports.
        String status = (String) map.get("status");
        Object[] rowData = new Object[] { getResource(200),
                StringUtil.isEmpty(status) ? COUNT_DEFAULT_VALUE : status, };
        _tableTableModel.addRow(rowData);

        // The size is followed by suffix text from the resource; for example, a size of 2048 shows
        // as 2048 plus that suffix, and a missing size shows "-".
        Integer size = (Integer) map.get("size");
        rowData = new Object[] {
                getResource(201),
                (size == null) ? COUNT_DEFAULT_VALUE : String.valueOf(size)
                        + getResource(219), };
        _tableTableModel.addRow(rowData);

        // The key fields are overwritten on every load, so the getters report the keys of the last
        // table or index shown; an empty name or type is stored as null.
        String hashkeytype = (String) map.get("hash.type");
        _hashKeyType = StringUtil.isEmpty(hashkeytype) ? null : hashkeytype;
        String hashkey = (String) map.get("hash");
        _hashKeyName = StringUtil.isEmpty(hashkey) ? null : hashkey;
        // A key is shown as name[type]; for example, hash "id" with hash.type "N" shows "id[N]",
        // and without a key name the row shows "-".
        rowData = new Object[] {
                getResource(202),
                StringUtil.isEmpty(hashkey) ? COUNT_DEFAULT_VALUE : hashkey
                        + "[" + _hashKeyType + "]", };
        _tableTableModel.addRow(rowData);

        String rangekeytype = (String) map.get("range.type");
        _rangeKeyType = StringUtil.isEmpty(rangekeytype) ? null : rangekeytype;
        String rangekey = (String) map.get("range");
        _rangeKeyName = StringUtil.isEmpty(rangekey) ? null : rangekey;
        rowData = new Object[] {
                getResource(203),
                StringUtil.isEmpty(rangekey) ? COUNT_DEFAULT_VALUE : rangekey
                        + "[" + _rangeKeyType + "]", };
        _tableTableModel.addRow(rowData);

        // The read and write values and the count are shown as plain numbers, or as "-" when
        // absent.
        Integer read = (Integer) map.get("read");
        rowData = new Object[] {
                getResource(204),
                (read == null) ? COUNT_DEFAULT_VALUE : String.valueOf(read), };
        _tableTableModel.addRow(rowData);

        Integer write = (Integer) map.get("write");
        rowData = new Object[] {
                getResource(205),
                (write == null) ? COUNT_DEFAULT_VALUE : String.valueOf(write), };
        _tableTableModel.addRow(rowData);

        Integer count = (Integer) map.get("count");
        rowData = new Object[] {
                getResource(206),
                (count == null) ? COUNT_DEFAULT_VALUE : String.valueOf(count), };
        _tableTableModel.addRow(rowData);

        // ローカルインデックスの名前を表示する
        node.removeAllChildren();
        // Index children are rebuilt from scratch on every load: local indexes first, then global
        // ones. Each IndexNode carries the table name and the type that setIndexInfo later passes
        // to getIndexInfo, and entries that cannot be read as strings are skipped.
        JSONArray localIndexes = (JSONArray) map.get("index.local");
        if (localIndexes != null) {
            for (int i = 0; i < localIndexes.length(); i++) {
                try {
                    String indexName = localIndexes.getString(i);
                    node.add(new IndexNode(node.getName(), indexName, "local"));
                } catch (JSONException e) {
                }
            }
        }

        // グローバルインデックスの名前を表示する
        JSONArray grobalIndexes = (JSONArray) map.get("index.global");
        // Global indexes come after the local ones, so a table with local L1 and global G1 gets
        // the children L1, G1 in that order.
        if (grobalIndexes != null) {
            for (int i = 0; i < grobalIndexes.length(); i++) {
                try {
                    String indexName = grobalIndexes.getString(i);
                    node.add(new IndexNode(node.getName(), indexName, "global"));
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Dynamo DBからより取得したインデックス情報をテーブルに表示させる。
     * 
     * @param map インデックス情報が保持されたマップ
     * @param node IndexNode
     */
    private void updateIndexInfo(Map<String, Object> map, IndexNode node) {
        // Same row layout and key handling as updateTableInfo, but filling the INDEX card.
        // Afterwards the key fields hold the index's keys, and these are what getHashKeyName and
        // the other key getters return while an index is selected.
        int c = _indexTableModel.getRowCount();
        for (int i = 0; i < c; i++) {
            _indexTableModel.removeRow(0);
        }

        String status = (String) map.get("status");
        Object[] rowData = new Object[] { getResource(200),
                StringUtil.isEmpty(status) ? COUNT_DEFAULT_VALUE : status, };
        _indexTableModel.addRow(rowData);

        Integer size = (Integer) map.get("size");
        rowData = new Object[] {
                getResource(201),
                (size == null) ? COUNT_DEFAULT_VALUE : String.valueOf(size)
                        + getResource(219), };
        _indexTableModel.addRow(rowData);

        String hashkeytype = (String) map.get("hash.type");
        _hashKeyType = StringUtil.isEmpty(hashkeytype) ? null : hashkeytype;
        String hashkey = (String) map.get("hash");
        _hashKeyName = StringUtil.isEmpty(hashkey) ? null : hashkey;
        rowData = new Object[] {
                getResource(202),
                StringUtil.isEmpty(hashkey) ? COUNT_DEFAULT_VALUE : hashkey
                        + "[" + _hashKeyType + "]", };
        _indexTableModel.addRow(rowData);

        String rangekeytype = (String) map.get("range.type");
        _rangeKeyType = StringUtil.isEmpty(rangekeytype) ? null : rangekeytype;
        String rangekey = (String) map.get("range");
        _rangeKeyName = StringUtil.isEmpty(rangekey) ? null : rangekey;
        rowData = new Object[] {
                getResource(203),
                StringUtil.isEmpty(rangekey) ? COUNT_DEFAULT_VALUE : rangekey
                        + "[" + _rangeKeyType + "]", };
        _indexTableModel.addRow(rowData);

        Integer read = (Integer) map.get("read");
        rowData = new Object[] {
                getResource(204),
                (read == null) ? COUNT_DEFAULT_VALUE : String.valueOf(read), };
        _indexTableModel.addRow(rowData);

        Integer write = (Integer) map.get("write");
        rowData = new Object[] {
                getResource(205),
                (write == null) ? COUNT_DEFAULT_VALUE : String.valueOf(write), };
        _indexTableModel.addRow(rowData);

        Integer count = (Integer) map.get("count");
        rowData = new Object[] {
                getResource(206),
                (count == null) ? COUNT_DEFAULT_VALUE : String.valueOf(count), };
        _indexTableModel.addRow(rowData);

        // プロジェクション情報
        JSONArray items = (JSONArray) map.get("attributes");
        // The projection row is added only when the map has an attributes array; the names are
        // joined with commas, so [a, b, c] gives "a,b,c".
        if (items != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < items.length(); i++) {
                try {
                    String itemName = items.getString(i);
                    sb.append(itemName);
                    if (i < items.length() - 1) {
                        sb.append(",");
                    }

                } catch (JSONException e) {
                }
            }
            rowData = new Object[] { getResource(220),
                    sb.toString(), };
            _indexTableModel.addRow(rowData);
        }
    }

    /**
     * ページング用のボタンを無効に設定する。
     * <p>
     * クエリ条件が変更されたときなどに利用される。
     * </p>
     */
    private void disabledPageButtons() {
        _pageFirstButton.setEnabled(false);
        _pagePrevButton.setEnabled(false);
        _pageNextButton.setEnabled(false);
        // The next refresh fetches page 1; the page label keeps its old text until then.
        _itemPage = 1;
    }

    private void resetItemMenu() {
        // Puts the grid into its empty state before a new table or index is shown: no rows or
        // columns, no filter attribute choices, paging off, and only Refresh enabled, since copy,
        // edit and delete need a selected row.
        _itemPage = 1;

        _itemTableModel.setRowCount(0);
        _itemTableModel.setColumnCount(0);

        _filterTableItemComboBox.removeAllItems();
        // Clearing the text fires the value field's listener, which disables paging again; this
        // changes nothing because paging is switched off here anyway.
        _filterValueField.setText("");

        _pageFirstButton.setEnabled(false);
        _pagePrevButton.setEnabled(false);
        _pageLabel.setText(COUNT_DEFAULT_VALUE);
        _pageNextButton.setEnabled(false);

        _scanRefreshButton.setEnabled(true);
        _scanCopyButton.setEnabled(false);
        _scanEditButton.setEnabled(false);
        _scanDeleteButton.setEnabled(false);
    }

    private void updateItemMenu(JSONObject info, int itemCount)
            throws JSONException {
        // info is the trailing metadata object from getItemList; without it, the page is 1 with no
        // next page. For example, page.no 3 with next.page true enables First, Prev and Next,
        // while page.no 1 with next.page false enables none of them.
        int page = info == null ? 1 : info.getInt("page.no");
        _itemPage = page;
        boolean hasNextPage = info == null ? false : info
                .getBoolean("next.page");

        // The JSON detail area is cleared because the freshly loaded grid has no selected row.
        _itemJsonArea.setText("");
        // The resource formats the page label from the current page number and the number of items
        // on this page.
        _pageLabel.setText(getResource(217, _itemPage,
                itemCount));

        _pageFirstButton.setEnabled(_itemPage > 1);
        _pagePrevButton.setEnabled(_itemPage > 1);
        if (hasNextPage) {
            _pageNextButton.setEnabled(true);
        } else {
            _pageNextButton.setEnabled(false);
        }
    }

    /**
     * 各表現のアトリビュート値を保持するクラス
     * 
     */
    class AttributeJSON {
        /**
         * Parsed attribute of the form {type: value}, such as {"S": "abc"}.
         */
        JSONObject attrJson = null;

        /**
         * コンストラクタ
         * 
         * @param json 対象の要素のJSON文字列表現
         * @throws JSONException
         */
        public AttributeJSON(String json) throws JSONException {
            attrJson = new JSONObject(json);
        }

        /**
         * データタイプの取得
         * 
         * @return データタイプ
         */
        public String getValueType() {
            // Returns the first key; an empty object makes Iterator.next throw
            // NoSuchElementException, and with several keys the result follows the JSONObject's
            // iteration order.
            return attrJson.keys().next();
        }

        /**
         * 値の取得
         * 
         * @return 値
         * @throws JSONException
         */
        public String getValue() throws JSONException {
            // For example, {"N": "42"} yields the type N and the value 42.
            String key = getValueType();
            return attrJson.getString(key);
        }
    }

    /**
     * Loads everything shown for one table: its metadata into the TABLE card, its index nodes, and
     * then its first unfiltered page of items into the grid. The wait cursor is always restored in
     * finally, and every failure, including a non-numeric page size or an unexpected cast, ends in
     * an error dialog.
     */
    private void setTableInfo(TableNode node) {

        try {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // テーブルの情報を初期化
            resetItemMenu();

            String tableName = node.getName();
            String tableJson = _sender.getTableInfo(tableName);

            // JSON→Mapオブジェクトに変換
            JSONUtil util = new JSONUtil(tableJson);
            Map<String, Object> map = util.get();
            updateTableInfo(map, node);

            // resetItemMenu has just set _itemPage to 1, so this fetch is page 1; all filter
            // arguments are null, so a table is first shown unfiltered whatever the filter widgets
            // hold.
            int pageNo = _itemPage;
            String filterItem = null;
            String filterCondition = null;
            String filterValue = null;
            String filterValueType = null;
            // getItemList returns the item JSON strings followed by one trailing metadata object;
            // this is why the loops stop at items.length - 1 and the last element goes to
            // updateItemMenu.
            String[] items = _sender.getItemList(tableName,
                    Integer.parseInt(_pageSizeField.getText()), pageNo,
                    filterItem, filterCondition, filterValue, filterValueType);

            // The columns are the union of attribute names in order of first appearance; for
            // example, items {id, name} and {id, age} give id, name, age.
            List<String> columns = new ArrayList<String>();
            for (int i = 0; i < (items.length - 1); i++) {
                JSONObject jsonObject = new JSONObject(items[i]);
                jsonObject.keys().forEachRemaining(
                        (String name) -> addColumn(columns, name));
            }
            // The empty first entry lets the filter attribute be left unset.
            _filterTableItemComboBox.addItem("");
            columns.iterator().forEachRemaining(
                    (String name) -> _filterTableItemComboBox.addItem(name));

            DefaultTableModel newTableModel = createCollectionModel(columns
                    .toArray(new String[0]));

            // 初期値としてAttribute毎にItem値を表示
            _itemTableModel = newTableModel;
            for (int i = 0; i < (items.length - 1); i++) {
                JSONObject itemObject = new JSONObject(items[i]);

                // ドキュメント情報
                Object[] rowData = new Object[columns.size() + 1];
                // Column 0 keeps the raw item JSON for the detail view and for copy, edit and
                // delete.
                rowData[0] = items[i];

                for (int c = 0; c < columns.size(); c++) {
                    try {
                        Object obj = itemObject.get(columns.get(c));
                        // A typed value object is shown by its inner value, so {"S": "abc"} shows
                        // abc; plain values show their string form.
                        if (obj instanceof JSONObject) {
                            String key = ((JSONObject) obj).keys()
                                    .next();
                            rowData[c + 1] = ((JSONObject) obj).get(key)
                                    .toString();
                        } else {
                            rowData[c + 1] = obj.toString();
                        }
                    } catch (JSONException e) {
                        // An attribute that this item lacks makes get throw JSONException, so its
                        // cell is left empty.
                        rowData[c + 1] = "";
                    }
                }
                _itemTableModel.addRow(rowData);
            }

            // テーブルの入れ替え
            resetDocumentTable();

            // ページング処理に必要な情報の取得
            updateItemMenu(items.length == 0 ? null : new JSONObject(
                    items[items.length - 1]), items.length - 1);

        } catch (IOException e) {
            // I/O failures are shown under one error caption, while JSON and any other exceptions
            // share another.
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, e.getMessage(),
                    getResource(105), JOptionPane.ERROR_MESSAGE);
        } catch (JSONException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, e.getMessage(),
                    getResource(102),
                    JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, e.getMessage(),
                    getResource(102),
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            this.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * 画面右側を更新する
     * 
     * @param node IndexNode
     */
    private void setIndexInfo(IndexNode node) {
        // Unlike setTableInfo, this sets no wait cursor and loads no items; the grid stays in the
        // empty state set by resetItemMenu.
        try {
            // インデックス情報を更新するのでコレクション周りの情報をクリア
            resetItemMenu();

            // The index type stored on the node, local or global, is passed along with the table
            // and index names.
            String indexJson = _sender.getIndexInfo(node.getTableName(),
                    node.getIndexName(), node.getIndexType());

            // JSON→Mapオブジェクトに変換
            JSONUtil util = new JSONUtil(indexJson);
            Map<String, Object> map = util.get();

            // 変換後のMapをテーブルに対してアップデート
            updateIndexInfo(map, node);
        } catch (IOException e) {
            // Only I/O and JSON failures are reported here; any other exception propagates to the
            // tree selection listener, which only prints it.
            JOptionPane.showMessageDialog(null, e.getMessage(),
                    getResource(105), JOptionPane.ERROR_MESSAGE);
        } catch (JSONException e) {
            JOptionPane.showMessageDialog(null, e.getMessage(),
                    getResource(102),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Appends the value only if it is absent, so the list keeps first-seen order without
     * duplicates.
     */
    private void addColumn(List<String> list, String value) {
        if (list.contains(value) == false) {
            list.add(value);
        }
    }

    /**
     * Reloads the current page of _selectedTable, using the filter widgets and the page size as
     * they stand at the moment of the call.
     */
    private void refreshItemTable() {
        try {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // The old grid is emptied before the request, so if the request fails the grid stays
            // empty.
            _itemTableModel.setRowCount(0);
            _itemTableModel.setColumnCount(0);

            // The page number is captured before the filter combo is rebuilt below, because
            // rebuilding fires the combo's listener, which resets _itemPage to 1; updateItemMenu
            // later sets _itemPage from the response.
            int pageNo = _itemPage;

            // フィルタの設定
            String filterItem = (String) _filterTableItemComboBox
                    .getSelectedItem();
            String filterCondition = (String) _filterConditionComboBox
                    .getSelectedItem();
            String filterValue = _filterValueField.getText();
            String filterValueType = (String) _filterTableItemTypeComboBox
                    .getSelectedItem();
            String[] items = _sender.getItemList(_selectedTable,
                    Integer.parseInt(_pageSizeField.getText()), pageNo,
                    filterItem, filterCondition, filterValue, filterValueType);

            List<String> columns = new ArrayList<String>();
            // The filter attribute choices are rebuilt only when the page has at least one item
            // besides the trailing metadata; an empty result keeps the previous choices.
            if (items.length > 1) {
                for (int i = 0; i < (items.length - 1); i++) {
                    JSONObject jsonObject = new JSONObject(items[i]);
                    jsonObject.keys().forEachRemaining(
                            (String name) -> addColumn(columns, name));
                }
                _filterTableItemComboBox.removeAllItems();
                _filterTableItemComboBox.addItem("");
                columns.iterator().forEachRemaining(
                        (String name) -> _filterTableItemComboBox.addItem(name));

                // The chosen filter attribute stays selected even when no item on this page has
                // it, because it is added back to the combo.
                if (StringUtil.isEmpty(filterItem) == false) {
                    DefaultComboBoxModel model = (DefaultComboBoxModel) _filterTableItemComboBox
                            .getModel();
                    if (model.getIndexOf(filterItem) == -1) {
                        // コンボテーブルが、更新されている場合こちらで設定をする。
                        _filterTableItemComboBox.addItem(filterItem);
                    }
                    _filterTableItemComboBox.setSelectedItem(filterItem);
                }
            }

            DefaultTableModel newTableModel = createCollectionModel(columns
                    .toArray(new String[0]));

            // 初期値としてAttribute毎にItem値を表示
            _itemTableModel = newTableModel;
            for (int i = 0; i < (items.length - 1); i++) {
                JSONObject itemObject = new JSONObject(items[i]);

                // ドキュメント情報
                Object[] rowData = new Object[columns.size() + 1];
                rowData[0] = items[i];

                for (int c = 0; c < columns.size(); c++) {
                    try {
                        Object obj = itemObject.get(columns.get(c));
                        if (obj instanceof JSONObject) {
                            String key = ((JSONObject) obj).keys()
                                    .next();
                            rowData[c + 1] = ((JSONObject) obj).get(key)
                                    .toString();
                        } else {
                            rowData[c + 1] = obj.toString();
                        }
                    } catch (JSONException e) {
                        rowData[c + 1] = "";
                    }
                }
                _itemTableModel.addRow(rowData);
            }

            // テーブルの入れ替え
            resetDocumentTable();

            // ページング処理に必要な情報の取得
            updateItemMenu(items.length == 0 ? null : new JSONObject(
                    items[items.length - 1]), items.length - 1);

        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, e.getMessage(),
                    getResource(105), JOptionPane.ERROR_MESSAGE);
        } catch (JSONException e) {
            JOptionPane.showMessageDialog(null, e.getMessage(),
                    getResource(102),
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            this.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Opens the selected item's JSON in a text dialog and sends the edited text to copyItem;
     * cancelling or leaving the text empty does nothing. The button is enabled only while a row is
     * selected (see showDocument), so row is a real row here.
     */
    private void copyItem() {
        // ドキュメント編集ダイアログの表示
        int row = _itemTable.getSelectedRow();
        // The selected row index is used directly on the model, whose column 0 carries the raw
        // JSON.
        String json = (String) _itemTableModel.getValueAt(row, 0);
        String newDocumentJson = showTextAreaDialog(
                getResource(214), json);
        if (StringUtil.isEmpty(newDocumentJson)) {
            return;
        }

        try {
            _sender.copyItem(_selectedTable, newDocumentJson);
            JOptionPane.showMessageDialog(null,
                    getResource(403));

            refreshItemTable();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, e.getMessage(),
                    getResource(105), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Deletes the selected item by passing its full stored JSON to the sender, and only after Yes
     * is chosen in the confirmation; the current page is then reloaded.
     */
    private void deleteItem() {
        int row = _itemTable.getSelectedRow();
        String json = (String) _itemTableModel.getValueAt(row, 0);
        if (JOptionPane.showConfirmDialog(null,
                getResource(402),
                getResource(216),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            try {
                _sender.deleteItem(_selectedTable, json);
                JOptionPane.showMessageDialog(null,
                        getResource(405));

                refreshItemTable();
            } catch (IOException e) {
                JOptionPane.showMessageDialog(null, e.getMessage(),
                        getResource(105), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Same dialog flow as copyItem, except that editItem receives both the new JSON and the item's
     * original JSON from column 0.
     */
    private void editItem() {
        // ドキュメント編集ダイアログの表示
        int row = _itemTable.getSelectedRow();
        String json = (String) _itemTableModel.getValueAt(row, 0);
        String newDocumentJson = showTextAreaDialog(
                getResource(215), json);
        if (StringUtil.isEmpty(newDocumentJson)) {
            return;
        }

        try {
            _sender.editItem(_selectedTable, newDocumentJson, json);
            JOptionPane.showMessageDialog(null,
                    getResource(404));

            refreshItemTable();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, e.getMessage(),
                    getResource(105), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Meaningful after the modal dialog closes: true only if Save was pressed.
     */
    public boolean getResult() {
        return _result;
    }

    /**
     * The last table chosen in the tree, or the constructor's table if none was chosen; null after
     * the root is selected or a table is deleted.
     */
    public String getTable() {
        return _selectedTable;
    }

    /**
     * Non-null only while an index node is selected, or for the constructor's index until a table
     * is clicked after opening.
     */
    public String getIndex() {
        return _selectedIndex;
    }

    /**
     * The key getters return whatever updateTableInfo or updateIndexInfo stored last, so after an
     * index is selected they describe the index's keys; they stay null until one of those methods
     * has run.
     */
    public String getHashKeyName() {
        return _hashKeyName;
    }

    public String getHashKeyType() {
        return _hashKeyType;
    }

    public String getRangeKeyName() {
        return _rangeKeyName;
    }

    public String getRangeKeyType() {
        return _rangeKeyType;
    }

    /**
     * Rebuilds the table level of the tree from getTableList. Children are removed through the
     * model from the last index down, so the tree receives removal events and the remaining
     * indices stay valid during the loop. On an I/O failure the tree is left with only the root.
     */
    private void connect() {
        // ツリーノードの子要素をすべて削除する。テーブル系のノード情報をクリアするため。
        TreeNode root = (TreeNode) _treeModel.getRoot();
        if (root.getChildCount() > 0) {
            for (int i = root.getChildCount() - 1; i >= 0; i--) {
                _treeModel
                        .removeNodeFromParent((MutableTreeNode) root.getChildAt(i));
            }
        }

        try {
            // A separate sender is built on the same context just to list the tables.
            DynamoDBSender sender = new DynamoDBSender(_context);
            String[] tableList = sender.getTableList();
            for (String tableName : tableList) {
                TableNode tableNode = new TableNode(tableName);

                // ツリーに取得したテーブルのノードを追加する。
                _treeModel.insertNodeInto(tableNode, (MutableTreeNode) root,
                        root.getChildCount());
            }

        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, e.getMessage(),
                    getResource(105), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * 第1カラムとその他のカラムで背景色をわけて表示させる。
     * 
     */
    class DescriptionTableCellRenderer extends DefaultTableCellRenderer {
        // 背景色として、プロパティファイルから設定値を取り込む
        private Color DEFAULT_BACKGROUND = null;

        /**
         * Reads the column-0 background once per renderer from the UI profile, with null passed as
         * the fallback value.
         */
        DescriptionTableCellRenderer() {
            UserProfile profile = UIProfile.getInstance();
            DEFAULT_BACKGROUND = ParserUtil.strToColor(
                    profile.getString("Inspector.name.background.default"),
                    null);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {

            Component comp = super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);

            // Selected cells keep the selection colours set by the superclass. Otherwise column 0,
            // the property name, gets the profile colour and the other columns get the table's
            // background; the else branch is needed because the same renderer component is reused
            // for every cell.
            if (!isSelected) {
                if (column == 0) {
                    comp.setBackground(DEFAULT_BACKGROUND);
                } else {
                    comp.setBackground(table.getBackground());
                }
            }

            return comp;
        }
    }

    /**
     * リソースマネージャとの連携を行う。
     *
     * @param code コード
     * @return メッセージを返却する
     */
    private static String getResource(int code) {
        return _resource.getMessage(code);
    }

    private static String getResource(int code, Object value1, Object value2) {
        // Formats the message for the code with two arguments, as used for the page label.
        return _resource.getFormatString(code, value1, value2);
    }

    /**
     * Amazon DynamoDB接続文字列を生成し返却する
     *
     * @return Amazon DynamoDBの接続情報
     */
    private String getConnectInfoString() {
        return AMAZON_DYNAMODB;
    }

    /**
     * Amazon DynamoDBにおけるTreeModelを作成する。 Amazon DynamoDBの接続情報をルートにツリーを構成する。
     * 
     * @param dbName Amazon DynamoDBの接続情報
     * @return DefaultTreeModel Amazon DynamoDBのTreeModel
     */
    private DefaultTreeModel createDyanamoDBTreeModel(String dbName) {
        // The root holds only the label string, so it is neither a TableNode nor an IndexNode, and
        // selecting it shows the ROOT card.
        DefaultMutableTreeNode dbNode = new DefaultMutableTreeNode(dbName);
        DefaultTreeModel model = new DefaultTreeModel(dbNode);
        return model;
    }

    /**
     * 情報表示領域用のパネルを作成する
     * 
     * @return JPanel パネル
     */
    private JPanel createNorthPanel() {
        // Tree on the left; on the right, a card panel with one card per INFO_PANELS value,
        // starting on ROOT.
        JPanel northPanel = new JPanel(new BorderLayout());
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        northPanel.add(splitPane, BorderLayout.CENTER);

        CardLayout cardLayout = new CardLayout();
        _cardPanel.setLayout(cardLayout);

        // 左側
        _tree.setModel(_treeModel);
        JScrollPane treeScrollPane = new JScrollPane(_tree);
        treeScrollPane.setMinimumSize(new Dimension(200, 200));

        // 右側Root
        JPanel rootPanel = createRootInfoPanel();
        // The cards are keyed by the same enum names that showPage later passes to
        // CardLayout.show.
        _cardPanel.add(rootPanel, INFO_PANELS.ROOT.toString());

        // 右側Table
        JPanel tablePanel = createTableInfoPanel();
        _cardPanel.add(tablePanel, INFO_PANELS.TABLE.toString());

        // 右側Index
        JPanel indexPanel = createIndexInfoPanel();
        _cardPanel.add(indexPanel, INFO_PANELS.INDEX.toString());

        cardLayout.show(_cardPanel, INFO_PANELS.ROOT.toString());

        splitPane.setLeftComponent(treeScrollPane);
        splitPane.setRightComponent(_cardPanel);

        return northPanel;
    }

    /**
     * Switches the right-hand card; the layout is read back from _cardPanel, which
     * createNorthPanel set to a CardLayout.
     */
    private void showPage(INFO_PANELS type) {
        CardLayout layout = (CardLayout) _cardPanel.getLayout();
        layout.show(_cardPanel, type.toString());
    }

    /**
     * 情報表示領域用のパネルを作成する
     *
     * @return JPanel パネル
     */
    private JPanel createRootInfoPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        SpringLayout panelLayout = new SpringLayout();
        panel.setLayout(panelLayout);

        JPanel informationPane = new JPanel();
        // GridLayout(1, 1) holding two boxes adds a second column, so the create and refresh
        // buttons sit side by side, anchored top-left by the SpringLayout constraints.
        informationPane.setLayout(new GridLayout(1, 1));
        informationPane.add(createBox(_createTableButton, true));
        informationPane.add(createBox(_refreshTablesButton, true));

        panelLayout.putConstraint(SpringLayout.NORTH, informationPane, 0,
                SpringLayout.NORTH, panel);
        panelLayout.putConstraint(SpringLayout.WEST, informationPane, 0,
                SpringLayout.WEST, panel);
        panel.add(informationPane);

        return panel;
    }

    /**
     * テーブルがクリックされた場合に表示するパネルを返却する。
     *
     * @return JPanel 選択されたテーブルの情報が表示される
     */
    private JPanel createTableInfoPanel() {
        JTable tableTable = new JTable();
        List<String> columns = new ArrayList<String>();
        columns.add(getResource(310));
        columns.add(getResource(311));

        // Two-column property table (name and value) whose headers come from resource codes; it is
        // read-only, its columns cannot be reordered, and column 0 is coloured by
        // DescriptionTableCellRenderer.
        _tableTableModel = new DefaultTableModel(
                columns.toArray(new String[columns.size()]), 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        tableTable.setModel(_tableTableModel);

        // 見た目上の変更処理 色の変更など
        tableTable.setDefaultRenderer(Object.class,
                new DescriptionTableCellRenderer());

        // カラムの並び替えはできないようにした。
        JTableHeader jheader = tableTable.getTableHeader();
        jheader.setReorderingAllowed(false);

        JPanel panel1 = new JPanel();
        panel1.setLayout(new BorderLayout());
        JScrollPane scrollPane = new JScrollPane(tableTable);
        panel1.add(scrollPane);

        JPanel informationPane = new JPanel();
        informationPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        // With the rows fixed at 2 and only two boxes, GridLayout uses a single column, so the
        // add-item and delete-table buttons are stacked.
        informationPane.setLayout(new GridLayout(2, 2));
        informationPane.add(createBox(_addItemButton, true));
        informationPane.add(createBox(_deleteTableButton, true));

        JPanel panelbase = new JPanel(new BorderLayout());
        panelbase.add(panel1, BorderLayout.CENTER);
        panelbase.add(informationPane, BorderLayout.SOUTH);

        return panelbase;
    }

    /**
     * インデックスがクリックされた場合に表示するパネルを返却する。
     *
     * @return JPanel 選択されたインデックスの情報が表示される
     */
    private JPanel createIndexInfoPanel() {
        // Same property table as the TABLE card but without buttons, backed by _indexTableModel.
        JTable indexTable = new JTable();
        List<String> columns = new ArrayList<String>();
        columns.add(getResource(310));
        columns.add(getResource(311));

        _indexTableModel = new DefaultTableModel(
                columns.toArray(new String[columns.size()]), 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        indexTable.setModel(_indexTableModel);

        // 見た目上の変更処理　色の変更など
        indexTable.setDefaultRenderer(Object.class,
                new DescriptionTableCellRenderer());

        // カラムの並び替えはできないようにした。
        JTableHeader jheader = indexTable.getTableHeader();
        jheader.setReorderingAllowed(false);

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JScrollPane scrollPane = new JScrollPane(indexTable);
        panel.add(scrollPane);

        return panel;
    }

    /**
     * アイテム一覧の操作・表示用のパネルを返却する。
     *
     * @return JPanel パネル
     */
    private JPanel createCenterPanelForItems() {
        JPanel centerPanel = new JPanel(new BorderLayout());

        JPanel argPanel = new JPanel();
        argPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        BoxLayout layout = new BoxLayout(argPanel, BoxLayout.Y_AXIS);
        argPanel.setLayout(layout);

        // ドキュメント検索用条件選択用コンボボックスを作成
        _filterTableItemTypeComboBox.addItem("STRING");
        _filterTableItemTypeComboBox.addItem("NUMBER");

        // Adds every operator in declaration order, so EQ is the initial selection.
        for (FILTER_CONDITION_ITEMS item : FILTER_CONDITION_ITEMS.values()) {
            _filterConditionComboBox.addItem(item.toString());
        }

        // The enabled state of the paging buttons is managed afterwards by resetItemMenu,
        // disabledPageButtons and updateItemMenu.
        _pageFirstButton = makeButton(209,
                SHORT_BUTTON_WIDTH);
        _pageFirstButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // First always returns to page 1 with the current filters.
                _itemPage = 1;
                refreshItemTable();
            }
        });

        _pagePrevButton = makeButton(210,
                SHORT_BUTTON_WIDTH);
        _pagePrevButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Prev never goes below page 1; from page 3, for example, it fetches page 2.
                if (_itemPage > 1)
                    _itemPage--;
                refreshItemTable();
            }
        });

        _pageNextButton = makeButton(211, SHORT_BUTTON_WIDTH);
        _pageNextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Next is enabled only when the last response set next.page; updateItemMenu then
                // replaces _itemPage with the page number that the response reports.
                _itemPage++;
                refreshItemTable();
            }
        });

        _scanRefreshButton = makeButton(213, LONG_BUTTON_WIDTH);
        _scanRefreshButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Refresh applies the current filter and page size, starting from page 1.
                _itemPage = 1;
                refreshItemTable();
            }
        });

        _scanCopyButton = makeButton(214, BUTTON_WIDTH);
        _scanCopyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copyItem();
            }
        });

        _scanEditButton = makeButton(215, BUTTON_WIDTH);
        _scanEditButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editItem();
            }
        });

        _scanDeleteButton = makeButton(216, BUTTON_WIDTH);
        _scanDeleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteItem();
            }
        });

        // First row: page-size field, then glue that pushes the paging controls to the right.
        argPanel.add(createBox(new JLabel(getResource(207)),
                false, _pageSizeField, Box.createHorizontalGlue(),
                _pageFirstButton, _pagePrevButton, _pageLabel, _pageNextButton));

        argPanel.add(Box.createVerticalStrut(10));
        // Second row: filter attribute, value type, operator and value, followed by the refresh
        // button that applies them.
        argPanel.add(createBox(new JLabel(getResource(208)),
                true, _filterTableItemComboBox, _filterTableItemTypeComboBox,
                _filterConditionComboBox, _filterValueField, _scanRefreshButton));

        argPanel.add(Box.createVerticalStrut(10));
        argPanel.add(createBox(_scanCopyButton, true, _scanEditButton,
                _scanDeleteButton));

        // アイテム一覧とJSON表示領域のパネルを作成
        JPanel itemPanel = new JPanel(new BorderLayout());
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        itemPanel.add(splitPane);

        // アイテム一覧を表示するためのテーブル
        initDocumentTable();
        JScrollPane tableScrollPane = new JScrollPane(_itemTable);
        JScrollPane valueScrollPane = new JScrollPane(_itemJsonArea);
        // With auto-resize off, items with many attributes scroll horizontally instead of
        // squeezing the columns.
        _itemTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        splitPane.setLeftComponent(tableScrollPane);
        splitPane.setRightComponent(valueScrollPane);

        centerPanel.add(argPanel, BorderLayout.NORTH);
        centerPanel.add(itemPanel, BorderLayout.CENTER);

        return centerPanel;
    }

    /**
     * Binds the current _itemTableModel to the grid and pins column 0 to zero width, so the raw
     * JSON stays in the model without being visible. This must run after every model swap, because
     * a new model rebuilds the column model and undoes the zero width.
     */
    private void initDocumentTable() {
        _itemTable.setModel(_itemTableModel);

        // カラムの並び替えはできないようにした。
        JTableHeader jheader = _itemTable.getTableHeader();
        jheader.setReorderingAllowed(false);

        TableColumn col = _itemTable.getColumnModel().getColumn(0);
        col.setMinWidth(0);
        col.setMaxWidth(0);

        // Each selection change forwards the selected view row, or -1 when nothing is selected, to
        // showDocument.
        _itemTable.getSelectionModel().addListSelectionListener(event -> {
            int row = _itemTable.getSelectedRow();
            showDocument(row);;
        });
    }

    private void resetDocumentTable() {
        initDocumentTable();
        _itemTable.revalidate();
        _itemTable.repaint();
    }

    /**
     * Enables copy, edit and delete only for a real selection; for a selected row, it
     * pretty-prints the stored JSON with an indent of 3 and scrolls the text area back to the top.
     */
    private void showDocument(int row) {
        _scanCopyButton.setEnabled(row >= 0);
        _scanEditButton.setEnabled(row >= 0);
        _scanDeleteButton.setEnabled(row >= 0);

        if (row >= 0) {
            // Column 0 is zero-width but still present in the table, so getValueAt(row, 0) returns
            // the raw item JSON.
            String json = (String) _itemTable.getValueAt(row, 0);
            try {
                JSONObject jsonObj = new JSONObject(json);
                _itemJsonArea.setText(jsonObj.toString(3));
                _itemJsonArea.setCaretPosition(0);
            } catch (JSONException e) {
                JOptionPane.showMessageDialog(null, e.getMessage(),
                        getResource(102),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * 保存と閉じる、中止するボタンを配置したPanelを作成する。
     *
     * @return JPanel 保存と閉じる、中止するボタンを配置したパネル
     */
    private JPanel createSouthPanel() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JButton saveButton = makeButton(300, BUTTON_WIDTH);
        JButton cancelButton = makeButton(301, BUTTON_WIDTH);

        // キャンセルイベントの設定
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Closing the window without Save also leaves _result at its initial false.
                _result = false;
                dispose();
            }
        });
        // 保存イベントの設定
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                _result = true;
                dispose();
            }
        });

        buttonPanel.add(Box.createRigidArea(new Dimension(BUTTON_SPACING_X, 0)));
        buttonPanel.add(saveButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(BUTTON_SPACING_X, 0)));
        buttonPanel.add(cancelButton);

        return buttonPanel;
    }

    /**
     * テーブルを作成する
     */
    private void createTable() {
        // Opens the modal NewTableDialog and creates the table only after OK with a non-empty
        // table name and hash key; the range key and its type are passed on as returned, possibly
        // empty. On success, the tree is reloaded and the previously selected table is reselected.
        NewTableDialog dialog = new NewTableDialog(_frame, _resource);
        dialog.setVisible(true);

        // 画面OKボタン選択時のみ処理を実行する
        if (dialog.getResult()) {
            String tableName = dialog.getTableName();
            String hashKey = dialog.getHashKeyName();
            String hashKeyType = dialog.getHashKeyTypeName();
            String rangeKey = dialog.getRangeKeyName();
            String rangeKeyType = dialog.getRangeKeyTypeName();

            if (StringUtil.isEmpty(tableName) || StringUtil.isEmpty(hashKey)) {
                return;
            }

            try {
                _sender.createTable(tableName, hashKey, hashKeyType, rangeKey,
                        rangeKeyType);
                JOptionPane.showMessageDialog(null,
                        getResource(407));
                // Reloading the tree removes every table node, so expandAllRow reselects
                // _selectedTable to restore the view.
                connect();
                expandAllRow();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage(),
                        getResource(103),
                        JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage(),
                        getResource(103),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * テーブル一覧リフレッシュ
     * 
     */
    private void refreshTables() {
        // connect alone leaves the root collapsed and nothing selected; expandAllRow restores
        // both.
        connect();
        expandAllRow();
    }

    /**
     * テーブルを削除する
     * 
     */
    private void deleteTable() {

        // 0 is JOptionPane.YES_OPTION; No, or closing the confirmation, does nothing.
        if (0 == JOptionPane.showConfirmDialog(null,
                getResource(401), "",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
            try {
                // Deletes _selectedTable, which is the table of the node whose popup or TABLE card
                // was used.
                _sender.deleteTable(_selectedTable);
                JOptionPane.showMessageDialog(null,
                        getResource(408));

                // テーブル名、インデックス名ともクリアし、テーブル一覧を表示し直す。
                _selectedTable = null;
                // Both names are cleared before connect, so expandAllRow finds no table to
                // reselect and the getters no longer report the deleted table.
                _selectedIndex = null;
                connect();
                expandAllRow();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage(),
                        getResource(103),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * レコード追加
     * 
     */
    private void addItem() {

        // ドキュメント編集ダイアログの表示
        String newDocumentJson = showTextAreaDialog(
                getResource(309),
                null);

        // A cancelled or empty dialog sends nothing.
        if (StringUtil.isEmpty(newDocumentJson)) {
            return;
        }

        try {
            // Adds the item to _selectedTable, then reloads the current page with the current
            // filters so the result becomes visible.
            _sender.addItem(_selectedTable, newDocumentJson);
            JOptionPane.showMessageDialog(null,
                    getResource(406));

            refreshItemTable();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, e.getMessage(),
                    getResource(105), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns the dialog text on OK and null on cancel; callers treat null and an empty string the
     * same way through StringUtil.isEmpty.
     */
    private String showTextAreaDialog(String title, String data) {
        MultiLineTextDialog dialog = new MultiLineTextDialog(_frame, title,
                true);
        // A null initial text, as passed by addItem, leaves the editor blank.
        dialog.getTextComponent().setText(data);
        dialog.setVisible(true);

        if (dialog.isOK()) {
            // 新たな設定値をセットする
            String text = dialog.getTextComponent().getText();
            return text;
        }
        return null;
    }

    /**
     * TreeComponentのポップアップメニューを作成する
     */
    class TreePopupMenu extends JPopupMenu {
        /**
         * The menu actions call the same handlers as the dialog's buttons and use the same label
         * codes, so the popup and the buttons behave identically.
         */
        private Action createTableAction = new AbstractAction(
                getResource(306)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                createTable();
            }
        };

        private Action refreshTablesAction = new AbstractAction(
                getResource(312)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshTables();
            }
        };

        private Action deleteTableAction = new AbstractAction(
                getResource(307)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteTable();
            }
        };

        private Action addItemAction = new AbstractAction(
                getResource(309)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                addItem();
            }
        };

        /**
         * デフォルトコンストラクタ
         */
        public TreePopupMenu() {
        }

        /**
         * メニュー表示メソッド
         *
         * @param c 属性
         * @param x X座標
         * @param y Y座標
         */
        @Override
        public void show(Component c, int x, int y) {
            // Opens only when the point lies on a path that is already selected; the tree's mouse
            // listener selects the pressed row first, so right-clicking a row normally qualifies.
            JTree tree = (JTree) c;
            TreePath paths[] = tree.getSelectionPaths();

            if (paths == null) {
                return;
            }

            TreePath path = tree.getPathForLocation(x, y);
            if (path == null || !Arrays.asList(paths).contains(path)) {
                return;
            }

            // ノードの種類に応じてメニューを切り替える
            removeAll();
            // Entries are rebuilt for every opening: a table node gets add-item and delete-table,
            // while the root and index nodes get create-table and refresh.
            Object obj = path.getLastPathComponent();
            if (obj instanceof TableNode) {
                add(addItemAction);
                addSeparator();
                add(deleteTableAction);
            } else {
                add(createTableAction);
                add(refreshTablesAction);
            }
            super.show(c, x, y);
        }
    }

    /**
     * ボタン作成用の共通メソッド 細かい幅の調整
     * 
     * @param resourceTag リソースタグ
     * @param width ボタンの幅
     */
    private JButton makeButton(int resourceTag, int width) {
        // The label comes from the resource code; only the preferred width and the fixed height
        // are set.
        JButton button = new JButton(getResource(resourceTag),
                null);
        button.setPreferredSize(new Dimension(width, ITEM_HEIGHT));
        return button;
    }

    /**
     * ボタン配置のためのパネルを作成する
     * 
     * @param first ボタンテキスト
     * @param glue 配置パターン
     * @param rest ボタンテキスト
     * @return Box パネル
     */
    public static Box createBox(Component first, boolean glue,
            Component... rest) {
        // Lays out first, a gap, then each non-null rest component followed by a gap, with
        // optional glue at the end that pushes everything to the left. For example, createBox(a,
        // true, b, c) gives a, gap, b, gap, c, gap, glue; a null in rest adds no component but
        // still adds its gap.
        Box box = Box.createHorizontalBox();
        box.add(first);
        box.add(Box.createRigidArea(new Dimension(BUTTON_SPACING_X, 0)));

        if (rest != null) {
            for (Component component : rest) {
                if (component != null)
                    box.add(component);
                box.add(Box.createRigidArea(new Dimension(BUTTON_SPACING_X, 0)));
            }
        }
        if (glue)
            box.add(Box.createHorizontalGlue());

        return box;
    }

    /**
     * ボタン配置のためのパネルを作成する
     * 
     * @param first ボタンテキスト
     * @param glue 配置パターン
     * @return Box パネル
     */
    public static Box createBox(Component first, boolean glue) {
        // Same as the varargs form with no rest components: first, one gap, and the optional
        // trailing glue.
        Box box = Box.createHorizontalBox();
        box.add(first);
        box.add(Box.createRigidArea(new Dimension(BUTTON_SPACING_X, 0)));
        if (glue)
            box.add(Box.createHorizontalGlue());

        return box;
    }
}
