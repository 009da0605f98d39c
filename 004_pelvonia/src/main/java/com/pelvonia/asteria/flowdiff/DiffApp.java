/*
 * Runs the flow comparison tool as a standalone Swing application built on the shared Application
 * base. main configures logging and the look-and-feel, builds the app, shows its DiffFrame, and
 * then, when exactly two file arguments remain, opens their comparison on the event thread. The
 * overridden hooks create the frame and the Close menu entry (doInit), configure the frame
 * (doSetup), apply the user profile, and save the layout before the exit check. doContextSwitch
 * maps a newly selected flow back to the matching child diff in the frame's workspace.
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
 * Flow Diff를 위한 단독 실행 Application
 */
public class DiffApp extends Application {

    /**
     * Created in doInit and read by most overrides and by main, so it stays null until doInit has
     * run.
     */
    protected DiffFrame _frame;

    ///////////////////// Constructor. /////////////////////
    /**
     * 단독 실행을 위한 생성자
     */
    public DiffApp() {
        // Uses the user root directory from ClientPathManager as the base directory.
        this(ClientPathManager.getUserRootDir(), true);
    }

    public DiffApp(File baseDir, boolean bStandAlone) {
        super(baseDir);
    }

    ///////////////////// Override methods of Application. /////////////////////
    @Override
    public DiffFrame getMainFrame() {
        return _frame;
    }

    @Override
    public String getApplicationName() {
        return UI.DIFFAPP_NAME;
    }

    @Override
    protected void doInit(ConfigurationParser parser, ParserListener pl) {
        // The false passed here is the only difference from MergeApp.doInit, which passes true;
        // both register the Close action under the same menu key.
        _frame = new DiffFrame(this, false);
        MenuProvider provider = getMenuProvider();
        provider.addMenuItem("DiffApp.Close", new CloseAction());
    }

    @Override
    protected void doSetup(ConfigurationParser parser) {
        _frame.setup(parser);
    }

    @Override
    protected Context getDefaultContext() {
        // Returns null, so no context is offered as the default.
        return null;
    }

    @Override
    protected void doContextSwitch(Context oldContext, Context newContext) {
        // Without a loaded diff there is nothing to open for the new context.
        BinderDiff diff = _frame.getWorkspace().getDiff();
        if (diff == null) return;

        Flow flow = null;
        if (newContext instanceof FlowContext) {
            flow = ((FlowContext) newContext).getFlow();
        }
        if (flow == null) return;

        // Matching is by instance identity, not equality: the first child diff whose first or
        // second holder is this very Flow gets its document opened or activated. For example,
        // switching to the flow held as holder 2 of the third child opens that third child's tab.
        List<BaseHolderDiff> list = diff.getChildList();
        for (int i = 0; i < list.size(); i++) {
            BaseHolderDiff d = list.get(i);
            if (d.getBaseHolder1() == flow || d.getBaseHolder2() == flow) {
                _frame.getWorkspace().openDocument(d);
                break;
            }
        }
    }

    ///////////////////// Override some methods. /////////////////////
    @Override
    public void postMessage(Message msg) {
        // Messages are printed to standard output instead of being passed to the base class.
        System.out.println(msg);
    }

    @Override
    protected void setupProfile(UserProfile profile, boolean bFirst) {
        super.setupProfile(profile, bFirst);
        // _frame must already exist here, since it is dereferenced after the command-level profile
        // setup.
        DiffCommand.setupProfile(profile);
        _frame.setupProfile(profile, bFirst);
    }

    /**
     * 애플리케이션의 종료 가능여부를 점검하고 가능한 경우 애플리케이션 종료시 실행할 내용을 실행한다.
     * <p>자식 클래스에서 오버라이드(Override)하여 필요한 작업을 수행할 수 있다.
     */
    @Override
    protected boolean checkExit() {
        // The layout is saved before the base check, so it is written even when the base class
        // then refuses to exit.
        _frame.saveLayout();
        return super.checkExit();
    }

    ///////////////////// Entry point. /////////////////////
    /**
     * Flow Diff를 GUI모드로 실행하기 위한 entry point
     */
    public static void main(String[] args) {
        try {
            // A logging setup failure is only printed, and startup continues without it.
            Logger.initialize("flow-diff");
            AConfigurator.configure(new NullAppender());
        } catch (LogException e) {
            e.printStackTrace();
        }

        CommandLineOption op = new CommandLineOption(args);
        setupUI(op.getOption("laf"));
        final String title = op.getOption("title");
        final DiffApp app = new DiffApp();

        // The frame is shown empty first; the comparison itself is loaded later on the event
        // thread.
        app.getMainFrame().setVisible(true);

        String[] files = op.extractOptions();
        // Anything other than exactly two remaining non-option arguments leaves the empty frame
        // open with nothing loaded.
        if (files == null || files.length != 2) return;

        final File f1 = new File(files[0]);
        final File f2 = new File(files[1]);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // With a title option such as nightly, the frame title becomes the application
                // name followed by " - nightly".
                app.getMainFrame().openDiff(f1, f2);
                if (title != null) {
                    app.getMainFrame().setTitle(app.getApplicationName() + " - " + title);
                }
            }
        });
    }
}
