/*
 * Adds docking commands to a popup menu opened over a component inside a JIDE DockableFrame.
 * customize finds the enclosing frame from the clicked component, may add a separator, then
 * appends a checkbox item bound to a title-bar toggle action. Each action class keeps the frame it
 * was built for. It works out its enabled state from that frame's floating, hidden or title-bar
 * state twice: when it is built and again when it fires, so a menu left open cannot apply a
 * command the frame no longer allows. All menu labels come from one shared resource bundle.
 */
package com.pelvonia.gui.jide;

import com.jidesoft.docking.DockableFrame;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class DockingMenuCustomizer
{
	private static final ResourceBundle RESOURCE = 
		ResourceBundle.getBundle("com.pelvonia.gui.resource.Resource");

    public DockingMenuCustomizer()
    {
    }

    /**
     * Same as the three-argument form with a separator requested.
     */
    public static void customize(JPopupMenu menu, Component source)
    {
    	customize(menu, source, true);
    }

    public static void customize(JPopupMenu menu, Component source, boolean bSep)
    {
        // Walks up the parent chain from source; a component outside any DockableFrame gets
        // nothing added and the menu stays unchanged.
        DockableFrame frame = (DockableFrame) SwingUtilities.getAncestorOfClass(DockableFrame.class, source);
        if(frame == null)
            return;
        
        // Only separate from existing entries when the menu ends with a menu item
        if (bSep) {
            // An empty menu, or one whose last child is not a JMenuItem (such as an existing
            // separator), gets no separator, so a separator never leads the menu or doubles up.
            if (menu.getComponentCount() == 0)
                bSep = false;
            else
                if (!(menu.getComponent(menu.getComponentCount() - 1) instanceof JMenuItem))
                    bSep = false;
        }
        
        if (bSep)
            menu.addSeparator();
        
        JMenuItem item = new JCheckBoxMenuItem(new ShowTitleBarAction(frame));
        // The checkbox starts out matching the frame's current title-bar state, which the action
        // later flips.
        item.setSelected(frame.isShowTitleBar());
        menu.add(item);
    }

    private static class ShowTitleBarAction extends AbstractAction
    {
        private DockableFrame _frame;

        public ShowTitleBarAction(DockableFrame frame)
        {
            _frame = frame;
            putValue("Name", RESOURCE.getString("DockingMenuCustomizer.SHOW_TITLEBAR"));
            setEnabled(calcEnabled());
        }

        private boolean calcEnabled()
        {
            // A floating frame that shows its title bar may not hide it: floated with the title
            // bar shown gives disabled, while a docked frame can always toggle.
            return !_frame.isFloated() || !_frame.isShowTitleBar();
        }

        public void actionPerformed(ActionEvent e)
        {
            if(!calcEnabled())
                return;
            boolean b = _frame.isShowTitleBar();
            _frame.setShowTitleBar(!b);
        }
    }

    private static class FloatingAction extends AbstractAction
    {
        private DockableFrame _frame;

        public FloatingAction(DockableFrame frame)
        {
            _frame = frame;
            putValue("Name", RESOURCE.getString("DockingMenuCustomizer.FLOATING"));
            setEnabled(calcEnabled());
        }

        private boolean calcEnabled()
        {
            // A floating frame must be dockable to go back, and a docked one must be floatable to
            // float.
            if(_frame.isFloated())
                return _frame.isDockable();
            else
                return _frame.isFloatable();
        }

        public void actionPerformed(ActionEvent e)
        {
            if(!calcEnabled())
                return;
            _frame.getDockingManager().toggleState(_frame, true);
            // After the toggle leaves the frame floating, its title bar is forced back on, so a
            // floated frame is never left without one.
            if(_frame.isFloated() && !_frame.isShowTitleBar())
                _frame.setShowTitleBar(true);
        }
    }

    private static class AutohideAction extends AbstractAction
    {
        private DockableFrame _frame;

        public AutohideAction(DockableFrame frame)
        {
            _frame = frame;
            putValue("Name", RESOURCE.getString("DockingMenuCustomizer.AUTOHIDE"));
            setEnabled(calcEnabled());
        }

        private boolean calcEnabled()
        {
            return !_frame.isFloated();
        }

        public void actionPerformed(ActionEvent e)
        {
            if(!calcEnabled())
                return;
            else
                _frame.getDockingManager().toggleAutohideState(_frame.getKey());
        }
    }

    private static class CloseAction extends AbstractAction
    {
        private DockableFrame _frame;

        public CloseAction(DockableFrame frame)
        {
            _frame = frame;
            putValue("Name", RESOURCE.getString("DockingMenuCustomizer.CLOSE"));
            setEnabled(calcEnabled());
        }

        private boolean calcEnabled()
        {
            // Disabled when the frame is already hidden or vetoes being hidden.
            return !_frame.isHidden() && !_frame.shouldVetoHiding();
        }

        public void actionPerformed(ActionEvent e)
        {
            if(!calcEnabled())
                return;
            else
                _frame.getDockingManager().hideFrame(_frame.getKey());
        }
    }
}
