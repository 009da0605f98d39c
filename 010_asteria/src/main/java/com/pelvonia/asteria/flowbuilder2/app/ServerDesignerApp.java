/*
 * Specialises the designer application for the server edition. It names the application and makes
 * the history context the default context. A fresh tree model gets a history context as its single
 * root, and the menu provider gains trigger-setting and monitor entries. Profile handling calls
 * the base class first, then lets TriggerSettingDialog and MonitorDialog load or store their own
 * settings from the same profile object.
 */
package com.pelvonia.asteria.flowbuilder2.app;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.config.ConfigurationParser;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.execute.TriggerSettingAction;
import com.pelvonia.asteria.flowbuilder2.menu.view.MonitorAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.tree.RootContextHandler;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.tm.MonitorDialog;
import com.pelvonia.asteria.tm.TriggerSettingDialog;

public class ServerDesignerApp extends DesignerApp {

	public ServerDesignerApp() {
	}

	@Override
	public String getApplicationName() {
		return AppConstants.APPLICATION_NAME;
	} // end method getApplicationName()

	@Override
	protected Context getDefaultContext() {
		// Delegates to the inherited getHistoryContext, so the default context is whatever that
		// accessor supplies rather than an object created here.
		return getHistoryContext();
	} // end method getDefaultContext()

	@Override
	protected FlowTreeModel createDefaultTreeModel() {
        // A fresh model is given exactly one root context, a newly built HistoryContext.
        FlowTreeModel model = new FlowTreeModel();
        model.addRootContext(new HistoryContext());
        return model;
	} // end method createDefaultTreeModel()

	@Override
	protected void doSetup(ConfigurationParser parser) {
		// No server-specific configuration is read; the override only passes the parser on to the
		// base setup.
		super.doSetup(parser);
	} // end method doSetup()

	@Override
    protected void setupProfile(UserProfile profile, boolean bFirst) {
        // The base profile is applied first, then each dialog reads its own keys from the same
        // profile; both are static calls, so no dialog instance needs to exist yet.
        super.setupProfile(profile, bFirst);
        TriggerSettingDialog.setupProfile(profile);
        MonitorDialog.setupProfile(profile);
    } // end method setupProfile()

	@Override
    protected void collectProfile(UserProfile profile, boolean bLast) {
        // Mirrors setupProfile: the base class stores its values first, then the two dialogs write
        // theirs into the same profile object, and bLast is only forwarded to the base class.
        super.collectProfile(profile, bLast);
        TriggerSettingDialog.collectProfile(profile);
        MonitorDialog.collectProfile(profile);
    } // end method collectProfile()

	@Override
	protected void initMenuProvider(MenuProvider provider, RootContextHandler rch) {
	    // Base menu items are registered first; the string keys added below identify each action
	    // inside the provider.
	    super.initMenuProvider(provider, rch);
        // 0 opens the trigger list, 1 opens a trigger of the given type
        provider.addMenuItem("Trigger.List", new TriggerSettingAction(UI.LABEL_TRIGGER_LIST, "tm_setting24.png", 0, null));
        // The last argument names the trigger type for mode 1: plain strings for the URL, SOAP and
        // FTP triggers and dotted polling names for POP3 and queue, while the schedule types below
        // take their names from TriggerSettingDialog constants.
        provider.addMenuItem("Trigger.URL", new TriggerSettingAction(UI.LABEL_TRIGGER_URL, "urltrigger24.png", 1, "url"));
        provider.addMenuItem("Trigger.SOAP", new TriggerSettingAction(UI.LABEL_TRIGGER_SOAP, "soaptrigger24.png", 1, "soap"));
        provider.addMenuItem("Trigger.FTP", new TriggerSettingAction(UI.LABEL_TRIGGER_FTP, "ftptrigger24.png", 1, "ftp"));
        provider.addMenuItem("Trigger.POP3", new TriggerSettingAction(UI.LABEL_TRIGGER_POP3, "pop3trigger24.png", 1, "Polling.pop"));
        provider.addMenuItem("Trigger.Queue", new TriggerSettingAction(UI.LABEL_TRIGGER_QUEUE, "queuetrigger24.png", 1, "Polling.queue"));
        provider.addMenuItem("Trigger.OneTime", new TriggerSettingAction(UI.LABEL_TRIGGER_ONETIME, "scheduletrigger24.png", 1, TriggerSettingDialog.ONE_TIME_TRIGGER_TYPE));
        provider.addMenuItem("Trigger.Interval", new TriggerSettingAction(UI.LABEL_TRIGGER_INTERVAL, "intervaltrigger24.png", 1, TriggerSettingDialog.INTERVAL_TRIGGER_TYPE));
        provider.addMenuItem("Trigger.Daily", new TriggerSettingAction(UI.LABEL_TRIGGER_DAILY, "dailytrigger24.png", 1, TriggerSettingDialog.DAILY_TRIGGER_TYPE));
        provider.addMenuItem("Trigger.Weekly", new TriggerSettingAction(UI.LABEL_TRIGGER_WEEKLY, "weeklytrigger24.png", 1, TriggerSettingDialog.WEEKLY_TRIGGER_TYPE));
        provider.addMenuItem("Trigger.Monthly", new TriggerSettingAction(UI.LABEL_TRIGGER_MONTHLY, "monthlytrigger24.png", 1, TriggerSettingDialog.MONTHLY_TRIGGER_TYPE));
		// The monitor view action takes no arguments and is registered last, after all trigger
		// entries.
		provider.addMenuItem("View.Monitor", new MonitorAction());
	} // end method initMenuProvider()
	
} // end class ServerDesignerApp
