/*
 * Draws, per mapping layer, a figure of the layer's objects and the links between them, and keeps
 * link ends that touch the input or output table level with that table's rows as the figure
 * scrolls. initPane builds per-layer Item lists from the mappings (only objects reached backwards
 * from filtered output items when a filter is set), sorts and compacts their coordinates, builds
 * Arrow lists from the links, and replaces every tab with one scrollable FigurePane per layer.
 * Arrows that end at a table keep the row's y in table space and a converted y in figure space;
 * updateTableLinkPoint recomputes the converted y whenever a figure scrolls. setResultRecord marks
 * failed functions, setBoldCondition highlights the chain feeding chosen output items, and clicks
 * on any figure are passed to the listeners in contentMouseListener. Items are recreated by each
 * initPane, so error and highlight marks must be applied again after it.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.mapper.Layer;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperConnector;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowengine2.execute.MappingResultItem;
import com.pelvonia.asteria.flowengine2.execute.MappingResultRecord;
import com.pelvonia.gui.line.CurvedLink;
import com.pelvonia.gui.line.DirectLink;
import com.pelvonia.gui.line.HookedLink;
import com.pelvonia.gui.line.LinkLine;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 出力処理結果明細のうち、図の出力を行うパネル。
 *
 */
public class MappingFigurePane extends MappingBodyPane implements MouseListener, AdjustmentListener {

	/** 結果。 */
	private MappingResultRecord resultRecord = null;

	/** テーブルの一行の高さ。 */
	public static final int TABLE_ROW_HEIGHT = 24;

	// 線種
	/** リンクの種類＝直線。 */
	public static final int LINK_DIRECT = 1;
	/** リンクの種類＝曲線。 */
	public static final int LINK_CURVE = 2;
	/** リンクの種類＝への字。 */
	public static final int LINK_HOOKED = 3;

	/**
	 * 図に描画するリンクの
	 * 種別＝入力。
	 */
	public static final int ARROW_TYPE_INPUT = 1;
	/**
	 * 図に描画するリンクの
	 * 種別＝出力。
	 */
	public static final int ARROW_TYPE_OUTPUT = 2;
	/**
	 * 図に描画するリンクの
	 * 種別＝ファンクション間。
	 */
	public static final int ARROW_TYPE_FUNCTION = 3;
	/**
	 * 図に描画するリンクの
	 * 種別＝対となる入力と出力に直結。
	 */
	public static final int ARROW_TYPE_DIRECT = 4;

	/** 図のグリッド：横。 */
	public static final int GRID_WIDTH = 34;

	/** 図のグリッド：縦。 */
	public static final int GRID_HEIGHT = 34;

	/** アイコンの隙間。 */
	public static final int ICON_GAP = 2;

	/** 線種。 */
	private static final BasicStroke GRID_STROKE = new BasicStroke(
			1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2.0f, new float[] { 2f }, 0.0f );

	/**
	 * コンストラクタ。
	 */
	public MappingFigurePane() {
		// The tabbed pane is pinned to all four edges so it fills this panel; it must stay child
		// 0, because getTabbedPane fetches it by index.
		SpringLayout layout = new SpringLayout();
		setLayout( layout );

		JTabbedPane tab = new JTabbedPane( JTabbedPane.BOTTOM );
		add( tab );
		layout.putConstraint( SpringLayout.WEST, tab, 0, SpringLayout.WEST, this );
		layout.putConstraint( SpringLayout.EAST, tab, 0, SpringLayout.EAST, this );
		layout.putConstraint( SpringLayout.NORTH, tab, 0, SpringLayout.NORTH, this );
		layout.putConstraint( SpringLayout.SOUTH, tab, 0, SpringLayout.SOUTH, this );
	}

	/**
	 * 選択されたレイヤーの名前を返す。
	 *
	 * @return レイヤーの名前。
	 */
	protected String getSelectedLayerName() {
		// Each tab holds a JScrollPane whose view is a FigurePane, so the layer name is read from
		// the view of the selected tab.
		FigurePane fp = getTabComponentAt( getTabbedPane().getSelectedIndex() );
		return fp == null ? null : fp.getLayerName();
	}

	/**
	 * タブを返す。
	 *
	 * @return タブ。
	 */
	protected JTabbedPane getTabbedPane() {
		return (JTabbedPane)getComponent( 0 );
	}

	/**
	 * 絵を描画しているタブ内のコンポーネントを返す。
	 *
	 * @param idx タブコンポーネントのインデックス値。
	 * @return タブ内のコンポーネント。
	 */
	protected FigurePane getTabComponentAt( int idx ) {
		JTabbedPane tab = getTabbedPane();
		// The casts assume every tab was built by initPane: a JScrollPane whose viewport view is a
		// FigurePane.
		return (FigurePane)((JScrollPane)tab.getComponentAt( idx )).getViewport().getView();
	}

	/**
	 * レイヤー名に対応した絵の描画を行うタブ内のコンポーネントを返す。
	 *
	 * @param layerName レイヤー名。
	 * @return タブ内のコンポーネント。
	 */
	protected FigurePane getTabComponent( String layerName ) {
		JTabbedPane tab = getTabbedPane();
		int tabCount = tab.getTabCount();
		// Linear search by the FigurePane's layer name; returns null when no tab shows that layer,
		// including when layerName is null, since equals(null) is false.
		for ( int tt = 0; tt < tabCount; tt++ ) {
			FigurePane fp = getTabComponentAt( tt );
			if ( fp.getLayerName().equals( layerName ) ) {
				return fp;
			}
		}

		return null;
	}

	/**
	 * コンポーネントを初期化する。
	 *
	 * @param c シミュレート用のコンテキスト情報。
	 * @param layerName レイヤーの名前。すべてのレイヤーを見せる場合はnull。
	 * @see MappingSimulateContext
	 */
	@Override
	protected void initPane( MappingSimulateContext c, String layerName ) {
		super.initPane( c, layerName );

		// ファンクションの項目を分析
		ItemComparator comp = new ItemComparator();
		// Items per layer, in the layer order of the LinkedHashMap from buildFigureData; that
		// order becomes the tab order below.
		Map<String, List<Item>> funcMap = buildFigureData();
		for ( Iterator<List<Item>> itr = funcMap.values().iterator(); itr.hasNext(); ) {
			List<Item> item = itr.next();
			// Sorting by x then y makes each column contiguous and top-to-bottom, which
			// correctCoordinate and horizontalMove depend on.
			Collections.sort( item, comp );
			// Must run before buildArrowData, because arrows copy their link points from the
			// adjusted Item coordinates.
			correctCoordinate( item );
		}

		//  ファンクション、レイヤー間のリンクを設定
		Map<String, List<Arrow>> arrowMap = buildArrowData(funcMap);

		//  古いタブを破棄する
		JTabbedPane tab = getTabbedPane();
		int tabCount = tab.getTabCount();
		for ( int tt = 0; tt < tabCount; tt++ ) {
			JScrollPane sp = (JScrollPane)tab.getComponentAt( tt );
			// Each old pane's scroll, click and selection listeners are detached before removeAll,
			// so discarded panes no longer call back into this panel.
			sp.getVerticalScrollBar().removeAdjustmentListener( this );
			FigurePane fp = (FigurePane)sp.getViewport().getView();
			fp.disposePane();
			fp.removeMouseListener( this );
		}
		tab.removeAll();

		//  各レイヤー別にタブを作成する
		for ( Iterator<String> layers = funcMap.keySet().iterator(); layers.hasNext(); ) {
			String layer = layers.next();
			List<Item> items = funcMap.get( layer );
			// arrowMap has no entry for a layer none of whose links were seen; FigurePane turns a
			// null list into an empty one.
			List<Arrow> arrow = arrowMap.get(layer);
			FigurePane fp = new FigurePane( layer, items, arrow );
			fp.addMouseListener( this );
			JScrollPane sp = new JScrollPane( fp );
			// Only the vertical scroll bar is watched, since table link ends are moved only in y.
			sp.getVerticalScrollBar().addAdjustmentListener( this );
			// The tab title and the FigurePane's layer name are the same string.
			tab.addTab( layer, sp );
		}
	}

