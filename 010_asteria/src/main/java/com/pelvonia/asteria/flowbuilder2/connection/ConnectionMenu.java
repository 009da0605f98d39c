/*
 * Builds the connection pane's right-click menu and supplies shared new, refresh, save, cancel and
 * test actions to a MenuProvider. The five long-lived actions are created once, and calcEnabled
 * recomputes their enabled state from the selected ConnectionWrapper held in _cw and from the
 * application state. getPopupMenu records the clicked wrapper before calling calcEnabled, so the
 * menu reflects the node that was clicked. Delete and clone actions are built fresh for each popup
 * and read _cw in their constructors. Save, cancel and delete call calcEnabled after acting, so
 * menu items follow the wrapper's modified flag.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.view.ComponentVisibleAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.jide.DockingMenuCustomizer;
import com.pelvonia.swing.menu.JCheckBoxMenuItemEx;
import com.pelvonia.swing.menu.PopupMenuProvider;
import com.jidesoft.docking.DockableFrame;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class ConnectionMenu implements PopupMenuProvider {
    private ConnectionPane _pane;
    /**
     * The wrapper that every action works on. setConnection and getPopupMenu set it, and a
     * successful delete clears it. While it is null, save, cancel and test stay disabled and clone
     * and delete do nothing.
     */
    private ConnectionWrapper _cw = null;
    private NewConnectionAction _new;
    private RefreshConnectionAction _refresh;

    private SaveConnectionAction _save;
    private CancelConnectionAction _cancel;
    private TestConnectionAction _test;

    public ConnectionMenu(ConnectionPane pane) {
        _pane = pane;
        // This shared instance passes a null type to the dialog. The popup builds its own
        // NewConnectionAction carrying the clicked node's type instead.
        _new = new NewConnectionAction(null);
        _refresh = new RefreshConnectionAction();

        _save = new SaveConnectionAction();
        _cancel = new CancelConnectionAction();
        _test = new TestConnectionAction();
    }

    /**
     * The type comes from a clicked wrapper's metadata or from a ConnectionHolder node. Any other
     * node leaves type null and leaves _cw at its previous value.
     */
    public JPopupMenu getPopupMenu(Object node, Point p) {
        JPopupMenu menu = new JPopupMenu();
        ConnectionMetaData type = null;
        if (node instanceof ConnectionWrapper) {
            _cw = (ConnectionWrapper) node;
            type = (ConnectionMetaData) _cw.getMetaData();
        } else if (node instanceof ConnectionTreeModel.ConnectionHolder) {
            type = ((ConnectionTreeModel.ConnectionHolder) node).getMetaData();
        }
        // A read-only type is replaced with null, so the new-connection dialog gets no type from
        // it.
        if (type != null && type.isReadOnly()) {
            type = null;
        }

        // This must run after _cw is updated and before the shared actions are added, so their
        // state matches the clicked node.
        calcEnabled();
        menu.add(new NewConnectionAction(type));
        menu.addSeparator();

        menu.add(_save);
        menu.add(_cancel);
        menu.add(_test);
        menu.addSeparator();
        // Delete and clone are created per popup because their constructors compute the enabled
        // state from _cw at that moment.
        menu.add(new RemoveConnectionAction());
        menu.add(new CloneConnectionAction());
        menu.addSeparator();
        menu.add(_refresh);
        menu.addSeparator();
        menu.add(new JCheckBoxMenuItemEx(new ComponentVisibleAction(UI.POPUPMENU_TOOLBAR_VISIBLE, _pane.getToolBar())));
        DockingMenuCustomizer.customize(menu, _pane, false);
        return menu;
    }

    /**
     * Registers the shared instances, so the popup and the provider's items share one enabled
     * state. The popup's new-connection item is a separate instance.
     */
    public void initMenuProvider(MenuProvider provider) {
        provider.addMenuItem("Application.NewConnection", _new);
        provider.addMenuItem("Connection.Refresh", _refresh);
        provider.addMenuItem("Connection.Save", _save);
        provider.addMenuItem("Connection.Cancel", _cancel);
        provider.addMenuItem("Connection.Test", _test);
    }

    public ConnectionWrapper getConnection() {
        return _cw;
    }

    /**
     * The check compares references, so passing the same wrapper again does nothing, even if its
     * modified flag changed. In that case callers need calcEnabled.
     */
    public void setConnection(ConnectionWrapper cw) {
        if (_cw != cw) {
            _cw = cw;
            calcEnabled();
        }
    }

    /**
     * b is the global gate. Save and cancel also need an editable, modified wrapper. Test needs an
     * unmodified wrapper with testing enabled, because the test uses the wrapper's stored
     * connection entry, not its edited properties.
     */
    public void calcEnabled() {
        boolean b = doCalcEnabled();
        _new.setEnabled(b);
        _refresh.setEnabled(b);
        _save.setEnabled(b && _cw != null && !_cw.isReadOnly() && _cw.isModified());
        _cancel.setEnabled(b && _cw != null && !_cw.isReadOnly() && _cw.isModified());
        _test.setEnabled(b && _cw != null && !_cw.isModified() && _cw.isTestEnabled());
    }

    public Action getSaveAction() {
        return _save;
    }

    /**
     * Everything is disabled while the application is debugging, or when the pane has no root
     * context or the context has no connection provider.
     */
    private boolean doCalcEnabled() {
        Application app = Application.getInstance();
        if (app.isDebugging()) {
            return false;
        }

        RootContext root = _pane.getRootContext();
        if (root == null || root.getConnectionProvider() == null) {
            return false;
        }
        return true;
    }

    private class NewConnectionAction extends AbstractAction {
        private ConnectionMetaData _type;

        public NewConnectionAction(ConnectionMetaData type) {
            _type = type;
            // The letter is appended to the label, as in "(N)", and is also the mnemonic key code.
            // An uppercase letter's char value equals its VK_ key code, so 'N' maps to VK_N.
            int n = 'N';
            putValue(Action.NAME, UI.POPUPMENU_NEW_CONNECTION + "(" + (char) n + ")");
            putValue(Action.MNEMONIC_KEY, new Integer(n));
            putValue(Action.SMALL_ICON, IconConstants.getImageIcon("newConnection.png"));
            putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_NEW_CONNECTION);
            // The enabled state is computed once here. After that, only calcEnabled updates it,
            // and only on the shared instance.
            setEnabled(doCalcEnabled());
        }

        public void actionPerformed(ActionEvent e) {
            RootContext root = _pane.getRootContext();
            if (root == null) {
                return;
            }
            ConnectionProvider cp = root.getConnectionProvider();
            if (cp == null) {
                return;
            }

            ConnectionManager cm = _pane.getController().getManager();
            // If the pane sits in a hidden docking frame, the frame is shown before the dialog
            // opens.
            DockableFrame df = (DockableFrame) SwingUtilities.getAncestorOfClass(DockableFrame.class, _pane);
            if (df != null && df.isHidden()) {
                df.getDockingManager().showFrame(df.getKey(), false);
            }
            NewConnectionDialog dlg = new NewConnectionDialog(Application.getInstance().getMainFrame(), cm, _pane.getController(), _type);
            // The finally block disposes the dialog on every path, including cancel and the
            // validation returns.
            try {
                dlg.setVisible(true);
                if (!dlg.isOK()) {
                    return;
                }

                // Checks run in order: name syntax first (error 2000), then uniqueness within the
                // chosen type (error 2005). Only then is a wrapper created through the manager.
                String type = dlg.getConnectionMetaData().getName();
                if (!ConnectionWrapper.isValidConnectionName(dlg.getName())) {
                    MessageDialog.showError(2000, UI.LABEL_CONNECTION, dlg.getName());
                    return;
                }
                if (_pane.getController().nameExists(type, dlg.getName())) {
                    MessageDialog.showError(2005, dlg.getName());
                    return;
                }

                ConnectionWrapper cw = cm.newInstance(type);
                cw.setName(dlg.getName());
                // The new wrapper is flagged modified so it counts as unsaved. Under calcEnabled's
                // rules, save and cancel apply to it and test does not.
                cw.setModified(true);
                _pane.getController().addConnection(cw);

                ((DesignerApp)Application.getInstance()).getInspectorPane().requestFocus2();
            } finally {
                dlg.dispose();
            }
        }
    }

    private class CloneConnectionAction extends AbstractAction {
        public CloneConnectionAction() {
            int n = 'C';
            putValue(Action.NAME, UI.LABEL_CLONE + "(" + (char) n + ")");
            putValue(Action.MNEMONIC_KEY, new Integer(n));
            setEnabled(_cw != null && !((ConnectionMetaData) _cw.getMetaData()).isReadOnly());
        }

        public void actionPerformed(ActionEvent e) {
            if (_cw == null || ((ConnectionMetaData) _cw.getMetaData()).isReadOnly()) {
                return;
            }
            ConnectionController ctrl = _pane.getController();
            String base = _cw.getName();
            // The loop tries copy1_, copy2_, and so on until a name is unused for the object name.
            // For "db" with copy1_db and copy2_db taken, it tries copy2_db, then settles on
            // copy3_db with n left at 4.
            String name = "copy1_" + _cw.getName();
            int n = 2;
            while (ctrl.nameExists(_cw.getObjectName(), name)) {
                name = "copy" + Integer.toString(n++) + "_" + base;
            }

            // After a duplicate-name error the user is prompted again with the rejected name.
            // Cancelling (null) ends the action, and an invalid name shows error 2000 and ends it
            // without another prompt.
            for (;;) {
                name = MessageDialog.showInputDialog(Application.getInstance().getMainFrame(), UI.LABEL_CONNECTION_NAME, name);
                if (name == null) {
                    return;
                }
                if (!ConnectionWrapper.isValidConnectionName(name)) {
                    MessageDialog.showError(2000, UI.LABEL_CONNECTION, name);
                    return;
                }
                if (!ctrl.nameExists(_cw.getObjectName(), name)) {
                    break;
                }
                MessageDialog.showError(2005, name);
            }

            // The clone is detached from the source's stored entry and flagged modified, so it is
            // saved as its own new connection.
            ConnectionWrapper cw = (ConnectionWrapper) _cw.clone();
            cw.setName(name);
            cw.setConnectionEntry(null);
            cw.setModified(true);
            _pane.getController().addConnection(cw);

            ((DesignerApp)Application.getInstance()).getInspectorPane().requestFocus2();
        }
    }

    private class SaveConnectionAction extends AbstractAction {
        public SaveConnectionAction() {
            int n = 'S';
            putValue(Action.NAME, UI.POPUPMENU_SAVE + "(" + (char) n + ")");
            putValue(Action.MNEMONIC_KEY, new Integer(n));
            putValue(Action.SMALL_ICON, IconConstants.getImageIcon("connectionRegister24.png"));
            putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_REGISTER_CONNECTION);
        }

        /**
         * Does nothing unless there are unsaved changes. An IOException is reported, and the
         * enabled state is recomputed whether or not the update succeeded.
         */
        public void actionPerformed(ActionEvent e) {
            if (_cw == null || !_cw.isModified()) {
                return;
            }
            try {
                _pane.getController().updateConnection(_cw);
            } catch (IOException ex) {
                MessageDialog.showError(ex);
            }
            calcEnabled();
        }
    }

    private class CancelConnectionAction extends AbstractAction {
        public CancelConnectionAction() {
            int n = 'C';
            putValue(Action.NAME, UI.POPUPMENU_CANCEL_UPDATE + "(" + (char) n + ")");
            putValue(Action.MNEMONIC_KEY, new Integer(n));
            putValue(Action.SMALL_ICON, IconConstants.getImageIcon("connectionCancel24.png"));
            putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_CANCEL_CONNECTION);
        }

        /**
         * Hands the wrapper to the controller to discard its edits, then recomputes the enabled
         * state, since the modified flag may now be cleared.
         */
        public void actionPerformed(ActionEvent e) {
            if (_cw == null || !_cw.isModified()) {
                return;
            }
            _pane.getController().cancelModified(_cw);
            calcEnabled();
        }
    }

    private class TestConnectionAction extends AbstractAction {
        public TestConnectionAction() {
            int n = 'T';
            // The label reuses the tooltip text, with the mnemonic letter appended.
            putValue(Action.NAME, UI.TOOLTIP_TEST_CONNECTION + "(" + (char) n + ")");
            putValue(Action.MNEMONIC_KEY, new Integer(n));
            putValue(Action.SMALL_ICON, IconConstants.getImageIcon("connectionTest24.png"));
            putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_TEST_CONNECTION);
        }

        public void actionPerformed(ActionEvent e) {
            // Rechecks calcEnabled's test rule, because the action can fire from any place it is
            // registered.
            if (_cw == null || _cw.isModified() || !_cw.isTestEnabled()) {
                return;
            }
            ConnectionProvider provider = _pane.getController().getConnectionProvider();
            if (provider == null) {
                return;
            }

            // A wait cursor is shown during the test and the previous cursor is restored in
            // finally. Without a main frame the cursor is left alone.
            Frame f = Application.getInstance().getMainFrame();
            Cursor c = null;
            if (f != null) {
                c = f.getCursor();
                f.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
            try {
                // The test is identified by the stored entry's type and name, not by the wrapper's
                // current property values.
                TestResult ret = provider.testConnection(_cw.getConnectionEntry().getConnectionType(), _cw.getConnectionEntry().getName());
                showTestResult(f, ret);
            } catch (IOException ex) {
                MessageDialog.showError(ex);
            } finally {
                if (f != null) {
                    f.setCursor(c);
                }
            }
        }

        /**
         * The result dialog is disposed even if showing it throws.
         */
        private void showTestResult(Frame f, TestResult ret) {
            TestResultDialog dlg = new TestResultDialog(f, ret, _cw);
            try {
                dlg.setVisible(true);
            } finally {
                dlg.dispose();
            }
        }
    }

    private class RemoveConnectionAction extends AbstractAction {
        public RemoveConnectionAction() {
            int n = 'D';
            putValue(Action.NAME, UI.POPUPMENU_DELETE + "(" + (char) n + ")");
            putValue(Action.MNEMONIC_KEY, new Integer(n));
            // Delete is offered only for editable, user-defined wrappers.
            setEnabled(_cw != null && !_cw.isReadOnly() && _cw.isUserDefined());
        }

        public void actionPerformed(ActionEvent e) {
            if (_cw == null) {
                return;
            }
            // Confirmation message 1005 must return 0 to proceed. Any other answer aborts.
            if (MessageDialog.showConfirm(1005, UI.LABEL_CONNECTION, _cw.getName(), 0) != 0) {
                return;
            }

            try {
                _pane.getController().removeConnection(_cw);
                // _cw is cleared only after a successful removal. On failure the wrapper stays
                // selected.
                _cw = null;
            } catch (IOException ex) {
                MessageDialog.showError(ex);
            }
            calcEnabled();
        }
    }

    /**
     * Applies the delete action's enabling rules to any given wrapper and asks for the same
     * confirmation. It leaves _cw and the actions' enabled state unchanged.
     */
    public void remove(ConnectionWrapper cw) {
        if (cw == null || cw.isReadOnly() || !cw.isUserDefined()) {
            return;
        }
        if (MessageDialog.showConfirm(1005, UI.LABEL_CONNECTION, cw.getName(), 0) != 0) {
            return;
        }

        try {
            _pane.getController().removeConnection(cw);
        } catch (IOException ex) {
            MessageDialog.showError(ex);
        }
    }

    private class RefreshConnectionAction extends AbstractAction {
        public RefreshConnectionAction() {
            int n = 'R';
            putValue(Action.NAME, UI.POPUPMENU_REFRESH + "(" + (char) n + ")");
            putValue(Action.MNEMONIC_KEY, new Integer(n));
            putValue(Action.SMALL_ICON, IconConstants.getImageIcon("refresh.png"));
            putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_REFRESH);
        }

        public void actionPerformed(ActionEvent e) {
            // Refresh delegates entirely to the pane.
            _pane.refresh();
        }
    }
}
