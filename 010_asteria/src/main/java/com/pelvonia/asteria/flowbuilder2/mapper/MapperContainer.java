/*
 * Combines an input mapping table on the left, a tabbed pane of layers in the middle and an output
 * mapping table on the right into one editor. Only the selected tab holds the single scrollable
 * MapperPanel. Mouse drags that start on a table become link previews, and on release they become
 * Link objects added to the shared Mappings inside one CompoundEdit handed to the panel's undo
 * listeners. Table scrolling, row changes and panel resizing recompute connector link points so
 * lines stay on their rows. Layers are tabs kept in the same order as the Mappings layer list,
 * with unconditioned layers before conditioned ones; they can be added, cloned, renamed, removed,
 * reordered by dragging and sent the selection. The matching mode and the two profile flags are
 * static, so every instance shares them.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.FrameInfo;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.command.LayerCommand;
import com.pelvonia.asteria.flowbuilder2.command.LinkCommand;
import com.pelvonia.asteria.flowbuilder2.core.CoreUtil;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dnd.SelectionTransferable;
import com.pelvonia.asteria.flowbuilder2.execute.MappingSimulateContext;
import com.pelvonia.asteria.flowbuilder2.execute.MappingSimulateResultPane;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappingContext;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionContext;
import com.pelvonia.asteria.flowbuilder2.function.FunctionConnector;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.pelvonia.swing.table.ExpandItemIterator;
import com.jidesoft.plaf.basic.BasicJideTabbedPaneUI;
import com.jidesoft.plaf.office2003.Office2003JideTabbedPaneUI;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.plaf.UIResource;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * MapperパネルとMapperテーブルを結合したコンテナ．
 */
