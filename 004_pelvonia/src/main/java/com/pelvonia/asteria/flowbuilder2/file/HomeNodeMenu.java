/*
 * Builds the tree's right-click menu for home nodes and for the directory nodes beneath them, and
 * connects a disconnected home node on a left double-click. Each menu entry is an Action that
 * keeps the node it acts on. Its enabled state is computed once at construction from the
 * connection and read-only state, and several actionPerformed methods check again before acting.
 * Disconnecting closes the home's opened file nodes in sorted order and stops if any of them
 * refuses. The display-settings action pushes the chosen background color into every open
 * function, flow and mapper panel of that server.
 */
package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dialog.ServerDisplaySettingsDialog;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowbuilder2.local.LocalHomeNode;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingContext;
import com.pelvonia.asteria.flowbuilder2.menu.edit.TreeDnDAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.ConnectDirectoryAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.ConnectServerAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.FileRenameAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.NewAspectAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.NewFunctionLibAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.NewProjectAction;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNodeIterator;
import com.pelvonia.asteria.flowbuilder2.tree.TreeMenu;
import com.pelvonia.asteria.flowbuilder2.tree.TreePane;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.flowbuilder2.vc.VersionControlMenu;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.gui.util.JOptionPaneUtil;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.gui.util.Browser;
import com.pelvonia.swing.tree.NodeMouseListener;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;

public class HomeNodeMenu extends TreeMenu implements NodeMouseListener {

    public HomeNodeMenu(JTree tree) {
        super(tree);
    }

    /**
     * Returns null for any other node type. For a directory, enablement is judged on the home node
     * found by TreeUtil.getHomeNode, while paste and version control use the directory's root
     * context cast to HomeNode. Connect, disconnect, delete, display settings and the FSMC entry
     * appear only for home nodes; rename, copy and remove appear only for directories.
     */
    public JPopupMenu getPopupMenu(Object node, Point p) {
        HomeNode hn = (node instanceof HomeNode) ? (HomeNode) node : null;
        DirectoryNode dn = (node instanceof DirectoryNode) ? (DirectoryNode) node : null;
        if (hn == null && dn == null) return null;

        JPopupMenu menu = new JPopupMenu();

        boolean bVersionControl = isVersionControl(node);
        if (hn != null) {
            menu.add(new ConnectAction(hn));
            menu.add(new DisconnectAction(hn));
            menu.add(new DeleteHomeAction(hn));
            menu.add(new ServerDisplaySettingsAction(hn));
            menu.addSeparator();
            menu.add(new OpenFSMCAction(hn));
            menu.addSeparator();
            menu.add(new MkdirAction(hn));
            Action a = new NewProjectAction();
            a.setEnabled(hn.isConnected() && !hn.isReadOnly());
            menu.add(a);
            a = new NewFunctionLibAction();
            // The function-library entry also needs the action's own getEnabled to agree, on top
            // of the home being connected and writable.
            a.setEnabled(hn.isConnected() && !hn.isReadOnly() && ((NewFunctionLibAction)a).getEnabled());
            menu.add(a);
            menu.add(AppUtil.getMenuAction("Application.NewExternalVariables"));
            a = new NewAspectAction();
            // Unlike the other creation entries, the aspect entry ignores read-only and instead
            // asks the action about the home's root context.
            a.setEnabled(hn.isConnected() && ((NewAspectAction)a).isEnabled(hn.getRootContext()));
            menu.add(a);
            menu.addSeparator();
            menu.add(new TreeDnDAction.FilePasteAction(hn));
            menu.addSeparator();
            // The version-control submenu and its separator are added only when isVersionControl
            // reports true for the node.
            if (bVersionControl) {
                menu.add(new VersionControlMenu(hn, null));
                menu.addSeparator();
            }
            menu.add(new RefreshAction(hn));
        } else {
            hn = TreeUtil.getHomeNode(dn);
            menu.add(new MkdirAction(dn));
            Action a = new NewProjectAction();
            a.setEnabled(hn.isConnected() && !hn.isReadOnly());
            menu.add(a);
            a = new NewFunctionLibAction();
            a.setEnabled(hn.isConnected() && !hn.isReadOnly() && ((NewFunctionLibAction)a).getEnabled());
            menu.add(a);
            menu.add(AppUtil.getMenuAction("Application.NewExternalVariables"));
            a = new NewAspectAction();
            a.setEnabled(hn.isConnected() && ((NewAspectAction)a).isEnabled(hn.getRootContext()));
            menu.add(a);
            menu.addSeparator();
            menu.add(new FileRenameAction(dn));
            menu.add(new TreeDnDAction.CopyDirectoryAction(dn));
            menu.add(new TreeDnDAction.FilePasteAction((HomeNode)dn.getRootContext(),dn));
            menu.add(new RemoveDirAction(dn));
            menu.addSeparator();
            if (bVersionControl) {
                menu.add(new VersionControlMenu((HomeNode)dn.getRootContext(), dn.getFilePath()));
                menu.addSeparator();
            }
            menu.add(new RefreshAction(dn));
        }
        // Both node kinds end with the shared entries from addTreeMenu after a separator.
        menu.addSeparator();
        addTreeMenu(menu);

        return menu;
    }

