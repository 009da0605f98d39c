/*
 * Lets the user resize a component by left-dragging its border, optionally also from events on its
 * descendants, and reports each finished resize with the earlier bounds to
 * ComponentBoundsListeners. mouseMoved classifies the pointer into a border zone with
 * getResizeType and shows the matching resize cursor on the target's parent. mousePressed calls
 * resizeStart, which fixes the zone in _resizeType and saves the original bounds; mouseDragged
 * calls resize, which rebuilds the bounds from the pointer and clamps them to an optional minimum
 * size. mouseReleased calls resizeEnd, which resets the zone, clears the cursor and fires
 * resizeFinished if the bounds changed.
 */
package com.pelvonia.swing.tool;

import com.pelvonia.swing.event.ComponentBoundsEvent;
import com.pelvonia.swing.event.ComponentBoundsListener;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.MouseInputAdapter;

public class ResizeHandler extends MouseInputAdapter
{
	/** 작업핸들의 위치(resize 종류) 정의 */
	private static final int P_NONE			= 0;
	
	/**
	 * Zone codes from getResizeType; each name gives the row and then the column of the border
	 * zone.
	 */
	private static final int P_TOP_LEFT		= 1;
	private static final int P_TOP_MIDDLE	= 2;
	private static final int P_TOP_RIGHT	= 3;
	private static final int P_MIDDLE_LEFT	= 4;
	private static final int P_MIDDLE_RIGHT	= 5;
	private static final int P_BOTTOM_LEFT	= 6;
	private static final int P_BOTTOM_MIDDLE = 7;
	private static final int P_BOTTOM_RIGHT	= 8;
															
	private Component _target;							// resizing target
															
	/**
	 * When true, events from any descendant of the target also count, with points converted into
	 * target coordinates.
	 */
	private boolean _bParent;							// 자식 컴포넌트의 이벤트도 처리할 것인가
	
	/**
	 * Band thickness measured inward from each edge; a point within this distance of an edge falls
	 * in that edge's zone.
	 */
	private int _resizePointWidth = 4;					// resize point width(px)
	
	/**
	 * Set at press time and kept for the whole drag, so the edge being moved does not change when
	 * the pointer leaves the band.
	 */
	private int _resizeType = P_NONE;
	
	/**
	 * null turns off all minimum clamping in resize.
	 */
	private Dimension _minimumSize = null;				// 최소 크기
	
	private Rectangle _originalRect = null;
	
	private EventListenerList _listenerList = null;
	
	
	public ResizeHandler( Component target )
	{
		this( target, true );
	}
	
	public ResizeHandler( Component target, boolean bParent )
	{
		_target = target;
		_bParent = bParent;
	}

	public boolean isDragging()
	{
		return _resizeType != P_NONE;
	}
	
	public int getResizePointWidth()
	{
		return _resizePointWidth;
	}
	
	public void setResizePointWidth( int n )
	{
		_resizePointWidth = n;
	}
	
	public Dimension getMinimuSize()
	{
		return _minimumSize;
	}
	
	public void setMinimumSize( Dimension d )
	{
		_minimumSize = d;
	}
	
	public void setMinimumSize( int width, int height )
	{
		setMinimumSize( new Dimension( width, height ) );
	}
	
	public void mousePressed( MouseEvent e )
	{
		resizeStart( e );
	}
	
	public void mouseReleased( MouseEvent e )
	{
		resizeEnd( e );
	}
	
	public void mouseDragged( MouseEvent e )
	{
		resize( e );
	}
	
	public void mouseExited( MouseEvent e )
	{
		// Keeps the resize cursor while a drag carries the pointer outside the target.
		if( isDragging() )
		{
			return;
		}
		
		Component parent = _target.getParent();
		if( parent != null )
		{
			parent.setCursor( null );
		}
	}
	
