/*
 * Builds the tree's right-click popup for a function node. The menu offers close, rename, save,
 * new function, sub-function search, image export, and copy, paste, clone and delete. A diff entry
 * is added when the function's root is a HomeNode, and the shared tree items come last. Any other
 * kind of node gets null, meaning no menu. CloseAction closes the function's frame content through
 * the FrameContentManager.
 */
package com.pelvonia.asteria.flowbuilder2.funclib;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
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

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTree;

public class FunctionMenu extends TreeMenu {

    ////////////////////////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    ////////////////////////////////////////////////////////////////////////////////////////

    public FunctionMenu(JTree tree) {
        super(tree);
    }


    ////////////////////////////////////////////////////////////////////////////////////////
    //
    // Methods
    //
    ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public JPopupMenu getPopupMenu(Object node, Point p) {
        // The application singleton is cast to DesignerApp, which supplies both the menu provider
        // and the frame content manager.
        DesignerApp app = (DesignerApp) Application.getInstance();
        MenuProvider provider = app.getMenuProvider();

        if (node instanceof FunctionContext) {
            FunctionContext fctx = (FunctionContext) node;
            FunctionLibContext lctx = (FunctionLibContext) fctx.getParentContext();

            JPopupMenu menu = new JPopupMenu();

            //
            // Close
            //
            menu.add(new CloseAction(app.getFrameContentManager(), fctx));
            menu.addSeparator();

            //
            // Function/Library
            //
            menu.add(new TreeEditableEditAction(fctx, fctx.getFunction().getName(), UI.FUNCTION_NAME));
            // Save and New Function are shared application menu items, looked up by key rather
            // than created for each node.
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
            // Diff is offered only when the root context is a HomeNode. The click point is
            // converted to screen coordinates for it.
            if (fctx.getRootContext() instanceof HomeNode) {
                HomeNode hn = (HomeNode) fctx.getRootContext();
                menu.addSeparator();
                menu.add(new FlowDiffAction(hn, fctx, getScreenPoint(p)));
            }

            //
            // Tree
            //
            menu.addSeparator();
            // The shared tree items always come last, after a separator.
            addTreeMenu(menu);

            return menu;
        } else {
            return null;
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////
    //
    // Inner Class
    //
    ////////////////////////////////////////////////////////////////////////////////////////

    public static class CloseAction extends AbstractAction {
        private FrameContentManager _fcm;
        private FunctionContext _context;

        public CloseAction(FrameContentManager fcm, FunctionContext context) {
            _fcm = fcm;
            _context = context;

            // The same character serves as both the label suffix and the mnemonic, so the label
            // becomes the close text followed by "(C)".
            char c = 'C';
            putValue(Action.NAME, UI.POPUPMENU_CLOSE + "(" + c + ")");
            putValue(Action.MNEMONIC_KEY, new Integer(c));

            // The enabled state is computed once, at construction. If the content is opened or
            // closed after the menu is built, the action keeps its old state.
            setEnabled(_fcm.isAdded(context.getFrameContent()));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            _fcm.close(_context.getFrameContent());
        }
    }
}