	/**
	 * すべてのタブの選択を解除する。
	 */
	public void clearPane() {
		JTabbedPane tab = getTabbedPane();
		int tabCount = tab.getTabCount();
		// Clears only each figure's list selection; highlight and error conditions on items and
		// arrows stay as they are.
		for ( int tt = 0; tt < tabCount; tt++ ) {
			JScrollPane sp = (JScrollPane)tab.getComponentAt( tt );
			FigurePane fp = (FigurePane)sp.getViewport().getView();
			fp.clearSelection();
		}
	}

	/**
	 * スクロールに合わせて、テーブルとのリンク位置を更新する。
	 *
	 * @param e イベント
	 */
	public void adjustmentValueChanged( AdjustmentEvent e )  {
		if ( e.getAdjustable() instanceof JScrollBar ) {
			JScrollBar sbar = (JScrollBar)e.getAdjustable();
			// The scroll bar's parent is taken to be the JScrollPane created in initPane.
			JScrollPane sp = (JScrollPane)sbar.getParent();
			FigurePane fp = (FigurePane)sp.getViewport().getView();

			// calculate=false reuses the table-space row y already stored in each arrow and only
			// re-converts it into the figure's scrolled coordinates.
			boolean flg = updateTableLinkPoint( true, false, fp );
			flg |= updateTableLinkPoint( false, false, fp );
			// One repaint of the tabbed pane covers both sides.
			if ( flg ) {
				getTabbedPane().repaint();
			}
		}
	}

	/**
	 * 入力／出力側テーブルとのリンク位置座標を更新させます。
	 *
	 * @param input 入力テーブルの場合はtrue、出力テーブルの場合はfalse。
	 * @return 位置が変わった場合はtrue。
	 */
	protected boolean updateTableLinkPoint( boolean input ) {
		// Only re-converts stored table coordinates on every tab; it does not ask the MappingPane
		// for new row positions.
		return updateTableLinkPoint( input, false );
	}

	/**
	 * 入力／出力側テーブルとのリンク位置情報を更新させます。
	 *
	 * @param input 入力テーブルの場合はtrue、出力テーブルの場合はfalse。
	 * @param calculate 再計算する場合はtrue、再描画の場合はfalse。
	 * @return 位置が変わった場合はtrue。
	 */
	protected boolean updateTableLinkPoint( boolean input, boolean calculate ) {
		boolean repaintFlag = false;

		JTabbedPane tab = getTabbedPane();
		int tabCount = tab.getTabCount();
		for ( int tt = 0; tt < tabCount; tt++ ) {
			// Using |= keeps the loop going over every tab rather than stopping at the first
			// change.
			repaintFlag |= updateTableLinkPoint( input, calculate, getTabComponentAt( tt ) );
		}

		return repaintFlag;
	}

	/**
	 * 入力／出力側テーブルとのリンク位置情報を更新させます。
	 *
	 * @param input 入力テーブルの場合はtrue、出力テーブルの場合はfalse。
	 * @param tabPosition タブインデックス。
	 * @param calculate 再計算する場合はtrue、再描画の場合はfalse。
	 * @return 位置が変わった場合はtrue。
	 */
	protected boolean updateTableLinkPoint( boolean input, int tabPosition, boolean calculate ) {
		return updateTableLinkPoint( input, calculate, getTabComponentAt( tabPosition ) );
	}

	/**
	 * 入力／出力側テーブルとのリンク位置情報を更新させます。
	 *
	 * @param input 入力テーブルの場合はtrue、出力テーブルの場合はfalse。
	 * @param calculate 再計算する場合はtrue、再描画の場合はfalse。
	 * @param fp 対象のコンポーネント。
	 * @return 位置が変わった場合はtrue。
	 */
	protected boolean updateTableLinkPoint( boolean input, boolean calculate, FigurePane fp ) {
		boolean repaintFlag = false;

		MappingPane mp = getMappingPane();
		// Row positions come from the MappingPane's input or output JTable and are converted from
		// that table's coordinate space into fp's.
		JTable table = input ? mp.getInputTable() : mp.getOutputTable();

		List<Arrow> arrows = fp.arrows();
		int len = arrows.size();
		for ( int aa = 0; aa < len; aa++ ) {
			Arrow arrow = arrows.get( aa );

			// Input-side table ends exist on INPUT arrows and on DIRECT arrows, which join an
			// input row straight to an output row; FUNCTION and OUTPUT arrows are skipped in this
			// branch.
			if ( input && (arrow.arrowType() == ARROW_TYPE_INPUT || arrow.arrowType() == ARROW_TYPE_DIRECT) ) {
				int x = ICON_GAP;
				// With calculate the row y is fetched anew; otherwise start.y, which holds the
				// last table-space y, is reused. x is a fixed ICON_GAP because only the converted
				// y is used.
				int y = calculate ? mp.getTableLinkY( true, arrow.getStartSerializeName() ) : arrow.start.y;

				// Example: a row at y = 48 in the table, with the table 30 pixels lower on screen
				// than the figure's origin, gives point.y = 78; scrolling the figure down by 20
				// makes it 98.
				Point point = SwingUtilities.convertPoint( table, x, y, fp );

				// start.y (table space) and startY (figure space) are written only when the
				// converted value differs, and the returned flag tells the caller a repaint is
				// needed.
				if ( point.y != arrow.getStartY() ) {
					if ( calculate ) {
						arrow.start.y = y;
					}
					arrow.setStartY( point.y );

					repaintFlag = true;
				}
			} else if ( !input && (arrow.arrowType() == ARROW_TYPE_OUTPUT || arrow.arrowType() == ARROW_TYPE_DIRECT) ) {
				int x = ICON_GAP;
				// Same as the input branch, for the end of OUTPUT and DIRECT arrows against the
				// output table; end.x plays no part, since painting uses the figure's right edge
				// for these ends.
				int y = calculate ? mp.getTableLinkY( false, arrow.getEndSerializeName() ) : arrow.end.y;

				Point point = SwingUtilities.convertPoint( table, x, y, fp );

				if ( point.y != arrow.getEndY() ) {
					if ( calculate ) {
						arrow.end.y = y;
					}
					arrow.setEndY( point.y );

					repaintFlag = true;
				}
			}
		}

		return repaintFlag;
	}

	/**
	 * 図の情報を作成。
	 *
	 * @return 項目リスト。
	 */
	Map<String, List<Item>> buildFigureData() {
		// LinkedHashMap keeps layers in the order mps.layers() yields them, which fixes the tab
		// order.
		Map<String, List<Item>> map = new LinkedHashMap<String, List<Item>>();

		Mappings mps = getContext().getMappings();
		String layerName = getLayerName();
		// A null layer name shows every layer as its own entry; layerName is reused as the loop
		// variable.
		if ( layerName == null ) {
			for ( Iterator layers = mps.layers(); layers.hasNext(); ) {
				Layer l = (Layer)layers.next();
				layerName = l.getName();
				map.put( layerName, createItemList( layerName, mps ) );
			}
		} else {
			map.put( layerName, createItemList( layerName, mps ) );
		}

		return map;
	}

