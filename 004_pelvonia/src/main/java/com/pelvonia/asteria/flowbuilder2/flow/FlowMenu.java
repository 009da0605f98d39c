/*
 * Builds the right-click popup menu for flow nodes in a tree, and returns null for any node that
 * is not a FlowContext. Each call to getPopupMenu creates a fresh menu of per-flow actions plus
 * shared items taken from the application's MenuProvider. Server-rooted flows also get browser
 * execution and a trigger submenu, filtered by the license tiers the server reports. Home-rooted
 * flows get a diff action. Three view actions open or focus a docking frame by key and then hand
 * the flow to that frame's pane.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.app.MainFrame;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionMapPane;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContentManager;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.edit.TreeDnDAction;
import com.pelvonia.asteria.flowbuilder2.menu.execute.ExecuteByBrowserAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.RegisterTemplateAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.SaveImageToFileAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.TreeEditableEditAction;
import com.pelvonia.asteria.flowbuilder2.menu.search.SearchSubFlowAction;
import com.pelvonia.asteria.flowbuilder2.menu.tool.FlowDiffAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreeMenu;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.tm.trigger.TriggerType;
import com.jidesoft.docking.DockableFrame;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTree;

public class FlowMenu extends TreeMenu {

    /**
     * Closes the flow's frame content through the FrameContentManager; it is enabled only if that
     * content is currently added to the manager.
     */
    public static class CloseAction extends AbstractAction {
        private FrameContentManager _fcm;
        private FlowContext _context;

        public CloseAction(FrameContentManager fcm, FlowContext context) {
            super();

            _fcm     = fcm;
            _context = context;

            int mnemonic = KeyEvent.VK_C;

            // The label is the localized text followed by the mnemonic letter in parentheses, e.g.
            // "...(C)", because VK_C cast to char is 'C'.
            putValue(Action.NAME, UI.POPUPMENU_CLOSE + "(" + (char)mnemonic + ")");
            putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
            // The enabled state is computed once here and never refreshed, so it relies on the
            // popup being rebuilt each time it is shown.
            setEnabled(_fcm.isAdded(context.getFrameContent()));
        }

        public void actionPerformed(ActionEvent e) {
            _fcm.close(_context.getFrameContent());
        }
    }

    /**
     * Opens or focuses the "FlowHierarchy" docking frame and then loads the context's flow into
     * the hierarchy pane.
     */
    private class FlowHierarchyAction extends AbstractAction {
        FlowContext _fctx;

        public FlowHierarchyAction(FlowContext fctx) {
            final int mnemonic = KeyEvent.VK_E;

            putValue(Action.NAME, UI.TOOLTIP_FLOW_HIERARCHY + "(" + (char)mnemonic + ")");
            putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
            putValue(Action.SMALL_ICON, IconConstants.getImageIcon("ViewFlowHierarchy24.png"));
            putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_FLOW_HIERARCHY);

            _fctx  = fctx;
        }

        public void actionPerformed(ActionEvent e) {
            // With no context the action does nothing; it does not touch the docking frame either.
            if (_fctx == null)
                return;

            Application   app = Application.getInstance();
            MainFrame     mf  = (MainFrame)app.getMainFrame();
            DockableFrame df  = mf.getDockingManager().getFrame("FlowHierarchy");
            // A hidden frame is shown and a visible one is only activated. If no frame has that
            // key, neither happens, but the pane below still receives the flow.
            if (df != null && df.isHidden()) {
                df.getDockingManager().showFrame(df.getKey(), false);
            } else if (df != null) {
                df.getDockingManager().activateFrame(df.getKey());
            }

            // The cast assumes the running Application instance is a DesignerApp.
            FlowHierarchyPane pane = ((DesignerApp)app).getFlowHierarchyPane();
            Flow flow = _fctx.getFlow();
            pane.setFlowBackground(flow);
        }
    }

    /**
     * Same pattern as FlowHierarchyAction, but for the "ConnectionMap" frame and the
     * ConnectionMapPane.
     */
    private class ConnectionMapAction extends AbstractAction {
        FlowContext _fctx;

        public ConnectionMapAction(FlowContext fctx) {
            final int mnemonic = KeyEvent.VK_A;

            putValue(Action.NAME, UI.TOOLTIP_MAP_CONNECTION + "(" + (char)mnemonic + ")");
            putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
            putValue(Action.SMALL_ICON, IconConstants.getImageIcon("ViewConnectionMap24.png"));
            putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_MAP_CONNECTION);

            _fctx  = fctx;
        }

        public void actionPerformed(ActionEvent e) {
            if (_fctx == null)
                return;

            Application   app = Application.getInstance();
            MainFrame     mf  = (MainFrame)app.getMainFrame();
            DockableFrame df  = mf.getDockingManager().getFrame("ConnectionMap");
            if (df != null && df.isHidden()) {
                df.getDockingManager().showFrame(df.getKey(), false);
            } else if (df != null) {
                df.getDockingManager().activateFrame(df.getKey());
            }

            ConnectionMapPane pane = ((DesignerApp)app).getConnectionMapPane();
            Flow flow = _fctx.getFlow();
            pane.setFlow(flow);
        }
    }

    /**
     * Same pattern as FlowHierarchyAction, but for the "UseFlow" frame and the UseFlowPane.
     */
    private class UseFlowAction extends AbstractAction {
        FlowContext _fctx;

        public UseFlowAction(FlowContext fctx) {
            final int mnemonic = KeyEvent.VK_U;

            putValue(Action.NAME, UI.TOOLTIP_USE_FLOW + "(" + (char)mnemonic + ")");
            putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
            putValue(Action.SMALL_ICON, IconConstants.getImageIcon("ViewUseFlow24.png"));
            putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_USE_FLOW);

            _fctx  = fctx;
        }

        public void actionPerformed(ActionEvent e) {
            if (_fctx == null)
                return;

            Application   app = Application.getInstance();
            MainFrame     mf  = (MainFrame)app.getMainFrame();
            DockableFrame df  = mf.getDockingManager().getFrame("UseFlow");
            if (df != null && df.isHidden()) {
                df.getDockingManager().showFrame(df.getKey(), false);
            } else if (df != null) {
                df.getDockingManager().activateFrame(df.getKey());
            }

            UseFlowPane pane = ((DesignerApp)app).getUseFlowPane();
            Flow flow = _fctx.getFlow();
            pane.setFlow(flow);
        }
    }

    /**
     * License tiers used to decide which trigger menu items a server flow may show.
     */
    private enum LICENSE
    {
        CORE,
        COREPLUS,
        COREDOUBLEPLUS,
        STANDARD;

        /**
         * Null maps to CORE, the three known plan strings map to their tiers, and any other
         * non-null string maps to STANDARD. For example, "plan-coreplus" gives COREPLUS and
         * "plan-x" gives STANDARD.
         */
        public static LICENSE from(String plan)
        {
            if (plan == null)
            {
                return CORE;
            }
            switch (plan)
            {
                case "plan-core":
                    return CORE;
                case "plan-coreplus":
                    return COREPLUS;
                case "plan-coredoubleplus":
                    return COREDOUBLEPLUS;
                default:
                    return STANDARD;
            }
        }
    }

    /**
     * Keys are MenuProvider item ids. Values are passed to the trigger license provider to look up
     * each trigger's plan. The LinkedHashMap keeps insertion order, which becomes the order of the
     * trigger submenu items.
     */
    private static final Map<String, String> TRIGGER_MENU_MAP;

    static
    {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("Trigger.URL", "url");
        map.put("Trigger.SOAP", "soap");
        map.put("Trigger.FTP", "ftp");
        map.put("Trigger.POP3", "pop");
        map.put("Trigger.Queue", "queue");
        // The schedule-style triggers pass null to the license provider; their tier depends
        // entirely on what the provider returns for null.
        map.put("Trigger.OneTime", null);
        map.put("Trigger.Interval", null);
        map.put("Trigger.Daily", null);
        map.put("Trigger.Weekly", null);
        map.put("Trigger.Monthly", null);
        // The map is wrapped unmodifiable, so the menu contents cannot drift at runtime.
        TRIGGER_MENU_MAP = Collections.unmodifiableMap(map);
    }

    public FlowMenu(JTree tree) {
        super(tree);
    }

    /**
     * Builds a new menu on every call, so per-flow actions are tied to this node and their enabled
     * states are current. The point p is used only to place the diff action on screen.
     */
    public JPopupMenu getPopupMenu(Object node, Point p) {
        DesignerApp  app      = (DesignerApp)Application.getInstance();
        MenuProvider provider = app.getMenuProvider();

        if (node instanceof FlowContext) {
            FlowContext      fctx = (FlowContext) node;
            JPopupMenu       menu = new JPopupMenu();

            menu.add(new CloseAction(app.getFrameContentManager(), fctx));
            menu.addSeparator();
            // Edit action seeded with the flow's current name and the flow-name label.
            menu.add(new TreeEditableEditAction(fctx, fctx.getFlow().getName(), UI.FLOW_NAME));
            menu.add(provider.getMenuItem("Application.SaveCurrent"));
            menu.addSeparator();

            menu.add(provider.getMenuItem("Application.NewFlow"));
            menu.add(new SearchSubFlowAction(fctx));
            menu.add(new RegisterTemplateAction(fctx.getFlow()));
            menu.add(new SaveImageToFileAction(fctx.getFrameContent()));

            menu.addSeparator();

            menu.add(new TreeDnDAction.CopyFlowAction(fctx));
            menu.add(new TreeDnDAction.PasteFlowAction(fctx));
            menu.add(new TreeDnDAction.CloneFlowAction(fctx));
            menu.add(new ProjectMenu.DeleteFlowAction(fctx));

            menu.addSeparator();

            menu.add(provider.getMenuItem("Application.ExecuteFlow"));
            // The browser-execution action is a shared provider instance, so calcEnabled refreshes
            // its enabled state for the current selection before it is added.
            if (fctx.getRootContext() instanceof ServerHomeNode) {
                ExecuteByBrowserAction eba = (ExecuteByBrowserAction) provider.getAction("Application.ExecuteByBrowser");
                eba.calcEnabled();
                menu.add(eba);
            }
            menu.add(provider.getMenuItem("Application.DebugFlow"));

            // The trigger submenu is built only for server-rooted flows, which is also what makes
            // the cast in getLicenseFlag valid.
            if (fctx.getRootContext() instanceof ServerHomeNode)
            {
                JMenu triggerMenu = new JMenu(UI.LABEL_EXECUTE_SETTING);
                triggerMenu.add(provider.getMenuItem("Trigger.List"));
                triggerMenu.addSeparator();

                // Items are filtered by the set of tiers this server reports.
                initTriggerMenu(triggerMenu, provider, getLicenseFlag(fctx));
                menu.add(triggerMenu);
            }

            // The diff action receives the home node, the flow and the popup's screen position.
            if (fctx.getRootContext() instanceof HomeNode) {
                HomeNode hn = (HomeNode) fctx.getRootContext();
                menu.addSeparator();
                menu.add(new FlowDiffAction(hn, fctx, getScreenPoint(p)));
            }

            menu.add(new ConnectionMapAction(fctx));
            menu.add(new UseFlowAction(fctx));
            menu.add(new FlowHierarchyAction(fctx));

            menu.addSeparator();

            // The inherited tree entries always come last, after a separator.
            addTreeMenu(menu);

            return menu;
        } else {
            return null;
        }
    }

    /**
     * CORE is always in the set. Each higher tier is added only when the server's matching check
     * passes, so a server passing only the COREPLUS check yields {CORE, COREPLUS}.
     */
    private EnumSet<LICENSE> getLicenseFlag(FlowContext fctx)
    {
        EnumSet<LICENSE> licenseFlag = EnumSet.of(LICENSE.CORE);

        // The cast throws ClassCastException if the root is not a ServerHomeNode; the only caller
        // guards this with an instanceof check.
        ServerHomeNode serverHomeNode = (ServerHomeNode) fctx.getRootContext();

        if (serverHomeNode.checkCoreplusLicense())
        {
            licenseFlag.add(LICENSE.COREPLUS);
        }
        if (serverHomeNode.checkCoredoubleplusLicense())
        {
            licenseFlag.add(LICENSE.COREDOUBLEPLUS);
        }
        if (serverHomeNode.checkStandardLicense())
        {
            licenseFlag.add(LICENSE.STANDARD);
        }

        return licenseFlag;
    }

    /**
     * Walks TRIGGER_MENU_MAP in order and resolves each trigger's plan string to a tier. An item
     * is added only if that tier is in licenseFlag. For example, a trigger whose plan resolves to
     * COREDOUBLEPLUS is skipped on a server reporting {CORE, COREPLUS}.
     */
    private void initTriggerMenu(JMenu triggerMenu, MenuProvider provider, EnumSet<LICENSE> licenseFlag)
    {
        // A new license provider is created per menu build and shared across all entries of this
        // loop.
        TriggerType.TriggerLicenseProvider triggerLicenseProvider = new TriggerType.TriggerLicenseProvider();

        for (Map.Entry<String, String> entry : TRIGGER_MENU_MAP.entrySet())
        {
            LICENSE lic = LICENSE.from(triggerLicenseProvider.getLicenseString(entry.getValue()));

            if (licenseFlag.contains(lic))
            {
                triggerMenu.add(provider.getMenuItem(entry.getKey()));
            }
        }
    }
}
