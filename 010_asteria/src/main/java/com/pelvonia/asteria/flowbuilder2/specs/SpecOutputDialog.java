/*
 * Modal dialog that collects an output directory, a title, a checked set of tree nodes and
 * options, then writes an HTML spec. OK runs execute, which resolves the directory, filters the
 * checked nodes into an IndexWrapper, and runs a SpecBuilder on a SwingWorker behind a progress
 * dialog. On success the directory text is kept in a static field for the next dialog, and
 * index.html is opened in the browser. collectProfile and setupProfile carry that field to and
 * from the user profile.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.aspect.AspectNode;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.gui.progress.ProgressDialog;
import com.pelvonia.gui.util.Browser;
import com.pelvonia.gui.util.SwingWorker;
import com.pelvonia.swing.tree.NodeIconRenderer;
import com.jidesoft.swing.CheckBoxTree;
import com.jidesoft.swing.CheckBoxTreeSelectionModel;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreePath;

public class SpecOutputDialog extends JDialog
{
    /**
     * Shared by every instance, so the last successful directory is prefilled the next time the
     * dialog opens. It is null until setupProfile or a successful run sets it.
     */
    private static String OUTPUT_DIR = null;

    /**
     * Stores the remembered directory under the key "Spec.outputDir", possibly as null.
     */
    public static void collectProfile(UserProfile profile)
    {
        profile.set("Spec.outputDir", OUTPUT_DIR);
    }
    /**
     * Reads the same key that collectProfile writes; call it before building a dialog so the field
     * is prefilled.
     */
    public static void setupProfile(UserProfile profile)
    {
        OUTPUT_DIR = profile.getString("Spec.outputDir");
    }
    /*-----------------------------------------------------------------
     * Instance variables
     *-----------------------------------------------------------------*/
    private CheckBoxTree _tree;
    private JTextField _txtDirectory;
    private JTextField _txtTitle;
    private JCheckBox _chkSearchRef;
    private JCheckBox _chkHistory;
    private JCheckBox _chkStatistics;
    private JCheckBox _chkPrint;

    /**
     * Lays out, top to bottom: the directory row, the title row, the checkbox tree in a scroll
     * pane that takes the spare height, the options, and the buttons. The root is checked at the
     * start, so the whole tree begins selected.
     */
    public SpecOutputDialog(JFrame parent, FlowTreeModel model, RootContext root)
    {
        super(parent, UI.LABEL_SPEC_OUTPUT, true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel pnlHead = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pnlHead.add(new JLabel(UI.LABEL_OUTPUT_DIRECTORY + " "));

        _txtDirectory = new JTextField(30);
        // Left empty when nothing is remembered; getSelectedDirectory then falls back to the data
        // directory.
        if (OUTPUT_DIR != null)
        {
            _txtDirectory.setText(OUTPUT_DIR);
        }
        JButton btnRef = new JButton(UI.LABEL_REFERENCE);
        btnRef.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The chooser is shared, so it is switched to directories only each time before it
                // is shown.
                JFileChooser chooser = FileChooserUtil.getInstance();
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (chooser.showOpenDialog(SpecOutputDialog.this)
                    == JFileChooser.APPROVE_OPTION)
                {
                    try
                    {
                        // The canonical path is absolute, so getSelectedDirectory uses it as it
                        // is.
                        _txtDirectory.setText(chooser.getSelectedFile().getCanonicalPath());
                    } catch (IOException ex)
                    {
                    }
                }
                // Runs even when the chooser is cancelled, so the shared chooser keeps the folder
                // that was last browsed.
                FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());
            }
        });

        pnlHead.add(_txtDirectory);
        pnlHead.add(btnRef);


        JPanel pnlTitle = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pnlTitle.add(new JLabel(UI.LABEL_SPEC_TITLE + " "));
        _txtTitle = new JTextField(40);
        pnlTitle.add(_txtTitle);
        _txtTitle.setText(UI.LABEL_SPEC);

        // Tree
        _tree = new CheckBoxTree(new SpecTreeModel(model, root));
        _tree.setCellRenderer(new NodeIconRenderer());

        // Checking the root path checks the whole tree in the checkbox model.
        _tree.getCheckBoxTreeSelectionModel().setSelectionPath(new TreePath(new Object[]{root}));

        JPanel pnlOption = new JPanel();
        pnlOption.setLayout(new JideBoxLayout(pnlOption, JideBoxLayout.Y_AXIS));
        // This one box drives all four reference searches in createOption.
        _chkSearchRef  = new JCheckBox(UI.LABEL_SPEC_SEARCHREF, true);
        _chkStatistics = new JCheckBox(UI.LABEL_SPEC_STATISTICS, false);
        _chkPrint      = new JCheckBox(UI.LABEL_PRINT_PAGE, false);

        _chkHistory    = new JCheckBox(UI.LABEL_SPEC_HISTORY, true);

        // History is offered only for a HomeNode root that is under version control; any other
        // root gets a disabled, cleared box, so createOption passes false.
        if (!(root instanceof HomeNode) || !((HomeNode) root).isVersionControl())
        {
            _chkHistory.setEnabled(false);
            _chkHistory.setSelected(false);
        }

        pnlOption.setBorder(new TitledBorder(UI.LABEL_OPTION));
        pnlOption.add(_chkSearchRef, JideBoxLayout.FIX);
        pnlOption.add(_chkStatistics, JideBoxLayout.FIX);
        pnlOption.add(_chkPrint, JideBoxLayout.FIX);
        pnlOption.add(_chkHistory, JideBoxLayout.FIX);

        // Footer
        JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton btnOK = new JButton(UI.OK);
        btnOK.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (execute())
                {
                    // The raw text is stored, not the resolved File, so a relative entry is
                    // resolved again on the next run.
                    OUTPUT_DIR = _txtDirectory.getText();
                    // The browser opens the same index.html that execute checked for and had
                    // SpecBuilder write.
                    Browser.getInstance().run(new File(getSelectedDirectory(), "index.html"));
                    dispose();
                }
            }
        });
        JButton btnCancel = new JButton(UI.CANCEL);
        btnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });

        pnlFoot.add(btnOK);
        pnlFoot.add(btnCancel);

        // construction
        getContentPane().setLayout(new JideBoxLayout(getContentPane(), JideBoxLayout.Y_AXIS));
        getContentPane().add(pnlHead, JideBoxLayout.FIX);
        getContentPane().add(pnlTitle, JideBoxLayout.FIX);
        getContentPane().add(new JScrollPane(_tree), JideBoxLayout.VARY);
        getContentPane().add(pnlOption, JideBoxLayout.FIX);
        getContentPane().add(pnlFoot, JideBoxLayout.FIX);

        // Enter triggers OK, which runs execute.
        getRootPane().setDefaultButton(btnOK);

        // Close the dialog on ESCAPE
        InputMap imap =
            getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Escape closes the dialog the same way Cancel does, and nothing is saved.
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
        ActionMap amap = getRootPane().getActionMap();
        amap.put("Close", new AbstractAction()
        {
            public void actionPerformed(ActionEvent ae)
            {
                dispose();
            }
        });

        pack();
        setLocationRelativeTo(parent);
    }
    /**
     * Get Output Directory
     * @return
     */
    private File getSelectedDirectory()
    {
        // Empty text gives the data directory; an absolute path is used as is; a relative path
        // such as "specs" becomes new File(ClientPathManager.getDataPath(), "specs").
        String path = _txtDirectory.getText();
        if(path == null || path.length() == 0)
        {
            return ClientPathManager.getDataDir();
        }
        else
        {
            File file = new File(path);
            if(file.isAbsolute())
            {
                return file;
            }
            else
            {
                return new File(ClientPathManager.getDataPath(), path);
            }
        }
    }
    /**
     * Builds the index from the dialog's title and only those checked nodes that are projects,
     * function libraries, external variables, triggers or aspects. Other checked nodes, such as
     * folders, are dropped here.
     */
    private IndexWrapper createIndexWrapper()
    {
        SpecTreeModel model = (SpecTreeModel) _tree.getModel();

        IndexWrapper ret = new IndexWrapper((RootContext) model.getRoot(), _txtTitle.getText());

        Iterator it = getSelectedNodes();
        while (it.hasNext())
        {
            Object node = it.next();
            if (node instanceof ProjectNode
                || node instanceof FunctionLibNode
                || node instanceof ExternalVariablesNode
                || node instanceof TriggerWrapper
                || node instanceof AspectNode)
            {
                ret.addObject(node);
            }
        }
        return ret;
    }
    /**
     * Get Iterator to traverse selected nodes. <br>
     * Contain trigger node.
     *
     * @return Iterator(Object): FlowTreeNode, TriggerWrapper
     */
    private Iterator getSelectedNodes()
    {
        // Collects every checked tree node first, then adds triggers. Trigger wrappers are
        // children of project nodes in SpecTreeModel.
        SpecTreeModel model = (SpecTreeModel) _tree.getModel();
        Iterator it = new CheckedNodeIterator((RootContext) model.getRoot(), _tree, true);

        Iterator triggerIterator = model.getTriggerValues();
        ArrayList list = new ArrayList();

        while (it.hasNext())
        {
            list.add(it.next());
        }
        // The trigger iterator has items only when SpecTreeModel built a trigger map, and it does
        // that only for a ServerHomeNode root, so the cast below holds in that case.
        if(triggerIterator.hasNext())
        {
            ServerHomeNode serverHomeNode = (ServerHomeNode) model.getRoot();
            CheckBoxTreeSelectionModel checkboxmodel = _tree.getCheckBoxTreeSelectionModel();

            do
            {
                Object triggerObj = triggerIterator.next();

                if(triggerObj instanceof ArrayList)
                {
                    ArrayList triggerObjectList = (ArrayList) triggerObj;
                    // Each trigger list holds the TriggerWrappers of one project. A trigger is
                    // added only if its own tree path is selected in the checkbox model.
                    for(Object o : triggerObjectList)
                    {
                        if(o instanceof TriggerWrapper)
                        {
                            if(checkboxmodel.isPathSelected(model.getPathToRoot(o), true))
                            {
                                list.add(o);
                            }
                        }
                    }
                }
                else 
                {
                    list.add(triggerObj);
                }
            } while(triggerIterator.hasNext());
        }
        return list.iterator();
    }
    /**
     * Returns true only when the builder reports success. It returns false on a bad directory, an
     * empty selection, a declined overwrite, or a null worker result. The modal progress dialog
     * blocks this call on the event thread until the dialog closes.
     */
    public boolean execute()
    {
        final File dir = getSelectedDirectory();

        // make dir if not exists
        if (!dir.exists())
        {
            // A failed mkdirs is not reported here; the exists and isDirectory check below catches
            // it and shows error 2288.
            dir.mkdirs();
        }

        // check
        if (dir.exists() && dir.isDirectory())
        {
            final IndexWrapper index = createIndexWrapper();
            // Nothing of a supported type was checked, so no builder is started.
            if (index.getObjectCount() == 0)
            {
                MessageDialog.showError(2300);
                return false;
            }

            File file = new File(dir, "index.html");
            if (file.exists())
            {
                // Any answer other than 0 keeps the existing index.html and cancels the run.
                int result = MessageDialog.showConfirm(1001, "index.html", 0);

                if (!(result == 0))
                {
                    return false;
                }
            }

            // Options and builder are final because the anonymous worker captures them.
            final SpecOption option = createOption();
            final SpecBuilder builder = new SpecBuilder(dir, option);

            
            SwingWorker worker = new SwingWorker()
            {
                public Object construct()
                {
                    // Runs off the event thread; the Boolean becomes the worker's value.
                    return new Boolean(builder.execute(index));
                }
            };
            MyProgressDialog dlg = new MyProgressDialog(this, UI.LABEL_SPEC_OUTPUT);


            try
            {
                // The progress dialog listens to the builder before the worker starts, so it
                // misses no events.
                builder.addProgressListener(dlg);

                dlg.setWorker(worker);
                worker.start();
                // Blocks here until the progress dialog closes, while the worker runs in the
                // background.
                dlg.setVisible(true); // modal
                // A null result is treated as failure.
                return worker.get() != null ? ((Boolean) worker.get()).booleanValue() : false;
            }
            finally
            {
                // Always disposes the progress dialog, which also interrupts the worker, including
                // after an exception.
                dlg.dispose();
            }
        }
        else
        {
            MessageDialog.showError(2288, _txtDirectory.getText());
        }
        return false;
    }
    /**
     * Copies the checkbox states into a new SpecOption; the single search-reference box sets all
     * four reference flags to the same value.
     */
    private SpecOption createOption()
    {
        SpecOption option = new SpecOption();
        option.setSearchFlowRef(_chkSearchRef.isSelected());
        option.setSearchFunctionRef(_chkSearchRef.isSelected());
        option.setSearchExVarRef(_chkSearchRef.isSelected());
        option.setSearchDefsetRef(_chkSearchRef.isSelected());
        option.setStatistics(_chkStatistics.isSelected());
        option.setPrint(_chkPrint.isSelected());
        option.setHistory(_chkHistory.isSelected());
        return option;
    }
    /*-----------------------------------------------------------------
     * Progress Dialog
     *-----------------------------------------------------------------*/
    class MyProgressDialog extends ProgressDialog
    {
        /**
         * Set by execute before the worker starts, so dispose can stop the build.
         */
        private SwingWorker _worker = null;

        public MyProgressDialog(Dialog owner, String title)
        {
            super(owner, title);
        }
        public void setWorker(SwingWorker worker)
        {
            _worker = worker;
        }
        /**
         * Interrupting first means closing the progress dialog also cancels a build that is still
         * running.
         */
        public void dispose()
        {
            if (_worker != null)
            {
                _worker.interrupt();
            }
            super.dispose();
        }
    }
}