	/**
	 * 表示されるアイテムの一覧を作成。
	 *
	 * @param layerName レイヤー名。
	 * @param mps Mappings。
	 * @return 項目リスト。
	 */
	List<Item> createItemList( String layerName, Mappings mps ) {
		// 出力項目から辿ってファンクションを集める場合
		if ( getContext().hasItemFilter() ) {
			List<String> serializeNames = getContext().filterItems();

			Map<String, Item> itemMap = new HashMap<String, Item>();
			for ( Iterator itr = mps.links(); itr.hasNext(); ) {
				Link link = (Link)itr.next();
				if ( !layerName.equals( link.getLayer() ) ) {
					continue;
				}

				// Picks links whose end is an output-table row (MapperConnector) and whose start
				// is not; links from an input row straight to an output row add no items.
				if ( MapperConnector.class.isInstance( link.getEndConnector() ) &&
					 !MapperConnector.class.isInstance( link.getStartConnector() ) ) {
					MapperConnector con = MapperConnector.class.cast( link.getEndConnector() );
					// Only output rows named in the filter start a backward trace.
					if ( serializeNames.contains( con.getOwnerItem().getSerializeName() ) ) {
						// 入力リンクをたどる
						traceInputLink( itemMap, link );
					}
				}
			}

			if ( itemMap.isEmpty() ) {
				// An empty result is returned as the shared immutable empty list.
				return Collections.EMPTY_LIST;
			}
			// Items are keyed by object name, so an object reached along several paths appears
			// once; the HashMap order is arbitrary until the sort in initPane.
			return new ArrayList<Item>( itemMap.values() );
		}

		//  通常のすべてのオブジェクトの場合
		List<Item> items = new ArrayList<Item>();
		for ( Iterator itr = mps.objects(); itr.hasNext(); ) {
			BaseObject obj = (BaseObject)itr.next();
			if ( !layerName.equals( obj.getLayer() ) ) {
				continue;
			}
			Rectangle rect = obj.getBounds();
			// Without a filter every object of the layer is shown at its own bounds; Item copies
			// the rectangle's fields, so later moves do not change the object.
			items.add( new Item( rect, obj ) );
		}
		return items;
	}

	/**
	 * 入力リンクを辿る。
	 *
	 * @param map オブジェクトのマップ。
	 * @param link リンク。
	 */
	void traceInputLink( Map<String, Item> map, Link link ) {
		// The trace stops at a link that starts at an input-table row; otherwise the link's
		// start-side object is recorded and the links on its default input connector are followed
		// in turn.
		if ( !MapperConnector.class.isInstance( link.getStartConnector() ) ) {
			BaseObject obj = link.getInputObject();

			//  map内に存在しない場合だけ追加
			if ( !map.containsKey( obj.getName() ) ) {
				Rectangle rect = obj.getBounds();
				map.put( obj.getName(), new Item( rect, obj ) );
			}

			Connector con = obj.getDefaultInputConnector();
			// An object without a default input connector ends this branch of the trace.
			if ( con == null ) {
				return;
			}
			for ( int len = con.getLinkCount(), ll = 0; ll < len; ll++ ) {
				traceInputLink( map, con.getLink( ll ) );
			}
		}
	}

	/**
	 * 表示座標の修正を行う。
	 *
	 * @param items 項目リスト。
	 */
	void correctCoordinate( List<Item> items ) {
		// ファンクションの表示座標の修正
		int len = items.size();
		if ( len == 0 ) {
			// An empty list has nothing to move, and items.get(0) below needs at least one item.
			return;
		}
		int halfWidth = GRID_WIDTH / 2;
		int trimHeight = items.get( 0 ).y;
		for ( int ii = 1; ii < len; ii++ ) {
			trimHeight = Math.min( trimHeight, items.get( ii ).y );
		}
		// Shifts everything so the topmost item lands at y = 17: with a smallest y of 100,
		// trimHeight is 100 - 34 + 17 = 83 and that item moves to 17.
		trimHeight = trimHeight - GRID_HEIGHT + halfWidth;

		Item prev = null;
		for ( int ff = 0; ff < len; ff++ ) {
			Item item = items.get( ff );
			item.y -= trimHeight;

			if ( prev == null ) {
				// The first column is pulled to x = 17 when it starts at x = 34 or beyond;
				// horizontalMove moves the leading run of items with that x, so a column at x =
				// 200 becomes x = 17.
				if ( GRID_WIDTH <= item.x ) {
					// 先頭の列が右に寄りすぎているので左端に寄せる
					horizontalMove( items, ff, item.x, halfWidth );
				}
			} else {
				// Same column and the previous item's bottom lies below this item's top: this item
				// is pushed to one grid row below it, so a previous bottom of 51 puts it at 85.
				// prev is already adjusted, so pushes cascade down the column.
				if ( prev.x == item.x && prev.getEndY() > item.y ) {
					// 座標が重なるので縦にひとつずらす
					item.y = GRID_HEIGHT + prev.getEndY();
				}

				// Columns more than two grid widths (68) apart are closed up to exactly 68: prev
				// at x = 17 and this column at x = 500 moves the column to 85. Later columns are
				// measured from the moved x, so the compaction cascades rightward.
				if ( item.x - prev.x > GRID_WIDTH * 2 ) {
					// 座標の横軸が離れすぎているので左に詰める
					horizontalMove( items, ff, item.x, prev.x + GRID_WIDTH * 2 );
				}
			}

			prev = item;
		}
	}

	/**
	 * 自分以降の同じＸ座標の項目を横に移動する。
	 *
	 * @param items すべて項目。
	 * @param start 移動を行う開始のインデックス。
	 * @param targetX 対象となるＸ座標。
	 * @param moveX 移動先のＸ座標。
	 */
	void horizontalMove( List<Item> items, int start, int targetX, int moveX ) {
		for ( int len = items.size(), tt = start; tt < len; tt++ ) {
			Item item = items.get( tt );
			// Moves the run of items from start whose x equals targetX and stops at the first
			// other x; this relies on the list being sorted by x so each column is contiguous.
			if ( item.x != targetX ) {
				return;
			}
			item.x = moveX;
		}
	}

