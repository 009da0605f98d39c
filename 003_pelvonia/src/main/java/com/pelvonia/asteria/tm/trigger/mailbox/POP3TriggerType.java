/*
 * Concrete POP3 mailbox trigger type: passes the "pop" type and "POP3Connection" connection type
 * to the mailbox base and supplies its names, icons, mnemonic, tooltip and license lookup.
 */
package com.pelvonia.asteria.tm.trigger.mailbox;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.trigger.TriggerType;

import java.awt.event.KeyEvent;

import javax.swing.Icon;

/**
 * An implementation of TriggerType for POP3 mailbox trigger.
 */
public class POP3TriggerType extends MailboxTriggerType {
    private static final String ICON_FILENAME = "pop3trigger24.png";
    private static final Icon LARGE_ICON = IconConstants.getImageIcon(ICON_FILENAME);
    private static final Icon SMALL_ICON = IconConstants.getImageIcon("pop3trigger16.png");

    public static final String TYPE = "pop";
    /**
     * Given to the MailboxPanel through the base constructor.
     */
    private static final String CONNECTION_TYPE = "POP3Connection";

    public POP3TriggerType() {
        super(TYPE, CONNECTION_TYPE);
        setName(UI.POP3_TRIGGER_NAME);
        setShortName(UI.POP3_TRIGGER_SHORTNAME);
    }

    public int getMnemonicKey() {
        return KeyEvent.VK_P;
    }

    public Icon getSmallIcon() {
        return SMALL_ICON;
    }

    public Icon getLargeIcon() {
        return LARGE_ICON;
    }

    public String getShortDescription() {
        return UI.TOOLTIP_NEW_POP3_TRIGGER;
    }

    public String getIconFileName() {
        return ICON_FILENAME;
    }

    public String getLicenseString() {
        try {
            TriggerType.TriggerLicenseProvider provider = getLicenseProvider();
            // Any exception, including one from a null provider, yields the fallback plan name,
            // which differs from the FTP type's fallback.
            return provider.getLicenseString(TYPE);
        } catch (Exception e) {
            // fall back to the default plan
            return "plan-coreplus";
        }
    }
}
