/*
 * Shows a set of action icons for one target object on a panel, fades them in, and reports which
 * icon the cursor is over. setProvider loads items and a menu from a QuickIconProvider. showMenu
 * moves _animationRatio from 0 to 1 and repaints, paintAnimation draws at that ratio, and
 * getQuickIconItemByPoint hit-tests against the fully expanded positions. shouldHide needs the
 * panel to be a GridPanel, and paintAnimation needs a FlowPanel or a MapperPanel.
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

public class QuickIcon implements QuickIconConstants
{
	public static final int ICON_DRAW_SIZE = 16;
	private static final int ANIMATION_TIME = 250;
	
	public enum ActionType
	{ 
		Delete, Copy, Edit, PassThrough, Help 
	}
	
	///////////////////////////////////////
	// FIELDS
	///////////////////////////////////////
	private JPanel _panel = null;
	private Object _targetObject = null;
	private QuickIconProvider _menuProvider = null;
	private List<QuickIconItem> _items = null;
	private Menu _menu = null;
	private Color _menuColor = null;
	
	private Animator _animator;
	/**
	 * Animation progress: 0 after clear, 1 when fully shown. It sets both the icon positions and
	 * their opacity.
	 */
	private double _animationRatio = 0.0;
	
	///////////////////////////////////////
	// FIELDS
	///////////////////////////////////////	
	private int _viewRectangleMaxX = 0;
	private int _viewRectangleMinY = 0;
	
	///////////////////////////////////////
	// CONSTRUCTOR
	///////////////////////////////////////
	public QuickIcon(JPanel panel)
	{
		_panel = panel;
		// Animator's default timing source is global, so a 15 ms source is installed only when
		// none exists yet, and every QuickIcon shares it.
		if( Animator.getDefaultTimingSource() == null )
		{
			TimingSource timingSource = new DefaultTimingSource( 15L, TimeUnit.MILLISECONDS );
			Animator.setDefaultTimingSource( timingSource );
			timingSource.init();
		}
	}
	
	public void clear()
	{
		_targetObject = null;
		_animationRatio = 0;
		_items = null;
		_menu = null;
		_menuProvider = null;
	}
	
	public boolean exists() 
	{
		return _menuProvider != null;
	}
	
	public void setMenuColor( Color color )
	{
		_menuColor = color;
		if( _menu != null )
		{
			( (AbstractMenu)_menu ).setColor( color );
		}
	}
	
	public void setProvider( QuickIconProvider menuProvider, Object target, Point cursorLocation )
	{
		// Because clear runs first, a null provider leaves nothing to show.
		clear();
		if( menuProvider != null )
		{
			_menuProvider = menuProvider;
			_targetObject = target;
			_items = _menuProvider.getQuickIconItems();
			// The menu must be an AbstractMenu, because the casts that follow apply the stored
			// color and the item count before init.
			_menu = _menuProvider.getQuickIconMenu( cursorLocation, _panel, _items.size() );
			((AbstractMenu)_menu).setColor(_menuColor);
			((AbstractMenu)_menu).setIconCount( _items.size() );
			_menu.init();
		}
	}
	
	public Object getTargetObject()
	{
		return _targetObject;
	}

	/**
	 * Returns true when no provider is set, when the menu has no base point, or when the mouse is
	 * more than 150 units from that point after it is mapped back through the panel's scale.
	 */
	public boolean shouldHide()
	{
		if( exists() )
		{
			Point quickIconReferencePoint = getReferencePoint();
			if( quickIconReferencePoint != null )
			{
				Point p = ( (GridPanel)_panel ).getScaleObject().inversePoint( UIUtil.getPanelMouseLocation( _panel ) );

				return quickIconReferencePoint.distance( p.x, p.y ) > HIDE_DISTANCE;
			}
		}
		
		return true;
	}
	
	/**
	 * Records the right edge and top of the visible area before painting. A FlowPanel's content
	 * pane must be a JScrollPane, and any other component is treated as a MapperPanel whose parent
	 * is the viewport.
	 */
	public void paintAnimation( JComponent c, Graphics g )
	{
		JViewport vp = null;
		if( c instanceof FlowPanel )
		{		
			JScrollPane scrollPane = (JScrollPane)( (FlowPanel)c ).getContentPane();
			vp = scrollPane.getViewport();
		}
		else
		{
			vp = (JViewport)( (MapperPanel)c ).getParent();
		}
		
		if( vp != null )
		{
			Rectangle rect = vp.getViewRect();
			_viewRectangleMaxX = rect.x + rect.width;
			_viewRectangleMinY = rect.y;
		}
		paintQuickIcon( g );
	}	
	
	private void paintQuickIcon( Graphics g )
	{
		Graphics2D g2 = (Graphics2D)g;

		if( !exists() )
		{
			return;
		}
		
		if( shouldHide() )
		{
			return;
		}
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Point[] points = _menu.getItemPoints( _animationRatio );
		
		_menu.draw( g2, _animationRatio );
		
		// Opacity follows the animation ratio, so icons fade from invisible at 0 to opaque at 1.
		float floatAnimationRatio = Double.valueOf( _animationRatio ).floatValue();
		
		for( int i = 0; i < _items.size(); i++ ) {
			QuickIconItem item = _items.get( i );
			g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, floatAnimationRatio ));
			g2.setColor( item.getColor() );
			// Points are indexed in step with _items, so the menu must return one point per item.
			Point iconLeftTop = getIconLeftTop( points[ i ] );
			g2.drawImage( toImage( item.getIcon() ), iconLeftTop.x, iconLeftTop.y, QuickIcon.ICON_DRAW_SIZE, ICON_DRAW_SIZE, null );
		}
	}
	
	///////////////////////////////////////
	// Operation
	///////////////////////////////////////	
	public QuickIconItem getQuickIconItemByPoint(Point cursorLocation)
	{
		if( !exists() )
		{
			return null;
		}	
		
		// Uses the fully expanded positions (ratio 1), so a click hits an icon even while it is
		// still moving in.
		Point[] iconCenterPoints = getPoints();
		for( int i = 0; i < _items.size(); i++ )
		{
			Point iconCenterPoint = iconCenterPoints[ i ];
			
			if (iconCenterPoint != null)
			{
				if (contains(cursorLocation, iconCenterPoint))
				{
					return _items.get(i);
				}
			}
		}
		return null;
	}
	
	private Point getIconLeftTop(Point iconCenter)
	{
		// Icons are drawn 16 pixels square around their center: a center of (100, 50) gives a
		// top-left corner of (92, 42).
		return new Point( iconCenter.x - ( ICON_DRAW_SIZE / 2 ), iconCenter.y - ( ICON_DRAW_SIZE / 2 ) );
	}
	
	private boolean contains(Point cursorLocation, Point iconCenterPoint)
	{
		Point iconLeftTop = getIconLeftTop( iconCenterPoint );
		Rectangle iconRectangle = new Rectangle( iconLeftTop, new Dimension( ICON_DRAW_SIZE, ICON_DRAW_SIZE ) );
		
		// With that center, x 92 to 107 and y 42 to 57 count as inside.
		return iconRectangle.contains( cursorLocation );
	}
	
	public Point getReferencePoint() {
		return exists() ? _menu.getBasePoint() : null;
	}
	private Point[] getPoints()
	{
		return _menu.getItemPoints( 1 );
	}
	
	public Image toImage( Icon icon )
	{
		// Icons must be ImageIcon instances, or this cast fails.
		return ( (ImageIcon)icon ).getImage();
	}

	public void showMenu( final JComponent c ) 
	{
		// The animator and its repaint target are created on the first call only, so later calls
		// repaint the component passed that first time.
		if( _animator == null ) 
		{
			_animator = new Animator.Builder()
			.setDuration(ANIMATION_TIME, TimeUnit.MILLISECONDS)
			.setInterpolator(new AccelerationInterpolator( 0.5, 0.5 ))
			.build();
			
			TimingTarget target = new TimingTargetAdapter()
			{
				public void timingEvent(Animator source, double animationSize)
				{
					_animationRatio = animationSize;
					
					c.repaint();
				}
			};
			_animator.addTarget(target);
		}
		// A running animation is restarted, so showing again replays the fade.
		if( !_animator.isRunning() )
		{
			_animator.start();
		}
		else
		{
			_animator.restart();
		}
	}
	
	public static final int ITEM_SIZE = 35;
	private static final int HIDE_DISTANCE = 150;

}