	/**
	 * マッピングの矢印情報を作成。
	 *
	 * @param funcMap ファンクション等情報。
	 * @return 矢印情報。キーがレイヤーの名前、値は矢印。
	 */
	Map<String, List<Arrow>> buildArrowData( Map<String, List<Item>> funcMap ) {
		// Keyed by layer; a layer gets a list, possibly left empty, as soon as any of its links is
		// seen.
		Map<String, List<Arrow>> arrowMap = new HashMap<String, List<Arrow>>();

		String layerName = getLayerName();
		boolean selectedField = getContext().hasItemFilter();//選択されてるか調べるだけで選択先はみない
		MappingPane mp = getMappingPane();

		for ( Iterator links = getContext().getMappings().links(); links.hasNext(); ) {
			Link link = (Link)links.next();

			// 表示レイヤーの指定あり（単数レイヤー表示中）
			// かつ、レイヤー名が違うものは見せない
			if ( layerName != null && !layerName.equals( link.getLayer() ) ) {
				continue;
			}

			List<Arrow> arrows = arrowMap.get( link.getLayer() );
			if ( arrows == null ) {
				arrows = new ArrayList<Arrow>();
				arrowMap.put( link.getLayer(), arrows );
			}

			// Case 1, input-table row to an object: an INPUT arrow from the row's table-space y at
			// x = ICON_GAP to the item's left link point; updateTableLinkPoint later converts the
			// y into figure space.
			if ( MapperConnector.class.isInstance( link.getStartConnector() ) &&
					 !MapperConnector.class.isInstance( link.getEndConnector() ) ) {
				BaseObject obj = link.getOutputObject();
				if ( obj != null ) {
					MapperConnector inCon = (MapperConnector)link.getStartConnector();
					List<Item> items = funcMap.get( link.getLayer() );
					// The target object must be among this layer's items; with an item filter,
					// objects off every traced path are absent and the link is dropped.
					if ( items == null ) {
						continue;
					}
					Item item = null;
					for ( int ii = 0, len = items.size(); ii < len; ii++ ) {
						Item i = items.get( ii );
						if ( i.getName().equals( obj.getName() ) ) {
							item = i;
							break;
						}
					}
					if ( item != null ) {
						int yPos = mp.getTableLinkY( true,  inCon.getOwnerItem().getSerializeName() );
						arrows.add( new Arrow( new Point( ICON_GAP, yPos ), item.getInputLinkPoint(), link, ARROW_TYPE_INPUT ) );
					}
				}
			} else if ( MapperConnector.class.isInstance( link.getEndConnector() ) ) {
				MapperConnector endCon = (MapperConnector)link.getEndConnector();
				String sName = endCon.getOwnerItem().getSerializeName();

				// 選択列が存在してるけれどそれが終点に含まれていない時は、中間連結も無条件で省略
				if( selectedField ){
					if( !getContext().filterItems().contains( sName ) ){
						continue ;
					}
				}
				// The end point holds the output row's y in table space; its x of 0 is replaced by
				// the figure's right edge when painting.
				int outYPos = mp.getTableLinkY( false,  sName );
				// Start also at a table row: a DIRECT arrow from an input row straight to an
				// output row, with no item between.
				if ( MapperConnector.class.isInstance( link.getStartConnector() ) ) {
					MapperConnector inCon = (MapperConnector)link.getStartConnector();
					int yPos = mp.getTableLinkY( true,  inCon.getOwnerItem().getSerializeName() );
					arrows.add( new Arrow( new Point( ICON_GAP, yPos ), new Point( 0, outYPos ), link, ARROW_TYPE_DIRECT ) );
				} else {
					List<Item> items = funcMap.get( link.getLayer() );
					if ( items == null ) {
						continue;
					}
					BaseObject obj = link.getInputObject();
					if ( obj != null ) {
						Item item = null;
						for ( int ii = 0, len = items.size(); ii < len; ii++ ) {
							Item i = items.get( ii );
							if ( i.getName().equals( obj.getName() ) ) {
								item = i;
								break;
							}
						}
						if ( item != null ) {
							// OUTPUT arrow from the object's output-side connector point to the
							// output row.
							arrows.add( new Arrow( getConnectorPoint( false, link.getStartConnector(), item ), new Point( 0, outYPos ), link, ARROW_TYPE_OUTPUT ) );
						}
					}
				}
			} else {
				// Case 3, a link between two objects: a FUNCTION arrow whose points are both in
				// figure space, so updateTableLinkPoint never changes it.
				BaseObject inObj = link.getInputObject();
				BaseObject outObj = link.getOutputObject();
				List<Item> items = funcMap.get( link.getLayer() );

				if ( inObj != null && outObj != null && items != null ) {
					Item inItem = null;
					Item outItem = null;
					// One pass looks for both ends and stops as soon as both are found; if either
					// object is not among the layer's items no arrow is made.
					for ( Iterator<Item> itr = items.iterator(); itr.hasNext(); ) {
						Item item = itr.next();
						String nm = item.getName();
						if ( nm.equals( inObj.getName() ) ) {
							inItem = item;
						} else if ( nm.equals( outObj.getName() ) ) {
							outItem = item;
						}

						if ( inItem != null && outItem != null ) {
							arrows.add( new Arrow( getConnectorPoint( false, link.getStartConnector(), inItem ),
													getConnectorPoint( true, link.getEndConnector(), outItem ), link, ARROW_TYPE_FUNCTION ) );
							break;
						}
					}
				}
			}
		}

		return arrowMap;
	}

	/**
	 * コネクタの場所を返す。
	 *
	 * @param input 入力側のコネクタの場合はtrue。
	 * @param con コネクタ。
	 * @param item ファンクションを表す項目。
	 * @return コネクタの座標場所。
	 */
	private Point getConnectorPoint( boolean input, Connector con, Item item ) {
		// Default connectors use the item's standard left (input) or right (output) link point as
		// is.
		Point p = input ? item.getInputLinkPoint() : item.getOutputLinkPoint();

		// デフォルトの場合、入力／出力のコネクタ場所なのでそのまま返す
		if ( con.isDefaultConnector() ) {
			return p;
		}

		// 固定コネクタの場合、アイコンのオフセット座標をもとに位置を算出
		Point ip = item.getBaseObject().getIconLocation();
		Point lp = con.getLinkPoint();
		// Other connectors keep their vertical offset from the icon in the editor, giving item.y +
		// (lp.y - ip.y) since p.y already adds half a cell. Example: item.y 17, icon at y 100,
		// connector at y 110 gives 34 + 110 - 100 - 17 = 27.
		return new Point( p.x, p.y + lp.y - ip.y - GRID_HEIGHT / 2 );
	}

	/**
	 * 出力処理結果を設定する。
	 *
	 * @param record 結果。
	 */
	public void setResultRecord( MappingResultRecord record ) {
		resultRecord = record;
		// The record is stored before this check, so a null record clears the field but leaves
		// existing error marks on the items.
		if ( record == null ) {
			return;
		}

		// エラーが起きているファンクションを見つける
		List<String> errorFunctions = new ArrayList<String>();
		// Error names come from the top-level record and from every layer record; repeated names
		// do no harm to the contains test below.
		Map<String, MappingResultItem> funcmap = record.getFunctionMap();
		if ( funcmap != null ) {
			for ( Iterator<MappingResultItem> mapitems = funcmap.values().iterator(); mapitems.hasNext(); ) {
				MappingResultItem mi = mapitems.next();
				if ( mi.isError() ) {
					errorFunctions.add( mi.getName() );
				}
			}
		}

		for ( int len = record.countLayer(), ll = 0; ll < len; ll++ ) {
			MappingResultRecord r = record.getLayerRecord( ll );
			funcmap = r.getFunctionMap();
			if ( funcmap != null ) {
				for ( Iterator<MappingResultItem> mapitems = funcmap.values().iterator(); mapitems.hasNext(); ) {
					MappingResultItem mi = mapitems.next();
					if ( mi.isError() ) {
						errorFunctions.add( mi.getName() );
					}
				}
			}
		}

		JTabbedPane tab = getTabbedPane();
		int tabCount = tab.getTabCount();
		for ( int tt = 0; tt < tabCount; tt++ ) {
			FigurePane fp = getTabComponentAt( tt );
			// Marks items in the current tabs only; items created by a later initPane start in
			// NORMAL, so this has to be called again to keep errors shown.
			fp.setErrorCondition( errorFunctions );
		}
	}

	//
	// MouseListener
	//

