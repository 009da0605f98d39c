/*
 * Runs the three-way variant of the comparison tool, reusing DiffApp's lifecycle but building
 * DiffFrame with the flag that DiffApp passes as false set to true. main expects exactly three
 * files, opens all three on the event thread, and remembers the third file's name in
 * _mergeFileName. deleteWorkFiles uses that name to keep a matching file in the work directory
 * while removing everything else. postMessage drops messages carrying one configured text before
 * handing the rest to DiffApp for printing.
 */
package com.pelvonia.asteria.flowdiff;

import com.pelvonia.asteria.flowbuilder2.config.ConfigurationParser;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.file.CloseAction;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowdiff.core.DiffFrame;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.gui.util.CommandLineOption;
import com.pelvonia.asteria.log.AConfigurator;
import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.log.NullAppender;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;

import javax.swing.SwingUtilities;

public class MergeApp extends DiffApp {

    /**
     * Loaded once per class from the builder's resource strings; any message whose text contains
     * it is suppressed by postMessage.
     */
    private static String MAPPER_FILTER_LOG_TEXT = BuilderInfo.getInstance().getFormatString(2266, "");

    /**
     * Set on the event thread in main to the third file's name. It stays null when other than
     * three files are given, which makes deleteWorkFiles fall back to the base behaviour.
     */
    private String _mergeFileName;

    ///////////////////// Constructor. /////////////////////
    /**
     * 단독 실행을 위한 생성자
     */
    public MergeApp() {
        this(ClientPathManager.getUserRootDir(), true);
    }

    public MergeApp(File baseDir, boolean bStandAlone) {
        super(baseDir, bStandAlone);
    }

    ///////////////////// Override methods of DiffApp. /////////////////////
    @Override
    public String getApplicationName() {
        return UI.MERGEAPP_NAME;
    }

    @Override
    protected void doInit(ConfigurationParser parser, ParserListener pl) {
        // Same as DiffApp.doInit except that true is passed to DiffFrame.
        _frame = new DiffFrame(this, true);
        MenuProvider provider = getMenuProvider();
        provider.addMenuItem("DiffApp.Close", new CloseAction());
    }

    @Override
    protected void setupProfile(UserProfile profile, boolean bFirst) {
        super.setupProfile(profile, bFirst);
        _frame.setupProfile(profile, bFirst);
    }

    ///////////////////// Entry point. /////////////////////
    /**
     * Flow Merge를 GUI모드로 실행하기 위한 entry point
     */
    public static void main(String[] args) {
        try {
            Logger.initialize("flow-merge");
            AConfigurator.configure(new NullAppender());
        } catch (LogException e) {
            e.printStackTrace();
        }

        CommandLineOption op = new CommandLineOption(args);
        setupUI(op.getOption("laf"));
        final String title = op.getOption("title");
        final MergeApp app = new MergeApp();

        app.getMainFrame().setVisible(true);

        String[] files = op.extractOptions();
        // Exactly three file arguments are required; otherwise only the empty frame is shown.
        if (files == null || files.length != 3) return;

        final File f1 = new File(files[0]);
        final File f2 = new File(files[1]);
        final File f3 = new File(files[2]);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Only the name is kept, so deleteWorkFiles later looks for it inside the work
                // directory, not at the path given on the command line.
                app._mergeFileName = f3.getName();
                app.getMainFrame().openDiff(f1, f2, f3);
                if (title != null) {
                    app.getMainFrame().setTitle(app.getApplicationName() + " - " + title);
                }
            }
        });
    }

    ///////////////////// Override some methods. /////////////////////
    // Keeps the merge result file in the work directory and deletes everything else.
    @Override
    protected void deleteWorkFiles() {
        File workDir = ClientPathManager.getWorkDir();
        // Falls back to the base cleanup when no merge name is known, when the work directory is
        // missing or is not a directory, or when the named file is not present in it.
        if (StringUtil.isEmpty(_mergeFileName)
                || !workDir.exists()
                || !workDir.isDirectory()
                || !(new File(workDir, _mergeFileName)).exists()) {
            super.deleteWorkFiles();
        } else {
            // listFiles returns null on an I/O error, and in that case nothing is deleted.
            File[] list = workDir.listFiles();
            if (list == null || list.length <= 0) return;
            for (int i = 0; i < list.length; i++) {
                // Entries are compared by name only. With merge name result.xml and entries a.xml,
                // result.xml and tmp/, both a.xml and the whole tmp directory are removed and
                // result.xml stays.
                if (!list[i].getName().equals(_mergeFileName)) {
                    FileUtil.deleteRecursive(list[i]);
                }
            }
        }
    }

    @Override
    public void postMessage(Message msg) {
        // Filtered messages never reach DiffApp's printing.
        if (msg.getMessage().contains(MAPPER_FILTER_LOG_TEXT)) return;
        super.postMessage(msg);
    }
}
