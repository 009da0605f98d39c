/*
 * Shows a small animated ring of action icons around a point on a flow or mapper panel.
 * setProvider loads the items for a target and builds the menu, and showMenu runs an animator that
 * moves a shared ratio from 0 to 1 and repaints. paintAnimation draws the menu and fading icons at
 * that ratio, and getQuickIconItemByPoint hit-tests the fully expanded layout. A non-null provider
 * is what marks the menu as existing, and clear resets it.
 */
package com.pelvonia.asteria.flowbuilder2.quickicon;

import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.flow.FlowPanel;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperPanel;
import com.pelvonia.asteria.flowbuilder2.quickicon.animation.DefaultTimingSource;
import com.pelvonia.asteria.flowbuilder2.quickicon.menu.AbstractMenu;
import com.pelvonia.asteria.flowbuilder2.quickicon.menu.Menu;
import com.pelvonia.asteria.gui.util.UIUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingSource;
import org.jdesktop.core.animation.timing.TimingTarget;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;
import org.jdesktop.core.animation.timing.interpolators.AccelerationInterpolator;


public class QuickIcon implements QuickIconConstants {
	public static final int ICON_DRAW_SIZE = 16;

	private static final int ANIMATION_TIME = 250;
	public static final int ITEM_SIZE = 35;
	/**
	 * Cursor distance, in unscaled panel coordinates, beyond which the menu is treated as hidden.
	 */
	private static final int HIDE_DISTANCE = 150;

	public enum ActionType {
		Delete,
		Copy,
		Edit,
		Stream,
		Help
	};

	private JPanel _panel = null;
	private Object _targetObject = null;
	private QuickIconProvider _menuProvider = null;
	private List<QuickIconItem> _items = null;
	private Menu _menu = null;
	private Color _menuColor = null;
	private boolean _isDisplayDelete = true;



	private Animator _animator;
	private double _animationRatio = 0.0;
	private int _viewRectangleMaxX = 0;
	private int _viewRectangleMinY = 0;


	public QuickIcon(JPanel panel) {
		_panel = panel;
		// The default timing source is static and shared by every Animator, so it is installed and
		// started only by the first instance that finds none, ticking every 15 ms.
		if (Animator.getDefaultTimingSource() == null) {
			TimingSource timingSource = new DefaultTimingSource(15, TimeUnit.MILLISECONDS);
			Animator.setDefaultTimingSource(timingSource);
			timingSource.init();
		}
	}

	public void clear() {
		this._targetObject = null;
		_animationRatio = 0.0;
		_items = null;
		_menu = null;
		_menuProvider = null;
	}

	public boolean exists() {
		return _menuProvider != null;
	}

	/**
	 * The colour is kept so that menus built later in setProvider receive it too.
	 */
	public void setMenuColor(Color color) {
		_menuColor = color;
		if (_menu != null) {
			((AbstractMenu) _menu).setColor(color);
		}
	}

	public void setDisplayDelete(boolean isDisplayDelete) {
		this._isDisplayDelete = isDisplayDelete;
	}

	public void setProvider(QuickIconProvider menuProvider, Object target, Point cursorLocation) {
		// Resetting first means a null provider or an empty item list leaves the menu not
		// existing.
		clear();
		if (menuProvider != null) {
			this._menuProvider = menuProvider;
			this._targetObject = target;
			_items = this._menuProvider.getQuickIconItems();
			int removeIndex = -1;

			// Only the first Delete item is removed, and only when deletion display is turned off.
			// The removal is done on the list returned by the provider.
			for (int i = 0; i < _items.size(); i++) {
				if (!_isDisplayDelete && _items.get(i).getActionType() == ActionType.Delete) {
					removeIndex = i;
					break;
				}
			}
			if (removeIndex >= 0) {
				_items.remove(removeIndex);
			}

			if (_items.size() == 0) {
				this.clear();
				return;
			}

			// Colour and icon count are applied before init, so init sees them.
			_menu = _menuProvider.getQuickIconMenu(cursorLocation, _panel, _items.size());
			((AbstractMenu) _menu).setColor(_menuColor);
			((AbstractMenu) _menu).setIconCount(_items.size());
			
			_menu.init();
		}
	}

	public Object getTargetObject() {
		return _targetObject;
	}

	public boolean shouldHide() {
		if (exists()) {
			Point quickIconReferencePoint = getReferencePoint();
			if (quickIconReferencePoint != null) {
				// The panel must be a GridPanel. The mouse location is mapped back through its
				// scale so it can be compared with the menu's base point. Example: base (100,100)
				// and mouse (250,100) gives a distance of exactly 150, which stays shown, while
				// (251,100) hides.
				Point p = ((GridPanel) _panel).getScaleObject().inversePoint(
					UIUtil.getPanelMouseLocation(_panel));
				return (quickIconReferencePoint.distance(p.x, p.y) > HIDE_DISTANCE);
			}
		}
		return true;
	}