	public void mouseClicked( MouseEvent event ) {
		// Clicks on any figure tab are passed on unchanged to each MouseListener held in
		// contentMouseListener; the event's source is the clicked FigurePane.
		MouseListener[] listeners = contentMouseListener.getListeners( MouseListener.class );
		for ( MouseListener listener : listeners ) {
			listener.mouseClicked( event );
		}
	}

	public void mouseEntered( MouseEvent event ) {
		// Do nothing.
	}

	public void mouseExited( MouseEvent event ) {
		// Do nothing.
	}

	public void mousePressed( MouseEvent event ) {
		// Do nothing.
	}

	public void mouseReleased( MouseEvent event ) {
		// Do nothing.
	}

	/**
	 * 条件のアイテムに対して太字で表示する。
	 *
	 * @param layerName レイヤー名。
	 * @param selectedItemNames シリアライズ名、出力側
	 */
	protected void setBoldCondition( String layerName, String[] selectedItemNames ) {
		FigurePane fp = getTabComponent( layerName );
		// Nothing happens when no tab shows the given layer.
		if ( fp != null ) {
			// STRONG is applied to arrows ending at the named output rows and, through
			// setArrowCondition, to everything upstream of them.
			fp.setCondition( selectedItemNames, ConditionalObject.STRONG );
		}
	}

	/**
	 *  ここに絵を書く詳細（１タブ）。
	 */
	static class FigurePane extends JComponent implements ListSelectionListener {
		/** レイヤーの名前。 */
		private String layerName;
		/** すべての項目。 */
		private List<Item> items;
		/** 全ての矢印。 */
		private List<Arrow> arrows;
		/** リストのような感じで選択させるため用。 */
		private ListSelectionModel selectionModel;

		/**
		 * コンストラクタ。
		 *
		 * @param layer レイヤーの名前。
		 * @param i 表示するファンクション項目のリスト。
		 * @param a 表示する矢印のリスト。
		 */
		public FigurePane( String layer, List<Item> i, List<Arrow> a ) {
			// One tab's figure: holds its layer's items and arrows, sizes itself to fit them, and
			// uses a single-selection model whose indexes are positions in items.
			layerName = layer;
			items = i;
			arrows = a;

			// 本コンポーネントのサイズを調べる
			Dimension size = new Dimension( GRID_WIDTH * 3, GRID_HEIGHT * 3 );
			// The size starts at 3 by 3 grid cells (102 x 102) and grows to leave one grid cell
			// beyond the right-most and bottom-most item edges.
			if ( i == null || i.isEmpty() ) {
				items = Collections.EMPTY_LIST;
			} else {
				for( Item itm : i ) {
					size.width = Math.max( size.width, GRID_WIDTH + itm.getEndX() );
					size.height = Math.max( size.height, GRID_HEIGHT + itm.getEndY() );
				}
			}
			if ( a == null || a.isEmpty() ) {
				arrows = Collections.EMPTY_LIST;
			} else {
				for( Arrow arw : a ) {
					// Arrows only raise the height, to half a cell below their end y; endY still
					// holds the value given at construction, before any table-to-figure
					// conversion.
					size.height = Math.max( size.height, GRID_HEIGHT / 2 + arw.getEndY() );
				}
			}
			setSize( size );
			// Setting both size and preferred size lets the enclosing JScrollPane scroll over the
			// whole figure.
			setPreferredSize( size );

			setBackground( Color.WHITE );

			// モデルの作成
			selectionModel = createSelectionModel();
			// Every selection change repaints, so selection borders follow the model.
			selectionModel.addListSelectionListener( this );
		}

		/**
		 * レイヤーの名前を取得。
		 *
		 * @return レイヤーの名前。
		 */
		public String getLayerName() {
			return layerName;
		}

		/**
		 * リスナー側の処理。
		 *
		 * @param event イベント情報。
		 */
		public void valueChanged( ListSelectionEvent event ) {
			repaint();
		}

		/**
		 * 選択のモデルを作成する。
		 *
		 * @return モデル。
		 */
		protected ListSelectionModel createSelectionModel() {
			DefaultListSelectionModel model = new DefaultListSelectionModel();
			model.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			return model;
		}

		/**
		 * このペインを破棄する。
		 */
		protected void disposePane() {
			// Called by initPane before the pane is dropped from its tab.
			selectionModel.removeListSelectionListener( this );
		}

		/**
		 * すべての表示をクリアする。
		 */
		protected void clearCondition() {
			for ( Item i : items ) {
				// Item.setCondition ignores the change while an item is in ERROR, so error marks
				// survive this reset.
				i.setCondition( ConditionalObject.NORMAL );
			}
			for ( Arrow i : arrows ) {
				i.setCondition( ConditionalObject.NORMAL );
			}
		}

		/**
		 * エラーのある項目に印をつける。
		 *
		 * @param funcName ファンクション名。
		 */
		protected void setErrorCondition( List<String> funcName ) {
			for ( Item i : items ) {
				// Sets or clears each item's error by name; setting replaces any STRONG condition
				// on the item.
				i.setError( funcName.contains( i.getName() ) );
			}
		}

		/**
		 * 指定のシリアライズ名に対応したアイテムを表示する。
		 *
		 * @param serializeNames シリアライズ名。
		 * @param cond 条件値。
		 */
		protected void setCondition( String[] serializeNames, int cond ) {
			// Starts from a cleared state so only the given names end up highlighted; arrows not
			// ending at an output-table row have a null end name and are skipped.
			clearCondition();

			for( Arrow ar : arrows ) {
				String anm = ar.getEndSerializeName();
				if ( anm == null ) {
					continue;
				}
				for ( String snm : serializeNames ) {
					if ( snm.equals( anm ) ) {
						setArrowCondition( ar, cond );
						break;
					}
				}
			}
		}

		/**
		 * 矢印の条件を表示する。
		 *
		 * @param ar ファンクションの矢印。
		 * @param c 表示の状態。
		 */
		protected void setArrowCondition( Arrow ar, int c ) {
			// Marks the arrow, then the item of its start-side object, which marks the arrows on
			// that item's default input connector, walking upstream until a link has no start-side
			// object or no matching item.
			ar.setCondition( c );

			BaseObject obj = ar.getLink().getInputObject();
			if ( obj == null ) {
				return;
			}

			Item i = getItem( obj.getName() );
			if ( i != null ) {
				setItemCondition( i, c );
			}
		}

		/**
		 * アイテムの条件を表示する。
		 *
		 * @param i ファンクションの項目。
		 * @param c 表示の状態。
		 */
		protected void setItemCondition( Item i, int c ) {
			// For an item in ERROR this has no visible effect, but the walk still goes on
			// upstream.
			i.setCondition( c );

			BaseObject obj = i.getBaseObject();
			// Only links on the default input connector are followed; links into other connectors
			// are not traced.
			Connector con = obj.getDefaultInputConnector();
			if ( con != null ) {
				for ( int len = con.getLinkCount(), ll = 0; ll < len; ll++ ) {
					Link link = con.getLink( ll );
					Arrow ar = getArrow( link );
					if ( ar != null ) {
						setArrowCondition( ar, c );
					}
				}
			}
		}

		/**
		 * 選択モデルを返す。
		 *
		 * @return 選択のモデル。
		 */
		public ListSelectionModel getSelectionModel() {
			return selectionModel;
		}

		/**
		 * すべての選択をやめる。
		 */
		public void clearSelection() {
			getSelectionModel().clearSelection();
		}

