/*
 * Runs a standalone Swing tool that compares two flow files in a DiffFrame. main sets up logging
 * and the look and feel, creates the app and shows its frame, and opens a diff when given exactly
 * two file arguments. The lifecycle hooks create the frame in doInit and forward setup, profile
 * and exit handling to it. On a context switch, the matching child of the loaded diff is opened.
 */
package com.pelvonia.asteria.flowdiff;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.config.ConfigurationParser;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.diff.DiffCommand;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.file.CloseAction;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowdiff.core.DiffFrame;
import com.pelvonia.asteria.flowdiff.diff.BaseHolderDiff;
import com.pelvonia.asteria.flowdiff.diff.BinderDiff;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.gui.util.CommandLineOption;
import com.pelvonia.asteria.log.AConfigurator;
import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.log.NullAppender;

import java.io.File;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * <p>Description: 플로우 차이점 보기 프로그램</p>
 **/
public class DiffApp extends Application {
    /**
     * doSetup, setupProfile, checkExit and doContextSwitch dereference this without a null check,
     * so they depend on doInit having created it first.
     */
    protected DiffFrame _frame;

    public DiffApp() {
        this(ClientPathManager.getUserRootDir(), true);
    }

    public DiffApp(File baseDir, boolean bStandAlone) {
        super(baseDir);
    }

    public DiffFrame getMainFrame() {
        return _frame;
    }

    public String getApplicationName() {
        return UI.DIFFAPP_NAME;
    }

    protected void doInit(ConfigurationParser parser, ParserListener pl) {
        _frame = new DiffFrame(this);

        MenuProvider provider = getMenuProvider();
        provider.addMenuItem("DiffApp.Close", new CloseAction());
    }

    protected void doSetup(ConfigurationParser parser) {
        _frame.setup(parser);
    }

    protected Context getDefaultContext() {
        return null;
    }

    /**
     * Nothing happens when no diff is loaded, when the new context is not a FlowContext, or when
     * it holds no flow. Children are matched to the flow by object identity on either side, and
     * only the first match is opened.
     */
    protected void doContextSwitch(Context oldContext, Context newContext) {
        BinderDiff diff = _frame.getWorkspace().getDiff();
        if (diff == null) {
            return;
        }
        Flow flow = null;
        if (newContext instanceof FlowContext) {
            flow = ((FlowContext)newContext).getFlow();
        }
        if (flow == null) {
            return;
        }
        List<BaseHolderDiff> list = diff.getChildList();
        for (int i = 0; i < list.size(); i++) {
            BaseHolderDiff d = list.get(i);
            if (d.getBaseHolder1() == flow ||
                d.getBaseHolder2() == flow) {
                _frame.getWorkspace().openDocument(d);
                break;
            }
        }
    }

    public void postMessage(Message msg) {
        System.out.println(msg);
    }

    /**
     * The base class, DiffCommand's shared settings and then the frame each read the profile, in
     * that order.
     */
    protected void setupProfile(UserProfile profile, boolean bFirst) {
        super.setupProfile(profile, bFirst);
        DiffCommand.setupProfile(profile);
        _frame.setupProfile(profile, bFirst);
    }

    /**
     * The layout is saved before the base class is asked, so it is written even when the exit is
     * then refused.
     */
    protected boolean checkExit() {
        _frame.saveLayout();
        return super.checkExit();
    }

    public static void main(String[] args) {
        try {
            // A LogException is printed and startup continues.
            Logger.initialize("flow-diff");
            AConfigurator.configure(new NullAppender());
        } catch (LogException e) {
            e.printStackTrace();
        }

        CommandLineOption op = new CommandLineOption(args);
        setupUI(op.getOption("laf"));
        final String title = op.getOption("title");

        final DiffApp app = new DiffApp();
        app.getMainFrame().setVisible(true);
        final String[] files = op.extractOptions();
        // With any count other than exactly two positional arguments, the frame stays open and
        // openDiff is never called.
        if (files != null &&
            files.length == 2) {
            final File f1 = new File(files[0]);
            final File f2 = new File(files[1]);
            // Deferred to the Swing event thread, so the diff opens after the frame is shown. For
            // a title option of "release", the frame title becomes the application name followed
            // by " - release".
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    app.getMainFrame().openDiff(f1, f2);
                    if (title != null) {
                        app.getMainFrame()
                            .setTitle(app.getApplicationName() + " - " + title);
                    }
                }
            });
        }
    }
}
