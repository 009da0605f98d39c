/*
 * Modal Swing dialog that edits a KintoneAdapterData. The user picks a connection and then an app
 * from the list fetched through PluginMethods. Next they pick fields, or a subtable and its
 * fields, and for GET and DELETE_QUERY they also build search conditions, sort, limit and offset
 * into a query text. The data's dialog type decides which panels createMainPanel builds and which
 * column layout the field table uses, so the getColumnNumber methods must agree with the rows that
 * showAppField and showSubtableFieldList add. Most choices are written into _data as they happen,
 * while QueryInfo holds the query parts and rewrites _queryArea whenever sync is on. Delete-mode
 * combos can change _dialogType after construction; replaceMainPanel then rebuilds the middle
 * panel and setDefaultValues reloads it from _data.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.dialog;

import com.cybozu.kintone.database.FieldType;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowlibrary2.component.kintone.connection.KintoneConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.component.kintone.KintoneConstants;
import com.pelvonia.asteria.flowlibrary2.component.kintone.KintoneConstants.DIALOG_TYPE;
import com.pelvonia.asteria.flowlibrary2.component.kintone.adapter.KintoneAdapterData;
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.component.AttrRelationComboBox;
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.component.ComponentCellEditor;
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.component.ComponentCellRenderer;
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.subdialog.KintoneConnectionDialog;
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.subdialog.ResultDialog;
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.subdialog.SearchItemEditDialog;
import com.pelvonia.asteria.flowlibrary2.component.kintone.resource.KintoneResource;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.usutils.swing.DefaultDialog;
import com.pelvonia.asteria.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class KintoneDialog extends DefaultDialog {
	protected static final int CHANGE_TYPE_ADD    = 1;         //!<追加
	protected static final int CHANGE_TYPE_DELETE = 3;         //!<削除

	protected static final int BUTTON_TYPE_NEXT_CANCEL = 1;
	protected static final int BUTTON_TYPE_SAVE_CANCEL = 2;
	protected static final int BUTTON_TYPE_BACK_NEXT_CANCEL = 3;
	protected static final int BUTTON_TYPE_BACK_SAVE_CANCEL = 4;
	/**
	 * Sort-type values stored in _data and QueryInfo. The sort-type combo maps its first entry,
	 * getResource(400), to DESC and any other entry to ASC.
	 */
	private static final String DESC = "desc";
	private static final String ASC = "asc";
	/**
	 * Selector passed to updateQueryString that matches no case, so the call only re-renders the
	 * query text. The column-number getters also return it to mean the current layout has no such
	 * column.
	 */
	private static final int QUERY_DUMY = -1;
	/**
	 * The QUERY_ITEM_* values tell updateQueryString which QueryInfo part to change. They only
	 * need to differ from each other and from QUERY_DUMY.
	 */
	private static final int QUERY_ITEM_SORTKEY = 0;
	private static final int QUERY_ITEM_SORTTYPE = 1;
	private static final int QUERY_ITEM_LIMIT = 2;
	private static final int QUERY_ITEM_OFFSET = 3;
	private static final int QUERY_ITEM_SYNC = 4;
	private static final int QUERY_ITEM_INDENT = 5;
	private static final int QUERY_ITEM_FIELDS = 6;
	private static final int QUERY_ITEM_SEARCH_ITEMS = 7;
	/**
	 * Query parts seeded from _data in the constructor. Its scalar setters write sort, paging and
	 * flags straight back into _data.
	 */
	private QueryInfo _queryInfo = null;
	/**
	 * Direction flags for subTableFieldSelect: BY_KEY copies key-box state onto the select boxes,
	 * BY_FIELD copies the other way.
	 */
	private static final int SUBTABLE_SELECT_TYPE_BY_KEY = 1;
	private static final int SUBTABLE_SELECT_TYPE_BY_FIELD = 0;
	/**
	 * Read by callers through getResult. Save sets it true and Cancel sets it false;
	 * replaceMainPanel also sets it true after a delete-mode change.
	 */
	private boolean _result = false;

	/**
	 * Static, so every dialog instance shares it. The constructor assigns 1000 when the type is
	 * not GET and leaves it unchanged otherwise.
	 */
	private static int _resourcePrefix;

	private JComboBox<String> _connectionComboBox = null;
	/**
	 * Text of the combo entry that opens the new-connection dialog; getConnection maps this entry
	 * to null.
	 */
	private String NEW_CONNECTION = _resource.getMessage(201);
	private JButton	_connectionEditButton = null;

	//!削除モード選択コンボボックス
	private JComboBox<String> _deleteModeComboBox = null;

	/**
	 * The adapter settings being edited. The dialog writes into this same object and getData
	 * returns it.
	 */
	KintoneAdapterData _data = null;
	private ConnectionProvider _connectionProvider = null;
	private JButton	_saveButton = null;
	private JButton	_cancelButton = null;
	private JTextField _connectionUrlField = null;

	// クエリ用テキスト
	private JTextArea _queryArea = new JTextArea();
	/**
	 * Query controls created only by createQueryButtonPanel, with sort and paging only for GET.
	 * They stay null in other layouts, which is why listenStartQueryButtonPane checks each one
	 * before adding a listener.
	 */
	private JComboBox<String> _sortKeyField = null;
	private JComboBox<String> _sortTypeField = null;
	private JTextField _limitField = null;
	private JTextField _offsetField = null;
	private JCheckBox _syncCheckBox = null;
	private JCheckBox _indentCheckBox = null;
	private JButton		_testButton = null;
	//ダイアログアイコン
	private Image _dialogIcon = null;
	//アプリリストパネル
	private JList<String> _applist = null;
	/**
	 * Maps an app name to that app's info map, whose "appId" entry getAppId and setDefaultValues
	 * read. createAppList and refreshAppList reload it.
	 */
	private Map<String, Map<String, String>> _appInfosCache = null;
	//アプリのフィールド情報のキャッシュ
	private List<Map<String, String>> _fieldsCache = null;
	//サブテーブルテーブル
	private JTable _subtableTable = null;
	//アプリのフィールド一覧テーブル
	private JTable _appFieldTable = null;
	/**
	 * Tri-state of the select column, read by CheckBoxHeaderRenderer and changed by the header
	 * click and checkbox listeners. A new instance is made each time createFieldList runs.
	 */
	private TableSelectInfo  _appFieldTableInfo = null;
	//検索アイテムテーブル
	private JTable _searchItemsTable = null;

	/**
	 * Starts from _data's type in the constructor, and the delete-mode combos can change it later.
	 * Nearly every layout, column and filtering decision reads it.
	 */
	private DIALOG_TYPE _dialogType = DIALOG_TYPE.GET;
	/**
	 * True until the constructor finishes. While it is set, replaceMainPanel does nothing, so
	 * combo selections made during setup do not rebuild the panel.
	 */
	private boolean _isInit = true;

	/**
	 * Maps a connection name to its entry, filled from the constructor's entries and from new
	 * connections. When names repeat, the later entry replaces the earlier one in the map.
	 */
	private Map<String, KintoneConnectionEntry> _connectionMap = new HashMap<>();
	private static final KintoneResource _resource = KintoneResource.getInstance();
	/**
	 * Adds _resourcePrefix only to codes above 10000: with a prefix of 1000, code 10400 becomes
	 * 11400 while 400 stays 400. Every call in this class passes a code below 10000.
	 */
	protected static String getResource(int code)
	{
		return  _resource.getMessage(code > 10000 ? _resourcePrefix + code : code);
	}
	/**
	 * Casts the owner passed to the constructor, which must be a Frame; the connection sub-dialogs
	 * are parented on it.
	 */
	public Frame getOwnerFrame()
	{
		return (Frame)getOwner();
	}
	/**
	 * Builds the content pane in a fixed order: top panel at index 0, main panel at index 1 and
	 * buttons at index 2, which replaceMainPanel relies on. createTopPanel must run first because
	 * createMainPanel loads apps through getConnection, which reads the connection combo. At that
	 * point the combo shows its empty first entry, so the first app list is requested for an empty
	 * connection name.
	 */
	public KintoneDialog(Frame owner, KintoneAdapterData data, String connectionName,ConnectionEntry[] entries, ConnectionProvider connectionProvider) throws IOException {
		super(owner, _resource.getMessage(100), true);
		_dialogIcon = owner.getIconImage();
		_data = data;
		_connectionProvider = connectionProvider;
		_result = false;
		_queryInfo = new QueryInfo(_data);
		_dialogType = _data.getDialogType();
		if(KintoneConstants.DIALOG_TYPE.GET != _dialogType){
			_resourcePrefix = 1000;
		}
		JPanel topPanel = createTopPanel(entries);
		_saveButton = makeButton(110);
		_cancelButton = makeButton(111);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(_saveButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		buttonPanel.add(_cancelButton);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 15, 0));
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		getContentPane().add(topPanel);
		getContentPane().add(createMainPanel());
		getContentPane().add(buttonPanel);
		// When the name is one of the combo's entries, setSelectedItem fires the combo's action
		// listener. That listener fills the URL field and calls refreshAppList before the defaults
		// are applied.
		if (!StringUtil.isEmpty(connectionName)) {
			_connectionComboBox.setSelectedItem(connectionName);
		}
		// Runs while _isInit is still true, so delete-mode selections made inside it fire their
		// listeners without rebuilding the main panel.
		setDefaultValues();
		_isInit = false;
		pack();
	}
	/**
	 * Builds the middle panel in two passes over _dialogType. The first pass picks what sits
	 * beside the app list: nothing, a subtable list or the field table. The second pass adds the
	 * right-hand column, the query area and the preferred sizes. It reassigns whichever of
	 * _applist, _subtableTable, _appFieldTable and _searchItemsTable it creates, which is how
	 * replaceMainPanel switches layouts.
	 */
	private JPanel createMainPanel() throws IOException {
		JScrollPane appListPanel = createAppList();
		appListPanel.setPreferredSize(new Dimension(200, 300));
		Border defaultBorder = appListPanel.getBorder();
		appListPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3),
				defaultBorder));
		JPanel rightPanel = new JPanel(new BorderLayout());
		rightPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		JPanel mainPanel = new JPanel(new BorderLayout());
		JScrollPane subtableListPanel;
		switch (_dialogType) {
		case DELETE_ALL:
			mainPanel.add(appListPanel, BorderLayout.CENTER);
			break;
		case SUBTABLE_GET:
		case SUBTABLE_PUT:
		case SUBTABLE_DELETE_KEY:
		case SUBTABLE_DELETE_ALL:
			subtableListPanel = createSubtableList();
			subtableListPanel.setPreferredSize(new Dimension(200, 300));
			subtableListPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3),
					subtableListPanel.getBorder()));
			mainPanel.add(appListPanel, BorderLayout.WEST);
			mainPanel.add(subtableListPanel, BorderLayout.CENTER);
			break;
		default:
			// Of the types that reach this branch, only PUT asks for the key column; the others
			// use the three-column layout.
			JScrollPane fieldListPanel = createFieldList(DIALOG_TYPE.PUT == _dialogType);
			fieldListPanel.setPreferredSize(new Dimension(400, 300));
			mainPanel.add(appListPanel, BorderLayout.WEST);
			mainPanel.add(fieldListPanel, BorderLayout.CENTER);
			break;
		}
		switch (_dialogType) {
		case SUBTABLE_GET:
		case SUBTABLE_PUT:
		case SUBTABLE_DELETE_KEY:
			// Subtable modes put their field table on the right. SUBTABLE_DELETE_ALL falls to the
			// default branch and gets no field table, which matches the subtable click handler
			// skipping showSubtableFieldList for it.
			JScrollPane subtableFieldListPanel = createFieldList(_dialogType == DIALOG_TYPE.SUBTABLE_PUT);
			subtableFieldListPanel.setPreferredSize(new Dimension(400, 300));
			rightPanel.add(subtableFieldListPanel, BorderLayout.CENTER);
			mainPanel.add(rightPanel, BorderLayout.EAST);
			mainPanel.setPreferredSize(new Dimension(900, 600));
			setPreferredSize(new Dimension(900, 600));
			break;
		case GET:
		case DELETE_QUERY:
			// GET and DELETE_QUERY add the search-item tab on the right, with the query text and
			// its controls below.
			JPanel searchItemsPanel = createSearchItems();
			searchItemsPanel.setPreferredSize(new Dimension(300, 300));
			rightPanel.add(searchItemsPanel, BorderLayout.CENTER);
			mainPanel.add(rightPanel, BorderLayout.EAST);
			mainPanel.setPreferredSize(new Dimension(900, 600));
			JPanel southPanel = new JPanel(new BorderLayout());
			southPanel.setBorder(BorderFactory.createEmptyBorder(10, 3, 0, 3));
			JPanel queryPanel = createQueryPanel();
			JPanel queryButtonPanel = createQueryButtonPanel();
			southPanel.add(queryButtonPanel, BorderLayout.CENTER);
			southPanel.add(queryPanel, BorderLayout.WEST);
			mainPanel.add(southPanel, BorderLayout.SOUTH);
			setPreferredSize(new Dimension(900, 800));
			break;
		default:
			mainPanel.setPreferredSize(new Dimension(700, 600));
			setPreferredSize(new Dimension(700, 600));
			break;
		}
		return mainPanel;
	}

	/**
	 * Registers a just-created entry and selects it. Selecting it fires the combo listener, which
	 * looks the entry up in _connectionMap, so the map must be filled before setSelectedItem.
	 */
	private void setNewConnection(KintoneConnectionEntry entry)
	{
		if (entry != null) {
			_connectionMap.put(entry.getName(), entry);
			_connectionComboBox.addItem(entry.getName());
			_connectionComboBox.setSelectedItem(entry.getName());
			_connectionUrlField.setText(entry.getUrl());
		}
	}

	/**
	 * Builds the connection row, the read-only URL row and, for delete types, a delete-mode row.
	 * The combo starts with an empty entry and the new-connection entry ahead of the named
	 * connections. The listener is attached only after these items are added, so filling the combo
	 * fires nothing.
	 */
	private JPanel createTopPanel(ConnectionEntry[] entries) {
		_connectionEditButton = makeButton(114);
		_connectionComboBox = new JComboBox<>();
		_connectionComboBox.setAlignmentX(JComboBox.LEFT_ALIGNMENT);
		_connectionComboBox.setPreferredSize(new Dimension(200, 18));
		_connectionComboBox.setMaximumSize(new Dimension(200, 18));
		_connectionComboBox.addItem("");
		_connectionComboBox.addItem(NEW_CONNECTION);
		if (entries != null) {
			for (ConnectionEntry entry : entries) {
				_connectionComboBox.addItem(entry.getName());
				_connectionMap.put(entry.getName(), (KintoneConnectionEntry)entry);
			}
		}
		// Any selection first disables the edit button, and it is enabled again only once an entry
		// is resolved. The app list is then reloaded to match the selection, resolved or not. The
		// one exception is a new-connection dialog closed without information, which returns
		// before any reload.
		_connectionComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				_connectionEditButton.setEnabled(false);
				KintoneConnectionEntry entry = null;
				String selectedConnection = (String) _connectionComboBox.getSelectedItem();
				//新規接続先設定の場合
				if (selectedConnection.equals(NEW_CONNECTION)) {
					KintoneConnectionDialog connectionDialog = new KintoneConnectionDialog(getOwnerFrame(), _resource);
					connectionDialog.show();
					// Closing the sub-dialog without entering a connection returns here, with the
					// new-connection entry still selected and the app list unchanged.
					if(!connectionDialog.hasNewConnectionEntryInfo()){
						return;
					}
					try {
						entry = connectionDialog.createNewConnectionEntry(_connectionProvider);
						setNewConnection(entry);
					} catch (IOException e) {
						MessageDialog.showError(_resource.getMessage(3003));
						e.printStackTrace();
						return;
					}
				} else {
					// An unknown name, such as the empty first entry, yields null, which clears
					// the URL field below.
					entry = _connectionMap.get(selectedConnection);
				}
				if (entry != null) {
					_connectionUrlField.setText(entry.getUrl());
					try {
						refreshAppList();
					} catch (IOException e1) {
						MessageDialog.showError(_resource.getMessage(3000));
						e1.printStackTrace();
					}
					_connectionEditButton.setEnabled(true);
				} else {
					_connectionUrlField.setText("");
					try {
						refreshAppList();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
		topPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 3));
		JLabel _connectionNameLabel = new JLabel(_resource.getMessage(202));
		JLabel _connectionUrlLabel = new JLabel(_resource.getMessage(203));
		_connectionUrlField = new JTextField();
		_connectionUrlField.setEditable(false);
		_connectionNameLabel.setPreferredSize(new Dimension(80, 18));
		_connectionUrlLabel.setPreferredSize(new Dimension(80, 18));
		_connectionNameLabel.setMaximumSize(new Dimension(80, 18));
		_connectionUrlLabel.setMaximumSize(new Dimension(80, 18));
		_connectionUrlField.setPreferredSize(new Dimension(500, 18));
		_connectionUrlField.setMaximumSize(new Dimension(500, 18));
		Component[] connectionComponents = { _connectionComboBox, _connectionEditButton };
		topPanel.add(DialogUtil.createBoxs(_connectionNameLabel, connectionComponents, true));
		topPanel.add(DialogUtil.createBox(_connectionUrlLabel, _connectionUrlField, true));
		// Plain delete types get three modes and subtable delete types get two. Both combos are
		// stored in _deleteModeComboBox, which their listeners read.
		switch(_dialogType){
		case DELETE_ALL:
		case DELETE_QUERY:
		case DELETE_KEY:
			_deleteModeComboBox = createDeleteModeComboBox();
			setupDeleteModePanel(topPanel);
			break;
		case SUBTABLE_DELETE_KEY:
		case SUBTABLE_DELETE_ALL:
			_deleteModeComboBox = createSubtableDeleteModeComboBox();
			setupDeleteModePanel(topPanel);
			break;
		default:
			break;
		}
		return topPanel;
	}

	/**
	 * The three modes map to a type and a delete-mode string: message 461 to DELETE_ALL and "all",
	 * 462 to DELETE_KEY and "key", and any other entry to DELETE_QUERY and "query". Each change
	 * rebuilds the main panel because these types need different layouts.
	 */
	private JComboBox<String> createDeleteModeComboBox() {
		JComboBox<String> comboBox = new JComboBox<>();
		comboBox.setAlignmentX(JComboBox.LEFT_ALIGNMENT);
		comboBox.setPreferredSize(new Dimension(100, 18));
		comboBox.setMaximumSize(new Dimension(100, 18));
		comboBox.addItem(_resource.getMessage(461));
		comboBox.addItem(_resource.getMessage(462));
		comboBox.addItem(_resource.getMessage(463));
		comboBox.addActionListener(new ActionListener( ) {
			@Override
			public void actionPerformed(ActionEvent event) {
				String selectedItem = (String)_deleteModeComboBox.getSelectedItem();
				if(_resource.getMessage(461).equals(selectedItem)){
					_dialogType = DIALOG_TYPE.DELETE_ALL;
					_data.setDeleteMode("all");
				}else if(_resource.getMessage(462).equals(selectedItem)){
					_dialogType = DIALOG_TYPE.DELETE_KEY;
					_data.setDeleteMode("key");
				}else{
					_dialogType = DIALOG_TYPE.DELETE_QUERY;
					_data.setDeleteMode("query");
				}
				replaceMainPanel();
			}
		});
		return comboBox;
	}

	/**
	 * Two-mode variant for subtables: 461 gives SUBTABLE_DELETE_ALL with "all", and 462 gives
	 * SUBTABLE_DELETE_KEY with "key". A selection matching neither leaves the type alone but still
	 * rebuilds.
	 */
	private JComboBox<String> createSubtableDeleteModeComboBox() {
		JComboBox<String> comboBox = new JComboBox<>();
		comboBox.setAlignmentX(JComboBox.LEFT_ALIGNMENT);
		comboBox.setPreferredSize(new Dimension(100, 18));
		comboBox.setMaximumSize(new Dimension(100, 18));
		comboBox.addItem(_resource.getMessage(461));
		comboBox.addItem(_resource.getMessage(462));
		comboBox.addActionListener(new ActionListener( ) {
			@Override
			public void actionPerformed(ActionEvent event) {
				String selectedItem = (String)_deleteModeComboBox.getSelectedItem();
				if(_resource.getMessage(461).equals(selectedItem)){
					_dialogType = DIALOG_TYPE.SUBTABLE_DELETE_ALL;
					_data.setDeleteMode("all");
				}else if(_resource.getMessage(462).equals(selectedItem)){
					_dialogType = DIALOG_TYPE.SUBTABLE_DELETE_KEY;
					_data.setDeleteMode("key");
				}
				replaceMainPanel();
			}
		});
		return comboBox;
	}
	/**
	 * Swaps the middle component of the content pane for a freshly built one, then reloads its
	 * values from _data and repacks. It is skipped during construction, and when it runs it also
	 * sets _result to true.
	 */
	private void replaceMainPanel(){
		if(!_isInit){
			_result = true;
			try{
				this.invalidate();
				JPanel mainPanel = createMainPanel();
				// The old panel is removed first and the new one inserted at the same index, so it
				// takes the old slot and the button panel stays last.
				getContentPane().remove(1);
				getContentPane().add(mainPanel, 1);
				// The new tables start empty, so the selected app, fields, keys and query controls
				// must be reapplied from _data.
				setDefaultValues();
				pack();
				this.validate();
			}catch(IOException e){
				MessageDialog.showError(_resource.getMessage(3000));
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds the label and the current _deleteModeComboBox as one row, so the combo must be created
	 * before this call.
	 */
	private void setupDeleteModePanel(JPanel topPanel) {
		JLabel deleteModeLabel = new JLabel(_resource.getMessage(460));
		deleteModeLabel.setPreferredSize(new Dimension(80, 18));
		deleteModeLabel.setMaximumSize(new Dimension(80, 18));
		topPanel.add(DialogUtil.createBox(deleteModeLabel, _deleteModeComboBox, true));
	}
	/**
	 * Wraps the shared _queryArea in a scroll pane. Any key release in the text turns sync off and
	 * unticks the box, so the typed query is kept instead of being regenerated from QueryInfo.
	 * setSelected fires no action event, hence the explicit updateQueryString call.
	 */
	private JPanel createQueryPanel() {
		JPanel queryPanel = new JPanel(new BorderLayout());
		queryPanel.setPreferredSize(new Dimension(500, 200));
		_queryArea.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				updateQueryString(QUERY_ITEM_SYNC, false);
				_syncCheckBox.setSelected(false);
			}
		});
		JScrollPane scrollPanel = new JScrollPane(_queryArea);
		queryPanel.add(scrollPanel, BorderLayout.CENTER);
		return queryPanel;
	}

	/**
	 * Sort key, sort type, limit and offset rows exist only for GET. The sync, indent and test
	 * controls are built on every call, and only GET and DELETE_QUERY make this call. Sort-type
	 * entries are added in the order that listenStartQueryButtonPane maps to DESC and then ASC.
	 */
	private JPanel createQueryButtonPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
		if (_dialogType == DIALOG_TYPE.GET) {
			_sortKeyField = new JComboBox<>();
			_sortTypeField = new JComboBox<>();
			_sortTypeField.addItem(getResource(400));//降順
			_sortTypeField.addItem(getResource(401));//昇順
			_limitField = new JTextField();
			_offsetField = new JTextField();
			_sortKeyField.setPreferredSize(new Dimension(150, 18));
			_sortTypeField.setPreferredSize(new Dimension(70, 18));
			_limitField.setPreferredSize(new Dimension(100, 18));
			_offsetField.setPreferredSize(new Dimension(100, 18));
			_sortKeyField.setMaximumSize(new Dimension(150, 18));
			_sortTypeField.setMaximumSize(new Dimension(70, 18));
			_limitField.setMaximumSize(new Dimension(100, 18));
			_offsetField.setMaximumSize(new Dimension(100, 18));
			JLabel label1 = new JLabel(getResource(404));//並び順：
			JLabel label2 = new JLabel(getResource(405));//出力数：
			JLabel label3 = new JLabel(getResource(406));//開始位置：
			label1.setPreferredSize(new Dimension(60, 18));
			label2.setPreferredSize(new Dimension(60, 18));
			label3.setPreferredSize(new Dimension(60, 18));
			buttonPanel.add(DialogUtil.createBox(label1,
					DialogUtil.createBox(_sortKeyField, _sortTypeField, true), true));
			buttonPanel.add(DialogUtil.createBox(label2, _limitField, true));
			buttonPanel.add(DialogUtil.createBox(label3, _offsetField, true));
		}
		_syncCheckBox = new JCheckBox(getResource(402));
		_indentCheckBox = new JCheckBox(getResource(403));
		_testButton = makeButton(120);
		_syncCheckBox.setMaximumSize(new Dimension(100, 18));
		_indentCheckBox.setMaximumSize(new Dimension(100, 18));
		JLabel label4 = new JLabel("");
		JLabel label5 = new JLabel("");
		final JLabel labelEmpty = new JLabel("");
		label4.setPreferredSize(new Dimension(60, 18));
		label5.setPreferredSize(new Dimension(60, 18));
		labelEmpty.setPreferredSize(new Dimension(60, 18));
		buttonPanel.add(DialogUtil.createBox(label4, _syncCheckBox, true));
		buttonPanel.add(DialogUtil.createBox(label5, _indentCheckBox, true));
		buttonPanel.add(new JLabel(" "));
		buttonPanel.add(DialogUtil.createBox(labelEmpty, _testButton, true));

		return buttonPanel;
	}

	/**
	 * Attaches listeners that feed each control into updateQueryString. setDefaultValues calls
	 * this after loading the search rows, so those rows do not trigger the table listener. It
	 * calls it before restoring the combos, so those restores do pass through the listeners into
	 * _data.
	 */
	private void listenStartQueryButtonPane() {
		if (_sortKeyField != null) {
			_sortKeyField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					JComboBox<String> cb = (JComboBox<String>) e.getSource();
					String fieldName = (String) cb.getSelectedItem();
					updateQueryString(QUERY_ITEM_SORTKEY, fieldName);
				}
			});
		}
		if (_sortTypeField != null) {
			_sortTypeField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					JComboBox<String> cb = (JComboBox<String>) e.getSource();
					String fieldName = (String) cb.getSelectedItem();
					// Compares against the displayed text of the first entry; any other entry
					// means ASC.
					if (fieldName.equals(getResource(400))) {
						updateQueryString(QUERY_ITEM_SORTTYPE, DESC);
					} else {
						updateQueryString(QUERY_ITEM_SORTTYPE, ASC);
					}
				}
			});
		}
		if (_limitField != null) {
			// Runs after each key release with the whole current text, so limit and offset are
			// stored as typed strings. setText does not trigger these listeners.
			_limitField.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					JTextField limitField = (JTextField) e.getSource();
					String value = limitField.getText();
					updateQueryString(QUERY_ITEM_LIMIT, value);
				}
			});
		}
		if (_offsetField != null) {
			_offsetField.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					JTextField offsetField = (JTextField) e.getSource();
					String value = offsetField.getText();
					updateQueryString(QUERY_ITEM_OFFSET, value);
				}
			});
		}

		if (_syncCheckBox != null) {
			// Ticking sync regenerates the query text from QueryInfo, which discards manual edits;
			// unticking keeps the current text.
			_syncCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					JCheckBox cb = (JCheckBox) e.getSource();
					updateQueryString(QUERY_ITEM_SYNC, cb.isSelected());
				}
			});
		}
		if (_indentCheckBox != null) {
			_indentCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					JCheckBox cb = (JCheckBox) e.getSource();
					updateQueryString(QUERY_ITEM_INDENT, cb.isSelected());
				}
			});
		}
		// Any insert, update or delete in the search-item model, including the swaps done by
		// upTableRow and downTableRow, rebuilds the condition list.
		if (_searchItemsTable != null) {
			_searchItemsTable.getModel().addTableModelListener(new TableModelListener() {
				@Override
				public void tableChanged(TableModelEvent e) {
					updateQuerySearchItemsString();
				}
			});
		}

	}

	/**
	 * Turns search rows into query fragments: the first row contributes its value alone and later
	 * rows put their relation first. For example, rows ("x", "a = 1") and ("and", "b = 2") give "a
	 * = 1" and " and b = 2". The first row's relation is not used.
	 */
	private void updateQuerySearchItemsString() {
		List<String> data = new ArrayList<>();
		DefaultTableModel model = (DefaultTableModel) _searchItemsTable.getModel();
		int rowCount = model.getRowCount();
		String relation;
		String value;
		for (int r = 0; r < rowCount; r++) {
			relation = (String) model.getValueAt(r, 0);
			value = (String) model.getValueAt(r, 1);
			if (r == 0) {
				data.add(value);
			}else{
				data.add(" " + relation + " " + value);
			}
		}
		updateQueryString(QUERY_ITEM_SEARCH_ITEMS, data);
	}
	/**
	 * Holds the query parts and renders them. getQuery produces what the text area shows.
	 * getQueryWithNotFields and getOptionString serve getQueryString and getQueryStringWithOption
	 * without the field list.
	 */
	class QueryInfo {
		private KintoneAdapterData _data;
		private List<String> _fields = null;
		private List<String> _searchItems = null;
		private String _key = "";
		private String _sortType = "";
		private String _limit = "";
		private String _offset = "";
		private boolean _doSync = true;
		private boolean _doIndent = true;

		/**
		 * Seeds sort, paging and the two flags from data. The field and search-item lists start
		 * null and are filled through updateQueryString.
		 */
		public QueryInfo(KintoneAdapterData data) {
			_data = data;
			_key = _data.getSortKey();
			_sortType = _data.getSortType();
			_limit = _data.getLimit();
			_offset = _data.getOffset();
			_doSync = _data.doSync();
			_doIndent = _data.doIndent();
		}

		/**
		 * Stores the list reference as given; null means getQuery adds no field suffix.
		 */
		public void setFields(List<String> fields) {
			_fields = fields;
		}

		public void setSearchItems(List<String> searchItems) {
			_searchItems = searchItems;
		}

		/**
		 * This setter and the other scalar setters write through to _data, so sort and paging
		 * edits persist without a separate save step.
		 */
		public void setSortKey(String key) {
			_key = key;
			_data.setSortKey(key);
		}

		public void setSortType(String type) {
			_sortType = type;
			_data.setSortType(type);
		}

		public void setLimit(String limit) {
			_limit = limit;
			_data.setLimit(limit);
		}

		public void setOffset(String offset) {
			_offset = offset;
			_data.setOffset(offset);
		}

		public void setSync(boolean sync) {
			_doSync = sync;
			_data.setDoSync(sync);
		}

		public void setIndent(boolean indent) {
			_doIndent = indent;
			_data.setDoIndent(indent);
		}

		/**
		 * Joins search items, then options, then one "&fieldsN=name" per selected field, numbered
		 * from 0. Without indent, items "a = 1" and " and b = 2", key "x", type "desc", limit "10"
		 * and fields f1, f2 give "a = 1 and b = 2 order by x desc limit 10&fields0=f1&fields1=f2".
		 * With indent, each option and field starts on a new CRLF line. While sync is off it
		 * returns an empty string.
		 */
		public String getQuery() {
			if (!_doSync) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			sb.append(getQueryWithNotFields(_doIndent));
			sb.append(getOptionString(_doIndent));
			if (_fields != null) {
				int count = 0;
				for (String field : _fields) {
					if (_doIndent) {
						sb.append("\r\n");
					}
					sb.append("&fields" + count++ + "=" + field);
				}
			}
			return sb.toString();
		}

		/**
		 * Concatenates the fragments and, when indent is requested, puts a CRLF between them but
		 * not before the first.
		 */
		public String getQueryWithNotFields(boolean indent) {
			StringBuilder sb = new StringBuilder();
			if (_searchItems != null) {
				boolean withRN = false;
				for (String item : _searchItems) {
					if(withRN && indent){
						sb.append("\r\n");
					}
					sb.append(item);
					withRN = true;
				}
			}
			return sb.toString();
		}

		/**
		 * Each clause is added only when its value is non-empty per StringUtil.isEmpty. The sort
		 * type is appended after the key without a check of its own.
		 */
		public String getOptionString(boolean doIndent) {
			StringBuilder sb = new StringBuilder(128);
			if (!StringUtil.isEmpty(_key)) {
				if (doIndent) {
					sb.append("\r\n");
				}
				sb.append(" order by ").append(_key).append(" ").append(_sortType);
			}
			if (!StringUtil.isEmpty(_limit)) {
				if (doIndent) {
					sb.append("\r\n");
				}
				sb.append(" limit ").append(_limit);
			}
			if (!StringUtil.isEmpty(_offset)) {
				if (doIndent) {
					sb.append("\r\n");
				}
				sb.append(" offset ").append(_offset);
			}
			return sb.toString();
		}
	}

	/**
	 * Single entry point for query edits. It applies value to the part named by type, casting it
	 * to String, Boolean or List as that part needs. It then rewrites _queryArea only while sync
	 * is on, so passing QUERY_DUMY changes nothing and just re-renders.
	 */
	private void updateQueryString(int type, Object value) {
		switch (type) {
		case QUERY_ITEM_SORTKEY:
			_queryInfo.setSortKey((String) value);
			break;
		case QUERY_ITEM_SORTTYPE:
			_queryInfo.setSortType((String) value);
			break;
		case QUERY_ITEM_LIMIT:
			_queryInfo.setLimit((String) value);
			break;
		case QUERY_ITEM_OFFSET:
			_queryInfo.setOffset((String) value);
			break;
		case QUERY_ITEM_SYNC:
			_queryInfo.setSync((Boolean) value);
			break;
		case QUERY_ITEM_INDENT:
			_queryInfo.setIndent((Boolean) value);
			break;
		case QUERY_ITEM_FIELDS:
			if (value == null) {
				_queryInfo.setFields(null);
			} else {
				_queryInfo.setFields((List<String>) value);
			}
			break;
		case QUERY_ITEM_SEARCH_ITEMS:
			if (value == null) {
				_queryInfo.setSearchItems(null);
			} else {
				_queryInfo.setSearchItems((List<String>) value);
			}
			break;
		default:
			break;
		}
		// With sync off the text area is left alone, so manual edits survive later control
		// changes.
		if (_queryInfo._doSync) {
			String query = _queryInfo.getQuery();
			_queryArea.setText(query);
			_queryArea.repaint(); // 再描画
		}
	}

	/**
	 *クエリストリング作成用
	 *  選択されているダイアログに開いているテーブルの選択チェックボックス列番号取得。
	 */
	private int getColumnNumberOfSelectCheckBox (){
		// Returns the select-checkbox column, or QUERY_DUMY when the layout has none. Code that
		// casts the cell at this column to JCheckBox must run only in layouts that have it.
		switch(_dialogType){
		case DELETE_ALL:
		case SUBTABLE_DELETE_ALL:
		case DELETE_QUERY:
			return QUERY_DUMY;
		default:
			return 0;
		}
	}
	/**
	 *クエリストリング作成用
	 *  選択されているダイアログに開いているテーブルの
	 *  
	 *  フィールド名
	 * @return　列番号
	 */
	private int getColumnNumberOfFieldName(){
		// For DELETE_QUERY this is a view index: the empty first model column is removed from the
		// view, so the name shows at 0 although it sits at model column 1. Other layouts keep the
		// name at column 1.
		switch(_dialogType){
		case DELETE_ALL:
		case SUBTABLE_DELETE_ALL:
			return QUERY_DUMY;
		case DELETE_QUERY:
			return 0;
		default:
			return 1;
		}
	}
	/**
	 *クエリストリング作成用
	 *  選択されているダイアログに開いているテーブルのフィールドタイプ取得。
	 *  
	 * @return　列番号
	 */
	private int getColumnNumberOfFieldType(){
		// Matches getFieldListColumnNames, where type is the last column. That makes it column 3
		// when a key column is present (PUT, SUBTABLE_PUT) and 2 otherwise. For DELETE_QUERY it is
		// view index 1.
		switch(_dialogType){
		case DELETE_ALL:
		case SUBTABLE_DELETE_ALL:
			return QUERY_DUMY;
		case SUBTABLE_PUT:
		case PUT:
			return 3;
		case DELETE_QUERY:
			return 1;
		default:
			return 2;
		}
	}
	/**
	 *クエリストリング作成用
	 *  選択されているダイアログに開いているテーブルのキーフィールド選択チェックボックス列番号取得。
	 *  
	 * @return　列番号
	 */
	private int getColumnNumberFieldKeyCheckBox(){
		// The key checkbox column exists only in the PUT and SUBTABLE_PUT layouts, between name
		// and type.
		switch(_dialogType){
		case SUBTABLE_PUT:
		case PUT:
			return 2;
		default:
			return QUERY_DUMY;
		}
	}
	/**
	 * 　キーフィールド選択にともなうサブテーブルのフィールドの連動
	 * サブテーブルのフィールドの選択を行う。
	 */
	private void subtableFieldSelectByKeySelect(){
		subTableFieldSelect(SUBTABLE_SELECT_TYPE_BY_KEY);
	}
	/**
	 * サブテーブルフィールド選択にともなうキーフィールドの連動
	 * サブテーブルのフィールドのキーフィールドの選択を行う。
	 */
	private void keySelectBySubtableFieldSekect(){
		subTableFieldSelect(SUBTABLE_SELECT_TYPE_BY_FIELD);
	}

	/**
	 *　テーブルチェックボックスの選択情報の更新
	 */
	private void subTableFieldSelect(int type){
		// Acts only for PUT. Rows whose type starts with the subtable type name and a dot, other
		// than subtable file rows, copy one box onto the other in the given direction. Other rows
		// only propagate one way: ticking a key ticks its field, and unticking a field unticks its
		// key. With BY_FIELD, a normal row whose field box is ticked keeps its key box as it was.
		if(_dialogType == DIALOG_TYPE.PUT){
			TableModel model = _appFieldTable.getModel();
			for (int row = 0; row < model.getRowCount(); row++) {
				JCheckBox cb = (JCheckBox) model.getValueAt(row, getColumnNumberOfSelectCheckBox());
				JCheckBox keyCb = (JCheckBox) model.getValueAt(row, getColumnNumberFieldKeyCheckBox());
				String kintoneType = (String)model.getValueAt(row, getColumnNumberOfFieldType());
				if(kintoneType.startsWith(FieldType.SUBTABLE.toString() + ".")
						&& !kintoneType.startsWith(FieldType.SUBTABLE.toString() + "." + FieldType.FILE.toString())){
					if(type == SUBTABLE_SELECT_TYPE_BY_KEY){
						cb.setSelected(keyCb.isSelected());//キーが選択されたら、そのフィールドのチェックをオンに
					} else {
						keyCb.setSelected(cb.isSelected());//チェックがオフになった場合、キーチェックをオフに
					}
				} else  if(type == SUBTABLE_SELECT_TYPE_BY_KEY && keyCb.isSelected()){
					cb.setSelected(true);//キーが選択されたら、そのフィールドのチェックをオンに
				} else if (type == SUBTABLE_SELECT_TYPE_BY_FIELD && !cb.isSelected()){
					keyCb.setSelected(false);//チェックがオフになった場合、キーチェックをオフに
				}
			}
		}
	}

	/*
	 * 選択されているフィールド情報更新
	 */
	private void updateFields() {
		// クエリ用のフィールド情報も収集
		List<String> newFieldList = new ArrayList<>();
		// The first pass gathers the names of ticked rows, in table order, for the query's field
		// list.
		TableModel model = _appFieldTable.getModel();
		for (int row = 0; row < model.getRowCount(); row++) {
			JCheckBox cb = (JCheckBox) model.getValueAt(row, getColumnNumberOfSelectCheckBox());
			if (cb.isSelected()) {
				newFieldList.add((String) model.getValueAt(row, getColumnNumberOfFieldName()));
			}
		}

		//フィールド定義生成
		FieldDefinition updateFieldDefinition = new FieldDefinition();
		// The second pass rebuilds the stream definition from scratch, so fields unticked since
		// the last call drop out.
		for (int row = 0; row < model.getRowCount(); row++) {
			JCheckBox cb = (JCheckBox) model.getValueAt(row, getColumnNumberOfSelectCheckBox());
			if (cb.isSelected()) {
				String name = (String) model.getValueAt(row, getColumnNumberOfFieldName());
				String kintoneType = (String) model.getValueAt(row, getColumnNumberOfFieldType());
				// A type made of the subtable type name, a dot and an inner type keeps only the
				// inner type, for example NUMBER. DialogUtil and the stream FieldType then convert
				// it.
				if(kintoneType.startsWith(FieldType.SUBTABLE.toString() + ".")){
					kintoneType = kintoneType.substring(FieldType.SUBTABLE.toString().length() + 1);
				}
				updateFieldDefinition.add(updateFieldDefinition.createField(name,
						com.pelvonia.asteria.flowlibrary2.stream.FieldType.strToType(getTypeName(kintoneType))));
			}
		}

		// Replaces the stream definition on _data immediately rather than on Save.
		_data.setStreamDefinition(updateFieldDefinition);
		//プロパティ更新。
		switch (_dialogType) {
		// These types rebuild the field inputs from the ticked rows. Type is stored as the table
		// shows it, without the subtable prefix cut done above. Key comes from the key box in the
		// PUT layouts and is true otherwise.
		case SUBTABLE_PUT://フィールドプロパティ情報更新
		case SUBTABLE_DELETE_KEY:
		case DELETE_KEY:
		case PUT:
			CategoryProperty cp = _data.getFieldInputs();
			cp.clearItems();
			String kintoneType;
			for (int row = 0; row < model.getRowCount(); row++) {
				JCheckBox cb = (JCheckBox) model.getValueAt(row, getColumnNumberOfSelectCheckBox());
				if (cb.isSelected()) {
					String name  = (String) model.getValueAt(row, getColumnNumberOfFieldName());
					kintoneType = (String) model.getValueAt(row, getColumnNumberOfFieldType());
					boolean isSelected = true;
					if(_dialogType == DIALOG_TYPE.PUT||_dialogType == DIALOG_TYPE.SUBTABLE_PUT){
						JCheckBox keyCb = (JCheckBox) model.getValueAt(row, getColumnNumberFieldKeyCheckBox());
						isSelected = keyCb.isSelected();
					}
					CategoryItem item = new CategoryItem(cp);
					item.setValue("Name", name);
					item.setValue("Type", kintoneType);
					item.setValue("Key", isSelected);
					cp.addItem(item);
				}

			}
			// Stores the same property instance after clearing and refilling it, then the query's
			// field list is refreshed below.
			_data.setFieldInputs(cp);
			break;
		}

		// クエリを更新

		updateQueryString(QUERY_ITEM_FIELDS, newFieldList);
	}

	/**
	 * フィールドタイプからタイプ名を取得
	 * @param kintoneType フィールドタイプ
	 * @return タイプ名
	 */
	private String getTypeName(String kintoneType){
		// Leaves the mapping from field type to stream type name to DialogUtil.
		return DialogUtil.getValueObjectFromKintoneFieldType(kintoneType);
	}

	/**
	 * Drops the field list from the query; showAppField calls it after replacing the table rows.
	 */
	private void clearAllFields() {
		updateQueryString(QUERY_ITEM_FIELDS, null);
	}

	/**
	 * Builds the search-item table. Its model has four columns (relation, value, field and edit
	 * type), but the last two are removed from the view. They stay reachable through model indexes
	 * 2 and 3, which upTableRow, editTableRow and getData use. Only the relation column can be
	 * edited in place.
	 */
	private JPanel createSearchItems() {
		JPanel searchPanel = new JPanel(new BorderLayout());
		JTabbedPane tab = new JTabbedPane();
		tab.setTabPlacement(JTabbedPane.BOTTOM);
		String[] columnNames = { getResource(410), getResource(411), "フィールド", "編集タイプ" };
		DefaultTableModel searchItemsTableModel = new DefaultTableModel(columnNames, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				if(column == 0){
					return true;
				}
				return false;
			}
		};
		// Column 0 uses SearchItemsCellEditor; other columns fall back to the default editor, but
		// the model keeps them read-only.
		_searchItemsTable = new JTable(searchItemsTableModel) {
			//関係列のみ専用のエディタで編集する
            private TableCellEditor genericEditor = new SearchItemsCellEditor((DefaultTableModel) getModel());

            @Override
            public TableCellEditor getCellEditor(int row, int col) {
            	TableCellEditor editor;
            	if(col == 0){
               		editor = genericEditor;
            	} else {
                	editor  = super.getCellEditor(row, col);
            	}
                return editor;
            }
		};

		// removeColumn affects only the column model; the data stays in the table model.
		_searchItemsTable.removeColumn(_searchItemsTable.getColumn("フィールド"));
		_searchItemsTable.removeColumn(_searchItemsTable.getColumn("編集タイプ"));
		DefaultTableColumnModel columnModel = (DefaultTableColumnModel) _searchItemsTable.getColumnModel();
		columnModel.getColumn(0).setMaxWidth(50);
		_searchItemsTable.getTableHeader().setReorderingAllowed(false);
		_searchItemsTable.setComponentPopupMenu(new AttributeTablePopupMenu(_searchItemsTable));
		// A double-click opens the edit dialog for the selected row. A single click makes the row
		// under the pointer the only selection, so the popup menu acts on it.
		_searchItemsTable.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = _searchItemsTable.rowAtPoint(e.getPoint());
				if(e.getClickCount() == 2){
					editTableRow(_searchItemsTable);
				}else{
					_searchItemsTable.clearSelection();
					_searchItemsTable.addRowSelectionInterval(row, row);
				}
			}

			@Override
			public void mouseEntered(MouseEvent event) {
			}

			@Override
			public void mouseExited(MouseEvent event) {
			}

			@Override
			public void mousePressed(MouseEvent event) {
			}

			@Override
			public void mouseReleased(MouseEvent event) {
			}
		});
		JScrollPane pane = new JScrollPane(_searchItemsTable);
		tab.add(getResource(412), pane);
		searchPanel.add(tab);
		return searchPanel;
	}

	/**
	 * Editor for the relation column. Each edit creates a new AttrRelationComboBox seeded with the
	 * cell's current text, and commit returns its selected item.
	 */
	class SearchItemsCellEditor extends AbstractCellEditor implements TableCellEditor {
		protected AttrRelationComboBox _component = null;
		protected int _row;
		protected int _column;
		private DefaultTableModel _model;

		public SearchItemsCellEditor(DefaultTableModel model) {
			_model = model;
		}
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			// Row and column must be stored before getValue runs, because getValue reads the model
			// at them.
			_row = row;
			_column =  column;
			_component = new AttrRelationComboBox(getValue());
			return _component;
		}

		@Override
		public Object getCellEditorValue()
		{
			return _component.getSelectedItem();
		}

		private String getValue() {
			String o = (String)_model.getValueAt(_row, _column);
			return o;
		}
	}
	//テーブルのチェックボックス可否設定
	private boolean checkable(int row, int column){
		// Decides whether a checkbox cell is enabled. Only PUT is restricted: its key column,
		// index 2, is disabled for FILE and SUBTABLE rows, and every other cell and layout stays
		// enabled.
		boolean enable = true;
		if(_dialogType == DIALOG_TYPE.PUT){
			String fieldType = (String)_appFieldTable.getModel().getValueAt(row,getColumnNumberOfFieldType());
			FieldType kintoneType = FieldType.getEnum(fieldType);
			if(column != 0 && column == 2){
				switch (kintoneType) {
				case FILE:
				case SUBTABLE:
					enable = false;
					break;
				default:
					break;
				}
			}
		}
		return enable;
	}

	/**
	 * Builds the field table with the layout from getFieldListColumnNames. The select column is
	 * editable except in DELETE_QUERY, and in a four-column layout so is the key column at index
	 * 2. A new JTableHeader with a click listener replaces the default one, so clicking the header
	 * checkbox selects or clears every row.
	 */
	private JScrollPane createFieldList(boolean withKey) {
		String[] columnNames = getFieldListColumnNames();
		DefaultTableModel appFieldTableModel = new DefaultTableModel(columnNames, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				if (_dialogType != DIALOG_TYPE.DELETE_QUERY && column == 0)
					return true;
				else if (getColumnCount() == 4 && column == 2)
					return true;
				else
					return false;
			}
		};
		// Subclassed so checkbox cells use the component renderer and editor. The select and key
		// boxes live in the model as JCheckBox objects, which listeners and loops read and tick
		// directly.
		_appFieldTable = new JTable(appFieldTableModel) {
        	//テーブルのチェックボックス処理のカスタマイズ
            private TableCellRenderer genericRenderer = new ComponentCellRenderer(KintoneConstants.TABLE_FOREGROUND_COLOR, KintoneConstants.TABLE_BACKGROUND_COLOR);
            private TableCellEditor genericEditor = new ComponentCellEditor((DefaultTableModel) getModel()) {

                @Override
                public Object getCellEditorValue() {
                    JComponent value = (JComponent) super.getCellEditorValue();
                    return value;
                }
            };

            @Override
            public TableCellRenderer getCellRenderer(int row, int col) {
                Object o = ((DefaultTableModel) this.getModel()).getValueAt(row, col);
                TableCellRenderer renderer;
                // One renderer instance serves every component cell, so its enabled state is set
                // on each call before it is returned.
                if (o instanceof JComponent) {
                	((ComponentCellRenderer)genericRenderer).setEnabled(checkable(row, col));
                    return genericRenderer;
                } else {
                	renderer = super.getCellRenderer(row, col);
                }
                return renderer;
            }

            @Override
            public TableCellEditor getCellEditor(int row, int col) {
                Object o = this.getValueAt(row, col);
                TableCellEditor editor;
                if (o instanceof JComponent) {
                    editor = genericEditor;
                } else {
                    editor  = super.getCellEditor(row, col);
                }
                return editor;
            }

            // Editor components get the same colours and enabled state as the renderer, so a
            // disabled key box stays disabled while being edited.
            @Override
            public Component prepareEditor(TableCellEditor editor, int row, int column) {
                Component c = super.prepareEditor(editor, row, column);
                c.setBackground(KintoneConstants.TABLE_BACKGROUND_COLOR);
                c.setForeground(KintoneConstants.TABLE_FOREGROUND_COLOR);
                c.setEnabled(checkable(row, column));

                return c;
            }
		};
		_appFieldTable.setSelectionBackground(KintoneConstants.TABLE_BACKGROUND_COLOR);
		_appFieldTable.setSelectionForeground(KintoneConstants.TABLE_FOREGROUND_COLOR);
		_appFieldTable.setRowHeight(20);
		// A fresh header state for this table, shared by the header renderer and the click
		// listener.
		_appFieldTableInfo = new TableSelectInfo ();
		TableCellRenderer headerRenderer = new CheckBoxHeaderRenderer(_appFieldTableInfo);
		DefaultTableColumnModel columnModel = (DefaultTableColumnModel) _appFieldTable.getColumnModel();

		//チェックボックス列の編集
		if (_dialogType == DIALOG_TYPE.DELETE_QUERY) {
			_appFieldTable.removeColumn(_appFieldTable.getColumn(""));
		} else {
			columnModel.getColumn(getColumnNumberOfSelectCheckBox()).setHeaderRenderer(headerRenderer);
			TableColumn selectCheckBoxColumn = columnModel.getColumn(getColumnNumberOfSelectCheckBox());
			selectCheckBoxColumn.setMaxWidth(22);
			selectCheckBoxColumn.setMinWidth(22);
			if(withKey){
				TableColumn fieldKeyCheckBoxColumn = columnModel.getColumn(getColumnNumberFieldKeyCheckBox());
				fieldKeyCheckBoxColumn.setMaxWidth(35);
				fieldKeyCheckBoxColumn.setMinWidth(35);

			}
			JTableHeader header = new JTableHeader(columnModel);
			header.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					int column = _appFieldTable.columnAtPoint(e.getPoint());
					// Only clicks on the first column toggle. NOT and SOME become ALL, ALL becomes
					// NOT, and every row's box is set to match.
					if (column == 0) {
						int type = _appFieldTableInfo.getType();
						switch (type) {
						case TableSelectInfo.NOT:
							_appFieldTableInfo.setType(TableSelectInfo.ALL);
							break;
						case TableSelectInfo.ALL:
							_appFieldTableInfo.setType(TableSelectInfo.NOT);
							break;
						case TableSelectInfo.SOME:
							_appFieldTableInfo.setType(TableSelectInfo.ALL);
							break;
						}
						type = _appFieldTableInfo.getType();
						TableModel model = _appFieldTable.getModel();
						for (int row = 0; row < model.getRowCount(); row++) {
							JCheckBox checkBox = (JCheckBox) model.getValueAt(row, getColumnNumberOfSelectCheckBox());
							checkBox.setSelected(type == TableSelectInfo.ALL);
							// Writes the same checkbox back into the model, which fires a
							// table-model update for that row.
							model.setValueAt(checkBox, row, 0);
						}
						// Keys on unticked rows are cleared before updateFields rebuilds the
						// definition and field inputs.
						keySelectBySubtableFieldSekect();
						updateFields();
						_appFieldTable.repaint();
						_appFieldTable.getTableHeader().repaint();
					}
				}
			});
			header.setReorderingAllowed(false);
			_appFieldTable.setTableHeader(header);
		}

		//フィールド名の編集
		TableColumn fieldNameColumn = columnModel.getColumn(getColumnNumberOfFieldName());
		fieldNameColumn.setPreferredWidth(200);
		fieldNameColumn.setMinWidth(20);

		//ポップアップメニューのリスナ追加
		_appFieldTable.setComponentPopupMenu(new FieldTablePopupMenu(_appFieldTable));
		// A single click makes the clicked row the only selection, which the popup menu's actions
		// read.
		_appFieldTable.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = _appFieldTable.rowAtPoint(e.getPoint());
				_appFieldTable.clearSelection();
				_appFieldTable.addRowSelectionInterval(row, row);
			}

			@Override
			public void mouseEntered(MouseEvent event) {
			}

			@Override
			public void mouseExited(MouseEvent event) {
			}

			@Override
			public void mousePressed(MouseEvent event) {
			}

			@Override
			public void mouseReleased(MouseEvent event) {
			}
		});

		JScrollPane pane = new JScrollPane(_appFieldTable);
		pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		return pane;
	}

	/**
	 * Column order is select, name, optional key, type; the column-number getters assume this
	 * order.
	 */
	private String[] getFieldListColumnNames() {
		List<String> columns = new ArrayList<>();
		columns.add("");
		columns.add(getResource(420));
		if(_dialogType == DIALOG_TYPE.PUT||_dialogType == DIALOG_TYPE.SUBTABLE_PUT){
			columns.add(getResource(422));
		}
		columns.add(getResource(421));
		return columns.toArray(new String[columns.size()]);
	}

	/**
	 * A one-column, read-only list of the current app's subtables. Clicking a row stores its name
	 * in _data and, except for SUBTABLE_DELETE_ALL, fills the field table with that subtable's
	 * fields.
	 */
	private JScrollPane createSubtableList() {
		String[] columnNames = { getResource(423) };
		DefaultTableModel subtableTableModel = new DefaultTableModel(columnNames, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		_subtableTable = new JTable(subtableTableModel){
			//サブテーブル一覧のセル編集はできないが、表示装飾をカスタマイズ
            private TableCellRenderer genericRenderer = new ComponentCellRenderer(KintoneConstants.TABLE_FOREGROUND_COLOR, KintoneConstants.TABLE_BACKGROUND_COLOR);
            private TableCellEditor genericEditor = new ComponentCellEditor((DefaultTableModel) getModel()) {

                @Override
                public Object getCellEditorValue() {
                    JComponent value = (JComponent) super.getCellEditorValue();
                    return value;
                }
            };

            @Override
            public TableCellRenderer getCellRenderer(int row, int col) {
                Object o = ((DefaultTableModel) this.getModel()).getValueAt(row, col);
                TableCellRenderer renderer;
                if (o instanceof JComponent) {
                	((ComponentCellRenderer)genericRenderer).setEnabled(true);
                    return genericRenderer;
                } else {
                	renderer = super.getCellRenderer(row, col);
                }
                return renderer;
            }

            @Override
            public TableCellEditor getCellEditor(int row, int col) {
                Object o = this.getValueAt(row, col);
                TableCellEditor editor;
                if (o instanceof JComponent) {
                    editor = genericEditor;
                } else {
                    editor  = super.getCellEditor(row, col);
                }
                return editor;
            }

            @Override
            public Component prepareEditor(TableCellEditor editor, int row, int column) {
                Component c = super.prepareEditor(editor, row, column);
                c.setBackground(KintoneConstants.TABLE_BACKGROUND_COLOR);
                c.setForeground(KintoneConstants.TABLE_FOREGROUND_COLOR);

                return c;
            }
		};
		// Single selection, because the click handler reads exactly one selected row.
		_subtableTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_subtableTable.setSelectionBackground(KintoneConstants.TABLE_BACKGROUND_COLOR);
		_subtableTable.setSelectionForeground(KintoneConstants.TABLE_FOREGROUND_COLOR);
		_subtableTable.setRowHeight(20);
		_subtableTable.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Reads the selection made by the click, not the pointer position.
				String subtableName = (String) _subtableTable.getValueAt(_subtableTable.getSelectedRow(), _subtableTable.getSelectedColumn());
				_data.setSubtableName(subtableName);
				if(_dialogType != DIALOG_TYPE.SUBTABLE_DELETE_ALL){
					showSubtableFieldList(subtableName);
				}

			}

			@Override
			public void mouseEntered(MouseEvent event) {
			}

			@Override
			public void mouseExited(MouseEvent event) {
			}

			@Override
			public void mousePressed(MouseEvent event) {
			}

			@Override
			public void mouseReleased(MouseEvent event) {
			}
		});
		JScrollPane pane = new JScrollPane(_subtableTable);
		pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		return pane;
	}

	/**
	 * Fetches the app map for the current connection into _appInfosCache and lists the names
	 * sorted. Selecting a different app first runs selectApp, which loads its fields or subtables,
	 * and then stores its id in _data. The StringUtil.isEmpty check skips empty selections.
	 */
	private JScrollPane createAppList() throws IOException {
		ListModel applistmodel = new DefaultListModel<String>();
		_appInfosCache = getAppInformationList();
		List<String> list = new ArrayList<>();
		for(String appName : _appInfosCache.keySet()){
			list.add(appName);
		}
		Collections.sort(list);
		for(String appName : list){
			((DefaultListModel<String>)applistmodel).addElement(appName);
		}
		_applist = new JList<String>(applistmodel);
		_applist.setCellRenderer(new AppListCellRenderer());
		_applist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_applist.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				String appName = _applist.getSelectedValue();
				if(!StringUtil.isEmpty(appName) && _data.getAppId() != getAppId(appName)){//同一アプリ選択でない場合
					selectApp(appName, false);
					_data.setAppId(getAppId(appName));
				}
			}
		});

		JScrollPane pane = new JScrollPane(_applist);
		return pane;
	}

	//アプリリストセル　レンダラ
	class AppListCellRenderer extends DefaultListCellRenderer {
		/**
		 * Every app row is drawn with the same table icon.
		 */
		Icon TABLE_ICON = IconConstants.getImageIcon("sql_table16.png");

		public AppListCellRenderer() {
			super();
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected,cellHasFocus);
			setIcon(TABLE_ICON);
			return this;
		}
	}

	/**
	 * Reloads the app list for the current connection after clearing the field table. It then
	 * reselects the previously selected name if it is still present, and that reselection goes
	 * through the list listener. If loading fails, the exception propagates after the list and
	 * field table have already been cleared.
	 */
	public void refreshAppList() throws IOException {
		String selectedApp = _applist.getSelectedValue();
		DefaultListModel<String> model = (DefaultListModel<String>)_applist.getModel();

		//リストをクリアする
		model.removeAllElements();
		if(_appFieldTable != null){
			//フィールドテーブル更新
			_appFieldTable.clearSelection();
			DefaultTableModel fieldTableModel = (DefaultTableModel)_appFieldTable.getModel();
			fieldTableModel.setRowCount(0);
		}
		//アプリ情報を取得(キャッシュを更新)
		_appInfosCache = getAppInformationList();

		List<String> list = new ArrayList<>();
		for(String appName : _appInfosCache.keySet()){
			list.add(appName);
		}
		Collections.sort(list);
		for(String appName : list){
			//アプリリスト
			model.addElement(appName);
			//以前選択されていたアプリを再選択
			if(appName.equals(selectedApp)){
				_applist.setSelectedValue(appName, false);
			}
		}
	}
	// フィールドテーブルのヘッダ更新
	private void fieldTableHeaderUpdate() {
		// Sets the header state from the ticked count: all rows gives ALL, some gives SOME, and
		// none leaves the state as it was. With zero rows the count equals the row count, so the
		// state becomes ALL.
		TableModel model = _appFieldTable.getModel();
		int selectedCount = 0;
		for (int row = 0; row < model.getRowCount(); row++) {
			JCheckBox cb = (JCheckBox) model.getValueAt(row, getColumnNumberOfSelectCheckBox());
			if (cb.isSelected()) {
				selectedCount++;
			}
		}
		if (selectedCount == model.getRowCount()) {
			_appFieldTableInfo.setType(TableSelectInfo.ALL);
		} else if (selectedCount > 0) {
			_appFieldTableInfo.setType(TableSelectInfo.SOME);
		}
	}

	/**
	 * Applies _data to freshly built components in a fixed order. It selects the stored app, which
	 * fills the field or subtable table, then restores the delete mode and reselects the stored
	 * subtable. It then ticks the stored fields and keys and reloads the search rows. Last, it
	 * attaches the query listeners and restores the query controls. It returns early for
	 * DELETE_ALL, which has only the app list, and before the field steps for SUBTABLE_DELETE_ALL.
	 */
	private void setDefaultValues() {
		String mode;

		String defaultAppId = _data.getAppId();
		String defaultAppName = "";

		//デフォルトアプリID指定がある場合
		for(String appName : _appInfosCache.keySet()){
			// Linear search for the app whose id equals the stored one; the first match in the
			// map's iteration order wins.
			Map<String, String> map = _appInfosCache.get(appName);
			if(map.get("appId").equals(defaultAppId)){
				defaultAppName = appName;
				break;
			}
		}
		// Passing true also selects the name in the app list, which fires the list listener.
		if(defaultAppId != null && !defaultAppName.isEmpty()){
			selectApp(defaultAppName, true);
		}

		if(_dialogType == DIALOG_TYPE.DELETE_ALL){
			return;
		}else{//削除モードがある場合
			// Selecting the matching combo entry fires its listener, which sets _dialogType and
			// the delete mode to agree with the stored mode.
			mode = _data.getDeleteMode();
			if(mode != null){
				switch (_dialogType){
				case DELETE_ALL:
				case DELETE_QUERY:
				case DELETE_KEY:
					if(mode.equals("key")){
						_deleteModeComboBox.setSelectedItem(
								_resource.getMessage(462));
					}else if(mode.equals("all")){
						_deleteModeComboBox.setSelectedItem(
								_resource.getMessage(461));
					}else if(mode.equals("query")){
						_deleteModeComboBox.setSelectedItem(
								_resource.getMessage(463));
					}
					break;
				case SUBTABLE_DELETE_KEY:
				case SUBTABLE_DELETE_ALL:
					if(mode.equals("key")){
						_deleteModeComboBox.setSelectedItem(
								_resource.getMessage(462));
					}else if(mode.equals("all")){
						_deleteModeComboBox.setSelectedItem(
								_resource.getMessage(461));
					}
					break;
				default:
					break;
				}
			}
		}
		//サブテーブルのフィールド選択の場合
		switch(_dialogType){
		case SUBTABLE_GET:
		case SUBTABLE_PUT:
		case SUBTABLE_DELETE_KEY:
		case SUBTABLE_DELETE_ALL: {
			// Reselects the stored subtable's row and, when the type has a field table, loads that
			// subtable's fields.
			String subtableName = _data.getSubtableName();
			TableModel model = _subtableTable.getModel();
			for (int row = 0; row < model.getRowCount(); row++) {
				String name = (String) model.getValueAt(row, 0);
				if (subtableName.equals(name)) {
					_subtableTable.setRowSelectionInterval(row, row);
					if(_dialogType != DIALOG_TYPE.SUBTABLE_DELETE_ALL){
						showSubtableFieldList(subtableName);
					}
					break;
				}
			}
			break;
		}
		default:
			break;
		}
		//サブテーブル削除モードの場合
		if(_dialogType == DIALOG_TYPE.SUBTABLE_DELETE_ALL){
			// SUBTABLE_DELETE_ALL has no field table, so the field, key and query steps are
			// skipped.
			return;
		}
		//フィールドチェックボックスの選択する場合。
		// フィールドチェックボックスにデフォルト値設定
		if(_dialogType != DIALOG_TYPE.DELETE_QUERY){
			// Ticks each row whose name matches a field of the stored stream definition, then
			// refreshes the header state and the query's field list. setSelected fires no
			// listener, so these calls are made explicitly.
			FieldDefinition fd = _data.getStreamDefinition();
			if (fd != null) {
				List<String> fieldNames = new ArrayList<>();
				TableModel model = _appFieldTable.getModel();
				for(int i = 0, fieldSize = fd.size(); i < fieldSize; ++i){
					Field f = fd.getField(i);
					String name = f.getName();
					for (int row = 0; row < model.getRowCount(); row++) {
						JCheckBox cb = (JCheckBox) model.getValueAt(row, getColumnNumberOfSelectCheckBox());
						String fieldName = (String) model.getValueAt(row,getColumnNumberOfFieldName());
						if (fieldName.equals(name)) {
							cb.setSelected(true);
							fieldNames.add(fieldName);
							break;
						}
					}
				}
				fieldTableHeaderUpdate();
				updateQueryString(QUERY_ITEM_FIELDS, fieldNames);
			}
		}
		//キーチェックボックス選択設定。
		switch (_dialogType) {
		case SUBTABLE_PUT:
		case PUT:
			//フィールドプロパティにデフォルト値設定
			CategoryProperty fieldInputProp = _data.getFieldInputs();
			// Ticks the key box of each stored field input whose Key is true, matched by name. The
			// select boxes were already ticked in the step above.
			if (fieldInputProp != null) {
				DefaultTableModel model = (DefaultTableModel) _appFieldTable.getModel();
				for (int i = 0; i < fieldInputProp.getRowCount(); i++) {
					CategoryItem categoryItem = fieldInputProp.getItem(i);
					Boolean key = (Boolean) categoryItem.getValue("Key");
					if (key) { //デフォルトのキー指定がある場合
						String name = (String) categoryItem.getValue("Name");
						for (int row = 0; row < model.getRowCount(); row++) {
							JCheckBox cb = (JCheckBox) model.getValueAt(row, getColumnNumberFieldKeyCheckBox());
							String fieldName = (String) model.getValueAt(row,getColumnNumberOfFieldName());
							if (fieldName.equals(name)) {
								cb.setSelected(true);
								break;
							}
						}
					}
				}
			}
			break;
		default:
			break;
		}
		//検索アイテムテーブル設定
		if(_dialogType == DIALOG_TYPE.GET || _dialogType == DIALOG_TYPE.DELETE_QUERY){
			// Reloads the stored search conditions into all four model columns. The table listener
			// is not attached yet, so the query fragments are rebuilt by the explicit call after
			// the loop.
			CategoryProperty searchItemsProp = _data.getSearchItems();
			if (searchItemsProp != null&& _searchItemsTable != null) {
				DefaultTableModel model = (DefaultTableModel) _searchItemsTable.getModel();
				for (int i = 0; i < searchItemsProp.getRowCount(); i++) {
					CategoryItem categoryItem = searchItemsProp.getItem(i);
					Object[] row = new Object[4];
					String relationValue = (String) categoryItem.getValue("Relation");
					String value = (String) categoryItem.getValue("Value");
					String field = (String) categoryItem.getValue("Field");
					Long edit = (Long) categoryItem.getValue("Edit");
					row[0] = relationValue;
					row[1] = value;
					row[2] = field;
					row[3] = edit;
					model.addRow(row);
				}
				updateQuerySearchItemsString();
			}
		}
		//クエリテキスト用ボタン追加
		if (_dialogType == DIALOG_TYPE.GET || _dialogType == DIALOG_TYPE.DELETE_QUERY) {
			// Listeners are attached before the values are restored, so the sort combos'
			// setSelectedItem calls flow through updateQueryString into _data. Limit, offset and
			// the check boxes are restored without firing them.
			listenStartQueryButtonPane();
			if (_sortKeyField != null) {
				_sortKeyField.setSelectedItem(_data.getSortKey());
				if (_data.getSortType().equals(DESC)) {
					_sortTypeField.setSelectedItem(getResource(400));
				} else {
					_sortTypeField.setSelectedItem(getResource(401));
				}
				_limitField.setText(_data.getLimit());
				_offsetField.setText(_data.getOffset());
				_syncCheckBox.setSelected(_data.doSync());
				_indentCheckBox.setSelected(_data.doIndent());
			}
			// Renders the query from the restored parts and compares its unindented, field-free
			// form with the query stored in _data. On a mismatch the stored text wins: sync is
			// turned off and the stored text is shown.
			updateQueryString(QUERY_DUMY, null);
			String query = getQueryStringWithOption();
	        if (!query.equals(_data.getQuery()))
	        {
				updateQueryString(QUERY_ITEM_SYNC, false);
				_syncCheckBox.setSelected(false);
	        	_queryArea.setText(_data.getQuery());
				_queryArea.repaint(); // 再描画
	        }
		}
	}

	// フィールドのリストのアプリ選択時の処理
	private void selectApp(String appName, boolean updateAppList) {
		// Optionally reflects the choice in the app list first, then refreshes what depends on the
		// app. DELETE_ALL needs nothing, and subtable types get the subtable list after the field
		// table is emptied. Every other type gets the field table, and GET also gets fresh
		// sort-key choices.
		if(updateAppList){
			_applist.setSelectedValue(appName, true);
		}
		// フィールドリスト更新
		switch(_dialogType){
		case DELETE_ALL:
			return;
		case SUBTABLE_GET:
		case SUBTABLE_PUT:
		case SUBTABLE_DELETE_KEY:
		case SUBTABLE_DELETE_ALL:
			clearSubtableFieldList();
			showSubtableList(appName);
			return;
		default:
			showAppField(appName);
			switch (_dialogType) {
			case GET:
				updateSortKey(appName);
				break;
			default:
				break;
			}
			return;
		}
	}
	private void clearSubtableFieldList() {
		if(_appFieldTable != null){
			DefaultTableModel model = (DefaultTableModel)_appFieldTable.getModel();
			model.setRowCount(0);
		}
	}

	/**
	 * Rebuilds the sort-key choices from _fieldsCache: an empty entry first, then fields that are
	 * not subtable members and have a sortable type. The old key is read before clearing because
	 * clearing and refilling the combo can fire its listener, which writes the current item back
	 * into _data. Example: fields A (NUMBER), B (RICH_TEXT) and C (DATE) with old key C give items
	 * "", A, C. C is the second kept field (no = 1), so index 2 is selected; a key not found
	 * selects the empty entry.
	 */
	private void updateSortKey(String appName) {
		if (_sortKeyField != null) {
			String oldSortKey = _data.getSortKey();
			_sortKeyField.removeAllItems();
			_sortKeyField.addItem("");
			String fieldName;
			int selectIndex = 0;
			int no = 0;
			if (_fieldsCache != null) {
				for (Map<String, String> fieldData : _fieldsCache) {
					fieldName = fieldData.get("name");
					String fieldType = fieldData.get("type");
					if(isSubtableField(fieldData) || !isSortable(FieldType.getEnum(fieldType))){
						continue;
					}
					_sortKeyField.addItem(fieldName);
					if (fieldName.equals(oldSortKey)) {
						// 先頭の空項目の分だけずらす
						selectIndex = no + 1;
					}
					no++;
				}
				_sortKeyField.setSelectedIndex(selectIndex);
			}
		}
	}

	/**
	 * 　サブテーブルのフィールドか判定
	 * @param fieldData　フィールド情報
	 * @return サブテーブルのフィールドの場合は、true。そうではない場合はfalse
	 */
	private boolean isSubtableField(Map<String, String> fieldData){
		// A field belongs to a subtable when its "subtable" entry is non-empty.
		return !StringUtil.isEmpty(fieldData.get("subtable"));
	}
	/**
	 *　ソートが可能なタイプの判定
	 * @param kintoneType　フィールドタイプ
	 * @return ソート可能な場合は、true。そうではない場合はfalse
	 */
	private boolean isSortable (FieldType kintoneType){
		// The listed types are left out of the sort-key combo and disable the set-sort-key menu
		// entry.
		switch (kintoneType) {
		case FILE:
		case SUBTABLE:
		case __ID__:
		case __REVISION__:
		case MULTI_LINE_TEXT:
		case RICH_TEXT:
		case CHECK_BOX:
		case USER_SELECT:
		case ORGANIZATION_SELECT:
		case GROUP_SELECT:
			return false;
		default:
			return true;
		}
	}
	/**
	 *　検索可能なタイプの判定
	 * @param kintoneType　フィールドタイプ
	 * @return 検索可能な場合は、true。そうではない場合はfalse
	 */
	private boolean isSearchable(FieldType kintoneType) {
		// Used to disable the add-search-item menu entry for the listed types.
		switch (kintoneType) {
		case SUBTABLE:
		case __ID__:
		case __REVISION__:
			return false;
		default:
			return true;
		}
	}

	//アプリ情報の取得
	private Map<String, Map<String, String>> getAppInformationList() throws IOException {
		PluginMethods pm = new PluginMethods();
		String connectionName = getConnection();
		// A null name, which getConnection returns for the new-connection entry, yields an empty
		// map without a remote call.
		if (connectionName != null) {
			Map<String, Map<String, String>> res = pm.getApplicationList(connectionName);
			return res;
		}
		return new HashMap<>();
	}

	/**
	 * Looks up the cached info by app name; returns null when no cache exists yet.
	 */
	private String getAppId(String appName) {
		if (_appInfosCache != null) {
			Map<String, String> appData = _appInfosCache.get(appName);
			return appData.get("appId");
		}
		return null;
	}
	/*
	 * 各フィールドのキーフィールドの選択処理
	 * @return キーフィールド選択用のチェックボックス
	 */
	private JCheckBox createKeyCheckBox() {
		// Key checkbox for PUT-style rows. Toggling it lets subtableFieldSelectByKeySelect tick
		// the row's field box, then updateFields rewrites the definition and field inputs so the
		// Key flag follows.
		JCheckBox checkBox = new JCheckBox();
		checkBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JCheckBox checkBox = (JCheckBox) e.getSource();
				_appFieldTable.repaint();
				subtableFieldSelectByKeySelect();
				updateFields();
			}
		});
		return checkBox;
	}
	/*
	 * Table上の各フィールドの選択処理
	 * @return フィールド選択用のチェックボックス
	 */
	private JCheckBox createCheckBox() {
		// Field checkbox; each toggle goes through changeFieldCheckBox, which updates the header
		// state and _data.
		JCheckBox checkBox = new JCheckBox();
		checkBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JCheckBox checkBox = (JCheckBox) e.getSource();
				changeFieldCheckBox(checkBox);
				_appFieldTable.repaint();
			}
		});
		return checkBox;
	}
	/**
	 * フィールドチェックが変更された時の処理
	 */
	public void changeFieldCheckBox(JCheckBox checkBox) {
		// Derives the header state from the box just changed. Ticking gives ALL unless some box is
		// still unticked (SOME); unticking gives NOT unless some box is still ticked (SOME). For
		// example, ticking the third of three rows when two are already ticked gives ALL. Keys on
		// unticked rows are then cleared and updateFields writes the selection to _data.
		TableModel model = _appFieldTable.getModel();
		if (checkBox.isSelected()) {
			_appFieldTableInfo.setType(TableSelectInfo.ALL);
			for (int row = 0; row < model.getRowCount(); row++) {
				JCheckBox cb = (JCheckBox) model.getValueAt(row, getColumnNumberOfSelectCheckBox());
				if (!cb.isSelected())
					_appFieldTableInfo.setType(TableSelectInfo.SOME);
			}
		} else {
			_appFieldTableInfo.setType(TableSelectInfo.NOT);
			for (int row = 0; row < model.getRowCount(); row++) {
				JCheckBox cb = (JCheckBox) model.getValueAt(row, getColumnNumberOfSelectCheckBox());
				if (cb.isSelected())
					_appFieldTableInfo.setType(TableSelectInfo.SOME);
			}
		}
		_appFieldTable.getTableHeader().repaint();
		keySelectBySubtableFieldSekect();
		updateFields();
	}

	/*
	 * テーブル一覧から、選択したアプリの、サブテーブルを選択して表示する。
	 * @param appName 選択されたアプリ名
	 */
	private void showSubtableList(String appName) {
		// Lists the app's subtables, meaning fields whose type equals the subtable type name
		// exactly, sorted by name, and keeps the full field list in _fieldsCache. The fetch
		// happens before the rows are cleared, so a failed fetch shows a message and leaves the
		// table as it was.
		String appId = getAppId(appName);
		if(appId == null){
			return;
		}
		PluginMethods pm = new PluginMethods();
		try {
			List<String> subtableNameList = new ArrayList<>();
			List<Map<String, String>> fields = pm.getApplicationFieldList(getConnection(), appId);
			DefaultTableModel model = (DefaultTableModel)_subtableTable.getModel();
			model.setRowCount(0);
			for (Map<String, String> fieldData : fields) {
				String fieldType = fieldData.get("type");
				if (fieldType.equals(FieldType.SUBTABLE.toString())) {
					subtableNameList.add(fieldData.get("name"));
				}
			}
			Collections.sort(subtableNameList);
			for(String subtableName : subtableNameList){
				model.addRow(new Object[]{subtableName});
			}
			_fieldsCache = fields;
		}catch(IOException e){
			MessageDialog.showError(_resource.getMessage(3001));
			e.printStackTrace();
		}

	}
	/*
	 * 選択されているアプリのサブテーブルのフィールドを表示する。
	 * @param subtableName 選択されたサブテーブル名
	 */
	private void showSubtableFieldList(String subtableName) {
		// Fills the field table with the fields whose "subtable" entry equals subtableName. It
		// reads the app id from _data, so the app list's listener must already have stored it;
		// with a null id it returns without change.
		String appId = _data.getAppId();
		if(appId == null){
			return;
		}
		PluginMethods pm = new PluginMethods();
		try {
			// An active edit is cancelled before the rows are replaced, so no pending edit is
			// applied to the new rows.
			if(_appFieldTable.isEditing()){
				_appFieldTable.getCellEditor().cancelCellEditing();
			}
			List<Map<String, String>> fields = pm.getApplicationFieldList(getConnection(), appId);
			DefaultTableModel model = (DefaultTableModel)_appFieldTable.getModel();
			model.setRowCount(0);
			for (Map<String, String> fieldData : fields) {
				List<Object> rowData = new ArrayList<Object>();
				String fieldName = fieldData.get("name");
				String subtable = fieldData.get("subtable");

				if(!subtableName.equals(subtable)){
					continue;
				}

				rowData.add(createCheckBox());
				rowData.add(fieldName);
				if(_dialogType == DIALOG_TYPE.SUBTABLE_PUT){
					rowData.add(createKeyCheckBox());
				}
				String fieldType = fieldData.get("type");
				// Keeps the text after the first dot, so a type written as the subtable type name,
				// a dot and NUMBER shows as NUMBER. A type with no dot (indexOf gives -1) is kept
				// whole.
				rowData.add(fieldType.substring(fieldType.indexOf(".") + 1));
				model.addRow(rowData.toArray(new Object[rowData.size()]));
			}
			_fieldsCache = fields;
			_appFieldTableInfo.setType(TableSelectInfo.NOT);
			_appFieldTable.getTableHeader().repaint();
		}catch(IOException e){
			MessageDialog.showError(_resource.getMessage(3001));
			e.printStackTrace();
		}

	}

	/*
	 * 選択されたアプリのフィールドのテーブルを表示する。
	 * @param appName 選択されたアプリ名
	 */
	private void showAppField(String appName) {
		// Fills the field table for the app, dropping fields the current type cannot use and, for
		// GET, splitting some fields into several rows. The field list is fetched before the rows
		// are cleared, so a failed fetch leaves the table unchanged. After filling, the query's
		// field list and the header state are reset.
		String appId = getAppId(appName);
		if(appId == null){
			return;
		}
		PluginMethods pm = new PluginMethods();
		try {
			if(_appFieldTable.isEditing()){
				_appFieldTable.getCellEditor().cancelCellEditing();
			}
			List<Map<String, String>> fields = pm.getApplicationFieldList(getConnection(), appId);
			DefaultTableModel model = (DefaultTableModel)_appFieldTable.getModel();
			model.setRowCount(0);

			for (Map<String, String> fieldData : fields) {
				List<Object> rowData = new ArrayList<Object>();
				String fieldType = fieldData.get("type");
				FieldType.getEnum(fieldType);
				// Skip rules by type. DELETE_KEY drops SUBTABLE, FILE, __ID__, __REVISION__ and
				// subtable members, and DELETE_QUERY drops the same except FILE. PUT keeps only
				// non-member fields of the listed types, and GET drops subtable members.
				String subtable = fieldData.get("subtable");

				//モードごとに表示対象外のフィールドを除く
				if((_dialogType == DIALOG_TYPE.DELETE_KEY &&
						(fieldType.equals(FieldType.SUBTABLE.toString()) || fieldType.equals(FieldType.FILE.toString())
								|| fieldType.equals(FieldType.__ID__.toString()) || fieldType.equals(FieldType.__REVISION__.toString())
								|| !StringUtil.isEmpty(subtable)))
								||
						(_dialogType == DIALOG_TYPE.DELETE_QUERY &&
								(fieldType.equals(FieldType.SUBTABLE.toString())
												|| fieldType.equals(FieldType.__ID__.toString()) || fieldType.equals(FieldType.__REVISION__.toString())
												|| !StringUtil.isEmpty(subtable)))
								||
						(_dialogType == DIALOG_TYPE.PUT &&
							(!StringUtil.isEmpty(subtable) ||
							!(fieldType.equals(FieldType.SINGLE_LINE_TEXT.toString())
								|| fieldType.equals(FieldType.NUMBER.toString())
								|| fieldType.equals(FieldType.USER_SELECT.toString())
								|| fieldType.equals(FieldType.ORGANIZATION_SELECT.toString())
								|| fieldType.equals(FieldType.GROUP_SELECT.toString())
								|| fieldType.equals(FieldType.DATETIME.toString())
								|| fieldType.equals(FieldType.TIME.toString())
								|| fieldType.equals(FieldType.DATE.toString())
								|| fieldType.equals(FieldType.LINK.toString())
								|| fieldType.equals(FieldType.FILE.toString())
								|| fieldType.equals(FieldType.MULTI_SELECT.toString())
								|| fieldType.equals(FieldType.DROP_DOWN.toString())
								|| fieldType.equals(FieldType.RADIO_BUTTON.toString())
								|| fieldType.equals(FieldType.CHECK_BOX.toString())
								|| fieldType.equals(FieldType.RICH_TEXT.toString())
								|| fieldType.equals(FieldType.MULTI_LINE_TEXT.toString())
								|| fieldType.equals(FieldType.SUBTABLE.toString())
								|| fieldType.equals(FieldType.RECORD_NUMBER.toString())
							))
						)
						||
						(_dialogType == DIALOG_TYPE.GET && !StringUtil.isEmpty(subtable))
						){
					continue;
				}
				//取得の場合のみ、更新者と作成者、ユーザー選択は、名前もコードも出す。
				if(_dialogType == DIALOG_TYPE.GET && (fieldType.equals(FieldType.CREATOR.toString())
						|| fieldType.equals(FieldType.MODIFIER.toString())
						|| fieldType.equals(FieldType.USER_SELECT.toString())
						)){
					//名前タイプのフィールドを追加
					rowData.add(createCheckBox());
					// For GET, creator, modifier and user-select fields become two rows,
					// "<name>.name" and "<name>.code". The second row is built by inserting at the
					// front of the same list, which pushes the first row's values behind.
					// DefaultTableModel trims each row to its column count, so only the first
					// three values are stored.
					rowData.add(fieldData.get("name") + "." + "name");
					if(_dialogType == DIALOG_TYPE.PUT){
						rowData.add(createKeyCheckBox());
					}
					rowData.add(fieldType);
					model.addRow(rowData.toArray(new Object[rowData.size()]));
					//コードタイプのフィールドを追加
					rowData.add(0, createCheckBox());
					rowData.add(1, fieldData.get("name") + "." + "code");
					if(_dialogType == DIALOG_TYPE.PUT){
						rowData.add(2,createKeyCheckBox());
					}
					rowData.add(getColumnNumberOfFieldType(), fieldType);
					model.addRow(rowData.toArray(new Object[rowData.size()]));
				}else if(_dialogType == DIALOG_TYPE.GET && fieldType.equals(FieldType.FILE.toString())){
					//ファイルキータイプのフィールドを追加
					rowData.add(createCheckBox());
					// File fields in GET become four rows with the suffixes fileKey, name,
					// contentType and size, built with the same front-insert reuse of rowData.
					rowData.add(fieldData.get("name") + "." + "fileKey");
					if(_dialogType == DIALOG_TYPE.PUT){
						rowData.add(createKeyCheckBox());
					}
					rowData.add(fieldType);
					model.addRow(rowData.toArray(new Object[rowData.size()]));
					//ファイル名タイプのフィールドを追加
					rowData.add(0, createCheckBox());
					rowData.add(1, fieldData.get("name") + "." + "name");
					if(_dialogType == DIALOG_TYPE.PUT){
						rowData.add(2,createKeyCheckBox());
					}
					rowData.add(getColumnNumberOfFieldType(), fieldType);
					model.addRow(rowData.toArray(new Object[rowData.size()]));
					//コンテントタイプのフィールドを追加
					rowData.add(0, createCheckBox());
					rowData.add(1, fieldData.get("name") + "." + "contentType");
					if(_dialogType == DIALOG_TYPE.PUT){
						rowData.add(2,createKeyCheckBox());
					}
					rowData.add(getColumnNumberOfFieldType(), fieldType);
					model.addRow(rowData.toArray(new Object[rowData.size()]));
					//サイズタイプのフィールドを追加
					rowData.add(0, createCheckBox());
					rowData.add(1, fieldData.get("name") + "." + "size");
					if(_dialogType == DIALOG_TYPE.PUT){
						rowData.add(2,createKeyCheckBox());
					}
					rowData.add(getColumnNumberOfFieldType(), fieldType);
					model.addRow(rowData.toArray(new Object[rowData.size()]));
				}
				else if(_dialogType == DIALOG_TYPE.DELETE_QUERY){
					// DELETE_QUERY rows put an empty string in the hidden first column instead of
					// a checkbox.
					rowData.add("");
					rowData.add(fieldData.get("name"));
					if(_dialogType == DIALOG_TYPE.PUT){
						rowData.add(createKeyCheckBox());
					}
					rowData.add(fieldType);
					model.addRow(rowData.toArray(new Object[rowData.size()]));
				}
				else{
					rowData.add(createCheckBox());
					rowData.add(fieldData.get("name"));
					if(_dialogType == DIALOG_TYPE.PUT){
						rowData.add(createKeyCheckBox());
					}
					rowData.add(fieldType);
					model.addRow(rowData.toArray(new Object[rowData.size()]));
				}
			}
			// Cached for getFieldType and for updateSortKey, which selectApp calls right after
			// this for GET.
			_fieldsCache = fields;
			clearAllFields();
			_appFieldTableInfo.setType(TableSelectInfo.NOT);
			_appFieldTable.getTableHeader().repaint();
		} catch (IOException e) {
			MessageDialog.showError(_resource.getMessage(3001));
			e.printStackTrace();
		}

	}

	/**
	 * All buttons share the dispatch in notifyButtonClicked, which tells them apart by identity.
	 */
	private JButton makeButton(int resourceTag) {
		JButton button = new JButton(getResource(resourceTag), null);
		button.addActionListener(new ButtonActionListener());
		return button;
	}

	private class ButtonActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			notifyButtonClicked((JButton) e.getSource());
		}
	}

	/**
	 * Save and Cancel only record the result and close; reading the settings is left to getResult
	 * and getData.
	 */
	private void notifyButtonClicked(JButton button) {
		if (button == _saveButton) {
			_result = true;
			dispose();
			return;
		} else if (button == _cancelButton) {
			_result = false;
			dispose();
			return;
		} else if (button == _testButton) {
			test();
			return;
		} else if (button == _connectionEditButton) {
			editConnection();
		}
	}

	//接続先を編集する
	private void editConnection() {
		// Opens the connection dialog on the selected entry. When it returns new information, the
		// entry is updated through the provider, the URL field shows the updated URL and the app
		// list is reloaded.
		KintoneConnectionEntry entry = null;
		String selectedConnection = (String) _connectionComboBox.getSelectedItem();
		KintoneConnectionDialog connectionDialog = new KintoneConnectionDialog(getOwnerFrame(), _resource);
		connectionDialog.setEditConnection(_connectionMap.get(selectedConnection));
		connectionDialog.show();
		if(connectionDialog.hasNewConnectionEntryInfo()){
			try {
				entry = connectionDialog.updateConnectionEntry(_connectionProvider);
				_connectionUrlField.setText(entry.getUrl());
				try {
					refreshAppList();
				} catch (IOException e1) {
					MessageDialog.showError(_resource.getMessage(3000));
					e1.printStackTrace();
				}
				_connectionEditButton.setEnabled(true);
			} catch (IOException e) {
				MessageDialog.showError(_resource.getMessage(3003));
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Runs the current query against the stored app and shows the text result; getData first
	 * copies the search table into _data. Column names are the stream field names cut at their
	 * first dot and de-duplicated, so "Creator.name" and "Creator.code" request the single column
	 * "Creator". A name that starts with a dot is kept whole.
	 */
	private void test() {
		PluginMethods pm = new PluginMethods();
		KintoneAdapterData data = getData();
		List<String> columns = new ArrayList<>();
		FieldDefinition fd = data.getStreamDefinition();
		if (fd != null) {
			for (int i = 0; i < fd.size(); i++) {
				String fieldName = fd.getField(i).getName();
				if(fieldName.indexOf(".") > 0){
					fieldName = fieldName.substring(0, fieldName.indexOf("."));//名前コードタイプのものは、１つにする。
				}
				if(!columns.contains(fieldName)){
					columns.add(fieldName);
				}
			}
		}
		try {
			String res = pm.getText(getConnection(), data.getAppId(),
					getQueryStringWithOption(), columns);
			JDialog result = new ResultDialog(res);
			result.setIconImage(_dialogIcon);
			dialogLocationCenter(result);
			result.setVisible(true);
		} catch (IOException e) {
			MessageDialog.showError(_resource.getMessage(3002));
			e.printStackTrace();
		}

	}

	/**
	 * False until Save or a delete-mode change sets it; Cancel sets it false.
	 */
	public boolean getResult() {
		return _result;
	}

	/**
	 * For GET and DELETE_QUERY, rebuilds the search-items property from the table in row order,
	 * skipping rows whose value is empty, and stores it in _data. The other settings are already
	 * in _data, so the live instance is returned.
	 */
	public KintoneAdapterData getData() {
		if(_dialogType == DIALOG_TYPE.GET||_dialogType == DIALOG_TYPE.DELETE_QUERY){
			CategoryProperty cp = _data.getSearchItems();
			cp.clearItems();
			DefaultTableModel model = (DefaultTableModel) _searchItemsTable.getModel();
			int rowCount = model.getRowCount();
			for (int r = 0; r < rowCount; r++) {
				CategoryItem item = new CategoryItem(cp);
				String valueText = (String) model.getValueAt(r, 1);
				if(!StringUtil.isEmpty(valueText)){
					String comboBoxValue = (String) model.getValueAt(r, 0);
					item.setValue("Relation", comboBoxValue);
					item.setValue("Value", valueText);
					String field = (String)model.getValueAt(r, 2);
					Long edit2 = (Long)model.getValueAt(r, 3);
					item.setValue("Field", field);
					item.setValue("Edit", edit2);
					cp.addItem(item);
				}
			}
			_data.setSearchItems(cp);
		}
		return _data;
	}
	/**
	 * With sync off the typed text is returned unchanged. Otherwise it returns the search items
	 * and options without line breaks or the fields list, the same form setDefaultValues compares
	 * with the stored query.
	 */
	public String getQueryStringWithOption() {
		if (!_queryInfo._doSync) {
			return _queryArea.getText();
		} else {
			return _queryInfo.getQueryWithNotFields(false) + _queryInfo.getOptionString(false);
		}
	}
	/**
	 * Same as getQueryStringWithOption, but without the order, limit and offset options.
	 */
	public String getQueryString(){
		if (!_queryInfo._doSync) {
			return _queryArea.getText();
		} else {
			return _queryInfo.getQueryWithNotFields(false);
		}
	}
	/**
	 * Returns null only for the new-connection entry; the empty first entry comes back as an empty
	 * string.
	 */
	public String getConnection() {
		String connectionName = (String)_connectionComboBox.getSelectedItem();
		if (connectionName.equals(NEW_CONNECTION)) {
			return null;
		}
		return connectionName;
	}
	/**
	 * Centres the dialog on the whole screen using its current size: a 600×400 dialog on a
	 * 1920×1080 screen goes to (660, 340).
	 */
	private void dialogLocationCenter(JDialog dialog){
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();
		int x = (screenSize.width - dialog.getWidth()) / 2;
		int y = (screenSize.height - dialog.getHeight()) / 2;
		dialog.setLocation(x, y);
	}
	/**
	 * Swaps all four model columns, including the hidden field and edit type, with the row above.
	 * The selection stays on the same index. Each of the eight setValueAt calls fires the model
	 * listener, so the query text is rebuilt each time.
	 */
	public void upTableRow(JTable table) {
		int row = table.getSelectedRow();
		if (row >= 1) {
			TableModel model = table.getModel();
			Object relation1 = model.getValueAt(row - 1, 0);
			Object value1 = model.getValueAt(row - 1, 1);
			Object field1 = model.getValueAt(row - 1, 2);
			Object edit1 = model.getValueAt(row - 1, 3);
			Object relation2 = model.getValueAt(row, 0);
			Object value2 = model.getValueAt(row, 1);
			Object field2 = model.getValueAt(row, 2);
			Object edit2 = model.getValueAt(row, 3);
			model.setValueAt(relation2, row - 1, 0);
			model.setValueAt(value2, row - 1, 1);
			model.setValueAt(field2, row - 1, 2);
			model.setValueAt(edit2, row - 1, 3);
			model.setValueAt(relation1, row, 0);
			model.setValueAt(value1, row, 1);
			model.setValueAt(field1, row, 2);
			model.setValueAt(edit1, row, 3);
			table.repaint();
		}
	}

	/**
	 * Mirror of upTableRow: swaps with the row below when the selected row is not the last.
	 */
	public void downTableRow(JTable table) {
		int row = table.getSelectedRow();
		if (row < table.getRowCount() - 1) {
			TableModel model = table.getModel();
			Object relation1 = model.getValueAt(row + 1, 0);
			Object value1 = model.getValueAt(row + 1, 1);
			Object field1 = model.getValueAt(row + 1, 2);
			Object edit1 = model.getValueAt(row + 1, 3);
			Object relation2 = model.getValueAt(row, 0);
			Object value2 = model.getValueAt(row, 1);
			Object field2 = model.getValueAt(row, 2);
			Object edit2 = model.getValueAt(row, 3);
			model.setValueAt(relation2, row +1, 0);
			model.setValueAt(value2, row + 1, 1);
			model.setValueAt(field2, row + 1, 2);
			model.setValueAt(edit2, row + 1, 3);
			model.setValueAt(relation1, row, 0);
			model.setValueAt(value1, row, 1);
			model.setValueAt(field1, row, 2);
			model.setValueAt(edit1, row, 3);
			table.repaint();
		}
	}

	/**
	 * Opens SearchItemEditDialog with the selected row's relation and value, the field type from
	 * _fieldsCache and the edit type. On change it writes back relation, value and edit type from
	 * res[0], res[1] and res[3], and leaves the field column as it was.
	 */
	public void editTableRow(JTable table) {
		TableModel model = table.getModel();
		int row = table.getSelectedRow();
		String relation = (String)model.getValueAt(row, 0);
		String value = (String)model.getValueAt(row, 1);
		String fieldName = (String)model.getValueAt(row, 2);
		long editType = (Long)model.getValueAt(row, 3);
		SearchItemEditDialog dialog = new SearchItemEditDialog(fieldName, getFieldType(fieldName), editType, value, relation);
		dialog.setIconImage(_dialogIcon);
		dialogLocationCenter(dialog);
		dialog.setVisible(true);
		if (dialog.isModified()) {
			Object[] res = dialog.getSearchItem();
			relation = (String)res[0];
			value = (String)res[1];
			editType = (Long)res[3];
			model.setValueAt(relation, row, 0);
			model.setValueAt(value, row, 1);
			model.setValueAt(editType, row, 3);
		}
	}

	/**
	 * Linear search by exact name in the last fetched field list. It returns null when there is no
	 * cache or no match, so names with a dot suffix must be cut first, as the add-search-item
	 * action does.
	 */
	public String getFieldType(String fieldName){
		if (_fieldsCache != null) {
			for (Map<String, String> fieldData : _fieldsCache) {
				if(fieldData.get("name").equals(fieldName)){
					return fieldData.get("type");
				}
			}
		}
		return null;
	}
	/**
	 * Removing a row fires the model listener, which rebuilds the search part of the query.
	 */
	public void deleteTableRow(JTable table) {
		int row = table.getSelectedRow();

		if (row < table.getRowCount()) {
			DefaultTableModel model = (DefaultTableModel)table.getModel();
			model.removeRow(row);
			table.clearSelection();
			table.repaint();
		}
	}

	/**
	 * Right-click menu of the search table: move up, move down, edit and delete the selected row.
	 * Its items start disabled and follow the selection through valueChanged.
	 */
	private class AttributeTablePopupMenu extends JPopupMenu implements ListSelectionListener {

		/**
		 * Each label ends with its mnemonic letter in parentheses. Casting the VK_ constant to
		 * char gives that letter because letter key codes equal their uppercase character codes.
		 */
		private JMenuItem _menuEdit = new JMenuItem(getResource(350) + "("
				+ (char)KeyEvent.VK_E + ")",
				KeyEvent.VK_E);
		private JMenuItem _menuUp = new JMenuItem(getResource(351) + "("
				+ (char)KeyEvent.VK_U + ")",
				KeyEvent.VK_U);
		private JMenuItem _menuDown = new JMenuItem(getResource(352) + "("
				+ (char)KeyEvent.VK_D + ")",
				KeyEvent.VK_D);
		private JMenuItem _menuDelete = new JMenuItem(getResource(353) + "("
				+ (char)KeyEvent.VK_R + ")",
				KeyEvent.VK_R);
		private JTable _table = null;

		public AttributeTablePopupMenu(JTable table) {

			_table = table;
			_table.getSelectionModel().addListSelectionListener(this);

			_menuUp.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					upTableRow(_table);
				}

			});
			this.add(_menuUp);

			_menuDown.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					downTableRow(_table);
				}

			});
			this.add(_menuDown);

			this.addSeparator();

			_menuEdit.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					editTableRow(_table);
				}
			});
			this.add(_menuEdit);

			_menuDelete.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					deleteTableRow(_table);
				}
			});
			this.add(_menuDelete);

			// Commits an active relation edit before the menu opens, so the row operations see the
			// edited value.
			this.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					if (_table.isEditing()) {
						_table.getCellEditor().stopCellEditing();
					}
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
				}
			});

			_menuEdit.setEnabled(false);
			_menuUp.setEnabled(false);
			_menuDown.setEnabled(false);
			_menuDelete.setEnabled(false);

		}

		/**
		 * Enables all four items, then disables by position. With nothing selected all four are
		 * off, and the first row cannot move up, nor down when it is the only row. The last row
		 * cannot move down.
		 */
		@Override
		public void valueChanged(ListSelectionEvent event) {

			_menuEdit.setEnabled(true);
			_menuUp.setEnabled(true);
			_menuDown.setEnabled(true);
			_menuDelete.setEnabled(true);
			int row = _table.getSelectedRow();
			if (row == -1) {
				_menuEdit.setEnabled(false);
				_menuUp.setEnabled(false);
				_menuDown.setEnabled(false);
				_menuDelete.setEnabled(false);
			} else if (row == 0) {
				if(_table.getRowCount() == 1){
					_menuDown.setEnabled(false);
				}
				_menuUp.setEnabled(false);
			} else if (row == _table.getRowCount() - 1) {
				_menuDown.setEnabled(false);
			}

		}

	}
	/**
	 * Right-click menu of the field table. The select, release and select-all entries exist except
	 * in DELETE_QUERY, which has no checkboxes. Add-search-item exists for GET and DELETE_QUERY,
	 * and set-sort-key only for GET.
	 */
	private class FieldTablePopupMenu extends JPopupMenu implements ListSelectionListener {
		private JMenuItem _menuSelect = new JMenuItem(getResource(330) + "("
				+ (char)KeyEvent.VK_S + ")",
				KeyEvent.VK_S);
		private JMenuItem _menuRelease = new JMenuItem(getResource(331) + "("
				+ (char)KeyEvent.VK_R + ")",
				KeyEvent.VK_R);
		private JMenuItem _menuAddSearchItem = new JMenuItem(getResource(332) + "("
				+ (char)KeyEvent.VK_A + ")",
				KeyEvent.VK_A);
		private JMenuItem _menuSetSortKey= new JMenuItem(getResource(333) + "("
				+ (char)KeyEvent.VK_K + ")",
				KeyEvent.VK_K);
		private JMenuItem _menuAllSelect = new JMenuItem(getResource(334));
		private JMenuItem _menuAllRelease = new JMenuItem(getResource(335));
		private JTable _table = null;

		public FieldTablePopupMenu(JTable table) {

			_table = table;
			_table.getSelectionModel().addListSelectionListener(this);

			if(_dialogType != DIALOG_TYPE.DELETE_QUERY){
				_menuSelect.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						int row = _table.getSelectedRow();
						JCheckBox cb = (JCheckBox) _table.getValueAt(row, getColumnNumberOfSelectCheckBox());
						cb.setSelected(true);
						// setSelected fires no action event, so changeFieldCheckBox is called
						// directly to update the header and _data.
						changeFieldCheckBox(cb);
						_table.repaint();
					}
				});
				this.add(_menuSelect);
				_menuRelease.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						int row = _table.getSelectedRow();
						JCheckBox cb = (JCheckBox) _table.getValueAt(row, getColumnNumberOfSelectCheckBox());
						cb.setSelected(false);
						changeFieldCheckBox(cb);
						_table.repaint();
					}
				});
				this.add(_menuRelease);
				this.addSeparator();
			}

			if(_dialogType == DIALOG_TYPE.GET || _dialogType == DIALOG_TYPE.DELETE_QUERY){
				_menuAddSearchItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						int row = _table.getSelectedRow();
						String fieldName = (String)_table.getValueAt(row, getColumnNumberOfFieldName());
						// Cuts a suffix such as ".code" so that the condition and the type lookup
						// use the base field name.
						if(fieldName.indexOf(".") > 0){
							fieldName = fieldName.substring(0, fieldName.indexOf(".")); //作成者等のフィールドの場合
						}
						// A new condition starts with edit type 0, an empty value and relation
						// "and". A confirmed dialog appends a row, which the model listener turns
						// into query text.
						SearchItemEditDialog dialog = new SearchItemEditDialog(fieldName, getFieldType(fieldName), 0L, "", "and");
						dialog.setIconImage(_dialogIcon);
						dialogLocationCenter(dialog);
						dialog.setVisible(true);
						if (dialog.isModified()) {
							Object[] rowObjcts = new Object[4];
							Object[] res = dialog.getSearchItem();
							rowObjcts[0] = (String)res[0];
							rowObjcts[1] = (String)res[1];
							rowObjcts[2] = res[2];
							rowObjcts[3] = res[3];
							((DefaultTableModel)_searchItemsTable.getModel()).addRow(rowObjcts);
						}
					}
				});
				this.add(_menuAddSearchItem);
			}
			if (_dialogType == DIALOG_TYPE.GET ) {
				_menuSetSortKey.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						int row = _table.getSelectedRow();
						String fieldName = (String) _table.getValueAt(row,
								getColumnNumberOfFieldName());
						if (fieldName.indexOf(".") > 0) {
							fieldName = fieldName.substring(0, fieldName.indexOf(".")); // 作成者等のフィールドの場合
						}
						// setSelectedItem also fires the sort-key combo's listener. A name not in
						// the combo leaves its selection unchanged, but the explicit update below
						// still stores the key.
						_sortKeyField.setSelectedItem(fieldName);
						updateQueryString(QUERY_ITEM_SORTKEY, fieldName);

					}
				});
				this.add(_menuSetSortKey);
				this.addSeparator();
			}

			if(_dialogType != DIALOG_TYPE.DELETE_QUERY){
				_menuAllSelect.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						int rowCount = _table.getRowCount();
						for (int r = 0; r < rowCount; r++) {
							JCheckBox cb = (JCheckBox) _table.getValueAt(r, getColumnNumberOfSelectCheckBox());
							cb.setSelected(true);
							// All boxes are set first and changeFieldCheckBox runs once, with the
							// last box, so the header state and _data are rebuilt a single time.
							// An empty table makes no call.
							if(r == rowCount - 1){
								changeFieldCheckBox(cb);
							}
						}
						_table.repaint();
					}
				});
				this.add(_menuAllSelect);

				_menuAllRelease.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						int rowCount = _table.getRowCount();
						for (int r = 0; r < rowCount; r++) {
							JCheckBox cb = (JCheckBox) _table.getValueAt(r, getColumnNumberOfSelectCheckBox());
							cb.setSelected(false);
							if(r == rowCount - 1){
								changeFieldCheckBox(cb);
							}
						}
						_table.repaint();
					}
				});
				this.add(_menuAllRelease);
			}

			this.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					if (_table.isEditing()) {
						_table.getCellEditor().stopCellEditing();
					}
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
				}
			});

			// Select and release start disabled in every layout, and add-search-item and
			// set-sort-key start disabled in GET; valueChanged enables them per selection.
			_menuSelect.setEnabled(false);
			_menuRelease.setEnabled(false);
			if(_dialogType == DIALOG_TYPE.GET ){
				_menuAddSearchItem.setEnabled(false);
				_menuSetSortKey.setEnabled(false);
			}
		}

		/**
		 * After a selection change, disables entries that do not apply to the row. Add-search-item
		 * goes off for unsearchable types and set-sort-key for unsortable types. Select or release
		 * goes off depending on whether the row's box is ticked, checked only when the layout has
		 * a select column.
		 */
		@Override
		public void valueChanged(ListSelectionEvent event) {

			_menuSelect.setEnabled(true);
			_menuRelease.setEnabled(true);
			if(_dialogType == DIALOG_TYPE.GET ){
				_menuAddSearchItem.setEnabled(true);
				_menuSetSortKey.setEnabled(true);
			}
			int row = _table.getSelectedRow();
			if (row == -1) {
				_menuSelect.setEnabled(false);
				_menuRelease.setEnabled(false);
				if(_dialogType == DIALOG_TYPE.GET){
					_menuAddSearchItem.setEnabled(false);
					_menuSetSortKey.setEnabled(false);
				}
			} else {
				String strFieldType = (String)_table.getValueAt(_table.getSelectedRow(), getColumnNumberOfFieldType());
				FieldType fieldType = FieldType.getEnum(strFieldType);
				if (!isSearchable(fieldType)) {
					_menuAddSearchItem.setEnabled(false);
				}
				if (!isSortable(fieldType)) {
					_menuSetSortKey.setEnabled(false);
				}
				if(getColumnNumberOfSelectCheckBox() != QUERY_DUMY ){
					JCheckBox cb = (JCheckBox)_table.getModel().getValueAt(_table.getSelectedRow(), getColumnNumberOfSelectCheckBox());
					if (cb.isSelected()) {
						_menuSelect.setEnabled(false);
					} else {
						_menuRelease.setEnabled(false);
					}
				}
			}
		}
	}

	/**
	 * Tri-state of the select column: NOT means none ticked, ALL every row ticked, SOME a mix.
	 */
	class TableSelectInfo {
		public static final int NOT = 0;
		public static final int ALL = 1;
		public static final int SOME = 2;
		private int _selectType = NOT;

		public TableSelectInfo() {
		}

		public void setType(int type) {
			_selectType = type;
		}

		public int getType() {
			return _selectType;
		}
	}
	/**
	 * Header cell drawn as a checkbox. ALL shows it ticked and enabled, NOT unticked and enabled,
	 * and SOME ticked but disabled, which is how the mixed state appears.
	 */
	class CheckBoxHeaderRenderer extends JCheckBox implements TableCellRenderer {
		TableSelectInfo _tableSelectInfo = null;

		public CheckBoxHeaderRenderer(TableSelectInfo _info) {
			setBorder(javax.swing.BorderFactory.createRaisedSoftBevelBorder());
			setBorderPainted(true);
			_tableSelectInfo = _info;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (_tableSelectInfo.getType() == TableSelectInfo.ALL) {
				setSelected(true);
				setEnabled(true);
			} else if (_tableSelectInfo.getType() == TableSelectInfo.NOT) {
				setSelected(false);
				setEnabled(true);
			} else if (_tableSelectInfo.getType() == TableSelectInfo.SOME) {
				setSelected(true);
				setEnabled(false);
			}
			return this;
		}
	}
}
