/*
 * Builds the modal dialog used to configure a Kintone component, and lets subclasses decide which
 * parts appear by overriding the abstract flags (hasMode, canSelectField, hasKeyColumn, canSearch,
 * hasQueryOption and others) and createMainPanel. The constructor builds the connection row, the
 * subclass main panel and the save and cancel buttons in that order, then selects the saved
 * connection, restores defaults and clears the _init flag. Choosing a connection reloads the app
 * list through PluginMethods; choosing an app lets the subclass show fields or subtables. Checking
 * fields rewrites the stream definition and field category on the shared KintoneData. Search items
 * and query options go through the nested Query object, which writes each option back into the
 * same KintoneData and, while sync is on, mirrors the built query into the text area.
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
import com.pelvonia.asteria.flowlibrary2.component.kintone.adapter.KintoneData;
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
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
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

/**
 * Kintoneコンポーネント用のダイアログベースクラス。
 *
 */
public abstract class KintoneDialogBase extends DefaultDialog {

  private static final long serialVersionUID = 7665646833795616279L;

  /** 「新しい接続を作成」の文字列定数 */
  private final String NEW_CONNECTION = getResource(201);

  /** ダイアログアイコン */
  private Image _dialogIcon = null;

  // 共通

  /** 接続コンボボックス */
  private JComboBox<String> _connectionComboBox = null;

  /** 接続URLテキストフィールド */
  private JTextField _connectionUrlField = null;

  /** 接続編集ボタン */
  private JButton _connectionEditButton = null;

  /** 接続プロバイダ */
  private ConnectionProvider _connectionProvider = null;

  /** 接続マップ。キーは接続名 */
  private Map<String, KintoneConnectionEntry> _connectionMap = new HashMap<>();

  /** アプリリストコンポーネント */
  private JList<String> _appList = null;

  /** アプリ名とアプリ情報のマップ。キーはアプリ名 */
  private Map<String, Map<String, String>> _appMap = null;

  /** 選択されたアプリのフィールド一覧 */
  private List<Map<String, String>> _fields = null;

  /** フィールドリストコンポーネント */
  private JTable _fieldListTable = null;

  // 選択状態

  /** 選択過程の列挙型 */
  private enum SelectionState {
    /**
     * The three states drive two things: how CheckBoxHeaderRenderer draws the header checkbox, and
     * which state the header click moves to next.
     */
    NOT,    // 全非選択
    ALL,    // 全選択
    SOME    // 一部選択
  }

  /** 選択状態 */
  private SelectionState _selectionState = SelectionState.NOT;

  /**
   * Created with the component name in the constructor and used for the app list and for
   * showFields; the subtable lookups and the test query create their own PluginMethods without a
   * name.
   */
  private PluginMethods _pluginMethods = null;
  /**
   * Set to true by the save button and by replaceMainPanel once construction is over, and set to
   * false by the cancel button; callers read it through isModified after the dialog closes.
   */
  private boolean _modified = false;
  /**
   * True while the constructor builds the dialog; replaceMainPanel does nothing while it is set,
   * and subclasses can test it through isInit to skip work during construction.
   */
  private boolean _init = true;

  // カテゴリ (basic)

  /** KINTONE用のデータ */
  private KintoneData _data = null;

  /** モードコンボボックス */
  private JComboBox<String> _modeComboBox = null;

  /** サブテーブルリストコンポーネント */
  private JTable _subtableTable = null;

  // ソート順

  /** 降順のキーワード */
  private static final String DESC = "desc";

  /** 昇順のキーワード */
  private static final String ASC = "asc";

  // 検索項目

  /** 検索アイテムテーブル */
  protected JTable _searchItemsTable = null;

  /** 問い合わせ文字列テキストエリア */
  private JTextArea _queryArea = null;

  /** ソートキーコンボボックス */
  private JComboBox<String> _sortKeyField = null;

  /** ソートタイプコンボボックス */
  private JComboBox<String> _sortTypeField = null;

  /** 取得件数フィールド */
  private JTextField _limitField = null;

  /** 取得開始位置フィールド */
  private JTextField _offsetField = null;

  /** 同期チェックボックス */
  private JCheckBox _syncCheckBox = null;

  /** インデントチェックボックス */
  private JCheckBox _indentCheckBox = null;

  /** テストボタン */
  private JButton _testButton = null;


  // 問い合わせ文字列

  /** 実行問い合わせ */
  protected Query _query = null;



  /**
   * コンストラクタ。
   *
   * @param frame オーナーのフレーム
   * @param componentName コンポーネント名
   * @param data コンポーネントのデータ
   * @param connectionName 接続名
   * @param connections 接続エントリの配列
   * @param connectionProvider 接続プロバイダ
   *
   * @throws IOException 入出力例外が報告された場合
   */
  public KintoneDialogBase(Frame frame, String componentName, KintoneData data,
      String connectionName, ConnectionEntry[] connections,
      ConnectionProvider connectionProvider) throws IOException
  {
    // The dialog is modal, so show returns only after the save or cancel button disposes it.
    super(frame, getResource(100), true);

    // The data and plugin methods are stored before any panel is built, because createMainPanel in
    // the subclass and the listeners created below read them.
    _data = data;
    _pluginMethods = new PluginMethods(componentName);
    _connectionProvider = connectionProvider;

    // The owner frame's icon is kept so that the search item, result and other subdialogs opened
    // later can use the same icon.
    _dialogIcon = frame.getIconImage();

    // The three children are added in a fixed order: top panel at index 0, main panel at index 1,
    // buttons at index 2; replaceMainPanel depends on the main panel staying at index 1.
    getContentPane().setLayout(
        new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

    // 上部パネル
    getContentPane().add(createTopPanel(connections));

    // メインパネル
    getContentPane().add(createMainPanel());

    // ボタンパネル
    getContentPane().add(createButtonPanel());

    // 接続
    if (!StringUtil.isEmpty(connectionName)) {
      // Selecting a listed connection fires the combo's action listener, so changedConnection runs
      // here while _init is still true; it refreshes the app list, which means the subclass must
      // have created the app list in createMainPanel, and when canSearch is true it clears the
      // query, which needs _query and the search items table already in place.
      _connectionComboBox.setSelectedItem(connectionName);
    }

    // Restores the saved app, subtable and subclass values into the new components after the
    // connection has loaded the app list.
    setDefaultValues();

    // From here on replaceMainPanel is allowed to rebuild the main panel.
    _init = false;

    // 最小ウィンドウサイズにする
    pack();
  }

  // ----------------------------- カテゴリ ----------------------------------

  /**
   * モードコンボボックスを取得する。
   *
   * @return モードコンボボックス
   */
  protected JComboBox<String> getModeComboBox() {
    return _modeComboBox;
  }



  /**
   * フィールドのリストコンポーネントを取得する。
   *
   * @return フィールドのテーブルコンポーネント
   */
  protected JTable getFieldListTable() {
    return _fieldListTable;
  }

  // ----------------------------- 取得 ---------------------------------------

  /**
   * プラグインメソッドのインスタンスを取得する。
   *
   * @return プラグインメソッドのインスタンス
   */
  protected PluginMethods getPluginMethods() {
    return _pluginMethods;
  }

  /**
   * アイコンを取得する。
   *
   * @return このダイアログのアイコン
   */
  protected Image getDialogIcon() {
    return _dialogIcon;
  }

  /**
   * フィールドリストを取得する。
   *
   * @return このダイアログのフィールドリスト
   */
  protected List<Map<String, String>> getFields() {
    return _fields;
  }

  /**
   * 初期化中かどうか。
   *
   * @return 初期化中の場合は<code>true</code>
   */
  protected boolean isInit() {
    return _init;
  }

  // ----------------------------- 共通 ---------------------------------------

  /**
   * リソースの文字列を取得する。
   *
   * @param code 文字列のコード
   *
   * @return 文字列
   */
  protected static String getResource(int code) {
    // Every label, title and error text in the dialog is looked up by numeric code through the
    // KintoneResource singleton.
    return KintoneResource.getInstance().getMessage(code);
  }

  /**
   * 例外メッセージを表示する。
   *
   * @param code メッセージコード
   * @param e 例外
   */
  protected void showError(int code, Exception e) {
    // The localized message goes to the user and the stack trace to standard error; the exception
    // is not rethrown, so callers carry on after the dialog closes.
    MessageDialog.showError(getResource(code));
    e.printStackTrace();
  }

  /**
   * オーナーフレームを取得する。
   *
   * @return オーナーフレーム
   */
  protected Frame getOwnerFrame() {
    return (Frame)getOwner();
  }

  // ----------------------------- 初期化 ---------------------------------------

  /**
   * ダイアログ上部の表示を作成する。
   *
   * @param connections 接続のエントリ配列
   *
   * @return ダイアログ上部の表示
   */
  private JPanel createTopPanel(ConnectionEntry[] connections)
  {
    // 編集ボタン
    _connectionEditButton = createConnectionEditButton();

    // 接続コンボボックス
    _connectionComboBox = createConnectionComboBox(connections);

    // 接続 - 上方
    JPanel topPanel = new JPanel();
    topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
    topPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 3));

    // 接続 - 左側
    JLabel connectionLabel = new JLabel(getResource(202));
    JLabel urlLabel = new JLabel(getResource(203));
    _connectionUrlField = new JTextField();
    _connectionUrlField.setEditable(false);
    connectionLabel.setPreferredSize(new Dimension(80, 18));
    urlLabel.setPreferredSize(new Dimension(80, 18));

    connectionLabel.setMaximumSize(new Dimension(80, 18));
    urlLabel.setMaximumSize(new Dimension(80, 18));
    _connectionUrlField.setPreferredSize(new Dimension(500, 18));
    _connectionUrlField.setMaximumSize(new Dimension(500, 18));

    Component[] connectionObjects = new Component[2];
    connectionObjects[0] = _connectionComboBox;
    connectionObjects[1] = _connectionEditButton;

    topPanel.add(DialogUtil.createBoxs(connectionLabel, connectionObjects, true));
    topPanel.add(DialogUtil.createBox(urlLabel, _connectionUrlField, true));

    // The mode row exists only when the subclass asks for it; otherwise _modeComboBox stays null
    // and getModeComboBox returns null.
    if (hasMode()) {
      // モード
      _modeComboBox = createModeComboBox();

      JLabel modeLabel = new JLabel(getResource(getModeLabelResourceCode()));
      modeLabel.setPreferredSize(new Dimension(80, 18));
      modeLabel.setMaximumSize(new Dimension(80, 18));

      topPanel.add(DialogUtil.createBox(modeLabel, _modeComboBox, true));
    }