	public void mouseMoved( MouseEvent e )
	{
		// No button check here, because a plain move has no button.
		if( !isTargetEvent( e, false ) )
		{
			return;
		}
		
		Component parent = _target.getParent();
		if( parent == null )
		{
			return;
		}
		
		int n = getResizeType( getPoint( e ) );
		
		Cursor c = parent.getCursor();
		switch( n )
		{
		case P_NONE :
			c = null;
			break;
			
		case P_TOP_LEFT :
			c = Cursor.getPredefinedCursor( Cursor.NW_RESIZE_CURSOR );
			break;
			
		case P_TOP_MIDDLE :
			c = Cursor.getPredefinedCursor( Cursor.N_RESIZE_CURSOR );
			break;
			
		case P_TOP_RIGHT :
			c = Cursor.getPredefinedCursor( Cursor.NE_RESIZE_CURSOR );
			break;
			
		case P_MIDDLE_LEFT :
			c = Cursor.getPredefinedCursor( Cursor.W_RESIZE_CURSOR );
			break;
			
		case P_MIDDLE_RIGHT :
			c = Cursor.getPredefinedCursor( Cursor.E_RESIZE_CURSOR );
			break;
			
		case P_BOTTOM_LEFT :
			c = Cursor.getPredefinedCursor( Cursor.SW_RESIZE_CURSOR );
			break;
			
		case P_BOTTOM_MIDDLE :
			c = Cursor.getPredefinedCursor( Cursor.S_RESIZE_CURSOR );
			break;
			
		case P_BOTTOM_RIGHT :
			c = Cursor.getPredefinedCursor( Cursor.SE_RESIZE_CURSOR );
			break;
		}
		
		parent.setCursor( c );
	}
	
	public boolean resizeStart( MouseEvent e )
	{
		if( !isTargetEvent( e ) )
		{
			return false;
		}
		
		// A press in the interior yields P_NONE, so no resize starts and later drags return false
		// at once.
		_resizeType = getResizeType( getPoint( e ) );
		
		boolean ret = isDragging();
		if( ret )
		{
			_originalRect = _target.getBounds();
		}
		
		return ret;
	}
	
	public boolean resize( MouseEvent e )
	{
		if( !isDragging() )
		{
			return false;
		}
		
		// For left and top zones the point's x or y is the pointer's offset from that edge; adding
		// it to the position and subtracting it from the size keeps the opposite edge fixed. E.g.
		// x=50, width=100, pointer at x=-10 gives x=40, width=110, right edge still 150.
		Point p = getPoint( e );
		
		int n = _resizeType;
		
		Rectangle r = _target.getBounds();
		
		switch( n )
		{
		case P_TOP_LEFT :
			r.x += p.x;
			r.width -= p.x;
			r.y += p.y;
			r.height -= p.y;
			
			if( _minimumSize != null )
			{
				if( r.width < _minimumSize.width )
				{
					// Moves x back so that after the width clamp below the right edge stays put:
					// x=50, width=100, minimum 40, p.x=80 gives x=130, width=20, then
					// x=130+20-40=110 and width 40, right edge 150.
					r.x = r.x + r.width - _minimumSize.width;
				}
				if( r.height < _minimumSize.height )
				{
					r.y = r.y + r.height - _minimumSize.height;
				}
			}
			
			break;
			
		case P_TOP_MIDDLE : 
			r.y += p.y;
			r.height -= p.y;
			
			if( _minimumSize != null && r.height < _minimumSize.height )
			{
				r.y = r.y + r.height - _minimumSize.height;
			}
			break;
			
		case P_TOP_RIGHT :
			// For right and bottom edges the pointer coordinate, measured from the target's left
			// or top, is itself the new width or height.
			r.width = p.x;
			r.y += p.y;
			r.height -= p.y;
			
			if( _minimumSize != null && r.height < _minimumSize.height )
			{
				r.y = r.y + r.height - _minimumSize.height;
			}
			
			break;
			
		case P_MIDDLE_LEFT :
			r.x += p.x;
			r.width -= p.x;
			
			if( _minimumSize != null && r.width < _minimumSize.width )
			{
				r.x = r.x + r.width - _minimumSize.width;
			}
			
			break;
			
		case P_MIDDLE_RIGHT :
			r.width = p.x;
			break;
			
		case P_BOTTOM_LEFT :
			r.x += p.x;
			r.width -= p.x;
			r.height = p.y;
			
			if( _minimumSize != null && r.width < _minimumSize.width )
			{
				r.x = r.x + r.width - _minimumSize.width;
			}
			
			break;
			
		case P_BOTTOM_MIDDLE :
			r.height = p.y;
			break;
			
		case P_BOTTOM_RIGHT :
			r.width = p.x;
			r.height = p.y;
			break;
		}
		
		// This clamp covers every zone; the right and bottom zones need no position correction
		// because their origin stays put.
		if( _minimumSize != null )
		{
			if( r.width < _minimumSize.width )
			{
				r.width = _minimumSize.width;
			}
			if( r.height < _minimumSize.height )
			{
				r.height = _minimumSize.height;
			}
		}
		
		_target.setBounds( r );
		// Lays out the target's children again at the new size.
		_target.validate();
		
		return true;
	}
	
