/*
 * Shows a BaseHolder model's boxes, links and descriptions on a grid and turns mouse, keyboard and
 * drag-and-drop input into model changes that can be undone. mousePressed hit-tests in model
 * coordinates (view point passed through _scale.inversePoint) and records what was hit in
 * _dragStatus and the drag fields. mouseDragged dispatches on that status, and mouseReleased
 * finishes through the matching drop method and resets the status to DRAG_NONE. Each model change
 * is wrapped in an UndoableEdit, often merged in a CompoundEdit between undoLock(true) and
 * undoLock(false), and sent through fireUndoableEditHappened. Static profile settings are shared
 * by all panels and copied into each panel when it is built. A non-null layer limits painting,
 * hit-testing and selection to that layer, and subclasses supply the frame type, popup menu,
 * object manager, transfer data and paste check.
 */
package com.pelvonia.asteria.flowbuilder2.core;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectManager;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.command.ChangeLinkOrderCommand;
import com.pelvonia.asteria.flowbuilder2.command.DescriptionBringToFrontCommand;
import com.pelvonia.asteria.flowbuilder2.command.DescriptionChangeCommand;
import com.pelvonia.asteria.flowbuilder2.command.DescriptionSendToBackCommand;
import com.pelvonia.asteria.flowbuilder2.command.DragDescriptionHandleCommand;
import com.pelvonia.asteria.flowbuilder2.command.DragLineHandleCommand;
import com.pelvonia.asteria.flowbuilder2.command.DragObjectCommand;
import com.pelvonia.asteria.flowbuilder2.command.DropObjectCommand;
import com.pelvonia.asteria.flowbuilder2.command.LinkCommand;
import com.pelvonia.asteria.flowbuilder2.command.NewDescriptionCommand;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionWrapper;
import com.pelvonia.asteria.flowbuilder2.dialog.LinkOrderDialog;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dnd.ConnectionTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.DnDHandler;
import com.pelvonia.asteria.flowbuilder2.dnd.FileTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.SelectionTransferable;
import com.pelvonia.asteria.flowbuilder2.event.BaseHolderCloneEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseHolderEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseHolderListener;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.LinkEvent;
import com.pelvonia.asteria.flowbuilder2.event.SelectionEvent;
import com.pelvonia.asteria.flowbuilder2.event.SelectionListener;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.menu.edit.SelectionAction;
import com.pelvonia.asteria.flowbuilder2.menu.view.ShowReferenceAction;
import com.pelvonia.asteria.flowbuilder2.palette.PartsTab;
import com.pelvonia.asteria.flowbuilder2.quickicon.MultiSelectProvider;
import com.pelvonia.asteria.flowbuilder2.quickicon.QuickIcon;
import com.pelvonia.asteria.flowbuilder2.quickicon.QuickIconItem;
import com.pelvonia.asteria.flowbuilder2.quickicon.menu.MenuConfiguration;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.DescriptionFactory;
import com.pelvonia.asteria.flowbuilder2.util.SingletonMap;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.TwowayMap;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.description.DescriptionEditor;
import com.pelvonia.gui.description.MultilineToolTip;
import com.pelvonia.gui.line.DefaultLinkFactory;
import com.pelvonia.gui.line.DragHandle;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoManagerEvent;
import com.pelvonia.gui.undo.UndoManagerListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * グリッド管理を行うパネル。
 * オブジェクトの移動、コピーを行なったり、マウスイベントの受け取りを行う。
 */
abstract public class GridPanel extends JPanel implements DropTargetListener, MouseMotionListener, MouseListener,UndoManagerListener, ChangeListener, SelectionListener, BaseHolderListener {
	///////////////////////////////////////////////////////////////////////////
	// 内部定数定義
	///////////////////////////////////////////////////////////////////////////

	/**	タイプ値：フロー(固定値)	*/
	public static final int TYPE_FLOW = 0;
	/**	タイプ値：マッパー(固定値)	*/
	public static final int TYPE_MAPPER = 1;
	/**	タイプ値：シナリオ(固定値)	*/
	public static final int TYPE_SCENARIO = 2;
	
	/** 開始接続ポイント・カーソル */
	public static final Cursor CURSOR_DRAG_START;
	/** 終了接続ポイント・カーソル */
	public static final Cursor CURSOR_DRAG_END;
	/** ドラッグ時で再接続用カーソル */
	public static final Cursor CURSOR_DRAG_RELINK;
	/** ドラッグ操作中のカーソル*/
	public static final Cursor CURSOR_DRAGGING;
	/** 接続不可カーソル */
	public static final Cursor CURSOR_CANNOT_DROP;

	/** ドラッグ操作種別：なし */
	public static final int DRAG_NONE = 0;
	/** ドラッグ操作種別：オブジェクト移動 */
	public static final int DRAG_OBJECTS = 1;
	/** ドラッグ操作種別：範囲選択*/
	public static final int DRAG_CLIP = 2;
	/** ドラッグ操作種別：リンク接続 */
	public static final int DRAG_LINK = 3;
	/** ドラッグ操作種別：ラインハンドル移動 */
	public static final int DRAG_LINE_HANDLE = 4;
	/** ドラッグ操作種別：アノテーションハンドル移動*/
	public static final int DRAG_DESCRIPTION_HANDLE = 5;
	/** ドラッグ操作種別：リンク再接続*/
	public static final int DRAG_RELINKS = 6;

