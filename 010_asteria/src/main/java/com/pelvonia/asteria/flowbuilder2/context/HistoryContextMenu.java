/*
 * Builds the popup menu for the local history node: a load-file action, a separator, new project
 * and new function library actions taken from the application's menu provider, and then the common
 * tree entries.
 */
package com.pelvonia.asteria.flowbuilder2.context;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.tree.TreeMenu;

import java.awt.Point;

import javax.swing.JPopupMenu;
import javax.swing.JTree;

public class HistoryContextMenu extends TreeMenu {
    public HistoryContextMenu(JTree tree) {
        super(tree);
    }
    
    public JPopupMenu getPopupMenu(Object node, Point p) {
        // Any node other than a history context gets null, not an empty menu.
        if (!(node instanceof HistoryContext))
            return null;

        // get menu provider
        MenuProvider provider =
            Application.getInstance().getMenuProvider();

        // create popup menu
        JPopupMenu   menu     = new JPopupMenu();
        
        // open file
        menu.add(provider.getAction("Application.LoadLocalFile"));

        // delimiter
        menu.addSeparator();

        // add new command
        menu.add(provider.getAction("Application.NewProject"));
        menu.add(provider.getAction("Application.NewFunctionLib"));

        // add common menu
        addTreeMenu(menu);
        return menu;        
    }
}
