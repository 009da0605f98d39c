/*
 * Supplies the actions behind a flow-usage pane's popup menu and menu-bar entries: picking a flow
 * through a dialog, searching again, opening the head, next or previous target, and opening the
 * selected flow. Six action objects are created once per menu and shared by each popup and by the
 * menu provider, so enabling or disabling one changes it everywhere. Each action starts enabled
 * only when the application is not debugging and the pane's root context is a connected
 * ServerHomeNode. calcEnabled later recomputes this and narrows it by whether the pane holds a
 * flow and by the caller's open flags, while the actions hand their work to the pane.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.view.ComponentVisibleAction;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;
import com.pelvonia.asteria.gui.dialog.FlowSelectDialog;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.gui.jide.DockingMenuCustomizer;
import com.pelvonia.swing.menu.JCheckBoxMenuItemEx;
import com.pelvonia.swing.menu.PopupMenuProvider;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

public class UseFlowMenu implements PopupMenuProvider {

    private UseFlowPane _pane;

    private SelectFlowAction _select;
    private RefreshUseFlowAction _refresh;
    private OpenTargetAction _openHead;
    private OpenTargetAction _openNext;
    private OpenTargetAction _openPrevious;
    private OpenFlowAction _openFlow;

    public UseFlowMenu(UseFlowPane pane) {
        // This must stay before the actions are built, because each action constructor calls
        // doCalcEnabled, which reads _pane.
        _pane = pane;
        _select = new SelectFlowAction();
        _refresh = new RefreshUseFlowAction();
        _openHead = new OpenTargetAction(UseFlowPane.TARGET.HEAD);
        _openNext = new OpenTargetAction(UseFlowPane.TARGET.NEXT);
        _openPrevious = new OpenTargetAction(UseFlowPane.TARGET.PREVIOUS);
        _openFlow = new OpenFlowAction();

    }

    @Override
    public JPopupMenu getPopupMenu(Object node, Point p) {
        // A fresh popup is built on every request but holds the shared actions, so it shows the
        // enabled state last set by enable. The node and point arguments are not used.
        JPopupMenu menu = new JPopupMenu();
        menu.add(_select);
        menu.add(_refresh);
        menu.add(_openHead);
        menu.add(_openNext);
        menu.add(_openPrevious);
        menu.add(_openFlow);
        menu.addSeparator();
        // This checkbox item shows or hides the pane's toolbar.
        menu.add(new JCheckBoxMenuItemEx(new ComponentVisibleAction(UI.POPUPMENU_TOOLBAR_VISIBLE, _pane.getToolBar())));
        DockingMenuCustomizer.customize(menu, _pane, false);
        return menu;
    }

    /**
     * Registers the same action instances used by the popup, each under a fixed key.
     */
    public void initMenuProvider(MenuProvider provider) {
        provider.addMenuItem("UseFlow.Select", _select);
        provider.addMenuItem("UseFlow.Refresh", _refresh);
        provider.addMenuItem("UseFlow.OpenHead", _openHead);
        provider.addMenuItem("UseFlow.OpenNext", _openNext);
        provider.addMenuItem("UseFlow.OpenPrevious", _openPrevious);
        provider.addMenuItem("UseFlow.OpenFlow", _openFlow);
    }

    /**
     * Recomputes the base availability from the debugging and connection state, then applies the
     * caller's open flags through enable.
     */
    public void calcEnabled(boolean openEnable, boolean openMulti){
        boolean enable = doCalcEnabled();
        enable(enable, openEnable, openMulti);
    }

    /**
     * Select needs only the base flag and refresh also needs a flow. Head and open-flow also need
     * openEnable, while next and previous need openMulti. For example, with the flag true, a flow
     * present, openEnable true and openMulti false, select, refresh, head and open-flow are
     * enabled, and next and previous are disabled.
     */
    public void enable(boolean enabled, boolean openEnable, boolean openMulti){
        _select.setEnabled(enabled);
        _refresh.setEnabled(enabled && _pane.hasFlow());
        _openHead.setEnabled(enabled && _pane.hasFlow() && openEnable);
        _openNext.setEnabled(enabled && _pane.hasFlow() && openMulti);
        _openPrevious.setEnabled(enabled && _pane.hasFlow() && openMulti);
        _openFlow.setEnabled(enabled && _pane.hasFlow() && openEnable);
    }

    /**
     * Returns true only for a connected ServerHomeNode root outside debugging, and false for a
     * null root or any other root type.
     */
    private boolean doCalcEnabled(){
        Application app = Application.getInstance();
        if(app.isDebugging()){
            return false;
        }
        RootContext root = _pane.getRootContext();
        if(root != null && root instanceof ServerHomeNode){
            return ((ServerHomeNode)root).isConnected();
        }
        return false;
    }

    private class OpenTargetAction extends AbstractAction{
        /**
         * The NEXT default is replaced by the constructor argument at the end of the constructor.
         */
        private UseFlowPane.TARGET _target = UseFlowPane.TARGET.NEXT;
        public OpenTargetAction(UseFlowPane.TARGET target){
            // Any target other than NEXT or HEAD gets the PREVIOUS label, icon and mnemonic. Each
            // label ends with its mnemonic letter in parentheses, such as "(N)".
            if(target.equals(UseFlowPane.TARGET.NEXT)){
                int mnemonic = 'N';
                putValue(AbstractAction.MNEMONIC_KEY, new Integer(mnemonic));
                putValue(AbstractAction.NAME, UI.POPUPMENU_USE_FLOW_NEXT + "(" + (char)mnemonic +")");
                putValue(AbstractAction.SMALL_ICON, IconConstants.getImageIcon("move_up24.png"));
                putValue(AbstractAction.SHORT_DESCRIPTION, UI.TOOLTIP_NEXT);
            } else if(target.equals(UseFlowPane.TARGET.HEAD)){
                int mnemonic = 'H';
                putValue(AbstractAction.MNEMONIC_KEY, new Integer(mnemonic));
                putValue(AbstractAction.NAME, UI.POPUPMENU_USE_FLOW_HEAD + "(" + (char)mnemonic +")");
                putValue(AbstractAction.SMALL_ICON, IconConstants.getImageIcon("subflow24.png"));
                putValue(AbstractAction.SHORT_DESCRIPTION, UI.TOOLTIP_HEAD);
            } else {
                int mnemonic = 'P';
                putValue(AbstractAction.MNEMONIC_KEY, new Integer(mnemonic));
                putValue(AbstractAction.NAME, UI.POPUPMENU_USE_FLOW_PREVIOUS + "(" + (char)mnemonic +")");
                putValue(AbstractAction.SMALL_ICON, IconConstants.getImageIcon("move_down24.png"));
                putValue(AbstractAction.SHORT_DESCRIPTION, UI.TOOLTIP_PREVIOUS);
            }
            setEnabled(doCalcEnabled());
            _target = target;
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // The pane decides what opening this target means.
            _pane .openTarget(_target);
        }
    }

    private class RefreshUseFlowAction extends AbstractAction{
        public RefreshUseFlowAction(){
            int mnemonic = 'R';
            putValue(AbstractAction.NAME, UI.POPUPMENU_REFRESH + "(" + (char)mnemonic +")");
            putValue(AbstractAction.MNEMONIC_KEY, new Integer(mnemonic));
            putValue(AbstractAction.SMALL_ICON, IconConstants.getImageIcon("refresh.png"));
            putValue(AbstractAction.SHORT_DESCRIPTION, UI.TOOLTIP_REFRESH);
            setEnabled(doCalcEnabled());
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // Runs the pane's search again for the current flow.
            _pane.reSearch();
        }
    }


    private class OpenFlowAction extends AbstractAction{
        public OpenFlowAction(){
            int mnemonic = 'F';
            putValue(AbstractAction.NAME, UI.POPUPMENU_OPEN_FLOW + "(" + (char)mnemonic +")");
            putValue(AbstractAction.MNEMONIC_KEY, new Integer(mnemonic));
            putValue(AbstractAction.SMALL_ICON, IconConstants.getImageIcon("flow24.png"));
            putValue(AbstractAction.SHORT_DESCRIPTION, UI.POPUPMENU_OPEN_FLOW);
            setEnabled(doCalcEnabled());
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // Opens whatever flow is selected in the pane.
            _pane.openSelectedFlow();
        }
    }

    private class SelectFlowAction extends AbstractAction{
        private Flow _flow = null;
        public SelectFlowAction(){
            putValue(AbstractAction.NAME, UI.POPUPMENU_SELECT_FLOW);
            putValue(AbstractAction.SMALL_ICON, IconConstants.getImageIcon("flow24.png"));
            putValue(AbstractAction.SHORT_DESCRIPTION, UI.TOOLTIP_SELECT_FLOW);
            setEnabled(doCalcEnabled());
        }
        @Override
        public void actionPerformed(ActionEvent e) {

            // With no root context there is no project manager to list projects from, so nothing
            // happens.
            RootContext root = _pane.getRootContext();
            if(root == null){
                return;
            }
            ProjectManager projectManager = root.getProjectManager();
            ProjectListProvider listProvider = projectManager.getProjectListProvider();


            FlowSelectDialog dlg = new FlowSelectDialog(Application.getInstance().getMainFrame(), listProvider);
            try{
                dlg.pack();
                UIUtil.windowFitOntoScreen(dlg);
                dlg.setVisible(true);
                // The empty branch means go on. A cancelled dialog, or one confirmed without a
                // flow chosen, leaves the pane's flow unchanged.
                if(dlg.isOK() && dlg.isFlowSelected()){
                } else {
                    return;
                }
                String projectName = dlg.getSelectedProjectName();
                String flowName = dlg.getSelectedFlowName();
                // A project that is already active is reused. Otherwise it is loaded from its file
                // path, and a load or parse failure prints the stack trace and returns without
                // changing the pane.
                Project project = projectManager.getActiveProject(projectName);
                if(project == null){
                    try {
                        project = projectManager.loadProject(projectManager.getProjectFilePath(projectName));
                    } catch (IOException | ParseException ex) {
                        ex.printStackTrace();
                        return;
                    }
                }

                // The looked-up flow is passed to the pane without a null check.
                Flow flow = project.getFlow(flowName);
                _pane.setFlow(flow);
            } finally {
                // Disposing here releases the dialog on every exit, including the early returns
                // above.
                dlg.dispose();
            }
        }
    }
}