    return topPanel;
  }

  /**
   * モードを使用するか
   *
   * @return モードを使用する場合はtrue
   */
  protected abstract boolean hasMode();

  /**
   * モードコンボボックスを生成する
   *
   * @return モードコンボボックス
   */
  protected abstract JComboBox<String> createModeComboBox();

  /**
   * モードのラベルのメッセージコードを返す。
   *
   * @return モードのラベルのメッセージコード
   */
  protected abstract int getModeLabelResourceCode();

  /**
   * メインパネル部分を置き換える。
   */
  protected void replaceMainPanel() {
    // While the constructor is still running this call does nothing, because the constructor adds
    // the main panel and applies defaults itself.
    if (!_init) {
      _modified = true;

      try {
        // The old main panel is replaced at index 1, between the top panel at 0 and the button
        // panel at 2, so the layout order set by the constructor is kept.
        invalidate();
        JPanel mainPanel = createMainPanel();
        getContentPane().remove(1);
        getContentPane().add(mainPanel, 1);

        // The new panel has fresh components, so the saved app, subtable and subclass values are
        // applied again before the dialog is repacked to its preferred size.
        setDefaultValues();

        pack();

        validate();
      }
      catch (IOException e) {
        showError(3000, e);
      }
    }
  }

  // ----------------------------- 接続 ---------------------------------------

  /**
   * 接続編集ボタンを作成する。
   *
   * @return 接続編集ボタン
   */
  private JButton createConnectionEditButton()
  {
    JButton button = new JButton(getResource(114), null);

    button.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e) {
        editConnection();
      }
    });

    return button;
  }

  /**
   * 接続編集ボタン選択時の処理を行う。
   */
  private void editConnection() {
    // The selected name is the key into _connectionMap; for the empty first item or the
    // new-connection item the lookup finds nothing, so the connection dialog gets a null entry to
    // edit.
    String selectedConnection = (String)_connectionComboBox.getSelectedItem();

    // 接続ダイアログ
    KintoneConnectionDialog connectionDialog = new KintoneConnectionDialog(getOwnerFrame());
    connectionDialog.setEditConnection(_connectionMap.get(selectedConnection));
    connectionDialog.show();
    // Only when the user confirmed new connection details is the entry saved, the URL shown and
    // the app list reloaded; otherwise nothing changes.
    if (connectionDialog.hasNewConnectionEntryInfo()) {
      // KINTONE接続情報が存在する場合

      try {
        // 接続を登録する
        KintoneConnectionEntry entry = connectionDialog.updateConnectionEntry(_connectionProvider);

        // The entry is stored under its own name, replacing any entry already held under that
        // name.
        _connectionMap.put(entry.getName(), entry);

        // 接続URLを1行表示
        _connectionUrlField.setText(entry.getUrl());

        // A failure to reload apps is reported on its own, so the saved connection, the URL and
        // the enabled edit button stay in place.
        try {
          // アプリ一覧更新
          refreshAppList();
        }
        catch (IOException e) {
          showError(3000, e);
        }

        // 接続編集ボタン有効化
        _connectionEditButton.setEnabled(true);
      }
      catch (IOException e) {
        showError(3003, e);
      }
    }
  }

  /**
   * 接続コンボボックスを作成する。
   *
   * @param connectionEntries 接続エントリ。存在しない場合は<code>null</code>
   *
   * @return 接続コンボボックス
   */
  private JComboBox<String> createConnectionComboBox(ConnectionEntry[] connectionEntries)
  {
    // The first item is an empty string and the second is the new-connection text; saved
    // connections follow from index 2 in the order of the array.
    JComboBox<String> comboBox = new JComboBox<>();
    comboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    comboBox.setPreferredSize(new Dimension(200, 18));
    comboBox.setMaximumSize(new Dimension(200, 18));
    comboBox.addItem("");
    comboBox.addItem(NEW_CONNECTION);

    // A null array leaves only the two fixed items in the list.
    if (connectionEntries != null) {
      // 接続エントリから接続コンボボックスを作成する
      for (ConnectionEntry connection : connectionEntries) {
        comboBox.addItem(connection.getName());
        // Each entry is cast to KintoneConnectionEntry, so the array is expected to hold only
        // Kintone connections; a different type would throw ClassCastException here.
        _connectionMap.put(connection.getName(), (KintoneConnectionEntry)connection);
      }
    }

    // The listener is attached only after all items are added, so filling the list does not run
    // changedConnection.
    comboBox.addActionListener(new ActionListener(){
      @SuppressWarnings("unchecked")
      @Override
      public void actionPerformed(ActionEvent e) {
        changedConnection((JComboBox<String>)e.getSource());
      }
    });

    return comboBox;
  }

  /**
   * 接続コンボボックスが変更された際の処理を実行する。
   *
   * @param selectedConnection 接続コンボボックス
   */
  private void changedConnection(JComboBox<String> selectedConnection)
  {
    // 接続編集ボタン無効化
    _connectionEditButton.setEnabled(false);

    // The edit button was disabled just above and is enabled again only when the selection
    // resolves to a known entry, so it stays off for the empty item and for a cancelled new
    // connection.
    KintoneConnectionEntry connectionEntry = null;
    String selectedConnectionName = (String)selectedConnection.getSelectedItem();

    if (selectedConnectionName.equals(NEW_CONNECTION)){
      // 新しい接続の場合

      // 接続ダイアログ
      KintoneConnectionDialog connectionDialog = new KintoneConnectionDialog(getOwnerFrame());
      connectionDialog.show();
      // If the user cancels, the method returns with the combo still on the new-connection item,
      // the edit button disabled and the URL and app list unchanged.
      if (!connectionDialog.hasNewConnectionEntryInfo()){
        // 情報無しの場合、何もせずリターン
        return;
      }

      try
      {
        // 新規接続を登録する
        connectionEntry = connectionDialog.createNewConnectionEntry(_connectionProvider);
        // setNewConnection stores the entry in the map before selecting it, so the nested
        // changedConnection fired by that selection finds the entry; this outer call then
        // continues and refreshes the app list a second time.
        setNewConnection(connectionEntry);
      }
      catch (IOException e)
      {
        showError(3003, e);
        return;
      }
    }
    else {
      // 接続が選択された場合

      // 選択された接続を取得する
      connectionEntry = _connectionMap.get(selectedConnectionName);
    }

    // 接続のURL
    String url = "";
    // The empty first item has no entry, so the URL field is cleared and the edit button stays
    // disabled.
    if (connectionEntry != null) {
      url = connectionEntry.getUrl();

      // 接続編集ボタン有効化
      _connectionEditButton.setEnabled(true);
    }
    _connectionUrlField.setText(url);

    // When the subclass supports searching, switching connections resets the query fields, the
    // search items and every row of the search items table.
    if (canSearch()) {
      // クエリクリア
      clearQuery();
    }

    // Errors while loading apps are reported without undoing the connection change.
    try {
      // アプリ一覧更新
      refreshAppList();
    }
    catch (IOException e) {
      showError(3000, e);
    }
  }

  /**
   * 新規接続を設定する。
   *
   * @param connectionEntry 接続エントリ
   */
  private void setNewConnection(KintoneConnectionEntry connectionEntry)
  {
    // A null entry is ignored; otherwise the new name is added to the map and the combo and then
    // selected, which fires the combo's action listener.
    if (connectionEntry != null) {
      _connectionMap.put(connectionEntry.getName(), connectionEntry);
      _connectionComboBox.addItem(connectionEntry.getName());
      _connectionComboBox.setSelectedItem(connectionEntry.getName());

      _connectionUrlField.setText(connectionEntry.getUrl());
    }
  }

  /**
   * 保存ボタンとキャンセルボタンのパネルを作成する。
   *
   * @return 保存ボタンとキャンセルボタンのパネル
   */
  private JPanel createButtonPanel() {
    // 下方パネル
    JPanel downPanel = new JPanel();
    // Save comes first, then a 5 pixel gap, then cancel, laid out left to right with 15 pixel
    // space above and below.
    downPanel.setLayout(new BoxLayout(downPanel, BoxLayout.X_AXIS));

    downPanel.add(createSaveButton());
    downPanel.add(Box.createRigidArea(new Dimension(5, 0)));
    downPanel.add(createCancelButton());

    downPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 15, 0));

    return downPanel;
  }

  /**
   * メインパネルを生成する。
   *
   * @return メインパネル
   *
   * @throws IOException 入出力例外が報告された場合
   */
  protected abstract JPanel createMainPanel() throws IOException;

  /**
   * フィールド名の列位置を取得する。
   *
   * @return フィールド名の列位置
   */
  private int getColumnNumberOfFieldName() {
    // The name column follows the optional checkbox column, so it is at 0 without field selection
    // and at 1 with it.
    if (!canSelectField()) {
      return 0;
    }
    else {
      return 1;
    }
  }

  /**
   * フィールドタイプの列位置を取得する。
   *
   * @return フィールドタイプの列位置
   */
  private int getColumnNumberOfFieldType() {
    // With field selection the columns are checkbox, name, optional key, type, so the type sits at
    // 2, or at 3 when a key column comes before it; without field selection the value returned is
    // 1.
    if (!canSelectField()) {
      return 1;
    }
    else if (hasKeyColumn()) {
      return 3;
    }
    else {
      return 2;
    }
  }

  // ----------------------------- フィールド ---------------------------------

  /**
   * セルがチェック可能かどうかチェックする。
   *
   * @param row 行位置
   * @param column 列位置
   * @param fieldType フィールドタイプ
   *
   * @return チェック可能な場合は<code>true</code>、そうでない場合は<code>false</code>
   */
  protected abstract boolean checkable(int row, int column, FieldType fieldType);

  /**
   * アプリリストのスクロールペインを作成する。
   *
   * @return アプリリストのスクロールペイン。
   *
   * @throws IOException 入出力例外が報告された場合
   */
  protected JScrollPane createAppListPanel() throws IOException
  {
    // アプリ名とアプリ情報のマップを取得する
    _appMap = getAppInfoMap();

    // アプリ名のリストを取得する
    List<String> appNames = getSortedAppNames(_appMap);

    // アプリ名のモデルを作成する
    DefaultListModel<String> model = new DefaultListModel<>();
    // The list model is filled in sorted name order; the app map itself is keyed by app name.
    for (String name : appNames){
      model.addElement(name);
    }

    _appList = new JList<>(model);

    // Every row gets the same table icon, and only one app can be selected at a time.
    _appList.setCellRenderer(new AppListCellRenderer());
    _appList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // 選択時の処理
    _appList.addListSelectionListener(new ListSelectionListener(){
      @Override
      public void valueChanged(ListSelectionEvent e) {
        String name = _appList.getSelectedValue();
        // An empty name is ignored, leaving the stored app id as it is.
        if (StringUtil.isEmpty(name)){
          return;
        } else {
          if (_data.getAppId() != getAppId(name)){
            // The app id for the name is written into the data and then the subclass hook is told
            // the app name, so it can load fields or subtables for that app.
            _data.setAppId(getAppId(name));
            abstractSelectApp(name);
          }
        }
      }
    });

    JScrollPane pane = new JScrollPane(_appList);
    pane.setPreferredSize(new Dimension(200, 300));

    // The scroll pane keeps its default border, wrapped inside 3 pixels of empty space on the left
    // and right.
    Border defaultBorder = pane.getBorder();
    pane.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(0, 3, 0, 3), defaultBorder));

    return pane;
  }

  /**
   * アプリ情報のマップを取得する。
   *
   * @return アプリ情報のマップ
   *
   * @throws IOException 入出力例外が報告された場合
   */
  private Map<String, Map<String, String>> getAppInfoMap() throws IOException
  {
    // getConnection returns null only for the new-connection item, which yields an empty map; the
    // empty first item is passed on as an empty string.
    String connectionName = getConnection();
    if (connectionName != null){
      Map<String, Map<String, String>> res = _pluginMethods.getApplicationList(connectionName);

      return res;
    }

    return new HashMap<>();
  }

  /**
   * ソートされたアプリ名を取得する。
   *
   * @param appInfoMap アプリ情報マップ
   *
   * @return ソートされたアプリ名のリスト
   */
  private List<String> getSortedAppNames(Map<String, Map<String, String>> appInfoMap)
  {
    // Names are sorted by natural String order, so uppercase comes before lowercase: the keys b, A
    // and a come out as A, a, b.
    List<String> appNames = new ArrayList<>(appInfoMap.keySet());
    Collections.sort(appNames);

    return appNames;
  }

  /**
   * アプリリストを更新する。
   *
   * @throws IOException 入出力例外が報告された場合
   */
  public void refreshAppList() throws IOException
  {
    // The selected name is saved before the model is emptied, so the same app can be selected
    // again if it still exists on the connection; _appList must already exist.
    String selectedApp = _appList.getSelectedValue();

    DefaultListModel<String> model = (DefaultListModel<String>)_appList.getModel();
    // Emptying the model also clears the list selection.
    model.removeAllElements();

    // フィールドテーブルクリア
    if (_fieldListTable != null) {
      // The field rows belong to the previous app list, so they are dropped along with any
      // selection.
      _fieldListTable.clearSelection();
      DefaultTableModel fieldTableModel = (DefaultTableModel)_fieldListTable.getModel();
      fieldTableModel.setRowCount(0);
    }

    // アプリ名とアプリ情報のマップを取得する
    _appMap = getAppInfoMap();

    List<String> appNames = getSortedAppNames(_appMap);
    for (String name : appNames){
      model.addElement(name);

      // Reselecting the remembered name fires the app selection listener, which may call
      // abstractSelectApp again for that app.
      if (name.equals(selectedApp)){
        _appList.setSelectedValue(name, false);
      }
    }
  }

  /**
   * クエリをクリアする
   */
  protected void clearQuery() {
    // クエリクリア
    setQueryFields(null);
    // Both query setters refresh the text area through sync; removing the rows below then fires
    // the search items table listener, which sets the search items again from the now empty table.
    setSearchItems(null);

    // The search items table must exist whenever this runs, so a subclass that can search must
    // create it in createMainPanel.
    DefaultTableModel model = (DefaultTableModel)_searchItemsTable.getModel();
    model.setRowCount(0);
    _searchItemsTable.repaint();
  }

  /**
   * フィールドテーブルの選択状態を更新する。
   */
  private void fieldTableHeaderUpdate() {
    // The checked count is taken from the checkbox in column 0 of every row.
    TableModel model = _fieldListTable.getModel();
    int selectCount = 0;

    for (int row = 0; row < model.getRowCount(); row++) {
      JCheckBox cb = (JCheckBox)model.getValueAt(row, 0);
      if (cb.isSelected()){
        selectCount++;
      }
    }

    // Equal counts give ALL, which also holds for an empty table where 0 equals 0; one or more
    // checked but not all gives SOME, and zero checked on a non-empty table leaves the state
    // unchanged. For example, 2 of 5 checked gives SOME.
    if (selectCount == model.getRowCount()){
      _selectionState = SelectionState.ALL;
    }
    else if (selectCount > 0) {
      _selectionState = SelectionState.SOME;
    }
  }

  /**
   * フィールドリストを初期化する。
   *
   * @return フィールドリスト。ストリーム定義が存在しない場合は<code>null</code>
   */
  protected List<String> initFields()
  {
    // The stream definition saved in the data decides which rows start checked; without one the
    // method returns null and checks nothing.
    FieldDefinition fd = _data.getStreamDefinition();
    if (fd == null) {
      // スキーマが空の場合
      return null;
    }

    // 初期値を配置する
    List<String> fieldNames = new ArrayList<>();
    // The table must already hold the rows for the current app, so this is meant to run after
    // showFields or showSubtableFieldList.
    TableModel model = _fieldListTable.getModel();
    int fieldSize = fd.size();

    for (int i = 0; i < fieldSize; i++) {
      // フィールドの情報をもとにチェックを入れる
      Field f = fd.getField(i);
      String name = f.getName();

      // Each stream field is matched by exact name against the name column, so a stored name such
      // as creator.name matches only the expanded row of that name; stream fields with no matching
      // row are skipped.
      for (int row = 0; row < model.getRowCount(); row++) {
        JCheckBox cb = (JCheckBox)model.getValueAt(row, 0);
        String fieldName = (String)model.getValueAt(row, getColumnNumberOfFieldName());
        if (fieldName.equals(name)) {
          cb.setSelected(true);
          fieldNames.add(fieldName);
          break;
        }
      }
    }

    // The header checkbox state is worked out again from the rows just checked.
    fieldTableHeaderUpdate();

    if (hasKeyColumn()) {
      // キー列が存在する場合キーの初期化を行う
      initFieldListKey();
    }

    // The returned names follow the order of the stream definition, not the table order.
    return fieldNames;
  }

  /**
   * フィールドリストのキーを初期化する。
   */
  private void initFieldListKey() {
    // カテゴリプロパティ
    CategoryProperty propFields = _data.getFields();
    // Only category rows whose Key value is true are used; each one checks the key checkbox of the
    // row with the same name.
    if (propFields != null){
      DefaultTableModel model = (DefaultTableModel)_fieldListTable.getModel();

      for (int i = 0; i < propFields.getRowCount(); i++) {
        // フィールドの情報をもとにチェックを入れる
        CategoryItem item = propFields.getItem(i);

        // The Key value is read as a Boolean and unboxed, so each category row is expected to hold
        // a Boolean under Key.
        Boolean key = (Boolean)item.getValue("Key");
        if (key){
          // キーが選択されている場合
          String name = (String)item.getValue("Name");

          for (int row = 0; row < model.getRowCount(); row++) {
            // チェック
            JCheckBox cb = (JCheckBox)model.getValueAt(row, 2);
            String fieldName = (String)model.getValueAt(row, getColumnNumberOfFieldName());
            if (fieldName.equals(name)) {
              cb.setSelected(true);
              break;
            }
          }
        }
      }
    }
  }


  /**
   * アプリリストを初期化する。
   */
  private void initAppList() {
    // An empty stored app id selects nothing; otherwise the app whose appId entry equals the
    // stored id is selected and scrolled into view.
    String defaultAppId = _data.getAppId();
    if (!StringUtil.isEmpty(defaultAppId)) {
      for (String appName : _appMap.keySet()){
        Map<String, String> appInfo = _appMap.get(appName);

        // The map is a HashMap, so when several apps share an id the one found first in iteration
        // order wins and the loop stops.
        if (appInfo.get("appId").equals(defaultAppId)) {
          // アプリ名が選択されている場合
          _appList.setSelectedValue(appName, true);
          // The subclass hook is also called directly here, so field or subtable lists are loaded
          // for the restored app.
          abstractSelectApp(appName);
          break;
        }
      }
    }
  }

  /**
   * アプリが選択された時の処理をする。
   *
   * @param appName アプリ名
   */
  protected abstract void abstractSelectApp(String appName);

  /**
   * 初期表示かつ、カテゴリから情報が存在する場合はプロパティ画面にセットする。
   */
  protected abstract void abstractSetDefaultValues();

  /**
   * フィールドリストを持つかどうか
   *
   * @return フィールドリストを持つ場合はtrue
   */
  protected abstract boolean hasFieldList();

  // ----------------------------- デフォルトの設定 -----------------------------

  /**
   * デフォルトの初期値の設定
   */
  private void setDefaultValues()
  {
    // The app goes first because the subtable rows checked next only exist once the subclass has
    // loaded them for that app.
    initAppList();

    // For subtable dialogs the saved subtable name selects the first row with the same name, and
    // the field list for it is shown when the subclass has one.
    if (isSubtable()) {
      // サブテーブルの処理
      String subtableName = _data.getSubtableName();

      TableModel model = _subtableTable.getModel();
      for (int row = 0; row < model.getRowCount(); row++) {
        String name = (String)model.getValueAt(row, 0);

        if (subtableName.equals(name)) {
          _subtableTable.setRowSelectionInterval(row, row);

          if (hasFieldList()) {
            showSubtableFieldList(subtableName);
          }

          break;
        }
      }
    }

    // Subclass-specific values are applied last, after the app and subtable lists are in place.
    abstractSetDefaultValues();
  }

  /**
   * サブテーブルか返す
   *
   * @return サブテーブルの場合はtrue
   */
  protected abstract boolean isSubtable();

  /**
   * サブテーブルのフィールドリストをクリアする。
   *
   */
  protected void clearSubtableFieldList() {
    // Does nothing before createFieldsPanel has run; afterwards it removes every row but keeps the
    // columns.
    if (_fieldListTable != null) {
      DefaultTableModel model = (DefaultTableModel)_fieldListTable.getModel();
      model.setRowCount(0);
    }
  }

  /**
   * キー項目を持つかどうか
   *
   * @return キー項目を持つ場合はtrue
   */
  protected abstract boolean hasKeyColumn();

  /**
   * フィールドリストのカラムを取得する。
   *
   * @return フィールドリストのカラム
   */
  private String[] getFieldListColumnNames()
  {
    // The headers must line up with the row arrays built in createRowData: an empty header over
    // the checkbox column when fields can be selected, then name, then the optional key header,
    // then type.
    List<String> columns = new ArrayList<>();

    if (canSelectField()) {
      // フィールド選択を持つ場合
      columns.add("");
    }

    columns.add(getResource(420));

    if (hasKeyColumn()) {
      columns.add(getResource(422));
    }

    columns.add(getResource(421));

    // With both a selection column and a key column this gives four headers; with neither it gives
    // two, name and type.
    return columns.toArray(new String[columns.size()]);
  }

  /**
   * フィールドリストのスクロールペインを作成する。
   *
   * @return フィールドリストのスクロールペイン。
   */
  protected JScrollPane createFieldsPanel()
  {
    // フィールドリストモデルの作成
    String[] columnNames   = getFieldListColumnNames();

    // Only checkbox cells are editable: column 0 when fields can be selected, and column 2 when
    // there is a key column.
    DefaultTableModel tableModel = new DefaultTableModel(columnNames, 0) {

      @Override
      public boolean isCellEditable(int row, int col) {
        // Other columns hold plain strings and stay read-only.
        if ((col == 0 && canSelectField()) || (col == 2 && hasKeyColumn())) {
          //チェックボックスの場合
          return true;
        }
        else {
          return false;
        }
      }
    };

    // フィールドリスト用テーブル
    _fieldListTable = new JTable(tableModel) {

      // One renderer instance is shared by all checkbox cells and re-enabled or disabled for each
      // cell just before it is used.
      private TableCellRenderer genericRenderer =
          new ComponentCellRenderer(KintoneConstants.TABLE_FOREGROUND_COLOR,
              KintoneConstants.TABLE_BACKGROUND_COLOR);

      // The editor is bound to this table's model; the override returns the component the base
      // editor holds, cast to JComponent.
      private TableCellEditor genericEditor =
          new ComponentCellEditor((DefaultTableModel)this.getModel()) {

            @Override
            public Object getCellEditorValue() {
              JComponent value = (JComponent)super.getCellEditorValue();
              return value;
            }
          };

      @Override
      public TableCellRenderer getCellRenderer(int row, int col) {
        // Cells holding a component (the checkboxes) use the shared renderer, enabled only when
        // the subclass reports the cell as checkable for that row's field type; string cells use
        // the default renderer.
        Object o = ((DefaultTableModel)this.getModel()).getValueAt(row, col);
        TableCellRenderer renderer;

        if (o instanceof JComponent) {
          FieldType fieldType = getFieldType(row);

          ((ComponentCellRenderer)genericRenderer).setEnabled(
              checkable(row, col, fieldType));

          renderer = genericRenderer;
        }
        else {
          renderer = super.getCellRenderer(row, col);
        }
        return renderer;
      }

      @Override
      public TableCellEditor getCellEditor(int row, int col) {
        // The same split applies to editing: checkbox cells get the shared component editor, the
        // rest the default editor.
        Object o = this.getValueAt(row, col);
        TableCellEditor editor;

        if (o instanceof JComponent) {
          editor = genericEditor;
        }
        else {
          editor = super.getCellEditor(row, col);
        }
        return editor;
      }

      @Override
      public Component prepareEditor(TableCellEditor editor, int row, int column) {
        // The editing component gets the same colours as the rendered cell, so a cell does not
        // change look when it starts editing.
        Component c = super.prepareEditor(editor, row, column);
        c.setBackground(KintoneConstants.TABLE_BACKGROUND_COLOR);
        c.setForeground(KintoneConstants.TABLE_FOREGROUND_COLOR);

        FieldType fieldType = getFieldType(row);

        // A cell the subclass does not allow for this field type gets a disabled editor.
        c.setEnabled(checkable(row, column, fieldType));

        return c;
      }
    };

    // 選択背景色の設定
    _fieldListTable.setSelectionBackground(KintoneConstants.TABLE_BACKGROUND_COLOR);
    _fieldListTable.setSelectionForeground(KintoneConstants.TABLE_FOREGROUND_COLOR);

    // テーブル行の高さを設定する
    _fieldListTable.setRowHeight(20);

    // The column model is read after the table is built, so the column indexes here follow the
    // headers from getFieldListColumnNames.
    DefaultTableColumnModel columnModel = (DefaultTableColumnModel)_fieldListTable.getColumnModel();

    if (canSelectField()) {
      // Field選択の場合

      // 第1列の幅を最小化し、ヘッダの表示を変更する。
      TableColumn selectCheckBoxColumn = columnModel.getColumn(0);
      // The header of the checkbox column shows the shared selection state, and the column is held
      // to 22 pixels wide.
      selectCheckBoxColumn.setHeaderRenderer(new CheckBoxHeaderRenderer());
      selectCheckBoxColumn.setMaxWidth(22);
      selectCheckBoxColumn.setMinWidth(22);

      if (hasKeyColumn()) {
        // The key checkbox column, at index 2 in this layout, is held to 40 pixels.
        TableColumn fieldKeyCheckBoxColumn = columnModel.getColumn(2);
        fieldKeyCheckBoxColumn.setMaxWidth(40);
        fieldKeyCheckBoxColumn.setMinWidth(40);
      }

      // The default header is replaced by one whose clicks on column 0 check or uncheck every row.
      _fieldListTable.setTableHeader(createSelectableTableHeader(columnModel));
    }

    // フィールド名の幅を設定する
    TableColumn fieldNameColumn = columnModel.getColumn(getColumnNumberOfFieldName());
    // The name column is found through getColumnNumberOfFieldName, so it is right both with and
    // without the checkbox column.
    fieldNameColumn.setPreferredWidth(200);
    fieldNameColumn.setMinWidth(20);

    // ポップアップを表示させる
    _fieldListTable.setComponentPopupMenu(new FieldTablePopupMenu(_fieldListTable));

    // クリック時に行を選択させる
    _fieldListTable.addMouseListener(new MouseListener()
    {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A click selects just the clicked row, which also updates which popup menu items are
        // enabled.
        int row = _fieldListTable.rowAtPoint(e.getPoint());
        _fieldListTable.clearSelection();
        _fieldListTable.addRowSelectionInterval(row, row);
      }

      @Override
      public void mouseEntered(MouseEvent e) {
      }

      @Override
      public void mouseExited(MouseEvent e) {
      }

      @Override
      public void mousePressed(MouseEvent e) {
      }

      @Override
      public void mouseReleased(MouseEvent e) {
      }
    });

    // The vertical scroll bar stays visible so the table width does not change as rows are added.
    JScrollPane pane = new JScrollPane(_fieldListTable);

    // 縦スクロールバーを常に表示
    pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

    return pane;
  }

  // ----------------------------- サブテーブルリスト -------------------------

  /**
   * サブテーブルリストのスクロールペインを作成する。
   *
   * @return サブテーブルリストのスクロールペイン
   */
  protected JScrollPane createSubtableListPanel()
  {
    // サブテーブルリストモデルの作成
    String[] columnNames = { getResource(423) };

    // The single column holds subtable names and no cell can be edited.
    DefaultTableModel subtableTableModel = new DefaultTableModel(columnNames, 0) {

      @Override
      public boolean isCellEditable(int row, int col) {
        return false;
      }
    };

    // サブテーブルリスト用テーブル
    _subtableTable = new JTable(subtableTableModel) {

      // Subtable rows hold only strings, so the component renderer and editor below are used only
      // if a cell ever holds a component.
      private TableCellRenderer genericRenderer =
          new ComponentCellRenderer(KintoneConstants.TABLE_FOREGROUND_COLOR,
              KintoneConstants.TABLE_BACKGROUND_COLOR);

      private TableCellEditor genericEditor =
          new ComponentCellEditor((DefaultTableModel)this.getModel()) {

            @Override
            public Object getCellEditorValue() {
              JComponent value = (JComponent)super.getCellEditorValue();
              return value;
            }
          };

      @Override
      public TableCellRenderer getCellRenderer(int row, int col) {
        Object o = ((DefaultTableModel)this.getModel()).getValueAt(row, col);
        TableCellRenderer renderer;

        if (o instanceof JComponent) {
          ((ComponentCellRenderer)genericRenderer).setEnabled(true);

          renderer = genericRenderer;
        }
        else {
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
        }
        else {
          editor = super.getCellEditor(row, col);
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
    // Only one subtable can be selected, because the data stores a single subtable name.
    _subtableTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // 選択背景色の設定
    _subtableTable.setSelectionBackground(KintoneConstants.TABLE_BACKGROUND_COLOR);
    _subtableTable.setSelectionForeground(KintoneConstants.TABLE_FOREGROUND_COLOR);

    // テーブル行の高さを設定する
    _subtableTable.setRowHeight(20);

    _subtableTable.addMouseListener(new MouseListener() {

      @Override
      public void mouseReleased(MouseEvent e)
      {
      }

      @Override
      public void mousePressed(MouseEvent e) {
      }

      @Override
      public void mouseExited(MouseEvent e) {
      }

      @Override
      public void mouseEntered(MouseEvent e) {
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        // The table has a single column, so the selected cell is the subtable name; it is stored
        // in the data straight away.
        String subtableName = (String)_subtableTable.getValueAt(
            _subtableTable.getSelectedRow(), _subtableTable.getSelectedColumn());
        _data.setSubtableName(subtableName);

        // The fields of the chosen subtable are listed only when the subclass allows field
        // selection.
        if (canSelectField()) {
          showSubtableFieldList(subtableName);
        }
      }
    });

    JScrollPane pane = new JScrollPane(_subtableTable);

    // 縦スクロールバーを常に表示
    pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

    return pane;
  }

  /**
   * サブテーブルに属するフィールドリストを表示する。
   *
   * @param subtableName サブテーブル名
   */
  private void showSubtableFieldList(String subtableName)
  {
    // Nothing is loaded until an app id has been stored in the data.
    String appId = _data.getAppId();
    if (appId == null) {
      return;
    }

    // A PluginMethods created without a component name is used here, unlike showFields.
    PluginMethods pm = new PluginMethods();

    try
    {
      // An open checkbox editor is cancelled before the rows it belongs to are removed.
      if(_fieldListTable.isEditing() == true) {
        _fieldListTable.getCellEditor().cancelCellEditing();
      }

      // フィールド一覧の取得
      List<Map<String, String>> fields = pm.getApplicationFieldList(getConnection(), appId);

      // フィールドリストに追加
      DefaultTableModel model = (DefaultTableModel)_fieldListTable.getModel();

      // フィールドリストの初期化
      model.setRowCount(0);

      // Only fields whose subtable entry equals the given name are listed; the others belong to
      // the app itself or to other subtables.
      for (Map<String, String> fieldData : fields) {
        String fieldName = fieldData.get("name");
        String subtable = fieldData.get("subtable");

        if (!subtableName.equals(subtable)) {
          continue;
        }

        String strType = fieldData.get("type");
        // addRow can add several rows for one field when the dialog reads data, for example a name
        // row and a code row for a user field.
        addRow(model, fieldName, strType, FieldType.getEnum(strType));
      }

      // The full field list of the app is kept, not only the subtable's fields, so getFieldType
      // can look up any field by name.
      _fields = fields;

      // New rows start unchecked, so the header state goes back to NOT and the header is redrawn.
      _selectionState = SelectionState.NOT;
      _fieldListTable.getTableHeader().repaint();
    }
    catch (IOException e)
    {
      showError(3001, e);
    }
  }

  /**
   * アプリに属するサブテーブルリストを表示する。
   *
   * @param appName アプリ名
   */
  protected void showSubtableList(String appName)
  {
    // An app name that is not in the app map, or a missing map, leaves the subtable list as it is.
    String appId = getAppId(appName);
    if (appId == null) {
      return;
    }

    PluginMethods pm = new PluginMethods();

    try
    {
      List<String> subtableNameList = new ArrayList<>();

      // フィールド一覧の取得
      List<Map<String, String>> fields = pm.getApplicationFieldList(getConnection(), appId);

      // サブテーブルリストに追加
      DefaultTableModel model = (DefaultTableModel)_subtableTable.getModel();

      // リストの初期化
      model.setRowCount(0);

      // A field counts as a subtable when its type string equals the text of FieldType.SUBTABLE.
      for (Map<String, String> fieldData : fields) {
        String fieldType = fieldData.get("type");
        if (fieldType.equals(FieldType.SUBTABLE.toString())) {
          // サブテーブル名を取得
          subtableNameList.add(fieldData.get("name"));
        }
      }

      // Subtable names are shown in sorted order, whatever order the service returned them in.
      Collections.sort(subtableNameList);

      // サブテーブルリストに名前を登録
      for (String subtableName : subtableNameList){
        model.addRow(new Object[] {subtableName});
      }

      // The full field list is kept for later lookups by name.
      _fields = fields;
    }
    catch (IOException e)
    {
      showError(3001, e);
    }
  }

  /**
   * フィールドのタイプを取得する。
   *
   * @param row 行位置
   *
   * @return フィールドタイプ
   */
  private FieldType getFieldType(int row)
  {
    // The row's type string is read from the type column and turned into the enum through
    // FieldType.getEnum.
    String strFieldType = (String)_fieldListTable.getModel().getValueAt(row,
        getColumnNumberOfFieldType());
    FieldType fieldType = FieldType.getEnum(strFieldType);

    return fieldType;
  }

  /**
   * フィールド全選択列を持つテーブルヘッダーを作成する。
   *
   * @param columnModel 列モデル
   *
   * @return フィールド全選択列を持つテーブルヘッダー
   */
  private JTableHeader createSelectableTableHeader(
      DefaultTableColumnModel columnModel)
  {
    // The header gets the same column model as the table, so its column positions match the
    // table's.
    JTableHeader header = new JTableHeader(columnModel);
    header.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        int column = _fieldListTable.columnAtPoint(e.getPoint());
        if (column == 0) {
          // A click on column 0 moves NOT to ALL, ALL to NOT and SOME to ALL; for example, with 2
          // of 5 rows checked, one click checks all 5.
          switch (_selectionState) {
          case NOT:
            _selectionState = SelectionState.ALL;
            break;
          case ALL:
            _selectionState = SelectionState.NOT;
            break;
          case SOME:
            _selectionState = SelectionState.ALL;
            break;
          }

          TableModel model = _fieldListTable.getModel();
          // ALL checks every row; NOT unchecks every row.
          boolean isSelect = _selectionState == SelectionState.ALL ? true : false;
          for (int row = 0; row < model.getRowCount(); row++) {
            JCheckBox checkBox = (JCheckBox)model.getValueAt(row, 0);
            checkBox.setSelected(isSelect);
            // The same checkbox object is put back so the model fires a change event for the cell.
            model.setValueAt(checkBox, row, 0);
          }

          // The stream definition, field category and query fields are rebuilt from the new
          // checks.
          updateFields();

          _fieldListTable.repaint();
          _fieldListTable.getTableHeader().repaint();
        }
      }
    });

    // 再配置は不可とする
    header.setReorderingAllowed(false);

    return header;
  }

  /**
   * 指定したフィールドタイプが検索可能かどうか判定する。<br>
   * ID、リビジョン、サブテーブルは検索できない。<br>
   *
   * @param kintoneType KINTONEのフィールドタイプ
   *
   * @return 検索可能な場合はtrue
   */
  private boolean isSearchable(FieldType kintoneType)
  {
    // ID, revision and subtable fields cannot be added as search items; every other type can.
    switch (kintoneType) {
    case __ID__:
    case __REVISION__:
    case SUBTABLE:
      return false;
    default:
      return true;
    }
  }

  /**
   * 指定したアプリ名のIDを取得する。
   *
   * @param appName アプリ名
   *
   * @return IDの文字列
   */
  protected String getAppId(String appName) {
    // Returns null before any app list has been loaded.
    if (_appMap == null) {
      return null;
    }

    // The name is expected to be a key of the app map; the map value holds the app id under appId.
    Map<String, String> appInfo = _appMap.get(appName);
    return appInfo.get("appId");
  }

  /**
   * JCheckBoxを作成する。
   *
   * @return JCheckBox
   */
  protected JCheckBox createCheckBox() {
    // Each row gets its own checkbox; toggling it recomputes the header state and rebuilds the
    // stream definition, category and query fields through changeFieldCheckBox.
    JCheckBox checkBox = new JCheckBox();

    checkBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // チェック状態が変更された場合
        JCheckBox checkBox = (JCheckBox)e.getSource();
        changeFieldCheckBox(checkBox);

        _fieldListTable.repaint();
      }
    });

    return checkBox;
  }

  /**
   * KeyのJCheckBoxを作成する。
   *
   * @return KeyのJCheckBox
   */
  private JCheckBox createKeyCheckBox() {
    // Toggling any key checkbox scans all rows: each row whose key is checked gets its select
    // checkbox checked too, so a key field is always also a selected field; unchecking a key
    // leaves the select checkbox as it is.
    JCheckBox checkBox = new JCheckBox();

    checkBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // チェック状態が変更された場合
        _fieldListTable.repaint();

        TableModel model = _fieldListTable.getModel();

        // Column 0 is the select checkbox and column 2 the key checkbox, which matches the layout
        // with both columns.
        for (int row = 0; row < model.getRowCount(); row++) {
          JCheckBox selectCheckBox = (JCheckBox)model.getValueAt(row, 0);
          JCheckBox keyCheckBox = (JCheckBox)model.getValueAt(row, 2);

          if (keyCheckBox.isSelected()) {
            selectCheckBox.setSelected(true);
          }
        }

        // The category is rebuilt so the Key values follow the key checkboxes.
        updateFields();
      }
    });

    return checkBox;
  }

  /**
   * フィールド選択チェックボックスの状態から選択状態を更新し、フィールドを更新する。
   *
   * @param checkBox 変更されたチェックボックス
   */
  private void changeFieldCheckBox(JCheckBox checkBox) {
    // The state is recomputed from every row, not from the checkbox passed in.
    TableModel model = _fieldListTable.getModel();
    boolean isSelectedAll = true;
    boolean isSelectedNone = true;
    for (int row = 0; row < model.getRowCount(); row++) {
      JCheckBox cb = (JCheckBox)model.getValueAt(row, 0);
      if (!cb.isSelected()){
        isSelectedAll = false;
      }
      else {
        isSelectedNone = false;
      }
    }
    // All checked gives ALL, none checked gives NOT, anything else gives SOME; an empty table
    // counts as all checked and gives ALL.
    if (isSelectedAll) {
      _selectionState = SelectionState.ALL;
    }
    else if (isSelectedNone) {
      _selectionState = SelectionState.NOT;
    }
    else {
      _selectionState = SelectionState.SOME;
    }

    _fieldListTable.getTableHeader().repaint();

    updateFields();
  }

  /**
   * 保存ボタンを作成する。
   *
   * @return 保存ボタン
   */
  private JButton createSaveButton()
  {
    // Save only marks the dialog as modified and closes it; the caller then reads isModified and
    // the data through getModifiedData.
    JButton button = new JButton(getResource(110), null);

    button.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e) {
        _modified = true;

        // Changes already written into the data while the dialog was open are not undone by either
        // button.
        dispose();
      }
    });

    return button;
  }

  /**
   * キャンセルボタンを作成する。
   *
   * @return キャンセルボタン。
   */
  private JButton createCancelButton()
  {
    // Cancel clears the modified flag, including one set earlier by replaceMainPanel, before
    // closing.
    JButton button = new JButton(getResource(111), null);

    button.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e) {
        _modified = false;

        dispose();
      }
    });

    return button;
  }

  /**
   * 変更されたかどうかを判定する。
   *
   * @return 変更された場合は<code>true</code>
   */
  public boolean isModified() {
    return _modified;
  }

  /**
   * データを取得する。
   *
   * @return データ
   */
  protected KintoneData getData()
  {
    return _data;
  }

  /**
   * 接続データを取得する。
   *
   * @return 接続
   */
  public String getConnection()
  {
    // The empty first item is returned as an empty string, not null.
    String connection = (String)_connectionComboBox.getSelectedItem();
    // Only the new-connection item maps to null, which callers such as getAppInfoMap treat as
    // having no connection.
    if (connection.equals(NEW_CONNECTION) == true) {
      // 「新しい接続」が選択されている場合は、nullを返す
      return null;
    }
    else {
      return connection;
    }
  }

  /**
   * フィールドのフィールド表示が出来るか。
   *
   * @param fieldType フィールドタイプ
   * @param isSubtable サブテーブルの場合はtrue
   *
   * @return 出来る場合はtrue
   */
  protected abstract boolean canDisplayField(FieldType fieldType, boolean isSubtable);

  /**
   * GetかPutか。
   *
   * @return Getならtrue
   */
  protected abstract boolean isGet();

  /**
   * フィールド行を追加する
   *
   * @param model DefaultTableModel
   * @param fieldName フィールド名
   * @param strType フィールドタイプ
   * @param fieldType フィールドタイプ
   */
  protected void addRow(DefaultTableModel model, String fieldName, String strType, FieldType
    fieldType)
  {
    // When the dialog writes data, each field gets exactly one row under its own name.
    if (!isGet()) {
      model.addRow(createRowData(fieldName, strType));
    }
    else {
      // Get
      switch (fieldType) {
      // When the dialog reads data, user, organization, group, creator and modifier fields are
      // split into a name row and a code row, for example owner.name and owner.code, both with the
      // original type string.
      case CREATOR: // fall through
      case MODIFIER: // fall through
      case USER_SELECT: // fall through
      case ORGANIZATION_SELECT: // fall through
      case GROUP_SELECT:
        Object[] nameRowData = createRowData(fieldName + ".name", strType);
        model.addRow(nameRowData);
        Object[] codeRowData = createRowData(fieldName + ".code", strType);
        model.addRow(codeRowData);
        break;
      // A file field is split into four rows; a field named attach gives attach.fileKey,
      // attach.name, attach.contentType and attach.size, each with type FILE.
      case FILE:
        Object[] fileKeyRowData = createRowData(fieldName + ".fileKey", strType);
        model.addRow(fileKeyRowData);
        Object[] fileNameRowData = createRowData(fieldName + ".name", strType);
        model.addRow(fileNameRowData);
        Object[] contentTypeRowData = createRowData(fieldName + ".contentType", strType);
        model.addRow(contentTypeRowData);
        Object[] sizeRowData = createRowData(fieldName + ".size", strType);
        model.addRow(sizeRowData);
        break;
      default:
        model.addRow(createRowData(fieldName, strType));
        break;
      }
    }
  }

  /**
   * @param fieldName フィールド名
   * @param strType フィールドタイプ
   *
   * @return 行データの配列
   */
  protected Object[] createRowData(String fieldName, String strType)
  {
    // The row array follows the same column order as getFieldListColumnNames: optional select
    // checkbox, name, optional key checkbox, type.
    List<Object> rowData = new ArrayList<>();
    if (canSelectField()) {
      // チェックボックスがある場合
      rowData.add(createCheckBox());
    }

    rowData.add(fieldName);

    if (hasKeyColumn()) {
      // キーがある場合
      rowData.add(createKeyCheckBox());
    }

    rowData.add(strType);

    // New checkboxes are created for every row, so rows never share checkbox state.
    return rowData.toArray(new Object[rowData.size()]);
  }

  /**
   * フィールドリストを表示する。
   *
   * @param appName アプリ名
   */
  protected void showFields(String appName)
  {
    // An app name missing from the app map leaves the table as it is.
    String appId = getAppId(appName);
    if (appId == null) {
      return;
    }

    try
    {
      // An open checkbox editor is cancelled before the rows are replaced.
      if(_fieldListTable.isEditing() == true) {
        _fieldListTable.getCellEditor().cancelCellEditing();
      }

      // フィールド一覧の取得
      List<Map<String, String>> fields = _pluginMethods.getApplicationFieldList(getConnection(), appId);

      // フィールドリストに追加
      DefaultTableModel model = (DefaultTableModel)_fieldListTable.getModel();

      // フィールドリストの初期化
      model.setRowCount(0);

      for (Map<String, String> field : fields) {
        String strType = field.get("type");
        FieldType type = FieldType.getEnum(strType);

        // The subclass decides per type, and per whether the field sits in a subtable, which
        // fields are listed at all.
        if (!canDisplayField(type, isSubtableField(field))) {
          continue;
        }

        String fieldName = field.get("name");
        addRow(model, fieldName, strType, type);
      }

      // The full field list of the app is kept even though only some fields were listed.
      _fields = fields;

      _selectionState = SelectionState.NOT;
      _fieldListTable.getTableHeader().repaint();
    }
    catch (IOException e)
    {
      showError(3001, e);
    }
  }

  /**
   * サブテーブルのフィールドかどうか
   *
   * @param field フィールド
   *
   * @return サブテーブルのフィールドの場合はtrue
   */
  protected boolean isSubtableField(Map<String, String> field)
  {
    // A field belongs to a subtable when its subtable entry is non-empty.
    return !StringUtil.isEmpty(field.get("subtable"));
  }

  /**
   * フィールドタイプを取得する。
   *
   * @param name フィールド名
   *
   * @return フィールドタイプ
   */
  protected String getFieldType(String name)
  {
    // The first field with an exactly equal name wins; expanded names such as attach.name do not
    // match, which is why the popup actions strip the suffix before looking up a field.
    if (_fields != null) {
      // フィールド一覧が存在する場合

      for (Map<String, String> field : _fields) {
        if (field.get("name").equals(name)) {
          return field.get("type");
        }
      }
    }
    return null;
  }

  /**
   * Kintoneのフィールドタイプをストリームのフィールドタイプ名に変換する。
   *
   * @param kintoneType Kintoneのフィールドタイプ
   *
   * @return ストリームのフィールドタイプ名
   */
  private String getTypeName(String kintoneType)
  {
    // The Kintone type string is mapped to a stream type name by DialogUtil, and updateFields then
    // turns that name into a stream field type.
    return DialogUtil.getValueObjectFromKintoneFieldType(kintoneType);
  }

  /**
   * カテゴリの存在するか。
   *
   * @return カテゴリが存在する場合はtrue
   */
  protected abstract boolean hasCategory();

  /**
   * フィールドリストのチェックが変更された時、カテゴリを更新する。
   */
  private void updateFields()
  {
    // フィールドを選択できる場合のみ更新する
    if (canSelectField()) {
      // Nothing is rebuilt when fields cannot be selected, because there is no checkbox column to
      // read.
      TableModel model = _fieldListTable.getModel();
      FieldDefinition updateFieldDefinition = new FieldDefinition();
      List<String> fields = new ArrayList<>();

      // Checked rows are taken in table order, so the stream definition follows the order in which
      // the rows are shown.
      for (int row = 0; row < model.getRowCount(); row++) {
        JCheckBox cb = (JCheckBox)model.getValueAt(row, 0);
        if (cb.isSelected()) {
          String fieldName   = (String)model.getValueAt(row, getColumnNumberOfFieldName());
          String kintoneType = (String)model.getValueAt(row, getColumnNumberOfFieldType());

          // Each checked row becomes a stream field whose name is the row name, for example
          // creator.name, and whose type comes from the Kintone type through getTypeName and
          // strToType.
          updateFieldDefinition.add(
              updateFieldDefinition.createField(
                  fieldName, com.pelvonia.asteria.flowlibrary2.stream.FieldType.strToType(getTypeName(kintoneType))));

          fields.add(fieldName);
        }
      }

      // The stream definition in the data is replaced outright, so rows unchecked since the last
      // change disappear from it.
      _data.setStreamDefinition(updateFieldDefinition);

      // このカテゴリを持つ場合のみ処理
      if (hasCategory()) {
        // The existing category object is cleared and refilled, so the data must already hold a
        // field category when hasCategory is true.
        CategoryProperty cp = _data.getFields();
        cp.clearItems();

        for (int row = 0; row < model.getRowCount(); row++) {
          JCheckBox cb = (JCheckBox)model.getValueAt(row, 0);
          if (cb.isSelected()) {
            String fieldName   = (String)model.getValueAt(row, 1);
            String kintoneType = (String)model.getValueAt(row, getColumnNumberOfFieldType());

            // Without a key column every listed field is stored with Key set to true; with one,
            // Key follows that row's key checkbox.
            boolean isSelected = true;

            if (hasKeyColumn()) {
              JCheckBox keyCb = (JCheckBox)model.getValueAt(row, 2);
              isSelected = keyCb.isSelected();
            }

            CategoryItem item = new CategoryItem(cp);
            item.setValue("Name", fieldName);
            item.setValue("Type", kintoneType);
            item.setValue("Key", isSelected);

            cp.addItem(item);
          }
        }

        _data.setFields(cp);
      }

      // Searching subclasses get the checked names so the query's field list can follow the
      // selection.
      if (canSearch()) {
        // クエリ情報のフィールドを更新
        updateQueryFields(fields);
      }
    }
  }

  /**
   * クエリフィールドを更新する。
   *
   * @param fields フィールドのリスト
   */
  protected abstract void updateQueryFields(List<String> fields);

  /**
   * ダイアログをセンタリングする。
   *
   * @param dialog センタリングするダイアログ
   */
  protected void dialogLocationCenter(JDialog dialog)
  {
    // The dialog's current size is used, so a dialog that has not been sized yet ends up with its
    // top left corner at the screen centre.
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Dimension screenSize = toolkit.getScreenSize();

    // For a 1920 by 1080 screen and a 400 by 300 dialog this gives x 760 and y 390.
    int x = (screenSize.width - dialog.getWidth()) / 2;
    int y = (screenSize.height - dialog.getHeight()) / 2;

    dialog.setLocation(x, y);
  }

  /**
   * フィールドを選択出来る場合
   *
   * @return 出来る場合はtrue
   */
  protected abstract boolean canSelectField();

  /**
   * 検索出来るか
   *
   * @return 検索出来る場合はtrue
   */
  protected abstract boolean canSearch();

  /**
   * 問い合わせオプション（ソート、件数、開始位置）を持つか
   *
   * @return 持つ場合はtrue
   */
  protected abstract boolean hasQueryOption();

  /** アプリリスト用のセルレンダラ。 */
  private class AppListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = -8685723671991767298L;

    /**
     * The icon is loaded once per renderer instance and reused for every row.
     */
    Icon TABLE_ICON = IconConstants.getImageIcon("sql_table16.png");

    public AppListCellRenderer(){
    }

    @Override
    public Component getListCellRendererComponent(
          JList<?> list, Object value, int index,
          boolean isSelected, boolean cellHasFocus)
    {
      // The base renderer sets the text, colours and focus border first; only the icon is added
      // afterwards.
      super.getListCellRendererComponent(
          list, value, index, isSelected, cellHasFocus);

      setIcon(TABLE_ICON);
      return this;
    }
  }

  /** フィールドテーブル用のGUIポップアップ */
  private class FieldTablePopupMenu extends JPopupMenu
      implements ListSelectionListener
  {
    private static final long serialVersionUID = 7723845766001364310L;

    /**
     * Each label gets its mnemonic letter appended in parentheses, for example "(S)" for the
     * select item.
     */
    private JMenuItem _menuSelect = new JMenuItem(getResource(330) + "(" + 'S' + ")", KeyEvent.VK_S);
    private JMenuItem _menuRelease = new JMenuItem(getResource(331) + "(" + 'R' + ")", KeyEvent.VK_R);
    private JMenuItem _menuAddSearchItem = new JMenuItem(getResource(332) + "(" + 'A' + ")", KeyEvent.VK_A);
    private JMenuItem _menuSetSortKey    = new JMenuItem(getResource(333) + "(" + 'K' + ")", KeyEvent.VK_K);
    private JMenuItem _menuAllSelect = new JMenuItem(getResource(334));
    private JMenuItem _menuAllRelease = new JMenuItem(getResource(335));

    private JTable _table = null;

    public FieldTablePopupMenu(JTable table){

      _table = table;
      // The menu listens to the table's selection so it can enable or disable items for the
      // selected row.
      _table.getSelectionModel().addListSelectionListener(this);

      // The select and release items, with their separator, are added only when fields can be
      // selected.
      if (canSelectField()) {
        // Addアイテム
        _menuSelect.addActionListener(new ActionListener()
          {
            @Override
            public void actionPerformed(ActionEvent e) {
              // 選択された行をベースに動作する
              int row = _table.getSelectedRow();

              // JCheckBoxの状態を変更する
              JCheckBox cb = (JCheckBox)_table.getValueAt(row, 0);
              // The selected row's checkbox is checked, and changeFieldCheckBox then recomputes
              // the header state and rebuilds the stream definition and category.
              cb.setSelected(true);

              // The release item below works the same way, but unchecks the box.
              changeFieldCheckBox(cb);

              _table.repaint();
            }
          });

        add(_menuSelect);

        // Removeアイテム
        _menuRelease.addActionListener(new ActionListener()
          {
            @Override
            public void actionPerformed(ActionEvent e) {
              // 選択された行をベースに動作する
              int row = _table.getSelectedRow();

              // JCheckBoxの状態を変更する
              JCheckBox cb = (JCheckBox)_table.getValueAt(row, 0);
              cb.setSelected(false);

              changeFieldCheckBox(cb);

              _table.repaint();
            }
        });

        add(_menuRelease);

        addSeparator();
      }

      if (canSearch()) {
        // 検索アイテムの追加
        _menuAddSearchItem.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e) {
            // 選択された行をベースに動作する
            int row = _table.getSelectedRow();
            String fieldName = (String)_table.getValueAt(row, getColumnNumberOfFieldName());
            // A suffix from the first dot on is removed, so creator.name becomes creator and the
            // search item is tied to the Kintone field name; a dot at position 0 is left as it is.
            if (fieldName.indexOf(".") > 0) {
              fieldName = fieldName.substring(0, fieldName.indexOf("."));
            }

            selectMenuAddSearchItem(fieldName);
          }
        });
        add(_menuAddSearchItem);
      }

      if (hasQueryOption()) {
        // ソートキーの設定
        _menuSetSortKey.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e) {
            // 選択された行をベースに動作する
            int row = _table.getSelectedRow();
            String fieldName = (String)_table.getValueAt(row, getColumnNumberOfFieldName());
            if (fieldName.indexOf(".") > 0) {
              fieldName = fieldName.substring(0, fieldName.indexOf("."));
            }
            // The sort key uses the same suffix stripping, so file.size sorts by file.
            selectMenuSetSortKey(fieldName);
          }
        });
        add(_menuSetSortKey);

        addSeparator();
      }

      if (canSelectField()) {
        // All Addアイテム
        _menuAllSelect.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e) {
            int rowCount = _table.getRowCount();
            // Every checkbox is set first, and changeFieldCheckBox runs once, on the last row, so
            // the state and fields are rebuilt a single time; an empty table rebuilds nothing.
            for (int r = 0; r < rowCount; r++) {
              JCheckBox cb = (JCheckBox)_table.getValueAt(r, 0);
              cb.setSelected(true);

              // The release-all item below follows the same pattern with every box unchecked.
              if (r == rowCount - 1){
                changeFieldCheckBox(cb);
              }
            }

            _table.repaint();
          }
        });

        add(_menuAllSelect);

        // All Removeアイテム
        _menuAllRelease.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e) {
            int rowCount = _table.getRowCount();
            for (int r = 0; r < rowCount; r++) {
              JCheckBox cb = (JCheckBox)_table.getValueAt(r, 0);
              cb.setSelected(false);

              if (r == rowCount - 1){
                changeFieldCheckBox(cb);
              }
            }

            _table.repaint();
          }
        });

        add(_menuAllRelease);
      }

      // Before the menu shows, any edit in progress is committed, so the menu actions see the
      // checkbox values the user just set.
      addPopupMenuListener(new PopupMenuListener() {

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
          // stopCellEditing commits the value instead of throwing it away.
          if(_table.isEditing() == true){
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

      // Nothing is selected when the menu is built, so the row-based items start disabled.
      _menuSelect.setEnabled(false);
      _menuRelease.setEnabled(false);

      if (hasQueryOption()) {
        _menuAddSearchItem.setEnabled(false);
        _menuSetSortKey.setEnabled(false);
      }
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
      // Everything is enabled first and then switched off case by case; with no selected row every
      // row-based item is off.
      _menuSelect.setEnabled(true);
      _menuRelease.setEnabled(true);

      if (hasQueryOption()) {
        _menuAddSearchItem.setEnabled(true);
        _menuSetSortKey.setEnabled(true);
      }

      // getSelectedRow returns -1 when no row is selected.
      int row = _table.getSelectedRow();
      if (row == -1){
        // 行が選択されていない場合

        _menuSelect.setEnabled(false);
        _menuRelease.setEnabled(false);

        if (hasQueryOption()) {
          _menuAddSearchItem.setEnabled(false);
          _menuSetSortKey.setEnabled(false);
        }
      }
      else {
        // フィールドタイプを取得
        String strFieldType = (String)_table.getModel().getValueAt(_table.getSelectedRow(),
            getColumnNumberOfFieldType());
        // The selected row's type decides the rest: a FILE row can be searched but not sorted, so
        // the sort key item is disabled; an ID row disables both.
        FieldType fieldType = FieldType.getEnum(strFieldType);

        // 検索可能では無い場合
        if (!isSearchable(fieldType)) {
          _menuAddSearchItem.setEnabled(false);
        }

        if (!isSortable(fieldType)) {
          // ソート出来ない物
          _menuSetSortKey.setEnabled(false);
        }

        // A checked row disables select and an unchecked row disables release, so each item
        // changes something when clicked.
        if (canSelectField()) {
          // 選択済みのフィールドは追加を、未選択のフィールドは解除を無効にする
          JCheckBox cb = (JCheckBox)_table.getModel().getValueAt(_table.getSelectedRow(), 0);
          if (cb.isSelected()) {
            _menuSelect.setEnabled(false);
          }
          else {
            _menuRelease.setEnabled(false);
          }
        }
      }
    }
  }

  /**
   * One instance draws the header of the checkbox column from the shared selection state; SOME is
   * shown as a checked but disabled box, standing in for a third state.
   */
  private class CheckBoxHeaderRenderer extends JCheckBox implements TableCellRenderer {

    private static final long serialVersionUID = 5845104786108830853L;

    /**
     * ヘッダの列にチェックボックスを配置するレンダラ。
     */
    public CheckBoxHeaderRenderer() {
      setBorder(BorderFactory.createRaisedSoftBevelBorder());
      setBorderPainted(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column)
    {
      // The table arguments are ignored; only the shared state decides how the box is drawn.
      switch (_selectionState) {
      case NOT:
        setSelected(false);
        setEnabled(true);
        break;
      case ALL:
        setSelected(true);
        setEnabled(true);
        break;
      // Several rows but not all checked draws a checked, greyed-out box.
      case SOME:
        setSelected(true);
        setEnabled(false);
        break;
      }

      return this;
    }
  }

  // -------------------------- 検索項目 -------------------------//

  /**
   * 問い合わせを初期化する
   */
  protected void initQueryField()
  {
    // This must run after createSearchItems and createQueryButtonPanel, because it uses the search
    // table, the sync and indent checkboxes and, with query options, the option fields.
    CategoryProperty searchItemsProp = _data.getSearchItems();
    if (searchItemsProp != null && _searchItemsTable != null) {

      // DefaultTableModelを作成する。
      DefaultTableModel model = (DefaultTableModel)_searchItemsTable.getModel();

      // Each saved search item becomes a table row of relation, value, field and edit type, in the
      // model column order the rest of the code reads.
      for (int i = 0; i < searchItemsProp.getRowCount(); i++) {
        // 検索項目の情報をもとに行を追加する
        CategoryItem item = searchItemsProp.getItem(i);

        Object[] row = new Object[4];

        // The category values are cast to String and Long, so saved items must hold those types.
        String relationValue = (String)item.getValue("Relation");

        String value = (String)item.getValue("Value");
        String field = (String)item.getValue("Field");

        // 編集情報
        Long edit = (Long)item.getValue("Edit");

        row[0] = relationValue;
        row[1] = value;
        row[2] = field;
        row[3] = edit;
        model.addRow(row);
      }

      // The table listener is not registered yet, so the search strings are built from the
      // restored rows directly.
      updateQuerySearchItemsString();
    }

    // Listeners are attached only after the rows are added, so restoring the rows does not run
    // them.
    listenStartQueryButtonPane();

    // Saved sort key, order, limit and offset are put back into the option fields; a sort order of
    // desc selects the first order item and anything else the second.
    if (hasQueryOption()) {
      _sortKeyField.setSelectedItem(_data.getSortKey());
      // The saved order is compared against the lowercase keyword desc exactly.
      if (_data.getSortOrder().equals(DESC)){
        _sortTypeField.setSelectedItem(getResource(400));
      } else {
        _sortTypeField.setSelectedItem(getResource(401));
      }

      _limitField.setText(_data.getLimit());
      _offsetField.setText(_data.getOffset());
    }

    // Setting a checkbox from code does not fire its action listener, so the Query keeps the sync
    // and indent flags it read from the data in its constructor.
    _syncCheckBox.setSelected(_data.doSync());
    _indentCheckBox.setSelected(_data.doIndent());

    // With sync on, the text area now shows the query rebuilt from the restored items and options.
    sync();

      // 保存されたクエリがつくった文字列と異なっている場合、
      // 同期をとらない
    String query = getQueryStringWithOption();
    // If the rebuilt query differs from the saved query string, the saved text was edited by hand,
    // so sync is turned off and the text area gets the saved query instead; for example, a saved a
    // = 1 order by x against a rebuilt a = 1 keeps the hand-written text.
    if (!query.equals(_data.getQueryString())) {
      setDoSync(false);
      _syncCheckBox.setSelected(false);
      _queryArea.setText(_data.getQuery());
      _queryArea.repaint();
    }
  }

  /**
   * 検索項目問い合わせ文字列を変更する。
   */
  private void updateQuerySearchItemsString()
  {
    // The strings are rebuilt from every row of the table, in table order.
    List<String> searchItems = new ArrayList<>();

    DefaultTableModel model = (DefaultTableModel)_searchItemsTable.getModel();
    int rowCount = model.getRowCount();

    for (int r = 0; r < rowCount; r++) {
      String relation  = (String)model.getValueAt(r, 0);
      String value     = (String)model.getValueAt(r, 1);

      // The first row contributes its value alone and later rows add a space, their relation, a
      // space and the value; rows (and, a = 1) and (or, b = 2) give a = 1 and " or b = 2", which
      // join into a = 1 or b = 2. The first row's relation is not used.
      if (r == 0) {
        searchItems.add(value);
      }
      else {
        searchItems.add(" " + relation + " " + value);
      }
    }

    // Passing the list through setSearchItems also refreshes the text area while sync is on.
    setSearchItems(searchItems);
  }

  /**
   * 問い合わせオプションの各コンポーネントが変更されたときの処理を登録する。
   */
  private void listenStartQueryButtonPane()
  {
    // The option listeners are attached only when the option fields exist; the sync and indent
    // checkboxes and the table listener are attached in every case.
    if (hasQueryOption()) {
      _sortKeyField.addActionListener(new ActionListener(){

        @Override
        public void actionPerformed(ActionEvent e) {
          @SuppressWarnings("unchecked")
          JComboBox<String>cb = (JComboBox<String>)e.getSource();
          String sortKey = (String)cb.getSelectedItem();
          setSortKey(sortKey);
        }
      });

      _sortTypeField.addActionListener(new ActionListener(){

        @Override
        public void actionPerformed(ActionEvent e) {
          @SuppressWarnings("unchecked")
          JComboBox<String>cb = (JComboBox<String>)e.getSource();
          String sortOrder = (String)cb.getSelectedItem();
          // The displayed order text is compared with the first order item's resource text, which
          // maps to desc; any other text maps to asc.
          if (sortOrder.equals(getResource(400))) {
            setSortOrder(DESC);
          } else {
            setSortOrder(ASC);
          }
        }
      });

      // Limit and offset are stored as raw text on every key release, without checking that they
      // are numbers.
      _limitField.addKeyListener(new KeyAdapter(){
        @Override
        public void keyReleased(KeyEvent e)
        {
          JTextField limitField = (JTextField)e.getSource();
          String limit = limitField.getText();
          setLimit(limit);
        }
      });

      _offsetField.addKeyListener(new KeyAdapter(){
        @Override
        public void keyReleased(KeyEvent e)
        {
          JTextField offsetField = (JTextField)e.getSource();
          String offset = offsetField.getText();
          setOffset(offset);
        }
      });
    }

    // Toggling sync or indent updates the Query and the data, then redraws the query text if sync
    // is on.
    _syncCheckBox.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e) {
        JCheckBox cb = (JCheckBox)e.getSource();
        setDoSync(cb.isSelected());
      }
    });
    _indentCheckBox.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e) {
        JCheckBox cb = (JCheckBox)e.getSource();
        setDoIndent(cb.isSelected());
      }
    });

    // Any change to the table model, whether a row is added, edited, moved or deleted, rebuilds
    // the search item strings.
    _searchItemsTable.getModel().addTableModelListener(new TableModelListener()
    {
      @Override
      public void tableChanged(TableModelEvent e)
      {
        updateQuerySearchItemsString();
      }
    });
  }

  /**
   * 検索アイテムを追加する選択
   */
  protected void selectMenuAddSearchItem(String fieldName) {
    // 問い合わせアイテムを作成する
    SearchItemEditDialog dialog = new SearchItemEditDialog(
        fieldName, getFieldType(fieldName),
        0L, "", "and");

    // The edit dialog starts with edit type 0, an empty value and the relation and, and is centred
    // and shown modally with this dialog's icon.
    dialog.setIconImage(getDialogIcon());
    dialogLocationCenter(dialog);
    dialog.setVisible(true);

    // A row is added only if the user confirmed the dialog.
    if (dialog.isModified()) {
      // DefaultTableModelを作成する。
      Object[] rowObjcts = new Object[4];

      // The result array holds relation, value, field and edit type at indexes 0 to 3, the same
      // order as the table model.
      Object[] res = dialog.getSearchItem();

      rowObjcts[0] = (String)res[0];
      rowObjcts[1] = (String)res[1];
      rowObjcts[2] = res[2];
      rowObjcts[3] = res[3];

      ((DefaultTableModel)_searchItemsTable.getModel()).addRow(rowObjcts);
    }
  }

  /**
   * ソートキーを設定する 選択
   */
  protected void selectMenuSetSortKey(String fieldName) {

    // Selecting the name in the combo fires its listener, which also sets the sort key; a name
    // that is not in the combo leaves the combo unchanged.
    _sortKeyField.setSelectedItem(fieldName);
    // The sort key is set explicitly as well, so the Query and data get the name even when the
    // combo does not contain it.
    setSortKey(fieldName);
  }

  /**
   * 検索項目用のスクロールペインを作成する
   *
   * @return 検索項目用のスクロールペイン
   */
  protected JPanel createSearchItems() {
    // The table sits in a tab placed at the bottom.
    JPanel searchPanel = new JPanel(new BorderLayout());

    JTabbedPane tab = new JTabbedPane();
    tab.setTabPlacement(JTabbedPane.BOTTOM);

    // 問い合わせ項目リストモデルの作成
    String[] columnNames = {
        getResource(410), getResource(411), "Field",
        "Edit" };

    // The model keeps four columns: relation, value, field name and edit type; only the relation
    // can be edited in place.
    DefaultTableModel searchItemsTableModel = new DefaultTableModel(
        columnNames, 0)
    {
      @Override
      public boolean isCellEditable(int row, int col)
      {
        if (col == 0) {
          // 関係列の場合
          return true;
        }
        else {
          return false;
        }
      }
    };

    // The relation column uses a combo box editor; other columns use the default editor, though
    // they cannot be edited.
    _searchItemsTable = new JTable(searchItemsTableModel) {
      private TableCellEditor genericEditor =
          new SearchItemsCellEditor((DefaultTableModel)this.getModel());

      @Override
      public TableCellEditor getCellEditor(int row, int col)
      {
        if (col == 0) {
          return genericEditor;
        }
        else {
          TableCellEditor editor = super.getCellEditor(row, col);
          return editor;
        }
      }
    };

    // 隠す列を設定する
    _searchItemsTable.removeColumn(_searchItemsTable.getColumn("Field"));
    // Field and edit type are hidden from view but stay in the model, which is why the rest of the
    // code reads them by model index 2 and 3.
    _searchItemsTable.removeColumn(_searchItemsTable.getColumn("Edit"));

    DefaultTableColumnModel columnModel = (DefaultTableColumnModel)_searchItemsTable
        .getColumnModel();
    // The visible relation column is held to at most 50 pixels.
    columnModel.getColumn(0).setMaxWidth(50);
    _searchItemsTable.getTableHeader().setReorderingAllowed(false);

    // ポップアップを表示させる
    _searchItemsTable
        .setComponentPopupMenu(
            new AttributeTablePopupMenu(_searchItemsTable));

    // クリック時のイベント処理
    _searchItemsTable.addMouseListener(new MouseListener() {
      @Override
      public void mouseClicked(MouseEvent e) {
        int row = _searchItemsTable.rowAtPoint(e.getPoint());

        // A double click opens the edit dialog for the selected row, which the first click of the
        // pair has already selected; a single click selects just the clicked row.
        if (e.getClickCount() == 2) {
          editTableRow(_searchItemsTable);
        }
        else {
          _searchItemsTable.clearSelection();
          _searchItemsTable.addRowSelectionInterval(row, row);
        }
      }

      @Override
      public void mouseEntered(MouseEvent e) {
      }

      @Override
      public void mouseExited(MouseEvent e) {
      }

      @Override
      public void mousePressed(MouseEvent e) {
      }

      @Override
      public void mouseReleased(MouseEvent e) {
      }
    });

    // The scroll pane is the only tab in the tabbed pane.
    JScrollPane pane = new JScrollPane(_searchItemsTable);

    tab.add(getResource(412), pane);
    searchPanel.add(tab);

    searchPanel.setPreferredSize(new Dimension(300, 300));

    return searchPanel;
  }

  /**
   * 問い合わせ用のパネルを作成する。
   *
   * @return 問い合わせ用のパネル
   */
  protected JPanel createQueryPanel()
  {
    JPanel queryPanel = new JPanel(new BorderLayout());

    queryPanel.setPreferredSize(new Dimension(500, 200));

    // The text area shows the built query while sync is on and can also be edited freely.
    _queryArea = new JTextArea();
    _queryArea.addKeyListener(new KeyAdapter(){

      @Override
      public void keyReleased(KeyEvent e)
      {
        // Any key release in the text area turns sync off, so later option or field changes no
        // longer overwrite the hand-written query.
        setDoSync(false);

        // コンポーネント操作
        _syncCheckBox.setSelected(false);
      }
    });
    JScrollPane scrollPanel = new JScrollPane(_queryArea);

    queryPanel.add(scrollPanel, BorderLayout.CENTER);

    return queryPanel;
  }

  /**
   * This setter and those below all forward to _query, which must have been created before any of
   * them is called, and then redraw the query text through sync.
   */
  protected void setSortKey(String sortKey) {
    _query.setSortKey(sortKey);

    sync();
  }

  protected void setSortOrder(String sortOrder)
  {
    _query.setSortOrder(sortOrder);

    sync();
  }

  protected void setLimit(String limit)
  {
    _query.setLimit(limit);

    sync();
  }

  protected void setOffset(String offset)
  {
    _query.setOffset(offset);

    sync();
  }

  protected void setDoSync(boolean doSync)
  {
    _query.setDoSync(doSync);

    sync();
  }

  protected void setDoIndent(boolean doIndent)
  {
    _query.setDoIndent(doIndent);

    sync();
  }

  protected void setQueryFields(List<String> fields)
  {
    _query.setFields(fields);

    sync();
  }

  protected void setSearchItems(List<String> searchItems)
  {
    _query.setSearchItems(searchItems);

    sync();
  }

  /**
   * While sync is off the text area is left as the user typed it.
   */
  private void sync() {
    // The text comes from getQuery, which includes the field list and follows the indent flag.
    if (_query.doSync()) {
      String query = _query.getQuery();
      _queryArea.setText(query);
      _queryArea.repaint();
    }
  }

  /**
   * ソートキーを更新する。<br>
   */
  protected void updateSortKey()
  {
    // 古いソートキーを保管
    String oldSortKey = getData().getSortKey();

    // 更新する前にアイテムの初期化
    // 空のアイテム
    _sortKeyField.removeAllItems();
    // An empty first item lets no sort key be chosen.
    _sortKeyField.addItem("");

    // 更新する場合、初期値０
    int selectIndex = 0;
    // The counter counts only the fields actually added, so the saved key's index can be worked
    // out.
    int no = 0;

    List<Map<String, String>> fields = getFields();
    if (fields != null){
      for (Map<String, String> field : getFields()) {
        String fieldName   = field.get("name");
        String fieldType   = field.get("type");

        // Subtable fields and types that cannot be sorted are left out of the combo.
        if (isSubtableField(field)) {
          // サブテーブルは対象外とする
          continue;
        }

        if (isSortable(FieldType.getEnum(fieldType)) == false) {
          continue;
        }

        _sortKeyField.addItem(fieldName);

        // The empty first item shifts every index by one; with fields title, memo (multi-line
        // text) and date and a saved key date, the combo holds the empty item, title and date, so
        // index 2 is selected.
        if (fieldName.equals(oldSortKey)) {
          // 先頭の空アイテムの分ずらす
          selectIndex = no + 1;
        }

        no++;
      }

      // A saved key no longer offered selects index 0, the empty item; with no field list the
      // combo keeps only the empty item and no index is set.
      _sortKeyField.setSelectedIndex(selectIndex);
    }
  }

  /**
   * 指定したフィールドタイプがソート可能かどうか判定する。<br>
   *
   * @param kintoneType KINTONEのフィールドタイプ
   *
   * @return ソート可能な場合はtrue
   */
  private boolean isSortable(FieldType kintoneType)
  {
    // These types are excluded from sorting; every other type can be sorted.
    switch (kintoneType) {
    case __ID__:
    case __REVISION__:
    case SUBTABLE:
    case USER_SELECT:
    case ORGANIZATION_SELECT:
    case GROUP_SELECT:
    case FILE:
    case MULTI_LINE_TEXT:
    case RICH_TEXT:
    case CHECK_BOX:
      return false;
    default:
      return true;
    }
  }

  /**
   * 問い合わせのオプション用のパネルを作成する。
   *
   * @return 問い合わせのオプション用のパネル
   */
  protected JPanel createQueryButtonPanel()
  {
    JPanel buttonPanel = new JPanel();

    buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));


    // Without query options the sort, limit and offset components stay null, so code that touches
    // them must check hasQueryOption first.
    if (hasQueryOption()) {
      // コンポーネント定義
      _sortKeyField = new JComboBox<>();
      _sortTypeField = new JComboBox<>();
      _sortTypeField.addItem(getResource(400));
      _sortTypeField.addItem(getResource(401));
      _limitField = new JTextField();
      _offsetField = new JTextField();

      // サイズ定義
      _sortKeyField.setPreferredSize(new Dimension(150, 18));
      _sortTypeField.setPreferredSize(new Dimension(70, 18));
      _limitField.setPreferredSize(new Dimension(100, 18));
      _offsetField.setPreferredSize(new Dimension(100, 18));
      _sortKeyField.setMaximumSize(new Dimension(150, 18));
      _sortTypeField.setMaximumSize(new Dimension(70, 18));
      _limitField.setMaximumSize(new Dimension(100, 18));
      _offsetField.setMaximumSize(new Dimension(100, 18));

      JLabel label1 = new JLabel(getResource(404));
      JLabel label2 = new JLabel(getResource(405));
      JLabel label3 = new JLabel(getResource(406));

      label1.setPreferredSize(new Dimension(60, 18));
      label2.setPreferredSize(new Dimension(60, 18));
      label3.setPreferredSize(new Dimension(60, 18));

      // 1
      buttonPanel.add(DialogUtil.createBox(label1, DialogUtil.createBox(_sortKeyField
          , _sortTypeField, true), true));

      // 2
      buttonPanel.add(DialogUtil.createBox(label2, _limitField, true));

      // 3
      buttonPanel.add(DialogUtil.createBox(label3, _offsetField, true));
    }

    // The sync and indent checkboxes and the test button are created in every case.
    _syncCheckBox = new JCheckBox(getResource(402));
    _indentCheckBox = new JCheckBox(getResource(403));

    // ボタン定義
    _testButton = createTestButton();

    // サイズ定義
    _syncCheckBox.setMaximumSize(new Dimension(100, 18));
    _indentCheckBox.setMaximumSize(new Dimension(100, 18));

    // Empty labels of the same 60 pixel width as the option labels keep the checkboxes and the
    // test button lined up with the fields above.
    JLabel label4 = new JLabel("");
    JLabel label5 = new JLabel("");
    JLabel labelEmpty = new JLabel("");

    label4.setPreferredSize(new Dimension(60, 18));
    label5.setPreferredSize(new Dimension(60, 18));
    labelEmpty.setPreferredSize(new Dimension(60, 18));

    // 4
    buttonPanel.add(DialogUtil.createBox(label4, _syncCheckBox, true));

    // 5
    buttonPanel.add(DialogUtil.createBox(label5, _indentCheckBox, true));

    // A blank label adds a spacer line above the test button.
    buttonPanel.add(new JLabel(" "));

    // 6
    buttonPanel.add(DialogUtil.createBox(labelEmpty, _testButton, true));

    return buttonPanel;
  }

  /**
   * テストボタンを生成する。
   *
   * @return テストボタン
   */
  private JButton createTestButton()
  {
    JButton button = new JButton(getResource(120), null);

    button.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e) {
        // The test runs on the event thread and shows its result in a modal dialog.
        test();
      }
    });

    return button;
  }

  /**
   * 問い合わせテストを行う。
   */
  private void test()
  {
    // A PluginMethods without a component name is used for the test request.
    PluginMethods pm = new PluginMethods();
    KintoneData data = getData();

    List<String> columns = new ArrayList<>();
    // The columns requested are taken from the stream definition, not from the table, so only
    // fields already checked are fetched.
    FieldDefinition fd = data.getStreamDefinition();

    if (fd != null) {
      // フィールドスキーマが存在する場合

      for (int i = 0; i < fd.size(); i++){
        String fieldName = fd.getField(i).getName();
        // Expanded names are reduced to the Kintone field name: creator.name and creator.code both
        // become creator.
        if (fieldName.indexOf(".") > 0) {
          fieldName = fieldName.substring(0, fieldName.indexOf("."));
        }

        // Duplicates are dropped, so creator.name, creator.code and title give the columns creator
        // and title.
        if (!columns.contains(fieldName)){
          columns.add(fieldName);
        }
      }
    }

    try
    {
      // The query sent is the one-line form from getQueryStringWithOption, or the hand-written
      // text when sync is off.
      String res = pm.getText(getConnection(), data.getAppId(),
          getQueryStringWithOption(), columns);

      JDialog result = new ResultDialog(res);

      result.setIconImage(getDialogIcon());
      dialogLocationCenter(result);

      result.setVisible(true);
    }
    catch (IOException e)
    {
      showError(3002, e);
    }
  }

  /**
   * (オプション付き）問い合わせ文字列を取得する。
   *
   * @return (オプション付き）問い合わせ文字列
   */
  public String getQueryStringWithOption() {
    // With sync off, the text area content is returned exactly as typed.
    if (!_query.doSync()) {
      return _queryArea.getText();
    }

    // With sync on, search items and options are joined without line breaks and without the field
    // list; items a = 1 and " or b = 2" with sort key date desc and limit 10 give a = 1 or b = 2
    // order by date desc limit 10.
    return _query.getQueryWithoutFields(false) + _query.getOptionString(false);
  }

  /**
   * 問い合わせ文字列を取得する。
   *
   * @return 問い合わせ文字列
   */
  public String getQueryString() {
    // Like getQueryStringWithOption, but without the sort, limit and offset part.
    if (!_query.doSync()) {
      return _queryArea.getText();
    }

    return _query.getQueryWithoutFields(false);
  }

  /**
   * 検索項目を持つ場合の、新しく更新された値を取得する。
   *
   * @return データ
   */
  public KintoneData getModifiedData()
  {
    // Only searching dialogs rebuild the search item category; the table model is the source.
    if (canSearch()) {
      CategoryProperty cp = _data.getSearchItems();
      cp.clearItems();

      DefaultTableModel model = (DefaultTableModel)_searchItemsTable.getModel();
      int rowCount = model.getRowCount();

      // Rows are copied in table order, so the saved order matches the order used to build the
      // query.
      for (int r = 0; r < rowCount; r++) {
        // 検索項目を新しい列データとして設定する。
        CategoryItem item = new CategoryItem(cp);
        // Rows with an empty value are left out of the saved items.
        String valueText = (String)model.getValueAt(r, 1);

        // 空の値の場合、リクエスト情報に追加しない
        if (!StringUtil.isEmpty(valueText)) {
          String comboBoxValue = (String)model.getValueAt(r, 0);

          item.setValue("Relation", comboBoxValue);
          item.setValue("Value", valueText);

          String field = (String)model.getValueAt(r, 2);

          Long edit = (Long)model.getValueAt(r, 3);

          item.setValue("Field", field);
          item.setValue("Edit", edit);

          cp.addItem(item);
        }
      }

      // The same category object is set back after being refilled.
      _data.setSearchItems(cp);
    }

    // The returned object is the data passed to the constructor, already holding the stream
    // definition, fields and options set while the dialog was open.
    return _data;
  }

  // ----------------------------------- ポップアップメニュー --------------------------------//

  /**
   * テーブルの選択行を一つ上へ移動する。
   *
   * @param table テーブルであれば何でも
   */
  public void upTableRow(JTable table)
  {
    // Row 0 and no selection (-1) both fail the check, so nothing moves.
    int row = table.getSelectedRow();
    // All four model columns are swapped, including the hidden field and edit type, so a row keeps
    // its field name and edit type when it moves.
    if (row >= 1) {
      // 一つ上の行と入れ替える
      TableModel model = table.getModel();

      Object relation1 = model.getValueAt(row - 1, 0);
      Object value1 = model.getValueAt(row - 1, 1);
      Object field1 = model.getValueAt(row - 1, 2);
      Object edit1 = model.getValueAt(row - 1, 3);

      Object relation2 = model.getValueAt(row, 0);
      Object value2 = model.getValueAt(row, 1);
      Object field2 = model.getValueAt(row, 2);
      Object edit2 = model.getValueAt(row, 3);

      // Each setValueAt fires the table listener, so the search strings are rebuilt after each
      // cell; the last call leaves them matching the final order.
      model.setValueAt(relation2, row - 1, 0);
      model.setValueAt(value2, row - 1, 1);
      model.setValueAt(field2, row - 1, 2);
      model.setValueAt(edit2, row - 1, 3);

      model.setValueAt(relation1, row, 0);
      model.setValueAt(value1, row, 1);
      model.setValueAt(field1, row, 2);
      model.setValueAt(edit1, row, 3);

      // The selection stays on the same index, which now holds the row that used to be above.
      table.repaint();
    }
  }

  /**
   * テーブルの選択行を一つ下へ移動する。
   *
   * @param table テーブルであれば何でも
   */
  public void downTableRow(JTable table)
  {
    // The last row fails the check, so nothing moves; otherwise the selected row and the one below
    // trade all four columns.
    int row = table.getSelectedRow();
    // For three rows, rows 0 and 1 can move down and row 2 cannot.
    if (row < table.getRowCount() - 1) {
      // 一つ下の行と入れ替える
      TableModel model = table.getModel();

      Object relation1 = model.getValueAt(row + 1, 0);
      Object value1 = model.getValueAt(row + 1, 1);
      Object field1 = model.getValueAt(row + 1, 2);
      Object edit1 = model.getValueAt(row + 1, 3);

      Object relation2 = model.getValueAt(row, 0);
      Object value2 = model.getValueAt(row, 1);
      Object field2 = model.getValueAt(row, 2);
      Object edit2 = model.getValueAt(row, 3);

      model.setValueAt(relation2, row + 1, 0);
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
   * テーブルの選択行を編集する。
   *
   * @param table テーブルであれば何でも
   */
  public void editTableRow(JTable table)
  {
    // The row values are read by model index, including the hidden field name and edit type.
    TableModel model = table.getModel();
    int row = table.getSelectedRow();

    String relation = (String)model.getValueAt(row, 0);
    String value = (String)model.getValueAt(row, 1);
    String fieldName = (String)model.getValueAt(row, 2);
    // The edit type column holds a Long, as set by initQueryField and selectMenuAddSearchItem.
    long editType = ((Long)model.getValueAt(row, 3)).longValue();

    // The dialog opens with the row's current values and the field's type from getFieldType.
    SearchItemEditDialog dialog = new SearchItemEditDialog(
        fieldName, getFieldType(fieldName), editType, value, relation);

    dialog.setIconImage(getDialogIcon());
    dialogLocationCenter(dialog);
    dialog.setVisible(true);

    // 編集が加えられた場合
    if (dialog.isModified()) {
      // Only relation, value and edit type are written back; the field name of the row stays the
      // same.
      Object[] res = dialog.getSearchItem();

      relation = (String)res[0];
      value = (String)res[1];
      editType = ((Long)res[3]).longValue();

      // Each write fires the table listener, so the query text follows the edit.
      model.setValueAt(relation, row, 0);
      model.setValueAt(value, row, 1);
      model.setValueAt(editType, row, 3);
    }
  }

  /**
   * テーブルの選択行を削除する。
   *
   * @param table テーブルであれば何でも
   */
  public void deleteTableRow(JTable table)
  {
    // With a row selected, it is removed from the model, which rebuilds the search strings through
    // the table listener.
    int row = table.getSelectedRow();
    if (row < table.getRowCount()) {
      DefaultTableModel model = (DefaultTableModel)table.getModel();
      // The selection is cleared afterwards, which disables the popup items until another row is
      // picked.
      model.removeRow(row);
      table.clearSelection();
      table.repaint();
    }
  }

  /**
   * 検索項目テーブル用のポップアップメニュー
   */
  private class AttributeTablePopupMenu extends JPopupMenu implements
      ListSelectionListener
  {
    private static final long serialVersionUID = 3403698389488957508L;

    private JMenuItem _menuUp = new JMenuItem(getResource(351) + "(" + 'U' + ")", KeyEvent.VK_U);
    private JMenuItem _menuDown = new JMenuItem(getResource(352) + "(" + 'D' + ")", KeyEvent.VK_D);
    private JMenuItem _menuEdit = new JMenuItem(getResource(350) + "(" + 'E' + ")", KeyEvent.VK_E);
    private JMenuItem _menuDelete = new JMenuItem(getResource(353) + "(" + 'R' + ")", KeyEvent.VK_R);

    private JTable _table = null;

    /**
     * The menu listens to the search table's selection to enable the items that make sense for the
     * selected row.
     */
    public AttributeTablePopupMenu(JTable table){
      _table = table;
      // Every item starts disabled until a row is selected.
      _table.getSelectionModel().addListSelectionListener(this);

      // Upアイテム
      _menuUp.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e) {
            upTableRow(_table);
          }
        });

      add(_menuUp);

      // Downアイテム
      _menuDown.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e) {
            downTableRow(_table);
          }
        });

      add(_menuDown);

      addSeparator();

      // Editアイテム
      _menuEdit.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e) {
          editTableRow(_table);
        }
      });

      add(_menuEdit);

      // Deleteアイテム
      _menuDelete.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e) {
          deleteTableRow(_table);
        }
      });

      add(_menuDelete);

      // An edit in progress in the relation column is committed before the menu shows.
      addPopupMenuListener(new PopupMenuListener() {

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
          if(_table.isEditing() == true){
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

      // Nothing is selected yet, so all four items start disabled.
      _menuEdit.setEnabled(false);
      _menuUp.setEnabled(false);
      _menuDown.setEnabled(false);
      _menuDelete.setEnabled(false);
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
      // All items are enabled first and then disabled for the edge rows.
      _menuEdit.setEnabled(true);
      _menuUp.setEnabled(true);
      _menuDown.setEnabled(true);
      _menuDelete.setEnabled(true);

      int row = _table.getSelectedRow();
      // With no selection everything is off; the first row cannot move up, the last row cannot
      // move down, and a single row can move neither way. For three rows, selecting row 0 disables
      // up and selecting row 2 disables down.
      if (row == -1){
        // 行が選択されていない場合

        _menuEdit.setEnabled(false);
        _menuUp.setEnabled(false);
        _menuDown.setEnabled(false);
        _menuDelete.setEnabled(false);
      }
      else if (row == 0) {
        // 一番最初の場合
        if (_table.getRowCount() == 1){
          // Row数が１の場合 上げ下げが出来ない
          _menuDown.setEnabled(false);
        }

        _menuUp.setEnabled(false);
      }
      else
      if (row == _table.getRowCount() - 1) {
        // 一番最後の場合
        _menuDown.setEnabled(false);
      }
    }
  }

  /**
   * Edits the relation column through an AttrRelationComboBox set to the cell's current value.
   */
  private static class SearchItemsCellEditor extends AbstractCellEditor implements TableCellEditor {

    private static final long serialVersionUID = -5445243205631097978L;

    protected AttrRelationComboBox _component = null;
    protected int _row;
    protected int _column;

    /** 編集中のセルの値を取得するテーブルモデル */
    private DefaultTableModel _model = null;

    /**
     * The model is kept so the editor can read the current value of the cell being edited.
     */
    public SearchItemsCellEditor(DefaultTableModel model){
      // モデルを持っていく
      _model = model;
    }

    @Override
    public Component getTableCellEditorComponent(
        JTable table, Object value, boolean isSelected,
        int row, int column)
    {
      _row = row;
      _column = column;

      // A new combo is created for every edit, starting from the value stored at the row and
      // column given by the table.
      _component = new AttrRelationComboBox(getValue());

      return _component;
    }

    @Override
    public Object getCellEditorValue() {
      // The chosen relation is returned to the table, which writes it into the model and so fires
      // the search table listener.
      return _component.getSelectedItem();
    }

    private String getValue(){
      String o = (String)_model.getValueAt(_row, _column);

      return o;
    }
  }

  /** Queryクラス */
  protected static class Query {

    /**
     * Used between the lines of the built query when indenting is on.
     */
    private static final String LINE_FEED_CODE = "\r\n";

    /** クエリデータ */
    private KintoneData _data;

    /** フィールドを表す文字列 */
    private List<String> _fields = null;

    /** 検索アイテム */
    private List<String> _searchItems = null;

    /** ソートキー */
    private String _sortKey = "";

    /** ソート方法 */
    private String _sortOrder = "";

    /** 取得件数 */
    private String _limit = "";

    /** 取得開始位置 */
    private String _offset = "";

    /** 同期フラグ */
    private boolean _doSync = true;

    /** インデントフラグ */
    private boolean _doIndent = true;

    /**
     * コンストラクタ。
     */
    public Query(KintoneData data){
      // Sort key, order, limit, offset and the sync and indent flags start from the saved data;
      // fields and search items start as null until the dialog sets them.
      _data = data;

      _sortKey = _data.getSortKey();
      _sortOrder = _data.getSortOrder();
      _limit = _data.getLimit();
      _offset = _data.getOffset();
      _doSync = _data.doSync();
      _doIndent = _data.doIndent();
    }

    /**
     * フィールドを設定する。
     *
     * @param fields フィールドのテキスト
     */
    public void setFields(List<String> fields){
      // Fields and search items are kept only in this object; the dialog writes them into the data
      // elsewhere.
      this._fields = fields;
    }

    /**
     * 検索アイテムを設定する。
     *
     * @param searchItems 検索アイテムのテキスト
     */
    public void setSearchItems(List<String> searchItems){
      this._searchItems = searchItems;
    }

    /**
     * ソートキーを設定する。
     *
     * @param sortKey ソートキーの文字列
     */
    public void setSortKey(String sortKey) {
      // The option setters here and below update both this object and the data, so the data always
      // holds the latest options.
      this._sortKey = sortKey;
      _data.setSortKey(sortKey);
    }

    /**
     * ソート順番を設定する。
     *
     * @param sortOrder ソート順番の文字列
     */
    public void setSortOrder(String sortOrder) {
      this._sortOrder = sortOrder;
      _data.setSortOrder(sortOrder);
    }

    /**
     * 制限を設定する。
     *
     * @param limit 制限の値の文字列
     */
    public void setLimit(String limit) {
      this._limit = limit;
      _data.setLimit(limit);
    }

    /**
     * 開始位置を設定する。
     *
     * @param offset 開始位置の値の文字列
     */
    public void setOffset(String offset) {
      this._offset = offset;
      _data.setOffset(offset);
    }

    /**
     * 同期が取れているかどうか
     *
     * @return 同期が取れている場合は<code>true</code>
     */
    public boolean doSync() {
      // When false, getQuery returns an empty string and the dialog uses the text area content
      // instead.
      return _doSync;
    }

    /**
     * 同期フラグを設定する。
     *
     * @param doSync 同期が取れている場合はtrue。取れていない場合はfalse。
     */
    public void setDoSync(boolean doSync) {
      this._doSync = doSync;
      _data.setDoSync(doSync);
    }

    /**
     * インデントフラグを設定する。
     *
     * @param doIndent インデントする場合はtrue
     */
    public void setDoIndent(boolean doIndent) {
      this._doIndent = doIndent;
      _data.setDoIndent(doIndent);
    }

    /**
     * 問い合わせを取得する。
     *
     * @return 問い合わせ
     */
    public String getQuery()
    {
      // An empty string is returned while sync is off.
      if (!doSync()) {
        return "";
      }

      // The query is made of the search items, then the options, then one field entry per selected
      // field, each using the indent flag.
      StringBuilder sb = new StringBuilder();
      sb.append(getQueryWithoutFields(_doIndent));
      sb.append(getOptionString(_doIndent));

      // Field entries are numbered from 0; fields title and date give &fields0=title and
      // &fields1=date, each on its own line when indenting.
      if (_fields != null) {
        int count = 0;
        for (String field : _fields){
          if (_doIndent) {
            sb.append(LINE_FEED_CODE);
          }
          // With items a = 1 and " or b = 2", sort key date asc, limit 10, fields title and
          // indenting off, the result is a = 1 or b = 2 order by date asc limit 10&fields0=title.
          sb.append("&fields" + count++ + "=" + field);
        }
      }

      return sb.toString();
    }

    /**
     * フィールド及びオプションを除いたクエリの取得
     *
     * @param doIndent インデントするかどうか
     *
     * @return フィールド及びオプションを除いたクエリ文字列
     */
    public String getQueryWithoutFields(boolean doIndent)
    {
      // Returns an empty string when no search items are set.
      StringBuilder sb = new StringBuilder(128);
      if (_searchItems != null) {
        boolean withRN = false;

        // A line break goes between items only, never before the first one, so two items give one
        // break when indenting.
        for (String item : _searchItems) {
          if (withRN && doIndent) {
            sb.append(LINE_FEED_CODE);
          }
          sb.append(item);

          withRN = true;
        }
      }

      return sb.toString();
    }

    /**
     * オプション文字列を取得する。
     *
     * @param doIndent インデントするかどうか
     *
     * @return オプション文字列
     */
    public String getOptionString(boolean doIndent)
    {
      StringBuilder sb = new StringBuilder(128);
      // Each option is added only when non-empty, each starting with a space, and with a line
      // break before it when indenting.
      if (!StringUtil.isEmpty(_sortKey)) {
        if (doIndent) {
          sb.append(LINE_FEED_CODE);
        }
        // The sort order is appended even when empty, which leaves a trailing space after the key.
        sb.append(" order by ").append(_sortKey).append(" ").append(_sortOrder);
      }
      if (!StringUtil.isEmpty(_limit)) {
        if (doIndent) {
          sb.append(LINE_FEED_CODE);
        }
        // Limit and offset are copied as typed; with limit 10 and offset 20 the tail is " limit 10
        // offset 20".
        sb.append(" limit ").append(_limit);
      }
      if (!StringUtil.isEmpty(_offset)) {
        if (doIndent) {
          sb.append(LINE_FEED_CODE);
        }
        sb.append(" offset ").append(_offset);
      }

      return sb.toString();
    }
  }
}
