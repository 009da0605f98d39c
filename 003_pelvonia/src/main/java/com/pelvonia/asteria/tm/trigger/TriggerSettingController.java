/*
 * Interface through which trigger panels reach the server side. It inherits project, connection,
 * scheduler and server info lookup, and adds trigger listing and lookup, registration, update,
 * pause and resume, listener management, XML import and export, FTP checks and license info.
 */
package com.pelvonia.asteria.tm.trigger;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;
import com.pelvonia.asteria.flowengine2.interfaces.ImportResult;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.tm.event.TriggerListener;
import com.pelvonia.asteria.tm.provider.ConnectionListProvider;
import com.pelvonia.asteria.tm.provider.SchedulerInfoProvider;
import com.pelvonia.asteria.tm.provider.ServerInfoProvider;

import java.io.IOException;

import org.w3c.dom.Document;

public interface TriggerSettingController
    extends ProjectListProvider, ConnectionListProvider, SchedulerInfoProvider, ServerInfoProvider
{
    public void refresh();

    public int getTriggerCount();
    public Trigger getTrigger(int index);
    public Trigger getTrigger(String name);

    /**
     * The changing calls declare IOException, so callers must handle server failures;
     * updateTrigger returns a Trigger rather than a flag.
     */
    public boolean registerTrigger(Trigger trigger) throws IOException;
    public boolean unregisterTrigger(Trigger trigger) throws IOException;
    public Trigger updateTrigger(Trigger oldTrigger, Trigger newTrigger) throws IOException;
    public boolean pauseTrigger(Trigger trigger) throws IOException;
    public boolean resumeTrigger(Trigger trigger) throws IOException;

    public void addTriggerListener(TriggerListener l);
    public void removeTriggerListener(TriggerListener l);

    /**
     * Triggers are imported and exported as a DOM Document, with integer mode and option arguments
     * whose allowed values this interface does not fix.
     */
    public ImportResult importTriggers(Document doc, int mode, int option) throws IOException;
    public Document exportTriggers(Trigger[] triggers, int mode) throws IOException;

    public boolean isFtpServiceAvailable();
    public boolean isFtpUser();

    LicenseInfo getLicenseInfo();
}
