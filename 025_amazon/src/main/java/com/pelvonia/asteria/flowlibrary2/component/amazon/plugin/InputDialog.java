/*
 * Builds a form dialog from a list of field descriptions, with one label and one editor per grid
 * row and two buttons beneath. Each description is read as label, type ("text" or "combobox"),
 * then either a required flag or the combo box's value list, then an optional initial value. When
 * the action command parses to 102, the dialog checks the required text fields. It then collects
 * label-to-value pairs by walking the content pane's components in the order they were added,
 * stores them and hides itself; 101 only hides it. Callers read the result through getInputValues
 * once the dialog is hidden.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import com.pelvonia.asteria.util.StringUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 入力するためのダイアログです。
 * 
 */
public class InputDialog extends JDialog implements ActionListener {
    /**
     * コンボボックスのアイテム
     */
    class ComboBoxItem {
        /**
         * This value is what goes into the result map, while the display text is what the list
         * shows.
         */
        private String _value;
        private String _display;

        /**
         * コンストラクタ
         * 
         * @param value 値
         * @param display 表示文字列
         */
        public ComboBoxItem(String value, String display) {
            _value = value;
            _display = display;
        }

        /**
         * 値を取得します。
         * 
         * @return 値
         */
        public String getValue() {
            return _value;
        }

        /**
         * 表示文字列を取得します。
         * 
         * @return 表示文字列
         */
        public String getDisplay() {
            return _display;
        }

        /**
         * JComboBox renders items through toString, so the list shows the display text rather than
         * the value.
         */
        @Override
        public String toString() {
            return _display;
        }
    }

    /**
     * Pairs each required editor with the error message shown when it is left empty; only text
     * fields marked required are added.
     */
    private List<Map.Entry<JComponent, String>> _checkFields = new ArrayList<Map.Entry<JComponent, String>>();
    private Context _context;
    /**
     * Stays the empty map unless the confirm branch completes, so a cancelled or closed dialog
     * yields no values.
     */
    private Map<String, String> _values = Collections.EMPTY_MAP;

    /**
     * コンストラクタ
     * 
     * @param owner 親となるダイアログ
     * @param title タイトル
     * @param model 親ダイアログがモーダルか<code>true</code>は、モーダルを表し、<code>false</code>は非モーダルを表します。
     * @param context コンテキスト
     * @param fieldSet フィールドセット
     * @param contentSize コンテンツエリアのサイズ
     */
    public InputDialog(Dialog owner, String title, boolean model, Context context, List<String[]> fieldSet,
            Dimension contentSize) {
        super(owner, title, model);
        _context = context;
        JPanel panel = new JPanel();
        setContentPane(panel);
        GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        boolean first = true;
        int gridY = 0;
        // Each entry needs at least three elements, because field[1] and field[2] are read for
        // both known types; an entry of any other type adds no row.
        for (String[] field : fieldSet) {
            JComponent edit = null;
            boolean required = false;
            if ("text".equals(field[1])) {
                // Only the exact text "true" marks a field required; "TRUE" or any other flag
                // leaves it optional.
                required = Boolean.TRUE.toString().equals(field[2]);
                edit = createText(required, field.length > 3 ? field[3] : null);
            } else if ("combobox".equals(field[1])) {
                edit = createComboBox(field[2], field.length > 3 ? field[3] : null);
            }
            // Label and editor are added back to back so that the collection loop in
            // actionPerformed can pair each label with the editor that follows it.
            if (edit != null) {
                // The message is the pattern of string 303 formatted with this field's label.
                if (required)
                    _checkFields.add(new AbstractMap.SimpleEntry<JComponent, String>(edit, String.format(
                            context.getString(303), field[0])));
                JLabel lbl = new JLabel(field[0]);
                // One grid row per accepted field; afterwards gridY is the index of the first
                // unused row.
                gbc.gridy = gridY++;

                // The label column takes no extra width, while the editor column absorbs all
                // horizontal growth.
                gbc.gridx = 0;
                gbc.weightx = 0;
                gbc.fill = GridBagConstraints.NONE;
                panel.add(lbl, gbc);

                gbc.gridx = 1;
                gbc.weightx = 1;
                gbc.fill = GridBagConstraints.BOTH;
                panel.add(edit, gbc);
            }
        }

        // actionPerformed parses these action commands as integers to tell the two buttons apart.
        JButton ok = new JButton(context.getString(102));
        ok.setActionCommand(context.getId(102));
        JButton none = new JButton(context.getString(101));
        none.setActionCommand(context.getId(101));
        ok.addActionListener(this);
        none.addActionListener(this);

        gbc.fill = GridBagConstraints.NONE;
        // Places the buttons on a row below every field row.
        gridY++;

        gbc.gridx = 0;
        gbc.gridy = gridY;
        gbc.weightx = 1;
        // With equal weights and opposite anchors, the first button hugs the right edge of column
        // 0 and the second the left edge of column 1, so the pair meets in the middle.
        gbc.anchor = GridBagConstraints.EAST;
        panel.add(ok, gbc);

        gbc.gridx = 1;
        gbc.gridy = gridY;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(none, gbc);

        setPreferredSize(contentSize);
        setSize(contentSize);
        setLocationRelativeTo(owner);
    }