		/**
		 * 選択された項目を返す。
		 *
		 * @return 選択された項目。
		 */
		public int getAnchorSelecitonIndex() {
			return getSelectionModel().getAnchorSelectionIndex();
		}

		/**
		 * 選択された項目を返す。
		 *
		 * @return 選択された項目。
		 */
		public int getLeadSelectionIndex() {
			return getSelectionModel().getLeadSelectionIndex();
		}

		/**
		 * 一番小さい選択された項目を返す。
		 *
		 * @return 選択された項目。
		 */
		public int getMinSelectionIndex() {
			return getSelectionModel().getMinSelectionIndex();
		}

		/**
		 * 項目が選択されているか調べる。
		 *
		 * @param index 項目のインデックス。
		 * @return 選択されている場合はtrue。
		 */
		public boolean isSelectedIndex( int index ) {
			return getSelectionModel().isSelectedIndex( index );
		}

		/**
		 * 項目を選択する。
		 *
		 * @param index 項目のインデックス。
		 */
		public void setSelectedIndex( int index ) {
			// Indexes at or past the item count are ignored.
			if ( index >= items.size() ) {
				return;
			}
			getSelectionModel().setSelectionInterval( index, index );
		}

		/**
		 * 選択間隔を設定。
		 *
		 * @param anchor アンカーインデックス。
		 * @param lead リードインデックス。
		 */
		public void setSelectionInterval( int anchor, int lead ){
			getSelectionModel().setSelectionInterval( anchor, lead );
		}

		/**
		 * 項目から選択を外す。
		 *
		 * @param index 項目のインデックス。
		 */
		public void removeSelectionIndex( int index ) {
			getSelectionModel().removeSelectionInterval( index, index );
		}

		/**
		 * 指定間隔の選択を外す。
		 *
		 * @param index0 アンカーインデックス。
		 * @param index1 リードインデックス。
		 */
		public void removeSelectionInterval( int index0, int index1 ) {
			getSelectionModel().removeSelectionInterval( index0, index1 );
		}

		/**
		 * すべての矢印。
		 *
		 * @return 矢印。
		 */
		public List<Arrow> arrows() {
			return arrows;
		}

		/**
		 * すべての項目。
		 *
		 * @return 項目。
		 */
		public List<Item> items() {
			return items;
		}

		/**
		 * 矢印の数を取得。
		 *
		 * @return 矢印の数。
		 */
		public int getArrowCount() {
			return arrows.size();
		}

		/**
		 * 矢印を取得。
		 *
		 * @param i インデックス。
		 * @return 矢印。
		 */
		public Arrow getArrow( int i ) {
			return arrows.get( i );
		}

		/**
		 * 項目の数を取得。
		 *
		 * @return 項目の数。
		 */
		public int getItemCount() {
			return items.size();
		}

		/**
		 * 項目を取得。
		 *
		 * @param p 項目の座標。
		 * @return アイテム。
		 */
		protected Item getItemAt( Point p ) {
			for ( int len = items.size(), ii = 0; ii < len; ii++ ) {
				Item i = items.get( ii );
				// Returns the first item whose rectangle contains p, which is in this pane's
				// coordinates.
				if ( i.contains( p ) ) {
					return i;
				}
			}
			return null;
		}

		/**
		 * 項目のインデックス値を取得。
		 *
		 * @param p 項目の座標。
		 * @return インデックス値。
		 */
		protected int getItemIndexAt( Point p ) {
			for ( int len = items.size(), ii = 0; ii < len; ii++ ) {
				Item i = items.get( ii );
				if ( i.contains( p ) ) {
					return ii;
				}
			}
			// -1 when no item contains p.
			return -1;
		}

		/**
		 * 項目を取得。
		 *
		 * @param idx 項目のインデックス。
		 * @return 項目。
		 */
		protected Item getItem( int idx ) {
			return items.get( idx );
		}

		/**
		 * 項目を取得。
		 *
		 * @param nm ベースオブジェクトの名前。
		 * @return 項目。
		 */
		protected Item getItem( String nm ) {
			for ( int len = items.size(), ii = 0; ii < len; ii++ ) {
				Item i = items.get( ii );
				if ( i.getName().equals( nm ) ) {
					return i;
				}
			}
			return null;
		}

		/**
		 * 矢印を取得。
		 *
		 * @param link リンク情報。
		 * @return 矢印。
		 */
		protected Arrow getArrow( Link link ) {
			for( Arrow ar : arrows ) {
				// Matched by identity, since each Arrow keeps the Link it was built from.
				if ( ar.getLink() == link ) {
					return ar;
				}
			}
			return null;
		}

		//
		// JComponent
		//

		@Override
		protected void paintComponent( Graphics g ) {
			super.paintComponent( g );

			Graphics2D g2 = (Graphics2D)g;
			Color oldColor = g2.getColor();
			Stroke oldStroke = g2.getStroke();

			// Only the clip area is filled and gridded, so repainting a small region draws only
			// what it needs.
			Rectangle rect = g.getClipBounds();

			// 背景色の設定
			g2.setColor( getBackground() );
			g2.fillRect( rect.x, rect.y, rect.width, rect.height );

			// グリッド線を書くためのデータを生成
			int startX = -GRID_WIDTH / 2;
			if ( rect.x > startX ) {
				// Grid lines sit at -17 + k*34 (17, 51, 85, ...), the offset correctCoordinate
				// gives the first column and top row. Example: clip x = 100 gives (100 - 17) / 34
				// * 34 - 17 = 51, a line left of the clip.
				startX = (rect.x + startX) / GRID_WIDTH * GRID_WIDTH - GRID_WIDTH / 2;
				// Makes sure the first line is at or left of the clip edge so the clip is covered
				// from its start.
				if ( startX > rect.x ) {
					startX -= GRID_WIDTH;
				}
			}
			int startY = -GRID_HEIGHT / 2;
			if ( rect.y > startY ) {
				// Same computation for the horizontal lines.
				startY = (rect.y + startY) / GRID_HEIGHT * GRID_HEIGHT - GRID_HEIGHT / 2;
				if ( startY > rect.y ) {
					startY -= GRID_HEIGHT;
				}
			}
			int maxX = rect.x + rect.width;
			int maxY = rect.y + rect.height;

			// グリッド線
			g2.setColor( Color.LIGHT_GRAY );
			g2.setStroke( GRID_STROKE );

			for ( int x = startX; x < maxX; x += GRID_WIDTH ) {
				g2.drawLine( x, startY, x, maxY );
			}
			for ( int y = startY; y < maxY; y += GRID_HEIGHT ) {
				g2.drawLine( startX, y, maxX, y );
			}

			// Stroke and colour are restored because the Graphics is shared with the rest of the
			// paint.
			g2.setStroke( oldStroke );
			g2.setColor( oldColor );
		}

