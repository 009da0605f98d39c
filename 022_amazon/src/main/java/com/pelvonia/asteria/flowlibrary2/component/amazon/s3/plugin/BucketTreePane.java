/*
 * Builds the body of the bucket editor. On the left, a tree lists the roots of an
 * S3FileSystemView. On the right are read-only bucket and key fields, create and delete buttons,
 * and a ContentsPane. FolderSelectionListener drives the right side through setBucket,
 * setObjectKey, setContents and clearContents. OK stores the bucket and key as undoable
 * component-property edits, and Close hides the parent dialog. Creating or deleting through the
 * context's Sender rebuilds the tree with reflashBucketList, empties both fields and disables the
 * three buttons that need a selection.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin;

import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.S3Constants;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SpringLayout;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;

public class BucketTreePane extends JComponent implements ActionListener, S3Constants {

    /**
     * Shared with the selection listener and the contents pane; it supplies messages, dialogs, the
     * parent dialog and the Sender.
     */
    private Context _context = null;

    /**
     * The same view instance goes to the tree, the renderer and the selection listener, so
     * top-level nodes, icons and lazily loaded children all come from one source.
     */
    private S3FileSystemView _fileSystemView;

    private JTree _tree;
    /**
     * Hidden root (setRootVisible(false)) whose children are the view's roots; reflashBucketList
     * replaces these children.
     */
    private DefaultMutableTreeNode _root;
    private DefaultTreeModel _treeModel;

    private JTextField _bucketField = null;
    private JTextField _keyField = null;

    private ContentsPane _contentsPane = null;

    /**
     * OK and both delete buttons start disabled, are enabled by setBucket/setObjectKey and are
     * disabled again after each create or delete.
     */
    private JButton _okButton;
    private JButton _deleteBucketButton;
    private JButton _deleteObjectButton;

    public BucketTreePane(Context context) {
        _context = context;

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        add(createMainPane(), BorderLayout.CENTER);
        setPreferredSize(new Dimension(700, 550));
        add(createBottomPane(), BorderLayout.SOUTH);
    }

    private Component createMainPane() {
        JSplitPane pane = new JSplitPane();

        // Must exist before the root loop below and before the listener and renderer that receive
        // it.
        _fileSystemView = new S3FileSystemView(_context);

        _root = new DefaultMutableTreeNode();
        _treeModel = new DefaultTreeModel(_root);

        // Only top-level nodes are built here; FolderSelectionListener inserts deeper children
        // when a folder node is first selected.
        for (File fileSystemRoot : _fileSystemView.getRoots()) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(fileSystemRoot);
            _root.add(node);
        }

        _tree = new JTree(_treeModel);

        _tree.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        _tree.setRootVisible(false);

        // double-clicking an empty non-file node reports that it has no contents
        _tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    TreePath path = _tree.getPathForLocation(e.getX(), e.getY());
                    if (path != null) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
                        // The cast requires every node's user object to be an S3File.
                        S3File s3file = (S3File)node.getUserObject();
                        // The first click's selection has already let the listener try to load
                        // children, so a non-file node that still has none gets the message.
                        if (node.getChildCount() == 0 && !s3file.isFile()) {
                            _context.showErrorMessage(_context.getString(307));
                        }
                    }
                }
            }
        });

        _tree.addTreeSelectionListener(new FolderSelectionListener(_context, this, _fileSystemView));
        _tree.setCellRenderer(new FileTreeCellRenderer(_tree.getCellRenderer(), _fileSystemView));
        // Row 0 is the first root node, because the real root is hidden.
        _tree.expandRow(0);

        pane.setLeftComponent(new JScrollPane(_tree));
        pane.setRightComponent(createEditorPane());
        pane.setDividerLocation(350);
        // A weight of 1.0 gives all extra width to the tree side when the dialog is resized.
        pane.setResizeWeight(1.0);
        return pane;
    }

    private Component createEditorPane() {
        JPanel editPanel = new JPanel();
        editPanel.setLayout(new BorderLayout());

        SpringLayout layout = new SpringLayout();
        JPanel pnlValues = new JPanel(layout);
        pnlValues.add(new JLabel(_context.getString(141)));
        _bucketField = new JTextField();
        _bucketField.setEditable(false);
        pnlValues.add(_bucketField);
        pnlValues.add(new JLabel(_context.getString(142)));
        _keyField = new JTextField();
        _keyField.setEditable(false);
        pnlValues.add(_keyField);
        // Two rows of label/field pairs: the bucket label and field, then the key label and field.
        SpringLayoutUtil.makeCompactGrid(layout, pnlValues, 2, 2, //rows, cols
            15, 5, //initialX, initialY
            15, 5);//xPad, yPad

        // +-- button panel --+
        JPanel pnlBtn = new JPanel();
        pnlBtn.setLayout(new FlowLayout());
        JButton btnCreateBucket = new JButton(_context.getString(115));
        btnCreateBucket.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doCreateBucket();
            }
        });
        _deleteBucketButton = new JButton(_context.getString(116));
        _deleteBucketButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doDeleteBucket();
            }
        });
        _deleteObjectButton = new JButton(_context.getString(117));
        _deleteObjectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doDeleteObject();
            }
        });
        pnlBtn.add(btnCreateBucket);
        pnlBtn.add(_deleteBucketButton);
        pnlBtn.add(Box.createHorizontalGlue());
        pnlBtn.add(_deleteObjectButton);
        _deleteBucketButton.setEnabled(false);
        _deleteObjectButton.setEnabled(false);

        editPanel.add(pnlValues, BorderLayout.NORTH);
        // No constraint means BorderLayout.CENTER, below the fields.
        editPanel.add(pnlBtn);

        _contentsPane = new ContentsPane(_context);

        JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        pane.setLeftComponent(editPanel);
        pane.setRightComponent(_contentsPane);
        pane.setOneTouchExpandable(true);
        // The contents pane sits below the fields and buttons and can be collapsed with the
        // one-touch arrows.
        pane.setDividerLocation(250);

        return pane;
    }

    private JComponent createBottomPane() {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.CENTER));

        JButton ok = new JButton(_context.getString(111));
        // The action command is parsed as an int in actionPerformed and compared with 111 and 112.
        // The id must therefore parse to those numbers, or the button is ignored.
        ok.setActionCommand(_context.getId(111));
        ok.addActionListener(this);
        ok.setEnabled(false);
        _okButton = ok;

        JButton close = new JButton(_context.getString(112));
        close.setActionCommand(_context.getId(112));
        close.addActionListener(this);

        panel.add(ok);
        panel.add(close);

        return panel;
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        // A command that is not a number is printed and ignored; -1 is only a placeholder until
        // the parse succeeds.
        int cmd = -1;
        try {
            cmd = Integer.parseInt(event.getActionCommand());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }

        if (cmd == 111) {
            doSetupComponent(event);
        } else if (cmd == 112) {
            doClose();
        }
    }

    protected void doClose() {
        _context.getParentDialog().setVisible(false);
    }

    /**
     * Writes the selected bucket and object key into the component properties.
     * 
     * @param event
     */
    protected void doSetupComponent(ActionEvent event) {
        // These are the values the last tree selection put into the read-only fields.
        String bucket = _bucketField.getText();
        String objectKey = _keyField.getText();

        if (StringUtil.isEmpty(bucket)) {
            _context.showErrorMessage(_context.getString(304));
        }

        String cname = _context.getComponentName();
        // Properties are written only when a component name exists and the context is editable;
        // otherwise nothing happens and the dialog stays open.
        if (cname != null && _context.isEditable()) {
            try {
                _context.changeCursor(true);
                // Each setValue result is registered as its own undoable edit, first the bucket
                // and then the object name.
                _context.addUndoableEdit((_context.getComponentProperty("BucketName")).setValue(bucket));
                _context.addUndoableEdit((_context.getComponentProperty("ObjectName")).setValue(objectKey));
            } catch (PropertyException e) {
                _context.showErrorMessage(e);
            } finally {
                // The busy cursor is reset in finally, so a PropertyException does not leave it
                // set.
                _context.changeCursor(false);
            }
            // The dialog is hidden after the attempt even if an error message was shown.
            _context.getParentDialog().setVisible(false);
            _context.getParentDialog().setVisible(false);
        }
    }

    /**
     * Called by the selection listener on every selection; it enables OK and bucket deletion.
     */
    public void setBucket(String v) {
        _bucketField.setText(v);
        _okButton.setEnabled(true);
        _deleteBucketButton.setEnabled(true);
    }

    public void setObjectKey(String v) {
        _keyField.setText(v);
        _deleteObjectButton.setEnabled(true);
    }

    public void doDeleteBucket() {
        String bucket = _bucketField.getText();
        if (StringUtil.isEmpty(bucket)) {
            _context.showErrorMessage(_context.getString(304));
        }

        // A return value of 0 from showConfirm is treated as consent, and the bucket name is
        // inserted into the confirmation text.
        if (0 == _context.showConfirm(String.format(_context.getString(302), bucket))) {
            try {
                Sender sender = _context.getSender();
                sender.deleteBucket(bucket);

                // The rebuilt tree drops every loaded child and the selection, so the fields and
                // dependent buttons are reset to match.
                reflashBucketList();
                _bucketField.setText(null);
                _keyField.setText(null);
                _okButton.setEnabled(false);
                _deleteBucketButton.setEnabled(false);
                _deleteObjectButton.setEnabled(false);

            } catch (IOException e) {
                _context.showErrorMessage(e);
            }

        }
    }

    public void doDeleteObject() {

        String bucket = _bucketField.getText();
        if (StringUtil.isEmpty(bucket)) {
            _context.showErrorMessage(_context.getString(304));
        }

        String object = _keyField.getText();
        if (StringUtil.isEmpty(object)) {
            _context.showErrorMessage(_context.getString(305));
        }

        // The message format receives the bucket first and the object key second.
        if (0 == _context.showConfirm(String.format(_context.getString(306), bucket, object))) {
            try {
                Sender sender = _context.getSender();
                sender.deleteObject(bucket, object);

                reflashBucketList();
                _bucketField.setText(null);
                _keyField.setText(null);
                _okButton.setEnabled(false);
                _deleteBucketButton.setEnabled(false);
                _deleteObjectButton.setEnabled(false);
            } catch (IOException e) {
                _context.showErrorMessage(e);
            }
        }
    }

    /**
     * Asks for a bucket name and creates the bucket.
     */
    public void doCreateBucket() {
        // A null result means no non-empty name was entered, so nothing is created.
        String[] values = getBucketInfo();
        if (values == null) {
            return;
        }
        createBucket(values);
    }

    /**
     * Shows the input dialog for a new bucket.
     * 
     * @return the entered bucket name, or null if none was entered
     */
    private String[] getBucketInfo() {

        // The dialog's result map is keyed by the same label text that is shown for the bucket
        // field, so this string is the lookup key.
        String keyName = _context.getString(141);

        InputBucketDialog dlg = null;
        Map<String, String> map = Collections.emptyMap();
        try {
            String title = String.format(_context.getString(301), _context.getString(201));
            dlg = new InputBucketDialog(_context.getParentDialog(), title, true, _context, new Dimension(250, 150));
            dlg.setResizable(false);
            dlg.setVisible(true);
            // Values are read after setVisible returns, then the dialog is disposed in finally.
            map = dlg.getInputValues();
        } finally {
            dlg.dispose();
        }

        String nametxt = map.get(keyName);
        // A missing or empty name yields null.
        if (!StringUtil.isEmpty(nametxt)) {
            return (new String[] { nametxt });
        }
        return null;
    }

    /**
     * Creates the bucket and refreshes the tree.
     * 
     * @param values the bucket name
     */
    private void createBucket(String[] values) {
        try {
            _context.changeCursor(true);

            Bucket t = _context.getSender().createBucket(values[0]);
            // A null Bucket from the Sender leaves the tree and fields unchanged.
            if (t != null) {
                reflashBucketList();
                _bucketField.setText(null);
                _keyField.setText(null);
                _okButton.setEnabled(false);
                _deleteBucketButton.setEnabled(false);
                _deleteObjectButton.setEnabled(false);
            }
        } catch (IOException e) {
            _context.showErrorMessage(e);
        } finally {
            // Restores the cursor whether creation succeeded or threw.
            _context.changeCursor(false);
        }
    }

    /**
     * Rebuilds only the top level from the view's current roots. reload() makes the JTree redraw
     * from scratch, which collapses and discards previously loaded folders.
     */
    public void reflashBucketList() {
        _root.removeAllChildren();
        for (File fileSystemRoot : _fileSystemView.getRoots()) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(fileSystemRoot);
            _root.add(node);
        }
        _treeModel.reload();
    }

    /**
     * Delegates to the contents pane so the listener need not hold it directly.
     */
    public void clearContents() {
        _contentsPane.clearPane();
    }

    public void setContents(Document document) {
        _contentsPane.setContents(document);
    }
}