	public boolean resizeEnd( MouseEvent e )
	{
		// A release of another button, or from a component outside the target, leaves the resize
		// running.
		if( !isDragging() || !isTargetEvent( e ) )
		{
			return false;
		}
		
		
		_resizeType = P_NONE;
		
		Component parent = _target.getParent();
		if( parent != null )
		{
			parent.setCursor( null );
		}
		
		// A press on the border released without movement leaves the bounds equal, so no event is
		// fired.
		if( !_target.getBounds().equals( _originalRect ) )
		{
			fireResizeFinished( _originalRect );
		}
		
		_originalRect = null;
		
		return true;
	}
	
	private Point getPoint( MouseEvent e )
	{
		Component c = e.getComponent();
		if( c == _target )
		{
			return e.getPoint();
		}
		
		// Maps a point from a descendant's coordinate space into the target's.
		return SwingUtilities.convertPoint( c, e.getPoint(), _target );
	}
	
	private boolean isTargetEvent( MouseEvent e )
	{
		return isTargetEvent( e, true );
	}
	
	private boolean isTargetEvent( MouseEvent e, boolean bCheckButton )
	{
		if( bCheckButton && e.getButton() != MouseEvent.BUTTON1 )
		{
			return false;
		}
		
		Component c = e.getComponent();
		
		// event component와 target이 같다면
		if( c == _target )
		{
			return true;
		}
		
		if( _bParent )
		{
			// Walks up from the source's parent; any ancestor matching the target accepts the
			// event.
			for( c = c.getParent(); c != null; c = c.getParent() )
			{
				if( c == _target )
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	private int getResizeType( Point p )
	{
		int x = p.x;
		int y = p.y;
		
		int ret = P_NONE;
		
		// Left is tested before right and top before bottom, so when the target is narrower than
		// twice the band the left zone wins; e.g. width 6, band 4, x=3 gives a left zone.
		if( x <= _resizePointWidth )
		{
			if( y <= _resizePointWidth )
			{
				ret = P_TOP_LEFT;
			}
			else if( _target.getHeight() - y <= _resizePointWidth )
			{
				ret = P_BOTTOM_LEFT;
			}
			else
			{
				ret = P_MIDDLE_LEFT;
			}
		}
		else if( _target.getWidth() - x <= _resizePointWidth )
		{
			if( y <= _resizePointWidth )
			{
				ret = P_TOP_RIGHT;
			}
			else if( _target.getHeight() - y <= _resizePointWidth )
			{
				ret = P_BOTTOM_RIGHT;
			}
			else
			{
				ret = P_MIDDLE_RIGHT;
			}
		}
		else 
		{
			// A point outside all bands falls through to P_NONE, the interior.
			if( y <= _resizePointWidth )
			{
				ret = P_TOP_MIDDLE;
			}
			else if( _target.getHeight() - y <= _resizePointWidth )
			{
				ret = P_BOTTOM_MIDDLE;
			}
		}
		
		return ret;
	}
	
    public void addComponentBoundsListener( ComponentBoundsListener l )
    {
        // The list is created on first add; removal and firing return early while it is still
        // null.
        if (_listenerList == null) 
        {
            _listenerList = new EventListenerList();
        }
        _listenerList.add( ComponentBoundsListener.class, l );
    }

    public void removeComponentBoundsListener( ComponentBoundsListener l )
    {
        if( _listenerList == null )
        {
        	return;
        }
        
        _listenerList.remove( ComponentBoundsListener.class, l );
    }

	private void fireResizeFinished( Rectangle old )
	{
		if( _listenerList == null )
		{
			return;
		}
		
		ComponentBoundsListener[] ls  =
				_listenerList.getListeners( ComponentBoundsListener.class );
		
		if( ls == null || ls.length == 0 )
		{
			return;
		}
		
		// 101: resize finished
		ComponentBoundsEvent e = new ComponentBoundsEvent( _target, old, 101 );
		
        for( int i = 0; i < ls.length; i++)
        {
            ls[i].resizeFinished( e );
        }
	}
}
