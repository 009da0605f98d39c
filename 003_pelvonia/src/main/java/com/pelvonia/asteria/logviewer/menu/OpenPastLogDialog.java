/*
 * Shows a modal dialog listing past log file names so the user can pick one. The caller builds it
 * with the names, calls setVisible(true), which blocks until the dialog hides itself, then reads
 * isOK and getSelectedFileName, and finally disposes it. A double-click on an entry or the Select
 * button accepts, but only while an entry is selected. The Cancel button, the Escape key and the
 * window's close box leave isOK false.
 */
package com.pelvonia.asteria.logviewer.menu;

import com.pelvonia.asteria.logviewer.resource.Resource;
import com.pelvonia.asteria.logviewer.tree.LogNode;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

class OpenPastLogDialog extends JDialog
{
    /**
     * Becomes true only in doSelect; every other way of closing the dialog leaves or sets it
     * false.
     */
    private boolean _bOK = false;
    private JList   _list;

    public OpenPastLogDialog(JFrame parent, List list)
    {
        super(parent, Resource.getString("Menu.OpenPastLog"), true);
        // Hiding instead of disposing keeps the selection readable after the dialog closes; the
        // caller disposes it.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        
        DefaultListModel model = new DefaultListModel();
        for (int i = 0; i < list.size(); i++)
            model.addElement(list.get(i));
        
        _list = new JList(model);
        _list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2)
                    doSelect();
            }
        });
        // The first entry is preselected so Select works at once; an empty list leaves nothing
        // selected.
        if (model.getSize() > 0)
            _list.setSelectedIndex(0);
        _list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus)
            {
                Component ret = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Text comes from the default renderer; every row is given the LogNode icon.
                setIcon(LogNode.ICON);
                return ret;
            }
        });
        
        getContentPane().add(new JScrollPane(_list));
        
        JPanel panel = new JPanel();
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS));

        JPanel temp = new JPanel();
        JButton btnSelect = new JButton(Resource.getString("Button.Select"));
        // The enabled state is set once from the initial selection, so with an empty list the
        // button stays disabled.
        btnSelect.setEnabled(getSelectedFileName() != null);
        btnSelect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doSelect();
            }
        });
        temp.add(btnSelect);
        // FIX keeps each button panel at its natural size. The VARY panel between them takes the
        // spare height, which pushes Cancel to the bottom.
        panel.add(temp, JideBoxLayout.FIX);

        panel.add(new JPanel(), JideBoxLayout.VARY);
        
        temp = new JPanel();
        JButton btnCancel = new JButton(Resource.getString("Button.Cancel"));
        // Shared by the Cancel button and the Escape key binding below.
        Action cancelAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                _bOK = false;
                hide();
            }
        };
        btnCancel.addActionListener(cancelAction);
        temp.add(btnCancel);
        panel.add(temp, JideBoxLayout.FIX);
        getContentPane().add(panel, BorderLayout.EAST);
        
        // Binding Escape on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes it work
        // whichever child has focus.
        InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CancelDialog");
        ActionMap amap = getRootPane().getActionMap();
        amap.put("CancelDialog", cancelAction);
        
        pack();
        
        // pack runs first so the dialog's size is known when it is centred over the parent.
        setLocationRelativeTo(parent);
    }
    
    private void doSelect()
    {
        if (getSelectedFileName() == null)
            return;
        _bOK = true;
        hide();
    }

    public boolean isOK()
    {
        return _bOK;
    }
    
    public String getSelectedFileName()
    {
        // Returns null when nothing is selected. The cast holds because the model holds the
        // Strings that LogNodeMenu passes in.
        return (String)_list.getSelectedValue();
    }
}
