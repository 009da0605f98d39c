/*
 * An undecorated, application-modal dialog that hosts one of four migration panes, chosen by a
 * pane type constant. The many constructors only fill in defaults (install directory ".", title
 * from "Migration.TITLE", PANE_PROGRESS, no owner) and all end in the constructor that takes a
 * MigrationTool and an owner. getState, startMigration and getLocationEntry forward to the content
 * pane when it implements MigrationStateProvider. The pane also receives window events when it is
 * a WindowListener.
 */
package com.pelvonia.asteria.gui.migration;

import com.pelvonia.asteria.gui.foundation.LocationEntry;
import com.pelvonia.asteria.gui.resource.Resource;
import com.pelvonia.asteria.gui.util.SoftwareInfo;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

/**
 * Dialog that runs the migration of the user data.
  */
public class MigrationDialog extends JDialog {
    
    /**
     * State values returned by getState; STATE_UNKNOWN is also returned when the content pane
     * reports no state.
     */
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_CANCELLED = 1;
    public static final int STATE_DONE = 2;
    public static final int STATE_ERROR = -1;
    /**
     * Pane type constants accepted by the main constructor; any other value is rejected there.
     */
    public static final int PANE_WIZARD = 1;
    public static final int PANE_PROGRESS = 2;
    public static final int PANE_LANGUAGE_SETUP = 3;
    public static final int PANE_CONFIG_SETUP = 4;

    
    /**
     * Implemented by the content panes that run a migration.
     */
    public static interface MigrationStateProvider {
        public void startMigration();
        public int getMigrationState();
        public LocationEntry getLocationEntry();
    }
    
    
    /**
     * Returns a plain font of the given size, based on the
     * <code>"win.frame.captionFont"</code> desktop property if it is set,
     * otherwise on the first available preferred family or <code>"Dialog"</code>.
     */
    public static Font getFont(int fontSize) {
        // The desktop property is read as a Font; when it is present, only its family is kept,
        // with a plain style and the requested size.
        Font font = (Font)Toolkit.getDefaultToolkit().getDesktopProperty("win.frame.captionFont");
        if (font != null) {
            return new Font(font.getFamily(),  Font.PLAIN, fontSize);
        } else {
            List<String> fontNames = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().
                    getAvailableFontFamilyNames());
                // Preferred families are tried in list order against the installed families, and
                // the first one present is used.
                String[] familynames = new String[] { "Meiryo UI","MS Gothic" };
                for(int i = 0; i< familynames.length; i++) {
                    if(fontNames.contains(familynames[i])) return new Font(familynames[i], Font.PLAIN, fontSize);
                }
            return new Font("Dialog", Font.PLAIN, fontSize);
        }
    }
    

    public MigrationDialog() {
        // Uses the current working directory as the install directory.
        this(new File("."));
    }
    
    
    public MigrationDialog(File installDir) {
        this(installDir,
                Resource.getString("Migration.TITLE"),
                PANE_PROGRESS);
    }
    
    
    public MigrationDialog(MigrationTool tool) {
        this(tool,
                Resource.getString("Migration.TITLE"),
                PANE_PROGRESS);
    }
    
    
    public MigrationDialog(File installDir, int paneType) {
        this(installDir,
                Resource.getString("Migration.TITLE"),
                paneType);
    }
    
    
    public MigrationDialog(MigrationTool tool, int paneType) {
        this(tool,
                Resource.getString("Migration.TITLE"),
                paneType);
    }
    
    
    public MigrationDialog(File installDir, String title) {
        this(installDir, null, title, PANE_PROGRESS);
    }
    
    public MigrationDialog(MigrationTool tool, String title) {
        this(tool, null, title, PANE_PROGRESS);
    }
    
    public MigrationDialog(File installDir, String title, int paneType) {
        this(installDir, null, title, paneType);
    }
    
    
    public MigrationDialog(MigrationTool tool, String title, int paneType) {
        this(tool, null, title, paneType);
    }
    
    
    public MigrationDialog(File installDir, Window owner, String title) {
        // Creates a new MigrationTool for the given install directory.
        this(new MigrationTool(installDir), owner, title, PANE_PROGRESS);
    }
    
    
    public MigrationDialog(MigrationTool tool, Window owner, String title) {
        this(tool, owner, title, PANE_PROGRESS);
    }
    
    
    public MigrationDialog(File installDir, Window owner,
                                   String title, int paneType) {
        this(new MigrationTool(installDir), owner, title, paneType);
    }
    
    /**
     * @param paneType one of PANE_WIZARD, PANE_PROGRESS, PANE_LANGUAGE_SETUP, PANE_CONFIG_SETUP
     * @throws IllegalArgumentException for any other pane type
     */
    public MigrationDialog(MigrationTool tool, Window owner,
            String title, int paneType) {
        // Application-modal, so the other windows of the application get no input while the dialog
        // is shown.
        super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        setUndecorated(true);
        
        String softwareKey = tool.getSoftwareKey();
        String displayName = SoftwareInfo.getDisplayName(softwareKey);
        if (displayName != null) {
            // With display name "App" and title "Migrate", the title becomes "App - Migrate".
            setTitle(displayName + " - " + getTitle());
        }

        ImageIcon appIcon = SoftwareInfo.getIcon(softwareKey);

        // The wizard pane gets 620 by 435; every other pane type gets 480 by 220.
        if (paneType == PANE_WIZARD) {
            setSize(620, 435);
        } else {
            setSize(480, 220);
        }
        setResizable(false);
        // A null reference centers the dialog on the screen.
        setLocationRelativeTo(null);
        setIconImage(appIcon.getImage());
        // The dialog itself ignores close requests; the content pane handles them only when it is
        // registered as a WindowListener below.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        Container content = null;
        if (paneType == PANE_WIZARD) {
            content = new MigrationPane(tool);
        } else if (paneType == PANE_PROGRESS) {
            content = new MigrationProgressPane(tool);
        } else if (paneType == PANE_LANGUAGE_SETUP) {
            content = new MigrationLanguageSetupPane(tool);
        } else if (paneType == PANE_CONFIG_SETUP) {
            content = new MigrationConfigSetupPane(tool);
        } else {
            // Thrown before any content is set.
            throw new IllegalArgumentException("Unknown pane type.");
        }
        setContentPane(content);
        // Lets the pane react to window events such as a close request, since the dialog ignores
        // them.
        if (content instanceof WindowListener) {
            addWindowListener((WindowListener)content);
        }
    }
    
    
    /**
     * @return the state of the content pane, or STATE_UNKNOWN if it is no MigrationStateProvider
     */
    public int getState() {
        Container c = getContentPane();
        if (c instanceof MigrationStateProvider) {
            return ((MigrationStateProvider)c).getMigrationState();
        } else {
            return STATE_UNKNOWN;
        }
    }
    
    
    /**
     * Starts the migration if the content pane is a MigrationStateProvider.
     */
    public void startMigration() {
        Container c = getContentPane();
        if (c instanceof MigrationStateProvider) {
            ((MigrationStateProvider)c).startMigration();
        }
    }
    

    /**
     * @return the selected location, or null if the content pane is no MigrationStateProvider
     */
    public LocationEntry getLocationEntry() {
        Container c = getContentPane();
        if (c instanceof MigrationStateProvider) {
            return ((MigrationStateProvider)c).getLocationEntry();
        } else {
            return null;
        }
    }
    
    
}
