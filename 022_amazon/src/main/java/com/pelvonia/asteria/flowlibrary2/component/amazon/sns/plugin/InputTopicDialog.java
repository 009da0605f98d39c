/*
 * Swing dialog that collects a single topic name and returns it as a one-entry map keyed by the
 * field's label text. The constructor builds one input row above a Create/Close button row and
 * makes the dialog the listener for both buttons. On Create, actionPerformed rejects an empty name
 * with an error and keeps the dialog open; otherwise it stores the map and hides. getInputValues
 * is read after the dialog hides and holds an empty map until a Create succeeds.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns.plugin;

import com.pelvonia.asteria.util.StringUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class InputTopicDialog extends JDialog implements ActionListener {
    /** 入力項目. */
    private List<Map.Entry<JComponent, String>> _fields = new ArrayList<>();
    /** Context */
    private Context _context;
    /** 入力結果. */
    private Map<String, String> _values = Collections.emptyMap();

    /**
     * 登録ダイアログを生成します.
     * 
     * @param owner 親ダイアログ
     * @param title タイトル
     * @param model modal 属性
     * @param context Context
     * @param contentSize サイズ
     */
    public InputTopicDialog(Dialog owner, String title, boolean model, Context context, Dimension contentSize) {
        super(owner, title, model);
        _context = context;
        
        JPanel panel = new JPanel();
        setContentPane(panel);
        // The BoxLayout is bound to the content pane itself because JDialog routes setLayout and
        // add there. Binding it to another container makes layout fail.
        setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        add(createInputPane(context));
        add(createBottomPane(context));
        // Smaller fixed size than the two-field dialog, since only one input row is shown.
        setSize(new Dimension(300, 130));
        setResizable(false);
        setLocationRelativeTo(owner); // 親に対しての中央
    }

    /**
     * 下部を作ります.
     * 
     * @return 下部
     */
    protected JComponent createBottomPane(Context context) {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.CENTER));

        JButton ok = new JButton(context.getString(PluginUI.RC_CREATE));
        // actionPerformed reads this command with Integer.parseInt, so it has to parse to
        // RC_CREATE for the click to be recognized.
        ok.setActionCommand(context.getId(PluginUI.RC_CREATE));

        JButton none = new JButton(context.getString(PluginUI.RC_CLOSE));
        none.setActionCommand(context.getId(PluginUI.RC_CLOSE));

        ok.addActionListener(this);
        none.addActionListener(this);

        panel.add(ok);
        panel.add(none);

        return panel;
    }

    /** 入力 Pane. */
    private Component createInputPane(Context context) {
        String key = context.getString(PluginUI.RC_TOPIC_NAME);
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        JLabel lbl = new JLabel(key);
        JTextField field = new JTextField(null);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(lbl);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(field);
        panel.add(Box.createHorizontalStrut(5));
        // Registering the field here is what makes it part of validation and of the result. A
        // field added to the panel but not to _fields would be neither checked nor returned.
        _fields.add(new AbstractMap.SimpleEntry<JComponent, String>(field, key));

        JPanel parrent = new JPanel();
        parrent.setLayout(new BoxLayout(parrent, BoxLayout.Y_AXIS));
        parrent.add(Box.createVerticalStrut(5));
        parrent.add(panel);
        parrent.add(Box.createVerticalStrut(5));
        return parrent;
    }

    /**
     * INPUT VALUE.
     */
    public Map<String, String> getInputValues() {
        return _values;
    }

    /**
     * EventListener.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        int cmd = -1;

        try {
            // A non-numeric command leaves cmd at -1, which equals neither button code, so nothing
            // happens.
            cmd = Integer.parseInt(event.getActionCommand());
        } catch (NumberFormatException e) {
            /* ignore. */
        }

        if (PluginUI.RC_CREATE == cmd) {
            // 入力
            Map<String, String> values = new HashMap<>();
            if (!_fields.isEmpty()) {
                for (Map.Entry<JComponent, String> ent : _fields) {
                    JComponent cmp = ent.getKey();
                    if (cmp instanceof JTextField) {
                        String txt = ((JTextField) cmp).getText();
                        // An empty topic name shows the required-field message, formatted with the
                        // label, and returns early so the dialog stays up for correction.
                        if (StringUtil.isEmpty(txt)) {
                            _context.showErrorMessage(
                                String.format(_context.getString(PluginUI.RC_REQUIRED_FIELD), ent.getValue()));
                            return;
                        }
                        values.put(ent.getValue(), txt);
                    }
                }
            }
            // Assigned only once every field has passed. The result is a map from the topic-name
            // label to the typed name.
            _values = values;
            setVisible(false);
        } else if (PluginUI.RC_CLOSE == cmd) {
            setVisible(false);
        }
    }
}
