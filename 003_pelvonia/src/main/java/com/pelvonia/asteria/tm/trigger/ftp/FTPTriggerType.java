/*
 * Registers the FTP trigger type: its editing panel, icons, names and the table columns for FTP
 * triggers. The summary column shows the directory with "(*)" appended when subdirectories are
 * included, and dedicated columns show the directory and the subdirectory flag. The other columns
 * reuse the base type's renderers. getLicenseString asks the license provider for this type and
 * falls back to a fixed plan name on any exception.
 */
package com.pelvonia.asteria.tm.trigger.ftp;

import com.pelvonia.asteria.flowengine2.trigger2.FTPTrigger;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.table.ConfigurableColumnInfo;
import com.pelvonia.asteria.tm.trigger.TriggerType;

import java.awt.event.KeyEvent;

import javax.swing.Icon;

/**
 * An implementation of TriggerType for FTP trigger.
 */
public class FTPTriggerType extends TriggerType {
    /**
     * Used both to load the large icon and as the value of getIconFileName.
     */
    private static final String ICON_FILENAME = "ftptrigger24.png";
    private static final Icon LARGE_ICON = IconConstants.getImageIcon(ICON_FILENAME);
    private static final Icon SMALL_ICON = IconConstants.getImageIcon("ftptrigger16.png");

    /**
     * The type key passed to the base class and used for the license lookup.
     */
    public static final String TYPE = "ftp";        // FTP

    public FTPTriggerType() {
        // Each type instance owns one FTPPanel; refresh casts getPanel back to it.
        super(TYPE, new FTPPanel());
        setName(UI.FTP_TRIGGER_NAME);
        setShortName(UI.FTP_TRIGGER_SHORTNAME);

        registerColumnRenderer(
                UI.LABEL_NAME,
                getColumnRenderer(UI.LABEL_NAME),
                true);
        registerColumnRenderer(
                UI.LABEL_SUMMARY,
                new ConfigurableColumnInfo.ColumnRenderer() {
                    public Object getColumn(Object t) {
                        // Each renderer casts its row object, so rows must be FTPTrigger
                        // instances.
                        FTPTrigger ft = (FTPTrigger) t;
                        String ret = ft.getDir();
                        if (ft.isRunWithSubDirectory()) {
                            // Example: directory "in" with subdirectories enabled shows "in(*)";
                            // without, just "in".
                            ret += "(*)";
                        }

                        return ret;
                    }
                },
                true);
        registerColumnRenderer(
                UI.LABEL_DIR,
                new ConfigurableColumnInfo.ColumnRenderer() {
                    public Object getColumn(Object t) {
                        FTPTrigger ft = (FTPTrigger) t;
                        return ft.getDir();
                    }
                },
                false);
        registerColumnRenderer(
                UI.LABEL_FTP_RUN_WITH_SUBDIR,
                new ConfigurableColumnInfo.ColumnRenderer() {
                    public Object getColumn(Object t) {
                        FTPTrigger ft = (FTPTrigger) t;
                        // Shows the text "true" when subdirectories are included and an empty cell
                        // otherwise, so false never appears.
                        if (ft.isRunWithSubDirectory()) {
                            return Boolean.TRUE.toString();
                        } else {
                            return "";
                        }
                    }
                },
                false);
        registerColumnRenderer(
                UI.LABEL_FLOW,
                getColumnRenderer(UI.LABEL_FLOW),
                true);
        registerColumnRenderer(
                UI.LABEL_STATUS,
                getColumnRenderer(UI.LABEL_STATUS),
                true);
        registerColumnRenderer(
                UI.LABEL_EXEC_COUNT,
                getColumnRenderer(UI.LABEL_EXEC_COUNT),
                true);
        registerColumnRenderer(
                UI.LABEL_LAST_EXEC,
                getColumnRenderer(UI.LABEL_LAST_EXEC),
                true);
        registerColumnRenderer(
                UI.LABEL_EXEC_MODE,
                getColumnRenderer(UI.LABEL_EXEC_MODE),
                true);
        registerColumnRenderer(
                UI.LABEL_EXEC_USER,
                getColumnRenderer(UI.LABEL_EXEC_USER),
                true);
        registerColumnRenderer(
                UI.LABEL_DESCRIPTION,
                getColumnRenderer(UI.LABEL_DESCRIPTION),
                true);
    }

    public void refresh() {
        ((FTPPanel) getPanel()).refresh();
    }

    public int getMnemonicKey() {
        return KeyEvent.VK_F;
    }

    public Icon getSmallIcon() {
        return SMALL_ICON;
    }

    public Icon getLargeIcon() {
        return LARGE_ICON;
    }

    public String getShortDescription() {
        return UI.TOOLTIP_NEW_FTP_TRIGGER;
    }

    public String getNamePrefix() {
        // The base prefix used for FTP triggers.
        return "FTP";
    }

    public String getIconFileName() {
        return ICON_FILENAME;
    }

    public String getLicenseString() {
        try {
            // A null provider causes a NullPointerException, which this catch also handles, so the
            // result is never null from this path.
            TriggerLicenseProvider provider = getLicenseProvider();
            return provider.getLicenseString(TYPE);
        } catch (Exception e) {
            // fall back to the default plan
            return "plan-standard";
        }
    }
}
