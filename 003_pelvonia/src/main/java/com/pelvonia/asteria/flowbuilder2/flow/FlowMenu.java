/*
 * Builds the right-click popup menu for flow nodes in the project tree and returns null for any
 * other node. The menu mixes shared items looked up from the application's menu provider with
 * actions created for the chosen flow. The browser execution item and the trigger submenu appear
 * only under a server root, and the diff action appears only under a HomeNode root. Trigger items
 * are filtered by comparing the license level each trigger needs with the set of levels the server
 * grants.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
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
import com.pelvonia.asteria.tm.trigger.TriggerType;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTree;

public class FlowMenu extends TreeMenu {

  private static final Map<String, String> TRIGGER_MENU_MAP;
  // LinkedHashMap keeps the insertion order of the trigger menu items
  static {
    Map<String, String> map = new LinkedHashMap<>();
    // key => Action Name
    // value => TriggerType Key
    // if value is null, is not contain trigger group;
    map.put("Trigger.URL", "url");
    map.put("Trigger.SOAP", "soap");
    map.put("Trigger.FTP", "ftp");
    map.put("Trigger.POP3", "pop");
    map.put("Trigger.Queue", "queue");
    // The schedule triggers have no type key, so null is passed for them to the license provider
    // in initTriggerMenu.
    map.put("Trigger.OneTime", null);
    map.put("Trigger.Interval", null);
    map.put("Trigger.Daily", null);
    map.put("Trigger.Weekly", null);
    map.put("Trigger.Monthly", null);

    TRIGGER_MENU_MAP = Collections.unmodifiableMap(map);
  }

  private enum LICENSE {
    CORE, COREPLUS, STANDARD;
    /**
     * Maps a plan string to a level: null or plan-core gives CORE, plan-coreplus gives COREPLUS,
     * and any other string gives STANDARD.
     */
    public static LICENSE from(String plan) {
      if (plan == null) {
        return CORE;
      }
      switch(plan) {
        case "plan-core":
          return CORE;
        case "plan-coreplus":
          return COREPLUS;
        default:
          return STANDARD;
      }
    }
  }

  public FlowMenu(JTree tree){
    super(tree);
  }

	/**
	 * Builds a new menu on each call, with separators grouping close and rename, save and
	 * creation, copy and delete, and execution items, followed by the shared tree items.
	 */
	public JPopupMenu getPopupMenu(Object node, Point p) {
		DesignerApp app = (DesignerApp)Application.getInstance() ;
		MenuProvider provider = app.getMenuProvider() ;

		if (node instanceof FlowContext) {
			FlowContext fctx = (FlowContext) node ;
			JPopupMenu menu = new JPopupMenu() ;
			menu.add(new CloseAction(app.getFrameContentManager(), fctx)) ;
			menu.addSeparator() ;
			menu.add(new TreeEditableEditAction(fctx, fctx.getFlow().getName(), UI.FLOW_NAME));
			menu.add(provider.getMenuItem("Application.SaveCurrent")) ;
			menu.addSeparator() ;
			menu.add(provider.getMenuItem("Application.NewFlow")) ;
			menu.add(new SearchSubFlowAction(fctx));
			menu.add(new RegisterTemplateAction(fctx.getFlow())) ;
			// Asking for the frame content here creates the flow's panel if it does not exist yet.
			menu.add(new SaveImageToFileAction(fctx.getFrameContent())) ;
			menu.addSeparator() ;
			menu.add(new TreeDnDAction.CopyFlowAction(fctx)) ;
			menu.add(new TreeDnDAction.PasteFlowAction(fctx)) ;
			menu.add(new TreeDnDAction.CloneFlowAction(fctx)) ;
			menu.add(new ProjectMenu.DeleteFlowAction(fctx)) ;
			menu.addSeparator();
			menu.add(provider.getMenuItem("Application.ExecuteFlow")) ;
			if (fctx.getRootContext() instanceof ServerHomeNode) {
          // The action's enabled state is recalculated every time the menu opens, before the
          // action is added.
          ExecuteByBrowserAction eba = (ExecuteByBrowserAction) provider.getAction("Application.ExecuteByBrowser");
          eba.calcEnabled();
          menu.add(eba);
			}
			menu.add(provider.getMenuItem("Application.DebugFlow")) ;
			if(fctx.getRootContext() instanceof ServerHomeNode) {
        JMenu triggerMenu = new JMenu(UI.LABEL_EXECUTE_SETTING);
        triggerMenu.add(provider.getMenuItem("Trigger.List"));
        triggerMenu.addSeparator();

        EnumSet<LICENSE> licenseFlag = getLicenseFlag(fctx);

        initTriggerMenu(triggerMenu, provider, licenseFlag);

        menu.add(triggerMenu);
      }
			if (fctx.getRootContext() instanceof HomeNode) {
				HomeNode hn = (HomeNode)fctx.getRootContext();
				menu.addSeparator();
				menu.add(new FlowDiffAction(hn, fctx, getScreenPoint(p)));
			}
			menu.addSeparator() ;
			addTreeMenu(menu) ;
			return menu ;
		}
		return null ;
	}

  /**
   * CORE is always present, and COREPLUS and STANDARD are added by separate server checks. For
   * example, a server that passes only the standard check yields CORE and STANDARD.
   */
  private EnumSet<LICENSE> getLicenseFlag(FlowContext fctx) {
    EnumSet<LICENSE> licenseFlag = EnumSet.of(LICENSE.CORE);

    ServerHomeNode serverHomeNode = (ServerHomeNode)fctx.getRootContext();
    if(serverHomeNode.checkCoreplusLicense()) {
      licenseFlag.add(LICENSE.COREPLUS);
    }
    if(serverHomeNode.checkStandardLicense()) {
      licenseFlag.add(LICENSE.STANDARD);
    }
    return licenseFlag;
  }

  /**
   * Walks the map in insertion order and adds an item only when the level derived from its trigger
   * key is in the flag set. For example, a trigger whose license string is plan-coreplus appears
   * only when COREPLUS was granted.
   */
  private void initTriggerMenu(JMenu triggerMenu, MenuProvider provider, EnumSet<LICENSE> licenseFlag) {
    TriggerType.TriggerLicenseProvider triggerLicenseProvider = new TriggerType.TriggerLicenseProvider();
    for (Map.Entry<String, String> entry : TRIGGER_MENU_MAP.entrySet()) {
      LICENSE lic = LICENSE.from(triggerLicenseProvider.getLicenseString(entry.getValue()));
      if (licenseFlag.contains(lic)) {
        triggerMenu.add(provider.getMenuItem(entry.getKey()));
      }
    }
  }

  /**
   * Closes the flow's frame and is enabled only when that frame content is currently added to the
   * manager. Building the action calls getFrameContent, which creates the panel if none exists.
   */
  public static class CloseAction extends AbstractAction {
    private FrameContentManager _fcm ;
    private FlowContext _context ;

    public CloseAction(FrameContentManager fcm, FlowContext context) {
      _fcm = fcm ;
      _context = context ;
      int mnemonic = KeyEvent.VK_C ;
      // The label ends with the mnemonic letter in parentheses, so VK_C gives "(C)".
      putValue(NAME, UI.POPUPMENU_CLOSE + "(" + (char)mnemonic + ")") ;
      putValue(MNEMONIC_KEY, new Integer(mnemonic)) ;
      setEnabled(_fcm.isAdded(context.getFrameContent())) ;
    }

    public void actionPerformed(ActionEvent e) {
      _fcm.close(_context.getFrameContent()) ;
    }
  }
}
