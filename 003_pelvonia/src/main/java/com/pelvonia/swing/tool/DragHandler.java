/*
 * Moves a component by following left-button drags, and reports each drag that ends at a new
 * position to registered ComponentBoundsListeners through moveFinished, passing the bounds from
 * before the drag. mousePressed saves the press point and the starting bounds, mouseDragged shifts
 * the location by the pointer's offset from that point, and mouseReleased compares the position
 * and clears both fields. Drags only arrive if the handler is also added as a mouse-motion
 * listener.
 */
package com.pelvonia.swing.tool;

import com.pelvonia.swing.event.ComponentBoundsEvent;
import com.pelvonia.swing.event.ComponentBoundsListener;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.event.EventListenerList;
import javax.swing.event.MouseInputAdapter;

/**
 * 드래그(Drag) 처리를 위한 기능을 제공한다.
 *
 */
public class DragHandler extends MouseInputAdapter
{
	private Component _target;					// dragging target
	
	/**
	 * Non-null only between a left press and its release; mouseDragged treats it as the "drag in
	 * progress" flag.
	 */
	private Point _dragStart = null;			// dragging시작시 좌표를 저장한다.
	
	private Rectangle _oldBounds = null;		// 이전작업 영역
	
	private EventListenerList _listenerList = null;


	public DragHandler( Component comp )
	{
		_target = comp;
	}
	
	public void mousePressed( MouseEvent e )
	{
		if( e.getButton() == MouseEvent.BUTTON1 )
		{
			_dragStart = e.getPoint();
			_oldBounds = _target.getBounds();
		}
	}
	
	public void mouseReleased( MouseEvent e )
	{
		if( e.getButton() == MouseEvent.BUTTON1 && _dragStart != null )
		{
			// Only the position is compared because dragging never changes the size, so a click
			// without motion fires nothing.
			boolean bMoved = _target.getX() != _oldBounds.x 
							|| _target.getY() != _oldBounds.y;
			
			if( bMoved )
			{
				fireMoveFinished( _oldBounds );
			}
			
			_dragStart = null;
			_oldBounds = null;
		}
	}
	
	public void mouseDragged( MouseEvent e )
	{
		if( _dragStart != null )
		{
			Point cur = e.getPoint();
			
			Point loc = _target.getLocation();
			// The event point is in target coordinates and the target moves with the pointer, so
			// the offset from the press point is the step to apply; e.g. press at (10,5), drag at
			// (14,2) moves the location by (+4,-3).
			loc.x += (cur.x - _dragStart.x);
			loc.y += (cur.y - _dragStart.y);
			
			_target.setLocation( loc );
		}
	}
	
	public void mouseEntered( MouseEvent e )
	{
		_target.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
	}
	
	public void mouseExited( MouseEvent e )
	{
		// A null cursor makes the component use its parent's cursor again.
		_target.setCursor( null );
	}
	
    public void addComponentBoundsListener( ComponentBoundsListener l )
    {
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

	private void fireMoveFinished( Rectangle old )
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
		
		// 100: move finished
		ComponentBoundsEvent e = new ComponentBoundsEvent( _target, old, 100 );
		
        for (int i = 0;  i < ls.length;  i++)
        {
            ls[i].moveFinished( e );
        }
	}
}
