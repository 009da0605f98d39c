/*
 * Desktop entry point that starts a local flow engine and then a DesignerApp-based designer that
 * works only on local data. main prepares the user folder and initializes logging and the engine
 * synchronously from the install configuration folder. It then sets the shared application
 * constants and flags, builds the application behind a splash window, connects a current local
 * home context and shows the main frame. The tree model offers a single root: a data folder under
 * the base directory.
 */
package com.pelvonia.asteria.pitman.app;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.GlobalFlags;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.local.LocalHomeNode;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.startup.SplashWindow;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowengine2.ClientEngine;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.gui.migration.MigrationTool;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.gui.util.CommandLineOption;
import com.pelvonia.asteria.log.AConfigurator;
import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.SwingUtilities;

public class PitmanApp extends DesignerApp {
    @Override
    protected FlowTreeModel createDefaultTreeModel() {
        FlowTreeModel model = new FlowTreeModel();

        // The folder is canonicalized when possible, kept as is when that fails, and created with
        // any missing parents before it becomes the only root context.
        File dataDir = new File(getBaseDir(), "data");
        try { dataDir = dataDir.getCanonicalFile(); } catch (IOException e) {}
        dataDir.mkdirs();

        model.addRootContext(new LocalHomeNode(dataDir));

        return model;
    }

    @Override
    public String getApplicationName() {
        return "ASTEERIA Desktop";
    }

    @Override
    protected Context getDefaultContext() {
        return null;
    }

    /**
     * Each stage stops the rest on failure: a logging failure means no properties are read, and an
     * unreadable properties file leaves the engine uninitialized; either way the trace is printed
     * and the designer still starts.
     */
    private static void initFlowEngine(File confFile) {
        try {
            Logger.initialize("Pitman");
            AConfigurator.configure(ClientPathManager.getInstallConfPath()+"/logsetting.xconf");
        } catch (LogException e) {
            e.printStackTrace();
            return;
        }

        Properties engineParam = new Properties();

        try {
            InputStream is = new BufferedInputStream(new FileInputStream(confFile));
            try {
                engineParam.load(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        try {
            FlowEngine.init(new ClientEngine(engineParam));
        } catch (Throwable e) {
            // A failed init is followed by term, and startup continues without a working engine.
            FlowEngine.term();
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        final long t = System.currentTimeMillis();

        // the user folder's setup (the first start's, or the one Application setup or Language
        // change asked for) before the engine and the application read it
        MigrationTool.setup(args);

        Thread t2 = new Thread() {
          public void run() {
            initFlowEngine(new File(ClientPathManager.getInstallConfPath(), "pitman.properties"));
          }
        };
        // run rather than start, so engine setup completes on the main thread before the constants
        // below are assigned and the application is built.
        t2.run();

        AppConstants.APPLICATION_NAME = "ASTERIA Desktop";
        AppConstants.USERCONF_FILENAME = "pitman.xconf";
        AppConstants.MENU_FILENAME = "PitmanMenu.xconf";

        GlobalFlags.SUPPORT_SERVER = false;
        GlobalFlags.SUPPORT_LOCAL = true;
        GlobalFlags.SHOW_LOGSETTING = false;

        CommandLineOption op = new CommandLineOption(args);
        setupUI(op.getOption("laf"));

        SplashWindow splash = new SplashWindow();

        // The splash is visible only while the application is constructed, and the finally block
        // hides and disposes it even when construction throws.
        final PitmanApp app;
        try {
            splash.setVisible(true);
            app = new PitmanApp();
        } finally {
            splash.setVisible(false);
            splash.dispose();
        }

        try {
            // Only a LocalHomeNode current context is connected; a connection IOException is
            // ignored and the main frame is shown anyway.
            if(app.getCurrentContext() instanceof LocalHomeNode) {
                ((LocalHomeNode)app.getCurrentContext()).connect();
            }
        } catch (IOException e) {
        }

        app.getMainFrame().setVisible(true);

        // The palette check is queued on the Swing event thread after the frame has been made
        // visible.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                app.checkPalette();
            }
        });

        app.postMessage(new Message("Application started: "+(System.currentTimeMillis()-t)+"ms"));

        File errorLog = new File(ClientPathManager.getLogPath(), "error.log");
        // A non-empty error.log in the log folder triggers an error dialog on the event thread; an
        // empty or missing file does not.
        if(errorLog.exists() && errorLog.length() > 0) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    MessageDialog.showError("error.logが出力されています。\nメールしてください。");
                }
            });
        }
    }
}
