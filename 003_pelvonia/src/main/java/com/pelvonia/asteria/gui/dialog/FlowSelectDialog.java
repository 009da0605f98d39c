/*
 * Shows a modal dialog with a tree of projects and their flows, plus optional extra top-level
 * choices, and reports which one the user accepted. The tree's data comes from a FlowSelectModel
 * built on the given provider, and its icons come from FlowSelectRenderer. Selection changes reach
 * valueChanged, which enables OK only for a selectable path. OK, a double-click on such a path, or
 * Cancel set _bOK and hide the dialog. After the modal call returns, the caller reads isOK and
 * then the getSelected methods, or isAdditionSelected when extra choices were added through
 * setAdditionalAlternative.
 */
package com.pelvonia.asteria.gui.dialog;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class FlowSelectDialog extends JDialog implements TreeSelectionListener, MouseListener
{
    private final static String LABEL_OK;
    private final static String LABEL_CANCEL;
    private final static String SELECT_FLOW;

    /**
     * Pixels kept free between the dialog and the right and bottom screen edges by
     * calcDialogPosition.
     */
    private final static int SCREEN_MARGIN = 50;

    static
    {
        ResourceBundle r = ResourceBundle.getBundle("com.pelvonia.asteria.gui.resource.Resource");
        LABEL_OK               = r.getString("Common.OK");
        LABEL_CANCEL           = r.getString("Common.CANCEL");
        SELECT_FLOW            = r.getString("FlowSelectDialog.SELECT_FLOW");
    }

    /**
     * Set true by OK or by a double-click on a selectable path, and false by Cancel; read through
     * isOK.
     */
    private boolean _bOK = false;

    private JButton    _btnOK;
    private JTree      _tree;

    public FlowSelectDialog(Frame owner, ProjectListProvider provider)
    {
        super(owner, SELECT_FLOW, true);

        init(provider);
    }

    public FlowSelectDialog(Dialog owner, ProjectListProvider provider)
    {
        super(owner, SELECT_FLOW, true);

        init(provider);
    }

    /**
     * Builds the button row and the tree; OK starts disabled until valueChanged sees a selectable
     * path.
     */
    private void init(ProjectListProvider provider)
    {
        JPanel panel = new JPanel(new FlowLayout());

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

        _tree = new JTree(new FlowSelectModel(provider));
        {
            Dimension size = _tree.getPreferredSize();

            // Narrow trees grow by half but to at least 200: 120 becomes 200 and 160 becomes 240.
            // Trees 200 or wider get 150 extra, so 300 becomes 450.
            double width = size.getWidth();
            if (width < 200)
            {
                width = (width * 1.5 > 200) ?
                            width * 1.5 : 200;
            }
            else
            {
                width += 150;
            }

            // Heights under 150 rise to 150. With a parent, heights over 500 are capped at 80
            // percent of the parent's height: 700 with a 600-high parent becomes 480, but stays
            // 700 with a 1000-high parent. Without a parent they become 500.
            double height = size.getHeight();
            if (height < 150)
            {
                height = 150;
            }
            else if (height > 500)
            {
                Container parent = getParent();
                if (parent != null)
                {
                    double parentHeight = parent.getHeight();
                    if (parentHeight < 150)
                    {
                        // A parent shorter than 150 is replaced by the application's main frame
                        // height before the 80 percent cap is taken.
                        parentHeight = Application.getInstance().getMainFrame().getHeight();
                    }
                    parentHeight *= 0.8;
                    if (height > parentHeight)
                    {
                        height = parentHeight;
                    }
                }
                else
                {
                    height = 500;
                }
            }

            size.setSize(width, height);

            JScrollPane scrollPane = new JScrollPane(_tree);
            scrollPane.setPreferredSize(size);

            // The root is the model itself and is hidden, so extra choices and projects appear as
            // the top rows.
            _tree.setRootVisible(false);
            _tree.addTreeSelectionListener(this);
            // Of the mouse methods only mouseClicked does work, accepting on a double-click.
            _tree.addMouseListener(this);
            _tree.setCellRenderer(new FlowSelectRenderer());

            getContentPane().add(scrollPane, BorderLayout.CENTER);
        }

        _btnOK = btnOK;
    }

    /**
     * Moves p, which is changed in place, so the dialog keeps SCREEN_MARGIN pixels from the right
     * and bottom edges. On a 1280-wide screen a 400-wide dialog at x 900 moves to 830. Left and
     * top edges are not checked, and the dialog should already have its size because getWidth and
     * getHeight are read here.
     */
    public void calcDialogPosition(Point p)
    {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        if (p.x + getWidth() + SCREEN_MARGIN > screen.width)
        {
            p.x = screen.width - getWidth() - SCREEN_MARGIN;
        }
        if (p.y + getHeight() + SCREEN_MARGIN > screen.height)
        {
            p.y = screen.height - getHeight() - SCREEN_MARGIN;
        }

        setLocation(p);
    }

    /**
     * Replaces the extra top-level choices shown before the projects, and null removes them; the
     * model then fires a structure change so the tree reloads.
     */
    public void setAdditionalAlternative(Object[] addition)
    {
        FlowSelectModel model = (FlowSelectModel) _tree.getModel();
        model.setAdditionalAlternative(addition);
    }

    public Object[] getAdditionalAlternative()
    {
        FlowSelectModel model = (FlowSelectModel) _tree.getModel();
        return model.getAdditionalAlternative();
    }

    public boolean isOK()
    {
        return _bOK;
    }

    // TreeSelectionListener
    public void valueChanged(TreeSelectionEvent e)
    {
        // Uses the event's path rather than reading the tree selection again.
        _btnOK.setEnabled(isSelectablePath(e.getPath()));
    }

    // MouseListener
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited (MouseEvent e) {}
    public void mousePressed (MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    public void mouseClicked(MouseEvent e)
    {
        // Acts on the tree's current selection rather than on the row under the pointer, and
        // accepts only a selectable path.
        if (e.getClickCount() > 1)
        {
            TreePath path = _tree.getSelectionPath();

            if (isSelectablePath(path))
            {
                _bOK = true;
                hide();
            }
        }
    }

    /**
     * A flow path runs root, project, flow. It must have more than two elements, ending in a
     * flow-name String whose parent is a ProjectWrapper.
     */
    private boolean isFlowPath(TreePath path)
    {
        if (path == null)
        {
            return false;
        }

        Object[] objs = path.getPath();

        return (objs.length > 2                             &&
                objs[objs.length - 1]     instanceof String &&
                objs[objs.length - 2] instanceof FlowSelectModel.ProjectWrapper);
    }

    /**
     * Accepts flows and any extra choice, where the model matches extras by identity. Project rows
     * and null are rejected.
     */
    private boolean isSelectablePath(TreePath path)
    {
        if (path == null)
        {
            return false;
        }

        if (isFlowPath(path))
        {
            return true;
        }
        else
        {
            FlowSelectModel model = (FlowSelectModel) _tree.getModel();
            return model.isAdditionalAlternative(path.getLastPathComponent());
        }
    }

    public boolean isFlowSelected()
    {
        return isFlowPath(_tree.getSelectionPath());
    }

    /**
     * True when the selected node is one of the extra choices; false with no selection.
     */
    public boolean isAdditionSelected()
    {
        TreePath path = _tree.getSelectionPath();
        if (path == null)
        {
            return false;
        }

        FlowSelectModel model = (FlowSelectModel) _tree.getModel();
        return model.isAdditionalAlternative(path.getLastPathComponent());
    }

    /**
     * Returns the selected node itself, whether a flow name, a ProjectWrapper or an extra choice,
     * or null with no selection.
     */
    public Object getSelectedObject()
    {
        TreePath path = _tree.getSelectionPath();

        return (path != null) ?
            path.getLastPathComponent() : null;
    }

    /**
     * Null unless a flow is selected; the flow name is the last path element.
     */
    public String getSelectedFlowName()
    {
        TreePath path = _tree.getSelectionPath();
        if (!isFlowPath(path))
        {
            return null;
        }

        Object[] objs = path.getPath();
        return (String) objs[objs.length - 1];
    }

    /**
     * Reads the project name from the ProjectWrapper just above the selected flow, or returns null
     * when no flow is selected.
     */
    public String getSelectedProjectName()
    {
        TreePath path = _tree.getSelectionPath();
        if (!isFlowPath(path))
        {
            return null;
        }

        Object[] objs = path.getPath();

        return ((FlowSelectModel.ProjectWrapper) objs[objs.length - 2]).project;
    }
}
