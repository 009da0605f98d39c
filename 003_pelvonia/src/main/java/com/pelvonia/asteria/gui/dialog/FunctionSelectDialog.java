/*
 * Shows a modal dialog for picking one function from a tree of function libraries supplied by a
 * FunctionLibListProvider through FunctionSelectModel. valueChanged enables OK only when a
 * function-name String is selected. OK or Cancel record the choice in _bOK and hide the dialog.
 * After the modal call returns, the caller checks isOK and reads getSelected, which pairs the
 * chosen function name with the library SourceInfo holding it.
 */
package com.pelvonia.asteria.gui.dialog;

import com.pelvonia.asteria.flowengine2.provider.FunctionLibListProvider;
import com.pelvonia.asteria.flowengine2.provider.SourceInfo;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class FunctionSelectDialog extends JDialog implements TreeSelectionListener
{
    private final static String LABEL_OK;
    private final static String LABEL_CANCEL;
    private final static String SELECT_FUNCTION;

    static
    {
        ResourceBundle r = ResourceBundle.getBundle("com.pelvonia.asteria.gui.resource.Resource");
        LABEL_OK               = r.getString("Common.OK");
        LABEL_CANCEL           = r.getString("Common.CANCEL");
        SELECT_FUNCTION        = r.getString("FunctionSelectDialog.SELECT_FUNCTION");
    }

    private boolean _bOK = false;

    private JButton _btnOK;
    private JTree   _tree;

    public FunctionSelectDialog(Frame owner, FunctionLibListProvider provider)
    {
        super(owner, SELECT_FUNCTION, true);

        init(provider);
    }

    public FunctionSelectDialog(Dialog owner, FunctionLibListProvider provider)
    {
        super(owner, SELECT_FUNCTION, true);

        init(provider);
    }

    private void init(FunctionLibListProvider provider)
    {
        JPanel panel = new JPanel(new FlowLayout());

        // OK stays disabled until a function row is selected.
        JButton btnOK = new JButton(LABEL_OK);
        btnOK.setEnabled(false);
        btnOK.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                _bOK = true;
                hide();
            }
        });

        JButton btnCancel = new JButton(LABEL_CANCEL);
        btnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                _bOK = false;
                hide();
            }
        });

        panel.add(btnOK);
        panel.add(btnCancel);

        getContentPane().add(panel, BorderLayout.SOUTH);

        _tree = new JTree(new FunctionSelectModel(provider));
        // The root is the model itself and is hidden, so the top-level libraries appear as the
        // first rows.
        _tree.setRootVisible(false);
        _tree.addTreeSelectionListener(this);
        _tree.setCellRenderer(new SourceSelectRenderer());

        getContentPane().add(new JScrollPane(_tree), BorderLayout.CENTER);

        _btnOK = btnOK;
    }

    public boolean isOK()
    {
        return _bOK;
    }

    // TreeSelectionListener
    public void valueChanged(TreeSelectionEvent e)
    {
        _btnOK.setEnabled(isSelectablePath(e.getPath()));
    }

    /**
     * In this tree only function names are Strings, while library and folder nodes are SourceInfo;
     * the path is used without a null check.
     */
    private boolean isSelectablePath(TreePath path)
    {
        Object o = path.getLastPathComponent();

        return o instanceof String;
    }

    /**
     * Pairs a selected function name with the SourceInfo of the library it came from.
     */
    public static class Result
    {
        private SourceInfo _source;
        private String     _name;

        public Result(SourceInfo source, String name)
        {
            _source = source;
            _name   = name;
        }

        public SourceInfo getSource()
        {
            return _source;
        }

        public String getName()
        {
            return _name;
        }
    }

    /**
     * Needs at least root, library and function, with the function's parent being a SourceInfo;
     * otherwise, or with no selection, returns null.
     */
    public Result getSelected()
    {
        TreePath path = _tree.getSelectionPath();
        if (path == null || path.getPathCount() < 3)
        {
            return null;
        }

        Object[ ] objs = path.getPath();
        if (!(objs[objs.length - 1] instanceof String) ||
            !(objs[objs.length - 2] instanceof SourceInfo))
        {
            return null;
        }

        return new Result((SourceInfo) objs[objs.length - 2],
                          (String)     objs[objs.length - 1]);
    }
}
