/*
 * Shows the files of one directory on a home node in a table and keeps that table in step with a
 * tree pane, connection events and user profile settings. Tree selections and connect or refresh
 * events set the path of the unwrapped FileTableModel, and each table row yields a FileInfo from
 * column 0. Double-clicking a directory selects its node in the tree, which comes back through
 * valueChanged to reload the table; double-clicking a file opens it on the home node. The panel is
 * both a drag source and a drop target, and FileHelper carries out the copy or move.
 * initMenuProvider creates the toolbar, so it must run before setupProfile or collectProfile.
 */
package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dnd.FileTransferable;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeEvent;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeListener;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.RootContextHandler;
import com.pelvonia.asteria.flowbuilder2.tree.TreePane;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.util.file.PatternFilenameFilter;
import com.jidesoft.grid.TableModelWrapper;
import com.jidesoft.status.LabelStatusBarItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JViewport;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;


/**
 * ファイル表示ペイン。ファイルテーブルモデルを保持します。
 */
@SuppressWarnings({ "unused", "unchecked" })
public class FilePane extends JPanel implements DragGestureListener, DragSourceListener, DropTargetListener, TreeSelectionListener,
    HomeNodeListener {
  // setupProfile treats a stored exclude list equal to this one as the default and replaces it
  // with the list below, which also excludes *.xsf.
  private static final String DEFAULT_EXCLUDES = "*.xfp;*.xfp2;*.xmp;*.xvar;*.xvar.data;*.$$$";
  private static final String DEFAULT_EXCLUDES_43 = "*.xfp;*.xfp2;*.xmp;*.xvar;*.xvar.data;*.$$$;*.xsf";

  // Main table taken from the TableScrollPaneEx. Its model may be wrapped, which is why getModel
  // unwraps it.
  private JTable _table;

  // Registered with the tree model's root context handlers in setTreePane, and removed again when
  // the tree is replaced.
  private RootContextHandler _rch;

  // Null until setTreePane is called; doDoubleClickAction does nothing while it is null.
  private TreePane _tree = null;

  // Raw include pattern list as read in setupProfile, separated by ';' or ','. collectProfile
  // writes it back unchanged.
  private String _includes = null;

  // Raw exclude pattern list, kept and saved the same way as the include list.
  private String _excludes = null;

  // One renderer instance shared by all four columns. valueChanged tells it which server home node
  // is shown.
  private FileInfoRenderer _renderer = new FileInfoRenderer();

  // Rows selected when a drag started from this table, cleared in dragDropEnd. While it is set,
  // getDropAction restores this selection and refuses the drop when the pointer is not over a
  // directory row.
  private int[] _draggedRows = null;

  // Null until initMenuProvider creates it.
  private JToolBar _toolBar = null;

  // While false, valueChanged ignores tree selections and the table keeps its current directory.
  private boolean _bSwitch = true;

  /** 表示ファイルパス。 */
  private LabelStatusBarItem _label;

  /**
   * コンストラクタ。
   */
  public FilePane() {
    super(new BorderLayout());

    // A new model is handed to the scroll pane, which builds the main table. Later lookups reach
    // this model through getModel.
    FileTableModel model = new FileTableModel();
    TableScrollPaneEx sc = new TableScrollPaneEx(model);
    _table = sc.getMainTable();

    _table.setToolTipText("dummy"); // ToolTipManagerに登録させる

    // フォーカス移動キーを無効にする
    _table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
    _table.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);

    // Columns are built once from the initial model and not rebuilt afterwards, so the renderers
    // set below and the widths restored by setupProfile stay in place.
    _table.setAutoCreateColumnsFromModel(false);
    _table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    _table.setShowGrid(false);
    _table.setBackground(Color.white);
    _table.getTableHeader().setReorderingAllowed(false);
    _table.putClientProperty("Table.isFileList", Boolean.TRUE);
    _table.getColumnModel().setColumnMargin(0);

    sc.getViewport().setBackground(Color.white);

    // The same renderer is set on columns 0 to 3, so the model must expose at least four columns.
    _table.getColumnModel().getColumn(0).setCellRenderer(_renderer);
    _table.getColumnModel().getColumn(1).setCellRenderer(_renderer);
    _table.getColumnModel().getColumn(2).setCellRenderer(_renderer);
    _table.getColumnModel().getColumn(3).setCellRenderer(_renderer);

    // The listener also goes on the scroll pane so a popup can be opened on the empty area below
    // the rows; mouseClicked ignores double-clicks that come from the scroll pane.
    TableListener tl = new TableListener();
    _table.addMouseListener(tl);
    sc.addMouseListener(tl);

    _rch = new RootContextHandler(this);

    // Both the scroll pane and the table accept drops, so a drop on the empty viewport area lands
    // in the current directory. drop converts the point from whichever component received it into
    // table coordinates.
    new DropTarget(sc, this);
    new DropTarget(_table, this);
    DragSource ds = DragSource.getDefaultDragSource();
    // Drags can start only from the table, and they offer copy or move.
    ds.createDefaultDragGestureRecognizer(_table, DnDConstants.ACTION_COPY_OR_MOVE, this);

    add(sc);

    // The label is not added to this panel; the caller places it through getFilePathLabel.
    _label = new LabelStatusBarItem("FilePath");
    _label.setIcon(IconConstants.getImageIcon("ViewFile16.png"));
    _label.setText("");
    _label.setPreferredWidth(300);
  }

  /**
   * 選択されたファイルの配列を返します。
   * 
   * @return 選択された ファイル の配列
   */
  public FileInfo[] getSelectedFiles() {
    // Never returns null: with no selection the array is empty, and rows whose FileInfo is null
    // are skipped, so the result can be shorter than the selection.
    int[] rows = _table.getSelectedRows();
    if (rows == null || rows.length == 0) {
      return new FileInfo[0];
    }

    ArrayList list = new ArrayList();

    for (int i = 0; i < rows.length; i++) {
      FileInfo info = getFileInfo(rows[i]);
      if (info != null) {
        list.add(info);
      }
    }
    FileInfo[] ret = new FileInfo[list.size()];
    return (FileInfo[]) list.toArray(ret);
  }

  /**
   * 表示ファイルパスのステータスバー項目を返します。
   * 
   * @return 表示ファイルパスのステータスバー項目
   */
  public LabelStatusBarItem getFilePathLabel() {
    return _label;
  }

  public JToolBar getToolBar() {
    return _toolBar;
  }

  /**
   * メニュー（アクション）プロバイダーをセットします。
   * 
   * @param provider
   */
  public void initMenuProvider(MenuProvider provider) {
    // Toolbar buttons and key bindings share the provider's actions, so a button and its key
    // behave the same.
    _toolBar = new JToolBar();
    _toolBar.add(provider.getAction("Application.NewDirectory"));
    _toolBar.add(provider.getAction("Application.NewFile"));
    _toolBar.add(provider.getAction("Application.UpDirectory"));
    _toolBar.add(provider.getAction("Application.FileRefresh"));
    add(_toolBar, BorderLayout.NORTH);

    // Bindings go into the table's focused input map, so they work only while the table has focus.
    InputMap imap = _table.getInputMap();
    // ファイルペーンのPopupMenuキー
    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK, true), "MenuPopup");

    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true), "DeleteFile");
    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "RenameFile");
    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "RefreshFilePane");
    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "DoubleClickAction");

    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "UpDir");

    // The char 'C' widens to the int overload, so it is read as key code VK_C, whose value equals
    // 'C'; the same holds for 'V'.
    imap.put(KeyStroke.getKeyStroke('C', InputEvent.CTRL_MASK), "CopyFile");
    imap.put(KeyStroke.getKeyStroke('V', InputEvent.CTRL_MASK), "PasteFile");

    ActionMap amap = _table.getActionMap();
    // Opens the menu at the centre of the selected cell. For example, a cell with x=0 and
    // width=200 gives x=100. Nothing happens when no cell is selected.
    amap.put("MenuPopup", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        int row = _table.getSelectedRow();
        int col = _table.getSelectedColumn();
        if (row == -1 || col == -1) {
          return;
        }
        Rectangle rect = _table.getCellRect(row, col, true);
        int x = rect.x + rect.width / 2;
        int y = rect.y + rect.height / 2;

        FilePaneMenu menu = new FilePaneMenu(_table, FilePane.this);
        menu.calcEnabled();
        menu.show(_table, x, y);
      }
    });
    // Enter acts on the first selected row; with no selection the row is -1, which
    // doDoubleClickAction ignores.
    amap.put("DoubleClickAction", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        doDoubleClickAction(_table.getSelectedRow());
      }
    });

    // Backspace reuses the provider's up-directory action, the same one as the toolbar button.
    amap.put("UpDir", provider.getAction("Application.UpDirectory"));

    amap.put("DeleteFile", new FilePaneMenu.DeleteAction(_table));
    amap.put("RenameFile", new FilePaneMenu.RenameAction(_table));
    amap.put("RefreshFilePane", provider.getAction("Application.FileRefresh"));

    amap.put("CopyFile", new FilePaneMenu.CopyAction(_table));
    amap.put("PasteFile", new FilePaneMenu.PasteAction(_table));
  }

  /**
   * ツリーパネルをセットします。
   * 
   * @param tree
   */
  public void setTreePane(TreePane tree) {
    // The identity check keeps the same tree from being registered twice. Passing null detaches
    // the current tree.
    if (_tree != tree) {
      if (_tree != null) {
        _tree.getTreeModel().removeRootContextHandler(_rch);
        _tree.removeTreeSelectionListener(this);
      }
      _tree = tree;
      if (_tree != null) {
        _tree.getTreeModel().addRootContextHandler(_rch);
        _tree.addTreeSelectionListener(this);
      }
    }
  }

  /**
   * Paints the file table, and the free area below its rows, in the connected server's colour.
   */
  public void setServerBackgroundColor(Color backgroundColor) {
    _table.setBackground(backgroundColor);
    // The viewport paints the area below the last row, so it gets the same colour as the table.
    if (_table.getParent() instanceof JViewport) {
      _table.getParent().setBackground(backgroundColor);
    }
  }

  /**
   * ファイルテーブルを返します。
   * 
   * @return ファイルテーブル
   */
  public JTable getTable() {
    return _table;
  }

  /**
   * ファイルテーブルモデルを返します。
   * 
   * @return ファイルテーブルモデル
   */
  public FileTableModel getModel() {
    TableModel model = _table.getModel();
    // Peels off every TableModelWrapper layer to reach the base model. The cast throws
    // ClassCastException if that base is not a FileTableModel.
    while (model instanceof TableModelWrapper) {
      model = ((TableModelWrapper) model).getActualModel();
    }
    return (FileTableModel) model;
  }

  /**
   * 指定行のファイル情報を取得します。
   * 
   * @return ファイル情報
   */
  public FileInfo getFileInfo(int row) {
    // Reads column 0 through the table, so the row is a view index and is mapped through any
    // wrapper layers.
    return (FileInfo) _table.getValueAt(row, 0);
  }

  /**
   * ダブルクリック時のアクションを実行します。
   */
  private void doDoubleClickAction(int row) {
    // Does nothing without a tree, a row, or a connected home node.
    if (_tree == null || row == -1) {
      return;
    }
    HomeNode hn = getModel().getHomeNode();
    if (hn == null || !hn.isConnected()) {
      return;
    }
    FileInfo info = getFileInfo(row);
    // A directory is opened by selecting its tree node; the tree's selection event then reloads
    // the table through valueChanged.
    if (info.isDirectory()) {
      String strDir = info.getRelativePath();
      DirectoryNode dir = hn.getDirectoryNode(strDir);
      // When the directory is not loaded yet, its parent is refreshed first. For example, "a/b/c"
      // refreshes "a/b", and a top-level "docs" refreshes ".".
      if (dir == null) {
        // ディレクトリが未読ならリフレッシュ
        String parent = ".";
        int idx = strDir.lastIndexOf('/');
        if (idx != -1) {
          parent = strDir.substring(0, idx);
        }
        try {
          hn.refresh(parent);
        } catch (IOException e) {
          MessageDialog.showError(e);
        }
        dir = hn.getDirectoryNode(strDir);
      }
      assert dir != null;
      _tree.setSelectedNode(dir);
    } else {
      try {
        // Files are opened by the home node, and any IOException is shown to the user.
        hn.openFile(info);
      } catch (IOException e) {
        MessageDialog.showError(e);
      }
    }
  }

  /**
   * ファイルテーブル用のマウスアダプター。
   */
  private class TableListener extends MouseAdapter {

    /*
     * (非 Javadoc)
     * 
     * @see java.awt.event.MouseAdapter# mouseClicked(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseClicked(MouseEvent e) {
      // Only double-clicks on the table itself act; clicks on the scroll pane are ignored.
      if (e.getSource() != _table) {
        return;
      }

      if (e.getClickCount() == 2) {
        doDoubleClickAction(_table.rowAtPoint(e.getPoint()));
      }
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.awt.event.MouseAdapter# mousePressed (java.awt.event.MouseEvent)
     */
    @Override
    public void mousePressed(MouseEvent e) {
      // Popup triggers are checked on both press and release because platforms differ on which of
      // the two events reports the trigger.
      if (e.isPopupTrigger()) {
        showPopup(e);
      }
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.awt.event.MouseAdapter# mouseReleased (java.awt.event.MouseEvent)
     */
    @Override
    public void mouseReleased(MouseEvent e) {
      if (e.isPopupTrigger()) {
        showPopup(e);
      }
    }
  }

  /**
   * ポップアップメニューを表示します。
   * 
   * @param e
   */
  private void showPopup(MouseEvent e) {
    // A right-click on an unselected row first selects it, or adds it when Ctrl is held, so the
    // menu acts on the row under the pointer. A right-click on an already selected row keeps the
    // whole selection.
    if (e.getSource() instanceof Component) {
      Component source = (Component) e.getSource();
      if (source == _table) {
        int row = _table.rowAtPoint(e.getPoint());
        if (row != -1 && !_table.isRowSelected(row)) {
          if (e.isControlDown()) {
            _table.addRowSelectionInterval(row, row);
          } else {
            _table.setRowSelectionInterval(row, row);
          }
        }
      }

      // A fresh menu is built for each popup; calcEnabled runs before it is shown.
      FilePaneMenu menu = new FilePaneMenu(_table, this);
      menu.calcEnabled();
      menu.show(source, e.getX(), e.getY());
    }
  }

  /**
   * (非 Javadoc)
   * 
   * @see java.awt.dnd.DropTargetListener#dragEnter (java.awt.dnd.DropTargetDragEvent)
   */
  public void dragEnter(DropTargetDragEvent dtde) {
  }

  /**
   * (非 Javadoc)
   * 
   * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
   */
  public void dragExit(DropTargetEvent dte) {
  }

  /**
   * (非 Javadoc)
   * 
   * @see java.awt.dnd.DropTargetListener#dragOver (java.awt.dnd.DropTargetDragEvent)
   */
  public void dragOver(DropTargetDragEvent dtde) {
    // Drops are refused unless a connected, writable home node is shown.
    HomeNode hn = getModel().getHomeNode();
    if (hn == null || !hn.isConnected() || hn.isReadOnly()) {
      dtde.rejectDrag();
      return;
    }

    // Files dragged from this application can be copied or moved. File lists from outside the
    // application can only be copied. The application's own flavor is checked first.
    int ret = DnDConstants.ACTION_NONE;
    if (dtde.isDataFlavorSupported(FileTransferable.FILE_FLAVOR)) {
      ret = DnDConstants.ACTION_COPY_OR_MOVE;
    } else if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
      ret = DnDConstants.ACTION_COPY;
    }
    if (ret == DnDConstants.ACTION_NONE) {
      dtde.rejectDrag();
    } else {
      dtde.acceptDrag(ret);
    }
  }

  /**
   * (非 Javadoc)
   * 
   * @see java.awt.dnd.DropTargetListener# dropActionChanged(java.awt.dnd.DropTargetDragEvent)
   */
  public void dropActionChanged(DropTargetDragEvent dtde) {
  }

  /**
   * (非 Javadoc)
   * 
   * @see java.awt.dnd.DropTargetListener#drop(java.awt .dnd.DropTargetDropEvent)
   */
  public void drop(DropTargetDropEvent dtde) {
    // bSuccess is reported through dropComplete in the finally block on every path, including
    // rejected drops and exceptions.
    boolean bSuccess = false;
    try {
      HomeNode hn = getModel().getHomeNode();
      if (hn == null || !hn.isConnected() || hn.isReadOnly()) {
        dtde.rejectDrop();
        return;
      }

      // The drop location is relative to whichever component received the drop, the scroll pane or
      // the table, so it is converted to table coordinates.
      Point p = SwingUtilities.convertPoint(dtde.getDropTargetContext().getComponent(), dtde.getLocation(), _table);

      // The target is the current directory unless the drop lands on a directory row; a drop on a
      // file row still goes to the current directory.
      String path = getModel().getDirectory();
      int row = _table.rowAtPoint(p);
      if (row != -1) {
        FileInfo info = getFileInfo(row);
        if (info.isDirectory()) {
          path = info.getRelativePath();
        }
      }
      Transferable tr = dtde.getTransferable();
      if (dtde.isDataFlavorSupported(FileTransferable.FILE_FLAVOR)) {
        // ファイルの場合
        FileTransferable.Data data = (FileTransferable.Data) tr.getTransferData(FileTransferable.FILE_FLAVOR);
        // The same rules that choose the drag cursor decide whether this drop is refused or
        // becomes a copy or a move.
        int n = getDropAction(p, dtde.getDropAction(), data);
        if (n == DnDConstants.ACTION_NONE) {
          dtde.rejectDrop();
        } else {
          FileHelper helper = new FileHelper(hn.getFileManager());
          // ACTION_COPY copies the files; any other accepted action moves them.
          if (n == DnDConstants.ACTION_COPY) {
            helper.copyFiles(data.getFiles(), path);
          } else {
            helper.moveFiles(data.getFiles(), path);
          }
          dtde.acceptDrop(dtde.getDropAction());
          bSuccess = true;
        }
      } else if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        // Javaのファイルの場合
        dtde.acceptDrop(dtde.getDropAction());
        // The drop was accepted just above, before the data was fetched, as DropTargetDropEvent
        // expects for data from outside the application.
        List list = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);
        File[] files = new File[list.size()];
        list.toArray(files);
        new FileHelper(hn.getFileManager()).dropLocalFiles(path, files);
        bSuccess = true;
      } else {
        dtde.rejectDrop();
      }
      // The table reloads after every branch that gets this far, including rejected drops.
      getModel().refresh(true, ".");
    } catch (UnsupportedFlavorException e) { // NOPMD Ignore
    } catch (IOException e) {
      MessageDialog.showError(e);
    } finally {
      dtde.dropComplete(bSuccess);
    }
  }

  /**
   * (非 Javadoc)
   * 
   * @see java.awt.dnd.DragGestureListener# dragGestureRecognized(java.awt.dnd.DragGestureEvent)
   */
  public void dragGestureRecognized(DragGestureEvent dge) {
    if (dge.getComponent() != _table) {
      // ファイルテーブルからのみ許可
      return;
    }
    // Nothing is dragged when no rows are selected.
    int[] rows = _table.getSelectedRows();
    if (rows == null || rows.length == 0) {
      return;
    }

    FileTableModel model = getModel();
    FileInfo[] files = new FileInfo[rows.length];
    String[] strFiles = new String[rows.length];
    for (int i = 0; i < rows.length; i++) {
      FileInfo info = getFileInfo(rows[i]);
      // If any selected directory has an open file beneath it, a warning is shown and the whole
      // drag is cancelled.
      if (info.isDirectory() && model.getHomeNode().isOpenFileExists(info.getRelativePath())) {
        // ディレクトリ選択時に配下にオープンされたファイルがある場合は、ドラッグ＆ドロップ不可
        MessageDialog.showWarning(2292);
        return;
      }
      files[i] = info;
      strFiles[i] = info.getRelativePath();
    }

    FileManager fm = model.getHomeNode().getFileManager();
    try {
      // A non-null result names a locked file; the drag is cancelled and that name is shown in the
      // error.
      String lockedFile = fm.lockExists(strFiles);
      if (lockedFile != null) {
        MessageDialog.showError(2280, lockedFile);
        return;
      }
    } catch (IOException ex) {
      MessageDialog.showError(ex);
    }
    FileTransferable ft = model.getHomeNode().getTransferable(files);
    // The selected rows are recorded so that getDropAction can restore them while the pointer
    // passes over this same table.
    dge.startDrag(DragSource.DefaultCopyDrop, ft, this);
    _draggedRows = rows;
  }

  /**
   * (非 Javadoc)
   * 
   * @see java.awt.dnd.DragSourceListener# dragEnter(java.awt.dnd.DragSourceDragEvent)
   */
  public void dragEnter(DragSourceDragEvent dsde) {
  }

  /**
   * (非 Javadoc)
   * 
   * @see java.awt.dnd.DragSourceListener#dragExit(java .awt.dnd.DragSourceEvent)
   */
  public void dragExit(DragSourceEvent dse) {
    // Once the pointer leaves a drop target, the cursor switches to no-drop.
    dse.getDragSourceContext().setCursor(DragSource.DefaultCopyNoDrop);
  }

  /**
   * (非 Javadoc)
   * 
   * @see java.awt.dnd.DragSourceListener# dropActionChanged(java.awt.dnd.DragSourceDragEvent)
   */
  public void dropActionChanged(DragSourceDragEvent dsde) {
  }

  /**
   * (非 Javadoc)
   * 
   * @see java.awt.dnd.DragSourceListener#dragDropEnd (java.awt.dnd.DragSourceDropEvent)
   */
  public void dragDropEnd(DragSourceDropEvent dsde) {
    // Reloads the table after every drag, whatever its result, and forgets the dragged rows.
    getModel().refresh(false);
    _draggedRows = null;
  }

  /**
   * (非 Javadoc)
   * 
   * @see java.awt.dnd.DragSourceListener#dragOver(java. awt.dnd.DragSourceDragEvent)
   */
  public void dragOver(DragSourceDragEvent dsde) {
    // The cursor is chosen here by the drag source, which checks both this panel and the tree. It
    // defaults to copy when the pointer is over neither.
    DragSourceContext context = dsde.getDragSourceContext();
    int n = DnDConstants.ACTION_COPY;
    Point p = dsde.getLocation();

    // ファイルパネル内を通過している場合の判定
    SwingUtilities.convertPointFromScreen(p, this);
    // The event location is in screen coordinates, so it is converted to panel coordinates for
    // this test and then to table coordinates. If the transfer data cannot be read, the result is
    // no-drop.
    if (contains(p)) {
      try {
        p = SwingUtilities.convertPoint(this, p, _table);
        n = getDropAction(p, dsde.getUserAction(), (FileTransferable.Data) context.getTransferable().getTransferData(
            FileTransferable.FILE_FLAVOR));
      } catch (IOException e) {
        n = DnDConstants.ACTION_NONE;
      } catch (UnsupportedFlavorException e) {
        n = DnDConstants.ACTION_NONE;
      }
    } else {

      // ツリーパネル内を通過している場合の判定
      p = dsde.getLocation();
      // The tree is used here without a null check, so setTreePane must have been called before a
      // drag starts.
      SwingUtilities.convertPointFromScreen(p, _tree);

      if (_tree.contains(p)) {
        n = _tree.getDropTargetAction(p, dsde.getUserAction(), context.getTransferable());
      }
    }
    // ACTION_NONE shows no-drop, ACTION_MOVE shows move, and ACTION_COPY or any other value shows
    // copy.
    Cursor c = DragSource.DefaultCopyDrop;
    switch (n) {
      case DnDConstants.ACTION_NONE:
        c = DragSource.DefaultCopyNoDrop;
        break;
      case DnDConstants.ACTION_COPY:
        c = DragSource.DefaultCopyDrop;
        break;
      case DnDConstants.ACTION_MOVE:
        c = DragSource.DefaultMoveDrop;
        break;
      default:
        break;
    }
    context.setCursor(c);
  }

  // Returns ACTION_NONE, ACTION_COPY or ACTION_MOVE. As a side effect, it selects the directory
  // row under the pointer, or clears the selection, restoring the dragged rows when they are set.
  // A user action of MOVE gives MOVE within one home node and COPY across nodes; a user action of
  // COPY gives COPY within a node and MOVE across nodes.
  private int getDropAction(Point p, int action, FileTransferable.Data data) {
    String baseDir = getModel().getDirectory();
    String srcDir = data.getSourceDirectory();

    int row = _table.rowAtPoint(p);
    // This check on blank space ignores whether the source and target home nodes are the same.
    if (row == -1 && srcDir.equals(baseDir)) {
      // 空白領域から同一ディレクトリに転送する場合
      return DnDConstants.ACTION_NONE;
    }
    FileInfo info = null;
    if (row != -1) {
      info = getFileInfo(row);
      if (!info.isDirectory()) {
        info = null;
      }
    }
    // Compares object identity, so only the same home node instance counts as the same node.
    boolean bSameNode = data.getHomeNode() == getModel().getHomeNode();

    if (info == null) {
      // ディレクトリ以外の上にある場合または空白領域の場合
      _table.clearSelection();
      if (_draggedRows != null) {
        // テーブルからのドラッグ中の場合は、選択行を復帰。
        for (int i = 0; i < _draggedRows.length; i++) {
          _table.addRowSelectionInterval(_draggedRows[i], _draggedRows[i]);
        }
        // A drag that started in this table can only be dropped onto a directory row of it.
        return DnDConstants.ACTION_NONE;
      }
      if (bSameNode && srcDir.equals(baseDir)) {
        // ツリーパネルからの転送で、転送元＝転送先ディレクトリの場合
        return DnDConstants.ACTION_NONE;
      }
    } else {
      _table.setRowSelectionInterval(row, row);
      if (bSameNode && srcDir.equals(info.getRelativePath())) {
        // ディレクトリ上で転送元＝転送先ディレクトリの場合
        return DnDConstants.ACTION_NONE;
      }
    }
    // This line is reached only when the target directory differs from the source directory, or
    // the nodes differ.
    if (bSameNode) {
      return (action == DnDConstants.ACTION_COPY) ? DnDConstants.ACTION_COPY : DnDConstants.ACTION_MOVE;
    }
    return (action == DnDConstants.ACTION_COPY) ? DnDConstants.ACTION_MOVE : DnDConstants.ACTION_COPY;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.pelvonia.asteria.flowbuilder2.event.HomeNodeListener#connected(com.pelvonia.asteria.flowbuilder2.event
   * .HomeNodeEvent)
   */
  public void connected(HomeNodeEvent e) {
    // A newly connected node is shown from its root ".".
    HomeNode hn = e.getHomeNode();
    getModel().setPath(hn, ".");

    _label.setText("<HOME>");
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pelvonia.asteria.flowbuilder2.event.HomeNodeListener#disconnected(com.pelvonia.asteria.flowbuilder2
   * .event.HomeNodeEvent)
   */
  public void disconnected(HomeNodeEvent e) {
    // The table is emptied; the path label keeps its last text.
    getModel().setNull();
  }

  /*
   * (非 Javadoc)
   * 
   * @see com.pelvonia.asteria.flowbuilder2.event.HomeNodeListener#refreshed(com.pelvonia.asteria.flowbuilder2.event
   * .HomeNodeEvent)
   */
  public void refreshed(HomeNodeEvent e) {
    // Reloads the current directory without changing the path.
    getModel().refresh(false);
  }

  /**
   * ツリーパネルの選択に伴う処理状態を返します。
   * 
   * @return ツリーパネルの選択に伴う処理状態
   */
  public boolean isSwitchByTreeSelection() {
    return _bSwitch;
  }

  /**
   * ツリーパネルの選択に伴う処理状態を設定します。
   * 
   * @param b
   *          ツリーパネルの選択に伴う処理状態
   */
  public void setSwitchByTreeSelection(boolean b) {
    _bSwitch = b;
  }

  /*
   * (非 Javadoc)
   * 
   * @see javax.swing.event.TreeSelectionListener# valueChanged(javax.swing.event.TreeSelectionEvent)
   */
  public void valueChanged(TreeSelectionEvent e) {
    if (!_bSwitch) {
      return;
    }
    if (e.getPath() == null) {
      return;
    }
    Object path[] = e.getPath().getPath();
    HomeNode hn = null;
    DirectoryNode dn = null;
    // Walks the selection path from leaf to root. dn becomes the deepest DirectoryNode, and hn
    // becomes the HomeNode nearest the root, because shallower matches overwrite deeper ones.
    for (int i = path.length - 1; i >= 0; i--) {
      Object o = path[i];
      if (dn == null && o instanceof DirectoryNode) {
        dn = (DirectoryNode) o;
      } else if (o instanceof HomeNode) {
        hn = (HomeNode) o;
      }
    }

    boolean bSwitch = false;

    // The table switches when the home node differs from the one shown or when a home or directory
    // node itself is selected. Selecting another kind of node under the same home node leaves the
    // table unchanged.
    if (hn != getModel().getHomeNode()) {
      bSwitch = true;
    }
    Object last = path[path.length - 1];
    if (last instanceof HomeNode || last instanceof DirectoryNode) {
      bSwitch = true;
    }

    if (!bSwitch) {
      return;
    }

    if (hn != null && hn.isConnected()) {
      // A directory whose path is "flows/sub" shows the label "/flows/sub"; the home node itself
      // shows "<HOME>".
      getModel().setPath(hn, (dn != null) ? dn.getFilePath() : ".");

      String label = (dn != null) ? "/" + dn.getFilePath() : "<HOME>";
      _label.setText(label);
    } else {
      // Without a connected home node, the table is emptied.
      getModel().setNull();
    }

    ServerHomeNode shn = null;
    if (hn instanceof ServerHomeNode) {
      shn = (ServerHomeNode) hn;
    }
    // The renderer receives null for any home node that is not a ServerHomeNode.
    _renderer.setServerHomeNode(shn);
  }

  /**
   * ユーザープロファイルに現在の設定を格納します。
   * 
   * @param profile
   */
  public void collectProfile(UserProfile profile) {
    // Uses _toolBar, so initMenuProvider must have been called first.
    profile.set("FilePane.includes", _includes);
    profile.set("FilePane.excludes", _excludes);
    profile.set("FilePane.filterEnabled", getModel().isFilterEnabled());
    profile.set("FilePane.toolBarVisible", _toolBar.isVisible());

    TableColumnModel cm = _table.getColumnModel();
    int[] ws = new int[cm.getColumnCount()];
    for (int i = 0; i < cm.getColumnCount(); i++) {
      ws[i] = cm.getColumn(i).getWidth();
    }
    // Column widths are stored as one string built by ParserUtil and are read back by
    // setupProfile.
    profile.set("FilePane.colWidth", ParserUtil.intArrayToStr(ws));
  }

  /**
   * プロファイルのセットアップを行います。
   * 
   * @param profile
   */
  public void setupProfile(UserProfile profile) {
    // Saved widths are applied only when their count matches the current columns; otherwise the
    // default widths stay.
    int[] ws = ParserUtil.strToIntArray(profile.getString("FilePane.colWidth"), null);

    TableColumnModel cm = _table.getColumnModel();
    if (ws != null && ws.length == cm.getColumnCount()) {
      for (int i = 0; i < cm.getColumnCount(); i++) {
        cm.getColumn(i).setPreferredWidth(ws[i]);
      }
    }

    getModel().setFilterEnabled(profile.getBoolean("FilePane.filterEnabled", true));

    String in = profile.getString("FilePane.includes");
    // When no exclude list is stored, the one that also excludes *.xsf is used.
    String ex = profile.getString("FilePane.excludes", DEFAULT_EXCLUDES_43);
    if (DEFAULT_EXCLUDES.equals(ex)) {
      ex = DEFAULT_EXCLUDES_43;
    }

    // Each list is split on ';' or ','; for example, "*.xfp;*.xmp" adds two excludes.
    final PatternFilenameFilter filter = new PatternFilenameFilter();
    String strPattern = null;
    // A bad pattern stops parsing at that point, and the error shows the whole list being parsed.
    // Patterns added before the bad one stay in the filter.
    try {
      if (in != null) {
        strPattern = in;
        StringTokenizer st = new StringTokenizer(in, ";,");
        while (st.hasMoreTokens()) {
          filter.addIncludes(st.nextToken());
        }
      }
      if (ex != null) {
        strPattern = ex;
        StringTokenizer st = new StringTokenizer(ex, ";,");
        while (st.hasMoreTokens()) {
          filter.addExcludes(st.nextToken());
        }
      }
    } catch (IllegalArgumentException e) {
      MessageDialog.showError(2275, strPattern);
    }
    // The raw strings are kept even when parsing failed, so collectProfile saves them back
    // unchanged.
    _includes = in;
    _excludes = ex;
    // The filter tests only the file's name, not its path.
    getModel().setFileFilter(new FileInfoFilter() {
      public boolean accept(FileInfo info) {
        return filter.accept(info.getName());
      }
    });

    // Reloads the table so that the new filter takes effect.
    getModel().refresh(false);

    // Uses _toolBar, so this also requires initMenuProvider to have been called first; the toolbar
    // is visible unless the profile says otherwise.
    _toolBar.setVisible(profile.getBoolean("FilePane.toolBarVisible", true));
  }
}
