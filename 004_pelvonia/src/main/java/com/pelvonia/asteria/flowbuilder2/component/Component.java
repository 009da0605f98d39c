/*
 * Models one node of a flow diagram. The node is typed normal, start, end or independence, and its
 * input and output connectors carry stream definitions. Icons for exception handling, log setting,
 * breakpoint and stream pass-through are painted around the node's icon bounds, and the same
 * geometry is used to hit-test them. The node offers quick-icon actions and splits its properties
 * into an object category and an exception category. It takes part in property, variable and
 * external-variable search and replace over stream definitions, its log setting and layer
 * conditions, recording undoable edits. initPrivateClass creates the stream-type listener that
 * doRelease later detaches, and init prepares every connector after the superclass has set them
 * up.
 */
package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.SimpleObject;
import com.pelvonia.asteria.flowbuilder2.command.LayerCommand;
import com.pelvonia.asteria.flowbuilder2.command.LogItemChangeCommand;
import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.event.SearchEvent;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.mapper.Layer;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingHolder;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItem;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.quickicon.QuickIcon;
import com.pelvonia.asteria.flowbuilder2.quickicon.QuickIconItem;
import com.pelvonia.asteria.flowbuilder2.quickicon.QuickIconProvider;
import com.pelvonia.asteria.flowbuilder2.quickicon.menu.ComponentQuickIconMenu;
import com.pelvonia.asteria.flowbuilder2.quickicon.menu.Menu;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowbuilder2.search.SearchUtil;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldEditable;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.repository.search.PatternInfo;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.log.Level;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.undo.UndoableEdit;

/**
 * component implementation
 */