public class MapperContainer
	extends JComponent
	implements MouseListener, MouseMotionListener,
				TableModelListener, ChangeListener, FrameContent,
				JideTabbedPane.ColorProvider {

	/**
	 * マッチング方法：シーケンシャル(画面に記述された順に線を引く)．
	 */
	public final static int SELECTION_LINK_SEQUENCE = 1;
	/**
	 * マッチング方法：スペース設定(ドラッグ元の行間隔に合わせて線を引く)．
	 */
	public final static int SELECTION_LINK_SPACE = 2;
	/**
	 * マッチング方法：アイテム名一致．
	 */
	public final static int SELECTION_LINK_NAME = 3;
	/**
	 * マッチング方法：選択されたもののみ．
	 */
	public final static int SELECTION_LINK_SELECTED = 4;
	
	// 条件付きレイヤのタブの背景色．
	private final static Color CONDITION_COLOR = MapperCellRenderer.OTHER_LAYER_BACK;
	
	private final static EmptyBorder TABLE_BORDER = new EmptyBorder(1, 1, 24, 2);
	
	/**
	 * Drag states for a gesture that starts on a table. mouseDragged picks one on the first drag
	 * event, later events reuse it, and mouseReleased resets it to DRAG_NONE. DRAG_NO_ITEM makes
	 * the rest of the gesture do nothing, because no switch case handles it.
	 */
	private final static int DRAG_NONE          = 1;
	private final static int DRAG_LINK          = 2;
	private final static int DRAG_RELINKS       = 3;
	private final static int DRAG_NO_ITEM       = 4;

	/**
	 * Static, so a mode chosen in one container applies to every container, whether it was chosen
	 * from the menu or by a Ctrl release during a drag.
	 */
	private static int LINK_MODE = SELECTION_LINK_SEQUENCE;
	
	/**
	 * These are profile defaults that setupProfile overwrites. New containers read
	 * B_SELECTION_BOLD in their constructor. Containers already built change only through
	 * applyProfile or the menu toggle.
	 */
	private static boolean B_SELECTION_BOLD = true;
	private static boolean B_DELETE_WITH_RESTORE_LINK = true;

	private final static Color LAYER_DRAG_COLOR = new Color(0, 100, 255);
	private final static int LAYER_DRAG_LINEWIDTH = 3;
	private final static String LAYER_DRAG_NAME = "MAPPER_LAYER";
	/**
	 * The transferable for tab drags carries the tab pane itself under this JVM-local object
	 * flavor. Support is tested only by the human-presentable name, so any flavor named
	 * LAYER_DRAG_NAME is accepted.
	 */
	private final static DataFlavor FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref", LAYER_DRAG_NAME);
	
	private Mappings _mappings;

	// leftがinputtableでrightがoutputtable．
	private MapperPanel _panel;
	private JScrollPane _panelScrollPane;
	private MapperTable _inputTable;
	private MapperTable _outputTable;
	
	/**
	 * Holds one candidate link between two table items and the drag line that previews it. If the
	 * first item's connector is not an output connector, the constructor swaps the pair. dropLink
	 * then passes item1's connector first to Link, the same order the other link-building code
	 * here uses.
	 */
	private static class TableLinkInfo {
		public MappingItemWrapper item1;
		public MappingItemWrapper item2;
		public LinkLine line;
		
		public TableLinkInfo(MappingItemWrapper item1,
				MappingItemWrapper item2, LinkLine line) {
			this.line = line;
			
			if(item1.getConnector().isOutputConnector()) {
				this.item1 = item1;
				this.item2 = item2;
			} else {
				this.item1 = item2;
				this.item2 = item1;
			}
		}
	}

	// 現在の設定をuser-profileに保存する．
	public static void collectProfile(UserProfile profile) {
		// The mode is stored as its short string, which strToSelectionLinkMode turns back into the
		// constant.
		profile.set("Mapper.matchingMethod", selectionLinkModeToStr(LINK_MODE));
		profile.set("Mapper.selectionBold", B_SELECTION_BOLD);
		profile.set("Mapper.deleteWithRestoreLink", B_DELETE_WITH_RESTORE_LINK);
	}
	
	// user-profileから設定を読み込む．
	public static void setupProfile(UserProfile profile) {
		// A missing or unknown matching string becomes SELECTION_LINK_SELECTED, a missing
		// selectionBold becomes true, and a missing deleteWithRestoreLink keeps the current static
		// value. Only statics change, so existing containers keep their bolder until applyProfile
		// runs.
		LINK_MODE = strToSelectionLinkMode(profile.getString("Mapper.matchingMethod"));
		B_SELECTION_BOLD = profile.getBoolean("Mapper.selectionBold", true);
		B_DELETE_WITH_RESTORE_LINK = profile.getBoolean("Mapper.deleteWithRestoreLink", B_DELETE_WITH_RESTORE_LINK);
	}

	// ここでわかるように，setupProfileはMapperContainers全てに適用されるが，applyProfileはそのオブジェクトだけに適用される．
	public void applyProfile(UserProfile profile) {
		// Unlike setupProfile, this uses the one-argument getBoolean, so no default is supplied
		// here. It toggles this container's SelectionBolder and passes the profile on to its
		// panel.
		setSelectionBold(profile.getBoolean("Mapper.selectionBold"));
		getPanel().applyProfile(profile);
	}
	
	public static boolean isDeleteWithRestoreLink() {
		return B_DELETE_WITH_RESTORE_LINK;
	}
	
	public static String selectionLinkModeToStr(int mode) {
		if(mode == SELECTION_LINK_SEQUENCE) {
			return "BySeq";
		} else if(mode == SELECTION_LINK_SPACE) {
			return "BySpace";
		} else if(mode == SELECTION_LINK_NAME) {
			return "ByName";
		} else if(mode == SELECTION_LINK_SELECTED) {
			return "BySelect";
		} else {
			throw new IllegalStateException();
		}
	}

	public static String selectionLinkModeToCaption(int mode) {
		if(mode == SELECTION_LINK_SEQUENCE) {
			return UI.MAPPER_MATCHING_SEQUENCE;
		} else if(mode == SELECTION_LINK_SPACE) {
			return UI.MAPPER_MATCHING_SPACE;
		} else if(mode == SELECTION_LINK_NAME) {
			return UI.MAPPER_MATCHING_NAME;
		} else if(mode == SELECTION_LINK_SELECTED) {
			return UI.MAPPER_MATCHING_SELECTED;
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Inverse of selectionLinkModeToStr for the four known strings. Null or any other text yields
	 * SELECTION_LINK_SELECTED rather than an exception.
	 */
	public static int strToSelectionLinkMode(String str) {
		if("BySeq".equals(str)) {
			return SELECTION_LINK_SEQUENCE;
		} else if("BySpace".equals(str)) {
			return SELECTION_LINK_SPACE;
		} else if("ByName".equals(str)) {
			return SELECTION_LINK_NAME;
		} else if("BySelect".equals(str)) {
			return SELECTION_LINK_SELECTED;
		} else {
			return SELECTION_LINK_SELECTED;
		}
	}

	/**
	 * Cycles SEQUENCE, SPACE, NAME, SELECTED and back to SEQUENCE by incrementing, which relies on
	 * the constants being 1 to 4 in that order. Any other value is simply incremented.
	 */
	private static int nextSelectionLinkMode(int mode) {
		if(mode == SELECTION_LINK_SELECTED) {
			return SELECTION_LINK_SEQUENCE;
		} else {
			++mode;
		}
		return mode;
	}

	public static int getSelectionLinkMode() {
		return LINK_MODE;
	}

	public static void setSelectionLinkMode(int mode) {
		LINK_MODE = mode;
	}
	
	/**
	 * Each tab stands for one layer. Only the selected tab holds _panelScrollPane; the others hold
	 * empty JPanel placeholders that doLayerChanged swaps in and out.
	 */
	private DnDTabbedPane _tab = new DnDTabbedPane();

	// selectionbolder．
	private SelectionBolder _bolder = null;

	// ドラッグ状態．
	private int _dragStatus = DRAG_NONE;
	// ドラッグ中のコネクタ(input側，output側どちらも可)．
	private Connector _dragConnector = null;
	// ドラッグ中の関係線（繋ぎなおしの場合）．
	private Link[] _dragRelinks = null;
	// 反対側のテーブルへのドラッグ位置（テーブル座標）．
	private Point _selectionDragPoint = null;
	// レイヤ削除中フラグ
	private boolean _bLayerRemoving = false;
	/**
	 * The insertion marker for tab drag-and-drop, in _tab coordinates. CDropTargetListener sets
	 * it, DnDTabbedPane.paintChildren fills it while _dragTabIndex is not negative, and drag exit
	 * or drag end zeroes it.
	 */
	private Rectangle2D _lineRect = new Rectangle2D.Double();
	private DropTarget _dropTarget;

	/**
	 * Builds the layout, collects the layers, wires all listeners and gives existing connectors
	 * their link points. The panel, the tables and the mappings are created before any listener or
	 * preparation step uses them.
	 */
	public MapperContainer(Mappings mappings) {
		this.setLayout(new BorderLayout());

		_tab.setBoldActiveTab(true);
		_tab.setTabEditingAllowed(true);
		_tab.setTabLayoutPolicy(JideTabbedPane.SCROLL_TAB_LAYOUT);
		_tab.setTabColorProvider(this);
		_tab.setTabShape(10);
		_tab.setUI(new MyTabbedPaneUI());

		this.setDoubleBuffered(true);
		
		_mappings = mappings;

		_panelScrollPane = new JScrollPane();
		_panel = new MapperPanel(mappings);
		_panelScrollPane.setViewportView(_panel);

		// The inner split holds the input table and the layer tabs. The outer split sp2 holds that
		// pair and the output table, and setInputWidth and setOutputWidth rely on this nesting
		// when they reach the splits through getComponent(0).
		JSplitPane sp = new JSplitPane();
		sp.setDividerSize(3);
		_inputTable = new MapperTable(mappings.getInputModel());
		JScrollPane scroll1 = new JScrollPane(_inputTable);
		// Right-to-left orientation on the input scroll pane puts its vertical scroll bar on the
		// left side, away from the panel.
		scroll1.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		sp.setLeftComponent(scroll1);
		sp.setRightComponent(_tab);

		JSplitPane sp2 = new JSplitPane();
		sp2.setDividerSize(3);
		sp2.setLeftComponent(sp);
		_outputTable = new MapperTable(mappings.getOutputModel());
		{
			// 出力テーブルにのみ選択項目のシミュレートメニューを付ける．
			JPopupMenu outputmenu = new JPopupMenu();
			outputmenu.add(new MapperSimulateAction(true));
			_outputTable.setComponentPopupMenu(outputmenu);
		}
		JScrollPane scroll2 = new JScrollPane(_outputTable);
		sp2.setRightComponent(scroll2);

		this.add(sp2);

		// リサイズ時はパネル側の横幅が増える．
		sp.setResizeWeight(0);
		// Weight 0 on the inner split and 1 on the outer split send any extra width to the tab
		// pane, so both tables keep their width when the frame grows.
		sp2.setResizeWeight(1);
		
		scroll1.setBorder(TABLE_BORDER);
		scroll2.setBorder(TABLE_BORDER);

		// 現在存在する全てのレイヤーをリストアップする．
		List layerList = new ArrayList();

		// その1
		Iterator it = mappings.layers();
		// Names come from the declared layers first, then from the layers named by objects, links
		// and descriptions. A null layer counts as DEFAULT_LAYER, and any name not yet declared is
		// added to the mappings, so every tab has a matching Layer.
		while(it.hasNext()) {
			Layer l = (Layer)it.next();
			layerList.add(l.getName());
		}
		
		// その2
		it = mappings.objects();
		while(it.hasNext()) {
			BaseObject obj = (BaseObject)it.next();
			String s = obj.getLayer();
			if(s == null) {
				s = Mappings.DEFAULT_LAYER;
			}
			if(layerList.indexOf(s) == -1) {
				layerList.add(s);
				mappings.addLayer(new Layer(s));
			}
		}

		// その3
		it = mappings.links();
		while(it.hasNext()) {
			Link link = (Link)it.next();
			String s = link.getLayer();
			if(s == null) {
				s = Mappings.DEFAULT_LAYER;
			}
			if(layerList.indexOf(s) == -1) {
				layerList.add(s);
				mappings.addLayer(new Layer(s));
			}
		}

		// その4
		it = mappings.descriptions();
		while(it.hasNext()) {
			Description desc = (Description)it.next();
			String s = desc.getLayer();
			if(s == null) {
				s = Mappings.DEFAULT_LAYER;
			}
			if(layerList.indexOf(s) == -1) {
				layerList.add(s);
				mappings.addLayer(new Layer(s));
			}
		}

		// その5（レイヤーが一つもない場合）
		if(layerList.size() == 0) {
			// When nothing is declared or referenced, one default layer is created so the tab pane
			// is never empty. getTargetTabIndex and getTabAreaBound read the last tab's bounds and
			// depend on this.
			layerList.add(Mappings.DEFAULT_LAYER);
			mappings.addLayer(new Layer(Mappings.DEFAULT_LAYER));
		}

		// The first collected name hosts the real panel. Because declared layers are listed first,
		// this is the first declared layer whenever one exists.
		String defaultLayer = (String)layerList.get(0);

		for(int i=0; i<layerList.size(); ++i) {
			String s = (String)layerList.get(i);
			Component c = null;
			if(s.equals(defaultLayer)) {
				c = _panelScrollPane;
			} else {
				c = new JPanel();
			}
			_tab.add(s, c);
			Layer l = mappings.getLayer(s);
			_tab.setToolTipTextAt(i, l.getTooltip());
		}
		
		// The first tab is made current here, before LayerChangeListener is registered below, so
		// this initial selection does not run doLayerChanged.
		_tab.setSelectedComponent(_panelScrollPane);
		_panel.setLayer(defaultLayer);

		_panel.addPropertyChangeListener(_inputTable);
		_panel.addPropertyChangeListener(_outputTable);
		
		// リサイズの処理．
		PanelResizeListener prl = new PanelResizeListener();
		_panel.addComponentListener(prl);
		sp.addPropertyChangeListener(prl);
		sp2.addPropertyChangeListener(prl);

		_inputTable.addMouseListener(this);
		_inputTable.addMouseMotionListener(this);
		_outputTable.addMouseListener(this);
		_outputTable.addMouseMotionListener(this);

		// キー入力．
		// テーブルにキー入力をディスパッチしてもらう．
		KeyAdapter kl = new KeyAdapter() {
			// A Ctrl release during a cross-table preview cycles the matching mode. The key only
			// arrives if one of the tables has focus.
			public void keyReleased(KeyEvent e) {
				changeSelectionLinkMode(e);
			}
		};
		_inputTable.addKeyListener(kl);
		_outputTable.addKeyListener(kl);

		_outputTable.getModel().addTableModelListener(this);
		_inputTable.getModel().addTableModelListener(this);

		// レイヤを切り替えた時のリスナ設定．
		_tab.addChangeListener(new LayerChangeListener());
		
		// Panel scroll bar model changes go to stateChanged, and table scroll bar adjustments go
		// to TableScrollListener. Both recompute link points, because the points are in panel
		// coordinates and move when either side scrolls.
		_panelScrollPane.getVerticalScrollBar().getModel().addChangeListener(this);
		_panelScrollPane.getHorizontalScrollBar().getModel().addChangeListener(this);
		scroll1.getVerticalScrollBar().addAdjustmentListener(new TableScrollListener(_inputTable));
		scroll2.getVerticalScrollBar().addAdjustmentListener(new TableScrollListener(_outputTable));

		// Gives each item that already has a connector a link point from its current row, so links
		// loaded with the mappings draw at their rows.
		prepareTable(_inputTable);
		prepareTable(_outputTable);
		
		// SelectionBolder動作の設定．
		setSelectionBold(B_SELECTION_BOLD);

		//////////////////////////////////////////////////////
		// DnD
		//////////////////////////////////////////////////////

		DragSourceListener dsl = new DragSourceListener() {
			// The drag-source side of tab reordering. Cursor feedback follows the same slot rules
			// as CDropTargetListener, and dragDropEnd clears the marker and _dragTabIndex whether
			// or not the drop succeeded.
			public void dragEnter(DragSourceDragEvent e) {
				e.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
			}
			public void dragExit(DragSourceEvent e) {
				e.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
				_lineRect.setRect(0, 0, 0, 0);
			}
			public void dragOver(DragSourceDragEvent e) {
				Point tabPt = e.getLocation();
				SwingUtilities.convertPointFromScreen(tabPt, _tab);
				int targetIdx = getTargetTabIndex(tabPt);
				// Slot i means insert before tab i. The dragged tab's own slot and the slot right
				// after it would leave the layer where it is, so both show the no-drop cursor.
				if(_tab.getTabAreaBound().contains(tabPt) &&
						targetIdx >= 0 &&
						targetIdx != _dragTabIndex &&
						targetIdx != _dragTabIndex+1 &&
						isTabDropAcceptable(_dragTabIndex, targetIdx)) {
					e.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
				} else {
					e.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
				}
			}
			public void dragDropEnd(DragSourceDropEvent e) {
				_lineRect.setRect(0, 0, 0, 0);
				_dragTabIndex = -1;
			}
			public void dropActionChanged(DragSourceDragEvent e) {
			}
		};
		Transferable t = new Transferable() {
			public Object getTransferData(DataFlavor flavor) {
				return _tab;
			}
			public DataFlavor[] getTransferDataFlavors() {
				DataFlavor[] f = new DataFlavor[1];
				f[0] = FLAVOR;
				return f;
			}
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor.getHumanPresentableName().equals(LAYER_DRAG_NAME);
			}
		};
		DragGestureListener dgl = new DragGestureListener() {
			public void dragGestureRecognized(DragGestureEvent e) {
				// A drag needs more than one tab and must start on a tab. The dragged layer's
				// group (conditioned or not) must also have another member, because
				// isTabDropAcceptable keeps a layer within its group.
				if(getLayerCount() == 1) return;
				Point tabPt = e.getDragOrigin();
				tabPt = SwingUtilities.convertPoint(e.getComponent(), tabPt, _tab);
				_dragTabIndex = _tab.indexAtLocation(tabPt.x, tabPt.y);

				// タブ以外の所からはドラッグは始まらない．
				if(_dragTabIndex < 0) return;

				Layer l = getLayer(_dragTabIndex);
				boolean bCond = (l.getCondition() != null);
				if(getLayerCount(bCond) == 1) return;
				
				try {
					e.startDrag(DragSource.DefaultMoveDrop, t, dsl);
				} catch(InvalidDnDOperationException idoe) {
				}
			}
		};

		// The gesture recognizer and the drop target are attached to the tab strip panel exposed
		// by MyTabbedPaneUI, not to _tab itself.
		BasicJideTabbedPaneUI.ScrollableTabPanel stp = ((MyTabbedPaneUI)_tab.getUI()).getScrollableTabPanel();
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(stp,
				DnDConstants.ACTION_COPY_OR_MOVE, dgl);
		new DropTarget(stp, DnDConstants.ACTION_COPY_OR_MOVE, new CDropTargetListener(), true);
		
		//////////////////////////////////////////////////////
		//////////////////////////////////////////////////////
		
		// 「-」ボタンのenabled設定．
		_tab.getDelButton().setEnabled(isEditable() && getLayerCount() > 1);
		// The add and delete buttons follow editability, and delete also needs a second layer. The
		// layer actions and checkUndoableEditEvent refresh the delete button later.
		_tab.getAddButton().setEnabled(isEditable());
		
		// マッピングにてオプションコンポーネントがあれば追加．
		it = mappings.getOptionComponents();
		// getOptionComponents may return null, in which case no extra components are added to the
		// button panel.
		if(it != null) {
			while(it.hasNext()) {
				Component compo = (Component)it.next();
				_tab.addOptionComponent(compo);
			}
		}
	}
	
	/**
	 * スケール定義を取得する
	 * @return スケール
	 */
	public double getScale() {
		return _panel.getScale();
	}

	/**
	 * スケール定義を設定する
	 */
	public void setScale(double scale) {
		_panel.setScale(scale);
	}

	public String getTitleString() {
		MappingContext context = (MappingContext)_mappings.getContext();
		return context.getTitleString();
	}
	
	public JComponent getContentPane() {
		return this;
	}

	public BaseHolder getBaseHolder() {
		return _mappings;
	}
	
	public Selection getSelection() {
		return _panel.getSelection();
	}

	public Mappings getMappings() {
		return _mappings;
	}
	
	private boolean isEditable() {
		return _panel.isEditable();
	}

	/**
	 * Tab titles are layer names, so the selected tab's title is the layer name that every
	 * current-layer check in this class compares against.
	 */
	public String getCurrentLayer() {
		int n = _tab.getSelectedIndex();
		return _tab.getTitleAt(n);
	}
	
	public void setCurrentLayer(String name) {
		int n = _tab.indexOfTab(name);
		if(n != -1) {
			_tab.setSelectedIndex(n);
		}
	}
	
	/**
	 * Lists the wrappers in one pass and prepares them in a second. Only items that already have a
	 * connector get a link point here; rows without one get a connector later from
	 * prepareConnector, when a drag reaches them.
	 */
	private void prepareTable(MapperTable table) {
		MapperTableModel model = (MapperTableModel)table.getModel();
		
		int len = table.getRowCount();
		List list = new ArrayList(len);
		for(int i=0; i<len; i++) {
			Object o = model.getValueAt(i, 0);
			if(o instanceof MappingItemWrapper) {
				list.add(o);
			}
		}
		for(int i=0; i<list.size(); i++) {
			MappingItemWrapper item = (MappingItemWrapper)list.get(i);
			if(item.getConnector() != null) {
				prepareConnector(item, table, item.getRowIndex());
			}
		}
	}
	
	public GridPanel getPanel() {
		return _panel;
	}
	
	public MapperTable getInputTable() {
		return _inputTable;
	}
	
	public MapperTable getOutputTable() {
		return _outputTable;
	}

	/**
	 * The input table's nearest split-pane ancestor is the inner split, whose divider position
	 * equals the input column width. Returns 0 when the table has no split-pane ancestor.
	 */
	public int getInputWidth() {
		JSplitPane sp = (JSplitPane)SwingUtilities.getAncestorOfClass(JSplitPane.class, _inputTable);
		if(sp == null) return 0;
		return sp.getDividerLocation();
	}
	
	/**
	 * Output width is measured from the outer divider to the frame's right edge. Example: a frame
	 * 1000 wide with the divider at 750 gives 250.
	 */
	public int getOutputWidth() {
		JSplitPane sp = (JSplitPane)SwingUtilities.getAncestorOfClass(JSplitPane.class, _outputTable);
		return getFrameWidth() - sp.getDividerLocation();
	}
	
	/**
	 * Reaches the inner split through the outer split at child 0, the structure built in the
	 * constructor.
	 */
	public void setInputWidth(int width) {
		JSplitPane sp;
		
		sp = (JSplitPane)this.getComponent(0);
		sp = (JSplitPane)sp.getLeftComponent();
		sp.setDividerLocation(width);
	}

	/**
	 * Inverse of getOutputWidth: a width of 250 in a frame 1000 wide puts the outer divider at
	 * 750.
	 */
	public void setOutputWidth(int width) {
		JSplitPane sp;
		
		sp = (JSplitPane)this.getComponent(0);
		sp.setDividerLocation(getFrameWidth() - width);
	}

	public boolean isSelectionBold() {
		return (_bolder != null);
	}
	
	/**
	 * Idempotent in both directions. When turned on, one SelectionBolder listens to output row
	 * selection and to mappings changes, and it runs once at once so the current selection shows.
	 * Turning it off detaches it and calls clear before repainting.
	 */
	public void setSelectionBold(boolean bold) {
		if(bold) {
			if(_bolder != null) return;
			_bolder = new SelectionBolder(this);
			_outputTable.getSelectionModel().addListSelectionListener(_bolder);
			_mappings.addBaseHolderListener(_bolder);
			_bolder.execute();
			repaint();
		} else {
			if(_bolder == null) return;
			_outputTable.getSelectionModel().removeListSelectionListener(_bolder);
			_mappings.removeBaseHolderListener(_bolder);
			_bolder.clear();
			_bolder = null;
			repaint();
		}
	}
	
	//////////////////////////
	// MouseListener
	//////////////////////////

	public void mouseClicked(MouseEvent e) {
		// 現在ダブルクリック時のみ機能する．
		// OutputTableのみクリック処理を行う．
		if(e.getClickCount() != 2) return;
		
		// On a double click of an output row whose connector takes a single link and already has
		// links, this selects a tab that holds one of those links on another layer.
		// getTargetLayerIndex chooses which tab.
		MapperTable table = (MapperTable)e.getSource();
		MapperTableModel model = (MapperTableModel)table.getModel();
		if(model.isInputModel()) return;
		
		int row = table.rowAtPoint(e.getPoint());
		if(row == -1) return;
		
		Object o = table.getValueAt(row,0);
		if(!(o instanceof MappingItemWrapper)) return;
		
		MappingItemWrapper mi = (MappingItemWrapper)o;
		String curLayer = getCurrentLayer();
		if(mi.getConnector() == null ||
				mi.getConnector().isAcceptMultiLink() ||
				mi.getConnector().getLinkCount() <= 0) return;
		
		List list = new ArrayList();
		for(int i=0; i<mi.getConnector().getLinkCount(); ++i) {
			Link link = mi.getConnector().getLink(i);
			String layerName = link.getLayer();
			if(layerName == null) layerName = Mappings.DEFAULT_LAYER;
			if(!layerName.equals(curLayer) && list.indexOf(layerName) == -1) {
				list.add(layerName);
			}
		}
		int idx = getTargetLayerIndex(list);
		if(idx != -1) {
			_tab.setSelectedIndex(idx);
		}
	}

	/**
	 * Picks the nearest candidate tab after the selected one, and wraps to the lowest candidate
	 * before it when none follows. Example: current tab 2 with candidates 0, 4 and 3 sets ret to
	 * 0, then 4, then 3, so 3 is returned. A single candidate is returned as its tab index with no
	 * comparison, or -1 if no tab has that name.
	 */
	private int getTargetLayerIndex(List list) {
		if(list.size() == 0) return -1;
		if(list.size() == 1) return _tab.indexOfTab((String)list.get(0));
		
		int curIdx = _tab.getSelectedIndex();
		int ret = -1;
		for(int i=0; i<list.size(); i++) {
			int idx = _tab.indexOfTab((String)list.get(i));
			if(idx < curIdx) {
				if(ret < curIdx) {
					if(ret == -1 || idx < ret) {
						ret = idx;
					}
				}
			} else {
				if((ret < curIdx) || (idx < ret)) {
					ret = idx;
				}
			}
		}
		return ret;
	}
	
	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) { }

	public void mousePressed(MouseEvent e) { }
	
	/**
	 * The drop handlers run first because they read the panel's TableSelection and the drag
	 * fields, which are cleared right after. Cursors and the state are reset on every release,
	 * even when no drag took place.
	 */
	public void mouseReleased(MouseEvent e) {
		switch(_dragStatus) {
			case DRAG_LINK:			dropLink(e);	break;
			case DRAG_RELINKS:		dropRelinks(e);	break;
			default: break;
		}
		
		_panel.setTableSelection(null);
		_selectionDragPoint = null;
		
		_panel.setCursor(Cursor.getDefaultCursor());
		_inputTable.setCursor(Cursor.getDefaultCursor());
		_outputTable.setCursor(Cursor.getDefaultCursor());

		_dragStatus = DRAG_NONE;
	}

	/**
	 * Handles the drop of a table selection. Dropped onto the other table, it links the pairs
	 * chosen by the current LINK_MODE; dropped onto the panel, it links to the function connector
	 * under the pointer. Any other target adds nothing.
	 */
	private void dropLink(MouseEvent e) {
		TableSelection ts = _panel.getTableSelection();
		if(ts == null || ts.size() == 0) return;
		
		MapperTable table = (MapperTable)e.getSource();
		Point p = e.getPoint();

		p = SwingUtilities.convertPoint(table, p.x, p.y, this);
		Component target = findComponentAt(p.x, p.y);
		if((target instanceof MapperTable) && (target != table)) {
			MapperTable table2 = (MapperTable)target;

			List list = new ArrayList();
			prepareTableLink(ts, table2,
					SwingUtilities.convertPoint(this, p.x, p.y, table2),
					LINK_MODE, list);
			// All links from one drop go into one CompoundEdit, so one undo removes them together.
			// Each non-null prepareLink edit is added before its link's LinkCommand, and undoLock
			// is released in finally even if a step throws.
			if(list.size() > 0) {
				CompoundEdit ce = new CompoundEdit();
				
				_panel.undoLock(true);
				try {
					for(int i=0; i<list.size(); ++i) {
						TableLinkInfo info = (TableLinkInfo)list.get(i);
						MapperConnector c1 = info.item1.getConnector();
						MapperConnector c2 = info.item2.getConnector();
						
						UndoableEdit prepareLink = c1.prepareLink(c2);
						if(prepareLink != null) ce.addEdit(prepareLink);
						
						Link link = new Link(_mappings.getLinkNameDefault(), c1, c2, info.line);
						_panel.setupLink(link);
						_mappings.addLink(link);
						
						ce.addEdit(new LinkCommand(_mappings, link));
					}
					ce.end();
					
					_panel.fireUndoableEditHappened(ce);
				} finally {
					_panel.undoLock(false);
				}
			}
		} else if(target == _panel) {
			p = SwingUtilities.convertPoint(this, p.x, p.y, _panel);
			p = _panel.getScaleObject().inversePoint(p);

			MapperTableModel model = (MapperTableModel)table.getModel();
			Connector con = _panel.getConnectorByPoint(p, model.isInputModel());
			if(con != null) {
				p = con.getLinkPoint();
				// The connector found on the panel is cast to FunctionConnector to read its accept
				// limits. An accept count of -1 means unlimited; otherwise only the free slots are
				// filled. Example: limit 3 with 1 existing link and 4 rows dragged links only the
				// first 2 rows.
				FunctionConnector fcon = (FunctionConnector)con;
				int len = ts.size();
				int n = fcon.getAcceptLinkCount();
				if(n != -1) {
					n -= fcon.getLinkCount();
					len = Math.min(n, ts.size());
				}

				// If the connector refuses any of the rows that would be linked, the whole drop is
				// abandoned and nothing is added.
				for(int i=0; i<len; i++) {
					MapperConnector mcon = ts.getMappingItemWrapper(i).getConnector(); 
					if(!fcon.isAccept(mcon)) {
						return;
					}
				}
				
				CompoundEdit ce = new CompoundEdit();
				_panel.undoLock(true);
				try {
					for(int i=0; i<len; i++) {
						LinkLine line = ts.getLinkLine(i);
						MapperConnector mcon = ts.getMappingItemWrapper(i).getConnector(); 
						UndoableEdit prepareLink = con.prepareLink(mcon);
						if(prepareLink != null) ce.addEdit(prepareLink);

						Connector c1, c2;
						// The link direction depends on which side the function connector is on:
						// when it is an input connector, the table connector is passed first to
						// Link; otherwise it is passed second.
						if(fcon.isInputConnector()) {
							c1 = mcon;
							c2 = fcon;
						} else {
							c1 = fcon;
							c2 = mcon;
						}
						Link link = new Link(_mappings.getLinkNameDefault(), c1, c2, line);
						_panel.setupLink(link);
						_mappings.addLink(link);
						
						ce.addEdit(new LinkCommand(_mappings, link));
					}
					ce.end();
					
					_panel.fireUndoableEditHappened(ce);

				} finally {
					_panel.undoLock(false);
				}
			}
		}
	}
	
	private void dropRelinks(MouseEvent e) {
		MapperTable table = (MapperTable)e.getSource();
		Point p = e.getPoint();
		dropRelinks(table, p);
	}
	
	/**
	 * Finishes a relink drag. The dragged links are deleted and recreated with their dragged end
	 * on the accepting connector, keeping the link order on the unchanged end, all in one
	 * CompoundEdit. A drop on a target that does not accept leaves the old links and only clears
	 * the drag state.
	 */
	void dropRelinks(MapperTable table, Point tp) {
		if(_dragRelinks == null) return;
		
		Point p = SwingUtilities.convertPoint(table, tp.x, tp.y, this);
		Component target = findComponentAt(p.x, p.y);

		// 座標並びにシーケンス番号を保存しておく．
		int scIndices[] = new int[_dragRelinks.length];
		// Positions are saved before deleteLinks changes the link lists. When the dragged end is
		// an input connector, the kept end is the start connector, and the link's index there is
		// saved. Otherwise the index and the helper index on the end connector are saved. -1 marks
		// the moved end, where the new link is appended.
		int ecIndices[] = new int[_dragRelinks.length];
		int helperIndices[] = new int[_dragRelinks.length];
		
		for(int i=0; i<_dragRelinks.length; i++) {
			Link oldLink = _dragRelinks[i];
			// The links were hidden when the drag began. They are shown again here whether or not
			// the drop succeeds; the accepting branches then delete them.
			oldLink.setVisible(true);
			scIndices[i] = (_dragConnector.isInputConnector() ? oldLink.getStartConnector().indexOf(oldLink) : -1);
			ecIndices[i] = (_dragConnector.isInputConnector() ? -1 : oldLink.getEndConnector().indexOf(oldLink));
			helperIndices[i] = (_dragConnector.isInputConnector() ? -1 : oldLink.getEndConnector().getHelperIndexOf(oldLink));
		}
		
		// Relinks can land only on the table the drag started in, or on the panel. A drop on the
		// other table does nothing.
		if(target == table) {
			MappingItemWrapper item = isAcceptRelinks(table, tp);
			if(item != null) {
				MapperConnector con = item.getConnector();
				
				LinkLine[] newLines = _panel.getDragRelinkLines();
				
				CompoundEdit undo = new CompoundEdit();
				_panel.undoLock(true);
				try {
					// The old links are removed first. newLines[i] is the drag line for
					// _dragRelinks[i], because dragRelinks built the lines in the same order.
					undo.addEdit(_panel.deleteLinks(_dragRelinks));
					
					for(int i=0; i<_dragRelinks.length; i++) {
						Connector other = (_dragConnector.isInputConnector() ?
								_dragRelinks[i].getStartConnector() :
								_dragRelinks[i].getEndConnector());
					
						UndoableEdit prepareLink = con.prepareLink(other);
						if(prepareLink != null) undo.addEdit(prepareLink);
						
						Connector c1, c2;
						if(con.isOutputConnector()) {
							c1 = con;
							c2 = other;
						} else {
							c1 = other;
							c2 = con;
						}
						
						Link link = new Link(_mappings.getLinkNameDefault(), c1, c2, newLines[i]);
						_panel.setupLink(link);
						link.validate();
						
						// 保存しておいたシーケンス番号の位置に追加する．
						int idx = _mappings.getLinkCount();
						// New links go to the end of the mappings list. The kept end gets its
						// saved position, and the new connector gets the link appended at its
						// current link count. Example: a link that had index 2 on its start
						// connector is inserted with start index 2 again.
						int scIdx = (scIndices[i]==-1 ? con.getLinkCount() : scIndices[i]);
						int ecIdx = (ecIndices[i]==-1 ? con.getLinkCount() : ecIndices[i]);
						int helperIdx = helperIndices[i];
						_mappings.insertLink(link, idx, scIdx, ecIdx, helperIdx);
						
						undo.addEdit(new LinkCommand(_mappings, link, idx, scIdx, ecIdx, helperIdx));
					}
					undo.end();
					
					_panel.fireUndoableEditHappened(undo);
					
				} finally {
					_panel.undoLock(false);
				}
			}
		} else if(target == _panel) {
			p = SwingUtilities.convertPoint(this, p.x, p.y, _panel);
			p = _panel.getScaleObject().inversePoint(p);
			
			// The side flag passed is the dragged connector's isInputConnector value, the same
			// flag dragRelinks uses, so the preview and the drop find the same connector.
			Connector con = _panel.getConnectorByPoint(p, _dragConnector.isInputConnector());
			boolean bAccept = false;
			if(con != null) {
				bAccept = isAcceptRelinks(con);
				p = con.getLinkPoint();
			}
			
			if(bAccept) {
				LinkLine[] newLines = _panel.getDragRelinkLines();
				
				CompoundEdit undo = new CompoundEdit();
				_panel.undoLock(true);
				try {
					undo.addEdit(_panel.deleteLinks(_dragRelinks));
					
					for(int i=0; i<_dragRelinks.length; i++) {
						Connector other = (_dragConnector.isInputConnector() ?
								_dragRelinks[i].getStartConnector() :
								_dragRelinks[i].getEndConnector());
						
						UndoableEdit prepareLink = con.prepareLink(other);
						if(prepareLink != null) undo.addEdit(prepareLink);
						
						Connector c1, c2;
						if(con.isOutputConnector()) {
							c1 = con;
							c2 = other;
						} else {
							c1 = other;
							c2 = con;
						}
						
						Link link = new Link(_mappings.getLinkNameDefault(), c1, c2, newLines[i]);
						_panel.setupLink(link);

						// 保存しておいたシーケンス番号の位置に追加する．
						int idx = _mappings.getLinkCount();
						int scIdx = (scIndices[i]==-1 ? con.getLinkCount() : scIndices[i]);
						int ecIdx = (ecIndices[i]==-1 ? con.getLinkCount() : ecIndices[i]);
						int helperIdx = helperIndices[i];
						_mappings.insertLink(link, idx, scIdx, ecIdx, helperIdx);

						undo.addEdit(new LinkCommand(_mappings, link, idx, scIdx, ecIdx, helperIdx));
					}
					undo.end();
					
					_panel.fireUndoableEditHappened(undo);

				} finally {
					_panel.undoLock(false);
				}
			}
		}

		// The drag state is cleared on every path, so the next gesture starts from nothing.
		_panel.setDragRelinkLines(null);
		_dragRelinks = null;
		_dragConnector = null;
		repaint();
	}

	//////////////////////////
	// MouseMotionListener
	//////////////////////////
	
	public void mouseDragged(MouseEvent e) {
		// The first drag event chooses the gesture from the row under the pointer. With no item,
		// the gesture is ignored; an unknown item can only move its links; a known item draws new
		// links unless Ctrl is held and it has links on the current layer. In a read-only
		// container the state stays DRAG_NONE, so every drag event repeats this check.
		switch(_dragStatus) {
			case DRAG_NONE: {
				if(!isEditable()) return;
				
				MapperTable table = (MapperTable)e.getSource();
				Point p = e.getPoint();
				int row = table.rowAtPoint(p);
				MappingItemWrapper item = null;
				if(row != -1) {
					Object o = table.getValueAt(row, 0);
					if(o instanceof MappingItemWrapper) {
						item = (MappingItemWrapper)o;
					}
				}
				if(item == null) {
					_dragStatus = DRAG_NO_ITEM;
				} else if(item.isUnknown()) {
					if(isRelink(item.getConnector())) {
						_dragStatus = DRAG_RELINKS;
						dragRelinks(e);
					} else {
						_dragStatus = DRAG_NO_ITEM;
					}
				} else {
					if(e.isControlDown() && isRelink(item.getConnector())) {
						_dragStatus = DRAG_RELINKS;
						dragRelinks(e);
					} else {
						_dragStatus = DRAG_LINK;
						dragLink(e);
					}
				}
			} break;
			
			case DRAG_LINK:			dragLink(e); break;
			case DRAG_RELINKS:		dragRelinks(e); break;
		}
	}

	/**
	 * True only when at least one of the connector's links is on the current layer. A link whose
	 * layer is null never matches.
	 */
	private boolean isRelink(MapperConnector con) {
		if(con == null) return false;
		if(con.getLinkCount() == 0) return false;
		
		String layer = getCurrentLayer();
		for(int i=0; i<con.getLinkCount(); ++i) {
			Link link = con.getLink(i);
			if(layer.equals(link.getLayer())) return true;
		}
		return false;
	}
	
	/**
	 * Updates the preview for a new-link drag. Over the source table the preview is removed. Over
	 * the other table, prepareTableLink draws the matched pairs. Anywhere else, or when no pair
	 * matches, the lines follow the pointer across the panel.
	 */
	private void dragLink(MouseEvent e) {
		MapperTable table = (MapperTable)e.getSource();

		TableSelection ts = _panel.getTableSelection();
		Point p = e.getPoint();
		
		p = SwingUtilities.convertPoint(table, p.x, p.y, this);
		Component target = findComponentAt(p.x, p.y);

		_selectionDragPoint = null;
		
		boolean bDefault = true;
		if(target == table) {
			_panel.setTableSelection(null);
			bDefault = false;
		} else if(target instanceof MapperTable) {
			// The preview point is kept in _selectionDragPoint so that a Ctrl release can
			// recompute the matching at the same spot.
			if(ts != null && ts.size() > 0) {
				MapperTable table2 = (MapperTable)target;
		
				_selectionDragPoint = SwingUtilities.convertPoint(this, p.x, p.y, table2);
				int cnt = prepareTableLink(ts, table2, _selectionDragPoint, LINK_MODE, null);
				if(cnt > 0) {
					_panel.repaint();
				}
				
				bDefault = (cnt == 0);
			}
		}
		
		if(bDefault) {
			// The TableSelection is created lazily, the first time the pointer is over the panel,
			// from the rows selected in the source table.
			if(_panel.isMouseEntered() && ts == null) {
				ts = createTableSelection(table);
				_panel.setTableSelection(ts);
			}
			
			if(ts != null && ts.size() > 0) {
				ts.setDrawAll(true);
				
				MapperTableModel model = (MapperTableModel)table.getModel();
	
				p = SwingUtilities.convertPoint(this, p.x, p.y, _panel);
				p = _panel.getScaleObject().inversePoint(p);
	
				Connector con = _panel.getConnectorByPoint(p, model.isInputModel());
				int n = 0;
				boolean bParallel = true;
				boolean bAccept = false;
				Cursor cur = MapperPanel.CURSOR_DRAGGING;
				
				// Free capacity n works as in dropLink: -1 is unlimited, otherwise it is the limit
				// minus the current links. The connector accepts only when n is not 0 and it
				// accepts every dragged connector.
				if(con != null) {
					n = con.getAcceptLinkCount();
					if(n != -1) n -= con.getLinkCount();
					
					bAccept = (n != 0);
					
					if(bAccept) {
						for(int i=0; i<ts.size(); i++) {
							Connector mcon = ts.getMappingItemWrapper(i).getConnector(); 
							if(!con.isAccept(mcon)) {
								bAccept = false;
								break;
							}
						}
					}
					
					// When the connector accepts, the lines converge on its link point. Otherwise
					// they move in parallel with the pointer, and the cursor shows whether a
					// connector refused them.
					if(bAccept) {
						p = con.getLinkPoint();
						bParallel = false;
						cur = MapperPanel.CURSOR_DRAG_END;
					} else {
						cur = MapperPanel.CURSOR_CANNOT_DROP;
					}
				}
				
				// With limited capacity, only the first n lines are drawn, the same rows dropLink
				// would link. Example: 2 free slots and 5 rows draw 2 lines.
				if(bAccept) {
					if(n == -1) {
						ts.setDrawAll(true);
					} else {
						ts.setDrawAll(false);
						n = Math.min(n, ts.size());
						for(int i=0; i<n; i++) {
							ts.setDraw(i, true);
						}
					}
				} else {
					ts.setDrawAll(true);
				}
				ts.setDragPoint(p, bParallel);
				
				_panel.setCursor(cur);
				_panel.repaint();
			}
		}
	}

	private void dragRelinks(MouseEvent e) {
		MapperTable table = (MapperTable)e.getSource();
		Point p = e.getPoint();
		dragRelinks(table, p);
	}

	/**
	 * The first call chooses the links to move and hides them; every call then moves the loose
	 * ends of their drag lines. The links come from the connector's links on the current layer:
	 * the selected ones if any are selected, otherwise all of them. The panel selection is cleared
	 * either way.
	 */
	void dragRelinks(MapperTable table, Point tp) {
		Point p = tp;
		
		if(_dragRelinks == null) {
			int row = table.rowAtPoint(p);
			if(row == -1) return;
			
			Object o = table.getValueAt(row, 0);
			if(!(o instanceof MappingItemWrapper)) return;
			
			MappingItemWrapper item = (MappingItemWrapper)o;
			MapperConnector con = item.getConnector();
			if(con == null || con.getLinkCount() == 0) return;

			String layer = getCurrentLayer();
			Selection selection = _panel.getSelection();
			int cnt1 = 0;
			int cnt2 = 0;
			int len = con.getLinkCount();
			for(int i=0; i<len; i++) {
				Link link = con.getLink(i);
				if(layer.equals(link.getLayer())) {
					cnt1++;
					if(selection.contains(link)) {
						cnt2++;
					}
				}
			}
			if(cnt1 == 0) return;
			
			if(cnt2 == 0) {
				selection.clear();
				
				Link[] ls = new Link[cnt1];
				int idx = 0;
				for(int i=0; i<len; i++) {
					Link link = con.getLink(i);
					if(layer.equals(link.getLayer())) {
						ls[idx++] = link;
					}
				}
				_dragRelinks = ls;
			} else {
				Link[] ls = new Link[cnt2];
				int idx = 0;
				for(int i=0; i<len; i++) {
					Link link = con.getLink(i);
					if(layer.equals(link.getLayer()) && selection.contains(link)) {
						ls[idx++] = link;
					}
				}
				selection.clear();
				_dragRelinks = ls;
			}
			
			// Each drag line is a clone of the link's line, with its stroke reset and the link's
			// color, so the link's own line object is not moved during the drag.
			LinkLine[] lines = new LinkLine[_dragRelinks.length];
			for(int i=0; i<lines.length; i++) {
				_dragRelinks[i].setVisible(false);
				lines[i] = (LinkLine)_dragRelinks[i].getLinkLine().clone();
				lines[i].setStroke(null);
				lines[i].setColor(_dragRelinks[i].getColor());
			}
			
			_panel.setDragRelinkLines(lines);
			
			_dragConnector = con;
		}
		
		// The loose end takes the dragged connector's direction by default, and takes a panel
		// connector's direction when that connector accepts.
		int dir = _dragConnector.getLocation();
		p = SwingUtilities.convertPoint(table, p.x, p.y, this);
		boolean bPanel = true;
		
		Component target = findComponentAt(p.x, p.y);
		// Over the source table, the row under the pointer is selected. The end snaps to an
		// accepting item, or to the original connector, so pointing back at it shows the links
		// where they were.
		if(target == table) {
			int row = table.rowAtPoint(tp);
			table.setRowSelectionInterval(row, row);

			MappingItemWrapper item = isAcceptRelinks(table, tp);
			if(item == null) {
				Object o = table.getValueAt(row, 0);
				if(o instanceof MappingItemWrapper) {
					MappingItemWrapper item2 = (MappingItemWrapper)o;
					if(item2.getConnector() == _dragConnector) {
						item = item2;
					}
				}
			}
			if(item != null){
				p = item.getConnector().getLinkPoint();
				table.setCursor(MapperPanel.CURSOR_DRAG_END);
				bPanel = false;
			} else {
				table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
			}
		} else if (target instanceof MapperTable) {
			target.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
		}
		
		// A point not snapped to a table row is converted to unscaled panel coordinates before it
		// snaps to a panel connector or follows the pointer.
		if(bPanel) {
			p = SwingUtilities.convertPoint(this, p.x, p.y, _panel);
			p = _panel.getScaleObject().inversePoint(p);
			
			if(target == _panel) {
				Connector con = _panel.getConnectorByPoint(p, _dragConnector.isInputConnector());
				Cursor c = MapperPanel.CURSOR_DRAGGING;
				if(con != null) {
					boolean bAccept = isAcceptRelinks(con);
					if(bAccept) {
						p = con.getLinkPoint();
						dir = con.getLocation();
						c = MapperPanel.CURSOR_DRAG_END;
					} else {
						c = MapperPanel.CURSOR_CANNOT_DROP;
					}
				}
				_panel.setCursor(c);
			}
		}
		
		LinkLine[] lines = _panel.getDragRelinkLines();
		for(int i=0; i<lines.length; i++) {
			LinkLine l = lines[i];
			// Dragging an output connector moves each line's start; dragging any other connector
			// moves its end.
			if(_dragConnector.isOutputConnector()) {
				l.setStartPoint(p);
				l.setStartDirection(dir);
			} else {
				l.setEndPoint(p);
				l.setEndDirection(dir);
			}
		}
		_panel.repaint();
	}

	/**
	 * Checks a table row as a relink target, and creates the row's connector if needed. Capacity
	 * counts only links on the current layer. Example: a limit of 1, no links on this layer and 2
	 * dragged links gives 2 > 1, so the row is rejected. Each kept end must then pass
	 * isAccept(target, false).
	 */
	private MappingItemWrapper isAcceptRelinks(MapperTable table, Point p) {
		int row = table.rowAtPoint(p);
		if(row == -1) return null;
		
		Object o = table.getValueAt(row, 0);
		if(!(o instanceof MappingItemWrapper)) return null;
		
		MappingItemWrapper item = (MappingItemWrapper)o;
		MapperConnector con = prepareConnector(item, table, row);
		if(con == null) return null;

		int acceptCnt = con.getAcceptLinkCount();
		if(acceptCnt != -1 &&
				con.getLinkCount(getCurrentLayer()) + _dragRelinks.length  > acceptCnt) {
			return null;
		}
		
		for(int i=0; i<_dragRelinks.length; i++) {
			Connector target = (_dragConnector.isInputConnector() ?
					_dragRelinks[i].getStartConnector() :
					_dragRelinks[i].getEndConnector());

			// catch all check.
			if(!con.isAccept(target, false)) {
				return null;
			}
		}
		
		return item;
	}

	/**
	 * Panel version of the check above. Here capacity counts the connector's links on every layer,
	 * not only the current one.
	 */
	private boolean isAcceptRelinks(Connector con) {
		int acceptCnt = con.getAcceptLinkCount();
		if(acceptCnt != -1 && con.getLinkCount()+_dragRelinks.length > acceptCnt) {
			return false;
		}
		
		for(int i=0; i<_dragRelinks.length; i++) {
			Connector target = (_dragConnector.isInputConnector() ?
					_dragRelinks[i].getStartConnector() :
					_dragRelinks[i].getEndConnector());

			// catch all check.
			if(!con.isAccept(target, false)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * A Ctrl release cycles the static mode only while a cross-table preview exists and at least
	 * two items are dragged, because a single item ignores the mode. The preview is rebuilt
	 * against the table opposite the one that got the key, and the new mode's caption is posted as
	 * a message.
	 */
	private void changeSelectionLinkMode(KeyEvent e) {
		if(_selectionDragPoint == null) return;

		if(e.getKeyCode() != KeyEvent.VK_CONTROL) return;
		
		TableSelection ts = _panel.getTableSelection();
		if(ts == null || ts.size() < 2) return;
		
		LINK_MODE = nextSelectionLinkMode(LINK_MODE);

		MapperTable table = (MapperTable)e.getSource();
		table = (table == _inputTable) ? _outputTable : _inputTable;
		prepareTableLink(ts, table, _selectionDragPoint, LINK_MODE, null);
		_panel.repaint();

		String msg = BuilderInfo.getInstance().getFormatString(2302, selectionLinkModeToCaption(LINK_MODE));
		Application.getInstance().postMessage(msg);
	}
	
	// テーブル間のリンク候補を準備し，接続可能な数を返す．
	// listがnullでなければ接続情報を追加する．
	private int prepareTableLink(TableSelection ts, MapperTable table, Point p,
						int linkMode, List list) {
		// Each mode returns the number of pairs it can preview, marks which drag lines to draw,
		// moves their ends to the target link points and sets the target table's cursor. When list
		// is given, it also records one TableLinkInfo per pair; this is how dropLink reuses the
		// same matching.
		MapperTableModel model = (MapperTableModel)table.getModel();
		int row;
		Object o;
		
		// A single dragged item ignores linkMode. The row under the pointer must be mappable on
		// the current layer, its connector must take several links or have none on this layer, and
		// it must accept the dragged connector.
		if(ts.size() == 1) {
			// 1対1の場合.
			// Tableの1点を指しているがコネクタ側が接続可能の場合のみ対応する．
			ts.setDrawAll(true);
			
			row = table.rowAtPoint(p);
			if(row == -1) {
				table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
				return 0;
			}

			o = table.getValueAt(row, 0);
			if(!model.canMapping(o, getCurrentLayer())) {
				table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
				return 0;
			}

			boolean bAccept = false;
			
			MappingItemWrapper item = (MappingItemWrapper)o;
			MapperConnector con = prepareConnector(item, table, item.getRowIndex());
			if((con.isAcceptMultiLink() || con.getLinkCount(getCurrentLayer()) == 0) &&
					con.isAccept(ts.getMappingItemWrapper(0).getConnector(), false)) {
				ts.setDragPoint(con.getLinkPoint(), true);
				if(list != null) {
					list.add(new TableLinkInfo(
							ts.getMappingItemWrapper(0), item,
							ts.getLinkLine(0)));
				}
				bAccept = true;
			}
			if(bAccept) {
				table.setCursor(MapperPanel.CURSOR_DRAG_END);
				return 1;
			}
			table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
			return 0;
		}
		
		// SELECTED mode pairs the dragged items, in order, with the target table's selected rows,
		// skipping rows not mappable on this layer. Example: 3 dragged items and selected rows 5
		// and 7, where row 7 is not mappable, pair only the first item with row 5.
		if(linkMode == MapperContainer.SELECTION_LINK_SELECTED) {
			MappingItemWrapper[] items = null;
			int[] rows = table.getSelectedRows();
			MappingItemWrapper[] temp = new MappingItemWrapper[rows.length];
			int idx = 0;
			for(int i=0; i<rows.length; i++) {
				o = table.getValueAt(rows[i], 0);
				if(model.canMapping(o, getCurrentLayer())) {
					temp[idx++] = (MappingItemWrapper)o;
				}
			}
			if(idx == rows.length) {
				items = temp;
			} else if(idx > 0) {
				items = new MappingItemWrapper[idx];
				System.arraycopy(temp, 0, items, 0, idx);
			}
			if(items == null || items.length == 0) {
				table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
				return 0;
			}
			
			ts.setDrawAll(false);
			
			int len = Math.min(ts.size(), items.length);
			int ret = 0;
			for(int i=0; i<len; i++) {
				LinkLine line = ts.getLinkLine(i);
				MappingItemWrapper item = items[i];
				MapperConnector con1 = prepareConnector(item, table, item.getRowIndex());
				MapperConnector con2 = ts.getMappingItemWrapper(i).getConnector();
				if(con1.isAccept(con2, false)) {
					ts.setDraw(i, true);
					line.setDragPoint(con1.getLinkPoint());
					if(list != null) {
						list.add(new TableLinkInfo(
								ts.getMappingItemWrapper(i), item, line));
					}
					++ret;
				}
			}
			if(ret > 0) {
				table.setCursor(MapperPanel.CURSOR_DRAG_END);
			} else {
				table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
			}
			return ret;
		} else if(linkMode == SELECTION_LINK_SEQUENCE) {
			// 上から順に対応づける．

			row = table.rowAtPoint(p);
			if(row == -1) {
				table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
				return 0;
			}

			o = table.getValueAt(row, 0);
			if(o == null) {
				table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
				return 0;
			}
			
			ts.setDrawAll(false);

			int ret = 0;
			// Each dragged item takes the next mappable row. A single-link row is used up even
			// when its pair is refused, while a multi-link row stays for the next item. Example:
			// A, B and C dropped on row 4, with row 5 not mappable and single-link connectors,
			// pair A with 4, B with 6 and C with 7. The scan stops when getValueAt yields null.
			for(int i=0; i<ts.size(); i++) {
				while((o != null) && !(model.canMapping(o, getCurrentLayer()))) {
					row++;
					o = table.getValueAt(row, 0);
				}
				if(o == null) {
					break;
				}
				MappingItemWrapper item = (MappingItemWrapper)o;
				MapperConnector con1 = prepareConnector(item, table, item.getRowIndex());
				MapperConnector con2 = ts.getMappingItemWrapper(i).getConnector();
				if(con1.isAccept(con2, false)) {
					ts.setDraw(i, true);
					LinkLine line = ts.getLinkLine(i);
					line.setDragPoint(con1.getLinkPoint());
					if(list != null) {
						list.add(new TableLinkInfo(
								ts.getMappingItemWrapper(i), item, line));
					}
					++ret;
				} else {
					ts.setDraw(i, false);
				}
				if(!con1.isAcceptMultiLink()) {
					row++;
					o = table.getValueAt(row, 0);
				}
			}
			if(ret > 0) {
				table.setCursor(MapperPanel.CURSOR_DRAG_END);
			} else {
				table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
			}
			return ret;
		} else if(linkMode == SELECTION_LINK_NAME) {
			row = table.rowAtPoint(p);
			if(row == -1) {
				table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
				return 0;
			}

			o = table.getValueAt(row, 0);
			if(o == null) {
				table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
				return 0;
			}
			
			// The search area is the tree under the top ancestor of the row under the pointer;
			// climbing stops at a parent without a related object. Every mappable descendant is
			// keyed by name, and a later item with the same name replaces an earlier one.
			MappingWrapper topItem = (MappingWrapper)o;
			while(topItem.getParentEx() != null &&
					topItem.getParentEx().getRelatedObject() != null) {
				topItem = topItem.getParentEx();
			}
			
			// 現状名前をキーとして(名前が同じ)ものを対応づける．
			HashMap map = new HashMap();
			for(Iterator it = new ExpandItemIterator(topItem); it.hasNext(); ) {
				o = it.next();
				if(model.canMapping(o, getCurrentLayer())) {
					MappingItemWrapper item = (MappingItemWrapper)o;
					map.put(item.getName(), item);
				}
			}
			ts.setDrawAll(false);
			
			int ret = 0;
			for(int i=0; i<ts.size(); i++) {
				MappingItemWrapper item = ts.getMappingItemWrapper(i);
				LinkLine line = ts.getLinkLine(i);
				MappingItemWrapper item2 = (MappingItemWrapper)map.get(item.getName());
				if(item2 != null) {
					MapperConnector con1 = prepareConnector(item2, table, item2.getRowIndex());
					MapperConnector con2 = item.getConnector();
					if(con1.isAccept(con2, false)) {
						ts.setDraw(i, true);
						line.setDragPoint(con1.getLinkPoint());
						if(list != null) {
							list.add(new TableLinkInfo(item, item2, line));
						}
						++ret;
					} else {
						ts.setDraw(i, false);
					}
					// A single-link target is taken out of the map after its first match, accepted
					// or not, so a second dragged item with the same name is not drawn to it.
					if(!con1.isAcceptMultiLink()) {
						map.remove(item.getName());
					}
				} else {
					ts.setDraw(i, false);
				}
			}
			if(ret > 0) {
				table.setCursor(MapperPanel.CURSOR_DRAG_END);
			} else {
				table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
			}
			return ret;
		} else if(linkMode == SELECTION_LINK_SPACE) {
			// ドラッグ元の行間隔を保って対応づける．
			row = table.rowAtPoint(p);
			if(row == -1) {
				table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
				return 0;
			}
			o = table.getValueAt(row, 0);
			if(o == null) {
				table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
				return 0;
			}
			
			LinkLine line = ts.getLinkLine(0);
			// Keeps the dragged rows' vertical spacing. The y of each drag line's end that is not
			// moving with the pointer is compared with the previous line's, and the difference is
			// added to p.y to find the next row. Example: lines at y 100, 120 and 160 dropped at y
			// 300 probe rows at 300, 320 and 360. p is advanced in place, so the caller's Point
			// ends at the last y probed.
			int startY = line.isMoveToEnd() ? line.getStartPoint().y : line.getEndPoint().y;
			ts.setDrawAll(false);
			
			int ret = 0;
			for(int i=0; i<ts.size(); i++) {
				if(model.canMapping(o, getCurrentLayer())) {
					MappingItemWrapper item = (MappingItemWrapper)o;
					MapperConnector con1 = prepareConnector(item, table, item.getRowIndex());
					MapperConnector con2 = ts.getMappingItemWrapper(i).getConnector();
					if(con1.isAccept(con2, false)) {
						ts.setDraw(i, true);
						line = ts.getLinkLine(i);
						line.setDragPoint(con1.getLinkPoint());
						if(list != null) {
							list.add(new TableLinkInfo(ts.getMappingItemWrapper(i), item, line));
						}
						++ret;
					} else {
						ts.setDraw(i, false);
					}
				} else {
					ts.setDraw(i, false);
				}
				if(i+1 < ts.size()) {
					line = ts.getLinkLine(i+1);
					int lineY = line.isMoveToEnd() ? line.getStartPoint().y : line.getEndPoint().y;
					p.y += (lineY - startY);
					startY = lineY;
					row = table.rowAtPoint(p);
					if(row == -1) break;
					
					o = table.getValueAt(row, 0);
					if(o == null) break;
				}
			}
			if(ret > 0) {
				table.setCursor(MapperPanel.CURSOR_DRAG_END);
			} else {
				table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
			}
			return ret;
		} else {
			// An unrecognized mode previews nothing and shows the no-drop cursor.
			ts.setDrawAll(true);
			table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
			return 0;
		}
	}
	
	public void mouseMoved(MouseEvent e) {
	}

	/**
	 * Only selected rows that are mappable on the current layer join the selection. Their
	 * connectors are prepared first, so their link points are set before any line is drawn.
	 */
	private TableSelection createTableSelection(MapperTable table) {
		MapperTableModel model = (MapperTableModel)table.getModel();
		
		TableSelection ret = new TableSelection();
		
		int[] rows = table.getSelectedRows();
		if(rows.length == 0) return ret;
		
		for(int i=0; i<rows.length; ++i) {
			Object o = table.getValueAt(rows[i], 0);
			if(model.canMapping(o, getCurrentLayer())) {
				MappingItemWrapper item = (MappingItemWrapper)o;
				prepareConnector(item, table, rows[i]);
				ret.add(item);
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns an existing prepared connector unchanged. Otherwise it creates a connector for a
	 * mappable item, with its side taken from the table the item is in, sets its link point from
	 * the given row and calls prepare. Returns null for an item that has no connector and cannot
	 * be mapped from this table.
	 */
	public MapperConnector prepareConnector(MappingItemWrapper item, MapperTable table, int row) {
		MapperConnector con = item.getConnector();

		if(con != null && con.isPrepared()) return con;
		
		if(con == null) {
			if(!item.canMapping(table == _inputTable)) {
				// マッピングできないアイテム．
				return null;
			}
			
			con = new MapperConnector(table == _outputTable);
			
			item.setConnector(con);
		}
		
		Point p = getTableLinkPoint(table, row);
		con.resetPoint(p);

		con.prepare(this);
		
		return con;
	}
	
	/**
	 * Same two-pass preparation as prepareTable: listing first, then preparing only the items that
	 * already have a connector.
	 */
	private void prepareModel(MapperTable table) {
		MapperTableModel model = (MapperTableModel)table.getModel();
		
		int len = table.getRowCount();
		List list = new ArrayList(len);
		for(int i=0; i<len; i++) {
			Object o = model.getValueAt(i, 0);
			if(o instanceof MappingItemWrapper) {
				list.add(o);
			}
		}
		for(int i=0; i<list.size(); i++) {
			MappingItemWrapper item = (MappingItemWrapper)list.get(i);
			if(item.getConnector() != null) {
				prepareConnector(item, table, item.getRowIndex());
			}
		}
	}
	
	/**
	 * Only the row's vertical center comes from the cell. x is pinned to a panel edge: 0 for the
	 * input table, the viewport width for the output table. Output points also move down one
	 * pixel. When the panel is scrolled left its negative x is added back, e.g. viewport 400 and
	 * panel x -50 give 450, so the point stays on the visible edge. inversePoint then removes the
	 * panel scale.
	 */
	public Point getTableLinkPoint(MapperTable table, int row) {
		// セルの中心位置を基準に接続位置を決定する．
		Rectangle rect = table.getCellRect(row, 0, true);
		int x = rect.x + rect.width/2;
		int y = rect.y + rect.height/2;
		Point p = SwingUtilities.convertPoint(table, x, y, _panel);
		
		p.x = (table == _inputTable) ? 0 : _panelScrollPane.getViewport().getWidth();
		if(table == _outputTable) ++p.y;

		int sx = _panel.getX();
		if(sx < 0) p.x -= sx;
		p = _panel.getScaleObject().inversePoint(p, true);
			
		return p;
	}
	
	/////////////////////////
	// TableModelListener
	/////////////////////////

	public void tableChanged(TableModelEvent e) {
		// Rows can shift, so each connector's point is recomputed from the row of its visible
		// ancestor; this lets an item inside a collapsed branch attach to the row that shows it.
		// Each row is read once before getMappingItems is called. The panel repaints only if a
		// point moved on a connector that has links.
		MapperTableModel model = (MapperTableModel)e.getSource();
		MapperTable table = model.isInputModel() ? _inputTable : _outputTable;
		
		// 全行の値を一度取得しておく．
		int len = model.getRowCount();
		for(int i=0; i<len; ++i) {
			model.getValueAt(i, 0);
		}
		
		List list = model.getMappingItems();
		boolean bRepaint = false;
		for(int i=0; i<list.size(); i++) {
			MappingItemWrapper item = (MappingItemWrapper)list.get(i);
			if(item.getConnector() != null) {
				int row = item.getVisibleAncestor().getRowIndex();
				Point p = getTableLinkPoint(table, row);
				if(!p.equals(item.getConnector().getLinkPoint())) {
					item.getConnector().resetPoint(p);
					if(item.getConnector().getLinkCount() > 0) {
						bRepaint = true;
					}
				}
			}
		}
		if(bRepaint) {
			_panel.repaint();
		}
	}
	
	/**
	 * Output link points belong at the panel's visible width divided by the scale, e.g. 600 wide
	 * at scale 1.5 gives x 400. The first connector already at that x ends the check with false,
	 * on the basis that output points move together. Otherwise each point is moved, and true is
	 * returned if any moved connector has links. Unprepared connectors are prepared first so they
	 * have a point.
	 */
	private boolean processResize() {
		MapperTableModel model = (MapperTableModel)_outputTable.getModel();
		List list = model.getMappingItems();
		
		int x = _panel.getVisibleRect().width;
		x = (int)(x / _panel.getScale());
		
		boolean bRepaint = false;
		for(int i=0; i<list.size(); i++) {
			MappingItemWrapper item = (MappingItemWrapper)list.get(i);
			if(item.getConnector() != null) {
				Point p = item.getConnector().getLinkPoint();
				if(!item.getConnector().isPrepared()) {
					p = prepareConnector(item, _outputTable, item.getRowIndex()).getLinkPoint();
				}
				
				// 横位置は同じであるので，ここでおわり．
				if(p.x == x) return false;
				
				p.x = x;
				item.getConnector().resetPoint(p);
				if(item.getConnector().getLinkCount() > 0) {
					bRepaint = true;
				}
			}
		}
		
		return bRepaint;
	}
	
	
	/**
	 * Scrolling a table moves its rows relative to the panel, so that table's link points are
	 * recomputed, and the panel repaints if any point with links moved.
	 */
	private class TableScrollListener implements AdjustmentListener {
		private MapperTable _table;
		
		public TableScrollListener(MapperTable table) {
			_table = table;
		}
		
		public void adjustmentValueChanged(AdjustmentEvent e) {
			boolean bRepaint = doScrollEvent(_table);
			
			if(bRepaint) {
				_panel.repaint();
			}
		}
	}
	
	/////////////
	// Listener
	/////////////
	
	private class PanelResizeListener extends ComponentAdapter implements PropertyChangeListener {
		/**
		 * Set when either split divider moves and cleared by the next resize. The panel repaints
		 * on a resize only after a divider move, and only when processResize reports moved points
		 * with links.
		 */
		private boolean _bRepaint = false;
		
		public void propertyChange(PropertyChangeEvent e) {
			if("dividerLocation".equals(e.getPropertyName())) {
				_bRepaint = true;
			}
		}

		public void componentResized(ComponentEvent e) {
			if(processResize() && _bRepaint) {
				_panel.repaint();
			}
			_bRepaint = false;
		}
	}
	
	/////////////
	// Scroll
	/////////////
	
	//スクロールにあわせて接続位置を更新し，Linkを再描画する．
	public void stateChanged(ChangeEvent e) {
		// Panel scrolling moves both edges, so both tables are recomputed. The |= operator still
		// runs the output pass when the input pass has already asked for a repaint.
		boolean bRepaint = doScrollEvent(_inputTable);
		
		bRepaint |= doScrollEvent(_outputTable);
		
		if(bRepaint) {
			_panel.repaint();
		}
	}
	
	/**
	 * Works like tableChanged, but skips connectors with no link point yet, because they have not
	 * been prepared.
	 */
	private boolean doScrollEvent(MapperTable table) {
		MapperTableModel model = (MapperTableModel)table.getModel();
		List list = model.getMappingItems();
		
		boolean bRepaint = false;
		for(int i=0; i<list.size(); i++) {
			MappingItemWrapper item = (MappingItemWrapper)list.get(i);
			if(item.getConnector() != null && item.getConnector().getLinkPoint() != null) {
				int row = item.getVisibleAncestor().getRowIndex();
				Point p = getTableLinkPoint(table, row);
				if(!p.equals(item.getConnector().getLinkPoint())) {
					item.getConnector().resetPoint(p);
					if(item.getConnector().getLinkCount() > 0) {
						bRepaint = true;
					}
				}
			}
		}
		
		return bRepaint;
	}

	//////////
	// Layer
	//////////

	public int addLayer(Layer l) {
		// The new tab gets a placeholder and is selected, which moves the panel onto it through
		// LayerChangeListener; only then is the layer added to the mappings.
		_tab.addTab(l.getName(), null, new JPanel(), l.getTooltip());
		int idx = _tab.getTabCount() - 1;  
		_tab.setSelectedIndex(idx);
		_mappings.addLayer(l);
		return idx;
	}

	/**
	 * Inserts at the same index in the tab pane and in the mappings, which keeps getLayer(idx)
	 * aligned with the tab order.
	 */
	public int insertLayer(Layer l, int idx) {
		_tab.insertTab(l.getName(), null, new JPanel(), l.getTooltip(), idx);
		_tab.setSelectedIndex(idx);
		_mappings.insertLayer(l, idx);
		return idx;
	}
	
	public void removeLayer(Layer l) {
		removeLayer(l, true);
	}

	/**
	 * _bLayerRemoving stops doLayerChanged from running while the tab is removed and the selection
	 * shifts before the mappings are updated. Callers that reinsert the layer pass false and call
	 * doLayerChanged once afterwards.
	 */
	private void removeLayer(Layer l, boolean bDoLayerChanged) {
		_bLayerRemoving = true;
		int n = _tab.indexOfTab(l.getName());
		if(n != -1) {
			_tab.remove(n);
		}
		_mappings.removeLayer(l.getName());
		_bLayerRemoving = false;
		if(bDoLayerChanged) {
			doLayerChanged();
		}
	}
	
	public int getLayerCount() {
		return _tab.getTabCount();
	}
	
	/**
	 * Counts conditioned layers when bCondition is true, and unconditioned layers otherwise.
	 * Because unconditioned layers come first, getLayerCount(false) is also the index where the
	 * conditioned group begins; e.g. 3 plain and 2 conditioned layers put the boundary at 3.
	 */
	public int getLayerCount(boolean bCondition) {
		int ret = 0;
		int len = getLayerCount();
		for(int i=0; i<len; i++) {
			Layer l = getLayer(i);
			String cond = l.getCondition();
			if(bCondition && cond != null) {
				++ret;
			} else if(!bCondition && cond == null) {
				++ret;
			}
		}
		return ret;
	}

	/**
	 * idx is an index into the mappings. It matches the tab index as long as tabs and layers are
	 * always inserted and removed together.
	 */
	public Layer getLayer(int idx) {
		return _mappings.getLayer(idx);
	}
	
	public String getLayerName(int idx) {
		return _tab.getTitleAt(idx);
	}
	
	public int indexOfLayer(String name) {
		return _tab.indexOfTab(name);
	}

	/**
	 * A rename changes the tab title and the layer of every object, link and description that
	 * named the old layer; items with a null layer are left as they are. The tooltip and the
	 * mappings layer are updated even when only the condition or the tooltip changed.
	 */
	public void changeLayer(Layer oldLayer, Layer newLayer) {
		String oldName = oldLayer.getName();
		String newName = newLayer.getName();
		
		int n = _tab.indexOfTab(oldName);
		if(!oldName.equals(newName)) {
			_tab.setTitleAt(n, newName);
			Iterator it = _mappings.objects();
			while(it.hasNext()) {
				BaseObject obj = (BaseObject)it.next();
				if(oldName.equals(obj.getLayer())) {
					obj.setLayer(newName);
				}
			}
			it = _mappings.links();
			while(it.hasNext()) {
				Link link = (Link)it.next();
				if(oldName.equals(link.getLayer())) {
					link.setLayer(newName);
				}
			}
			it = _mappings.descriptions();
			while(it.hasNext()) {
				Description desc = (Description)it.next();
				if(oldName.equals(desc.getLayer())) {
					desc.setLayer(newName);
				}
			}
			_panel.setLayer(newName);
		}
		_tab.setToolTipTextAt(n, newLayer.getTooltip());
		_mappings.changeLayer(oldLayer, newLayer);
	}

	/**
	 * Moves the selection, extended to everything connected to it, to the named layer, and returns
	 * the moved items for the undo command. Only descriptions held by these mappings are taken.
	 */
	public List sendToLayer(String name) {
		List list = new ArrayList();
		
		if(_panel.getSelection().getObjectCount() > 0) {
			list.addAll(_panel.getSelection().getObjectList());
		}
		if(_panel.getSelection().getLinkCount() > 0) {
			list.addAll(_panel.getSelection().getLinkList());
		}
		if(_panel.getSelection().getDescriptionCount() > 0) {
			for(int i=0; i<_panel.getSelection().getDescriptionCount(); i++) {
				Description desc = _panel.getSelection().getDescription(i);
				if(_mappings.containsDescription(desc)) {
					list.add(desc);
				}
			}
		}
		
		// 1. selectionに繋がるobjectとlinkを辿って列挙．
		boolean bLoop = true;
		// Grows the set until a pass adds nothing: objects bring every link on their connectors,
		// and links bring their input and output objects. Example: selecting object A, linked to B
		// by L, adds L in the first pass and B in the second, then B's other links, so a whole
		// connected group moves together.
		while(bLoop) {
			bLoop = false;
			List list2 = new ArrayList();
			
			for(int i=0; i<list.size(); i++) {
				Object o = list.get(i);
				if(o instanceof BaseObject) {
					BaseObject obj = (BaseObject)o;
					Iterator it = obj.getConnectors();
					while(it.hasNext()) {
						Connector con = (Connector)it.next();
						for(int j=0; j<con.getLinkCount(); j++) {
							Link link = con.getLink(j);
							if(!list.contains(link) && !list2.contains(link)) {
								list2.add(link);
							}
						}
					}
				} else if(o instanceof Link) {
					Link link = (Link)o;
					BaseObject obj;
					obj = link.getInputObject();
					if(obj != null && !list.contains(obj) && !list2.contains(obj)) {
						list2.add(obj);
					}
					obj = link.getOutputObject();
					if(obj != null && !list.contains(obj) && !list2.contains(obj)) {
						list2.add(obj);
					}
				}
			}
			if(list2.size() > 0) {
				list.addAll(list2);
				bLoop = true;
			}
		}
		
		// 2. objectとlinkのlayerを変更．
		for(int i=0; i<list.size(); i++) {
			// Items that are neither objects nor links are treated as descriptions, the only other
			// kind the list can hold.
			Object o = list.get(i);
			if(o instanceof BaseObject) {
				((BaseObject)o).setLayer(name);
			} else if(o instanceof Link) {
				((Link)o).setLayer(name);
			} else {
				((Description)o).setLayer(name);
			}
		}
		_panel.repaint();
		_outputTable.repaint();
		_panel.getSelection().clear();
		
		return list;
	}
	
	///////////////////////////////////////////////////////////
	// LayerChangeListener
	///////////////////////////////////////////////////////////

	private class LayerChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			doLayerChanged();
		}
	}
	
	/**
	 * Moves the single panel scroll pane into the selected tab and leaves a new placeholder in the
	 * tab it left. If the panel shows all layers (its layer is null), that stays so; otherwise the
	 * panel switches to the selected tab's layer. Does nothing while a layer is being removed.
	 */
	private void doLayerChanged() {
		if(_bLayerRemoving) return;
		
		// パネルを選択されたタブに付け替える．
		int n = _tab.indexOfComponent(_panelScrollPane);
		if(n != -1) {
			_tab.setComponentAt(n, new JPanel());
		}
		n = _tab.getSelectedIndex();
		_tab.setComponentAt(n, _panelScrollPane);

		String layer = _tab.getTitleAt(n);
		if(_panel.getLayer() != null) {
			_panel.setLayer(layer);
		}

		_outputTable.repaint();
	}
	
	////////////////////////////////////////////////////
	// Action系のメニューアイテム取得メソッド
	////////////////////////////////////////////////////

	public Action createAddLayerAction() {
		return new AddLayerAction(_tab.getSelectedIndex());
	}

	public Action createCloneLayerAction() {
		return new CloneLayerAction(_tab.getSelectedIndex());
	}

	protected PropertyEditable getMapperComponent() {
		MappingContext mc = (MappingContext)(_mappings.getContext());

		FlowMappingContext fmc = null;
		PropertyEditable c = null;
		if(mc instanceof FlowMappingContext) {
			fmc = (FlowMappingContext)mc;

			c = fmc.getParentComponent();
		} else if(mc instanceof FunctionContext) {
			FunctionContext flc = (FunctionContext)mc;
	
			c = flc.getFunction();
		}
		
		return c;
	}
	
	/**
	 * Captures the tab index when created. The new layer goes right after that tab when both have
	 * the same conditioned state, otherwise at the plain/conditioned boundary. Example: with plain
	 * tabs 0 to 2 and conditioned tabs 3 and 4, a conditioned layer added from tab 1 goes to 3,
	 * and so does a plain layer added from tab 4.
	 */
	private class AddLayerAction extends AbstractAction {
		private int _idx;
	
		public AddLayerAction(int idx) {
			_idx = idx;
			putValue(Action.NAME, UI.ADD_LAYER);
			setEnabled(isEditable());
		} 
		
		public void actionPerformed(ActionEvent e) {
			if(!isEditable()) return;
			
			LayerDialog dlg = new LayerDialog(_tab, UI.ADD_LAYER,
					new Layer(getDefaultName()), getMapperComponent());
			try {
				dlg.setConditionEnabled(_mappings.isLayerConditionEnabled());
				dlg.setVisible(true);
				if(dlg.isOK()) {
					Layer lNew = dlg.getLayer();
					Layer lOld = getLayer(_idx);
					boolean bNew = lNew.getCondition() != null;
					boolean bOld = lOld.getCondition() != null;
					
					int idx = _idx + 1;
					
					if(bNew != bOld) {
						idx = getLayerCount(false);
					}
					
					insertLayer(lNew, idx);
					_panel.fireUndoableEditHappened(new LayerCommand.Add(MapperContainer.this,
							lNew, idx));
					_tab.getDelButton().setEnabled(getLayerCount() > 1);
				}
			} finally {
				dlg.dispose();
			}
		}
		
		/**
		 * Picks the first free name made of LABEL_LAYER followed by 1, 2, 3 and so on.
		 */
		private String getDefaultName() {
			int n = 1;
			String s;
	
			do {
				s = UI.LABEL_LAYER + Integer.toString(n++);
			} while(_tab.indexOfTab(s) != -1);
			
			return s;
		}
	}

	/**
	 * Inserts the new layer the way AddLayerAction does. It then selects every object, link and
	 * description of the source layer and pastes them with zero offset, after insertLayer has made
	 * the new layer current.
	 */
	private class CloneLayerAction extends AbstractAction {
		private int _idx;
	
		public CloneLayerAction(int idx) {
			_idx = idx;
			putValue(Action.NAME, UI.CLONE_LAYER);
			setEnabled(isEditable());
		} 
		
		public void actionPerformed(ActionEvent e) {
			if(!isEditable()) return;
			
			Layer targetLayer = getLayer(_idx);
			LayerDialog dlg = new LayerDialog(_tab, UI.CLONE_LAYER,
					new Layer(getDefaultName()), getMapperComponent());
			try {
				dlg.setConditionEnabled(_mappings.isLayerConditionEnabled());
				dlg.setVisible(true);
				if(!dlg.isOK()) return;

				Layer newLayer = dlg.getLayer();
				boolean bNew = newLayer.getCondition() != null;
				boolean bOld = targetLayer.getCondition() != null;
				
				int idx = _idx + 1;
				
				if(bNew != bOld) {
					idx = getLayerCount(false);
				}
				
				insertLayer(newLayer, idx);
				_panel.fireUndoableEditHappened(new LayerCommand.Add(
						MapperContainer.this, newLayer, idx));
				
				Selection sel = getSelection();
				sel.clear();
				
				Iterator it = _mappings.objects();
				while(it.hasNext()) {
					BaseObject obj = (BaseObject)it.next();
					if(targetLayer.getName().equals(obj.getLayer())) sel.addObject(obj);
				}
				it = _mappings.links();
				while(it.hasNext()) {
					Link link = (Link)it.next();
					if(targetLayer.getName().equals(link.getLayer())) sel.addLink(link);
				}
				it = _mappings.descriptions();
				while(it.hasNext()) {
					Description desc = (Description)it.next();
					if(targetLayer.getName().equals(desc.getLayer())) sel.addDescription(desc);
				}
				
				SelectionTransferable st = _panel.createSelectionTransferable(sel);
				_panel.pasteSelection(st, 0, 0, 0);
				
				_tab.getDelButton().setEnabled(getLayerCount() > 1);
				
			} finally {
				dlg.dispose();
			}
		}
		
		/**
		 * The default name is the source name plus FILE_COPY_SUFFIX, then with 2, 3 and so on
		 * appended until the name is free.
		 */
		private String getDefaultName() {
			String base = getLayer(_idx).getName() + UI.FILE_COPY_SUFFIX;
			if(_tab.indexOfTab(base) == -1) return base;
			
			int n = 2;
			String s;
	
			do {
				s = base + Integer.toString(n++);
			} while(_tab.indexOfTab(s) != -1);
			
			return s;
		}
	}
	
	/**
	 * Disabled when read-only or when only one layer exists, so this action is not offered for the
	 * last layer.
	 */
	public Action createRemoveLayerAction() {
		Action ret = new RemoveLayerAction();
		boolean bEnabled = isEditable();
		if(_tab.getTabCount() == 1) bEnabled = false;
		ret.setEnabled(bEnabled);
		return ret;
	}

	private class RemoveLayerAction extends AbstractAction {
		
		public RemoveLayerAction() {
			int key = KeyEvent.VK_R;
			putValue(Action.NAME, UI.REMOVE_LAYER + "(" + (char)key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
		}

		public void actionPerformed(ActionEvent e) {
			if(!isEditable()) return;
			
			// After confirmation, the layer's objects, links and descriptions are removed through
			// CoreUtil, then the layer itself. Both edits go into one CompoundEdit, so one undo
			// restores the layer and its contents. The index is taken before removal for
			// LayerCommand.Remove.
			int idx = _tab.getSelectedIndex();
			String name = _tab.getTitleAt(idx);
			Layer l = _mappings.getLayer(name);

			// 確認で了承されなければ中止する．
			if(MessageDialog.showConfirm(1005, UI.LABEL_LAYER, name, 0) != 0) {
				return;
			}
 
			List objList = null;
			List linkList = null;
			List descList = null;
			
			Iterator it = _mappings.objects();
			while(it.hasNext()) {
				BaseObject obj = (BaseObject)it.next();
				if(name.equals(obj.getLayer())) {
					if(objList == null) objList = new ArrayList();
					objList.add(obj);
				}
			}
			it = _mappings.links();
			while(it.hasNext()) {
				Link link = (Link)it.next();
				if(name.equals(link.getLayer())) {
					if(linkList == null) linkList = new ArrayList();
					linkList.add(link);
				}
			}
			it = _mappings.descriptions();
			while(it.hasNext()) {
				Description desc = (Description)it.next();
				if(name.equals(desc.getLayer())) {
					if(descList == null) descList = new ArrayList();
					descList.add(desc);
				}
			}
			
			CompoundEdit ce = null;
			if(objList != null || linkList != null || descList != null) {
				ce = new CompoundEdit();
				ce.addEdit(CoreUtil.removeObjects(_mappings, objList, linkList, descList));
			}

			removeLayer(l, true);

			UndoableEdit undo = new LayerCommand.Remove(MapperContainer.this, l, idx);
			if(ce != null) {
				ce.addEdit(undo);
				ce.end();
				undo = ce;
			}
			_panel.fireUndoableEditHappened(undo);
			_tab.getDelButton().setEnabled(getLayerCount() > 1);
		}
	}
	
	public Action createMapperSimulateAction() {
		return new MapperSimulateAction();
	}
	
	/**
	 * Starts a mapping simulation for the current layer in the application's result pane, if there
	 * is one. From the output table popup it passes the serialize names of selected leaf rows that
	 * are not ignored for serialization. From the buttons and the menu it passes an empty filter.
	 */
	private class MapperSimulateAction extends AbstractAction {
		// 出力テーブルで選択された項目のみを対象とするか．
		private boolean checkSelectedRow = false;
		
		public MapperSimulateAction() {
			this(false);
		}
		
		public MapperSimulateAction(boolean checkSelected) {
			checkSelectedRow = checkSelected;
			
			int key = KeyEvent.VK_M;
			putValue(Action.NAME, UI.MENU_MAPPER_SIMULATE + "(" + (char)key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
		} 
		
		public void actionPerformed(ActionEvent e) {
			Mappings mps = getMappings();
			List<String> filterItems = Collections.EMPTY_LIST;
			if(checkSelectedRow) {
				filterItems = new ArrayList<String>();
				
				// OutputTableで選択されている項目名を取得．
				int len = _outputTable.getRowCount();
				for(int rr=0; rr<len; ++rr) {
					if(_outputTable.isRowSelected(rr)) {
						MappingWrapper itm = (MappingWrapper)_outputTable.getValueAt(rr, 0);
						if(!itm.isIgnoreSerialize() && !itm.hasChildren()) {
							filterItems.add(itm.getSerializeName());
						}
					}
				}
			}

			MappingSimulateContext context = new MappingSimulateContext(mps, getCurrentLayer());
			context.setItemFilter(filterItems);

			DesignerApp app = (DesignerApp)Application.getInstance();
			MappingSimulateResultPane pane = app.getMappingSimulateResultPane();
			if(pane != null) {
				pane.setContext(context);
			}
		}
	}
	
	public Action createChangeLayerNameAction() {
		return new ChangeLayerNameAction();
	}

	private class ChangeLayerNameAction extends AbstractAction {
		public ChangeLayerNameAction() {
			int key = KeyEvent.VK_C;
			putValue(Action.NAME, UI.CHANGE_LAYER + "(" + (char)key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
			setEnabled(isEditable());
		}

		public void actionPerformed(ActionEvent e) {
			doAction();
		}
		
		/**
		 * Returns true only when the dialog was confirmed with a changed layer. When the condition
		 * state changed, the layer moves to the boundary of its new group, ending up last among
		 * the plain layers or first among the conditioned ones.
		 */
		public boolean doAction() {
			String name = _tab.getTitleAt(_tab.getSelectedIndex());
			Layer l = _mappings.getLayer(name);
			
			LayerDialog dlg = new LayerDialog(_tab, UI.CHANGE_LAYER, l, getMapperComponent());
			try {
				dlg.setConditionEnabled(_mappings.isLayerConditionEnabled());
				dlg.setEditable(isEditable());
				dlg.setVisible(true);
				if(!dlg.isOK()) return false;
				
				Layer l2 = dlg.getLayer();
				if(l2.equals(l)) return false;
				
				boolean bCond1 = l.getCondition() != null;
				boolean bCond2 = l2.getCondition() != null;

				changeLayer(l, l2);

				UndoableEdit undo = new LayerCommand.Change(MapperContainer.this, l, l2);

				// l1->l2で条件有無が変化した場合は位置も変更する．
				if(bCond1 != bCond2) {
					int prev = indexOfLayer(l2.getName());
					int next = getLayerCount(false);
					
					// When the layer became plain, getLayerCount(false) already counts it, hence
					// the decrement. Example: plain 0 to 2 and conditioned 3 and 4; tab 4 losing
					// its condition gives 4 - 1 = 3, and tab 1 gaining one gives 2, which after
					// its removal is the first conditioned slot.
					if(!bCond2) --next;
					
					if(prev != next) {
						CompoundEdit ce = new CompoundEdit();
						ce.addEdit(undo);
						
						removeLayer(l2, false);
						ce.addEdit(new LayerCommand.Remove(MapperContainer.this, l2, prev));
						
						insertLayer(l2, next);
						ce.addEdit(new LayerCommand.Add(MapperContainer.this, l2, next));
						
						ce.end();
						undo = ce;
						
						// removeLayer ran with false, so the panel moves to the selected tab here,
						// once the reinsertion is done.
						doLayerChanged();
					}
				}
				_panel.fireUndoableEditHappened(undo);
				
				return true;
			} finally {
				dlg.dispose();
			}
		}
	}

	public Action createListLayerAction() {
		return new ListLayerAction();
	}
	
	private class ListLayerAction extends AbstractAction {
		public ListLayerAction() {
			putValue(Action.NAME, UI.LIST_LAYER);
		}

		public void actionPerformed(ActionEvent e) {
			doAction();
		}
		
		public void doAction() {
			ListLayerDialog dlg = new ListLayerDialog(MapperContainer.this);
			dlg.setVisible(true);
			dlg.dispose();
		}
	}
	
	/**
	 * One item per tab, with the current layer disabled; the first nine get mnemonics 1 to 9,
	 * shown in their names. The menu is enabled only with several tabs, a non-empty selection and
	 * the panel showing a single layer.
	 */
	public JMenu createSendToLayerMenu() {
		String current = _tab.getTitleAt(_tab.getSelectedIndex());
		
		JMenu menu = new JMenu(UI.SEND_TO_LAYER + "(S)");
		menu.setMnemonic(KeyEvent.VK_S);

		if(_tab.getTabCount() > 1) {
			for(int i=0; i<_tab.getTabCount(); i++) {
				String name = _tab.getTitleAt(i);
				Action a = new SendToLayerAction(name);
				a.setEnabled(!current.equals(name));
				if(i < 9) {
					int n = KeyEvent.VK_1 + i;
					name = name + "(" + (char)n + ")";
					a.putValue(Action.MNEMONIC_KEY, new Integer(n));
				}
				a.putValue(Action.NAME, name);
				menu.add(a);
			}
		}
		menu.setEnabled(_tab.getTabCount() > 1 && _panel.getSelection().size() > 0 && _panel.getLayer() != null);
		return menu;
	}
	
	private class SendToLayerAction extends AbstractAction {
		private String _name;
		
		public SendToLayerAction(String name) {
			_name = name;
			setEnabled(isEditable());
		}

		public void actionPerformed(ActionEvent e) {
			// The source layer name is read before the move, so LayerCommand.SendTo records both
			// the source and the target names.
			String s = _tab.getTitleAt(_tab.getSelectedIndex());
			List list = sendToLayer(_name);
			_panel.fireUndoableEditHappened(new LayerCommand.SendTo(
					MapperContainer.this, s, _name, list));
		}

	}
	
	public JCheckBoxMenuItem createShowAllLayerMenu() {
		JCheckBoxMenuItem menu = new JCheckBoxMenuItem(new ShowAllLayerAction());
		menu.setSelected(_panel.getLayer() == null);
		menu.setEnabled(_tab.getTabCount() > 1);
		return menu;
	}
	
	private class ShowAllLayerAction extends AbstractAction {
		private String _name;
		
		public ShowAllLayerAction() {
			int key = KeyEvent.VK_A;
			putValue(Action.NAME, UI.SHOW_ALL_LAYER + "(" + (char)key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
		}

		public void actionPerformed(ActionEvent e) {
			// Toggles between showing all layers (null) and showing the selected tab's layer.
			String s = (_panel.getLayer() == null) ? _tab.getTitleAt(_tab.getSelectedIndex()) : null;
			_panel.setLayer(s);
			_panel.repaint();
		}
	}
	
	public JCheckBoxMenuItem createSelectionBoldMenu() {
		JCheckBoxMenuItem menu = new JCheckBoxMenuItem(new SelectionBoldAction());
		menu.setSelected(isSelectionBold());
		return menu;
	}
	
	private class SelectionBoldAction extends AbstractAction {
		public SelectionBoldAction() {
			int key = KeyEvent.VK_B;
			putValue(Action.NAME, UI.SELECTION_BOLD + "(" + (char)key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
		}

		public void actionPerformed(ActionEvent e) {
			setSelectionBold(!isSelectionBold());
		}
	}
	
	public static JMenu createChangeSelectionLinkModeMenu() {
		JMenu menu = new JMenu(UI.MAPPER_MATCHING_METHOD);
		
		menu.add(createLinkModeMenu(UI.MAPPER_MATCHING_SEQUENCE, SELECTION_LINK_SEQUENCE));
		menu.add(createLinkModeMenu(UI.MAPPER_MATCHING_SPACE, SELECTION_LINK_SPACE));
		menu.add(createLinkModeMenu(UI.MAPPER_MATCHING_NAME, SELECTION_LINK_NAME));
		menu.add(createLinkModeMenu(UI.MAPPER_MATCHING_SELECTED, SELECTION_LINK_SELECTED));
				
		return menu;
	}

	/**
	 * The current mode appears as a checked checkbox item whose action is disabled; the other
	 * modes are plain items. The items reflect LINK_MODE as it was when the menu was built.
	 */
	private static JMenuItem createLinkModeMenu(String caption, int mode) {
		Action a = new ChangeSelectionLinkModeAction(caption, mode);
		if(mode == LINK_MODE) {
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(a);
			item.setSelected(true);
			return item;
		} else {
			return new JMenuItem(a);
		}
	}
	
	private static class ChangeSelectionLinkModeAction extends AbstractAction {
		private int _mode;
		
		public ChangeSelectionLinkModeAction(String caption, int mode) {
			putValue(Action.NAME, caption);
			_mode = mode;
			setEnabled(mode != LINK_MODE);
		}

		public void actionPerformed(ActionEvent e) {
			LINK_MODE = _mode;
		}
	}
	
	/**
	 * Before layout this component's width is 0, so the width of the nearest ancestor with a
	 * positive width is used instead; 0 if none has one.
	 */
	private int getFrameWidth() {
		int fw = getWidth();
		if(fw == 0) {
			for(Component c = getParent(); c != null; c = c.getParent()) {
				fw = c.getWidth();
				if(fw > 0) {
					return fw;
				}
			}
			return fw;
		}
		return fw;
	}
	
	//////////
	// FrameInfo
	//////////

	public void applyFrameInfo(FrameInfo fi) {
		// Saved widths from FrameInfo are used when they are non-zero. Otherwise each table gets
		// the smaller of 30% of the frame and its image width plus 10; e.g. a frame 1000 wide and
		// an image width of 200 give 210.
		int
				iw = 0,
				ow = 0;
		
		int fw = getFrameWidth();
		if(fi != null) {
			iw = fi.getInputWidth();
			ow = fi.getOutputWidth();
		}
		if(iw == 0) iw = (int)Math.min(fw * 0.3, _inputTable.getImageWidth()+10);
		if(ow == 0) ow = (int)Math.min(fw * 0.3, _outputTable.getImageWidth()+10);
		setInputWidth(iw);
		setOutputWidth(ow);
	}

	//////////
	// ImageHolder
	//////////
	
	public Icon getIcon() {
		return IconConstants.FUNCTION16;
	}
	
	public int getImageLabelHeight() {
		// Space for the layer title above an exported image, given only when there are several
		// layers, the same rule createImage uses for drawing the title.
		return (_tab.getTabCount() > 1) ? 18 : 0;
	}
	
	public String getShortTitle() {
		return _mappings.getName();
	}
	
	public int getImageCount() {
		return _tab.getTabCount();
	}
	
	/**
	 * Renders layer idx as input table, panel and output table side by side, with 1-pixel lines
	 * between them and, when there are several layers, the tab title above. It clears all
	 * selections and expands mapped items first, so exporting changes what is shown on screen.
	 */
	public BufferedImage createImage(Rectangle minRect, int idx) {
		if(idx < 0 || idx >= getImageCount()) return null;
		
		_panel.getSelection().clear();
		_inputTable.clearSelection();
		_outputTable.clearSelection();

		// マッピングされた項目を展開した状態で画像を作成する
		_inputTable.expandMappedItem();
		_outputTable.expandMappedItem();
		
		Dimension d = _panel.preferredLayoutSize();
		Dimension itSize = _inputTable.getPreferredSize();
		Dimension otSize = _outputTable.getPreferredSize();

		// Width example: input 200, panel 500 and output 180 give 200 + 1 + 500 + 180 + 1 = 882.
		// The height is that of the tallest of the three parts.
		int imgWidth = _inputTable.getImageWidth() + 1 + d.width + _outputTable.getImageWidth() + 1;
		int imgHeight = Math.max(d.height, Math.max(itSize.height, otSize.height));
		
		Rectangle r = new Rectangle(0, 0, imgWidth, imgHeight);
		if(minRect != null) r.add(minRect);
		
		JLabel label = new JLabel();
		label.setBorder(new EmptyBorder(2, 2, 2, 2));
		boolean bMulti = _tab.getTabCount() > 1;
		
		int height = imgHeight;
		int width = imgWidth;
		if(bMulti) {
			label.setText(_tab.getTitleAt(idx));
			label.setSize(label.getPreferredSize());
			height += label.getHeight() + 1;
		}

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.black);

		int y = 0;
		if(bMulti) {
			label.paint(g);
			y += label.getHeight();
			g.drawLine(0, y, width, y);
			y++;
		}
		
		width = _inputTable.paintImage(g, 0, y);
		g.drawLine(width, y, width, height);
		
		// The panel is painted through a Graphics translated and clipped to its column, starting
		// just right of the separator line.
		_panel.paintImage(g.create(width + 1, y, d.width, height), _tab.getTitleAt(idx),
							new Rectangle(0, y, d.width, height));

		width += d.width + 1;
		g.drawLine(width, y, width, height);
		
		width++;
		
		width += _outputTable.paintImage(g, width, y);
		
		return image;
	}

	//////////////////////////
	// TabColorProvider

	public Color getBackgroundAt(int tabIndex) {
		// Conditioned layers get CONDITION_COLOR; other layers use the pane background.
		Layer l = _mappings.getLayer(_tab.getTitleAt(tabIndex));
		if(l != null && l.getCondition() != null) {
			return CONDITION_COLOR;
		}
		return _tab.getBackground();
	}

	public Color getForegroudAt(int tabIndex) {
		return Color.black;
	}

	/**
	 * Tabにカラーをセットする場合のグラデーション量を指定する．
	 */
	public float getGradientRatio(int tabIndex) {
		return 0.5f;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// 内部クラス．
	////////////////////////////////////////////////////////////////////////////

	private class MyTabbedPaneUI extends Office2003JideTabbedPaneUI {
		/**
		 * Editing a tab title opens the layer dialog through ChangeLayerNameAction instead of
		 * editing in place, so a rename also updates objects, links, descriptions and undo.
		 */
		public boolean editTabAt(int idx) {
	        Action a = new ChangeLayerNameAction();
			return ((ChangeLayerNameAction)a).doAction();
		}
		/**
		 * Exposes the tab strip panel so the constructor can attach the drag recognizer and the
		 * drop target to it.
		 */
		public BasicJideTabbedPaneUI.ScrollableTabPanel getScrollableTabPanel() {
			return _tabScroller.tabPanel;
		}
	}
	
	/**
	 * Tabs sit at the bottom, with a trailing button panel. Each button click creates a new
	 * action, so the add action uses the tab selected at click time.
	 */
	private class DnDTabbedPane extends JideTabbedPane {
		public DnDTabbedPane() {
			super(JideTabbedPane.BOTTOM);

            setTabTrailingComponent(new TabButtonPanel());

            getAddButton().addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    new AddLayerAction(getSelectedIndex()).actionPerformed(e);
                }
            });

            getEditButton().addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    new ChangeLayerNameAction().doAction();
                }
            });

            getListButton().addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	new ListLayerAction().doAction();
                }
            });

            getDelButton().addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    new RemoveLayerAction().actionPerformed(e);
                }
            });

            getSimulateButton().addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    new MapperSimulateAction().actionPerformed(e);
                }
            });
        }
		
		/**
		 * The area from the top of the pane to the bottom of the last tab. It reads the last tab's
		 * bounds, so at least one tab must exist.
		 */
		private Rectangle getTabAreaBound() {
			Rectangle lastTab = getUI().getTabBounds(this, getTabCount()-1);
			return new Rectangle(
					0, 0, getWidth(),
					lastTab.y + lastTab.height);
		}
		
		/**
		 * The drop marker is painted after the children, so it lies on top of the tabs.
		 */
		public void paintChildren(Graphics g) {
			super.paintChildren(g);
			
			if(_dragTabIndex >= 0) {				
				Graphics2D g2 = (Graphics2D)g;
				g2.setPaint(LAYER_DRAG_COLOR);
				g2.fill(_lineRect);
			}
		}
		
		public JButton getAddButton() {
			TabButtonPanel panel = (TabButtonPanel)getTabTrailingComponent();
			return panel.getAddButton();
		}
		public JButton getEditButton() {
			TabButtonPanel panel = (TabButtonPanel)getTabTrailingComponent();
			return panel.getEditButton();
		}
		public JButton getListButton() {
			TabButtonPanel panel = (TabButtonPanel)getTabTrailingComponent();
			return panel.getListButton();
		}
		public JButton getDelButton() {
			TabButtonPanel panel = (TabButtonPanel)getTabTrailingComponent();
			return panel.getDelButton();
		}
		public JButton getSimulateButton() {
			TabButtonPanel panel = (TabButtonPanel)getTabTrailingComponent();
			return panel.getSimulateButton();
		}
		/**
		 * Option components are appended after the five buttons, and the panel is resized to its
		 * new preferred size.
		 */
		public void addOptionComponent(Component c) {
			TabButtonPanel panel = (TabButtonPanel)getTabTrailingComponent();
			panel.add(c);
			panel.setSize(panel.getPreferredSize());
		}
	}
	
	/**
	 * Five buttons in the order add, delete, edit, list and simulate; DnDTabbedPane wires their
	 * actions.
	 */
	private static class TabButtonPanel extends JPanel implements UIResource {
		private JButton _btnAdd;
		private JButton _btnDel;
		// 名前変更
		private JButton _btnEdit;
		// レイヤ名一覧
		private JButton _btnList;
		// Mapperシミュレート用．
		private JButton _btnSimulate;
		
		public TabButtonPanel() {
			BoxLayout layout = new BoxLayout(this, BoxLayout.X_AXIS);
			setLayout(layout);
			
			Insets margin = new Insets(0, 0, 0, 0);

			_btnAdd = new JButton(IconConstants.getImageIcon("layer_add.png"));
			_btnAdd.setMargin(margin);
			_btnAdd.setToolTipText(UI.ADD_LAYER);
			_btnDel = new JButton(IconConstants.getImageIcon("layer_delete.png"));
			_btnDel.setMargin(margin);
			_btnDel.setToolTipText(UI.REMOVE_LAYER);
			_btnEdit = new JButton(IconConstants.getImageIcon("edit16.png"));
			_btnEdit.setMargin(margin);
			_btnEdit.setToolTipText(UI.CHANGE_LAYER);
			_btnList = new JButton(IconConstants.getImageIcon("layer_list.png"));
			_btnList.setMargin(margin);
			_btnList.setToolTipText(UI.LIST_LAYER);

			_btnSimulate = new JButton(IconConstants.getImageIcon("mapper_debug.png"));
			_btnSimulate.setMargin(margin);
			_btnSimulate.setToolTipText(UI.LABEL_MAPPING_SIMULATE);
			
			add(_btnAdd);
			add(_btnDel);
			add(_btnEdit);
			add(_btnList);
			add(_btnSimulate);
		}
		
		public JButton getAddButton() { return _btnAdd; }
		public JButton getDelButton() { return _btnDel; }
		public JButton getEditButton() { return _btnEdit; }
		public JButton getListButton() { return _btnList; }
		public JButton getSimulateButton() { return _btnSimulate; }
	}

	// タブ領域へのレイヤのドロップを受け付けるリスナ．
	private class CDropTargetListener implements DropTargetListener {
		/**
		 * Accepts a drag only if its first current flavor is supported and a tab drag from this
		 * container is in progress.
		 */
		public void dragEnter(DropTargetDragEvent e) {
			if(isDragAcceptable(e)) {
				e.acceptDrag(e.getDropAction());
			} else {
				e.rejectDrag();
			}
		}
		public void dragExit(DropTargetEvent e) { 
		}

		public void dropActionChanged(DropTargetDragEvent e) {	}

		public void dragOver(DropTargetDragEvent e) {
			if(!isDragAcceptable(e)) return;
			
			Point tabPt = e.getLocation();
			
			tabPt = SwingUtilities.convertPoint(e.getDropTargetContext().getComponent(), tabPt, _tab);
			int idx = getTargetTabIndex(tabPt);
			boolean bAccept = isTabDropAcceptable(_dragTabIndex, idx);
			
			// The marker shows only for a slot inside the dragged layer's group that would
			// actually move the layer. Slot 0 marks the left edge of the first tab, a slot equal
			// to the tab count marks the right edge of the last tab, and any other slot marks the
			// right edge of tab idx-1.
			if(bAccept && (idx >= 0 &&
					_dragTabIndex != idx &&
					idx - _dragTabIndex != 1)) {
				if(idx == 0) {
					Rectangle rect = _tab.getBoundsAt(0);
					_lineRect.setRect(-1, rect.y, LAYER_DRAG_LINEWIDTH, rect.height);
				} else if(idx == _tab.getTabCount()) {
					Rectangle rect = _tab.getBoundsAt(_tab.getTabCount()-1);
					_lineRect.setRect(rect.x + rect.width - 1, rect.y, LAYER_DRAG_LINEWIDTH, rect.height);
				} else {
					Rectangle rect = _tab.getBoundsAt(idx-1);
					_lineRect.setRect(rect.x + rect.width - 1, rect.y, LAYER_DRAG_LINEWIDTH, rect.height);
				}
			} else {
				_lineRect.setRect(0, 0, 0, 0);
			}
			_tab.repaint();
		}

		public void drop(DropTargetDropEvent e) {
			Point tabPt;
			
			tabPt = e.getLocation();
			tabPt = SwingUtilities.convertPoint(e.getDropTargetContext().getComponent(), tabPt, _tab);
			int idx = getTargetTabIndex(tabPt);

			// On an accepted drop, convertTab moves the layer and records an undo edit. The drop
			// is reported as completed or not either way.
			if(isDropAcceptable(e) && isTabDropAcceptable(_dragTabIndex, idx)) {
				convertTab(_dragTabIndex, idx);
				e.dropComplete(true);
			} else {
				e.dropComplete(false);
			}
			
			repaint();
		}
		
		public boolean isDragAcceptable(DropTargetDragEvent e) {
			Transferable t = e.getTransferable();
			if(t == null) return false;
			
			DataFlavor[] f = e.getCurrentDataFlavors();
			if(t.isDataFlavorSupported(f[0]) &&
					_dragTabIndex >= 0) {
				return true;
			}
			return false;
		}

		public boolean isDropAcceptable(DropTargetDropEvent e) {
			Transferable t = e.getTransferable();
			if(t == null) return false;
			
			DataFlavor[] f = t.getTransferDataFlavors();
			if(t.isDataFlavorSupported(f[0]) &&
					_dragTabIndex >= 0) {
				return true;
			}
			return false;
		}
	}

	// タブドラッグ＆ドロップ関連．
	private int _dragTabIndex = -1;

	/**
	 * Maps a point to an insertion slot. Each tab rectangle is shifted left by half its width, so
	 * slot i covers the right half of tab i-1 and the left half of tab i. Example: tabs 100 wide
	 * at x 0, 100 and 200: x 120 gives 1, and x 260 falls in the last tab's right half and gives
	 * 3, the tab count. Any other point gives -1.
	 */
	private int getTargetTabIndex(Point tabPt) {
		int i = 0;
		
		for(i=0; i<_tab.getTabCount(); ++i) {
			Rectangle r = _tab.getBoundsAt(i);
			r.setRect(r.x - r.width/2, r.y, r.width, r.height);
			if(r.contains(tabPt)) {
				return i;
			}
		}
		
		// 最後のタブの右半分なら末尾とする．
		Rectangle r = _tab.getBoundsAt(_tab.getTabCount()-1);
		r.setRect(r.x + r.width/2, r.y, r.width, r.height);
		return r.contains(tabPt) ? _tab.getTabCount() : -1;
	}
	
	/**
	 * A layer may move only within its group: plain layers to slots 0 through the plain count,
	 * conditioned layers to slots from the plain count through the total. Example with 3 plain and
	 * 2 conditioned layers: plain slots 0 to 3, conditioned slots 3 to 5.
	 */
	private boolean isTabDropAcceptable(int cur, int next) {
		boolean bCond = getLayer(cur).getCondition() != null;
		int spos, epos;
		if(bCond) {
			spos = getLayerCount(false);
			epos = getLayerCount();
		} else {
			spos = 0;
			epos = getLayerCount(false);
		}
		return (next >= spos && next <= epos);
	}
	
	/**
	 * Moves a layer from prev to slot next as a remove plus an insert in one CompoundEdit, then
	 * puts the panel on the selected tab. Moving right lowers next by one because the removal
	 * shifts later tabs; e.g. tab 1 dropped at slot 4 is reinserted at 3.
	 */
	private void convertTab(int prev, int next) {
		if(next < 0 || prev == next) return;
		
		if(prev < next) --next;

		CompoundEdit ce = new CompoundEdit();
		Layer lPrev = getLayer(prev);
		
		removeLayer(lPrev, false);
		ce.addEdit(new LayerCommand.Remove(this, lPrev, prev));

		insertLayer(lPrev, next);
		ce.addEdit(new LayerCommand.Add(this, lPrev, next));
		
		ce.end();
		_panel.fireUndoableEditHappened(ce);
		
		doLayerChanged();
	}

	////////////////////////////////////////////////////////////////////////////
	// UndoableEditListenerの一部．
	////////////////////////////////////////////////////////////////////////////
	
	void checkUndoableEditEvent(UndoableEditEvent e) {
		// An undoable edit may change the number of layers, so the delete button's state is
		// refreshed from the current count.
		_tab.getDelButton().setEnabled(getLayerCount() > 1);
	}

	////////////////////////////////////////////////////////////////////////////
	// Mapper-PanelおよびTableのリサイズ，スクロール等の同期化．
	////////////////////////////////////////////////////////////////////////////
	private MapperContainerSynchronizer _synchronizer = null;
	
	/**
	 * Replaces the synchronizer: the old one is detached from both tables and the tab pane before
	 * the new one is attached, and null only detaches.
	 */
	public void setSynchronizer(MapperContainerSynchronizer s) {
		if(_synchronizer != null) {
			_inputTable.removeComponentListener(_synchronizer);
			_outputTable.removeComponentListener(_synchronizer);
			_tab.removeChangeListener(_synchronizer);
		}
		
		_synchronizer = s;
		
		if(_synchronizer != null) {
			_inputTable.addComponentListener(_synchronizer);
			_outputTable.addComponentListener(_synchronizer);
			_tab.addChangeListener(_synchronizer);
		}
	}
	
	public MapperContainerSynchronizer getSynchronizer() {
		return _synchronizer;
	}
}
