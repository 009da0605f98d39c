/*
 * Hosts the palette as a Swing panel whose content is one PaletteView chosen by style (icon, tree
 * or list), showing the palette and object manager of the current target. On each context switch
 * it picks the target from the context type, remembers the tab shown for the old target, follows
 * the root context's license, and resets the view when the target or license changes. Labels built
 * by createLabel get this pane as their drag-gesture listener, and the mouse handlers open a popup
 * built by showPopup. After a drag, dragComplete may drop an emptied tab, resets the view and
 * writes the palette file.
 */
package com.pelvonia.asteria.flowbuilder2.palette;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectManager;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeAdapter;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeEvent;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingContext;
import com.pelvonia.asteria.flowbuilder2.menu.tool.PaletteAction;
import com.pelvonia.asteria.flowbuilder2.menu.view.ShowReferenceAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.gui.jide.DockingMenuCustomizer;
import com.jidesoft.docking.DockableFrame;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * パレットパネルを表します。<br>
 * コンテキストの切り替えに応じて表示内容を切り替えます。
 * 
 */
public class PalettePane
	extends JPanel
	implements ApplicationListener
	, MouseListener // パレットラベルのためのマウスリスナ
	, DragGestureListener // パレットラベルのためのDnDリスナ
{
	/**
	 * Style codes are stored in the user profile under Palette.style and switched by setStyle; the
	 * icon view is the default that the constructor builds.
	 */
	public static final int STYLE_ICON = 1;
	public static final int STYLE_TREE = 2;
	public static final int STYLE_LIST = 3;

	/**
	 * Target keys passed to the palette manager to pick a palette and an object manager;
	 * switchContext maps flow contexts to Component and mapping contexts to Function.
	 */
	public static final String TARGET_COMPONENT = "Component";
	public static final String TARGET_FUNCTION = "Function";

	/**
	 * Kept in the profile under Palette.allowDnD; this class only stores it, and it is separate
	 * from _bDraggable, which dragGestureRecognized checks.
	 */
	private boolean _bAllowDnD = false;

	// Input
	private PaletteManager _manager;

	// Internal
	private PaletteView _view;
	/**
	 * Starts as STYLE_ICON to match the IconPalette the constructor installs, so
	 * setStyle(STYLE_ICON) right after construction does nothing.
	 */
	private int _style = STYLE_ICON;
	private String _target = null;

	/**
	 * Turned off by stateChanged while the application is debugging; it is read each time a drag
	 * gesture is recognized.
	 */
	private boolean _bDraggable = true;
	/**
	 * License of the current root context or home node; createLabel disables labels whose required
	 * feature it lacks, and a null license skips that check.
	 */
	private LicenseInfo _license = null;
	private Adapter _adapter;

	// Work
	private Map<String, String> _tabnameMap = new HashMap<>();

	/**
	 * コンストラクタ。
	 * 
	 * @param manager
	 *            設定するパレットマネージャ。
	 */
	public PalettePane(PaletteManager manager) {
		super(new BorderLayout());
		_manager = manager;
		_target = TARGET_COMPONENT;
		_adapter = new Adapter();

		_view = new IconPalette(this);
		// The view is cast to JComponent, so every PaletteView implementation used here must also
		// be a Swing component.
		this.add((JComponent)_view);
	}

	public boolean allowDnD() {
		return _bAllowDnD;
	}

	public void setAllowDnD(boolean allow) {
		_bAllowDnD = allow;
	}

	/**
	 * Writes the two settings that setupProfile reads back; the style is stored as its integer
	 * code.
	 */
	public void collectProfile(final UserProfile profile) {
		profile.set("Palette.allowDnD", _bAllowDnD);
		profile.set("Palette.style", _style);
	}

	public void setupProfile(final UserProfile profile) {
		// A missing style falls back to STYLE_ICON, and setStyle rebuilds the view only when the
		// stored style differs from the current one.
		_bAllowDnD = profile.getBoolean("Palette.allowDnD");
		int style = profile.getInt("Palette.style", STYLE_ICON);
		setStyle(style);
	}

	/**
	 * パレットマネージャを取得します。
	 * @return パレットマネージャ。
	 */
	public PaletteManager getPaletteManager() {
		return _manager;
	}

	/**
	 * カレントとなるパレットを取得します。
	 * @return カレントパレット。
	 */
	public Palette getCurrentPalette() {
		// Looked up on each call, so it follows the target set by switchContext or setTarget
		// without any caching.
		return _manager.getPalette(_target);
	}

	/**
	 * カレントなオブジェクトマネージャを取得します。
	 * @return カレントオブジェクトマネージャ。
	 */
	public BaseObjectManager getCurrentObjectManager() {
		return _manager.getObjectManager(_target);
	}

	/**
	 * 表示コントロールを取得します。
	 * @return 表示コントロール。
	 */
	public PaletteView getView() {
		return _view;
	}

	/**
	 * ターゲットを取得します。
	 * @return ターゲット。
	 */
	public String getTarget() {
		return _target;
	}

	/**
	 * ターゲットを設定します。
	 * <p>
	 * 有効に機能させるには再リセットする必要があります。
	 * @param target ターゲット。
	 */
	public void setTarget(String target) {
		_target = target;
	}

	/**
	 * ライセンス情報を取得します。
	 * @return ライセンス情報。
	 */
	public LicenseInfo getLicenseInfo() {
		return _license;
	}

	/**
	 * ライセンス情報を設定します。
	 * <p>
	 * 有効に機能させるには再リセットする必要があります。
	 * @param license ライセンス情報。
	 */
	public void setLicenseInfo(LicenseInfo license) {
		_license = license;
	}

	/**
	 * ドラッグ可能かどうかを取得します。
	 * @return ドラッグ可能ならtrue、不可能ならfalse。
	 */
	public boolean isDraggable() {
		return _bDraggable;
	}

	/**
	 * ドラッグ可能かどうかを設定します。
	 * 
	 * <p>
	 * 有効に機能させるには再リセットする必要があります。
	 * 
	 * @param draggable
	 *            ドラッグ可能ならtrue、不可能ならfalse。
	 */
	public void setDraggable(boolean draggable) {
		_bDraggable = draggable;
	}

	/**
	 * パレット表示を再設定します。
	 */
	public void reset() {
		_view.reset();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stateChanged(ApplicationEvent e) {
		// デバッグモード中はDnDを無効にする。
		setDraggable(!e.getApplication().isDebugging());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void switchContext(ApplicationEvent e) {
		// Only FlowContext and MappingContext choose a target; for any other context target stays
		// null, and the current target and its view are kept.
		Context c = (Context)e.getNewValue();
		String target = null;
		if (c instanceof FlowContext)
			target = TARGET_COMPONENT;
		if (c instanceof MappingContext)
			target = TARGET_FUNCTION;

		boolean bReset = false;
		if (target != null && !target.equals(_target)) {
			// Saves the tab name shown under the old target before switching, so switching back
			// later can reopen that same tab.
			_tabnameMap.put(_target, _view.getCurrentTabName());
			_target = target;
			// ライセンスが変わっているかもしれない
			bReset = true;
		}

		// The adapter is given the root context on every switch, whether or not the target
		// changed.
		RootContext rc = ContextUtil.getRootContext(c);
		_adapter.setRootContext(rc);
		// The license is compared by reference, not with equals; a null root context leaves the
		// license as it was.
		if (rc != null && rc.getLicenseInfo() != _license) {
			_license = rc.getLicenseInfo();
			bReset = true;
		}

		// Passes the tab remembered for the new target, which is null the first time that target
		// is shown.
		if (bReset) // ターゲット or ライセンスが変わった
			_view.reset(_tabnameMap.get(_target));
	}

	/**
	 * スタイルを取得します。
	 * @return スタイル。
	 */
	public int getStyle() {
		return _style;
	}

	/**
	 * スタイルを設定します。
	 * @param style スタイル。
	 */
	public void setStyle(int style) {
		// An unchanged style returns early, so the view and its tab selection are not rebuilt.
		if (_style == style)
			return;

		// The old view is removed before the new one is added, so only one view stays a child of
		// the panel; validate then lays out the replacement.
		remove((JComponent)_view);
		_style = style;
		switch (style) {
		case STYLE_ICON:
			_view = new IconPalette(this);
			break;
		case STYLE_TREE:
			_view = new TreePalette(this);
			break;
		case STYLE_LIST:
			_view = new ListPalette(this);
			break;
		}
		add((JComponent)_view);
		validate();

		// The docking state is checked only when the pane sits inside a JIDE DockableFrame and the
		// new style is not the icon one.
		DockableFrame frame = (DockableFrame)SwingUtilities.getAncestorOfClass(DockableFrame.class, this);
		if (frame != null && _style != STYLE_ICON) {
			// 上下にドッキングしている場合はフロートに切り替える
			int side = frame.getContext().getCurrentDockSide();
			if ((frame.getContext().isDocked()) && (side == 1 || side == 2)) {
				Rectangle r = frame.getBounds();
				Point p = r.getLocation();
				SwingUtilities.convertPointToScreen(p, frame);
				// The floating frame is placed at the frame's current screen position with a fixed
				// 220 by 320 size before toggleState switches it to floating.
				frame.setUndockedBounds(new Rectangle(p.x, p.y, 220, 320));
				frame.getDockingManager().toggleState(frame, true);
			}
		}// if frame != null
	}

	/**
	 * コンテキストに追従するためのリスナです。
	 */
	private class Adapter
		extends HomeNodeAdapter
	{

		/**
		 * Connecting a home node takes its license, and disconnecting sets it to null, which
		 * createLabel treats as no license check.
		 */
		@Override
		public void connected(HomeNodeEvent e) {
			setLicense(e.getHomeNode().getLicenseInfo());
		}

		@Override
		public void disconnected(HomeNodeEvent e) {
			setLicense(null);
		}

		private void setLicense(LicenseInfo license) {
			// Compared by reference, so a reset happens only when a different license object
			// arrives; it resets without a tab name, unlike switchContext.
			if (_license != license) {
				_license = license;
				PalettePane.this.reset();
			}
		}

	}

	// ///////////////////////////////////////////////////////////////////////////
	//
	// マウスリスナ実装
	//
	// ///////////////////////////////////////////////////////////////////////////
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		// The popup trigger is checked on both press and release because platforms differ in which
		// event carries it; meta is null here, so only the tab and style items appear.
		if (e.isPopupTrigger())
			this.showPopup(null, e);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger())
			this.showPopup(null, e);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseExited(MouseEvent e) {
	}

	// ///////////////////////////////////////////////////////////////////////////
	//
	// DnDリスナ実装
	//
	// ///////////////////////////////////////////////////////////////////////////
	@Override
	public void dragGestureRecognized(DragGestureEvent dge) {
		// Checked at gesture time rather than when the label is made, so entering debugging stops
		// drags on labels that already exist.
		if (!isDraggable())
			return;

		// Only labels made by createLabel register this listener, so the cast to PaletteLabel
		// holds.
		PaletteLabel label = (PaletteLabel)dge.getComponent();
		if (!label.isEnabled()) // ライセンスなどで無効か
			return;

		// ドラッグ&ドロップのサポートを開始する
		dge.startDrag(
		    DragSource.DefaultCopyNoDrop,
		    label.getMetaData().getTransferable(),
		    new PaletteDragHandler(label.getMetaData()));
	}

	// ///////////////////////////////////////////////////////////////////////////
	//
	// Private Methods
	//
	// ///////////////////////////////////////////////////////////////////////////
	PaletteLabel createLabel(BaseObjectMetaData meta) {
		PaletteLabel label = new PaletteLabel(meta);

		// ライセンスチェック
		LicenseInfo license = getLicenseInfo();
		// A label is disabled only when its meta-data names a required feature and a license is
		// known; if either is null, the label stays as constructed.
		String feature = meta.getRequiredLicense();
		if (feature != null && license != null)
			label.setEnabled(license.hasLicense(feature));

		// DnD関連処理
		DragSource ds = DragSource.getDefaultDragSource();
		// Registers this pane as the label's gesture listener, allowing copy or move; this is how
		// dragGestureRecognized receives the label.
		ds.createDefaultDragGestureRecognizer(label, DnDConstants.ACTION_COPY_OR_MOVE, this);

		return label;
	}

	void showPopup(BaseObjectMetaData meta, MouseEvent e) {
		// Uses the palette of the current target and the tab currently shown; when tab is null,
		// the remove, remove-tab and rename-tab items are left out.
		Palette p = _manager.getPalette(_target);
		PartsTab tab = p.getPartsTab(_view.getCurrentTabName());
		PaletteAction pa = new PaletteAction(this, p, tab, meta);

		JPopupMenu menu = new JPopupMenu();
		// Entries for a single item (reference help, favorites, remove from tab) appear only when
		// the popup was opened on a palette item.
		if (meta != null) {
			File file = meta.getHelpFile();
			menu.add(new ShowReferenceAction(file));
			menu.addSeparator();

			menu.add(pa.getAddToFavoritesAction());
			menu.add(pa.getRemoveFromFavoritesAction());
			menu.addSeparator();

			if (tab != null) {
				menu.add(pa.getRemoveAction());
				menu.addSeparator();
			}
		} // if meta != null
		menu.add(pa.getAddTabAction());
		if (tab != null) {
			menu.add(pa.getRemoveTabAction());
			menu.add(pa.getRenameTabAction());
		}
		menu.addSeparator();

		menu.add(pa.getSelectVisibleTabMenu());
		// Only the icon and list styles are offered here; STYLE_TREE is reachable only through
		// setStyle or the profile.
		JMenu changeMenu = new JMenu(UI.POPUPMENU_CHANGE_PALETTE_STYLE);
		changeMenu.add(pa.getChangeStyleAction(UI.POPUPMENU_PALETTE_STYLE_ICON, STYLE_ICON));
		changeMenu.add(pa.getChangeStyleAction(UI.POPUPMENU_PALETTE_STYLE_LIST, STYLE_LIST));
		menu.add(changeMenu);
		menu.add(AppUtil.getMenuAction("Application.InitPalette"));

		// DockingMenuCustomizer の整形
		DockingMenuCustomizer.customize(menu, this);

		// The popup is shown at the mouse position, relative to the component that received the
		// event.
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * emptyTab is a tab left without items by the drag, or null; the user is asked before it is
	 * removed from the current palette.
	 */
	void dragComplete(PartsTab emptyTab) {
		// 空のタブを削除
		if (emptyTab != null) {
			int choice = MessageDialog.showConfirm(
			    1229, emptyTab.getName(),
			    JOptionPane.YES_NO_OPTION);
			if (choice == JOptionPane.YES_OPTION)
				getCurrentPalette().removeTab(emptyTab);
		}

		// UI更新
		reset();

		// 保存
		PaletteManager manager = getPaletteManager();
		// All palettes of the manager, not just the current one, are written, and only when the
		// manager has a file; a write failure is printed and the UI change stays.
		File f = manager.getFile();
		if (f != null) {
			try {
				new PaletteSerializer(manager).saveToFile(f);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

}
