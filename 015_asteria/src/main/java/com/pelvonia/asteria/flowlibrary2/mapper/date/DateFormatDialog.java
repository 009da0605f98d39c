/*
 * Modal dialog for editing a date-format property. The value is either one pattern, picked or
 * typed in an editable combo box, or, when the multi-format check box is ticked, an ordered list
 * of patterns. The property value decides the starting mode: a value that contains a newline opens
 * in list mode, with one list entry per line. The header panel holds the combo and the check box;
 * the main panel holds Add and Delete buttons over a draggable list and is shown only in list
 * mode. getValue returns the combo's item or the list joined with newlines, and DialogCloser
 * supplies the OK/Cancel buttons whose result isOK reports.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.property.ChoiceProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.util.DialogCloser;
import com.pelvonia.gui.util.GuiUtil;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.swing.JDnDList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/*
 * 日付フォーマット編集ダイアログ
 */
class DateFormatDialog extends JDialog {
    private static final long serialVersionUID = -7148584417660409740L;

	private DialogCloser _closer;
    private JPanel _pnlMain;
    private JComboBox<Object> _cmbFormat;
    private JCheckBox _chkMultiFormat;
    private DefaultListModel<String> _list;
    
    /**
     * Constructor
     * @param owner
     * @param title ダイアログタイトル
     * @param obj 対象オブジェクト
     * @param prop フォーマットプロパティ
     */
    public DateFormatDialog(JFrame owner, String title, BaseObject obj, ChoiceProperty prop) {
        super(owner, title, true);
        // The header must be built first, because createMainPanel reads the check box state and
        // adds a key listener to the combo's editor, and both are created there.
        JPanel pnlHead = createHeaderPanel(obj, prop);
        _pnlMain = createMainPanel(prop);
        // The list panel starts hidden in single-format mode; the check box listener toggles it
        // later.
        _pnlMain.setVisible(_chkMultiFormat.isSelected());
        _closer = new DialogCloser(this, true, true);
        getContentPane().add(pnlHead, BorderLayout.NORTH);
        getContentPane().add(_pnlMain);
        getContentPane().add(_closer, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }
    
    private JPanel createHeaderPanel(BaseObject obj, ChoiceProperty prop) {
        // Spring Layout を使用してパネルを作成
        SpringLayout layout = new SpringLayout();
        JPanel panel = new JPanel(layout);
        
        String value = prop.getValueAsString();
        // Only "\n" marks list mode, so "yyyy/MM/dd\nHH:mm" opens with two list entries, while
        // "yyyy/MM/dd" opens with that pattern selected in the combo.
        boolean bMulti = value.indexOf("\n") != -1;
        JLabel lblFormat = new JLabel(prop.getDisplayName());
        // In list mode the combo offers the choices from the property's choice-item info instead
        // of prop.getChoiceItems(), and no item is preselected because the value holds several
        // patterns.
        _cmbFormat = new JComboBox<Object>(bMulti
                ? prop.getChoiceItemInfo().getChoiceItems() 
                : prop.getChoiceItems()
        );
        _cmbFormat.setEditable(true);
        GuiUtil.adjustPreferredSize(_cmbFormat);
        if (!bMulti) {
            _cmbFormat.setSelectedItem(value);
        }
        _chkMultiFormat = new JCheckBox(obj.getMetaData().getResource("1"), bMulti);
        _chkMultiFormat.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                _pnlMain.setVisible(_chkMultiFormat.isSelected());
                // Repacking resizes the dialog so that the list panel, shown or hidden, fits.
                pack();
            }
        });
        
        panel.add(lblFormat);
        panel.add(_cmbFormat);
        panel.add(_chkMultiFormat);
        
        SpringLayoutUtil.makeLine(layout, panel, panel, panel, new Component[] { lblFormat, _cmbFormat }, 5, 5, 5);
        SpringLayoutUtil.makeLine(layout, panel, panel, _cmbFormat, new Component[] { _chkMultiFormat }, 5, 5, 5);
        
        // 下方向の端を合わせる
        layout.putConstraint(SpringLayout.SOUTH, panel, 5, SpringLayout.SOUTH, _chkMultiFormat);
        // パネルの右端を合わせる
        layout.putConstraint(SpringLayout.EAST, panel, 5, SpringLayout.EAST, _cmbFormat);
        
        return panel;
    }
    
    private JPanel createMainPanel(ChoiceProperty prop) {
        // Spring Layout を使用してパネルを作成
        SpringLayout layout = new SpringLayout();
        JPanel panel = new JPanel(layout);
        
        JButton btnAdd = new JButton(UI.LABEL_ADD);
        JButton btnDel = new JButton(UI.LABEL_DELETE);
        _list = new DefaultListModel<String>();
        final JDnDList<String> list = new JDnDList<String>(_list);
        
        if (_chkMultiFormat.isSelected()) {
            // StringTokenizer splits on either CR or LF and skips empty tokens, so CRLF line ends
            // and blank lines add no empty entries.
            StringTokenizer st = new StringTokenizer(prop.getValueAsString(), "\r\n");
            while (st.hasMoreTokens()) {
                String item = st.nextToken();
                _list.addElement(item);
            }
        }
        
        // Duplicates are allowed: each press appends the combo's current item to the end of the
        // list.
        btnAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String item = (String)_cmbFormat.getSelectedItem();
                _list.addElement(item);
            }
        });
        btnDel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int idx = list.getSelectedIndex();
                // An index of -1 means nothing is selected, so Delete then does nothing.
                if (idx != -1) {
                    _list.remove(idx);
                }
            }
        });
        _cmbFormat.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Enter appends the text currently in the combo's editor to the list, whether or
                // not it has been committed as the selected item, and then consumes the event.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    String item = ((JTextField)_cmbFormat.getEditor().getEditorComponent()).getText();
                    _list.addElement(item);
                    e.consume();
                }
            }
        });
        
        JScrollPane sc = new JScrollPane(list);
        
        panel.add(btnAdd);
        panel.add(btnDel);
        panel.add(sc);
        
        SpringLayoutUtil.makeLine(layout, panel, panel, panel, new Component[] { btnAdd, btnDel }, 5, 5, 5);
        SpringLayoutUtil.makeLine(layout, panel, panel, btnAdd, new Component[] { sc }, 5, 5, 5);

        // 下方向の端を合わせる
        layout.putConstraint(SpringLayout.SOUTH, panel, 5, SpringLayout.SOUTH, sc);
        // パネルの右端を合わせる
        layout.putConstraint(SpringLayout.EAST, panel, 5, SpringLayout.EAST, sc);
        
        return panel;
    }
    
    
    /**
     * OK/CancelボタンのEnable/Disableを変更
     * @param b boolean
     */
    public void setEditable(boolean b) {
        _closer.getOKButton().setEnabled(b);
    }

    /**
     * ダイアログのEnable/Disableを返す
     * @return boolean
     */
    public boolean isEditable() {
        return _closer.getOKButton().isEnabled();
    }
    
    /**
     * OKボタンが押されたかを確認
     * @return boolean
     */
    public boolean isOK() {
        return _closer.isOK();
    }

    /**
     * 選択された日付フォーマットを返す
     * @return String 選択された日付フォーマット
     */
    public String getValue() {
        // In list mode the entries are joined with "\n", so entries a and b give "a\nb", and an
        // empty list gives "". A value opened with CRLF line ends comes back with LF only.
        if (_chkMultiFormat.isSelected()) {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < _list.size(); i++) {
                if (i != 0) {
                    buf.append("\n");
                }
                buf.append(_list.get(i));
            }
            return buf.toString();
        }
        // In single mode the result is the combo's item, which may be a typed pattern that is not
        // among the choices.
        return (String)_cmbFormat.getSelectedItem();
    }
}
