/*
 * Wizard page that lets the user pick a connection of one type and then a table from it through a
 * table-selection dialog. The chosen table is shown in a TableInfoPane and written, with the
 * connection name, into the TableInfo shared with TablePageItem. NEXT-button state is signalled
 * through fireButtonEvent with one of two codes. Which code is sent depends on whether a table is
 * held and whether this is the last page.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.TableProviderByConnection;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.TableSelectDialog;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.ui.TableInfoPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * テーブルウィザード画面
 *
 */
class TableWizardPage extends WizardPage {

    private ConnectionProvider _provider;
    
    private JComboBox _cmbConnection;
    private TableInfoPane _table;
    
    private TablePageItem.TableInfo _info;
    private String _connectionType;

    public TableWizardPage(String title,
                           String desc,
                           boolean bFirst,
                           boolean bLast,
                           ConnectionProvider cp,
                           TablePageItem.TableInfo info,
                           String connectionType) {
        super(title, desc, bFirst, bLast);
        _provider = cp;
        _info = info;
        _connectionType = connectionType;
    }
    
    @Override
    protected void initContentPane() {
        super.initContentPane();
        
        // 接続先選択ボックスを作成
        _cmbConnection = new JComboBox();
        _cmbConnection.setEditable(false);
        
        if (_provider != null) {
            try {
                // 使用可能な接続先情報をボックス内に設定
                String[] names = _provider.getConnectionNames(_connectionType);
                if (names != null) {
                    for (int i = 0; i < names.length; i++) {
	                    _cmbConnection.addItem(names[i]);
                    }
                }
            } catch (IOException ignore) {
            }
        }
        addComponent(_cmbConnection);
        
        // テーブルの設定を行うペインを作成
        _table = new TableInfoPane();
        _table.setBackground(getBackground());
        addComponent(_table);

        // テーブル選択ダイアログを開くボタンを作成
        JButton btnTable = new JButton(UI.LABEL_SELECT_TABLE);
        btnTable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doTableSelect();
            }
        });
        addComponent(btnTable);
    }
    
    @Override
    public void setupWizardButtons() {
        super.setupWizardButtons();
        
        // Fires 7001 only when a table is already held and this is not the last page. In every
        // other case it fires 7002, including a fresh page whose info TablePageItem has just
        // cleared.
        if ((_info.getTable() != null) && (!isLast())) {
            fireButtonEvent(7001, "NEXT");
        } else {
            fireButtonEvent(7002, "NEXT");
        }
    }

    private void doTableSelect() {
        String dsname = (String) _cmbConnection.getSelectedItem();
        
        // With no provider or no selected connection, the button does nothing.
        if ((_provider == null) || (dsname == null)) {
            return;
        }

        try {
            // 選択されたコネクション設定を取得
            RDBConnectionEntry entry = (RDBConnectionEntry) _provider.getConnectionEntry(_connectionType, dsname);
            if (entry == null) {
                return;
            }
            
            // テーブル選択ダイアログを開く
            JDialog parent = (JDialog) SwingUtilities.getWindowAncestor(this);
            TableSelectDialog dlg = new TableSelectDialog(parent,
                                                          getTitle(),
                                                          new TableProviderByConnection(_provider, entry));
            try {
                // 前回の選択状態を設定
                if (_info.getTable() != null) {
                    String name = _info.getTable().getCanonicalName();
                    String[] fields = new String[_info.getTable().getColumnCount()];
                    for (int i = 0; i < _info.getTable().getColumnCount(); i++) {
                        fields[i] = _info.getTable().getColumn(i).getName();
                    }
                    dlg.setup(name, fields);
                }
                dlg.setVisible(true);

                if (dlg.isOK()) {
                    // 選択されたテーブルを設定
                    Table t = dlg.getSelectedTable();
                    // Confirming with no table fires 7002 and keeps any earlier selection in the
                    // info.
                    if (t == null) {
                        fireButtonEvent(7002, "NEXT");
                    } else {

                        // プロパティ表示用テーブル名を設定
                        t.setDisplayName(dlg.getTableNameForProperty(t));

                        _table.setTable(t);
                        _info.setTable(t);
                        _info.setConnectionName(dsname);

                        if (isLast()) {
                            // 現在のページが最後のページであればNEXTボタンが押せないようにする
                            fireButtonEvent(7002, "NEXT");
                        } else {
                            // 現在のページが最後のページで無ければNEXTボタンが押せるようにする
                            fireButtonEvent(7001, "NEXT");
                        }
                    }
                }

            } finally {
                // Disposed in finally so the dialog is released even when an exception leaves the
                // block.
                dlg.dispose();
            }

        } catch (IOException e) {
            // An IOException raised in the block above is shown in an error dialog, and the
            // earlier selection stays in place.
            MessageDialog.showError(e);
        }
    }
}