    public void mousePressed(Object o, MouseEvent e) {
    }

    public void mouseReleased(Object o, MouseEvent e) {
    }

    public void mouseClicked(Object o, MouseEvent e) {
        // Any click without button 1 in its modifiers is ignored.
        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != InputEvent.BUTTON1_MASK) return;

        // Only double-clicks on a disconnected HomeNode connect. Single clicks, directory nodes
        // and already connected homes do nothing.
        if (e.getClickCount() == 2) {
            if (!(o instanceof HomeNode)) return;

            HomeNode hn = (HomeNode)o;

            if (hn.isConnected()) {
                return;
            }

            new ConnectAction(hn).doAction();
        }
    }

    /**
     * Climbs parents past every DirectoryNode to reach the home. A server home gets
     * ConnectServerAction and a local home gets ConnectDirectoryAction. Any other node, including
     * a null reached at the top, fails the instanceof tests and throws IllegalStateException.
     */
    protected Action createNewConnectAction(FlowTreeNode node) {
        for (; node instanceof DirectoryNode; node = node.getParent()) {}

        if (node instanceof ServerHomeNode) {
            return new ConnectServerAction();
        } else if (node instanceof LocalHomeNode) {
            return new ConnectDirectoryAction();
        } else {
            throw new IllegalStateException();
        }
    }

    public static class DisconnectAction extends AbstractAction {

        private HomeNode _node;

        public DisconnectAction(HomeNode node) {
            _node = node;

            // The label appends the mnemonic letter in parentheses; VK_D is the character code of
            // 'D', so the label ends in "(D)". The other actions build their labels the same way.
            int n = KeyEvent.VK_D;
            putValue(NAME, UI.POPUPMENU_DISCONNECT + "(" + (char)n + ")");
            putValue(MNEMONIC_KEY, new Integer(n));

            setEnabled(node.isConnected());
        }

        public void actionPerformed(ActionEvent e) {
            disconnect(_node);
        }

        /**
         * Returns true when the home was already disconnected or is now disconnected. Returns
         * false when a file refuses to close or the connection pane's controller refuses, and in
         * that case the home stays connected.
         */
        public static boolean disconnect(HomeNode hn) {
            if (!hn.isConnected()) {
                return true;
            }

            // Walks the whole subtree under the home and collects only opened FileNodes; the list
            // is created lazily and stays null when none are open.
            Iterator it = new FlowTreeNodeIterator(hn);
            ArrayList list = null;
            while (it.hasNext()) {
                Object o = it.next();
                if (o instanceof FileNode) {
                    FileNode node = (FileNode)o;
                    if (node.isOpened()) {
                        if (list == null) list = new ArrayList();
                        list.add(node);
                    }
                }
            }

            if (list != null) {
                // Files are closed one by one in FileNodeComparator order, each after
                // canClose(true) agrees. If a later file refuses, the files already closed stay
                // closed.
                Collections.sort(list, new FileNodeComparator());
                for (int i=0; i<list.size(); i++) {
                    FileNode node = (FileNode)list.get(i);
                    if (!node.canClose(true)) {
                        return false;
                    }
                    node.close();
                }
            }

            DesignerApp app = (DesignerApp)Application.getInstance();
            if (!app.getConnectionPane().getController().canClose()) {
                return false;
            }

            // Runs only after every open file is closed and the connection pane's controller
            // agrees.
            hn.disconnect();
            return true;
        }
    }

    public static class MkdirAction extends AbstractAction {

        private HomeNode _home;
        private DirectoryNode _dir = null;

        public MkdirAction(HomeNode home) {
            // A null directory means the new directory is created at the home's top level.
            this(home, (DirectoryNode)null);
        }

        public MkdirAction(HomeNode home, String dir) {
            this(home, home.getDirectoryNode(dir));
        }

        public MkdirAction(DirectoryNode dir) {
            this((HomeNode)dir.getRootContext(), dir);
        }

        public MkdirAction(HomeNode home, DirectoryNode dir) {
            _home = home;
            _dir = dir;

            int n = KeyEvent.VK_M;
            putValue(NAME, UI.POPUPMENU_MKDIR + "(" + (char)n + ")");
            putValue(MNEMONIC_KEY, new Integer(n));
            putValue(Action.SMALL_ICON, IconConstants.getImageIcon("newfolder.png"));
            setEnabled(home.isConnected() && !home.isReadOnly());
        }

        public void actionPerformed(ActionEvent e) {
            String dirname = JOptionPaneUtil.showInputTextDialog(
                    Application.getInstance().getMainFrame(), UI.LABEL_DIRECTORY_NAME, UI.POPUPMENU_MKDIR, JOptionPane.QUESTION_MESSAGE);

            // A cancelled dialog, an empty name or a name rejected by FileHelper.checkFileName
            // ends the action without any message.
            if (dirname == null || dirname.length() == 0 || !FileHelper.checkFileName(dirname)) {
                return;
            }

            // The path is relative to the home: directory "a/b" and name "c" give "a/b/c", while
            // at the top level it is just "c".
            String filepath = _dir == null ? dirname : (_dir.getFilePath() + "/" + dirname);
            FileManager fm = _home.getFileManager();
            try {
                // An existing path shows error 2084 with the entered name and creates nothing.
                // After a successful mkdir the whole home is refreshed so the new directory
                // appears.
                if (fm.exists(filepath)) {
                    MessageDialog.showError(2084, dirname);
                    return;
                }

                fm.mkdir(filepath);
                _home.refresh();
            } catch (IOException ex) {
                MessageDialog.showError(ex);
            }
        }
    }

    public static class ServerDisplaySettingsAction extends AbstractAction {

        private HomeNode _node;

        public ServerDisplaySettingsAction(HomeNode node) {
            _node = node;
            putValue(Action.NAME, UI.POPUPMENU_SERVER_DISPLAY_SETTINGS);
            // Enabled only for server homes; actionPerformed casts _node to ServerHomeNode without
            // a check, so it must only run while the action is enabled.
            setEnabled(node instanceof ServerHomeNode);
        }

        public void actionPerformed(ActionEvent e) {
            ServerHomeNode serverHomeNode = (ServerHomeNode) _node;
            String displayName = serverHomeNode.getServerInfo().getDisplayName();
            Color backgroundColor = serverHomeNode.getBackgroundColor();
            ServerDisplaySettingsDialog dialog = new ServerDisplaySettingsDialog(displayName, backgroundColor);

            // show dialog
            UIUtil.showWindowFitOntoScreen(dialog);

            // get result
            displayName = dialog.getDisplayName();
            // A null display name from the dialog keeps the current name, and a null color falls
            // back to white.
            if (displayName != null) {
                serverHomeNode.setDisplayName(displayName);
            }

            Application application = Application.getInstance();
            Color selectedColor = dialog.getSelectedColor();
            if (selectedColor == null) {
                selectedColor = Color.WHITE;
            }
            serverHomeNode.setBackgroundColor(selectedColor);

            // functionLib
            FunctionLibManager functionLibManager = serverHomeNode.getFunctionLibManager();
            if (functionLibManager != null) {
                for (Iterator it = functionLibManager.getActiveFunctionLibs(); it.hasNext(); ) {
                    FunctionLib functionLib = (FunctionLib) it.next();
                    for (int i = 0; i < functionLib.getFunctionCount(); i++) {
                        CompositeFunction function = functionLib.getFunction(i);
                        if (function.hasContext()) {
                            Context context = function.getContext();
                            if (context.hasFrameContent()) {
                                // change function context WP background color
                                context.getFrameContent().getPanel().setBackground(selectedColor);
                            }
                        }
                    }
                }
            }

            // flow, mapper
            ProjectManager projectManager = serverHomeNode.getProjectManager();
            // For each active project's flows with open frame content, the content itself, if it
            // is a JComponent, and its panel are recolored. Each child context is then cast to
            // MappingContext, and any mapper with frame content gets its container panel
            // recolored.
            if (projectManager != null) {
                for (Iterator it = projectManager.getActiveProjects(); it.hasNext(); ) {
                    Project project = (Project) it.next();
                    for (int i = 0; i < project.getFlowCount(); i++) {
                        Flow flow = project.getFlow(i);
                        if (flow.hasContext()) {
                            Context context = flow.getContext();
                            if (context.hasFrameContent()) {
                                // change flow context WP background color
                                if (context.getFrameContent() instanceof JComponent) {
                                    ((JComponent)context.getFrameContent()).setBackground(selectedColor);
                                }
                                context.getFrameContent().getPanel().setBackground(selectedColor);

                                List childContextList = ((FlowContext) context).getChildContexts();
                                for (Object childContext : childContextList) {
                                    MappingContext mappingContext = (MappingContext) childContext;
                                    // mapper parts
                                    if (mappingContext.hasFrameContent()) {
                                        // change mapper background color
                                        mappingContext.getMapperContainer().getPanel().setBackground(selectedColor);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The application-wide server color changes only in a DesignerApp and only while this
            // server is connected.
            if (application instanceof DesignerApp && serverHomeNode.isConnected()) {
                ((DesignerApp) application).setServerBackgroundColor(selectedColor);
            }

            // nodeChanged makes the tree redraw this node with its new name and color. The dialog
            // is disposed only after its results were read, and the main frame is repainted last.
            _node.getTreeModel().nodeChanged(_node);
            dialog.dispose();

            application.getMainFrame().repaint();
        }
    }

    public static class DeleteHomeAction extends AbstractAction {

        private HomeNode _node;

        public DeleteHomeAction(HomeNode node) {
            _node = node;

            int n = KeyEvent.VK_R;
            putValue(NAME, UI.POPUPMENU_DELETE + "(" + (char)n + ")");
            putValue(MNEMONIC_KEY, new Integer(n));

            // Deletion is offered only for disconnected homes and is checked again when the action
            // runs.
            setEnabled(!node.isConnected());
        }

        public void actionPerformed(ActionEvent e) {
            if (_node.isConnected()) {
                return;
            }

            // Server homes are named with toStringWithoutSpase and other homes with toString. Only
            // a YES answer to confirmation 1010 removes the node from the tree model.
            String serverName = (_node instanceof ServerHomeNode) ? ((ServerHomeNode)_node).toStringWithoutSpase() : _node.toString();
            String msg = BuilderInfo.getInstance().getFormatString(1010, serverName);
            int ret = MessageDialog.showConfirm(msg,
                JOptionPane.YES_NO_OPTION);
            if (ret != JOptionPane.YES_OPTION) return;

            _node.getTreeModel().removeRootContext(_node);
        }
    }

    public static class RemoveDirAction extends AbstractAction {

        private DirectoryNode _node;

        public RemoveDirAction(DirectoryNode node) {
            _node = node;

            int n = KeyEvent.VK_R;
            putValue(NAME, UI.POPUPMENU_DELETE + "(" + (char)n + ")");
            putValue(MNEMONIC_KEY, new Integer(n));

            setEnabled(canDelete());
        }

        /**
         * A read-only home or an IOException from the file manager means the directory cannot be
         * deleted; otherwise the file manager decides.
         */
        private boolean canDelete() {
            HomeNode home = (HomeNode)_node.getRootContext();
            if (home.isReadOnly()) return false;
            try {
                return home.getFileManager().canDelete(_node.getFileInfo());
            } catch (IOException e) {
                return false;
            }
        }

        public void actionPerformed(ActionEvent e) {
            // Checks again at click time, since the state may have changed after the menu was
            // built, and shows error 2244 with the path on refusal.
            if (!canDelete()) {
                MessageDialog.showError(2244, _node.getFilePath());
                return;
            }

            String msg = BuilderInfo.getInstance().getFormatString(1005, UI.DIRECTORY, _node);
            int ret = MessageDialog.showConfirm(msg,
                JOptionPane.YES_NO_OPTION);
            if (ret != JOptionPane.YES_OPTION) return;

            HomeNode home = (HomeNode)_node.getRootContext();
            try {
                // A false result from delete shows the same error 2244 as a refusal, and an
                // IOException is shown as an error.
                if (!home.getFileManager().delete(_node.getFileInfo(), true)) {
                    MessageDialog.showError(2244, _node.getFilePath());
                }
            } catch (IOException ex) {
                MessageDialog.showError(ex);
            }
        }
    }

    public static class RefreshAction extends AbstractAction {

        private HomeNode _node;
        private String _dir;

        public RefreshAction(HomeNode node) {
            // "." refreshes the home from its top level; the directory constructor refreshes only
            // that directory's path.
            this(node, ".");
        }

        public RefreshAction(DirectoryNode node) {
            this((HomeNode)node.getRootContext(), node.getFilePath());
        }

        public RefreshAction(HomeNode node, String dir) {
            _node = node;
            _dir = dir;

            int n = KeyEvent.VK_F;
            putValue(NAME, UI.POPUPMENU_REFRESH + "(" + (char)n + ")");
            putValue(MNEMONIC_KEY, new Integer(n));

            setEnabled(_node.isConnected());
        }

        public void actionPerformed(ActionEvent e) {
            if (!_node.isConnected()) {
                return;
            }

            try {
                // After refreshing the home's tree, the file pane's model is refreshed too, with
                // false passed as its argument.
                _node.refresh(_dir);
                DesignerApp app = (DesignerApp)Application.getInstance();
                app.getFilePane().getModel().refresh(false);
            } catch (IOException ex) {
                MessageDialog.showError(ex);
            }
        }
    }

    public static class ConnectAction extends AbstractAction {

        private HomeNode _node;

        public ConnectAction(HomeNode node) {
            _node = node;

            int n = KeyEvent.VK_C;
            putValue(NAME, UI.POPUPMENU_CONNECT + "(" + (char)n + ")");
            putValue(MNEMONIC_KEY, new Integer(n));

            setEnabled(!node.isConnected());
        }

        public void actionPerformed(ActionEvent e) {
            if (_node.isConnected()) {
                return;
            }

            doAction();
        }

        /**
         * Skips the connected check so mouseClicked can call it after doing its own check. Only a
         * successful connect expands the node in the tree pane; an IOException is shown as an
         * error.
         */
        public void doAction() {
            try {
                if (_node.connect()) {
                    DesignerApp app = (DesignerApp)Application.getInstance();
                    TreePane tree = app.getTreePane();
                    tree.expandPath(_node);
                }
            } catch (IOException ex) {
                MessageDialog.showError(ex);
            }
        }
    }

    public static class OpenFSMCAction extends AbstractAction {

        private HomeNode _node;

        public OpenFSMCAction(HomeNode node) {
            _node = node;
            putValue(NAME, UI.POPUPMENU_OPEN_FSMC);

            setEnabled(node instanceof ServerHomeNode);
        }

        /**
         * Only server homes yield a URL, from LoginUtil.getFSMCURL; when no URL is obtained,
         * nothing is opened.
         */
        public void actionPerformed(ActionEvent e) {
            URL url = null;
            if (_node instanceof ServerHomeNode) {
                ServerHomeNode shn = (ServerHomeNode)_node;
                url = LoginUtil.getFSMCURL(shn.getServerInfo());
            }

            if (url != null) {
                Browser.getInstance().run(url);
            }
        }
    }
}