	/**
	 * キャンバスパネルの最小サイズ、ここでは200 * 100になっている
	 */
	private static Dimension MINIMUM_SIZE = new Dimension(200, 100);
	/**
	 * グリッド線のストローク（点線）
	 */
	private static final BasicStroke GRID_STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2, new float[] { 2 }, 0);

	/**
	 * Default link line type per frame type, indexed by TYPE_FLOW, TYPE_MAPPER and TYPE_SCENARIO.
	 * The entries stay null until setupProfile fills them. createLinkLine and createChangeLineMenu
	 * read the entry for getFrameType(), and SetLinkTypeAction overwrites it for every panel of
	 * that type.
	 */
	private static String[] DEFAULT_LINK_TYPES = new String[3];

	/**
	 * Application-wide grid defaults loaded by setupProfile and saved by collectProfile. The
	 * constructor copies them into per-panel fields, so a later change here reaches an existing
	 * panel only through applyProfile.
	 */
	private static boolean GRID_DISPLAY = true;
	private static int GRID_WIDTH = 34;
	private static boolean GRID_ADJUSTMENT = true;
	private static boolean GRID_ADJUSTMENT_DESC = false;
	private static Color GRID_COLOR = Color.black;

	/** 選択時の番号表示　*/
	private static boolean B_SELECTION_NUMBER = true;

	/** QuickIcon表示　*/
	protected static boolean QUICK_ICON_DISPLAY = true;
	/** QuickIcon削除ﾒﾆｭｰ表示　*/
	protected static boolean QUICK_ICON_DISPLAY_DELETE = true;
	/** QuickIcon表示色　*/
	protected static Color QUICK_ICON_COLOR = MenuConfiguration.DEAULT_COLOR;

	/**
	 * Indexes 0 to 2 return the stored entry, which may still be null before setupProfile. Any
	 * other value, for example -1 or 5, returns "Direct".
	 */
	public static String getDefaultLinkType(int type) {
		if (type>=TYPE_FLOW && type<=TYPE_SCENARIO)
			return DEFAULT_LINK_TYPES[type];
		else
			return "Direct";
	}

	/**
	 * Writes each static setting under the same key that setupProfile reads, so a save followed by
	 * a load keeps the values. Colors are stored as strings through ParserUtil.
	 */
	public static void collectProfile(UserProfile profile) {
		profile.set("Flow.defaultLine", DEFAULT_LINK_TYPES[TYPE_FLOW]);
		profile.set("Mapper.defaultLine", DEFAULT_LINK_TYPES[TYPE_MAPPER]);
		profile.set("Scenario.defaultLine", DEFAULT_LINK_TYPES[TYPE_SCENARIO]);
		profile.set("Grid.display", GRID_DISPLAY);
		profile.set("Grid.width", GRID_WIDTH);
		profile.set("Grid.adjustment", GRID_ADJUSTMENT);
		profile.set("Grid.adjustmentDesc", GRID_ADJUSTMENT_DESC);
		profile.set("Grid.color", ParserUtil.colorToStr(GRID_COLOR));
		profile.set("Grid.selectionNumber", B_SELECTION_NUMBER);
		profile.set("QuickIcon.display", QUICK_ICON_DISPLAY);
		profile.set("QuickIcon.display.delete", QUICK_ICON_DISPLAY_DELETE);
		profile.set("QuickIcon.color", ParserUtil.colorToStr(QUICK_ICON_COLOR));
	}
	
	/**
	 * Only the static defaults change here. Most fallbacks are the current static values, but the
	 * link types fall back to "Direct" and the selection-number flag falls back to true. Panels
	 * that already exist keep their copies until applyProfile runs on them.
	 */
	public static void setupProfile(UserProfile profile) {
		DEFAULT_LINK_TYPES[TYPE_FLOW] = profile.getString("Flow.defaultLine", "Direct");
		DEFAULT_LINK_TYPES[TYPE_MAPPER] = profile.getString("Mapper.defaultLine", "Direct");
		DEFAULT_LINK_TYPES[TYPE_SCENARIO] = profile.getString("Scenario.defaultLine", "Direct");
		GRID_DISPLAY = profile.getBoolean("Grid.display", GRID_DISPLAY);
		GRID_WIDTH = profile.getInt("Grid.width", GRID_WIDTH);
		GRID_ADJUSTMENT = profile.getBoolean("Grid.adjustment", GRID_ADJUSTMENT);
		GRID_ADJUSTMENT_DESC = profile.getBoolean("Grid.adjustmentDesc", GRID_ADJUSTMENT_DESC);
		// When the key is missing, the fallback is black rather than the current GRID_COLOR.
		GRID_COLOR = ParserUtil.strToColor(profile.getString("Grid.color"),Color.black);
		B_SELECTION_NUMBER = profile.getBoolean("Grid.selectionNumber", true);
		QUICK_ICON_DISPLAY = profile.getBoolean("QuickIcon.display", QUICK_ICON_DISPLAY);
		QUICK_ICON_DISPLAY_DELETE = profile.getBoolean("QuickIcon.display.delete", QUICK_ICON_DISPLAY_DELETE);
		QUICK_ICON_COLOR = ParserUtil.strToColor(profile.getString("QuickIcon.color"),QUICK_ICON_COLOR);
	}
	
	///////////////////////////////////////////////////////////////////////////
	/** 編集可否。(アプリ全体で共通) 標準は編集可能*/
	private static boolean B_EDITABLE = true;	
	
	/**
	 * アプリ全体の編集可否を返す
	 */
	public static boolean isEditableStatic() {
		// Global switch. isEditable combines it with the per-panel flag and the context's
		// read-only state.
		return B_EDITABLE;
	}
	
	/**
	 * アプリ全体の編集可否を設定する
	 */
	public static void setEditableStatic(boolean b) {
		B_EDITABLE = b;
	}
	
	///////////////////////////////////////////////////////////////////////////
	/** グリッド線の色   */
	private Color _gridColor;
	/** グリッドサイズ  */
	private int _gridSize;
	/** グリッド線表示　*/
	private boolean _bGridVisible = true;
	/** オブジェクト移動をグリッドにあわせるか */
	private boolean _bAdjustObject = true;
	/** アノテーション移動をグリッドにあわせるか */
	private boolean _bAdjustDesc = false;

	/** ドロップ時受け入れ用のDataFlavor */
	private DataFlavor _acceptFlavor;
	/** 当該ビューのbaseHolderオブジェクト*/
	protected BaseHolder _holder;
	/** 選択アイテムのセレクション(選択した内容明細のオブジェクトを格納する)*/
	private Selection _selection = new Selection();
	/**	ズーム調節 */
	protected Scale _scale = new Scale();
	/**
	 * 表示対象のレイヤ
	 */
	private String _layer = null;

	/** マウス移動時に保持する対象 (=ツールチップ表示のため) */
	private BaseObject _tooltipTarget = null;
	/** 編集可否 */
	private boolean _bEditable = true;
	/** マウス移動イベントのキャッシュ */
	private MouseEvent _mouseMoveEvent = null;

	/** ドラッグ状態 */
	protected int _dragStatus = DRAG_NONE;
	/** ドラッグ前の座標 */
	protected Point _dragOriginalPoint = new Point();
	/** 現在の座標 */
	protected Point _movePoint = new Point();
	/** ドラッグ中のリンクライン */
	protected LinkLine _dragLine = null;
	/** 現在のドラッグ方向 */
	protected int _dragLocation = 0;
	/** 現在のドラッグ開始コネクタ */
	protected Connector _dragConnector = null;

	/** ドラッグ中のラインハンドル */
	private DragHandle _dragHandle = null;
	/** ラインハンドル移動前のコピーリンクライン */
	private LinkLine _originalLine = null;
	/** 現在のドラッグリンク */
	private Link _dragLink = null;

	/** ドラッグ中のアノテーションハンドル */
	private Description.Handle _dragDescHandle = null;
	/** アノテーションハンドル移動前の矩形 */
	private Rectangle _originalDescRect = null;

	/** 範囲選択時の対象位置rectangle */
	private Rectangle _clipRect = null;

	/** ドラッグ中のオブジェクトリスト */
	private List _dragObjectList = null;
	/** ドラッグ対象外のオブジェクトと接続するリンクと、移動前のリンクラインのMAP */
	private Map _dragLinkMap = null;

	/** ライン再接続の対象リンクリスト。 */
	protected Link[] _dragRelinks = null;
	/** ライン再接続LINE情報 */
	protected LinkLine[] _dragRelinkLines = null;

	/** クイックアイコン。 */
	private QuickIcon _quickIcon = null;

	/** 複数選択時の位置情報 */
	private Point _multiSelectPoint;

	/** 選択時にリンクの番号表示を行うリスナ。 */
	private SelectionNumberer _numberer = new SelectionNumberer();

	/**
	 * 各種カーソルを作成する。
	 */
	static {
		// Each custom cursor uses the centre of its image as the hotspot. For example, a 32x32
		// icon gives the hotspot (16,16).
		Toolkit tk = Toolkit.getDefaultToolkit();

		ImageIcon icon = IconConstants.getImageIcon("drag_point.png");
		CURSOR_DRAG_START = tk.createCustomCursor(icon.getImage(), new Point(icon.getIconWidth() / 2, icon.getIconHeight() / 2), "DRAG_START");

		icon = IconConstants.getImageIcon("dragging.png");
		CURSOR_DRAGGING = tk.createCustomCursor(icon.getImage(), new Point(icon.getIconWidth() / 2, icon.getIconHeight() / 2), "DRAGGING");

		icon = IconConstants.getImageIcon("drag_linking.png");
		CURSOR_DRAG_END = tk.createCustomCursor(icon.getImage(), new Point(icon.getIconWidth() / 2, icon.getIconHeight() / 2), "DRAG_END");

		// Relinking reuses the image of the drag-end cursor.
		CURSOR_DRAG_RELINK = CURSOR_DRAG_END;

		// The "cannot drop" cursor is the standard AWT move-no-drop cursor, not a custom image.
		CURSOR_CANNOT_DROP = DragSource.DefaultMoveNoDrop;
	}

	///////////////////////////////////////////////////////////////////////////

	/**
	 * コンストラクタ
	 * @param holder：asteriaのモデル情報
	 * @param flavor：DataFlavor
	 */
	public GridPanel(BaseHolder holder, DataFlavor flavor) {
		// A null layout manager means Swing positions nothing automatically. Size comes from
		// preferredLayoutSize and checkValidity instead.
		super(null);

		//フォーカス可能にする
		setFocusable(true);

		//BaseHolderの格納
		_holder = holder;
		// Registering as BaseHolderListener lets objectAdded and linkAdded attach change listeners
		// to items created after this constructor, and lets the removal callbacks detach them.
		_holder.addBaseHolderListener(this);
		//DataFlavorの格納
		_acceptFlavor = flavor;

		//各種設定の取得
		_gridColor = GRID_COLOR;
		// Per-panel copies of the static grid settings. Only applyProfile or the setters change
		// them afterwards.
		_gridSize = GRID_WIDTH;
		_bGridVisible = GRID_DISPLAY;
		_bAdjustObject = GRID_ADJUSTMENT;
		_bAdjustDesc = GRID_ADJUSTMENT_DESC;

		//背景色を白に
		setBackground(Color.white);

		//ドラッグアンドドロップへの対応
		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this, true);
		//マウスのモーション検知
		addMouseMotionListener(this);
		//クリック等マウス操作を登録する
		addMouseListener(this);

		//キーボードの押下イベントを登録
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// When Ctrl is pressed or released while the pointer rests on the canvas and no
				// drag is running, the cached last move event is replayed with the new Ctrl state.
				// The cursor over a linked connector then switches between drag-start and relink
				// without the mouse moving. mouseExited clears the cache, which stops this.
				MouseEvent me = _mouseMoveEvent;
				if (me != null && _dragStatus == DRAG_NONE && e.getKeyCode() == KeyEvent.VK_CONTROL)
					doMouseMoved(me, true);
			}
			@Override
			public void keyReleased(KeyEvent e) {
				MouseEvent me = _mouseMoveEvent;
				if (me != null && _dragStatus == DRAG_NONE && e.getKeyCode() == KeyEvent.VK_CONTROL)
					doMouseMoved(me, false);
			}
		});

		//アンドゥの処理
		UndoManager um = holder.getContext().getUndoManager();
		// The undo manager may be null. fireUndoableEditHappened and undoLock then do nothing, so
		// edits are applied but not recorded.
		if (um != null)
			um.addUndoManagerListener(this);

		//配置部品を繰り返す
		Iterator it = _holder.objects();
		// Any box with a negative x or y is moved to the first grid point. With a grid size of 34,
		// getAdjustPoint((17,17)) gives (16,16). Every box also gets this panel as change
		// listener, so stateChanged repaints when the box changes.
		while (it.hasNext()) {
			//個々の部品に対する処理
			BaseObject obj = (BaseObject) it.next();

			//部品の位置を取得
			Point p = obj.getIconLocation();

			//部品の位置が不正ならば修正
			if (p.x < 0 || p.y < 0)
				//グリッドに位置をあわせる
				obj.setIconLocation(getAdjustPoint(new Point(_gridSize / 2, _gridSize / 2)));

			//オブジェクトに変更リスナを登録
			obj.addChangeListener(this);
		}

		//リンクを繰り返す
		it = _holder.links();
		// Links and free descriptions get the same change listener, so that any model change
		// triggers a repaint.
		while (it.hasNext()) {
			//個々のリンクに対する処理
			Link link = (Link) it.next();

			//リンクの変更リスナを登録
			link.addChangeListener(this);
		}

		//アノテーションを繰り返す
		it = _holder.descriptions();
		while (it.hasNext()) {
			//個々のアノテーションに対する処理
			Description desc = (Description) it.next();

			//アノテーションの変更リスナを登録
			desc.addChangeListener(this);
		}

		//キーボードアクションを登録する
		InputMap imap = this.getInputMap(JComponent.WHEN_FOCUSED);
		//削除のアクション登録
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "Delete");
		//Ctrl+削除のアクション登録
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_MASK), "Delete2");
		//ヘルプ
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "ShowHelp");

		//ActionMap取得
		ActionMap amap = this.getActionMap();
		//削除アクション
		Action a = new DoSelectionDeleteAction(false);
		// Delete and Ctrl+Delete map to the same action class with opposite flags.
		// isDeleteWithRestoreLink then decides which of the two keys reconnects links across the
		// deleted box.
		a.setEnabled(true);
		amap.put("Delete", a);
		//Ctrl+削除アクション
		a = new DoSelectionDeleteAction(true);
		a.setEnabled(true);
		amap.put("Delete2", a);
		//ヘルプアクション
		a = new ShowHelpAction();
		// F1 shows help for a single selected box. The action is left at AbstractAction's default
		// enabled state.
		amap.put("ShowHelp", a);

		//大きさを登録する
		Dimension size = preferredLayoutSize();
		// The initial size is computed from the current model. checkValidity later compares
		// against this preferred size to detect changes.
		setMinimumSize(size);
		setPreferredSize(size);

		//ツールチップの登録
		setToolTipText("Dummy");

		//選択時の動作を登録する
		_selection.addSelectionListener(this);

		//選択時の番号表示
		if (B_SELECTION_NUMBER)
			_selection.addSelectionListener(_numberer);

		//QuickIcon初期化
		_quickIcon = new QuickIcon(this);
		// The quick icon needs the panel itself, and it takes its color and delete-entry
		// visibility from the static settings.
		_quickIcon.setMenuColor(QUICK_ICON_COLOR);
		_quickIcon.setDisplayDelete(QUICK_ICON_DISPLAY_DELETE);
	}

	/**
	 * Returns this panel, for code that needs the outer instance.
	 */
	public GridPanel getPanel() {
		return this;
	}

	/**
	 * 当該ビューのモデルを返す
	 * @return モデル
	 */
	public BaseHolder getBaseHolder() {
		return _holder;
	}
	
	/**
	 * クイックアイコンを取得する
	 * @return クイックアイコン
	 */
	protected QuickIcon getQuickIcon() {
		return _quickIcon;
	}
	/**
	 * クイックアイコンをクリアする
	 */
	protected void clearQuickIcon() {
		_quickIcon.clear();
	}
	/**
	 * クイックアイコンにコンポーネントを設定する
	 * @param c
	 */
	protected void setQuickIconComponent(Component c) {
		// The mouse position is read in panel coordinates and converted to model coordinates, so
		// the quick icon sits correctly at any zoom. The component serves as both provider and
		// target.
		_quickIcon.setProvider(c,c,_scale.inversePoint(UIUtil.getPanelMouseLocation(this)));
	}

	/**
	 * クイックアイコンに関数を設定する
	 * @param f
	 */
	protected void setQuickIconFunction(Function f) {
		_quickIcon.setProvider(f,f, _scale.inversePoint(UIUtil.getPanelMouseLocation(this)));
	}
	/**
	 * クイックアイコンにリンクを設定する
	 * @param link
	 */
	protected void setQuickIconLink(Link link) {
		_quickIcon.setProvider(link, link,_scale.inversePoint(UIUtil.getPanelMouseLocation(this)));
	}
	/**
	 * クイックアイコンに複数選択時のコピーを設定する
	 * @param point
	 * @param visibleCopy
	 */
	protected void setQuickIconMulti(Point point, boolean visibleCopy) {
		// A multi-selection provider has no single target object, so the second argument is null
		// and the given point is used as is.
		_quickIcon.setProvider(new MultiSelectProvider( point, visibleCopy),null,point);
	}

	/**
	 * 編集可否を返す。<br>
	 * アプリ全体の編集可否(B_EDITABLE)がfalseの場合や、
	 * コンテキストが読み取り専用の場合もfalse
	 */
	public boolean isEditable() {
		// All three conditions must hold. For example, a panel with _bEditable true shows as
		// read-only when B_EDITABLE is false or the context is read-only.
		return B_EDITABLE && _bEditable && !_holder.getContext().isReadOnly();
	}

	/** 可編集を設定する */
	public void setEditalbe(boolean b) {
		// Changes only this panel's flag. The global flag and the context's read-only state still
		// apply.
		_bEditable = b;
	}

	/**
	 * プロファイルを反映する
	 * @param profile
	 */
	public void applyProfile(UserProfile profile) {
		// Reads the given profile directly, using the static values as fallbacks, and changes only
		// this panel's fields. The static defaults stay as they are.
		_bGridVisible = profile.getBoolean("Grid.display", GRID_DISPLAY);
		_gridSize = profile.getInt("Grid.width", GRID_WIDTH);
		_bAdjustObject = profile.getBoolean("Grid.adjustment", GRID_ADJUSTMENT);
		_bAdjustDesc = profile.getBoolean("Grid.adjustmentDesc", GRID_ADJUSTMENT_DESC);

		String s = profile.getString("Grid.color");
		if (s != null)
			_gridColor = ParserUtil.strToColor(s, _gridColor);
		// The numberer is removed first so it is never registered twice. Whether it comes back
		// depends on the static B_SELECTION_NUMBER, not on this profile. When numbering is off,
		// its current target is cleared so old numbers go away.
		_selection.removeSelectionListener(_numberer);
		if (B_SELECTION_NUMBER)
			_selection.addSelectionListener(_numberer);
		else
			_numberer.setSelectedObject(null);

		//クイックアイコン色
		getQuickIcon().setMenuColor(ParserUtil.strToColor(profile.getString("QuickIcon.color"), Color.WHITE));

		//クイックアイコン削除ﾒﾆｭｰ表示
		getQuickIcon().setDisplayDelete(profile.getBoolean("QuickIcon.display.delete"));
		
		repaint();
	}

	/**
	 * アンドゥを抑制する
	 * @param b
	 */
	public void undoLock(boolean b) {
		// Callers wrap multi-step model changes in undoLock(true) and undoLock(false) inside
		// try/finally, with this panel as the lock owner. Without an undo manager it does nothing.
		UndoManager um = _holder.getContext().getUndoManager();
		if (um == null)
			return;

		if (b)
			um.lock(this);
		else
			um.unlock(this);
	}

	/**
	 * A null layer shows every item. Otherwise painting, hit-testing, selection and the layer
	 * given to new items are limited to this name.
	 */
	public String getLayer() {
		return _layer;
	}

	/**
	 * Does not repaint. Callers must repaint after switching layers.
	 */
	public void setLayer(String s) {
		_layer = s;
	}

	/**
	 * Returns the live selection object, not a copy, so changes made through it fire this panel's
	 * selection listeners.
	 */
	public Selection getSelection() {
		return _selection;
	}

	/**
	 * タイプ値取得（「フローorマッパーorシナリオ」＝「0or1or2」）
	 * @return 固定値
	 */
	abstract public int getFrameType();

	/**
	 * グリッド線の色を取得する
	 * @return グリッド線の色
	 */
	public Color getGridColor() {
		return _gridColor;
	}

	/**
	 * グリッド線の色を設定する
	 * @param c グリッド線の色
	 */
	public void setGridColor(Color c) {
		_gridColor = c;
	}

	/**
	 * グリッドの大きさを取得する
	 * @return グリッドの大きさ
	 */
	public int getGridSize() {
		return _gridSize;
	}

	/**
	 * グリッドの大きさを設定する
	 * @param n グリッドの大きさ
	 */
	public void setGridSize(int n) {
		// Must be positive. paintGrid and getAdjustPoint advance their loops by this step. This
		// setter does not repaint.
		_gridSize = n;
	}

	/**
	 * グリッド線が表示設定になっているか
	 * @return true:表示 / false:非表示
	 */
	public boolean isGridVisible() {
		return _bGridVisible;
	}

	/**
	 * グリッド線を表示するかどうかを設定する
	 * @param b true:表示 / false:非表示
	 */
	public void setGridVisible(boolean b) {
		_bGridVisible = b;
	}

	/**
	 * アイコンの位置をグリッドにあわせるか取得する。
	 * イベントでAltキーが押されている場合は設定を反転する
	 * @param e MouseEvent
	 */
	public boolean isAdjustObject(MouseEvent e) {
		return isAdjustObject(e.isAltDown());
	}

	/**
	 * アイコンの位置をグリッドにあわせるか取得する。
	 * bAltがTrueなら設定を反転する
	 * @param bAlt altキーが押された状態か
	 */
	public boolean isAdjustObject(boolean bAlt) {
		// Alt inverts the stored setting. For example, with snapping on and Alt held, the result
		// is false, so the drop keeps its exact position.
		boolean ret = _bAdjustObject;
		if (bAlt)
			ret = !ret;
		return ret;
	}

	/**
	 * 説明文の位置をグリッドにあわせるか取得する。
	 * イベントでAltキーが押されている場合は設定を反転する
	 * @param e MouseEvent
	 */
	public boolean isAdjustDesc(MouseEvent e) {
		return isAdjustDesc(e.isAltDown());
	}

	/**
	 * 説明文の位置をグリッドにあわせるか取得する。
	 * bAltがTrueなら設定を反転する
	 * @param bAlt altキーが押された状態か
	 */
	public boolean isAdjustDesc(boolean bAlt) {
		boolean ret = _bAdjustDesc;
		if (bAlt)
			ret = !ret;
		return ret;
	}

	/**
	 * ズーム調整を取得
	 * @return Scale
	 */
	public Scale getScaleObject() {
		return _scale;
	}

	/**
	 * 表示倍率をdouble値で返す
	 * @return scale
	 */
	public double getScale() {
		return _scale.getScale();
	}

	/**
	 * 表示倍率をdouble値で設定する
	 * @param n scale
	 */
	public void setScale(double n) {
		// Acts only on a real change. It fires a "Scale" property change with the old and new
		// values, then runs checkValidity, because preferredLayoutSize multiplies by the scale.
		double old = getScale();
		if ((n) != old) {
			_scale.setScale(n);
			firePropertyChange("Scale", old, n);

			checkValidity();
			repaint();
		}
	}

	/**
	 *	項目が選択された時に、再描画する
	 */
	public void selectionChanged(SelectionEvent e) {
		repaint();
	}

	/**
	 * 背景パネル描画メソッド
	 */
	@Override
	protected void paintComponent(Graphics g) {
		// The background is painted first, at screen scale. The grid is then drawn in model
		// coordinates under a scaled transform, and the inverse scale undoes the transform
		// afterwards.
		super.paintComponent(g);

		Graphics2D g2 = (Graphics2D) g;
		//アンチエイリアスのあるクオリティの高い描画設定
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		
		//ベース線をグリッドサイズの間隔で表示
		if (_bGridVisible) {
			//ズーム調節
			g2.scale(_scale.getScale(), _scale.getScale());

			// The panel bounds are converted to model size so the grid fills the visible panel at
			// any zoom. For example, bounds 800x600 at scale 2 give a 400x300 area.
			Rectangle rect = _scale.inverseRect(getBounds());
			paintGrid(g2, rect);

			//ズーム調整クリア
			g2.scale(_scale.getInverse(), _scale.getInverse());
		}
	}

	/**
	 * ベース線描画
	 * @param g2 Graphics2D
	 * @param rect 表示範囲Rectangle
	 */
	protected void paintGrid(Graphics2D g2, Rectangle rect) {
		// Lines start at gs/2-1 and repeat every gs. With gs 34 they fall at 16, 50, 84 and so on,
		// the same positions getAdjustPoint snaps to, so snapped boxes sit on drawn lines. The
		// color and stroke are restored afterwards.
		Color oldColor = g2.getColor();
		Stroke oldStroke = g2.getStroke();
		int gs = _gridSize;
		int minX = 0, minY = 0;
		int maxX = rect.width, maxY = rect.height;

		//ベース線の色・スタイル設定
		g2.setColor(_gridColor);
		g2.setStroke(GRID_STROKE);

		//縦軸
		for (int x = gs / 2 - 1; x < maxX; x += gs) {
			g2.drawLine(x, minY, x, maxY);
		}
		//横軸
		for (int y = gs / 2 - 1; y < maxY; y += gs) {
			g2.drawLine(minX, y, maxX, y);
		}

		g2.setStroke(oldStroke);
		g2.setColor(oldColor);
	}

	/**
	 * 引数の座標を最短のグリッド位置に変換して返す
	 * @param p 座標Point
	 * @return グリッドを考慮したPoint
	 */
	public Point getAdjustPoint(Point p) {
		//最初のグリッド線の位置
		int nx = _gridSize / 2 - 1;
		// Snaps to the nearest grid line on each axis. First it walks to the last line that is at
		// least a full step below p, then it moves to the next line if that one is strictly
		// closer. With size 34 and x=70, it walks 16, then 50, and since 20 > 14 the result is 84.
		// x=60 stays at 50, and x=5 gives 16, so the result is never below the first line.
		int ny = _gridSize / 2 - 1;

		//座標の手前のグリッド線まで進める
		for (; nx + _gridSize < p.x; nx += _gridSize)
			;
		for (; ny + _gridSize < p.y; ny += _gridSize)
			;

		//半分以上進んでいたら、次のグリッドに移動
		if (p.x - nx > _gridSize + nx - p.x)
			nx += _gridSize;
		if (p.y - ny > _gridSize + ny - p.y)
			ny += _gridSize;

		return new Point(nx, ny);
	}

	/**
	 * 全子コンポーネント描画メソッド(全ボックス,アノテーション,リンクの）
	 */
	@Override
	protected void paintChildren(Graphics g) {
		// Draws free descriptions, then boxes with their own descriptions, then links, then the
		// rubber-band link, then relink previews, then the selection rectangle. Later items cover
		// earlier ones. Everything is drawn in model coordinates under one scale, which is undone
		// at the end.
		super.paintChildren(g);

		//Graphicsｵﾌﾞｼﾞｪｸﾄのキャスト
		Graphics2D g2 = (Graphics2D) g;
		
		// ズーム設定
		g2.scale(_scale.getScale(), _scale.getScale());

		//アノテーションを1つ1つ描画
		Iterator it = _holder.descriptions();

		while (it.hasNext()) {
			//表示対象レイヤのアノテーションのみ
			Description desc = (Description) it.next();
			// Items on other layers are skipped. When _layer is null, everything is drawn.
			if (_layer != null && !_layer.equals(desc.getLayer()))
				continue;
			//それぞれのアノテーションを描画・表示
			paintDescription(desc, g2);
		}

		//全ボックスを1つ1つ描画
		it = _holder.objects();
		while (it.hasNext()) {
			//表示対象レイヤのボックスのみ
			BaseObject obj = (BaseObject) it.next();
			if (_layer != null && !_layer.equals(obj.getLayer()))
				continue;
			//それぞれのボックスを描画・表示
			paintObject(obj, g2);

		}

		//すべてのリンクを1つ1つ描画
		it = _holder.links();
		// Links hidden during a relink drag are skipped here. Their cloned preview lines are drawn
		// further down instead.
		while (it.hasNext()) {
			//リンクに対してキャスト
			Link link = (Link) it.next();
			//非表示設定ならば、何もしない(ドラッグ再接続時)
			if (!link.isVisible())
				continue;
			//レイヤ上に表示されないものもカット
			if (_layer == null || _layer.equals(link.getLayer()))
				paintLink(link, g2);
		}

		//リンク接続中（＝ドラッグ中）のラインを描画
		if (_dragLine != null)
			_dragLine.paint(g2);

		//リンク再接続用のラインを描画
		if (_dragRelinkLines != null)
			for (int i = 0; i < _dragRelinkLines.length; ++i)
				_dragRelinkLines[i].paint(g2);

		//範囲選択用の四角を描画
		if (_clipRect != null) {
			// The selection rectangle uses the dashed box stroke. The previous stroke is restored
			// for later drawing.
			Stroke os = g2.getStroke();
			g2.setStroke(BaseObject.DASH_STROKE);
			g2.draw(_clipRect);
			g2.setStroke(os);
		}
		
		// ズーム解除
		g2.scale(_scale.getInverse(), _scale.getInverse());
	}

	/**
	 * ワークエリアオブジェクトの描画処理
	 * @param obj BaseObject
	 * @param g2 Graphics2D
	 */
	protected void paintObject(BaseObject obj, Graphics2D g2) {
		//オブジェクトを描く
		obj.paint(this, g2);
		//アノテーションを表示設定なら表示する
		if (obj.isDescriptionVisible()) {
			// A box's own description is drawn right after that box, so it lies above boxes drawn
			// earlier.
			paintDescription(obj.getDescription(), g2);
		}
	}

	/**
	 * ワークエリアリンク描画処理
	 * @param link
	 * @param g2
	 */
	protected void paintLink(Link link, Graphics2D g2) {
		//リンク描画処理
		LinkLine linkline = link.getLinkLine();
		linkline.paint(g2);
	}

	/**
	 * ワークエリアアノテーション描画処理
	 * @param desc
	 * @param g2
	 */
	protected void paintDescription(Description desc, Graphics2D g2) {
		//アノテーション描画
		desc.paint(g2);
	}

	/**
	 * クイックアイコンのアニメーションを行う
	 * @param quickIcon
	 */
	protected void paintQuickIcon(Graphics g,QuickIcon quickIcon) {
		//Graphicsｵﾌﾞｼﾞｪｸﾄのキャスト
		Graphics2D g2 = (Graphics2D) g;
		// ズーム設定
		g2.scale(_scale.getScale(), _scale.getScale());
		// Applies the same zoom as paintChildren, so the animation lines up with the boxes it
		// belongs to.
		quickIcon.paintAnimation(this,g2);
		// ズーム解除
		g2.scale(_scale.getInverse(), _scale.getInverse());
		
	}

	/**
	 * Tooltip作成
	 */
	@Override
	public JToolTip createToolTip() {
		// Swing calls this to build the tooltip component. doMouseMoved sets _tooltipTarget when
		// the pointer is over a box body, and that box gets its own tooltip type. Anywhere else a
		// multi-line tooltip is used.
		JToolTip tip = null;
		//マウスポインタがボックスの上にきているときは、ボックスの説明が表示
		if (_tooltipTarget == null) {
			tip = new MultilineToolTip();
		} else {
			tip = new BaseObjectToolTip(_tooltipTarget);
		}
		tip.setComponent(this);

		//Tooltipの表示
		return tip;
	}

	/**
	 * マウスの座標のボックスから名称とアノテーションを表示する。
	 */
	@Override
	public String getToolTipText(MouseEvent e) {
		// マウスの座標を取得し、スケールは逆数を掛ける

		Point p = _scale.inversePoint(e.getPoint());
		// A quick icon item under the pointer takes priority over the box beneath it. With neither
		// present, null is returned, and Swing shows no tooltip.
		BaseObject obj = null;
		
		obj = getQuickIconToolTipByPoint(p);

		// なければ通常のTooltip取得
		if (obj == null) {
			obj = getObjectByPoint(p);
			if (obj == null)
				return null;
		}

		// The text is the box name, followed by a blank line and the description text when there
		// is any. For example, "Box1\n\nreads the input".
		StringBuffer buf = new StringBuffer();
		//ボックス名を取得
		buf.append(obj.getName());
		//アノテーションを取得
		Description desc = obj.getDescription();
		if (desc != null && desc.getText() != null && desc.getText().length() > 0) {
			buf.append("\n\n").append(desc.getText());
		}
		return buf.toString();
	}

	/**
	 * DragEnter時の処理実装
	 */
	public void dragEnter(DropTargetDragEvent dtde) {
	}

	/**
	 * DragExit時の処理実装
	 */
	public void dragExit(DropTargetEvent dte) {
	}

	/**
	 * ドラッグオーバー後の動作を決定
	 */
	public void dragOver(DropTargetDragEvent dtde) {
		// Rejects every drag while the panel is not editable. Otherwise three tests run in order:
		// the panel's own palette flavor, then the DnDHandler of a box under the pointer, then the
		// file, directory and connection flavors through the object manager.
		if (!isEditable()) {
			dtde.rejectDrag();
			return;
		}
		
		//受け入れ可能なDataFlavorかを問い合わせる
		boolean b = dtde.isDataFlavorSupported(_acceptFlavor);

		//受け入れできないならば、ドラッグ位置のボックスがドロップ可能かを調べる
		if (!b) {
			Point p = dtde.getLocation();

			//座標情報を検出してスケール逆数から逆算する
			p = _scale.inversePoint(p);
			BaseObject obj = getObjectByPoint(p);
			//ボックスが上にあり、かつボックスのドラッグアクション動作がOKな場合
			if (obj != null && obj.getDnDHandler() != null)
				//受け入れ判定を行う
				b = obj.getDnDHandler().getAcceptFlavor(_holder, obj, dtde.getCurrentDataFlavors()) != null;
		}

		//それでも不可能な場合は
		if (!b) {
			// Every matching flavor overwrites b, so when several of these flavors are offered,
			// the last one checked decides.
			DataFlavor[] flavors = dtde.getCurrentDataFlavors();
			for (int i = 0; i < flavors.length; ++i) {
				DataFlavor df = flavors[i];
				if (df.equals(FileTransferable.SINGLE_FILE_FLAVOR)) {
					//名称を参照してボックス作成対象かを判断する
					b = getBaseObjectManager().isCreateByFile(df.getHumanPresentableName());
				}
				else if (df.equals(FileTransferable.SINGLE_DIR_FLAVOR)) {
					//ディレクトリドロップ可能かを判定する
					b = getBaseObjectManager().isCreateByDirectory();
				}
				else if (df.equals(ConnectionTransferable.CONNECTION_FLAVOR)) {
					//名称を参照してボックス作成対象かを判定する
					b = getBaseObjectManager().isCreateByConnection(df.getHumanPresentableName());
				}
			}
		}

		if (b)
			dtde.acceptDrag(dtde.getDropAction());
		else
			dtde.rejectDrag();
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
	}
	/**
	 * Converts a view point to model coordinates before the hit test. It is used where the drop
	 * location is still in view coordinates.
	 */
	protected BaseObject getObjectByInversePoint(Point p) {
		Point inversePoint = _scale.inversePoint(p);
		BaseObject object = getObjectByPoint(inversePoint);
		return object;
	}
	/**
	 * オブジェクトがドロップされたときの処理
	 */
	public void drop(DropTargetDropEvent dtde) {
		// A read-only panel must still call dropComplete so the drag source learns that the drop
		// failed.
		if (!isEditable()) {
			dtde.rejectDrop();
			dtde.dropComplete(false);
			return;
		}

		//マウスポインタがボックスの上にいる場合そのボックスを返す。いなければnull
		Point p = dtde.getLocation();
		// First choice: the box under the drop point takes the data through its DnDHandler. If
		// that returns an edit, the edit is recorded and the box becomes the only selection. The
		// drop is accepted even when no edit comes back. If reading the data throws, the code
		// falls through to the branches below.
		BaseObject obj = getObjectByInversePoint(p);
		if (obj != null && obj.getDnDHandler() != null) {
			DnDHandler dh = obj.getDnDHandler();
			DataFlavor flavor = dh.getAcceptFlavor(_holder, obj, dtde.getCurrentDataFlavors());
			if (flavor != null) {
				try {
					Object o = dtde.getTransferable().getTransferData(flavor);
					UndoableEdit undo = dh.drop(_holder, obj, flavor, o);
					if (undo != null) {
						fireUndoableEditHappened(undo);
						_selection.clear();
						_selection.addObject(obj);
					}
					dtde.acceptDrop(dtde.getDropAction());
					dtde.dropComplete(true);
					requestFocusInWindow();
					return;
				}
				catch (UnsupportedFlavorException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		// A copy action normally comes from a drag with Ctrl held, so it stands in for the Ctrl
		// flag that is passed on to the auto-link lookup.
		boolean bCtrlDown = dtde.getDropAction()==DnDConstants.ACTION_COPY;

		if (dtde.isDataFlavorSupported(FileTransferable.SINGLE_FILE_FLAVOR) || dtde.isDataFlavorSupported(FileTransferable.SINGLE_DIR_FLAVOR)) {
			try {
				// Only the first dropped file is used. A directory offers directory-based box
				// types, and a file offers types chosen by its name.
				FileTransferable.Data data = (FileTransferable.Data) dtde.getTransferable().getTransferData(FileTransferable.FILE_FLAVOR);

				FileInfo file = data.getFiles()[0];
				List list = null;
				if (file.isDirectory()) {
					list = getBaseObjectManager().getCreateByDirList();
				} else {
					//ファイルからボックス作成可能かを検索
					list = getBaseObjectManager().getCreateByFileList(file.getName());
				}

				//１件も見つからなければ終了
				if (list == null || list.size() == 0) {
					// With no candidate box type, the drop is refused. Otherwise a popup at the
					// view-coordinate drop point lets the user pick one. The chosen action calls
					// dropObject, which converts the point itself.
					dtde.rejectDrop();
					dtde.dropComplete(false);
				} else {
					dtde.acceptDrop(dtde.getDropAction());
					dtde.dropComplete(true);

					JPopupMenu menu = createFileDropMenu(list, file, p, bCtrlDown);
					menu.show(this, p.x, p.y);
				}
			}
			catch (UnsupportedFlavorException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}

		} else if (dtde.isDataFlavorSupported(ConnectionTransferable.CONNECTION_FLAVOR)) {
			try {
				ConnectionWrapper con = (ConnectionWrapper) dtde.getTransferable().getTransferData(ConnectionTransferable.CONNECTION_FLAVOR);

				// Connection drops work like file drops, with candidates looked up by the
				// connection's object name.
				List list = getBaseObjectManager().getCreateByConnectionList(con.getObjectName());

				//１件も見つからなければ終了
				if (list == null || list.size() == 0) {
					dtde.rejectDrop();
					dtde.dropComplete(false);
				} else {
					dtde.acceptDrop(dtde.getDropAction());
					dtde.dropComplete(true);

					JPopupMenu menu = createConnectionDropMenu(list, con, p, bCtrlDown);
					menu.show(this, p.x, p.y);
				}
			}
			catch (UnsupportedFlavorException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}

		} else if (dtde.isDataFlavorSupported(_acceptFlavor)) {
			try {
				// A palette entry carries metadata. A fresh instance is created and placed at the
				// raw drop location, which dropObject converts.
				BaseObjectMetaData meta = (BaseObjectMetaData) dtde.getTransferable().getTransferData(_acceptFlavor);
				obj = meta.newInstance();
				dropObject(obj, dtde.getLocation(), bCtrlDown);
			}
			catch (UnsupportedFlavorException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			dtde.acceptDrop(dtde.getDropAction());
			dtde.dropComplete(true);

			//ワークエリアにフォーカス
			requestFocusInWindow();
		} else {
			dtde.rejectDrop();
			dtde.dropComplete(false);
		}
	}

	protected void dropObject(BaseObject obj, Point p, boolean bCtrlDown) {
		//座標情報を検出してスケール逆数から逆算する
		p = _scale.inversePoint(p);

		// Looks for a link under the drop point, into which the new box could be inserted, and a
		// connector the subclass wants to auto-link to. The base class never supplies such a
		// connector.
		Link link = getLinkByPoint(p);
		Connector con = getConnectorForAutoLink(obj, p, bCtrlDown);

		// Insertion into a link happens only if the box's metadata allows it for that link.
		boolean bShutin = link != null && obj.getMetaData().canShutin(link);

		//ドロップポイントの補正を行う
		if (_bAdjustObject) {
			//リンク上に挿入する場合は、入力コネクタの位置に応じて位置を調整
			if (bShutin) {
				// Before snapping, the point is shifted by half the icon: left by half the width
				// when the input connector's location is 1 or 3, up by half the height when it is
				// 2 or 4. For example, a 40-wide icon gives dx = -20. Any other location leaves
				// the point unchanged.
				Rectangle r = obj.getIconBounds();
				int dx = 0, dy = 0;
				Connector icon = obj.getDefaultInputConnector();
				switch (icon.getLocation()) {
					case 1 :
						dx = -(r.width/2);
						break;
					case 2 :
						dy = -(r.height/2);
						break;
					case 3 :
						dx = -(r.width/2);
						break;
					case 4 :
						dy = -(r.height/2);
						break;
					default :
						break;
				}
				p.translate(dx, dy);
			}

			// Snapping applies whenever _bAdjustObject is set. Alt is not checked here, unlike in
			// dropObjects.
			p = getAdjustPoint(p);
		}
		//ボックスの名前を設定
		obj.setName(_holder.getObjectNameDefault(obj.getDisplayName()));
		//ボックスの表示位置セット
		obj.setIconLocation(p);

		//デフォルト位置をボックスのアノテーションの位置にセット
		if (obj.getDescription() != null)
			obj.setDescriptionLocationToDefault();

		//レイヤ等の設定
		setupObject(obj);

		// Selection updates are batched and the undo manager is locked while the box, link removal
		// and new links go in. finally undoes both even if adding the box throws.
		_selection.beginUpdate();
		undoLock(true);

		try {
			_holder.addObject(obj);

			//コマンドの履歴を作成
			UndoableEdit undo = new DropObjectCommand(_holder, obj);

			// The drop command and the link insertion are merged in one CompoundEdit, so a single
			// undo removes the box and restores the original link.
			if (bShutin) {
				CompoundEdit ce = new CompoundEdit();
				ce.addEdit(undo);
				shutin(link, obj, ce);
				ce.end();
				undo = ce;

			} else if (con != null) {
				// Auto-linking pairs the target connector with the new box's opposite default
				// connector: its output when the target is an input, and its input otherwise. The
				// link is made only if confirmLink allows it.
				Connector con2 = con.isInputConnector() ? obj.getDefaultOutputConnector() : obj.getDefaultInputConnector();
				if (confirmLink(con, con2, true)) {
					CompoundEdit ce = new CompoundEdit();
					ce.addEdit(undo);
					autoLink(con, con2, ce);
					ce.end();
					undo = ce;
				}
			}

			// Exactly one undo entry is recorded for the drop, whichever branch ran.
			fireUndoableEditHappened(undo);
			_selection.clear();
			_selection.addObject(obj);
		} finally {
			undoLock(false);
			_selection.endUpdate();
		}

		checkValidity();
		// A box may run its own action after placement. Any edit from that action is recorded as a
		// separate undo step, after the lock has been released.
		UndoableEdit dropEdit = obj.doDropAction();
		if (dropEdit != null)
			fireUndoableEditHappened(dropEdit);
		
	}

	/**
	 * Records where a link sits in its start connector's list, its end connector's list and the
	 * end connector's helper. Replacement links can then be inserted into the same positions, so
	 * connection order survives the rewiring.
	 */
	private static class ReLinkInfo {
		Connector scon;
		Connector econ;
		int sconIndex;
		int econIndex;//ENDCON(CON2)の本来のLinkのインデックス
		int helperIndex;//ENDCON(CON2)のHelperのリンクのインデックス

		/**
		 * Uses the same link for both ends, taking the start position and the end and helper
		 * positions from that one link.
		 */
		ReLinkInfo(Link link) {
			this(link.getStartConnector(), link, link.getEndConnector(), link);
		}
		ReLinkInfo(Connector scon, Link inLink, Connector econ, Link outLink) {
			this.scon = scon;
			this.econ = econ;
			sconIndex = scon.indexOf(inLink);
			econIndex = econ.indexOf(outLink);
			helperIndex = econ.getHelperIndexOf(outLink);
		}
	}

	/**
	 * オブジェクトがリンクの上にドロップされたときの処理
	 * @param link リンクオブジェクト
	 * @param obj ドロップされたボックスオブジェクト
	 */
	protected void shutin(Link link, BaseObject obj, CompoundEdit ce) {
		// Replaces the link A to B with A to obj and obj to B. The old link is deleted, downstream
		// boxes may be shifted, then two new links are created. Every step adds to ce, so the
		// caller can undo it all at once.
		Connector scon = link.getStartConnector();
		Connector icon = obj.getDefaultInputConnector();
		Connector ocon = obj.getDefaultOutputConnector();
		Connector econ = link.getEndConnector();
		BaseObject inObj = scon.getOwnerObject();
		BaseObject outObj = econ.getOwnerObject();

		//再接続情報を設定
		ReLinkInfo rli = new ReLinkInfo(link);

		//リンクの削除
		int indexOfDeleteLink = _holder.indexOfLink(link);
		List delList = new ArrayList();
		delList.add(link);
		ce.addEdit(doDelete(Collections.EMPTY_LIST, delList, Collections.EMPTY_LIST));

		//両端のオブジェクトの距離が近い場合、接続先以降のオブジェクトを移動
		int sd = getShutinDistance();
		// A distance of 0, the default, turns the shift off. Otherwise, if A and B are less than
		// twice that distance apart (for example, 100 apart with a distance of 68), B and the
		// boxes linked onward from it are moved to make room.
		if (sd != 0 && inObj != null && outObj != null) {
			int distance = (int) inObj.getIconLocation().distance(outObj.getIconLocation());
			if (distance < sd * 2) {
				//接続されたオブジェクト群の移動のリストを取得
				List list = CoreUtil.makeLinkedObjectList(outObj);
				//外部接続部の移動ライン
				Map map = createDragLinkMap(list);

				//接続先オブジェクトの位置にオブジェクトを配置する
				Point p = outObj.getIconLocation();
				// The new box takes B's old location. The group then moves by the distance along
				// an axis that depends on the end connector's location: values 1 and 3 move along
				// y (+ and -), values 2 and 4 along x (+ and -).
				obj.setIconLocation(p);

				int dx = 0, dy = 0;
				switch (econ.getLocation()) {
					case 1 :
						dy = sd;
						break;
					case 2 :
						dx = sd;
						break;
					case 3 :
						dy = -sd;
						break;
					case 4 :
						dx = -sd;
						break;
					default :
						break;
				}

				//オブジェクトの位置がグリッド上にあるために補正をかける
				if (_bAdjustObject) {
					// The offset is recomputed so that B's shifted position lands on a grid line.
					// dx and dy become the snapped offset, which is then used for every moved box.
					Point p2 = new Point(p.x + dx, p.y + dy);
					p2 = getAdjustPoint(p2);
					dx = p2.x - p.x;
					dy = p2.y - p.y;
				}

				// Each box in the group moves by the same delta together with its description. The
				// external link lines were captured in the map beforehand, so the
				// DragObjectCommand can restore them.
				for (int i = 0; i < list.size(); ++i) {
					BaseObject moveObj = (BaseObject) list.get(i);
					p = moveObj.getIconLocation();
					p.translate(dx, dy);
					moveObj.move(p, list);
					Description desc = moveObj.getDescription();
					if (desc != null) {
						p = desc.getLocation();
						p.translate(dx, dy);
						desc.setLocation(p);
					}
				}
				// The shift is recorded with its delta, the moved list and the captured lines.
				// Descriptions are passed as null.
				ce.addEdit(new DragObjectCommand(dx, dy, list, map, null));
			}
		}

		//アイコンに対してリンク接続(入力側)
		LinkLine line1 = createLinkLine(scon);
		// The first new link runs from A's connector to the new box's input. prepareLink may
		// return a preparation edit, which is recorded ahead of the link.
		line1.setEndPoint(icon.getLinkPoint());
		UndoableEdit prepareLink = scon.prepareLink(icon);
		if (prepareLink != null)
			ce.addEdit(prepareLink);

		Link link1 = new Link(_holder.getLinkNameDefault(), scon, icon, line1);
		setupLink(link1);
		// The link is inserted at the deleted link's holder index and at its former position on A.
		// It is appended to the new input connector and has no helper position (-1).
		_holder.insertLink(link1, indexOfDeleteLink, rli.sconIndex, icon.getLinkCount(), -1);
		ce.addEdit(new LinkCommand(_holder, link1));

		//アイコンに対してリンク接続（出力側）
		LinkLine line2 = createLinkLine(ocon);
		line2.setEndPoint(econ.getLinkPoint());
		prepareLink = ocon.prepareLink(econ);
		if (prepareLink != null)
			ce.addEdit(prepareLink);

		Link link2 = new Link(_holder.getLinkNameDefault(), ocon, econ, line2);
		setupLink(link2);
		// The second link is appended to the holder. On B it takes the deleted link's end position
		// and helper position, so B's connection order does not change.
		_holder.insertLink(link2, _holder.getLinkCount(), ocon.getLinkCount(), rli.econIndex, rli.helperIndex);
		ce.addEdit(new LinkCommand(_holder, link2));

	}

	/**
	 * オブジェクトがリンクの上にドロップされた後、ボックス同士がこの値の2倍より近い場合、オブジェクトを移動させる。
	 * @return 移動距離。デフォルトは0（移動しない）
	 */
	protected int getShutinDistance() {
		// Subclasses return a positive distance to enable shifting downstream boxes when a box is
		// inserted into a link.
		return 0;
	}

	/**
	 * ドロップ時にオブジェクトを自動で配線対象とするコネクターを返す
	 * デフォルトではnullを返します
	 * @param obj
	 * @param p
	 * @return デフォルト:null
	 */
	protected Connector getConnectorForAutoLink(BaseObject obj, Point p, boolean bCtrlDown) {
		// Subclasses return the connector a newly dropped box should link to. Returning null
		// disables auto-linking.
		return null;
	}

	/**
	 * 自動配線処理、 CompoundEditに対して配線の履歴を加える。
	 */
	private void autoLink(Connector con1, Connector con2, CompoundEdit ce) {
		// Links always run from the output side to the input side, so the connectors are swapped
		// when con1 is an input. The line starts at con1 and is dragged to con2's link point.
		if (con1.isInputConnector()) {
			Connector temp = con2;
			con2 = con1;
			con1 = temp;
		}

		// The link is appended to the holder. Its preparation edit and creation command both go
		// into the caller's compound edit.
		LinkLine line = createLinkLine(con1);
		line.setDragPoint(con2.getLinkPoint());
		UndoableEdit prepareLink = con1.prepareLink(con2);
		if (prepareLink != null)
			ce.addEdit(prepareLink);

		Link link = new Link(_holder.getLinkNameDefault(), con1, con2, line);
		setupLink(link);
		_holder.addLink(link);
		ce.addEdit(new LinkCommand(_holder, link));
	}

	/**
	 * マウスがクリックされたときの処理
	 * 左ダブルクリック：オブジェクトがあればその動作、なければアノテーション編集
	 */
	@Override
	public void mouseClicked(MouseEvent e) {

		// Only left-button double clicks are handled. Single clicks and other buttons return at
		// once.
		int mod = e.getModifiers();

		//ボタンが左で、かつクリック回数が2回の場合のみ処理を行う
		if ((mod & InputEvent.BUTTON1_MASK) == 0)
			return;
		if (e.getClickCount() != 2) {
			return;
		}

		//ダブルクリック処理
		// そのアイコンの上にあるかどうか

		Point p = _scale.inversePoint(e.getPoint());
		// The hit test includes decorations. If the box is not already the only selection, it
		// becomes the only selection. By default doDoubleClickAction then handles the click and
		// returns true, so description editing is skipped.
		BaseObject obj = getObjectByPoint(p, true);
		if (obj != null) {
			// アイコンを選択する
			if (_selection.size() != 1 || !_selection.contains(obj)) {
				_selection.selectSingleObject(obj);
			}
			// クイックアイコンをクリアする
			getQuickIcon().clear();
			// Only when the hook returns false can a double click on a box fall through to editing
			// a description at the same point.
			if (doDoubleClickAction(e, obj)) {
				return;
			}
		}
		// ボックスがない場合はアノテーションをチェック
		Description desc = getDescriptionByPoint(p);

		// アノテーションがあり、無視対象でないもののみ編集可能とする
		if (!isEditable() || desc == null || BaseUtil.isIgnorableDescription(desc)) {
			return;
		}
		// アノテーション編集

		// 親ウィンドウの取得
		Window parent = SwingUtilities.getWindowAncestor(this);

		// 変更前アノテーションのクローンの作成（アンドゥで利用）
		Description old = (Description) desc.clone();

		//取得した親ウィンドウにより,子ウィンドウ（＝ダイアログ）作成
		DescriptionEditor dlg = DescriptionEditor.newInstance(parent);
		// A clone taken before editing serves as the undo state. The editor changes the
		// description in place, and only an OK result is recorded and triggers a resize. The
		// dialog is disposed in finally, including after a cancel.
		try {
			//親の中心になるよう、位置調整
			dlg.setLocationRelativeTo(parent);

			//ダイアログに描写しているアノテーションを設定
			dlg.setDescription(desc);

			//ダイアログ開始
			dlg.setVisible(true);

			//キャンセル時は何もしない
			if (!dlg.isOK()) {
				return;
			}

			// 履歴に残す
			fireUndoableEditHappened(new DescriptionChangeCommand(desc, old));

			//変更された項目に対し、再サイズ化
			checkValidity();
			//再描画する
			repaint();
		} finally {
			dlg.dispose();
		}
	}

	/**
	 * ダブルクリックされたオブジェクトに対するアクション。
	 * デフォルトではobj.doubleClickを呼ぶ
	 * @return 「true」なら以降の処理を行わない
	 */
	protected boolean doDoubleClickAction(MouseEvent e, BaseObject obj) {
		// Passes the current editability so the box can open read-only when editing is not
		// allowed. Returns true so the caller stops.
		obj.doubleClick(_holder, isEditable());
		return true;
	}

	/**
	 * 指定座標にある、bInput で指定した種別の Connector を取得する
	 * @param p 接続ポイント座標
	 * @return 該当する Connector。なければnull
	 */
	public Connector getConnectorByPoint(Point p, boolean bInput) {
		// Returns the first connector of the requested kind at p, searching boxes in holder order.
		// Boxes on other layers are skipped.
		Iterator it = _holder.objects();

		while (it.hasNext()) {

			BaseObject obj = (BaseObject) it.next();
			if (_layer != null && !_layer.equals(obj.getLayer()))
				continue;
			//あれば取得
			Connector con = obj.getConnectorByPoint(p, bInput);
			if (con != null) {
				return con;
			}
		}
		return null;
	}

	/**
	 * Input / Outputとは関係なく指定座標のコネクタを取得するメソッド
	 */
	public Connector getConnectorByPoint(Point p) {
		Iterator it = _holder.objects();

		while (it.hasNext()) {
			BaseObject obj = (BaseObject) it.next();
			if (_layer != null && !_layer.equals(obj.getLayer()))
				continue;

			Connector con = obj.getConnectorByPoint(p);
			if (con != null)
				return con;
		}
		//上のループで引っかからなければnull
		return null;
	}

	/**
	 * 指定した座標の位置にあるボックスオブジェクトを返す。
	 * @param p 座標Point
	 * @return あれば取得します
	 */
	public BaseObject getObjectByPoint(Point p) {
		return getObjectByPoint(p, false);
	}
	/**
	 * The first box in holder order that contains p wins. bIncludeDecolation is passed through to
	 * the box's containment test.
	 */
	public BaseObject getObjectByPoint(Point p, boolean bIncludeDecolation) {
		Iterator it = _holder.objects();

		while (it.hasNext()) {

			BaseObject obj = (BaseObject) it.next();
			if (_layer != null && !_layer.equals(obj.getLayer()))
				continue;

			if (obj.contains(p, bIncludeDecolation))
				return obj;
		}

		return null;
	}

	/**
	 * 指定した座標の位置にあるリンクオブジェクトを返す。
	 * @param p 座標Point
	 * @return あれば取得します
	 */
	public Link getLinkByPoint(Point p) {
		// Returns the first link in holder order whose line contains p, skipping other layers.
		Iterator it = _holder.links();

		while (it.hasNext()) {
			Link link = (Link) it.next();
			if (_layer != null && !_layer.equals(link.getLayer()))
				continue;
			if (link.getLinkLine().contains(p)) {
				return link;
			}
		}
		return null;
	}

	/**
	 * 座標ポイントから、アノテーションを取得
	 */
	public Description getDescriptionByPoint(Point p) {
		// Walks the boxes from last to first. Only visible, non-ignorable box descriptions count.
		// Box descriptions are tried before free ones because boxes are painted over free
		// descriptions.
		ListIterator objectListIterator = _holder.objects(true);
		while (objectListIterator.hasPrevious()) {
			BaseObject obj = (BaseObject) objectListIterator.previous();
			if (_layer != null && !_layer.equals(obj.getLayer()))
				continue;//レイヤが違う場合

			// ボックスのアノテーションを取得
			Description desc = obj.getDescription();
			if (desc != null && !BaseUtil.isIgnorableDescription(desc) && obj.isDescriptionVisible() && desc.contains(p)) {
				//座標位置にあった場合は
				return obj.getDescription();
			}
		}

		// Free descriptions are also walked from last to first, so the one painted on top is found
		// first.
		ListIterator<Description> descriptionListIterator = _holder.descriptionsListIterator(true);
		while (descriptionListIterator.hasPrevious()) {
			Description desc = descriptionListIterator.previous();
			if (_layer != null && !_layer.equals(desc.getLayer()))
				continue;
			// レイヤーが違う場合

			if (!BaseUtil.isIgnorableDescription(desc) && desc.contains(p)) {
				return desc;
			}
		}
		//座標位置に何も無い場合
		return null;

	}

	/**
	 * クイックアイコンからツールチップ表示を取得する
	 * @param p
	 * @return 取得結果なければnull
	 */
	private BaseObject getQuickIconToolTipByPoint(Point p) {
		//QuickIcon
		QuickIconItem menu = getQuickIcon().getQuickIconItemByPoint(p);
		// Lets a quick icon item under the pointer supply its own tooltip object.
		if (menu != null) {
			//ツールチップ
			return menu.getToolTipObject();
		}
		return null;
	}

	/**
	 * リンクラインを生成する
	 */
	protected LinkLine createLinkLine(Connector con) {
		//デフォルトの接続線を取得
		String type = DEFAULT_LINK_TYPES[getFrameType()];

		// 接続線の作成
		return DefaultLinkFactory.getInstance().getLinkLine(type, con.getLinkPoint(), con.getLocation(), con.isOutputConnector());
	}

	/**
	 * マウスが押されたときの処理
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		//ワークパネルにfocusを充てる
		requestFocusInWindow();

		//左クリックか否かの処理
		boolean bLeft = (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0;

		//ポップアップトリガーの場合
		if (e.isPopupTrigger()) {
			// The popup check comes first, before any hit test or drag setup. Depending on the
			// platform the popup trigger arrives on press or on release, and mouseReleased checks
			// it too.
			processPopupTrigger(e);
			return;
		}
		Iterator it = null;

		//クリック座標に変更を加えてPointにする
		Point p = _scale.inversePoint(e.getPoint());

		//クリックポイントの退避(=Original)
		_dragOriginalPoint.setLocation(p);
		//クリックポイントを更新
		_movePoint.setLocation(p);

		// Left-press priority: quick icon item, box body or connector, link, box description (last
		// first), free description (last first). Each helper sets _dragStatus and returns true
		// when it handles the press. A press on empty space clears the selection unless Ctrl is
		// held.
		if (bLeft) {
			QuickIconItem quickIconItem = getQuickIconItemThatIsUnderMouseCursor(p);
			if (quickIconItem != null) {
				processQuickIcon(quickIconItem, p);
				return;
			}

			//すべてのボックスについて
			it = _holder.objects();

			//マウスダウン(on Object)
			while (it.hasNext()) {
				BaseObject obj = (BaseObject) it.next();
				if (isObjectPressed(e, obj, p)) {
					return;
				}
			}

			//線の場合の処理
			it = _holder.links();
			while (it.hasNext()) {
				Link link = (Link) it.next();
				if (isLinkPressed(e, link, p)) {
					return;
				}
			}
			//ボックス（アノテーション）
			ListIterator objectListIterator = _holder.objects(true);

			//ボックスのアノテーションが押された場合
			while (objectListIterator.hasPrevious()) {
				BaseObject obj = (BaseObject) objectListIterator.previous();
				if (obj.isDescriptionVisible() && isDescriptionPressed(e, obj.getDescription(), p)) {
					return;
				}
			}

			//アノテーション
			ListIterator<Description> descListIterator = _holder.descriptionsListIterator(true);
			while (descListIterator.hasPrevious()) {
				Description desc = descListIterator.previous();
				if (isDescriptionPressed(e, desc, p)) {
					return;
				}
			}

			// そのほかの箇所(=範囲選択の状態)
			// コントロールキー押されてない、かつ 選択されている場合は、クリア
			if (!e.isControlDown() && _selection.size() > 0) {
				_selection.clear();

			}
		}
		// Reached when the left press hit nothing, or for any non-popup, non-left button. It
		// starts a zero-size selection rectangle at the model point, which dragClip grows.
		_clipRect = new Rectangle(p);
		_dragStatus = DRAG_CLIP;

	}

	/**
	 * Body press: an unselected box becomes selected (added to the selection when Ctrl is held)
	 * and may be dragged. Ctrl on a selected box deselects it and starts no drag. A plain press on
	 * a selected box keeps the selection and starts a drag. On an editable panel, a press on a
	 * connector starts a link drag.
	 */
	private boolean isObjectPressed(MouseEvent e, BaseObject obj, Point p) {
		//対象外にあったら処理しない
		if (_layer != null && !_layer.equals(obj.getLayer()))
			return false;

		//ボックス内
		// ノードドラッグ
		if (obj.contains(p)) {
			// With QUICK_ICON_DISPLAY on, a plain press on an already selected box adds it again
			// inside an update block, together with the new multi-select point.
			boolean containsInSelection = _selection.contains(obj);
			if (!containsInSelection) {
				_selection.beginUpdate();
				try {
					if (!e.isControlDown())
						_selection.clear();
					setMultiSelectPoint(p);
					_selection.addObject(obj);
				}
				finally {
					_selection.endUpdate();
				}
				_dragStatus = DRAG_OBJECTS;
			} else {
				if (e.isControlDown()) {
					_selection.removeObject(obj);
					_dragStatus = DRAG_NONE;
				} else {
					if (QUICK_ICON_DISPLAY) {
						_selection.beginUpdate();
						try {
							setMultiSelectPoint(p);
							_selection.addObject(obj);
						}
						finally {
							_selection.endUpdate();
						}
					}
					_dragStatus = DRAG_OBJECTS;
				}
			}
			// Read-only panels still update the selection but cancel any drag.
			if (!isEditable())
				_dragStatus = DRAG_NONE;

			return true;
		}

		if (isEditable()) {
			//コネクタ上を押したら、リンクの開始処理
			Connector con = obj.getConnectorByPoint(p);
			if (con != null) {
				//ドラッグステータス・ドラッグ開始コネクタ・マウス座標セット
				_dragStatus = DRAG_LINK;
				_dragConnector = con;

				//コネクタの先端位置をカーソルにセット
				p = con.getLinkPoint();
				// Both points are set to the connector's link point rather than the mouse point,
				// so the new line starts exactly at the connector.
				_dragOriginalPoint.setLocation(p);
				_movePoint.setLocation(p);
				return true;
			}
		}
		return false;
	}

	/**
	 * Delete and Copy act on the whole selection. Copy uses the registered SelectionAction when
	 * there is one. Edit and Help apply only when the quick icon's target is a BaseObject.
	 */
	protected void processQuickIcon(QuickIconItem item, Point p) {
		QuickIcon.ActionType actionType = item.getActionType();
		//クイックアイコン-削除
		if (actionType == QuickIcon.ActionType.Delete) {
			deleteSelection();
		}
		else if (actionType == QuickIcon.ActionType.Copy) {
			SelectionAction selAction = (SelectionAction) SingletonMap.get(SelectionAction.class);
			if (selAction != null) {
				selAction.getCopyAction().actionPerformed(null);
			}
		}
		else {
			final Object obj = getQuickIcon().getTargetObject();
			if (obj instanceof BaseObject) {
				//クイックアイコン-編集
				if (actionType == QuickIcon.ActionType.Edit) {
					// The inspector opens later on the event thread, after the current mouse press
					// has finished.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							((BaseObject) obj).editInspector(_holder, isEditable());
						}
					});
				}
				else if (actionType == QuickIcon.ActionType.Help) {
					// Help needs a Component or a Function to reach metadata with a help file.
					// Other targets do nothing.
					ShowReferenceAction action = null;
					if (obj instanceof Component) {
						action = new ShowReferenceAction(((Component) obj).getMetaData().getHelpFile());
					}
					else if (obj instanceof Function) {
						action = new ShowReferenceAction(((Function) obj).getMetaData().getHelpFile());
					}
					if (action != null) {
						action.actionPerformed(null);
					}
				}
			}
		}
	}

	/**
	 * On an editable panel, a press on a drag point of a selected link that shows handles starts
	 * handle dragging. If no handle is found there, the body test below still runs. A body press
	 * changes the selection like a box press but never starts a drag.
	 */
	private boolean isLinkPressed(MouseEvent e, Link link, Point p) {
		//対象外にあったら処理しない
		if (_layer != null && !_layer.equals(link.getLayer()))
			return false;

		LinkLine line = link.getLinkLine();
		//ラインの移動（リンクが選択状態でハンドル表示中の場合のみ）
		if (isEditable() && link.isSelected() && line.isDrawHandles() && line.isDragPoint(p)) {
			// The original line is cloned without handles or stroke. DragLineHandleCommand can
			// then restore its shape on undo.
			_dragStatus = DRAG_LINE_HANDLE;

			//元のLineデータを保持。
			_originalLine = (LinkLine) line.clone();
			_originalLine.setDrawHandles(false);
			_originalLine.setStroke(null);
			_dragLink = link;
			//クリック位置のハンドルを取得
			_dragHandle = line.getDragHandle(p);

			//ハンドルがある場合
			if (_dragHandle != null) {
				//座標情報（ポイント２D）
				Point2D p2d = _dragHandle.getPoint();
				_dragOriginalPoint.setLocation((int) p2d.getX(), (int) p2d.getY());
				_movePoint.setLocation((int) p2d.getX(), (int) p2d.getY());
				return true;
			}
		}

		// Link body press: select (added to the selection when Ctrl is held), deselect with Ctrl,
		// or re-add for the quick icon. Links themselves cannot be dragged.
		if (line.contains(p)) {
			boolean containsInSelection = _selection.contains(link);
			if (!containsInSelection) {
				_selection.beginUpdate();
				try {
					if (!e.isControlDown())
						_selection.clear();
					setMultiSelectPoint(p);
					_selection.addLink(link);
				}
				finally {
					_selection.endUpdate();
				}
			}
			else {
				if (e.isControlDown()) {
					_selection.removeLink(link);
				}
				else {
					if (QUICK_ICON_DISPLAY) {
						_selection.beginUpdate();
						try {
							setMultiSelectPoint(p);
							_selection.addLink(link);
						}
						finally {
							_selection.endUpdate();
						}
					}
				}
			}
			_dragStatus = DRAG_NONE;
			return true;
		}
		return false;
	}

	/**
	 * Returns null while no quick icon is shown, so presses go to the items beneath.
	 */
	private QuickIconItem getQuickIconItemThatIsUnderMouseCursor(Point p) {
		QuickIcon quickIcon = getQuickIcon();
		return quickIcon.exists() ? quickIcon.getQuickIconItemByPoint(p) : null;
	}

	/**
	 * Ignorable descriptions and other layers are skipped. On an editable panel, a resize handle
	 * of a selected description starts a resize and saves the original bounds for undo. A body
	 * press selects and drags like a box, without the quick icon re-add.
	 */
	private boolean isDescriptionPressed(MouseEvent e, Description desc, Point p) {
		//対象外にあったら処理しない
		if (_layer != null && !_layer.equals(desc.getLayer()))
			return false;
		//無視対象のアノテーション
		if (BaseUtil.isIgnorableDescription(desc))
			return false;

		//アノテーションのリサイズハンドル上だった場合
		if (isEditable() && desc.isSelected() && desc.isDrawHandles() && desc.isResizePoint(p)) {
			//ドラッグステータス
			_dragStatus = DRAG_DESCRIPTION_HANDLE;
			
			//矩形位置の保持
			_originalDescRect = desc.getBounds();
			_dragDescHandle = desc.getResizeHandle(p);
			return true;
		}

		//アノテーション内の場合
		if (desc.contains(p)) {
			if (!_selection.contains(desc)) {
				_selection.beginUpdate();
				try {
					if (!e.isControlDown())
						_selection.clear();
					_selection.addDescription(desc);
				}
				finally {
					_selection.endUpdate();
				}
				_dragStatus = DRAG_OBJECTS;
			}
			else {
				if (e.isControlDown()) {
					_selection.removeDescription(desc);
					_dragStatus = DRAG_NONE;
				}
				else {
					_dragStatus = DRAG_OBJECTS;
				}
			}
			if (!isEditable())
				_dragStatus = DRAG_NONE;

			return true;
		}
		return false;
	}

	public void mouseEntered(MouseEvent e) {
	}

	/**
	 * Forgets the last move event so Ctrl presses outside the panel no longer refresh the hover
	 * cursor.
	 */
	public void mouseExited(MouseEvent e) {
		_mouseMoveEvent = null;
	}

	/**
	 * Caches the event for the Ctrl key handler, then updates the cursor and tooltip target.
	 */
	public void mouseMoved(MouseEvent e) {
		_mouseMoveEvent = e;
		doMouseMoved(e, e.isControlDown());
	}
	/**
	 * マウス移動時の処理
	 * @param e
	 */
	private void doMouseMoved(MouseEvent e, boolean bCtrlDown) {
		//ツールチップ表示の対象ボックスをクリア
		_tooltipTarget = null;

		//マウスポインタ位置に対し、スケール変換
		Point p = _scale.inversePoint(e.getPoint());

		// A quick icon that should hide is cleared here. While the pointer is over one of its
		// items, the search stops before the boxes.
		if (getQuickIcon().exists()) {
			if (getQuickIcon().shouldHide()) {
				getQuickIcon().clear();
				repaint();
			}
			// Over a quick icon item, the hand cursor is kept and nothing beneath is examined.
			if (isMouseMovedOnQuickIcon(p))
				return;
		}
		
		//ボックスを１つ１つ検索し、確かにマウスポインタがボックス上にあった場合は処理を行う
		Iterator it = _holder.objects();
		// Hover priority matches the press priority: boxes (including their descriptions), then
		// links, then free descriptions from last to first. If nothing matches, the default cursor
		// is restored.
		while (it.hasNext()) {
			BaseObject obj = (BaseObject) it.next();
			
			if (isMouseMovedOnObject(e, obj, p, bCtrlDown))
				return;
		}

		//線についても、マウスポインタの位置にあるか否かを確認する
		it = _holder.links();
		while (it.hasNext()) {
			Link link = (Link) it.next();
			if (isMouseMovedOnLink(e, link, p))
				return;
		}

		//アノテーション用のイタレータ
		ListIterator<Description> listIterator = _holder.descriptionsListIterator(true);
		while (listIterator.hasPrevious()) {
			Description desc = listIterator.previous();
			if (isMouseMovedOnDescription(e, desc, p))
				return;
		}

		//マウスポインタ位置にて対象が何も無かった場合は「Default」に戻す
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Quick icon items show the hand cursor only when the panel is editable.
	 */
	private boolean isMouseMovedOnQuickIcon(Point p) {
		if (isEditable()) {
			QuickIconItem menu = getQuickIcon().getQuickIconItemByPoint(p);
			if (menu != null) {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * A box body gets the hand cursor and becomes the tooltip target. On an editable panel, a
	 * connector gets the relink cursor when it has links and Ctrl is held, and the drag-start
	 * cursor otherwise. After that, the box's visible description is checked.
	 */
	private boolean isMouseMovedOnObject(MouseEvent e, BaseObject obj, Point p, boolean bCtrlDown) {
		//対象レイヤ以外のときは処理しない
		if (_layer != null && !_layer.equals(obj.getLayer()))
			return false;
		//ボックス内の場合
		if (obj.contains(p)) {
			//Handカーソルに変更
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			//ツールチップの対象として保持
			_tooltipTarget = obj;
			return true;
		}

		if (isEditable()) {
			//ボックス外かつコネクタがある場合
			Connector con = obj.getConnectorByPoint(p);
			if (con != null) {
				if (con.getLinkCount() > 0 && bCtrlDown)
					setCursor(CURSOR_DRAG_RELINK);
				else
					setCursor(CURSOR_DRAG_START);
				return true;
			}
		}

		//アノテーションがある場合
		if (obj.isDescriptionVisible())
			//対象アノテーションの座標位置チェック
			return isMouseMovedOnDescription(e, obj.getDescription(), p);

		return false;
	}

	/**
	 * The move cursor appears only when this link is the single selected item and the pointer is
	 * on one of its drag points.
	 */
	private boolean isMouseMovedOnLink(MouseEvent e, Link link, Point p) {
		//対象レイヤ以外の場合、処理をしない
		if (_layer != null && !_layer.equals(link.getLayer()))
			return false;

		LinkLine line = link.getLinkLine();
		//リンクのみが１個選択されていて、かつドラッグポイントである場合
		//カーソルの調整
		if (isEditable() && link.isSelected() && _selection.size() == 1 && line.isDragPoint(p)) {
			setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			return true;
		}

		//線の上
		if (line.contains(p)) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			return true;
		}
		return false;
	}

	/**
	 * 指定したアノテーション上にマウスがある場合、カーソルを設定する
	 * @param e マウスイベント
	 * @param desc 対象アノテーション
	 * @param p 座標位置
	 * @return 処理が実行されるか否か
	 */
	private boolean isMouseMovedOnDescription(MouseEvent e, Description desc, Point p) {
		// On a selected description with handles, the description picks the resize cursor for the
		// handle under the pointer. A null cursor falls through to the body test.
		if (_layer != null && !_layer.equals(desc.getLayer()))
			return false;

		//無視対象のアノテーションは処理しない
		if (BaseUtil.isIgnorableDescription(desc))
			return false;

		//アノテーションのリサイズ
		if (isEditable() && desc.isSelected() && desc.isDrawHandles() && desc.isResizePoint(p)) {
			Cursor cursor = desc.getResizeCursor(p);
			if (cursor != null) {
				setCursor(cursor);
				return true;
			}
		}

		if (desc.contains(p)) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			return true;
		}
		return false;
	}

	/**
	 * マウスがドラッグされたときの処理
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		// Dispatches on the state set in mousePressed. DRAG_NONE and an unknown status ignore the
		// drag.
		switch (_dragStatus) {
			case DRAG_OBJECTS :
				dragObjects(e);
				break;
			case DRAG_CLIP :
				dragClip(e);
				break;
			case DRAG_LINK :
				//既にドラッグラインがある場合
				if (_dragLine != null) {
					dragLink(e);
				} else {
					// The choice between a new link and a relink is made on the first drag event.
					// A press on a connector without movement therefore changes nothing.
					Connector con = _dragConnector;
					if (e.isControlDown()) {
						//イベントにCtrlが押された場合：既存のリンクラインの再接続
						int len = con.getLinkCount();
						// Relinking with Ctrl needs existing links. A connector with none cancels
						// the drag.
						if (len == 0) {
							//NOPする
							_dragStatus = DRAG_NONE;
							_dragConnector = null;
							return;
						}
						//選択状態のリンクを数える
						int cnt = 0;
						// If any of this connector's links are selected, only those are moved. For
						// example, with three links and one selected, only that one moves. With
						// none selected, all three move.
						for (int i = 0; i < len; ++i) {
							Link link = con.getLink(i);
							if (_selection.contains(link))
								cnt++;
						}
						// The moved links are hidden while the drag runs, and the selection is
						// cleared so no handles show during it.
						if (cnt == 0) {
							//選択されていなければ全リンクを対象とし非表示にする
							_selection.clear();
							Link[] ls = new Link[len];
							for (int i = 0; i < len; ++i) {
								ls[i] = con.getLink(i);
								ls[i].setVisible(false);
							}
							_dragRelinks = ls;

						} else {
							//選択されたリンクを対象とし非表示にする
							Link[] ls = new Link[cnt];
							int idx = 0;
							for (int i = 0; i < len; ++i) {
								Link link = con.getLink(i);
								if (_selection.contains(link)) {
									ls[idx++] = link;
									link.setVisible(false);
								}
							}
							_dragRelinks = ls;
							_selection.clear();
						}
						//ラインのコピー
						_dragRelinkLines = new LinkLine[_dragRelinks.length];
						for (int i = 0; i < _dragRelinks.length; ++i) {
							_dragRelinkLines[i] = (LinkLine) _dragRelinks[i].getLinkLine().clone();
							_dragRelinkLines[i].setStroke(null);
							_dragRelinkLines[i].setColor(_dragRelinks[i].getColor());
						}
						// The connector's location is the default end direction until the pointer
						// reaches a connector that accepts the links.
						_dragLocation = con.getLocation();
						_dragStatus = DRAG_RELINKS;
						dragRelinks(e);
					}
					//「Ctrl」を押さない場合
					else {
						// An accept count of -1 means unlimited. A connector already at its limit,
						// for example one link out of 1, cancels the drag.
						int n = con.getAcceptLinkCount();
						//接続数が上限に達している場合は何もしない
						if (n != -1 && n == con.getLinkCount()) {
							//NOP
							_dragStatus = DRAG_NONE;
							_dragConnector = null;
							return;
						}
						_selection.clear();
						//新しいLinkLineを作成する。
						_dragLine = createLinkLine(con);
						// A new rubber-band line starts at the connector. The direction it reports
						// is the default used when the pointer is away from any connector.
						_dragLocation = _dragLine.getDragDirection();
						dragLink(e);
					}
				}
				break;
			case DRAG_LINE_HANDLE :
				dragLineHandle(e);
				break;
			case DRAG_DESCRIPTION_HANDLE :
				dragDescriptionHandle(e);
				break;
			case DRAG_RELINKS :
				dragRelinks(e);
				break;
		}
	}
	/**
	 * マウスがリリースされたときの処理
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		//左ボタン以外はポップアップトリガーのみ処理する
		int mod = e.getModifiers();
		// Non-left releases only open the popup menu where the platform triggers it on release.
		// They do not end a drag.
		if ((mod & InputEvent.BUTTON1_MASK) == 0) {
			if (e.isPopupTrigger())
				processPopupTrigger(e);
			return;
		}

		// Each drop method finishes and records the operation. The status is then reset to
		// DRAG_NONE whatever happened.
		switch (_dragStatus) {
			case DRAG_OBJECTS :
				//ボックス移動時のリスナー
				dropObjects(e);
				break;
			case DRAG_CLIP :
				//範囲選択時のリスナー
				dropClip(e);
				break;
			case DRAG_LINK :
				//リンク移動時のリスナー
				dropLink(e);
				break;
			case DRAG_LINE_HANDLE :
				//ライン移動のリスナ
				dropLineHandle(e);
				break;
			case DRAG_DESCRIPTION_HANDLE :
				//アノテーションハンドル移動
				dropDescriptionHandle(e);
				break;
			case DRAG_RELINKS :
				dropRelinks(e);
				break;
		}

		//ドラッグステータスを戻す
		_dragStatus = DRAG_NONE;
	}

	/**
	 * For each link between a listed box and a box outside the list, a clone of its current line
	 * is stored. getInputObject is used when the listed box's connector is an input,
	 * getOutputObject otherwise. Links with both ends in the list are not stored.
	 * DragObjectCommand uses these lines to restore the stretched links on undo.
	 */
	private static Map createDragLinkMap(List list) {
		Map map = new HashMap();

		//対象のオブジェクトのコネクターの分繰り返し
		for (int i = 0; i < list.size(); ++i) {
			BaseObject obj = (BaseObject) list.get(i);
			Iterator it = obj.getConnectors();
			while (it.hasNext()) {
				//個々のコネクタを見ていく
				Connector con = (Connector) it.next();
				//リンクを繰り返し見ていく。
				for (int j = 0; j < con.getLinkCount(); ++j) {
					Link link = con.getLink(j);
					//反対側のオブジェクトを取得
					BaseObject linkedObj = con.isInputConnector() ? link.getInputObject() : link.getOutputObject();
					//リスト外のオブジェクトと接続するリンクのラインを保持
					if (!list.contains(linkedObj)) {
						// A link reached from both of its ends maps to the same key, so it is
						// stored only once.
						map.put(link, link.getLinkLine().clone());
					}
				}
			}
		}
		return map;

	}

	/**
	 * Both pointer coordinates are held at least one grid step from the top-left. For example,
	 * with grid 34, a pointer at (10,200) counts as (34,200). Boxes move by the pointer's change
	 * since the previous event, not since the press.
	 */
	private void dragObjects(MouseEvent e) {
		//スケールを逆数にかけて登録する
		Point p = _scale.inversePoint(e.getPoint());
		//ワークエリア左上からTop/Leftを超えさせないために
		if (p.x < _gridSize)
			p.x = _gridSize;
		if (p.y < _gridSize)
			p.y = _gridSize;

		//ドラッグ対象リストの作成
		if (_dragObjectList == null) {
			// The drag list and the captured external lines are built once, on the first drag
			// event, before anything moves. Later events reuse them until dropObjects clears them.
			_dragObjectList = _selection.getObjectList();
			//外部リンクのラインを管理するMap
			_dragLinkMap = createDragLinkMap(_dragObjectList);
		}

		//全ての選択オブジェクトについての処理
		for (int i = 0; i < _dragObjectList.size(); ++i) {
			//節点を取得
			BaseObject obj = (BaseObject) _dragObjectList.get(i);
			//その節点位置を取得
			Point p2 = obj.getIconLocation();

			//マウスポインタの移動距離を節点位置に加える
			p2.x += p.x - _movePoint.x;
			// A box's own description follows its box unless the description is selected itself. A
			// selected description is moved in the loop below, so it never moves twice.
			p2.y += p.y - _movePoint.y;
			//選択している節点の新しい位置をセット
			obj.move(p2, _dragObjectList);

			//アノテーションがあった場合
			Description desc = obj.getDescription();
			//アノテーション自体が選択されている場合は下で処理する
			if (desc != null && !_selection.contains(desc)) {
				//現在位置を取得
				p2 = desc.getLocation();
				//現在地を調整
				p2.x += p.x - _movePoint.x;
				p2.y += p.y - _movePoint.y;
				//位置をセット
				desc.setLocation(p2);
			}
		}

		// Selected descriptions, free or belonging to a box, move by the same delta.
		for (int i = 0; i < _selection.getDescriptionCount(); ++i) {
			Description desc = _selection.getDescription(i);
			Point p2 = desc.getLocation();
			p2.x += p.x - _movePoint.x;
			p2.y += p.y - _movePoint.y;
			desc.setLocation(p2);
		}
		//移動先（＝ドラッグ後）の位置
		_movePoint.setLocation(p);

		//クイックアイコンをクリア
		getQuickIcon().clear();

		repaint();
	}

	/**
	 * Without a drag list there was a press with no movement, so there is nothing to snap or
	 * record.
	 */
	private void dropObjects(MouseEvent e) {

		if (_dragObjectList == null)
			return;

		Point t = null;

		// Each box is snapped on its own. The correction t of the first box is also applied to
		// _movePoint and to the unselected descriptions of all boxes. For example, a first box at
		// (52,48) snapping to (50,50) gives t = (-2,2).
		if (isAdjustObject(e)) {
			for (int i = 0; i < _dragObjectList.size(); ++i) {
				//選択節点を取得
				BaseObject obj = (BaseObject) _dragObjectList.get(i);

				//現在地を取得
				Point p = obj.getIconLocation();
				//もっとも近い位置（グリッド）を作成。
				Point p2 = getAdjustPoint(p);
				//ドラッグ先を修正
				obj.move(p2, _dragObjectList);
				//先頭オブジェクト
				if (i == 0) {
					//補正量を取得
					t = new Point(p2.x - p.x, p2.y - p.y);
					//移動位置を補正
					_movePoint.translate(t.x, t.y);
				}

				//アノテーションの位置補正
				Description desc = obj.getDescription();
				if (desc != null && !_selection.contains(desc)) {
					p = desc.getLocation();
					//先頭オブジェクトと同じ量だけ補正
					p.translate(t.x, t.y);
					desc.setLocation(p);
				}
			}
		}

		//選択されたアノテーションの位置補正
		if (t != null || isAdjustDesc(e)) {
			for (int i = 0; i < _selection.getDescriptionCount(); ++i) {
				//選択アノテーションを取得
				Description desc = _selection.getDescription(i);
				//位置を補正
				Point p = desc.getLocation();
				// If no box was snapped but description snapping is on, the first selected
				// description's snap correction becomes t for all selected descriptions.
				if (t == null) {
					Point p2 = getAdjustPoint(p);
					t = new Point(p2.x - p.x, p2.y - p.y);
					_movePoint.translate(t.x, t.y);
				}
				p.translate(t.x, t.y);
				desc.setLocation(p);
			}

			//大きさを再計算
			checkValidity();
		}
		//移動前後の座標
		if (!_dragOriginalPoint.equals(_movePoint)) {
			// An undo entry is recorded only for a net movement, comparing the press point with
			// _movePoint after correction.
			DragObjectCommand command = new DragObjectCommand(_dragOriginalPoint, _movePoint, _dragObjectList, _dragLinkMap, _selection.getDescriptionList());
			fireUndoableEditHappened(command);
		}

		repaint();

		// Clearing these makes the next drag rebuild them from the selection at that time.
		_dragObjectList = null;
		_dragLinkMap = null;
	}

	protected void dragLink(MouseEvent e) {

		//マウスの現在位置をPointにセット
		Point p = _scale.inversePoint(e.getPoint());

		// Passing isOutputConnector as the "input" flag looks for the opposite kind: a drag from
		// an output looks for inputs, and a drag from an input looks for outputs.
		Connector con = getConnectorByPoint(p, _dragConnector.isOutputConnector());

		int dir = _dragLocation;

		// On a connector that accepts the drag, the line snaps to its link point and direction. A
		// refusing connector only shows the no-drop cursor while the line follows the mouse.
		if (con != null) {
			if (con.isAccept(_dragConnector)) {
				//接続可能なコネクタ上をドラッグしている場合
				setCursor(CURSOR_DRAG_END);
				//ラインの反映をしてもらう
				dir = con.getLocation();
				p = con.getLinkPoint();
			}
			else {
				setCursor(CURSOR_CANNOT_DROP);
			}
		}
		//コネクタ外
		else {
			setCursor(CURSOR_DRAGGING);
		}

		//座標情報をセット（終了位置および終了方向）
		_dragLine.setDragPoint(p);
		_dragLine.setDragDirection(dir);
		repaint();
	}

	/**
	 * ドラッグ&ドロップにより実際にリンクする処理
	 * @param　e
	 */
	protected void dropLink(MouseEvent e) {

		//コネクタを取得する。
		Connector con = getConnectorByPoint(_scale.inversePoint(e.getPoint()), _dragConnector.isOutputConnector());

		//存在し、かつ接続可能な場合にのみ処理開始。そうでなければ何も無かったことにする。
		if (con != null && confirmLink(con, _dragConnector, true)) {
			// The line end is snapped to the target connector once more in case the last drag
			// event did not reach it.
			Point p = con.getLinkPoint();
			if (p != null) {
				_dragLine.setDragPoint(p);
			}

			// The preparation edit is taken before the link is created and is recorded ahead of
			// the link command in one compound edit.
			UndoableEdit prepareLink = con.prepareLink(_dragConnector);

			//接続元と接続先を特定
			Connector c1, c2;
			// The output-side connector always becomes the link's start, whichever end the drag
			// began at.
			if (_dragConnector.isOutputConnector()) {
				c1 = _dragConnector;
				c2 = con;
			} else {
				c1 = con;
				c2 = _dragConnector;
			}

			//リンクの作成
			Link link = new Link(_holder.getLinkNameDefault(), c1, c2, _dragLine);
			setupLink(link);

			//リストへの登録を行う
			_holder.addLink(link);

			//編集履歴処理
			UndoableEdit undo = new LinkCommand(_holder, link);
			if (prepareLink != null) {
				CompoundEdit ce = new CompoundEdit();
				ce.addEdit(prepareLink);
				ce.addEdit(undo);
				ce.end();
				undo = ce;
			}
			fireUndoableEditHappened(undo);

			//単一オブジェクトを選択
			BaseObject obj = con.getOwnerObject();
			// After linking, the box that owns the target connector becomes the only selection.
			if (obj != null) {
				_selection.selectSingleObject(obj);
			}
		}

		// These are cleared whether or not a link was made, so a refused drop simply removes the
		// rubber-band line.
		_dragLine = null;
		_dragConnector = null;
		repaint();
	}

	/**
	 * 引数のコネクターに対して、リンク接続するかを確認する。
	 * @param con1 接続先
	 * @param con2 接続元
	 * @param bCheckAcceptLinkCount 受入可能リンク数をチェックするか否か
	 * @return 受入可能なのでtrue
	 */
	protected boolean confirmLink(Connector con1, Connector con2, boolean bCheckAcceptLinkCount) {
		// Subclasses may add checks. By default the connector's own acceptance test decides,
		// optionally including its link limit.
		return con1.isAccept(con2, bCheckAcceptLinkCount);
	}

	/**
	 * ラインハンドルの移動処理
	 * @param e
	 */
	private void dragLineHandle(MouseEvent e) {

		//ドラッグ中でも、ワークエリア内にしておく。
		Point currentPoint = confinePointWithinFrame(e.getPoint());

		// 現在位置のスケールを逆数にかける→逆スケール計算
		Point p = _scale.inversePoint(currentPoint);

		//現在地の変更
		_dragHandle.setPoint(p);
		// The handle follows the pointer, held within getReferenceArea in view coordinates before
		// conversion. _movePoint records the last position so dropLineHandle can tell whether
		// anything moved.
		_movePoint.setLocation(p);
		repaint();
	}

	/**
	 * ラインハンドル移動終了処理
	 * @param e
	 */
	private void dropLineHandle(MouseEvent e) {
		// Records the original line only if the handle left its starting point. The drag fields
		// are cleared either way.
		if (!_dragOriginalPoint.equals(_movePoint)) {
			fireUndoableEditHappened(new DragLineHandleCommand(_dragLink, _originalLine));
		}

		_dragHandle = null;
		_dragLink = null;
		_originalLine = null;
	}

	/**
	 * アノテーションハンドルの移動処理
	 * @param e
	 */
	private void dragDescriptionHandle(MouseEvent e) {

		// 現在のスケールの逆数をかける
		Point p = _scale.inversePoint(e.getPoint());

		// Resizing follows the pointer without the area limit used for line handles.
		_dragDescHandle.setPoint(p);
		_movePoint.setLocation(p);
		repaint();
	}

	/**
	 * アノテーションハンドル移動終了処理
	 * @param e
	 */
	private void dropDescriptionHandle(MouseEvent e) {
		Description desc = _dragDescHandle.getOwner();
		// Records the original bounds only when the size or position changed.
		if (!_originalDescRect.equals(desc.getBounds())) {
			fireUndoableEditHappened(new DragDescriptionHandleCommand(desc, _originalDescRect));
		}

		_dragDescHandle = null;
		_originalDescRect = null;
		repaint();
	}

	/**
	 * 再接続可能か判定する
	 */
	private boolean isAcceptRelinks(Connector con) {

		//変更先のリンク可能数のチェック
		int acceptCnt = con.getAcceptLinkCount();
		// Checks the whole batch against the limit first. For example, accept 3, current 2 and 2
		// moved gives 4 > 3, which is refused. Each far-end connector is then tested with the
		// limit check off.
		if (acceptCnt != -1 && con.getLinkCount() + _dragRelinks.length > acceptCnt)
			return false;

		//個々のリンクごとのリンク可能かチェック
		for (int i = 0; i < _dragRelinks.length; ++i) {
			//リンクの反対側のコネクタを取得
			Connector target = _dragConnector.isInputConnector() ? _dragRelinks[i].getStartConnector() : _dragRelinks[i].getEndConnector();
			//リンク可能なコネクタかどうか
			if (!con.isAccept(target, false))
				return false;
		}
		return true;
	}

	/**
	 * リンク繋ぎ変え（＝再接続）制御
	 * @param e
	 */
	protected void dragRelinks(MouseEvent e) {
		//座標をスケール逆数で取得
		Point p = _scale.inversePoint(e.getPoint());

		//ライン方向に設定
		int dir = _dragLocation;

		//カーソル＝動作中に設定
		Cursor c = CURSOR_DRAGGING;

		//指定ポイントにコネクタがあるかどうか確認する
		Connector con = getConnectorByPoint(p, _dragConnector.isInputConnector());

		//引数が有効な場合
		if (con != null) {
			//元のコネクタか、再接続可能な場合
			boolean bAccept = con == _dragConnector || isAcceptRelinks(con);

			//リンク可能ならば
			if (bAccept) {
				//座標・方向をコネクタ上に設定
				p = con.getLinkPoint();
				// An acceptable connector, or the drag's own connector, pulls all preview ends to
				// its link point and direction.
				dir = con.getLocation();

				//接続可能のカーソルに変更
				c = CURSOR_DRAG_END;
			}
			//リンクできないときは、ドロップ不可にする
			else {
				c = CURSOR_CANNOT_DROP;
			}
		}

		//再接続のラインに対して、終着点の設定を行う
		for (int i = 0; i < _dragRelinkLines.length; ++i) {
			// Only the dragged end of each preview moves: the start when the drag began at an
			// output, the end otherwise. The far ends stay attached.
			LinkLine l = _dragRelinkLines[i];

			//出力コネクタのとき
			if (_dragConnector.isOutputConnector()) {
				l.setStartPoint(p);
				l.setStartDirection(dir);
			} else {
				l.setEndPoint(p);
				l.setEndDirection(dir);
			}
		}

		setCursor(c);
		repaint();
	}

	/**
	 * ドラッグ操作の結果、リンク再接続
	 * @param e
	 */
	protected void dropRelinks(MouseEvent e) {
		//マウスポインタ位置座標をスケールの逆数にかけて登録
		Point p = _scale.inversePoint(e.getPoint());

		//リンク可能判定のboolean
		boolean bAccept = false;
		// Passing isInputConnector looks for a connector of the same kind as the one the links are
		// being moved from.
		Connector con = getConnectorByPoint(p, _dragConnector.isInputConnector());

		//指定座標が、有効（＝リンク可能コネクタ）である場合
		if (con != null && con != _dragConnector) {
			// Dropping back on the original connector, or on empty space, leaves bAccept false, so
			// nothing changes and the links are shown again below.
			bAccept = isAcceptRelinks(con);
			p = con.getLinkPoint();
		}

		if (bAccept) {
			LinkLine[] newLines = _dragRelinkLines;
			CompoundEdit undo = new CompoundEdit();
			// Every deletion and recreation goes into one compound edit under the undo lock, so
			// undo restores all moved links in one step.
			undoLock(true);
			try {
				ArrayList delList = new ArrayList();
				int cnt = 0;
				//リンク対象を繰り返し処理
				for (int i = 0; i < _dragRelinks.length; ++i) {
					Link oldLink = _dragRelinks[i];
					//本来のリンク先
					Connector target = _dragConnector.isInputConnector() ? oldLink.getStartConnector() : oldLink.getEndConnector();

					if (confirmLink(con, target, false)) {
						//入出力ノードのインデックス取得
						int scIdx = con.isInputConnector() ? oldLink.getStartConnector().indexOf(oldLink) : con.getLinkCount();
						int ecIdx = con.isInputConnector() ? con.getLinkCount() : oldLink.getEndConnector().indexOf(oldLink);
						int helperIdx = con.isInputConnector() ? -1 : oldLink.getEndConnector().getHelperIndexOf(oldLink);

						//旧リンクの削除
						delList.clear();
						delList.add(oldLink);
						// The old link is removed through doDelete so the removal is recorded and
						// can be undone.
						undo.addEdit(doDelete(Collections.EMPTY_LIST, delList, Collections.EMPTY_LIST));

						//前準備の処理
						UndoableEdit prepareLink = con.prepareLink(target);
						if (prepareLink != null) {
							undo.addEdit(prepareLink);
						}

						Connector c1, c2;
						if (con.isOutputConnector()) {
							c1 = con;
							c2 = target;
						} else {
							c1 = target;
							c2 = con;
						}

						//リンクの指定位置挿入。
						int idx = _holder.getLinkCount();
						// Each new link reuses its preview line and is appended to the holder's
						// link list.
						Link link = new Link(_holder.getLinkNameDefault(), c1, c2, newLines[i]);
						setupLink(link);
						//リンクの挿入処理
						_holder.insertLink(link, idx, scIdx, ecIdx, helperIdx);
						// The command stores the exact positions, so redo inserts the link at the
						// same places.
						undo.addEdit(new LinkCommand(_holder, link, idx, scIdx, ecIdx, helperIdx));
						++cnt;
					}
				}
				undo.end();
				// A links whose far end refuses the new connector stays where it is. If every link
				// was refused, nothing is recorded.
				if (cnt > 0)
					fireUndoableEditHappened(undo);

			} finally {
				undoLock(false);
			}
		}

		// Links that were not moved become visible again.
		for (int i = 0; i < _dragRelinks.length; ++i) {
			_dragRelinks[i].setVisible(true);
		}

		// Clearing these also removes the previews from painting.
		_dragConnector = null;
		_dragRelinks = null;
		_dragRelinkLines = null;
		repaint();
	}

	/**
	 * 座標を編集エリア内に収めて返す
	 * @param eventPoint
	 * @return 修正後の座標
	 */
	private Point confinePointWithinFrame(Point eventPoint) {
		//現在エリアの座標位置
		Point point = (Point) eventPoint.clone();
		//編集エリア領域の取得
		Rectangle bounds = getReferenceArea();

		//4方向の切り取り位置
		int limitX = bounds.x;
		// Clamps each axis to the rectangle from getReferenceArea. For example, with bounds
		// (0,0,500,300), the point (620,-5) becomes (500,0).
		int limitY = bounds.y;
		int limitWidth = bounds.width + bounds.x;
		int limitHeight = bounds.height + bounds.y;

		//左方向にはみ出している場合
		if (point.x < limitX) {
			point.x = limitX;
			//右方向の場合
		} else if (point.x > limitWidth) {
			point.x = limitWidth;
		}
		//上方向の場合
		if (point.y < limitY) {
			point.y = limitY;
			//下方向の場合
		} else if (point.y > limitHeight) {
			point.y = limitHeight;
		}
		//修正座標
		return point;
	}

	/**
	 * ワークエリアのリファレンス領域を取得（この場合は現在値をそのまま返す）
	 * @return 領域
	 */
	protected Rectangle getReferenceArea() {
		// Subclasses may return a smaller area to limit handle drags and selection rectangles.
		return this.getBounds();
	}

	/**
	 * 引数の View Port を利用してキャンバスエリアの
	 * 現在表示されているエリアの座標情報を取得する
	 * @param vp
	 * @return 座標情報のRectangle
	 */
	protected Rectangle getViewPortBounds(JViewport vp) {
		// Keeps the visible rectangle's size but takes the viewport's view position as its origin.
		Rectangle rect = vp.getViewRect();
		Rectangle bounds = rect.getBounds();

		//ビューポジションの座標
		Point viewPosition = vp.getViewPosition();
		//矩形への移動
		bounds.x = viewPosition.x;
		bounds.y = viewPosition.y;

		return bounds;
	}

	/**
	 * 範囲ドラッグ処理
	 * @param e
	 */
	private void dragClip(MouseEvent e) {
		// A clip drag without a rectangle, for example after the popup cleared it, is cancelled.
		if (_clipRect == null) {
			_dragStatus = DRAG_NONE;
			return;
		}

		//現在位置をエリア内に収める
		Point currentPoint = confinePointWithinFrame(e.getPoint());
		//スケール逆数から計算した座標を取得
		Point p = _scale.inversePoint(currentPoint);
		// Dragging up or left flips the rectangle so its width and height are not negative. For
		// example, origin (100,100) with pointer (40,130) gives x=40, y=100, w=60, h=30.
		double x = _dragOriginalPoint.getX();
		double y = _dragOriginalPoint.getY();
		//幅と高さを取得
		double w = p.getX() - _dragOriginalPoint.getX();
		double h = p.getY() - _dragOriginalPoint.getY();

		//幅と高さが負の場合は反転
		if (w < 0) {
			x = p.getX();
			w = -w;
		}
		if (h < 0) {
			y = p.getY();
			h = -h;
		}
		//範囲選択の枠を更新
		_clipRect.setRect(x, y, w, h);
		repaint();
	}

	/**
	 * 範囲ドロップ処理（範囲選択できなかった場合はmouseReleasedExを呼ぶ）
	 * @param e
	 */
	private void dropClip(MouseEvent e) {
		// The release point is stored in view coordinates as the multi-select anchor before the
		// rectangle is evaluated.
		_multiSelectPoint = e.getPoint();
		boolean b = selectRect(_clipRect, true, true);

		_clipRect = null;
		repaint();

		// A rectangle too small to count is treated as a plain click on empty space and passed to
		// the subclass hook.
		if (!b)
			mouseReleasedEx(e);
	}

	/**
	 * 複数選択時の位置（Multi選択用）
	 * @return 位置
	 */
	protected Point getMultiSelectPoint() {
		return _multiSelectPoint;

	}
	/**
	 * 複数選択時の位置を設定（Multi選択用）
	 */
	protected void setMultiSelectPoint(Point point) {
		_multiSelectPoint = point;
	}

	/**
	 * 複数選択時の位置をクリア
	 */
	protected void clearMultiSelectPoint() {
		_multiSelectPoint = null;
	}

	/**
	 * 範囲選択が出来なかった場合に呼び出される
	 * @param e
	 */
	protected void mouseReleasedEx(MouseEvent e) {
		//NOP
	}

	/**
	 * 範囲選択を実行
	 * @param rect 影響範囲
	 * @param bLink リンクを含むか
	 * @param bDesc アノテーションを含むか
	 * @return 範囲選択を行った場合true
	 */
	private boolean selectRect(Rectangle rect, boolean bLink, boolean bDesc) {
		// The selection is replaced, not extended, even with Ctrl held. A null rectangle, or one
		// under 10 in both width and height, returns false. A 12x3 rectangle still selects.
		if (rect == null)
			return false;
		if (rect.height < 10 && rect.width < 10)
			return false;

		_selection.beginUpdate();
		try {
			//選択状態をクリア
			_selection.clear();

			//ボックスを繰り返す
			Iterator it = _holder.objects();
			while (it.hasNext()) {
				BaseObject obj = (BaseObject) it.next();
				//表示されないレイヤの場合は処理しない
				if (_layer != null && !_layer.equals(obj.getLayer()))
					continue;
				//範囲選択内におかれたものは選択状態にする
				if (CoreUtil.contains2(rect, obj.getBounds())) {
					// Boxes and descriptions must lie inside the rectangle as tested by
					// CoreUtil.contains2. Links only need to cross it.
					_selection.addObject(obj);
				}

				Description desc = obj.getDescription();

				//アノテーションがあり、無視対象でない場合
				if (bDesc && desc != null && !BaseUtil.isIgnorableDescription(desc)) {
					//範囲選択内にあれば選択状態にする
					if (CoreUtil.contains2(rect, desc.getBounds())) {
						_selection.addDescription(obj.getDescription());
					}
				}
			}

			if (bLink) {
				//ライン選択のとき
				it = _holder.links();
				while (it.hasNext()) {
					Link link = (Link) it.next();
					//表示されないレイヤの場合は処理しない
					if (_layer != null && !_layer.equals(link.getLayer()))
						continue;
					LinkLine line = link.getLinkLine();

					//範囲選択と交差するものは選択状態にする
					if (line.intersects(rect)) {
						_selection.addLink(link);
					}
				}
			}

			//アノテーションの選択のとき
			if (bDesc) {
				it = _holder.descriptions();
				while (it.hasNext()) {
					Description desc = (Description) it.next();
					if (_layer != null && !_layer.equals(desc.getLayer()))
						continue;
					//無視対象のアノテーションは除外
					if (BaseUtil.isIgnorableDescription(desc))
						continue;
					// Free descriptions follow the same rules as box descriptions, including
					// skipping ignorable ones.
					if (CoreUtil.contains2(rect, desc.getBounds())) {
						_selection.addDescription(desc);
					}
				}
			}
		} finally {
			_selection.endUpdate();
		}
		return true;
	}

	/**
	 * 編集コマンドの履歴を残すための発火
	 * @param undo
	 */
	public void fireUndoableEditHappened(UndoableEdit undo) {
		// Without an undo manager the edit is silently dropped.
		UndoManager um = _holder.getContext().getUndoManager();
		if (um == null)
			return;
		// The panel is the event source, so the undo callbacks below repaint only for edits that
		// came from this panel.
		um.undoableEditHappened(new UndoableEditEvent(this, undo));
	}

	/**
	 * アンドゥ時、自身が発生元なら再描画する
	 */
	public void onUndo(UndoableEditEvent e) {
		//自身が発生元のイベントか否か
		if (e.getSource() == this) {
			// Undoing, redoing or reversing an edit from this panel repaints it, since the model
			// may have changed under the view.
			repaint();
		}
	}
	public void onRedo(UndoableEditEvent e) {
		//自身が発生元のイベントか否か
		if (e.getSource() == this) {
			repaint();
		}
	}
	public void onReverse(UndoableEditEvent e) {
		//自身が発生元のイベントか否か
		if (e.getSource() == this) {
			repaint();
		}
	}
	public void onAddEdit(UndoableEditEvent e) {
	}
	public void onResetCheckPoint(UndoManagerEvent e) {
	}
	/**
	 * 変更通知時に再描画
	 */
	public void stateChanged(ChangeEvent e) {
		// Fired by any box, link or description this panel listens to.
		repaint();
	}

	/**
	 * 優先される大きさを計算します
	 * @return 画面の大きさ
	 */
	public Dimension preferredLayoutSize() {
		//ボックスがない場合は最小サイズ
		if (_holder.getObjectCount() == 0)
			return MINIMUM_SIZE;

		// An empty holder returns the shared MINIMUM_SIZE, unscaled, even if free descriptions
		// exist. Otherwise the result is the furthest right and bottom edge of every box (plus one
		// more icon width and height as margin), description and link line, then insets, with 50
		// extra in height.
		int x, y;
		Dimension dim = new Dimension(0, 0);

		//ボックスを検索
		Iterator it = _holder.objects();
		while (it.hasNext()) {
			BaseObject obj = (BaseObject) it.next();
			//ボックスの位置
			Rectangle r = obj.getIconBounds();

			//矩形情報を元に調整
			x = r.x + r.width + obj.getIcon().getIconWidth();
			// Example: icon bounds (50,50,32,32) with a 32x32 icon give 50+32+32 = 114 on each
			// axis.
			y = r.y + r.height + obj.getIcon().getIconHeight();

			if (x > dim.width)
				dim.width = x;
			if (y > dim.height)
				dim.height = y;

			//アノテーションあるときは、アノテーションの矩形情報を元に調整
			Description desc = obj.getDescription();
			if (desc != null) {
				x = desc.getX() + desc.getWidth();
				y = desc.getY() + desc.getHeight();

				if (x > dim.width)
					dim.width = x;
				if (y > dim.height)
					dim.height = y;
			}
		}

		//リンクライン
		it = _holder.links();
		while (it.hasNext()) {
			//リンク矩形
			Link link = (Link) it.next();
			Rectangle r = link.getLinkLine().getBounds();
			//リンク矩形を元に調整
			x = r.x + r.width;
			y = r.y + r.height;

			if (x > dim.width)
				dim.width = x;
			if (y > dim.height)
				dim.height = y;
		}

		//アノテーション単独
		it = _holder.descriptions();
		while (it.hasNext()) {
			//矩形取得
			Description desc = (Description) it.next();
			//矩形情報を元に調整
			x = desc.getX() + desc.getWidth();
			y = desc.getY() + desc.getHeight();

			if (x > dim.width)
				dim.width = x;
			if (y > dim.height)
				dim.height = y;
		}

		//枠を元に調整
		Insets insets = getInsets();
		// The extra 50 leaves room below the lowest item. Insets keep borders from covering
		// content.
		dim.height += insets.top + insets.bottom + 50;
		dim.width += insets.left + insets.right;

		//表示倍率を反映
		dim.height *= _scale.getScale();
		dim.width *= _scale.getScale();

		return dim;
	}

	/**
	 * 大きさを再計算し、変わっていれば
	 * setMinimumSize(size)、setPreferredSize(size)を再設定して
	 * ComponentListenerにリサイズを通知する
	 * @return 大きさが変わった場合true
	 */
	public boolean checkValidity() {
		//大きさを計算
		Dimension size = preferredLayoutSize();

		//変わっていなければ何もしない
		if (size.equals(getPreferredSize())) {
			// Nothing happens when the computed size equals the current preferred size. This
			// avoids resize notices on every call.
			return false;
		}

		//大きさの変更
		setMinimumSize(size);
		setPreferredSize(size);

		// The resize notice goes directly to this component's ComponentListeners rather than
		// through the AWT event queue, so listeners react at once.
		ComponentEvent e = new ComponentEvent(this, ComponentEvent.COMPONENT_RESIZED);

		ComponentListener[] ls = getListeners(ComponentListener.class);

		for (int i = 0; i < ls.length; ++i) {
			ls[i].componentResized(e);
		}

		return true;
	}

	/**
	 * ドロップ時の調整。レイヤの割当を合わせる
	 * @param obj
	 */
	protected void setupObject(BaseObject obj) {
		// New boxes join the displayed layer, or none when the panel shows all layers.
		obj.setLayer(_layer);
	}

	/**
	 * リンクのレイヤを設定する
	 * @param link
	 */
	protected void setupLink(Link link) {
		link.setLayer(_layer);
	}

	/**
	 * アノテーション追加時の動作
	 * @param desc
	 */
	protected void setupDescription(Description desc) {
		//このクラスの監視対象とする
		desc.addChangeListener(this);
		//レイヤの設定
		desc.setLayer(_layer);
	}

	/**
	 * 選択中の要素を削除する
	 */
	public void deleteSelection() {
		// Plain delete: boxes, their links, links and descriptions are removed without
		// reconnecting anything.
		deleteSelection(false);
	}

	/**
	 * 選択中の要素と、それに接続するリンクを削除
	 */
	private void deleteSelection(boolean bRestoreLink) {
		// Read-only panels and selections that cannot be deleted are ignored.
		if (!isEditable())
			return;
		//削除可能でなければ何もしない
		if (!_selection.canDelete())
			return;

		//選択されたオブジェクト
		List objList = _selection.getObjectList();
		// The link list is extended with every link of every selected box, with no duplicates, so
		// deleting a box also deletes its connections.
		List linkList = _selection.getLinkList();
		List descList = _selection.getDescriptionList();

		//リンク再接続の復元要素
		Connector restoreOcon = null;
		List restoreList = null;

		//リンクの復元が可能な場合
		if (bRestoreLink && canRestoreLink(_selection)) {
			// Restoring applies only to a single lone box with one incoming link. The upstream
			// output connector is remembered, so it can be linked straight to each downstream
			// input.
			BaseObject obj = _selection.getObject(0);

			//再接続元コネクタ・オブジェクト特定
			Link restoreInLink = obj.getDefaultInputConnector().getLink(0);
			restoreOcon = restoreInLink.getStartConnector();

			//再接続情報のリスト化
			restoreList = new ArrayList();
			//出力コネクタ特定
			Connector ocon = obj.getDefaultOutputConnector();

			//個々の接続先にリンク可能かを調べながら、可能の場合はリストに登録
			for (int i = 0; i < ocon.getLinkCount(); ++i) {
				Link link = ocon.getLink(i);
				//再接続の復元が受け入れ可能かチェック
				if (canRestoreLink(restoreOcon, link)) {
					// ReLinkInfo is built while the links are still attached, so the positions it
					// reads are those before deletion.
					restoreList.add(new ReLinkInfo(restoreOcon, restoreInLink, link.getEndConnector(), link));
				}
			}
		}

		//選択オブジェクト群の接続先コネクタ繰り返し
		for (int i = 0; i < objList.size(); ++i) {
			BaseObject obj = (BaseObject) objList.get(i);

			//選択ボックスのコネクタを繰り返す
			Iterator it = obj.getConnectors();
			while (it.hasNext()) {
				Connector con = (Connector) it.next();

				//個々のリンクを処理対象に追加
				for (int j = 0; j < con.getLinkCount(); ++j) {
					Link link = con.getLink(j);
					// indexOf keeps a link from being added twice when it is both selected and
					// attached to a selected box.
					if (linkList.indexOf(link) < 0)
						linkList.add(link);
				}
			}
		}

		// The deletion and the restored links go into one undo step under the undo lock.
		undoLock(true);
		try {
			//オブジェクトの削除
			UndoableEdit undo = doDelete(objList, linkList, descList);

			//再接続情報がある場合
			if (restoreList != null && restoreList.size() != 0) {
				//まとめてUndo・Redo
				CompoundEdit ce = new CompoundEdit();
				if (undo != null)
					ce.addEdit(undo);

				//リストを元にリンクを再接続する
				for (int i = 0; i < restoreList.size(); ++i) {
					ReLinkInfo rli = (ReLinkInfo) restoreList.get(i);

					//ライン作成
					LinkLine line = createLinkLine(restoreOcon);
					line.setEndPoint(rli.econ.getLinkPoint());

					UndoableEdit prepareLink = restoreOcon.prepareLink(rli.econ);
					if (prepareLink != null)
						ce.addEdit(prepareLink);

					//リンクを作成して挿入
					Link link = new Link(_holder.getLinkNameDefault(), restoreOcon, rli.econ, line);
					setupLink(link);
					// Restored links take consecutive positions starting at the deleted incoming
					// link's position on the upstream connector. For example, if that was position
					// 2 and two outgoing links are restored, they go to 2 and 3. On each end
					// connector they keep the old end and helper positions.
					_holder.insertLink(link, _holder.getLinkCount(), rli.sconIndex + i, rli.econIndex, rli.helperIndex);
					ce.addEdit(new LinkCommand(_holder, link));
				}
				ce.end();
				undo = ce;
			}

			//オブジェクトの削除に対しての履歴を登録
			if (undo != null)
				fireUndoableEditHappened(undo);

			//選択状態の解除
			_selection.clear();
		} finally {
			undoLock(false);
		}

		//再描画
		repaint();

	}

	/**
	 * オブジェクト削除処理
	 * @param objList 対象オブジェクトリスト
	 * @param linkList 対象リンクリスト
	 * @param descList 対象アノテーションリスト
	 */
	protected UndoableEdit doDelete(List objList, List linkList, List descList) {
		// Subclasses may override the removal. The result may be null, and callers then record
		// nothing.
		return CoreUtil.removeObjects(_holder, objList, linkList, descList);
	}

	/**
	 * 右クリック等でメニュー表示
	 * @param e
	 */
	private void processPopupTrigger(MouseEvent e) {
		//編集を確定
		Application.getInstance().stopEditing();

		// Pending in-place editing is committed first. A right click during a selection drag
		// selects the rectangle and shows the cut, copy and delete menu. Otherwise the selection
		// is adjusted to the item under the pointer and the subclass menu is shown.
		boolean bClip = false;

		// 選択領域指定時の右クリックを考慮
		if (_dragStatus == DRAG_CLIP) {
			//範囲内を選択する
			bClip = selectRect(_clipRect, true, true);
			// The status is reset here because the release of this click will not end the
			// selection drag.
			_dragStatus = DRAG_NONE;
		}

		//領域選択の場合
		if (bClip) {
			//ポップアップ操作
			JPopupMenu menu = getClipMenu(e);
			if (menu != null) {
				// The rectangle stays visible while the menu is open and is cleared when the menu
				// closes.
				menu.addPopupMenuListener(new PopupMenuListener() {
					public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					}
					public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
						//領域解除
						_clipRect = null;
						repaint();
					}
					public void popupMenuCanceled(PopupMenuEvent e) {
					}
				});
				menu.show(this, e.getX(), e.getY());

			} else {
				_clipRect = null;
				repaint();
			}
		}
		//単一選択の場合の処理
		else {
			// The quick icon is cleared so it does not overlap the popup menu.
			updateSelectionForPopup(_scale.inversePoint(e.getPoint()));
			getQuickIcon().clear();
			//現在の選択結果に対して、メニューを作成
			JPopupMenu menu = createPopupMenu(_selection, e);
			//現在地の上に表示
			menu.show(this, e.getX(), e.getY());
		}
	}

	/**
	 * ワークパネル右クリックメニュー
	 * @param sel selectionアイテム
	 * @param e イベント
	 * @return メニュー(JPopUp)
	 */
	abstract protected JPopupMenu createPopupMenu(Selection sel, MouseEvent e);

	/**
	 * 右クリックされたものが選択状態になっていなければ、selectionを更新
	 */
	private void updateSelectionForPopup(Point p) {
		// If the item under the pointer is already selected, a multi-selection is kept, so the
		// menu applies to all of it. If the pointer is over empty space, the selection is cleared.
		BaseObject obj = getObjectByPoint(p);
		if (obj != null) {
			if (!_selection.contains(obj))
				_selection.selectSingleObject(obj);
			return;
		}

		Link link = getLinkByPoint(p);
		if (link != null) {
			if (!_selection.contains(link))
				_selection.selectSingleLink(link);
			return;
		}

		Description desc = getDescriptionByPoint(p);
		if (desc != null) {
			if (!_selection.contains(desc))
				_selection.selectSingleDescription(desc);
			return;
		}

		_selection.clear();
	}

	/**
	 * 範囲選択後の右クリックメニュー表示
	 * @param e
	 * @return　ポップアップメニュー
	 */
	private JPopupMenu getClipMenu(MouseEvent e) {
		// Cut and copy appear only when a SelectionAction is registered. Both delete variants
		// always appear.
		JPopupMenu menu = new JPopupMenu();
		SelectionAction selAction = (SelectionAction) SingletonMap.get(SelectionAction.class);
		if (selAction != null) {
			menu.add(selAction.getCutAction());
			menu.add(selAction.getCopyAction());
			menu.addSeparator();
		}

		// Each delete item computes its enabled state from the current selection when the menu is
		// built.
		menu.add(new SelectionDeleteAction(false));
		menu.add(new SelectionDeleteAction(true));
		return menu;
	}

	/**
	 * リンク復活が可能かどうかチェックを行う
	 * @param sel 選択リスト
	 * @return リンク復元可能であればtrue
	 */
	protected boolean canRestoreLink(Selection sel) {
		//オブジェクトが1つ以外の場合は処理しない
		if (sel.getObjectCount() != 1)
			return false;
		//全選択数が1以外の場合は処理しない
		if (sel.size() != 1)
			return false;

		//入出力コネクタを取得
		BaseObject obj = sel.getObject(0);
		// Requires exactly one selected item, which must be a box, with default input and output
		// connectors, exactly one incoming link and at least one outgoing link. For example, A to
		// X to {B, C} qualifies, but a box with two inputs does not.
		Connector icon = obj.getDefaultInputConnector();
		Connector ocon = obj.getDefaultOutputConnector();
		if (icon == null || ocon == null)
			return false;

		//入力リンクが1つで、出力リンクが1つ以上
		return icon.getLinkCount() == 1 && ocon.getLinkCount() > 0;

	}

	/**
	 * 指定リンクの接続先に対してリンクを復元できるか検査
	 * @param restoreocon 再接続元コネクタ
	 * @param link リンク
	 * @return 復元可能であればtrue
	 */
	protected boolean canRestoreLink(Connector restoreocon, Link link) {

		//選択したリンクの受け手
		Connector oconLink = link.getEndConnector();

		//復活させたいリンクが既にリンク済みで有るか
		for (int cnt = 0; cnt < restoreocon.getLinkCount(); ++cnt) {
			// Refuses when the upstream connector already has a link ending at the same connector,
			// so restoring never duplicates an existing link.
			Link checkLink = restoreocon.getLink(cnt);
			//リンク予定の終点とダブっている場合は、falseを返す。
			if (oconLink == checkLink.getEndConnector())
				return false;
		}
		return true;
	}

	/**
	 * 一番後ろに持ってくる
	 */
	public Action getDescriptionSendToBackAction(Selection selection) {
		return new DescriptionSendToBackAction(selection);
	}

	/**
	 * Acts on the first selected description. Descriptions are painted in holder order, so moving
	 * one to index 0 draws it beneath the others. The action is disabled when it is already there.
	 */
	private class DescriptionSendToBackAction extends AbstractAction {

		private Selection _selection;

		public DescriptionSendToBackAction(Selection selection) {
			_selection = selection;
			//Send to Backという表示
			putValue(NAME, UI.POPUPMENU_SEND_TO_BACK);
			//既に先頭の場合は無効にする
			setEnabled(_holder.indexOfDescription(_selection.getDescription(0)) != 0);
		}

		//動作
		public void actionPerformed(ActionEvent e) {
			//選択のアノテーションを取得
			Description desc = _selection.getDescription(0);

			_selection.clear();

			//アノテーションを先頭に移動する。
			int index = _holder.indexOfDescription(desc);
			// The old index is read before removal and kept in the command, so undo can put the
			// description back where it was.
			_holder.removeDescription(desc);
			_holder.insertDescription(desc, 0);

			//DescriptionSendToBackCommand
			fireUndoableEditHappened(new DescriptionSendToBackCommand(_holder, desc, index));
		}
	}

	/**
	 * 一番前に持ってくる処理
	 */
	public Action getDescriptionBringToFrontAction(Selection selection) {
		return new DescriptionBringToFront(selection);
	}

	/**
	 * Moves the first selected description to the end of the holder list, so it is painted last
	 * and on top. The action is disabled when it is already last.
	 */
	private class DescriptionBringToFront extends AbstractAction {
		private Selection _selection;
		public DescriptionBringToFront(Selection selection) {
			_selection = selection;
			putValue(NAME, UI.POPUPMENU_BRING_TO_FRONT);
			setEnabled(_holder.indexOfDescription(_selection.getDescription(0)) != _holder.getDescriptionCount() - 1);
		}

		public void actionPerformed(ActionEvent e) {
			//アノテーションを取得
			Description desc = _selection.getDescription(0);

			//選択状態の解除
			_selection.clear();

			//アノテーションを最後尾に移動
			int index = _holder.indexOfDescription(desc);
			_holder.removeDescription(desc);
			// Re-adding appends at the end. The selection was cleared first so no stale handles
			// remain.
			_holder.addDescription(desc);

			//DescriptionBringToFrontCommand
			fireUndoableEditHappened(new DescriptionBringToFrontCommand(_holder, desc, index));
		}
	}

	/**
	 * 削除
	 */
	public Action getSelectionDeleteAction(boolean bRestoreLink) {
		return new SelectionDeleteAction(bRestoreLink);
	}

	/**
	 * Deleteキーによる削除で、リンクを復元するかどうか
	 * @return 復元する場合true
	 */
	abstract protected boolean isDeleteWithRestoreLink();

	private class SelectionDeleteAction extends AbstractAction {
		//再接続設定
		private boolean _bRestoreLink;

		//bRestoreLinkがtrueなら削除後にリンクを再接続する
		public SelectionDeleteAction(boolean bRestoreLink) {
			_bRestoreLink = bRestoreLink;
			//機能名
			if (_bRestoreLink)
				//削除してリンクを再接続
				putValue(NAME, UI.POPUPMENU_DELETE_AND_RESTORE_LINK);
			else {
				//通常の削除
				int n = KeyEvent.VK_D;
				// Plain delete gets a "(D)" suffix and D as its mnemonic. VK_D and the character
				// 'D' have the same code.
				putValue(NAME, UI.POPUPMENU_DELETE + "(" + (char) n + ")");
				//mnemonicの設定
				putValue(MNEMONIC_KEY, new Integer(n));

			}
			//削除可能かを判定
			boolean b = isEditable() && _selection.canDelete();
			// The restore variant is enabled only by canRestoreLink. Editability is checked again
			// by deleteSelection when the action runs.
			if (bRestoreLink)
				//リンクを再接続できるかどうか
				b = canRestoreLink(_selection);
			setEnabled(b);
		}
		//モデルからの削除
		public void actionPerformed(ActionEvent e) {
			deleteSelection(_bRestoreLink);
		}
	}

	/**
	 * キー操作による削除
	 */
	private class DoSelectionDeleteAction extends AbstractAction {

		/**
		 * Records whether this action is bound to Ctrl+Delete, so keyboard deletes can be swapped.
		 */
		private boolean _bCtrlDown;

		public DoSelectionDeleteAction(boolean b) {
			_bCtrlDown = b;
		}

		public void actionPerformed(ActionEvent e) {
			// When the subclass prefers restoring, plain Delete restores and Ctrl+Delete does not.
			// Otherwise it is the reverse.
			boolean bRestore = isDeleteWithRestoreLink() ? !_bCtrlDown : _bCtrlDown;
			new SelectionDeleteAction(bRestore).actionPerformed(e);
		}
	}

	/**
	 * The position is converted from view to model coordinates, and snapped when description
	 * snapping is on, when the menu is built. The description therefore appears where the popup
	 * opened, not where the menu item was clicked.
	 */
	protected class NewDescriptionAction extends AbstractAction {

		private Point _point;
		public NewDescriptionAction(Point p) {
			// 作成位置の取得
			p = _scale.inversePoint(p);
			if (_bAdjustDesc)
				p = getAdjustPoint(p);
			_point = p;

			// 機能の有無の設定
			int n = 'E';
			putValue(NAME, UI.POPUPMENU_NEW_DESCRIPTION + "(" + (char) n + ")");
			putValue(MNEMONIC_KEY, new Integer(n));
			setEnabled(isEditable());
		}
		// 動作のためのメソッド
		public void actionPerformed(ActionEvent e) {
			// 親ウインドウ取得
			Window parent = SwingUtilities.getWindowAncestor(GridPanel.this);

			// アノテーション新規作成
			Description desc = DescriptionFactory.newInstance("");

			// 入力エディタの作成
			DescriptionEditor dlg = DescriptionEditor.newInstance(parent);
			// A blank description is edited first. Only after OK is it placed, given listener and
			// layer, added, recorded, selected alone and sized. A cancel adds nothing, and the
			// dialog is disposed either way.
			try {
				// 入力エディタの位置の設定（親ウィンドウの中央部
				dlg.setLocationRelativeTo(parent);
				dlg.setDescription(desc);
				dlg.setVisible(true);

				// Cancelボタンが押された場合
				if (!dlg.isOK()) {
					return;
				}
				// クリックした場所を登録
				desc.setLocation(_point);

				// リスナ追加・レイヤー登録
				setupDescription(desc);

				// holderに登録
				_holder.addDescription(desc);

				// Undo履歴
				fireUndoableEditHappened(new NewDescriptionCommand(_holder, desc));

				// 選択状態にする
				_selection.beginUpdate();
				try {
					_selection.clear();
					_selection.addDescription(desc);
				} finally {
					_selection.endUpdate();
				}

				checkValidity();
			} finally {
				dlg.dispose();
			}

		}
	}

	/**
	 * Builds one entry per line style: "Direct", "Hooked" and "Curved". The style in use for this
	 * frame type is disabled.
	 */
	private JMenu createChangeLineMenu() {
		//現在のラインタイプの取得
		String type = DEFAULT_LINK_TYPES[getFrameType()];

		//メニュー本体
		JMenu menu = new JMenu(UI.CHANGE_LINK_LINE + "(L)");
		menu.setMnemonic('L');
		Action a = null;

		//DirectLine表示メニュー
		a = new SetLinkTypeAction("Direct");
		a.putValue(Action.NAME, UI.DIRECT_LINK + "(D)");
		a.putValue(Action.MNEMONIC_KEY, new Integer('D'));
		//現在の種別は選択不可に
		a.setEnabled(!type.equals("Direct"));
		menu.add(a);

		a = new SetLinkTypeAction("Hooked");
		a.putValue(Action.NAME, UI.HOOKED_LINK + "(H)");
		a.putValue(Action.MNEMONIC_KEY, new Integer('H'));
		a.setEnabled(!type.equals("Hooked"));
		menu.add(a);

		a = new SetLinkTypeAction("Curved");
		a.putValue(Action.NAME, UI.CURVED_LINK + "(C)");
		a.putValue(Action.MNEMONIC_KEY, new Integer('C'));
		a.setEnabled(!type.equals("Curved"));
		menu.add(a);

		return menu;
	}

	/**
	 * 選択された項目から転送可能な情報を作成する。
	 * @param sel 選択アイテム
	 * @return 転送情報
	 */
	abstract protected SelectionTransferable createSelectionTransferable(Selection sel);

	/**
	 * オブジェクトマネージャを取得する
	 * @return オブジェクトマネージャ
	 */
	abstract protected BaseObjectManager getBaseObjectManager();

	/** デフォルトラインの設定
	 * 接続線の種別を「フロー/マッパー/シナリオ」のそれぞれに設定する。
	*/
	private class SetLinkTypeAction extends AbstractAction {

		private String _type;

		public SetLinkTypeAction(String type) {
			_type = type;
		}

		/**
		 * Changes the static default for this frame type. Every panel of that type then uses it
		 * for new links, and collectProfile saves it. Existing links keep their lines.
		 */
		public void actionPerformed(ActionEvent e) {
			//デフォルトのタイプ値処理
			DEFAULT_LINK_TYPES[getFrameType()] = _type;
		}
	}

	/**
	 * Builds a copy of a link between copied boxes, matching boxes by name and connectors by kind
	 * and presentation name. If either end box is missing from the link or from objList, the
	 * result is null.
	 */
	protected Link cloneLink(List objList, Link link) {
		BaseObject obj1 = link.getInputObject();
		BaseObject obj2 = link.getOutputObject();

		//両オブジェクトがそろっていなければ生成しない
		if (obj1 == null || obj2 == null)
			return null;

		//リンク接続されているノードがリストにあった場合
		Connector con1 = null, con2 = null;
		// Matching by name means the copies in objList must keep their original names at this
		// point.
		for (int i = 0; i < objList.size(); ++i) {
			BaseObject obj = (BaseObject) objList.get(i);
			//接続先のコネクタを得る
			if (obj1.getName().equals(obj.getName()))
				con1 = getTargetConnector(obj, link.getStartConnector());
			else if (obj2.getName().equals(obj.getName()))
				con2 = getTargetConnector(obj, link.getEndConnector());
		}
		//コネクタがなければnull
		if (con1 == null || con2 == null)
			return null;

		// The copied line has no stroke or handles and keeps the link's color. The new link keeps
		// the original name, and pasteSelection renames it on conflict.
		LinkLine line = (LinkLine) link.getLinkLine().clone();
		line.setStroke(null);
		line.setDrawHandles(false);
		line.setColor(link.getColor());

		return new Link(link.getName(), con1, con2, line);
	}
	/**
	 * Returns the first connector of obj with the same direction and presentation name, or null
	 * when there is none.
	 */
	protected static Connector getTargetConnector(BaseObject obj, Connector con) {
		Iterator it = obj.getConnectors();
		while (it.hasNext()) {
			Connector con2 = (Connector) it.next();
			if (con.isInputConnector() == con2.isInputConnector() && con.getPresentationName().equals(con2.getPresentationName()))
				return con2;
		}
		return null;
	}

	/**
	 *	選択オブジェクト群の転送情報を返す
	 */
	public SelectionTransferable getSelectionTransferable() {
		// Copies the current selection with links reconnected between the copies. Returns null
		// when nothing can be copied, so callers can disable copy.
		Selection sel = copySelection(_selection, true);
		if (sel == null)
			return null;
		else
			return createSelectionTransferable(sel);
	}

	/**
	 * 選択されたものから複写を作成する
	 * @param sel 選択オブジェクト群
	 * @param bConnect 再接続を行うか否か
	 * @return 複写したセレクション。空ならnull
	 */
	private Selection copySelection(Selection sel, boolean bConnect) {

		//自身のセレクションか否か
		boolean bCopy = _selection == sel;

		//コピー先を作成
		Selection ret = new Selection();

		//選択されたアノテーションの分繰り返し
		for (int i = 0; i < sel.getDescriptionCount(); ++i) {
			//１つ１つの複製を登録
			Description desc = sel.getDescription(i);
			// When copying this panel's own selection, only descriptions still in the holder,
			// meaning free descriptions, are cloned on their own. Box descriptions travel with
			// their cloned boxes. A foreign selection, such as paste data, clones all of them.
			if (!bCopy || _holder.containsDescription(desc))
				ret.addDescription((Description) desc.clone());
		}

		//選択オブジェクト群繰り返し
		for (int i = 0; i < sel.getObjectCount(); ++i) {
			// Each box is cloned and its description is deselected, so a paste does not show stale
			// handles.
			BaseObject obj = sel.getObject(i);
			BaseObject obj2 = (BaseObject) obj.clone();
			//複製のアノテーションは非選択にする
			if (obj2.getDescription() != null)
				obj2.getDescription().setSelected(false);
			//複製を追加
			ret.addObject(obj2);
		}

		//コピーリンク
		if (sel.getLinkCount() > 0) {
			// Links are sorted by holder index before cloning, so the copies keep the holder's
			// relative order.
			List objList = ret.getObjectList();
			List linkList = sel.getLinkList();

			//holder内の順序でソート
			Collections.sort(linkList, new Comparator() {
				public int compare(Object o1, Object o2) {
					int n1 = _holder.indexOfLink((Link) o1);
					int n2 = _holder.indexOfLink((Link) o2);
					return n1 < n2 ? -1 : 1;
				}
			});

			//リンクのコピーを行う
			for (int i = 0; i < linkList.size(); ++i) {
				//個々のリンクの複製を作成する
				Link link = (Link) linkList.get(i);
				// Links whose ends are not both among the copied boxes are dropped. With bConnect,
				// each surviving copy is connected immediately.
				link = cloneLink(objList, link);
				//リンクが複製できた場合
				if (link != null) {
					ret.addLink(link);
					//再接続する場合は
					if (bConnect)
						link.connect();
				}
			}

			//コピーした状態でのリンクの順序調整を行う
			if (bConnect && ret.getLinkCount() > 0) {
				// Original and copied boxes are paired by position, and their connectors by
				// iteration order. Any copied connector with more than one link is reordered to
				// match the original's order.
				for (int i = 0; i < ret.getObjectCount(); ++i) {
					BaseObject obj1 = sel.getObject(i);
					BaseObject obj2 = ret.getObject(i);
					Iterator it1 = obj1.getConnectors();
					Iterator it2 = obj2.getConnectors();
					while (it1.hasNext() && it2.hasNext()) {
						Connector con1 = (Connector) it1.next();
						Connector con2 = (Connector) it2.next();
						//コネクタが複数リンクされている場合は
						if (con2.getLinkCount() > 1 && con2.getOwnerObject() != null)
							sortLinkForCopy(con2, con1, null);
					}
				}
			}
		}

		//戻せるものがなければnull
		return ret.size() == 0 ? null : ret;
	}

	/**
	 * ペーストするコネクタ(copyCon)をオリジナルのコネクタ(orgCon)の接続順序に合わせる。
	 * @param copyCon 並び替えるコネクタ
	 * @param orgCon 順序の元となるコネクタ
	 * @param nameMap リンク名の対応（元の名前と新しい名前のMap）
	 * @return 取得結果:なければnull
	 */
	private UndoableEdit sortLinkForCopy(Connector copyCon, Connector orgCon, TwowayMap nameMap) {
		// In fixed-helper mode, a list with one slot per accepted link is filled by putting each
		// copied link at its original's helper position, and unfilled slots stay null. Otherwise
		// the copied links follow the original connector's order, for example original [L3, L1]
		// gives copies [L3', L1'], and originals with no copy are skipped. nameMap maps original
		// names to new names.
		List sortList = new ArrayList();

		// ヘルパーが固定モードの場合
		if (orgCon.getHelper() != null && orgCon.getHelper().isFixedMode()) {
			// 接続可能数分の空のリストを作成
			for (int j = 0; j < orgCon.getAcceptLinkCount(); ++j) {
				sortList.add(null);
			}

			// ヘルパーの要素の順序に従ってリストに割り振る
			for (int j = 0; j < copyCon.getLinkCount(); ++j) {
				// getKey turns a copied link's new name back into the original name so the
				// original link can be found.
				Link link2 = copyCon.getLink(j);

				String name = link2.getName();
				if (nameMap != null)
					name = (String) nameMap.getKey(name);
				Link link1 = orgCon.getLink(name);

				int idx = orgCon.getHelperIndexOf(link1);
				sortList.set(idx, link2);
			}
		} else {

			//オリジナルデータの並び順リストを作成
			for (int j = 0; j < orgCon.getLinkCount(); ++j) {
				// getValue maps an original name to the name used in the copy.
				Link link1 = orgCon.getLink(j);
				String name = link1.getName();
				if (nameMap != null)
					name = (String) nameMap.getValue(name);
				Link link2 = copyCon.getLink(name);
				if (link2 != null)
					sortList.add(link2);
			}
		}

		//コピーコネクタを並び替えて、その編集を返す
		return copyCon.sortLink(sortList);
	}

	/**
	 * コピー可能か判定する
	 * @return コピー可能であればtrue
	 */
	public boolean canCopySelection() {
		//選択が無い、または削除可能でない場合はコピーできない
		if (_selection.size() == 0 || !_selection.canDelete())
			return false;

		//オブジェクトもリンクも選択されていない場合
		if (_selection.getObjectCount() <= 0 && _selection.getLinkCount() <= 0) {
			//holderに含まれるアノテーションがあるか確認
			for (int i = 0; i < _selection.getDescriptionCount(); ++i) {
				// A selection of descriptions only is copyable only if at least one of them is a
				// free description in the holder. Box descriptions alone cannot be copied.
				Description desc = _selection.getDescription(i);
				if (_holder.containsDescription(desc))
					return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * ペーストが可能かの判定（子ビューで実装する）。
	 * @param t 転送データ
	 * @return 処理可否判定の結果
	 */
	abstract public boolean canPasteSelection(Transferable t);

	/**
	 * 選択オブジェクトのサイズ算出
	 */
	protected Point getSelectionShiftDistance(Selection sel) {
		// The shift per paste is the size of the first box, or else of the first description. For
		// example, a 40x30 box pasted with count 2 moves by (80,60). With neither, the shift is
		// (0,0).
		Point p = new Point(0, 0);
		if (sel.getObjectCount() > 0) {
			BaseObject obj = sel.getObject(0);
			Rectangle r = obj.getBounds();
			p.x = r.width;
			p.y = r.height;
		} else if (sel.getDescriptionCount() > 0) {
			Description desc = sel.getDescription(0);
			Rectangle r = desc.getBounds();
			p.x = r.width;
			p.y = r.height;
		}
		return p;
	}

	/**
	 * ペースト
	 */
	public final void pasteSelection(SelectionTransferable t, int x, int y, int shiftCnt) {
		// Read-only panels ignore paste.
		if (!isEditable())
			return;

		int mx = 0, my = 0;
		Selection sel = t.getSelection();
		// A fresh copy is made each time without connecting links, so the same transfer data can
		// be pasted again.
		sel = copySelection(sel, false);

		//不明なオブジェクトが含まれていればエラー
		for (int i = 0; i < sel.getObjectCount(); ++i) {
			BaseObject obj = sel.getObject(i);
			// A single box with the unknown-object icon cancels the whole paste with an error
			// naming it, before any change is made.
			if (obj.getIcon() == IconConstants.UNKNOWN_OBJECT) {
				MessageDialog.showError(BuilderInfo.getInstance().getFormatString(2020, obj.getName()));
				return;
			}
		}

		//位置指定がなければシフト量を求める
		if (x == 0 && y == 0 && shiftCnt > 0) {
			// With no target given and a positive count, the paste is offset by count times the
			// shift distance. With no target and a count of 0, the positions stay unchanged.
			Point p = getSelectionShiftDistance(sel);
			x = p.x * shiftCnt;
			y = p.y * shiftCnt;
			//直接移動先が指定された場合は、オリジナルの左上座標を求める。
		} else if (x != 0 || y != 0) {
			// With an explicit target, the common top-left corner of the boxes, their descriptions
			// and the free descriptions is found. Everything is then translated so that corner
			// lands on (x,y). For example, a corner (100,80), target (300,200) and a box at
			// (120,90) put the box at (320,210).
			mx = Integer.MAX_VALUE;
			my = Integer.MAX_VALUE;

			//オブジェクトの最左上座標を求める
			for (int i = 0; i < sel.getObjectCount(); ++i) {
				BaseObject obj = sel.getObject(i);
				//ボックス（=Rectangle）を取得
				Rectangle r = obj.getBounds();
				//コピー前の位置を記憶
				if (r.x < mx)
					mx = r.x;
				if (r.y < my)
					my = r.y;

				//アノテーションあるときも（Rectangleを取得）
				if (obj.getDescription() != null) {
					r = obj.getDescription().getBounds();
					if (r.x < mx)
						mx = r.x;
					if (r.y < my)
						my = r.y;
				}
			}

			//最左上座標算出
			for (int i = 0; i < sel.getDescriptionCount(); ++i) {
				Description desc = sel.getDescription(i);
				Rectangle r = desc.getBounds();
				if (r.x < mx)
					mx = r.x;
				if (r.y < my)
					my = r.y;
			}
		}

		//コピーの初期位置の修正と移動先への調整
		if (x != 0 || y != 0 || mx != 0 || my != 0) {
			//コピー先のボックス
			for (int i = 0; i < sel.getObjectCount(); ++i) {
				// Boxes and their descriptions are placed from their bounds' top-left plus the
				// computed offset.
				BaseObject obj = sel.getObject(i);

				//前の位置
				Rectangle r = obj.getBounds();
				//新しい場所
				obj.setIconLocation(new Point(r.x + x - mx, r.y + y - my));

				//アノテーション
				if (obj.getDescription() != null) {
					r = obj.getDescription().getBounds();
					obj.getDescription().setLocation(r.x + x - mx, r.y + y - my);
				}
			}

			//コピー先のアノテーション
			for (int i = 0; i < sel.getDescriptionCount(); ++i) {
				Description desc = sel.getDescription(i);
				Rectangle r = desc.getBounds();
				desc.setLocation(r.x + x - mx, r.y + y - my);
			}
		}

		//複数選択時の位置をクリア
		clearMultiSelectPoint();

		// Selection changes are batched and undo is locked. If doPasteStart refuses, finally still
		// releases both.
		_selection.beginUpdate();

		undoLock(true);

		//holderに登録し、Undo記録する
		try {
			// The subclass may refuse the paste before anything is added.
			if (!doPasteStart(sel))
				return;
			//コピー元のリンクリストを取得
			List oldLinkList = t.getSelection().getLinkList();

			//選択要素を消去
			_selection.clear();

			//コピー先をコンポジットに一つ一つ登録
			CompoundEdit undo = new CompoundEdit();
			// Each box is snapped when box snapping is on, renamed from its display name when its
			// name is taken, put on the current layer, added, recorded and selected.
			for (int i = 0; i < sel.getObjectCount(); ++i) {
				//ドロップ対象要素
				BaseObject obj = sel.getObject(i);

				//グリッドに位置をあわせる設定の場合
				if (_bAdjustObject) {
					obj.setIconLocation(getAdjustPoint(obj.getIconLocation()));
					if (obj.getDescription() != null) {
						obj.getDescription().setLocation(getAdjustPoint(obj.getDescription().getLocation()));
					}
				}
				//名前が重複する場合は新しい名前にする
				if (_holder.existsObject(obj.getName()))
					obj.setName(_holder.getObjectNameDefault(obj.getDisplayName()));

				setupObject(obj);

				//新しいオブジェクトとして登録する
				_holder.addObject(obj);
				//コマンド履歴作成
				undo.addEdit(new DropObjectCommand(_holder, obj));
				_selection.addObject(obj);
			}
			//リンクの複写
			TwowayMap linkNameMap = new TwowayMap();
			// Each link is renamed when its name is taken. linkNameMap stores original name to
			// final name, or the name to itself, so the later reordering can find the source
			// links.
			for (int i = 0; i < sel.getLinkCount(); ++i) {
				//リンクの取得と処理
				Link link = sel.getLink(i);
				//リンク名が重複する場合
				if (_holder.existsLink(link.getName())) {
					//古い名前を退避し、新しい名前を設定
					String name = link.getName();
					String newName = _holder.getLinkNameDefault();
					link.setName(newName);
					linkNameMap.put(name, newName);
				} else {
					//同じ名前を登録しておく
					linkNameMap.put(link.getName(), link.getName());
				}
				//リンク接続の前準備
				Connector c1 = link.getStartConnector();
				Connector c2 = link.getEndConnector();
				// Preparation edits go into the same compound edit ahead of each link's creation
				// command.
				UndoableEdit prepareLink = c1.prepareLink(c2);
				if (prepareLink != null)
					undo.addEdit(prepareLink);
				//レイヤ設定
				setupLink(link);

				// The link is validated after its layer is set and before the holder receives it.
				link.validate();

				//リストに登録
				_holder.addLink(link);
				undo.addEdit(new LinkCommand(_holder, link));
				_selection.addLink(link);
			}
			//アノテーションの登録
			for (int i = 0; i < sel.getDescriptionCount(); ++i) {
				Description desc = sel.getDescription(i);

				//グリッドに位置をあわせる
				if (_bAdjustDesc) {
					desc.setLocation(getAdjustPoint(desc.getLocation()));
				}
				setupDescription(desc);
				_holder.addDescription(desc);
				undo.addEdit(new NewDescriptionCommand(_holder, desc));
				_selection.addDescription(desc);
			}

			//オブジェクトに対するリンク順序の調整。
			ArrayList sortList = new ArrayList();
			// Collects, once each, every connector on a pasted box that ends up with more than one
			// link. These need their link order matched to the source.
			for (int i = 0; i < _selection.getLinkCount(); ++i) {
				Link link = _selection.getLink(i);
				Connector sCon = link.getStartConnector();
				Connector eCon = link.getEndConnector();
				BaseObject sObj = sCon.getOwnerObject();
				BaseObject eObj = eCon.getOwnerObject();

				if (sObj != null && _selection.contains(sObj) && sCon.getLinkCount() > 1 && !sortList.contains(sCon))
					sortList.add(sCon);
				if (eObj != null && _selection.contains(eObj) && eCon.getLinkCount() > 1 && !sortList.contains(eCon))
					sortList.add(eCon);
			}

			//並び替えのループ処理
			for (int i = 0; i < sortList.size(); ++i) {
				Connector copyCon = (Connector) sortList.get(i);
				// The first link's original name finds the source link in the transfer data. Its
				// matching end (the end connector for an input, the start for an output) supplies
				// the order to copy.
				String orgName = (String) linkNameMap.getKey(copyCon.getLink(0).getName());
				if (orgName != null) {
					Link orgLink = null;
					for (int l = 0; l < oldLinkList.size(); ++l) {
						Link oldLink = (Link) oldLinkList.get(l);
						if (oldLink.getName().equals(orgName)) {
							orgLink = oldLink;
							break;
						}
					}
					if (orgLink != null) {
						Connector orgCon = copyCon.isInputConnector() ? orgLink.getEndConnector() : orgLink.getStartConnector();
						UndoableEdit ue = sortLinkForCopy(copyCon, orgCon, linkNameMap);
						if (ue != null)
							undo.addEdit(ue);
					}
				}
			}

			// The whole paste becomes one undo step. The subclass hook runs before the lock is
			// released.
			undo.end();
			fireUndoableEditHappened(undo);

			doPasteEnd(sel);

		} finally {
			undoLock(false);
			_selection.endUpdate();
		}

		// Resizing runs after the lock and update are released, since pasted items may extend the
		// canvas.
		checkValidity();

	}

	/**
	 * ペースト開始前の処理
	 * @return falseならペーストを中止する
	 */
	protected boolean doPasteStart(Selection sel) {
		// Subclass hook. Returning false cancels the paste.
		return true;
	}
	/**
	 * ペースト終了後の処理
	 * @param sel
	 */
	protected void doPasteEnd(Selection sel) {
	}

	/**
	 * 登録しているもの全部を選択する
	 */
	public void selectAll() {
		// Only items on the current layer are selected. Box descriptions are included even when
		// hidden.
		_selection.beginUpdate();
		try {
			_selection.clear();
			//ボックスとそのアノテーション
			Iterator it = _holder.objects();
			while (it.hasNext()) {
				BaseObject obj = (BaseObject) it.next();
				//処理レイヤ以外に来てる場合は何もしない
				if (_layer != null && !_layer.equals(obj.getLayer()))
					continue;
				_selection.addObject(obj);
				//アノテーションも登録
				if (obj.getDescription() != null)
					_selection.addDescription(obj.getDescription());
			}

			//接続線
			it = _holder.links();
			// Links hidden by a relink drag are left out.
			while (it.hasNext()) {
				Link link = (Link) it.next();
				//表示中で処理レイヤのもののみ
				if (link.isVisible() && (_layer == null || _layer.equals(link.getLayer())))
					_selection.addLink(link);
			}

			//アノテーション
			it = _holder.descriptions();
			while (it.hasNext()) {
				Description desc = (Description) it.next();
				//処理レイヤ以外に来てる場合は何もしない
				if (_layer != null && !_layer.equals(desc.getLayer()))
					continue;
				_selection.addDescription(desc);
			}
		} finally {
			_selection.endUpdate();
		}
	}

	/**
	 * 何もしない
	 * @param e
	 */
	public void created(BaseHolderEvent e) {
	}

	/**
	 * 何もしない
	 * @param e
	 */
	public void destroyed(BaseHolderEvent e) {
	}

	/**
	 * 追加されたオブジェクトにリスナを登録
	 * @param e
	 */
	public void objectAdded(BaseObjectEvent e) {
		// New boxes get the change listener so later edits to them repaint the panel.
		BaseObject obj = e.getBaseObject();
		//変更の通知を受け取るようにする
		obj.addChangeListener(this);
		repaint();
	}
	public void objectRemoved(BaseObjectEvent e) {
		// Removing any box clears the whole selection, so no removed item stays selected.
		BaseObject obj = e.getBaseObject();
		//リスナ解除
		obj.removeChangeListener(this);
		//選択状態を解除する
		getSelection().clear();

		repaint();
	}

	public void linkAdded(LinkEvent e) {
		// The same listener handling applies to links.
		Link link = e.getLink();
		//変更の通知を受け取るようにする
		link.addChangeListener(this);
		repaint();
	}
	public void linkRemoved(LinkEvent e) {
		Link link = e.getLink();
		//リスナ解除
		link.removeChangeListener(this);
		//選択状態を解除する
		getSelection().clear();
		repaint();
	}

	public void loading(BaseHolderEvent e) {
	}
	public void loaded(BaseHolderEvent e) {
	}
	public void cloned(BaseHolderCloneEvent e) {
	}

	/**
	 * 並び替え
	 */
	protected class SortOrderAction extends AbstractAction {

		/**
		 * Opens a dialog to reorder one connector's links and applies the result as an undoable
		 * sort.
		 */
		private Connector _con;

		public SortOrderAction(Connector con, String title) {
			_con = con;
			putValue(NAME, title);
		}

		public void actionPerformed(ActionEvent e) {

			// The menu title is reused as the dialog title.
			String title = (String) getValue(NAME);
			//取得したコネクタの情報を元にダイアログ
			LinkOrderDialog dlg = new LinkOrderDialog(GridPanel.this, _con, title);
			try {
				//表示位置の取得
				BaseObject obj = _con.getOwnerObject();
				// The dialog opens to the right of the box icon. For an output connector it is
				// moved up so its bottom lines up with the icon's bottom.
				Point p = obj.getIconLocation();
				p.x += obj.getIcon().getIconWidth();

				//出力コネクタの場合
				if (_con.isOutputConnector()) {
					p.y += obj.getIcon().getIconHeight() - dlg.getHeight();
				}
				
				// 画面座標に変換する
				SwingUtilities.convertPointToScreen(p, GridPanel.this);
				// y座標が負の場合は、ダイアログが表示できないので補正
				if (p.y < 0) {
					// A negative screen y would push the dialog off screen, so it is held at the
					// top edge.
					p.y = 0;
				}
				//画面位置をセットして、ダイアログを表示
				dlg.setLocation(p);
				dlg.setVisible(true);
				// Only OK applies the new order. Cancel leaves the connector unchanged.
				if (dlg.isOK()) {
					sortConnector(_con, dlg.getLinkOrderList());
				}
			} finally {
				dlg.dispose();
				//リンクの番号表示を更新
				if (B_SELECTION_NUMBER) {
					// Link numbers are refreshed after the dialog closes. When numbering is off,
					// this connector's line labels are cleared instead.
					_numberer.update();
				} else {
					for (int i = 0, n = _con.getLinkCount(); i < n; ++i) {
						_con.getLink(i).getLinkLine().setLabel(null);
					}
				}
				repaint();
			}
		}
	}

	/**
	 * ソート順序の変更
	 * @param con　対象
	 * @param list 順序
	 */
	private void sortConnector(Connector con, List list) {

		// Output connectors also reorder the holder's link list. The old order is kept so both
		// changes undo together.
		UndoableEdit undo = con.sortLink(list);
		//出力コネクタの場合は、holder内のリンク順序も変更する
		if (con.isOutputConnector()) {
			//リンク順序の履歴
			List oldList = _holder.changeLinkOrder(list);
			CompoundEdit ce = new CompoundEdit();
			ce.addEdit(undo);
			//コマンド追加
			ce.addEdit(new ChangeLinkOrderCommand(_holder, oldList, list));
			ce.end();
			undo = ce;
		}

		//Command発行
		fireUndoableEditHappened(undo);
	}

	/**
	 * ヘルプ処理
	 * 選択されたオブジェクトのヘルプを表示する
	 */
	private class ShowHelpAction extends AbstractAction {
		/**
		 * Help needs exactly one selected box.
		 */
		public void actionPerformed(ActionEvent e) {
			//オブジェクトが1つ選択されていなければ何もしない
			if (_selection.getObjectCount() != 1)
				return;
			//選択オブジェクトのヘルプを表示
			BaseObject obj = _selection.getObject(0);
			new ShowReferenceAction(obj.getMetaData().getHelpFile()).actionPerformed(e);
		}
	}

	/**
	 * ファイルのドロップ時に表示するポップアップメニューの作成
	 */
	private JPopupMenu createFileDropMenu(List list, FileInfo file, Point p, boolean bCtrlDown) {
		// One menu entry per box type that can be created from the dropped file. All entries share
		// the same view-coordinate drop point.
		JPopupMenu menu = new JPopupMenu();
		//作成可能なボックスごとにメニューを登録
		for (int i = 0; i < list.size(); ++i) {
			BaseObjectMetaData meta = (BaseObjectMetaData) list.get(i);
			menu.add(new CreateByFileAction(meta, file, p, bCtrlDown));
		}
		return menu;
	}
	/**
	 * ファイルからボックスを作成するアクション
	 */
	private class CreateByFileAction extends AbstractAction {

		private BaseObjectMetaData _meta;
		private FileInfo _file;
		private Point _point;
		private boolean _bCtrlDown;

		public CreateByFileAction(BaseObjectMetaData meta, FileInfo file, Point p, boolean bCtrlDown) {
			_meta = meta;
			_file = file;
			_point = p;
			_bCtrlDown = bCtrlDown;
			putValue(NAME, meta.getDisplayName());
			putValue(SMALL_ICON, meta.getIcon());
		}

		//選択時の処理
		public void actionPerformed(ActionEvent e) {
			// The new box takes the file through its DnDHandler, using the directory or file
			// flavor as appropriate. dropObject then places, names and records it.
			BaseObject obj = _meta.newInstance();
			DnDHandler dh = obj.getDnDHandler();
			//ドロップアクション可能であれば
			if (dh != null) {
				//flavorに応じて、ファイルデータをオブジェクトに流し込む
				DataFlavor flavor = _file.isDirectory() ? FileTransferable.SINGLE_DIR_FLAVOR : FileTransferable.SINGLE_FILE_FLAVOR;
				dh.drop(_holder, obj, flavor, _file);
			}
			dropObject(obj, _point, _bCtrlDown);
		}
	}

	/**
	 * コネクションのドロップ時に表示するポップアップメニューの作成
	 * 必要なライセンスがない種類は表示しない
	 */
	private JPopupMenu createConnectionDropMenu(List list, ConnectionWrapper con, Point p, boolean bCtrlDown) {
		JPopupMenu menu = new JPopupMenu();
		for (int i = 0; i < list.size(); ++i) {
			BaseObjectMetaData meta = (BaseObjectMetaData) list.get(i);

			// Box types that need a license appear only when the application holds it. Types
			// without a requirement always appear.
			String license = meta.getRequiredLicense();
			if (!StringUtil.isEmpty(license)) {
				if (Application.getInstance().hasLicense(license)) {
					menu.add(new CreateByConnectionAction(meta, con, p, bCtrlDown));
				}
			}
			else {
				menu.add(new CreateByConnectionAction(meta, con, p, bCtrlDown));
			}
		}
		return menu;
	}

	/**
	 * コネクションからボックスを作成するアクション
	 */
	private class CreateByConnectionAction extends AbstractAction {
		private BaseObjectMetaData _meta;
		private ConnectionWrapper _con;
		private Point _point;
		private boolean _bCtrlDown;

		public CreateByConnectionAction(BaseObjectMetaData meta, ConnectionWrapper con, Point p, boolean bCtrlDown) {
			_meta = meta;
			_con = con;
			_point = p;
			_bCtrlDown = bCtrlDown;
			putValue(NAME, meta.getDisplayName());
			putValue(SMALL_ICON, meta.getIcon());
		}
		//選択時の処理
		public void actionPerformed(ActionEvent e) {
			BaseObject bo = _meta.newInstance();
			DnDHandler dh = bo.getDnDHandler();
			//動作実行可能か？
			if (dh != null) {
				//コネクション情報をオブジェクトに流し込む
				DataFlavor flavor = ConnectionTransferable.CONNECTION_FLAVOR;
				dh.drop(_holder, bo, flavor, _con);
			}
			//オブジェクト配置
			dropObject(bo, _point, _bCtrlDown);

			// After placement, the context of this panel's holder becomes the application's
			// current context.
			Application.getInstance().setCurrentContext(_holder.getContext());
		}
	}

	/**
	 * 画面イメージ数の取得を行う
	 */
	public int getImageCount() {
		// This panel produces exactly one image, index 0.
		return 1;
	}

	/**
	 * 等倍の画面イメージを作成する。
	 */
	public BufferedImage createImage(Rectangle minRect, int idx) {
		// Any index other than 0 returns null. The selection is cleared so no highlights appear in
		// the image, and it is not restored afterwards.
		if (idx != 0)
			return null;

		//キャンバス大きさの保持
		Dimension size = getSize();
		Dimension preferredSize = getPreferredSize();

		//セレクションのクリア
		_selection.clear();

		// The image is drawn at zoom 1. The original zoom, preferred size and size are saved and
		// put back after painting.
		double scale = getScale();
		setScale(1);

		//大きさの計算を行う
		Dimension d = preferredLayoutSize();
		Rectangle r = new Rectangle(0, 0, d.width, d.height);

		//要求された最小範囲を含める
		if (minRect != null) {
			// The image covers the content and any requested minimum area. For example, content
			// 300x200 with a minimum (0,0,400,100) gives 400x200.
			r.add(minRect);
		}
		//イメージ大きさの変更
		setPreferredSize(new Dimension(r.width, r.height));
		setSize(r.width, r.height);

		// Painting the whole component into the image draws the background, grid, boxes, links and
		// descriptions in the usual order.
		BufferedImage image = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.createGraphics();

		//イメージへの描画
		paint(g);

		// setScale also runs checkValidity, so listeners may receive resize notices while the
		// sizes are being restored.
		setScale(scale);
		setPreferredSize(preferredSize);
		setSize(size);
		return image;
	}

	/**
	 * 背景色を白くImageに書く処理
	 */
	public BufferedImage createImageWithBackgroundColor(Rectangle minRect, int idx) {
		// A white, opaque background makes the painted image white behind the diagram. Afterwards
		// the color is restored and opacity is set to false.
		Color color = getBackground();
		setBackground(Color.WHITE);
		setOpaque(true);

		BufferedImage image = createImage(minRect, idx);

		setBackground(color);
		setOpaque(false);

		return image;
	}

	/**
	 * スクロールのための領域調節
	 */
	public void scrollRectToVisible(BaseObject obj) {
		//上下左右に余白を作る
		Rectangle r = obj.getIconBounds();
		// Pads the icon by its own size on every side before scrolling. For example, bounds
		// (100,100,32,32) become (68,68,96,96), so the box comes into view with space around it.
		int h = r.height, w = r.width;
		r.x -= w;
		r.width += w * 2;
		r.y -= h;
		r.height += h * 2;
		scrollRectToVisible(r);
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 * お気に入りコンポーネントのアクション
	 * 指定位置に部品を1つ配置する。
	 */
	private class DropObjectAction extends AbstractAction {
		/**
		 * Places one favorite box type at the point given when the menu was built, without the
		 * Ctrl flag.
		 */
		private BaseObjectMetaData _meta;
		private Point _point;
		
		public DropObjectAction(BaseObjectMetaData meta,Point p) {
			_meta = meta;
			_point = p;
			putValue(NAME,_meta.getDisplayName());
			putValue(SMALL_ICON,_meta.getIcon());
		}

		public void actionPerformed(ActionEvent e) {
			BaseObject obj = _meta.newInstance();
			dropObject(obj,_point,false);
		}
	}
	
	/**
	 * お気に入りのメニュー作成
	 * @param tab
	 * @param p
	 * @return メニュー
	 */
	protected JMenu createFavoriteMenu(PartsTab tab,Point p){
		//トップ用のメニュー作成
		JMenu menu = new JMenu(UI.LABEL_FAVORITES);
		// A read-only panel shows the favorites menu disabled and with no entries.
		if(isEditable()) {
			//個々の部品に対して、メニューを作成
			for(int i=0;i<tab.size();++i) {
				menu.add(new DropObjectAction(tab.getMetaData(i),p));
			}
		}
		else {
			menu.setEnabled(false);
		}
		return menu;
	}
	
}