public class Component extends SimpleObject
		implements FieldEditable, MappingHolder, QuickIconProvider {

	/** ユーザープロパティ情報を保持するコンポーネント用のキー */
	public static final String KEY = Component.class.getName();

	/** ユーザープロパティリストの文脈を保持するコンポーネント用のキー */
	public static final String CONTEXT_KEY = KEY + "CONTEXT";

	/** 例外に関するプロパティのカテゴリ名 */
	public static final String CATEGORY_EXCEPTION = "Exception";

	/** UI: 例外ForkのアイコンをPaintする際に利用しているImageIconオブジェクト */
	private static final ImageIcon EXCEPTION_ICON = IconConstants
			.getImageIcon("exception.png");

	/** UI: ログ設定が行われたForkのアイコンをpaintする際に利用しているImageIconオブジェクト */
	private static final ImageIcon LOG_ICON = IconConstants
			.getImageIcon("applog16.png");

	/** ブレイクポイントが設定されているForkのアイコンをPaintする際に利用しているImageIconオブジェクト */
	private static final ImageIcon BREAKPOINT_ICON = IconConstants
			.getImageIcon("breakpoint.png");

	private static final ImageIcon SPT_ICON = IconConstants
			.getImageIcon("StreamPassThrough.png");

	/** デフォルト（通常）フォーク */
	public static final int TYPE_NORMAL = 0;
	/** Startフォーク */
	public static final int TYPE_START = 1;
	/** Endフォーク */
	public static final int TYPE_END = 2;
	/** Independenceフォーク */
	public static final int TYPE_INDEPENDENCE = 3;

	/**
	 * 文字列からタイプに変換する
	 * @param s タイプを示す文字列
	 * @return タイプ
	 */
	public static int strToType(String s) {
		// Matches case-insensitively, so "END" or "End" both give TYPE_END. Any other text,
		// including an empty string, falls through to TYPE_NORMAL. A null argument throws
		// NullPointerException, because the method is called on s itself.
		if (s.equalsIgnoreCase("start")) {
			return TYPE_START;
		} else if (s.equalsIgnoreCase("end")) {
			return TYPE_END;
		} else if (s.equalsIgnoreCase("independence")) {
			return TYPE_INDEPENDENCE;
		}
		return TYPE_NORMAL;
	}

	/** タイプ */
	private int _type = TYPE_NORMAL;

	/**
	 * Created in initPrivateClass and handed out through getStreamTypeListener. doRelease removes
	 * it from each output's defined stream type property and then sets it to null, so after
	 * release the getter returns null.
	 */
	private PropertyChangeListener _streamTypeListener;
	
	/**
	 * Recomputed only by checkExceptionProperty. It controls both painting of the exception icon
	 * and hit-testing through containsByExceptionIcon.
	 */
	private boolean _bExceptionFlow = false;

	/**
	 * Copies made through doClone always start with this flag cleared.
	 */
	private boolean _bBreakPoint = false;

	private boolean _bDrawSPT = false;

	/**
	 * Null means the component has no log setting. When non-null it turns on the log icon, its hit
	 * area and searching of its message, category, level and name. Variable replace swaps in a
	 * modified clone instead of changing this instance, because the old instance is kept by the
	 * undo command.
	 */
	private LogItem _logItem = null;

	/** コネクタの縦横の長さ */
	private static int CONNECTOR_LENGTH = 8;

	static {
		UserProfile profile = UIProfile.getInstance();
		// Read once when the class loads, so every instance shares the same length. A later
		// profile change has no effect until the class is loaded again. The value falls back to 8
		// when the profile lacks the key.
		CONNECTOR_LENGTH = profile.getInt("Component.connectorLength", 8);
	}

	/**
	 * 標準コンストラクタ
	 */
	public Component(ComponentMetaData meta) {
		super(meta);
	}

	/**
	 * コネクタの縦横の長さを返す
	 */
	protected final int getConnectorLength() {
		return CONNECTOR_LENGTH;
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.base.SimpleObject#initPrivateClass
	 */
	protected void initPrivateClass() {
		super.initPrivateClass();

		// Reacts only to completed changes. Any change to a watched stream type fires a state
		// change on this component, while the changing notification is ignored.
		_streamTypeListener = new PropertyChangeListener() {
			public void propertyChanged(PropertyChangeEvent event) {
				fireStateChanged();
			}
			public void propertyChanging(PropertyChangeEvent event) {
				// 何もしない
			}
		};

	}
	
	public PropertyChangeListener getStreamTypeListener() {
		return _streamTypeListener;
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.base.BaseObject#init
	 */
	protected void init() {
		// The superclass runs first so that the connector sets exist before each connector's setup
		// is called. The input set may be absent, but an output set is fetched for every index.
		// The casts require every input to be a ComponentInputConnector and every output a
		// ComponentOutputConnector, or a ClassCastException is thrown.
		super.init();

		{
			ConnectorSet cs = getInputConnectorSet();
			if (cs != null) {
				Connector[] connectors = cs.getConnectors();
				for (int i = 0; i < connectors.length; i++) {
					ComponentInputConnector con = (ComponentInputConnector) connectors[i];
					con.setup();
				}
			}
		}

		for (int i = 0; i < getOutputConnectorSetCount(); i++) {
			ConnectorSet cs = getOutputConnectorSet(i);
			Connector[] connectors = cs.getConnectors();
			for (int j = 0; j < connectors.length; j++) {
				ComponentOutputConnector con = (ComponentOutputConnector) connectors[j];
				con.setup();
			}
		}
	}

	/*
	 * @see com.pelvonia.gui.property.PropertyOwner#getCategoryNames()
	 */
	public String[] getCategoryNames() {
		// Copies the inherited categories and appends the exception category at the end. For
		// example, two inherited names become a three-element array with "Exception" at index 2.
		String[] cats = super.getCategoryNames();
		String[] ret = new String[cats.length + 1];
		System.arraycopy(cats, 0, ret, 0, cats.length);
		ret[cats.length] = CATEGORY_EXCEPTION;
		return ret;
	}

	/*
	 * @see com.pelvonia.gui.property.PropertyOwner#getPropertyHolder(java.
	 * lang.String)
	 */
	public PropertyHolder getPropertyHolder(String name) {
		// Builds a fresh holder on every call. The "Object" holder exposes only non-exception
		// properties and the exception holder only "exception"-typed ones. Both write additions
		// and removals straight through to this component.
		if ("Object".equals(name)) {
			return new ComponentPropertyHolder(false);
		} else if (CATEGORY_EXCEPTION.equals(name)) {
			return new ComponentPropertyHolder(true);
		} else {
			return super.getPropertyHolder(name);
		}
	}

	/*
	 * @see com.pelvonia.gui.property.PropertyOwner#getDisplayCategoryName
	 */
	public String getDisplayCategoryName(String name) {
		// Only the exception category has a display name. Every other name, "Object" included,
		// maps to an empty string.
		if (CATEGORY_EXCEPTION.equals(name)) {
			return UI.CATEGORY_EXCEPTION;
		}
		return "";
	}

	/**
	 * タイプを返す
	 */
	public int getType() {
		return _type;
	}

	/**
	 * タイプを設定する
	 */
	void setType(int type) {
		// Package-private, and it fires no state change, so a repaint is not requested here.
		_type = type;
	}

	/**
	 * Startフォークの時にtrueを返す
	 */
	public boolean isStart() {
		return _type == TYPE_START;
	}

	/**
	 * Endフォークの時にtrueを返す
	 */
	public boolean isEnd() {
		return _type == TYPE_END;
	}

	/**
	 * 削除可能かどうかのフラグを返す
	 */
	public boolean canDelete() {
		return !isStart();
	}

	/*
	 * @see
	 * com.pelvonia.asteria.flowbuilder2.base.SimpleObject#getVisibleConnectors
	 * (int)
	 */
	protected Connector[] getVisibleConnectors(int loc) {
		// At the input set's location a start component shows no input connectors. At any other
		// location an end component shows none. When the input set and an output set share a
		// location, the input branch wins.
		if (getInputConnectorSet() != null
				&& getInputConnectorSet().getLocation() == loc) {
			return isStart() ? null : getInputConnectorSet().getConnectors();
		} else {
			return isEnd() ? null : super.getVisibleConnectors(loc);
		}
	}

	/**
	 * ストリーム定義を取得する
	 */
	public StreamDefinition getStreamDefinition(String sdName) {
		// Resolves the display name through getConnectorByDisplayName, which throws
		// IllegalStateException when nothing matches. The result is null for connectors that are
		// neither input nor output kinds, or when the matched connector holds no definition.
		ComponentConnector con = getConnectorByDisplayName(sdName);
		if (con instanceof ComponentOutputConnector) {
			return ((ComponentOutputConnector) con).getStreamDefinition();
		} else if (con instanceof ComponentInputConnector) {
			return ((ComponentInputConnector) con).getStreamDefinition();
		}
		return null;
	}

	/**
	 * Scans all connectors in order, so the first one with a matching display name wins when names
	 * repeat. A null name throws NullPointerException.
	 */
	private ComponentConnector getConnectorByDisplayName(String name) {
		Iterator it = getConnectors();
		while (it.hasNext()) {
			ComponentConnector con = (ComponentConnector) it.next();
			if (name.equals(con.getDisplayName())) {
				return con;
			}
		}
		throw new IllegalStateException();
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.stream.field.FieldEditable#
	 * isStreamEditable(java.lang.String)
	 */
	public boolean isStreamEditable(String name) {
		// A definition is editable only if it is writable, not synchronised with another
		// definition, and owned by the very connector this name resolves to. A definition reached
		// through a connector that does not own it is therefore refused. A null definition throws
		// NullPointerException at the first check.
		StreamDefinition sd = getStreamDefinition(name);
		if (sd.isReadOnly() || (sd.getSyncDefinition() != null)) {
			return false;
		}
		ComponentConnector con1 = sd.getOwnerConnector();
		ComponentConnector con2 = getConnectorByDisplayName(name);
		if (con1 != con2) {
			return false;
		}
		return true;
	}

	/**
	 * ストリーム編集の対象となるStreamDefinition名を返す
	 */
	public String[] getStreamDefinitionNames() {
		// Input names come first, then output names set by set. An output is skipped if it
		// references another definition, or if it passes its stream through from an input that
		// already defines it, so that stream is listed once under the input's name. Outputs
		// without a definition are also skipped.
		ArrayList list = new ArrayList();
		{
			ConnectorSet cs = getInputConnectorSet();
			if (cs != null) {
				Connector[] cons = cs.getConnectors();
				for (int i = 0; i < cons.length; i++) {
					ComponentInputConnector icon = (ComponentInputConnector) cons[i];
					if (icon.isDefineStream()) {
						list.add(icon.getDisplayName());
					}
				}
			}
		}
		for (int i = 0; i < getOutputConnectorSetCount(); i++) {
			ConnectorSet cs = getOutputConnectorSet(i);
			Connector[] cons = cs.getConnectors();
			for (int j = 0; j < cons.length; j++) {
				ComponentOutputConnector ocon = (ComponentOutputConnector) cons[j];
				if (ocon.isReferenceStreamDef()) {
					continue;
				}
				if (ocon.isStreamPassThrough()
						&& ocon.getPassThroughConnector().isDefineStream()) {
					continue;
				}
				StreamDefinition sd = ocon.getStreamDefinition();
				if (sd != null) {
					list.add(ocon.getDisplayName());
				}
			}
		}
		String[] ret = new String[list.size()];
		return (String[]) list.toArray(ret);
	}

	/*
	 * @see
	 * com.pelvonia.asteria.flowbuilder2.base.SimpleObject#paintConnectorDecoration
	 */
	protected void paintConnectorDecoration(JComponent c, Graphics g,
			Connector con, int loc, Point[] ps) {
		// Only output connectors are decorated, and reference outputs and outputs without a format
		// icon draw nothing. A loop output draws the loop icon first, then the format icon one
		// pixel lower at the same x.
		if (con instanceof ComponentOutputConnector) {
			ComponentOutputConnector ocon = (ComponentOutputConnector) con;
			if (ocon.isReferenceStreamDef()) {
				return;
			}
			ImageIcon img = ocon.getFormatIcon();
			if (img != null) {
				// The end point of the connector line is offset in place and returned, so ps[1]
				// itself now holds the label position.
				Point p = calcStreamLabelLocation(ocon, loc, ps[1]);
				if (ocon.isLoopProcess()) {
					ComponentOutputConnector.LOOP_ICON.paintIcon(c, g, p.x,
							p.y);
					p.y += 1;
				}
				img.paintIcon(c, g, p.x, p.y);
			} else {
				return;
			}
		}
	}

	/**
	 * Offsets p by a 4-pixel margin according to the side. Sides 1 and 4 move it right and above
	 * by margin plus icon height, side 2 moves it left by margin plus width and above, and side 3
	 * moves it right and below by the margin. Any other value leaves p unchanged. Example:
	 * p=(100,50), 16x16 icon, loc 1 gives (104,30). For loop outputs the loop icon's size is used.
	 */
	private Point calcStreamLabelLocation(ComponentOutputConnector ocon,
			int loc, Point p) {
		ImageIcon img = ocon.getFormatIcon();
		ImageIcon labelImg = ocon.isLoopProcess()
				? ComponentOutputConnector.LOOP_ICON
				: img;
		// アイコンとの描画位置を調整
		int margin = 4;
		switch (loc) {
			case 1 :
				p.x += margin;
				p.y -= (margin + labelImg.getIconHeight() + 0);
				break;
			case 2 :
				p.x -= (margin + labelImg.getIconWidth() + 0);
				p.y -= (margin + labelImg.getIconHeight() + 0);
				break;
			case 3 :
				p.x += margin;
				p.y += margin;
				break;
			case 4 :
				p.x += margin;
				p.y -= (margin + labelImg.getIconHeight() + 0);
				break;
		}
		return p;
	}

	/**
	 * 描画済みのストリーム表示（ラベルアイコン）を持つコネクタを取得する
	 */
	public ComponentOutputConnector getConnectorByStreamLabelPoint(Point p) {
		// Recomputes the label position exactly as painting does for each non-reference output
		// with a format icon, then tests p against a box of the format icon's size, with edges
		// inclusive. The first hit in connector-list order is returned, and null is returned when
		// nothing matches.
		for (int i = 0; i < _connectorList.size(); i++) {
			ConnectorInfo info = (ConnectorInfo) _connectorList.get(i);
			for (int j = 0; j < info.getConnectorCount(); j++) {
				Connector con = info.getConnector(j);
				if (con instanceof ComponentOutputConnector) {
					ComponentOutputConnector ocon = (ComponentOutputConnector) con;
					if (ocon.isReferenceStreamDef()) {
						continue;
					}
					ImageIcon img = ocon.getFormatIcon();
					if (img != null) {
						int loc = info.getLocation();
						Point[] ps = info.getConnectorLine(j);
						Point p2 = calcStreamLabelLocation(ocon, loc, ps[1]);
						if (p.x >= p2.x && p.x <= p2.x + img.getIconWidth()
								&& p.y >= p2.y
								&& p.y <= p2.y + img.getIconHeight()) {
							return ocon;
						}
					}
				}
			}
		}
		return null;
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.base.SimpleObject#paintDecorations
	 */
	protected void paintDecorations(JComponent c, Graphics g) {
		// The four icons are placed independently. Exception sits just above the top-left corner,
		// the log icon just above the top-right, the breakpoint just left of the top-left, and the
		// pass-through icon inside the top-right corner.
		Rectangle rect = getIconBounds();

		if (_bExceptionFlow) {
			int x = rect.x;
			int y = rect.y - EXCEPTION_ICON.getIconHeight();
			EXCEPTION_ICON.paintIcon(c, g, x, y);
		}

		if (_logItem != null) {
			int x = rect.x + rect.width - LOG_ICON.getIconWidth();
			int y = rect.y - LOG_ICON.getIconHeight();
			LOG_ICON.paintIcon(c, g, x, y);
		}

		if (_bBreakPoint) {
			int x = rect.x - BREAKPOINT_ICON.getIconWidth();
			int y = rect.y;
			BREAKPOINT_ICON.paintIcon(c, g, x, y);
		}

		if (_bDrawSPT) {
			int x = rect.x + rect.width - SPT_ICON.getIconWidth();
			int y = rect.y;
			SPT_ICON.paintIcon(c, g, x, y);
		}
	}

	/**
	 * Help and edit are always offered. Stream editing is offered only for a non-end component
	 * that has editable stream names, and copy and delete only for non-start components. Example:
	 * a start component with one stream gets help, edit and stream, while an end component gets
	 * help, edit, copy and delete.
	 */
	public List<QuickIconItem> getQuickIconItems() {
		List<QuickIconItem> items = new ArrayList<QuickIconItem>();
		// ヘルプ
		items.add(new QuickIconItem(QuickIcon.HELP_ICON,
				QuickIcon.ActionType.Help, UI.LABEL_HELP, Color.orange));
		// 編集
		items.add(new QuickIconItem(QuickIcon.EDIT_ICON,
				QuickIcon.ActionType.Edit, UI.LABEL_EDIT, Color.green));
		// ストリーム編集
		if (!isEnd() && (getStreamDefinitionNames().length != 0)) {
			items.add(new QuickIconItem(QuickIcon.STREAM_ICON,
					QuickIcon.ActionType.Stream, UI.LABEL_EDIT_STREAM,
					Color.yellow));
		}
		// コピー
		if (!isStart()) {
			items.add(new QuickIconItem(QuickIcon.COPY_ICON,
					QuickIcon.ActionType.Copy, UI.LABEL_COPY, Color.blue));
			// 削除
			items.add(new QuickIconItem(QuickIcon.DELETE_ICON,
					QuickIcon.ActionType.Delete, UI.LABEL_DELETE, Color.red));
		}
		return items;
	}

	/**
	 * Positioning is delegated to ComponentQuickIconMenu, which receives the component's icon
	 * bounds alongside the click point.
	 */
	public Menu getQuickIconMenu(Point point, JPanel panel, int itemCount) {
		return ComponentQuickIconMenu.newInstance(point, getIconBounds(),
				panel, itemCount);
	}
	
	/**
	 * 指定の座標が例外描画領域に存在するかを判断する
	 * @param p 例外マークの座標
	 * @return <code>true</code>:存在する / <code>false</code>:存在しない
	 */
	public boolean containsByExceptionIcon(Point p) {
		// Mirrors the area painted in paintDecorations, edges inclusive. For example, icon bounds
		// at (10,40) and a 16x16 icon give x 10 to 26 and y 24 to 40.
		if ( ! _bExceptionFlow ) {
			// 例外処理を行うプロパティが無い場合には false を返す
			return false;
		}
		
		Rectangle rect = getIconBounds();
		return (p.x >= rect.x) && (p.x <= rect.x + EXCEPTION_ICON.getIconWidth()) && (p.y >= rect.y - EXCEPTION_ICON.getIconHeight()) && (p.y <= rect.y);
	}

	/**
	 * 指定の座標がログ設定アイコン描画領域に存在するかを判断する
	 * @param p ログ設定アイコンの座標
	 * @return <code>true</code>:存在する / <code>false</code>:存在しない
	 */
	public boolean containsByLogIcon(Point p) {
		if ( _logItem == null  ) {
			// ログ設定されていない場合には false を返す
			return false;
		}
		
		Rectangle rect = getIconBounds();
		// Spans from the right edge minus the log icon's width to the right edge, and from the top
		// edge minus its height to the top edge, matching where paintDecorations draws it.
		return (p.x >= rect.x + rect.width - LOG_ICON.getIconWidth()) && (p.x <= rect.x + rect.width) && (p.y >= rect.y - LOG_ICON.getIconHeight()) && (p.y <= rect.y);
	}
	
	/*
	 * @see com.pelvonia.asteria.flowbuilder2.base.SimpleObject#contains
	 */
	public boolean contains(Point p, boolean bIncludeDecolation) {
		// The body bounds are tested first. Decorations count only when requested, and only the
		// exception and log icons are tested, so the breakpoint and pass-through icons never make
		// contains return true.
		Rectangle rect = getIconBounds();
		if (rect.contains(p)) {
			return true;
		}
		if (!bIncludeDecolation) {
			return false;
		}
		if (containsByExceptionIcon(p)) {
			return true;
		}
		if (containsByLogIcon(p)) {
			return true;
		}
		return false;
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.base.SimpleObject#setBorderStroke
	 */
	public void setBorderStroke(Stroke s) {
		super.setBorderStroke(s);
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.mapper.MappingHolder#getMappingItemCount
	 */
	public int getMappingItemCount() {
		// Mapping items are the entries of the inherited property list. getMappingItem casts each
		// one to MappingItem, so an entry of another kind throws ClassCastException.
		return _propList.size();

	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.mapper.MappingHolder#getMappingItem
	 */
	public MappingItem getMappingItem(int idx) {
		return (MappingItem) _propList.get(idx);
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.base.SimpleObject#doClone
	 */
	protected void doClone(BaseObject obj) {
		// The superclass copies first. Afterwards only the breakpoint is explicitly reset on the
		// copy.
		super.doClone(obj);
		Component c = (Component) obj;
		// デバッグ中に起点となっているコンポーネントを複製しても、新しい
		// コンポーネントではブレークポイントを解除する。
		c._bBreakPoint = false;
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.base.SimpleObject#doRelease
	 */
	protected void doRelease() {
		// Visits only output connectors that define their own stream and detaches the shared
		// listener from each stream type property before dropping the reference. The superclass
		// release runs last.
		for (int i = 0; i < getOutputConnectorSetCount(); i++) {
			ConnectorSet cs = getOutputConnectorSet(i);
			Connector[] connectors = cs.getConnectors();
			for (int j = 0; j < connectors.length; j++) {
				ComponentOutputConnector con = (ComponentOutputConnector) connectors[j];
				StreamDefinition sd = con.getDefinedStreamDefinition();
				if (sd != null) {
					sd.getStreamTypeProperty().removePropertyChangeListener(_streamTypeListener);
				}
			}
		}
		_streamTypeListener = null;
		
		super.doRelease();
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.base.SimpleObject#loaded
	 */
	protected void loaded(Object ownerObject, BaseHolder ownerHolder) {
		// ownerObject must be a Project, or a ClassCastException is thrown. The project's load
		// helper checks this component after the superclass has finished loading it.
		super.loaded(ownerObject, ownerHolder);
		((Project) ownerObject).getLoadHelper().check(this);
	}

	/**
	 * プロパティリストの設定をチェックし、エラー設定されているアイコンのみを描画対象とする
	 * このタイミングでアイコンの描画設定を行う
	 */
	public void checkExceptionProperty() {
		// Any property of type "exception" with a non-null value sets the flag. A state change is
		// fired only when the flag actually flips, so repeated calls with unchanged properties
		// stay quiet.
		boolean bFound = false;
		Iterator it = getProperties();
		while (it.hasNext()) {
			Property prop = (Property) it.next();
			if (prop.getType().equals("exception") && prop.getValue() != null) {
				bFound = true;
				break;
			}
		}
		if (bFound != _bExceptionFlow) {
			_bExceptionFlow = bFound;
			fireStateChanged();
		}
	}

	/**
	 * ブレークポイントの設定を取得する。
	 * @return ブレークポイントが設定されている時にtrue
	 */
	public boolean isBreakPoint() {
		return _bBreakPoint;
	}

	/**
	 * ブレークポイントを設定する。
	 * @param bBreakPoint ブレークポイントを設定する時にtrue
	 */
	public void setBreakPoint(boolean bBreakPoint) {
		// The state change fires only on a real transition.
		if (_bBreakPoint != bBreakPoint) {
			_bBreakPoint = bBreakPoint;
			fireStateChanged();
		}
	}

	/**
	 * ストリームパススルーであることを表すアイコンを描画する必要がある時にTrueを返す。
	 * @return アイコンを描画する時にtrue
	 */
	public boolean isDrawStreamPassThroughIcon() {
		return _bDrawSPT;
	}

	public void setDrawStreamPassThroughIcon(boolean bDrawSPT) {
		// The same change-only rule applies here as for the breakpoint flag.
		if (_bDrawSPT != bDrawSPT) {
			_bDrawSPT = bDrawSPT;
			fireStateChanged();
		}
	}
	
	/**
	 * 例外アイコンの描画フラグを取得する
	 * @return 例外アイコン描画フラグ
	 */
	public boolean isDrawExceptionIcon() {
		return _bExceptionFlow;
	}

	public LogItem getLogItem() {
		return _logItem;
	}

	public void setLogItem(LogItem item) {
		// Unlike the flag setters, this fires no state change.
		_logItem = item;
	}

	/**
	 * Gives a filtered view of the component's properties. The filtered list is rebuilt on every
	 * getProperties or getPropertyCount call, so it always reflects the current properties.
	 * Additions are not filtered, so a property added through either holder shows up in whichever
	 * view matches its type.
	 */
	private class ComponentPropertyHolder implements PropertyHolder {
		private boolean _bException;

		public ComponentPropertyHolder(boolean bException) {
			_bException = bException;
		}

		public String getName() {
			return Component.this.getName();
		}

		public Property getProperty(String name) {
			return Component.this.getProperty(name);
		}

		private List getTargetPropertyList() {
			List list = new ArrayList();
			Iterator it = Component.this.getProperties();
			while (it.hasNext()) {
				Property prop = (Property) it.next();
				if (_bException) {
					if ("exception".equals(prop.getType())) {
						list.add(prop);
					}
				} else {
					if (!"exception".equals(prop.getType())) {
						list.add(prop);
					}
				}
			}
			return list;
		}

		public Iterator getProperties() {
			return getTargetPropertyList().iterator();
		}

		public int getPropertyCount() {
			return getTargetPropertyList().size();
		}

		public void addProperty(Property prop) {
			Component.this.addProperty(prop);
		}

		public void removeProperty(Property prop) {
			Component.this.removeProperty(prop);
		}
	}

	/**
	 * Returns the output connectors of the preceding components, that is the start connectors of
	 * the links into this component's input connectors, in link order. Empty for a start component.
	 */
	public List<ComponentOutputConnector> getPreviousOutputConnectorList() {
		List<ComponentOutputConnector> ret = new ArrayList<ComponentOutputConnector>();
		Iterator it = getInputConnectors();
		while (it.hasNext()) {
			ComponentInputConnector con = (ComponentInputConnector) it.next();
			for (int i = 0; i < con.getLinkCount(); i++) {
				// Each link's start connector is cast to ComponentOutputConnector.
				ret.add((ComponentOutputConnector) con.getLink(i).getStartConnector());
			}
		}
		return ret;
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.base.SimpleObject#doPropertySearch
	 */
	protected void doPropertySearch(SearchEvent e) {
		// Searches in a fixed order: inherited properties, input stream definitions, and output
		// definitions only where the output defines its own stream. Each matching log-setting
		// field then becomes a separate "#LogSetting" result, followed by layer conditions from
		// the Mappings attribute.
		super.doPropertySearch(e);
		e.getSearchOption();
		PatternInfo[] patterns = e.getPatterns();
		Iterator it = getInputConnectors();
		while (it.hasNext()) {
			ComponentInputConnector con = (ComponentInputConnector) it.next();
			StreamDefinition sd = con.getStreamDefinition();
			if (sd != null) {
				searchStreamProperty(e, sd);
			}
		}
		it = getOutputConnectors();
		while (it.hasNext()) {
			ComponentOutputConnector con = (ComponentOutputConnector) it.next();
			if (con.isStreamDefined()) {
				StreamDefinition sd = con.getDefinedStreamDefinition();
				if (sd != null) {
					searchStreamProperty(e, sd);
				}
			}
		}

		if (_logItem != null) {
			String msg = _logItem.getMessage();
			if (msg != null && SearchUtil.isMatch(msg, patterns)) {
				SearchResult sr = e.createResult();
				sr.setPropertyName("#LogSetting");
				sr.setValue(msg);
				e.addResult(sr);
			}
			String category = _logItem.getCategory();
			if (category != null && SearchUtil.isMatch(category, patterns)) {
				SearchResult sr = e.createResult();
				sr.setPropertyName("#LogSetting");
				sr.setValue(category);
				e.addResult(sr);
			}
			// The numeric level is turned into its level name before matching, and since it is an
			// int it is always examined.
			int level = _logItem.getLogLevel();
			if (SearchUtil.isMatch(Level.toLevel(level).toString(), patterns)) {
				SearchResult sr = e.createResult();
				sr.setPropertyName("#LogSetting");
				sr.setValue(Level.toLevel(level).toString());
				e.addResult(sr);
			}
			String name = _logItem.getName();
			if (name != null && SearchUtil.isMatch(name, patterns)) {
				SearchResult sr = e.createResult();
				sr.setPropertyName("#LogSetting");
				sr.setValue(name);
				e.addResult(sr);
			}
		}
		
		// Layer Condition を検索対象とする
		Mappings m = (Mappings)getAttribute(Mappings.KEY);
		if (m != null) {
			SearchUtil.searchPropertyForLayer(m, e);
		}
	}

	/**
	 * Skips property values that are null or empty, then searches field names unless the field
	 * definition is absent or of type "Single".
	 */
	private void searchStreamProperty(SearchEvent e, StreamDefinition sd) {
		e.getSearchOption();
		PatternInfo[] patterns = e.getPatterns();
		{
			Iterator pi = sd.getProperties();
			while (pi.hasNext()) {
				Property prop = (Property) pi.next();
				String str = prop.getValueAsString();
				if (str != null && str.length() != 0
						&& SearchUtil.isMatch(str, patterns)) {
					SearchResult sr = e.createResult();
					sr.setPropertyName(prop.getName());
					sr.setValue(str);
					e.addResult(sr);
				}
			}
		}
		{
			FieldDefinition fd = sd.getFieldDefinition();
			if (fd == null || fd.getType().equals("Single")) {
				return;
			}
			for (int i = 0; i < fd.size(); i++) {
				Field f = fd.getField(i);
				if (SearchUtil.isMatch(f.getName(), patterns)) {
					SearchResult sr = e.createResult();
					sr.setPropertyName("#StreamField");
					sr.setValue(f.getName());
					e.addResult(sr);
				}
			}
		}
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.base.SimpleObject#doVariableSearch
	 */
	protected void doVariableSearch(SearchEvent e, String prefix) {
		// The log message is tested for the variable first. On replace, a clone receives the new
		// message, an undo command is built from the old and new items, and only then is _logItem
		// swapped. Layer conditions are then checked one by one.
		super.doVariableSearch(e, prefix);

		String varname = e.getString();

		if (_logItem != null && _logItem.getMessage() != null) {
			// ログ設定のメッセージに対して変数を処理する。
			String str = _logItem.getMessage();
			if (SearchUtil.searchVarExpression(str, prefix, varname)) {
				SearchResult sr = e.createResult();
				sr.setPropertyName(UI.LABEL_LOGSETTING);
				sr.setValue(str);

				if (e.isReplace()) {
					String replaceResult =
						SearchUtil.replaceVarExpression(
							str,
							prefix,
							varname,
							e.getReplaceStr(),
								true);
					// Cloning keeps the original log item unchanged, so LogItemChangeCommand can
					// restore it.
					LogItem newItem = (LogItem)_logItem.clone();
					newItem.setMessage(replaceResult);
					UndoableEdit undo = new LogItemChangeCommand(this, _logItem, newItem);
					_logItem = newItem;
					sr.setUndo(undo);
					sr.setReplacedValue(replaceResult);
				}

				e.addResult(sr);
			}
		}

		Mappings m = (Mappings)getAttribute(Mappings.KEY);
		if (m != null) {

			for (int i=0; i<m.getLayerCount(); i++) {
				Layer l = m.getLayer(i);
				String str = l.getCondition();
				if (str != null && SearchUtil.searchVarExpression(str, prefix, varname) ) {
					SearchResult sr = e.createResult();
					sr.setPropertyName(UI.LAYER_CONDITION);
					sr.setLayer(l.getName());
					sr.setValue(str);
					
					if (e.isReplace()) {						
						String replaceResult =
							SearchUtil.replaceVarExpression(str, prefix, varname, e.getReplaceStr(), false);
						// The condition is changed in place first, and the undo then records both
						// the old text str and the replacement.
						l.setCondition(replaceResult);
						UndoableEdit undo = new LayerCommand.ChangeCondition(l, str, replaceResult);
						sr.setUndo(undo);
						sr.setReplacedValue(replaceResult);						
					}
					
					e.addResult(sr);
				}
			}
		}
	}

	protected void doExternalVariableSearch(SearchEvent e) {
		super.doExternalVariableSearch(e);

		// Expects "group/variable" split at the first slash. For example, "grp/a/b" gives group
		// "grp" and variable "a/b". With no slash, only the superclass search runs.
		int idx = e.getString().indexOf('/');
		if( idx == -1 ) {
			return;
		}

		String groupName = e.getString().substring(0, idx);
		String varName = e.getString().substring(idx+1);

		String newGroupName = null;
		String newVarName = null;

		// ReplaceStrを分解
		if ( e.isReplace() ) {
			idx = e.getReplaceStr().indexOf('/');
			if( idx == -1 ) {
				// The replacement must also contain a slash. This exception is thrown before the
				// log item or any layer here is modified.
				throw new IllegalStateException(e.getReplaceStr());
			}

			newGroupName =  e.getReplaceStr().substring(0, idx);
			newVarName = e.getReplaceStr().substring(idx+1);
		}

		if (_logItem != null && _logItem.getMessage() != null) {
			// ログ設定のメッセージに対して外部変数を処理する。
			String str = _logItem.getMessage();
			if (SearchUtil.searchExvarExpression(str, groupName, varName)) {
				SearchResult sr = e.createResult();
				sr.setPropertyName(UI.LABEL_LOGSETTING);
				sr.setValue(str);

				if (e.isReplace()) {
					String replaceResult =
						SearchUtil.replaceExvarExpression(
							str,
							groupName,
							varName,
							newGroupName,
							newVarName,
								true);
					LogItem newItem = (LogItem)_logItem.clone();
					newItem.setMessage(replaceResult);
					UndoableEdit undo = new LogItemChangeCommand(this, _logItem, newItem);
					_logItem = newItem;
					sr.setUndo(undo);
					sr.setReplacedValue(replaceResult);
				}

				e.addResult(sr);
			}
		}

		Mappings m = (Mappings)getAttribute(Mappings.KEY);
		if (m != null) {

			for (int i=0; i<m.getLayerCount(); i++) {
				Layer l = m.getLayer(i);
				String str = l.getCondition();
				if (str != null && SearchUtil.searchExvarExpression(str, groupName, varName) ) {
					SearchResult sr = e.createResult();
					sr.setPropertyName(UI.LAYER_CONDITION);
					sr.setLayer(l.getName());
					sr.setValue(str);

					if (e.isReplace()) {
						String replaceResult =
							SearchUtil.replaceExvarExpression(
									str,
									groupName,
									varName,
									newGroupName,
									newVarName,
									false);
						l.setCondition(replaceResult);
						UndoableEdit undo = new LayerCommand.ChangeCondition(l, str, replaceResult);
						sr.setUndo(undo);
						sr.setReplacedValue(replaceResult);
					}

					e.addResult(sr);
				}
			}
		}
	}

	/**
	 * Pairs the target's connectors with this component's by position, inputs then outputs,
	 * stopping at the shorter list. Each target definition is imported into the matching
	 * definition here, and every non-null undo is appended to list. Example: three target outputs
	 * against two here gives only two imports.
	 */
	protected void doAssign(List<UndoableEdit> list, BaseObject target) {
		super.doAssign(list, target);
		Component cTarget = (Component)target;
		// input を合わせる
		{
			Iterator it1 = cTarget.getInputConnectors();
			Iterator it2 = getInputConnectors();
			while (it1.hasNext() && it2.hasNext()) {
				ComponentInputConnector con1 = (ComponentInputConnector) it1.next();
				ComponentInputConnector con2 = (ComponentInputConnector) it2.next();
				StreamDefinition sd1 = con1.getStreamDefinition();
				StreamDefinition sd2 = con2.getStreamDefinition();
				if (sd1 != null && sd2 != null) {
					UndoableEdit undo = sd2.importStreamDefinition(sd1);
					if (undo != null) {
						list.add(undo);
					}
				}
			}
		}
		// output からの connector を合わせる
		{
			Iterator it1 = cTarget.getOutputConnectors();
			Iterator it2 = getOutputConnectors();
			while (it1.hasNext() && it2.hasNext()) {
				ComponentOutputConnector con1 = (ComponentOutputConnector) it1.next();
				ComponentOutputConnector con2 = (ComponentOutputConnector) it2.next();
				StreamDefinition sd1 = con1.getDefinedStreamDefinition();
				StreamDefinition sd2 = con2.getDefinedStreamDefinition();
				if (sd1 != null && sd2 != null) {
					UndoableEdit undo = sd2.importStreamDefinition(sd1);
					if (undo != null) {
						list.add(undo);
					}
				}
			}
		}
	}

	public UndoableEdit doDropAction() {
		// Only objects named "LoopEnd" or "ParallelSubFlow" act on a drop. Their "LoopStart"
		// property is set to the name returned by ComponentUtil.getLoopStartComponent, and the
		// setter's undo is returned. A missing property or a PropertyException yields null.
		if ( this.getObjectName().equals("LoopEnd") || this.getObjectName().equals("ParallelSubFlow")) {
			String name = ComponentUtil.getLoopStartComponent(this);
			Property property = this.getProperty("LoopStart");

			if (property != null) {
				try {
					UndoableEdit undo = property.setValueAsString(name);
					return undo;
				} catch (PropertyException e) {
					return null;
				}
			}
		}
		return null;
	}
}
