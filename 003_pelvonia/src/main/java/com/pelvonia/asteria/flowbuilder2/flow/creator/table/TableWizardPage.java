/*
 * Shows a wizard page where the user picks a connection of one type and opens a dialog to choose a
 * table from it. initContentPane fills the connection list and builds a head row plus a result
 * panel that stays hidden until a choice is made. doTableSelect runs the dialog with a
 * TableProviderByConnection. On OK with a selection, it writes the table and connection name into
 * the shared TablePageInfo and shows the table's name and fields. Next is enabled only while a
 * table is held and the page is not the last.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator.table;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.creator.WizardPage;
import com.pelvonia.asteria.flowbuilder2.flow.creator.table.model.TableInfo;
import com.pelvonia.asteria.flowbuilder2.flow.creator.table.model.TableProviderByConnection;
import com.pelvonia.asteria.flowbuilder2.flow.creator.table.ui.TableInfoPane;
import com.pelvonia.asteria.flowbuilder2.flow.creator.table.ui.TableSelectDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

public class TableWizardPage extends WizardPage
{
    private ConnectionProvider _connectionProvider;
    private JComboBox<String> _cmbConnection;
    private TableInfoPane _tableInfoPane;
    /**
     * Owned by the page item and also returned as its value, so writes here are the page's result.
     */
    private TablePageInfo _tablePageInfo;
    private String _tableSelectLabel;
    private String _connectionType;
    private String _tableLabel;
    private String _subTableLabel;
    private String[] _fieldLabels;
    private Map<String, String> _parameters;

    private JLabel _selectedTableLabel;
    /**
     * Created only when a sub-table label was given; it stays null otherwise.
     */
    private JLabel _selectedSubTableLabel;
    private JPanel _resultPanel;

    public TableWizardPage(String title, String desc, boolean bFirst, boolean bLast,
        ConnectionProvider connectionProvider, TablePageInfo tablePageInfo,
        String connectionType,
        String tableSelectLabel,
        String tableLabel, String subTableLabel, String[] fieldLabels,
        Map<String, String> parameters)
    {
        super(title, desc, bFirst, bLast);

        _connectionProvider = connectionProvider;
        _tablePageInfo = tablePageInfo;
        _connectionType = connectionType;
        _tableSelectLabel = tableSelectLabel;
        _tableLabel = tableLabel;
        _subTableLabel = subTableLabel;
        _fieldLabels = fieldLabels;
        _parameters = parameters;
    }

    @Override
    protected void initContentPane()
    {
        super.initContentPane();

        _cmbConnection = new JComboBox<String>();
        _cmbConnection.setEditable(false);

        // With no provider or a failed lookup the list stays empty, so the select button does
        // nothing.
        if (_connectionProvider != null)
        {
            try
            {
                String[] names = _connectionProvider.getConnectionNames(_connectionType);
                if (names != null)
                {
                    for (String name : names)
                    {
                        _cmbConnection.addItem(name);
                    }
                }
            }
            catch (IOException e)
            {
                // The error is shown, and page building goes on with whatever names were added.
                MessageDialog.showError(e);
            }
        }

        JButton btnTable = new JButton(_tableSelectLabel);
        btnTable.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doTableSelect();
            }
        });

        SpringLayout layout = new SpringLayout();
        JPanel pnlHead = new JPanel(layout);
        pnlHead.setBackground(getBackground());

        pnlHead.add(new JLabel(UI.LABEL_CONNECTION));
        pnlHead.add(_cmbConnection);
        // An empty label fills the first cell of the second row so the button lines up under the
        // combo box in the two-column grid.
        pnlHead.add(new JLabel(""));
        pnlHead.add(btnTable);
        SpringLayoutUtil.makeCompactGrid(layout, pnlHead,
            2, 2, // rows, cols
            15, 5, // initX, initY
            15, 5); // xPad, yPad

        addComponent(pnlHead);

        JPanel infoPanel = new JPanel(layout);
        infoPanel.setBackground(getBackground());

        infoPanel.add(new JLabel(_tableLabel));
        _selectedTableLabel = new JLabel();
        infoPanel.add(_selectedTableLabel);

        if (_subTableLabel != null)
        {
            infoPanel.add(new JLabel(_subTableLabel));
            _selectedSubTableLabel = new JLabel();
            infoPanel.add(_selectedSubTableLabel);
        }

        // One row holds the table name, and a second row is added only when a sub-table label is
        // set, matching the labels added above.
        SpringLayoutUtil.makeCompactGrid(layout, infoPanel,
            _subTableLabel != null ? 2 : 1, 2, // rows, cols
            15, 5, // initX, initY
            15, 5); // xPad, yPad

        _resultPanel = new JPanel(new BorderLayout());
        // Hidden until a table is chosen, so an empty result is never shown.
        _resultPanel.setVisible(false);
        _resultPanel.add(infoPanel, BorderLayout.NORTH);

        _tableInfoPane = new TableInfoPane(_tableLabel, _fieldLabels);
        _tableInfoPane.setBackground(getBackground());
        _resultPanel.add(_tableInfoPane, BorderLayout.CENTER);

        addComponent(_resultPanel);
    }

    @Override
    public void setupWizardButtons()
    {
        // Next stays disabled while no table is held, so returning to a page with a prior choice
        // keeps it enabled; on the last page it is always disabled.
        super.setupWizardButtons();

        // 7001 enables, 7002 disables the Next button
        if (_tablePageInfo.getTableInfo() == null || isLast())
            fireButtonEvent(7002, "NEXT");
        else
            fireButtonEvent(7001, "NEXT");
    }

    /**
     * Does nothing without a provider, a selected connection or a matching entry. The dialog is
     * given the current choice so it can reopen on it, and cancelling leaves the page as it was.
     */
    private void doTableSelect()
    {
        String dsname = (String) _cmbConnection.getSelectedItem();
        if (_connectionProvider != null && dsname != null)
        {
            try
            {
                ConnectionEntry connectionEntry = _connectionProvider.getConnectionEntry(_connectionType, dsname);
                if (connectionEntry == null)
                    return;

                // The window holding the page is used as the dialog's owner.
                JDialog parent = (JDialog)SwingUtilities.getWindowAncestor(this);
                TableSelectDialog dlg = new TableSelectDialog(parent,
                    getTitle(),
                    new TableProviderByConnection(_connectionProvider, connectionEntry, _parameters),
                    _tableLabel,
                    _subTableLabel,
                    _fieldLabels);
                // The inner try makes sure the dialog is disposed on every path, including when an
                // exception is thrown while it runs.
                try
                {
                    TableInfo tableInfo = _tablePageInfo.getTableInfo();
                    if (tableInfo != null)
                    {
                        dlg.setup(tableInfo);
                    }

                    dlg.setVisible(true);

                    if (dlg.isOK())
                    {
                        tableInfo = dlg.getSelectedTableInfo();
                        // OK with no table disables Next but leaves the earlier choice stored in
                        // the page info.
                        if(tableInfo == null)
                        {
                            fireButtonEvent(7002, "NEXT");
                        }
                        else
                        {
                            // The pane, the page info and the name labels are updated together so
                            // what is shown matches what getValue returns.
                            _tableInfoPane.setTableInfo(tableInfo);
                            _tablePageInfo.setTableInfo(tableInfo);
                            _tablePageInfo.setConnectionName(dsname);

                            _selectedTableLabel.setText(tableInfo.getName());
                            if (_subTableLabel != null)
                                _selectedSubTableLabel.setText(tableInfo.getSubTableName());

                            _resultPanel.setVisible(true);
                            if (isLast())
                                fireButtonEvent(7002, "NEXT");
                            else
                                fireButtonEvent(7001, "NEXT");
                        }
                    }
                }
                finally
                {
                    dlg.dispose();
                }
            }
            catch (IOException e)
            {
                MessageDialog.showError(e);
            }
        }
    }

}
