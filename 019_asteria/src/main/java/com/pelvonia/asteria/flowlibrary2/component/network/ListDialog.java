/*
 * Shows a modal picker that lists option strings in a one-column table and lets the user narrow
 * them with a filter box. A caller builds it, calls setVisible(true), which blocks until Select or
 * Cancel hides it, then reads isSelect and getSelection. The filter swaps the table model's list
 * between the full option list and a filtered copy, so row indexes always refer to whichever list
 * is shown at the time.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.resource.MessageUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * An option list dialog.
 */
class ListDialog extends JDialog {
    private static final long serialVersionUID = -7804072827965799143L;

    /** Work dialog table object. */
    private JTable _tblList;
    /** Work option name list. */
    private List<String> _nameList;
    /** Work option name table model object. */
    private ListTableModel _tableModel;
    /** Work option name filter text box object. */
    private JTextField _nameFilter;
    /** Work runtime filter flag. */
    private boolean _bFiltering = false;
    /** Work selection result flag. */
    private boolean _bSelect = false;

    /**
     * Constructor.
     * @param title Dialog title.
     * @param label Label.
     * @param list Property options list.
     */
    ListDialog(String title, String label, List<String> list) {
        // The dialog is modal and owned by the application's main frame, so setVisible(true) does
        // not return until the dialog is hidden.
        super(Application.getInstance().getMainFrame(), MessageUtil.format(title, label, null, null), true);
        // The same list object is shared with the table model and is also the source that every
        // later filter pass scans.
        _nameList = list;
        _tableModel = new ListTableModel(_nameList, label);

        _tblList = new JTable(_tableModel);
        // Single selection keeps getSelection's one-row read unambiguous.
        _tblList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _tblList.setShowGrid(false);
        _tblList.setBackground(Color.white);
        _tblList.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // rowAtPoint returns -1 below the last row, so the bounds check skips clicks on
                // empty viewport space.
                int r = _tblList.rowAtPoint(e.getPoint());
                if (r >= 0 && r < _tblList.getRowCount()) {
                    _tblList.setRowSelectionInterval(r, r);
                }
            }
        });

        JScrollPane scList = new JScrollPane(_tblList);
        scList.getViewport().setBackground(Color.white);

        JPanel pnlHead = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pnlHead.add(new JLabel(UI.LABEL_FILTER + ": "));

        // The filter runs only when the text field fires an action, that is on Enter, not on each
        // keystroke.
        _nameFilter = new JTextField(20);
        pnlHead.add(_nameFilter);

        ActionListener actFilter = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doFilter();
            }
        };
        _nameFilter.addActionListener(actFilter);

        JPanel pnlMain = new JPanel(new BorderLayout());
        pnlMain.add(scList);
        pnlMain.add(pnlHead, BorderLayout.NORTH);

        JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnSelect = new JButton(UI.LABEL_SELECT);
        ActionListener actSelectButton = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Set before hiding so the caller, resumed after setVisible(true) returns, sees
                // true.
                _bSelect = true;
                setVisible(false);
            }
        };
        btnSelect.addActionListener(actSelectButton);

        JButton btnCancel = new JButton(UI.CANCEL);
        ActionListener actCancel = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel clears the flag, so the caller ignores whatever row is selected.
                _bSelect = false;
                setVisible(false);
            }
        };
        btnCancel.addActionListener(actCancel);

        pnlFoot.add(btnSelect);
        pnlFoot.add(btnCancel);

        // The table and filter fill the centre, and the buttons sit in the south band of the
        // content pane.
        getContentPane().add(pnlMain);
        getContentPane().add(pnlFoot, BorderLayout.SOUTH);
        // select top
        _tblList.setRowSelectionInterval(0, 0);
        // set size
        setSize(new Dimension(350, 400));
        // center the dialog
        setLocationRelativeTo(getParent());
    }

    /**
     * Getter method for selection result flag
     * @return Returns user's selection result.
     */
    protected boolean isSelect() {
        // Valid only after the modal setVisible(true) call has returned.
        return _bSelect;
    }

    /**
     * Getter method for selection text.
     * @return Returns selected text from the list.
     */
    protected String getSelection() {
        // The view row maps directly to the model row because no sorter is installed; with no row
        // selected the method returns null.
        int selRow = _tblList.getSelectedRow();
        if (selRow > -1) {
            return _tableModel.getSelectedName(selRow);
        }
        return null;
    }

    /**
     * Filtering mechanism of option list.
     */
    private void doFilter() {
        // prevent re-entry
        if (_bFiltering) {
            // A second trigger during an active filter pass is ignored rather than nested.
            return;
        }
        _bFiltering = true;
        try {
            // A new list is built for each pass, so the original option list is never modified.
            List<String> filteredList = new ArrayList<>();
            String filterText = _nameFilter.getText();
            if (!StringUtil.isEmpty(filterText)) {
                // The match is a case-insensitive substring match: the text is lower-cased and
                // quoted, so regex characters are matched literally. For example, "Pet" matches
                // "/pets/{id}" but not "/users".
                String pattern = ".*" + Pattern.quote(filterText.toLowerCase()) + ".*";
                for (String name : _nameList) {
                    // Null entries are skipped so toLowerCase cannot be called on null.
                    if (name != null && name.toLowerCase().matches(pattern)) {
                        filteredList.add(name);
                    }
                }
                // setList fires a data-changed event, so the table redraws with only the matching
                // names.
                _tableModel.setList(filteredList);
            } else {
                // Empty filter text restores the full list.
                _tableModel.setList(_nameList);
            }
        } finally {
            // The finally block resets the guard even when matching throws, so later filters still
            // run.
            _bFiltering = false;
        }
    }
}
