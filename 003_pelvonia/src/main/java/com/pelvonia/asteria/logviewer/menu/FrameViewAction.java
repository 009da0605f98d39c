/*
 * Check-box menu action that shows or hides one docking frame. actionPerformed asks the frame's
 * docking manager to flip the frame's visibility. A listener on the frame updates Selected
 * whenever the frame is actually hidden or shown, so the check mark also follows changes made
 * outside this menu.
 */
package com.pelvonia.asteria.logviewer.menu;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * ドッキングフレームの表示切替アクション
 */
public class FrameViewAction extends AbstractAction
{
    private DockableFrame   _frame;
    
    public FrameViewAction( DockableFrame frame )
    {
        super();
        _frame = frame;

        putValue( Action.NAME, frame.getTitle() );
        putValue( "Selected", !frame.isHidden() ? Boolean.TRUE : Boolean.FALSE  );
        putValue( "MenuItem", "CheckBox" ); // チェックボックスのメニュー項目として表示
        
        // フレームの表示状態に合わせて選択状態を更新
        _frame.addDockableFrameListener( new DockableFrameAdapter() {
            
            public void dockableFrameHidden( DockableFrameEvent e )
            {
                putValue( "Selected", Boolean.FALSE );
            }
            
            public void dockableFrameShown( DockableFrameEvent e )
            {
                putValue( "Selected", Boolean.TRUE );
            }
        });
    }

    public void actionPerformed( ActionEvent e )
    {
        boolean b = _frame.isHidden();
        // The frame key is what identifies this frame to the docking manager in both the show and
        // the hide call.
        if( b )
            _frame.getDockingManager().showFrame( _frame.getKey(), true );
        else
            _frame.getDockingManager().hideFrame( _frame.getKey() );
    }	

}
