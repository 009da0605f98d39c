/*
 * Supplies the right-click menu for function nodes in a tree. getPopupMenu builds a fresh menu on
 * each call for a FunctionContext node and returns null for any other node. The menu mixes items
 * shared through the application's MenuProvider with actions built for that node. Two nested
 * actions are defined here. CloseAction closes the function's frame content through the
 * FrameContentManager, and ConnectionMapAction brings the connection map docking frame forward and
 * loads the node's function into the connection map pane.
 */
package com.pelvonia.asteria.flowbuilder2.funclib;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.app.MainFrame;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionMapPane;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContentManager;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.edit.TreeDnDAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.SaveImageToFileAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.TreeEditableEditAction;
import com.pelvonia.asteria.flowbuilder2.menu.search.SearchSubFunctionAction;
import com.pelvonia.asteria.flowbuilder2.menu.tool.FlowDiffAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.TreeMenu;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.jidesoft.docking.DockableFrame;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTree;

public class FunctionMenu extends TreeMenu
{
    public FunctionMenu(JTree tree)
    {
        super(tree);
    }

    /// 팝업 메뉴 반환
    public JPopupMenu getPopupMenu(Object node, Point p)
    {
        // Groups come in this order: close; rename through tree editing and save; new function,
        // sub-function search and image export; copy, paste, clone and delete. Flow diff and
        // connection map follow when the root allows them, and the tree's own items from
        // addTreeMenu come last.
        DesignerApp app = (DesignerApp)Application.getInstance();
        MenuProvider provider = app.getMenuProvider();
        if(node instanceof FunctionContext)
        {
            FunctionContext fctx = (FunctionContext)node;
            FunctionLibContext lctx = (FunctionLibContext)fctx.getParentContext();
            JPopupMenu menu = new JPopupMenu();
            menu.add(new CloseAction(app.getFrameContentManager(), fctx));
            menu.addSeparator();
            menu.add(new TreeEditableEditAction(
                fctx, fctx.getFunction().getName(), UI.FUNCTION_NAME));
            menu.add(provider.getMenuItem("Application.SaveCurrent"));
            menu.addSeparator();
            menu.add(provider.getMenuItem("Application.NewFunction"));
            menu.add(new SearchSubFunctionAction(fctx));
            menu.add(new SaveImageToFileAction(fctx.getFrameContent()));
            menu.addSeparator();
            menu.add(new TreeDnDAction.CopyFunctionAction(fctx));
            menu.add(new TreeDnDAction.PasteFunctionAction(fctx));
            menu.add(new TreeDnDAction.CloneFunctionAction(fctx));
            menu.add(new FunctionLibMenu.DeleteFunctionAction(fctx));
            // Flow diff and connection map are offered only when the node's root is a HomeNode;
            // the click point is converted to screen coordinates for the diff action.
            if(fctx.getRootContext() instanceof HomeNode)
            {
                HomeNode hn = (HomeNode)fctx.getRootContext();
                menu.addSeparator();
                menu.add(new FlowDiffAction(hn, fctx, getScreenPoint(p)));
                menu.add(new ConnectionMapAction(fctx));
            }
            menu.addSeparator();
            addTreeMenu(menu);
            return menu;
        }

        return null;
    }

    /**
     * Closes the function's frame content. Its enabled state is fixed when the menu is built: it
     * is enabled only if the content was added to the manager at that time.
     */
    public static class CloseAction extends AbstractAction
    {
        private FrameContentManager _fcm;
        private FunctionContext _context;

        public CloseAction(FrameContentManager fcm, FunctionContext context)
        {
            _fcm = fcm;
            _context = context;
            int key = KeyEvent.VK_C;
            putValue(NAME, UI.POPUPMENU_CLOSE + "(" + (char)key + ")");
            putValue(MNEMONIC_KEY, new Integer(key));
            setEnabled(_fcm.isAdded(context.getFrameContent()));
        }

        public void actionPerformed(ActionEvent e)
        {
            _fcm.close(_context.getFrameContent());
        }
    }

    /**
     * 메뉴 - 커넥션 맵 표시.
     */
    private class ConnectionMapAction extends AbstractAction
    {
        /**
         * Function context whose function is shown; when it is null the action does nothing.
         */
        FunctionContext _fctx;

        public ConnectionMapAction(FunctionContext fctx)
        {
            int key = KeyEvent.VK_A;
            putValue(NAME, UI.TOOLTIP_MAP_CONNECTION + "(" + (char)key + ")");
            putValue(MNEMONIC_KEY, new Integer(key));
            putValue(SMALL_ICON, IconConstants.getImageIcon("ViewConnectionMap24.png"));
            putValue(SHORT_DESCRIPTION, UI.TOOLTIP_MAP_CONNECTION);
            _fctx = fctx;
        }

        public void actionPerformed(ActionEvent e)
        {
            if(_fctx==null) return;

            Application app = Application.getInstance();
            MainFrame mf = (MainFrame)app.getMainFrame();
            DockableFrame df = mf.getDockingManager().getFrame("ConnectionMap");
            // A hidden frame is shown; otherwise the frame is activated.
            if(df != null && df.isHidden())
            {
                df.getDockingManager().showFrame(df.getKey(), false);
            }
            else
            {
                df.getDockingManager().activateFrame(df.getKey());
            }

            // The pane is given the function only after the frame has been shown or activated.
            ConnectionMapPane pane = ((DesignerApp)app).getConnectionMapPane();
            CompositeFunction function = _fctx.getFunction();
            pane.setCompositeFunction(function);
            
        }
    }
}