    /**
     * テキストコンポーネントを生成します。
     * 
     * @param required <code>true</code>であれば必須
     * @param text 文字列
     * @return テキストコンポーネント
     */
    private JTextField createText(boolean required, String text) {
        // Emptiness of a required field is checked when the dialog is confirmed, not by the field
        // itself.
        JTextField field = new JTextField(text);
        return field;
    }

    /**
     * コンボボックスを生成します。
     * 
     * @param values コンボボックスの内容
     * @param defaultValue 初期選択値
     * @return コンボボックス
     */
    private JComboBox createComboBox(String values, String defaultValue) {
        Vector<ComboBoxItem> data = new Vector<ComboBoxItem>();
        // The spec is comma-separated value:display pairs, e.g. "a:Alpha,b:Beta" gives items with
        // values a and b showing Alpha and Beta; an entry without a colon makes item[1] throw.
        for (String value : values.split(",")) {
            String[] item = value.split(":");
            data.add(new ComboBoxItem(item[0], item[1]));
        }
        JComboBox cb = new JComboBox(data);
        // Selects the first item whose value equals defaultValue; with no match or a null default
        // the combo box keeps its initial selection.
        for (ComboBoxItem itm : data) {
            if (itm.getValue().equals(defaultValue)) {
                cb.setSelectedItem(itm);
                break;
            }
        }
        return cb;
    }

    /**
     * 入力された値を取得します。
     * 
     * @return 入力された値
     */
    public Map<String, String> getInputValues() {
        return _values;
    }

    public void actionPerformed(ActionEvent event) {
        // A command that is not a number leaves cmd at -1, so neither branch runs.
        int cmd = -1;
        try {
            cmd = Integer.parseInt(event.getActionCommand());
        } catch (NumberFormatException e) {
        }
        if (102 == cmd) {
            // Stops at the first empty required text field, shows its message and leaves the
            // dialog open with the previous values untouched.
            if (!_checkFields.isEmpty()) {
                for (Map.Entry<JComponent, String> ent : _checkFields) {
                    JComponent cmp = ent.getKey();
                    if (cmp instanceof JTextField) {
                        String txt = ((JTextField) cmp).getText();
                        if (StringUtil.isEmpty(txt)) {
                            _context.showErrorMessage(ent.getValue());
                            return;
                        }
                    }
                }
            }
            String key = null;
            String value = null;
            HashMap<String, String> values = new HashMap<String, String>();
            // Relies on the add order from the constructor: label, editor, label, editor, then the
            // buttons.
            for (Component cmp : getContentPane().getComponents()) {
                // Buttons come after every field row, so reaching one ends the fields.
                if (cmp instanceof JButton)
                    break;
                if (cmp instanceof JLabel) {
                    key = ((JLabel) cmp).getText();
                } else if (cmp instanceof JTextField) {
                    value = ((JTextField) cmp).getText();
                } else if (cmp instanceof JComboBox) {
                    JComboBox cb = (JComboBox) cmp;
                    // A combo box with no selection leaves value null, so its label is replaced by
                    // the next label and the field is omitted.
                    ComboBoxItem itm = (ComboBoxItem) cb.getSelectedItem();
                    if (itm != null)
                        value = itm.getValue();
                }
                // key and value are reset after each pair so that a label is never paired with an
                // earlier editor; with duplicate labels the later value wins.
                if ((key != null) && (value != null)) {
                    values.put(key, value);
                    key = null;
                    value = null;
                }
            }
            // The result is replaced only on success, and hiding the dialog lets a caller blocked
            // on a modal show continue.
            _values = values;
            setVisible(false);
        } else if (101 == cmd) {
            setVisible(false);
        }
    }
}