		/**
		 * Arrows and items are drawn after the children, so they appear above any child components
		 * and the grid.
		 */
		@Override
		protected void paintChildren( Graphics g ) {
			super.paintChildren( g );

			Rectangle rect = new Rectangle( 0, 0, 0, 0 );
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

			// 矢印
			Point start = new Point( 0, 0 );
			Point end = new Point( 1, 1 );
			// Each line object and the start and end points are made once and reused for every
			// arrow, each arrow rewriting the points before painting.
			DirectLink dlink = new DirectLink( start, 2, end, 4 );
			CurvedLink clink = new CurvedLink( start, 4, end, 2 );
			HookedLink hlink = new HookedLink( start, 2, end, 4 );
			LinkLine line = null;
			Icon inputIcon = Connector.IMAGE_OUTPUT;
			Icon outputIcon = Connector.IMAGE_INPUT;
			for ( Arrow arrow : arrows ) {
				start.x = arrow.getStartX();
				start.y = arrow.getStartY();
				// Output-side ends (OUTPUT and DIRECT) are drawn to the figure's right edge
				// whatever end.x holds; y comes from startY and endY.
				end.x = arrow.isOutput() ? getWidth() - ICON_GAP : arrow.getEndX();
				end.y = arrow.getEndY();

				// Line shape follows the original link's line type; unknown values draw straight.
				switch ( arrow.getLineType() ) {
					case LINK_DIRECT:	line = dlink; break;
					case LINK_CURVE:	line = clink; break;
					case LINK_HOOKED:	line = hlink; break;
					default: line = dlink; break;
				}

				line.setStartPoint( start );
				line.setEndPoint( end );
				// STRONG arrows are bold blue; every other condition, ERROR included, uses the
				// default stroke and gray.
				if ( arrow.getCondition() == ConditionalObject.STRONG ) {
					line.setStroke( Link.BOLD_STROKE );
					line.setColor( ConditionalObject.COLOR_STRONG );
				} else {
					line.setStroke( null );
					line.setColor( Color.GRAY );
				}
				line.paint( g2 );

				// DIRECT arrows get Connector.IMAGE_OUTPUT at their start and the rest
				// Connector.IMAGE_INPUT, and every end gets Connector.IMAGE_INPUT; icons are
				// centred ICON_GAP left of the point and skipped when outside the clip.
				Icon icon = (arrow.arrowType() == ARROW_TYPE_DIRECT) ? inputIcon : outputIcon;
				rect.setBounds( start.x - ICON_GAP - icon.getIconWidth() / 2, start.y - icon.getIconHeight() / 2, icon.getIconWidth(), icon.getIconHeight() );
				if ( g.hitClip( rect.x, rect.y, rect.width, rect.height ) ) {
					icon.paintIcon( this, g, rect.x, rect.y );
				}

				rect.setBounds( end.x - ICON_GAP - outputIcon.getIconWidth() / 2, end.y - outputIcon.getIconHeight() / 2, outputIcon.getIconWidth(), outputIcon.getIconHeight() );
				if ( g.hitClip( rect.x, rect.y, rect.width, rect.height ) ) {
					outputIcon.paintIcon( this, g, rect.x, rect.y );
				}
			}

			// 項目
			ListSelectionModel model = getSelectionModel();
			// Items are painted after arrows so they cover line ends; selection is read by list
			// index.
			for ( int len = items.size(), ii = 0; ii < len; ii++ ) {
				Item item = items.get( ii );
				boolean selected = model.isSelectedIndex( ii );

				rect.setBounds( item.x, item.y, item.width, item.height );
				boolean hitClip = g.hitClip( rect.x, rect.y, rect.width, rect.height );

				if( hitClip ) {
					// A child Graphics translated and clipped to the item lets paintItem draw from
					// (0,0); it is disposed in finally even if painting throws.
					Graphics cg = g.create( rect.x, rect.y, rect.width, rect.height );
					try {
						item.paintItem( this, cg, selected );
					} finally {
						cg.dispose();
					}
				}
			}
		}
	}

	/**
	 * 表示の条件を持つオブジェクトのインターフェイス。
	 */
	interface ConditionalObject {
		/** 表示の条件＝普通。 */
		public static final int NORMAL = 1;
		/** 表示の条件＝選択の時など、強調したいとき。 */
		public static final int STRONG = 2;
		/** 表示の条件＝エラー。 */
		public static final int ERROR = 3;

		/** 表示の色＝普通。 */
		public static final Color COLOR_NORMAL = Color.black;
		/** 表示の色＝強調したいとき。 */
		public static final Color COLOR_STRONG = Color.blue;
		/** 表示の色＝エラー。 */
		public static final Color COLOR_ERROR = Color.red;

		/**
		 * 表示の条件を設定。
		 *
		 * @param condition 表示の条件。
		 */
		void setCondition( int condition );
		/**
		 * 表示の条件を取得。
		 *
		 * @return 表示の条件。
		 */
		int getCondition();
	}

	/**
	 * 図に表示するファンクション等の項目。
	 *
	 */
	static class Item extends Rectangle implements ConditionalObject {
		/** 状態。 */
		private int condition = NORMAL;
		/** オブジェクト。 */
		private BaseObject object;

		/**
		 * コンストラクタ。
		 *
		 * @param rect 表示する内容の大きさ。
		 * @param obj ファンクション等のオブジェクト情報。
		 */
		public Item( Rectangle rect, BaseObject obj ) {
			// A copy of an object's bounds that correctCoordinate can move, plus a display
			// condition; ERROR set through setError sticks until setError(false).
			super( rect.x, rect.y, rect.width, rect.height );
			object = obj;
		}

		/**
		 * ベースオブジェクトの名前を返す。
		 */
		public String getName() {
			return object.getName();
		}

		/**
		 * アイコン返却。
		 */
		public Icon getIcon() {
			return object.getIcon();
		}

		/**
		 * ベースオブジェクト返却用API
		 */
		public BaseObject getBaseObject() {
			return object;
		}

		/**
		 * リンクの接続点を左返す。
		 *
		 * @return リンクの表示位置左。
		 */
		public java.awt.Point getInputLinkPoint() {
			// Left link point, ICON_GAP left of the item and half a cell down: an item at (17, 17)
			// gives (15, 34).
			return new Point( x - ICON_GAP, y + GRID_HEIGHT / 2 );
		}

		/**
		 * リンクの表示位置右を返す。
		 *
		 * @return リンクの表示位置右
		 */
		public Point getOutputLinkPoint() {
			// Right link point uses the fixed GRID_WIDTH plus 6, not the item's width: an item at
			// (17, 17) gives (57, 34).
			return new Point( x + GRID_WIDTH + 6, y + GRID_HEIGHT / 2 );
		}

		/**
		 * アイコンの終点X座標を返す。
		 *
		 * @return  X座標
		 */
		public int getEndX() {
			return x + width;
		}

		/**
		 * アイコンの終点Y座標を返す。
		 *
		 * @return  Y座標
		 */
		public int getEndY() {
			return y + height;
		}

		/**
		 * 出力結果のエラー状態をセットする。
		 *
		 * @param b エラーがあったか
		 */
		public void setError( boolean b ) {
			if ( b ) {
				condition = ERROR;
			} else {
				condition = NORMAL;
			}
		}

		/**
		 * 状態を設定。
		 *
		 * @param c 表示の状態。
		 */
		public void setCondition( int c ) {
			// Ignored while in ERROR so highlights and resets cannot hide an error.
			if ( condition != ERROR ) {
				condition = c;
			}
		}

		/**
		 * 状態を取得。
		 *
		 * @return 表示の状態。
		 */
		public int getCondition() {
			return condition;
		}

		/**
		 * 項目を描画する。
		 *
		 * @param c コンポーネント。
		 * @param g グラフィクス。
		 * @param selected 選択状態ならtrue
		 */
		public void paintItem( Component c, Graphics g, boolean selected ) {
			Graphics2D g2 = (Graphics2D)g;

			// アイコン画像の描画
			Icon icon = object.getIcon();
			// The Graphics is already translated to the item, so the icon sits ICON_GAP in from
			// its top-left corner.
			icon.paintIcon( c, g, ICON_GAP, ICON_GAP );

			// The border is drawn inside width - ICON_GAP by height - ICON_GAP.
			paintBorder( g2, width - ICON_GAP, height - ICON_GAP, selected );
		}

