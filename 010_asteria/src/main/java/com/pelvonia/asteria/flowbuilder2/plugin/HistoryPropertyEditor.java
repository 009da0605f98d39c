/*
 * Serves as a table cell editor whose button opens a modal dialog with an editable history combo
 * box, and writes the chosen text back as the property value. setup picks the combo: a fresh,
 * unsaved one when no filename is given, otherwise one shared through a static cache for each file
 * under the user directory. doButtonAction preselects the current value and shows the dialog; on
 * OK it records the history, commits the value and saves the list.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.util.MetaData;
import com.pelvonia.swing.HistoryComboBox;
import com.pelvonia.swing.table.ButtonTextCellEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.w3c.dom.Element;

/**
 * ヒストリコンボボックスをエディターとするプロパティエディタのプラグイン。<br>
 * <br>
 * 保存先が同じであれば、リストの内容を共用する。<br>
 */
public class HistoryPropertyEditor extends ButtonTextCellEditor
    implements MetaData, Cloneable
{
    /**
     * Maps each history File to its combo. Entries are never removed here, so every editor
     * configured with the same file shares one list for the rest of the run.
     */
    private static Map CACHE = new HashMap();

    /**
     * Builds an empty combo whose editor text field is widened to 40 columns; the cast assumes the
     * combo's editor component is a JTextField.
     */
    private static HistoryComboBox createComboBox() {
        HistoryComboBox combo = new HistoryComboBox();

        // 横幅を調整
        ((JTextField)combo.getEditor().getEditorComponent()).setColumns(40);

        return combo;
    }

    private static final String A_HISTORY = "history";
    private static final String A_FILENAME = "filename";

    private HistoryComboBox _combo = null;
    private File _file = null;

    public void setup(Element el) {
        // ヒストリ数 (default=8)
        int history = 8;
        // The history count stays 8 when the attribute is absent or is not an integer.
        if( el.getAttributeNode(A_HISTORY)!=null ) {
            try {
                history = Integer.parseInt(el.getAttribute(A_HISTORY));
            } catch (NumberFormatException ex) {
            }
        }

        // ファイル名
        String filename = el.getAttribute(A_FILENAME);

        // コンボボックスを作成
        //
        // 保存先が同じ場合は、コンボボックスを共用する。
        if( filename.length()==0 ) {
            // ファイル名なし (保存しない)
            _combo = createComboBox();
        } else {
            // ファイル名あり (保存先ごとに共用する)
            _file = new File(PluginUtil.getUserDir(), filename);
            // Only the first editor for a file creates the combo, sets its history count and loads
            // the saved list. Later editors reuse it unchanged, so their history value is ignored.
            // A missing file or a failed load leaves the list empty.
            _combo = (HistoryComboBox) CACHE.get(_file);
            if( _combo==null ) {
                _combo = createComboBox();
                _combo.setHistoryCount(history);

                if( _file.exists() ) {
                    try {
                        _combo.loadFromFile(_file);
                    } catch (IOException ex) {
                    }
                }
                CACHE.put(_file, _combo);
            }
        }
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Seeds the combo with the current property text; setVisible then blocks on the modal dialog
     * until OK, Cancel or Escape hides it.
     */
    protected void doButtonAction(EventObject e) {
        String value = getProperty().getValueAsString();
        _combo.setSelectedItem(value);

        // 適当なフレームを取得して、ダイアログを表示。
        Frame owner = PluginUtil.getApplicationFrame();
        String title = getDialogTitle();
        MyDialog dlg = new MyDialog(owner, title);
        try {
            dlg.setLocationRelativeTo(owner);
            dlg.setVisible(true);
            if( dlg.isOK() ) {
                // プロパティ値をセット
                value = (String)_combo.getSelectedItem();
                // The history is updated before the value is committed and editing stopped.
                _combo.updateHistory();
                setCellEditorValue(value);
                stopCellEditing();

                // 保存
                if( _file!=null ) {
                    _combo.saveToFile(_file);
                }
            } else {
                // キャンセルされたとき
                cancelCellEditing();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            dlg.dispose();
        }
    }

    // ダイアログ
    private class MyDialog extends JDialog {
        private boolean _bOK = false;

        public MyDialog(Frame owner, String title) {
            super(owner, title, true);

            // 共通ボタン作成
            final JButton btnOK = new JButton(UI.OK);
            final JButton btnCancel = new JButton(UI.CANCEL);

            // アクション
            Action action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // One action serves OK, Cancel and Escape, and the result is OK only when the
                    // event comes from the OK button. Escape and Cancel both count as cancel.
                    _bOK = e.getSource()==btnOK;
                    setVisible(false);
                }
            };
            btnOK.addActionListener(action);
            btnCancel.addActionListener(action);

            // パネルに追加
            JPanel panel = new JPanel(new FlowLayout());
            panel.add(btnOK);
            panel.add(btnCancel);

            // コンポーネント構成
            getContentPane().add(_combo);
            getContentPane().add(panel, BorderLayout.SOUTH);
            getRootPane().setDefaultButton(btnOK);

            // ESC で閉じる
            InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            imap.put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "Close");

            ActionMap amap = getRootPane().getActionMap();
            amap.put("Close", action);

            // サイズ調整
            setResizable(false);
            pack();
        }

        public boolean isOK() {
            return _bOK;
        }
    }
}