	/**
	 * The component must be a FlowPanel or a MapperPanel. The viewport's right edge and top are
	 * recorded before painting, e.g. x=20 and width=300 give a max X of 320.
	 */
	public void paintAnimation(JComponent c, Graphics g) {
		Rectangle rect = null;
		JViewport vp = null;

		if (c instanceof FlowPanel) {
			JScrollPane asteria = (JScrollPane) ((FlowPanel) c).getContentPane();
			vp = asteria.getViewport();
		} else {
			vp = (JViewport) ((MapperPanel) c).getParent();
		}

		if (vp != null) {
			rect = vp.getViewRect();
			this._viewRectangleMaxX = rect.x + rect.width;
			this._viewRectangleMinY = rect.y;
		}

		paintQuickIcon(g);

	}

	private void paintQuickIcon(Graphics g) {

		Graphics2D g2 = (Graphics2D) g;

		if (!exists()) {
			return;
		}

		if (shouldHide()) {
			return;
		}

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Item positions and the alpha both follow the animation ratio, so the icons slide out and
		// fade in together as it rises from 0 to 1.
		final Point[] points = _menu.getItemPoints(_animationRatio);

		_menu.draw(g2, _animationRatio);
		float floatAnimationRatio = Double.valueOf(_animationRatio).floatValue();

		for (int i = 0; i < _items.size(); i++) {
			final QuickIconItem item = _items.get(i);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				floatAnimationRatio));
			g2.setColor(item.getColor());
			Point iconLeftTop = getIconLeftTop(points[i]);
			// Each icon is drawn 16 by 16, centred on its item point.
			g2.drawImage(toImage(item.getIcon()), iconLeftTop.x, iconLeftTop.y, ICON_DRAW_SIZE,
				ICON_DRAW_SIZE, null);

		}
	}

	public QuickIconItem getQuickIconItemByPoint(Point cursorLocation) {
		if (!exists()) {
			return null;
		}

		// Hit testing uses the fully expanded layout (ratio 1), so clicks match the final
		// positions even while the animation is running. The first item whose box contains the
		// cursor wins.
		Point[] iconCenterPoints = getPoints();
		for (int i = 0; i < _items.size(); i++) {
			Point iconCenterPoint = iconCenterPoints[i];
			if(iconCenterPoint != null && contains(cursorLocation, iconCenterPoint)) {
				return _items.get(i);
			}
		}
		return null;
		
	}

	private Point getIconLeftTop(Point iconCenter) {
		// Example: centre (100,50) gives top-left (92,42).
		return new Point(iconCenter.x - ICON_DRAW_SIZE / 2, iconCenter.y - ICON_DRAW_SIZE / 2);
	}

	private boolean contains(Point cursorLocation, Point iconCenterPoint) {
		Point iconLeftTop = getIconLeftTop(iconCenterPoint);
		Rectangle iconRectangle = new Rectangle(iconLeftTop, new Dimension(ICON_DRAW_SIZE, ICON_DRAW_SIZE));
		// Rectangle.contains includes the left and top edges but not the right and bottom ones, so
		// with centre (100,50) x must lie in [92,108).
		return iconRectangle.contains(cursorLocation);
	}

	public Point getReferencePoint() {
		return exists() ? _menu.getBasePoint() 
		: null;
	}

	private Point[] getPoints() {
		return _menu.getItemPoints(1);
	}

	public Image toImage(Icon icon) {
		// Every item icon must be an ImageIcon, otherwise the cast fails.
		return ((ImageIcon) icon).getImage();
	}

	public void showMenu(final JComponent c) {
		if (!exists()) {
			return;
		}
		// The animator is built once and kept. Its target repaints the component passed on the
		// first call, so later calls do not change which component is repainted.
		if (_animator == null) {
			_animator = new Animator.Builder().setDuration(ANIMATION_TIME, TimeUnit.MILLISECONDS)
				.setInterpolator(new AccelerationInterpolator(0.5, 0.5)).build();

			TimingTarget target = new TimingTargetAdapter() {
				public void timingEvent(Animator source, double animationSize) {
					_animationRatio = animationSize;
					c.repaint();
				}
			};
			_animator.addTarget(target);
		}

		// Restarting a running animation sends the ratio back to its start, so the menu replays
		// its expansion.
		if (!_animator.isRunning()) {
			_animator.start();
		} else {
			_animator.restart();
		}
	}
}