		/**
		 * ボーダー。ふち
		 *
		 * @param g2
		 * @param w 幅。
		 * @param h 高さ。
		 * @param selected 選択状態ならtrue
		 */
		protected void paintBorder( Graphics2D g2, int w, int h, boolean selected ) {
			Stroke os = g2.getStroke();
			Color oc = g2.getColor();

			// Selection wins over condition with a dashed border, red in error and black
			// otherwise; then ERROR (bold red), then STRONG (bold blue), else a plain light frame.
			if( selected ){
				g2.setStroke( BaseObject.DASH_STROKE );
				g2.setColor( condition == ERROR ? COLOR_ERROR : COLOR_NORMAL );
				g2.drawRect( 0, 0, w - 1, h - 1 );
			} else if ( condition == ERROR ) {
				g2.setStroke( Link.BOLD_STROKE );
				g2.setColor( COLOR_ERROR );
				g2.drawRect( 0, 0, w - 1, h - 1 );
			} else if ( condition == STRONG ) {
				g2.setStroke( Link.BOLD_STROKE );
				g2.setColor( COLOR_STRONG );
				g2.drawRect( 0, 0, w - 1, h - 1 );
			} else {
				// 通常の枠
				g2.setColor( Color.LIGHT_GRAY.darker() );
				g2.drawRect( 0, 0, w, h );

				g2.setColor( Color.LIGHT_GRAY.brighter() );
				g2.drawLine( 1, h - 3, 1, 1 );
				g2.drawLine( 1, 1, w - 3, 1 );
			}

			g2.setColor( oc );
			g2.setStroke( os );
		}

		// 項目の名前を文字列表現とする
		public String toString() {
			return getName();
		}

	}

	/**
	 * 矢印のリンク情報。
	 *
	 */
	static class Arrow implements ConditionalObject {
		/** 状態。 */
		private int condition = NORMAL;
		/** 開始点。 */
		private Point start;
		/** 終了点。 */
		private Point end;
		/** 本当のリンク。 */
		private Link link;
		/** 線の種別。 */
		private int lineType = LINK_DIRECT;
		/** 矢印の種別。 */
		private int arrowType = ARROW_TYPE_FUNCTION;
		/** 開始点。 */
		private int startY = 0;
		/** 終了点。 */
		private int endY = 0;

		/**
		 * コンストラクタ。
		 *
		 * @param s 開始点。
		 * @param e 終了点。
		 * @param li BaseObject間のリンク(本来のリンク情報)
		 * @param atype 矢印の種別値。
		 */
		public Arrow( Point s, Point e, Link li, int atype ) {
			// start and end are the points given here; for table ends their y stays in table space
			// while startY and endY hold the figure-space y used for painting, and x is read from
			// start and end.
			start = s;
			end = e;
			link = li;
			// The line shape comes from the link's own line type name, mapped by convertLinkType.
			lineType = convertLinkType( link.getLinkLine().getType() );
			arrowType = atype;

			// Until updateTableLinkPoint runs the painted y equals the given y; FUNCTION arrows
			// keep it for good.
			startY = s.y;
			endY = e.y;
		}

		/**
		 * リンクを取得。
		 *
		 * @return リンク。
		 */
		public Link getLink() {
			return link;
		}

		/**
		 * 開始点を取得。
		 *
		 * @return 開始点。
		 */
		public Point getStart() {
			return start;
		}

		/**
		 * 終了点を取得。
		 *
		 * @return 終了点。
		 */
		public Point getEnd() {
			return end;
		}

		/**
		 * 開始点を取得。
		 *
		 * @return 開始点。
		 */
		public int getStartX() {
			return start.x;
		}

		/**
		 * 終了点を取得。
		 *
		 * @return 終了点。
		 */
		public int getEndX() {
			return end.x;
		}

		/**
		 * 開始点を設定。
		 *
		 * @param sy 開始点。
		 */
		public void setStartY( int sy ) {
			startY = sy;
		}

		/**
		 * 開始点を取得。
		 *
		 * @return 開始点。
		 */
		public int getStartY() {
			return startY;
		}

		/**
		 * 終了点を設定。
		 *
		 * @param ey 終了点。
		 */
		public void setEndY( int ey ) {
			endY = ey;
		}

		/**
		 * 終了点を取得。
		 *
		 * @return 終了点。
		 */
		public int getEndY() {
			return endY;
		}

		/**
		 * 線の種別(直線・曲線・への字)を取得。
		 *
		 * @return 線の種別値。
		 */
		public int getLineType() {
			return lineType;
		}

		/**
		 * 矢印の種別(入力・出力・ファンクション間・直結)を取得。
		 *
		 * @return 矢印の種別値。
		 */
		public int arrowType() {
			return arrowType;
		}

		/**
		 * 方向をみて出力側かをみる
		 *
		 * @return 出力側リンクか
		 */
		public boolean isOutput() {
			// OUTPUT and DIRECT arrows end at the output table, so painting stretches them to the
			// right edge.
			return (arrowType == ARROW_TYPE_OUTPUT) || (arrowType == ARROW_TYPE_DIRECT);
		}

		/**
		 * 状態を設定。
		 *
		 * @param c 表示の状態。
		 */
		public void setCondition( int c ) {
			condition = c;
		}

		/**
		 * 状態を取得。
		 *
		 * @return 表示の状態。
		 */
		public int getCondition() {
			return condition;
		}

		/**
		 * リンクの開始側コネクタの項目のシリアライズ名を取得する。
		 *
		 * @return ない場合はnull
		 */
		public String getStartSerializeName() {
			// Null when the link does not start at a table row (MapperConnector).
			return MapperConnector.class.isInstance( link.getStartConnector() ) ?
					((MapperConnector)link.getStartConnector()).getOwnerItem().getSerializeName(): null;
		}

		/**
		 * リンクの終了側コネクタの項目のシリアライズ名を取得する。
		 *
		 * @return ない場合はnull
		 */
		public String getEndSerializeName() {
			return MapperConnector.class.isInstance( link.getEndConnector() ) ?
					((MapperConnector)link.getEndConnector()).getOwnerItem().getSerializeName(): null;
		}
	}

	/**
	 * アイテムの比較を行うコンパレーター。
	 */
	class ItemComparator implements Comparator<Item> {
		/**
		 * 比較を行う。
		 *
		 * @return 値の基準はIntegerのcompareToと同じもの。
		 */
		public int compare( Item o1, Item o2 ){
			// Ascending by x, then by y; items at the same spot compare equal.
			if ( o1.x > o2.x ) {
				return 1;
			} else if ( o1.x < o2.x ) {
				return -1;
			}

			if ( o1.y > o2.y ) {
				return 1;
			} else if ( o1.y < o2.y ) {
				return -1;
			}

			return 0;
		}
	}

	/**
	 * リンク線の種類名を図の線種の値に変換する。
	 *
	 * @param lineType リンク線の種類名。
	 * @return 図の線種の値。
	 */
	public static int convertLinkType( String lineType ) {
		// Null or unrecognised names fall back to LINK_DIRECT.
		if ( "Direct".equals( lineType ) ) {
			return LINK_DIRECT;
		} else if ( "Curved".equals( lineType ) ) {
			return LINK_CURVE;
		} else if ( "Hooked".equals( lineType ) ) {
			return LINK_HOOKED;
		}
		return LINK_DIRECT;
	}
}
