/*
 * A modal Swing dialog that edits one log output setting of a flow component: a setting name, a
 * subcategory, a log level, a message and an enabled flag. setLogItem copies a LogItem into the
 * fields, or sets defaults for a new one. The OK, Cancel and Delete buttons each record an outcome
 * in _state and hide the dialog, and getLogItem builds a new LogItem from the fields. A macro
 * palette tree beside the message area supplies macros, which can be dropped or inserted into the
 * text when the flow is editable. Static fields keep the known subcategories, the divider position
 * and the window size across dialog instances, and collectProfile and setupProfile save and
 * restore them through a UserProfile.
 */
package com.pelvonia.asteria.flowbuilder2.dialog;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.LogItem;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.macro.MacroCodeComplete;
import com.pelvonia.asteria.flowbuilder2.macro.MacroTree;
import com.pelvonia.asteria.flowbuilder2.macro.MacroTreeAdapter;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.gui.util.CodeComplete;
import com.pelvonia.gui.util.CodeCompleteDropAdapter;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.log.Level;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;

/**
 * ログ出力のダイアログ<br>
 */
public class LogItemEditor extends JDialog {

    /**
     * Subcategory names remembered across dialogs. This is null until setupProfile loads them or
     * OK records the first one, and checkCategoryNames prepends new names, so the most recently
     * added name comes first.
     */
    private static String[] CATEGORY_NAMES = null;
    /**
     * Divider location in pixels from the last disposed dialog; -1 means none is recorded, and
     * windowOpened then uses a 30% proportional split.
     */
    private static int SPLIT = -1;
    private static Dimension SIZE = new Dimension(600, 400);

    /**
     * Writes the three static values under fixed keys, and setupProfile reads the same keys, so
     * the key names must stay in step between the two methods.
     */
    public static void collectProfile(UserProfile profile) {
        profile.set("LogItem.categories", CATEGORY_NAMES);
        profile.set("LogItemEditor.split", SPLIT);
        profile.set("LogItemEditor.size", ParserUtil.dimToStr(SIZE));
    }

    public static void setupProfile(UserProfile profile) {
        CATEGORY_NAMES = profile.getArray("LogItem.categories");
        SPLIT = profile.getInt("LogItemEditor.split", -1);
        // The stored string defaults to "600,400", and the current SIZE is handed to strToDim as
        // the fallback.
        SIZE = ParserUtil.strToDim(profile.getString("LogItemEditor.size", "600,400"), SIZE);
    }

    /**
     * Outcome codes read through getState; _state stays 0 until a button or Escape hides the
     * dialog.
     */
    public static final int STATE_OK     = 1;
    public static final int STATE_CANCEL = 2;
    public static final int STATE_DELETE = 3;

    private JCheckBox _chkEnabled = new JCheckBox(UI.LABEL_OUTPUT_ENABLED);
    private JComboBox<String> _cmbName = new JComboBox<String>();
    private JComboBox<String> _cmbCategory = new JComboBox<String>();
    /**
     * Levels in severity order. setLogItem selects the string from logLevelToStr, which only takes
     * effect when it equals one of these entries, because this combo is not editable.
     */
    private JComboBox<String> _cmbPriority = new JComboBox<String>(new String[] {
        Level.FATAL.toString(),
        Level.ERROR.toString(),
        Level.WARN.toString(),
        Level.INFO.toString(),
        Level.DEBUG.toString(),
    });
    private JTextArea _txtMessage = new JTextArea(5, 40);
    private JButton _btnDelete;

    private int _state;

    public LogItemEditor(final Frame owner, final Flow flow, final Component c) {
        super(owner, UI.LABEL_LOGSETTING + " - " + AppConstants.APPLICATION_NAME, true);

        // The two fixed entries come first, and getLogItem maps them back to a null name and
        // "$inherit$".
        _cmbName.addItem(UI.LABEL_NONE2);
        _cmbName.addItem(UI.LABEL_LOG_INHERIT);

        _txtMessage.setWrapStyleWord(true);

        SpringLayout layout = new SpringLayout();
        JPanel pnlHead = new JPanel(layout);
        pnlHead.add(_chkEnabled);
        // Empty labels fill the second column so that the 5x2 grid built by makeCompactGrid lines
        // up: the checkbox row, then name, subcategory, level, and the message label row.
        pnlHead.add(new JLabel());
        pnlHead.add(new JLabel(UI.LABEL_LOGSETTING_NAME));
        pnlHead.add(_cmbName);
        pnlHead.add(new JLabel(UI.LABEL_SUBCATEGORY));
        _cmbCategory.setEditable(true);
        // A blank first entry lets the user pick no subcategory, and getLogItem treats empty text
        // as no category.
        if (CATEGORY_NAMES != null && CATEGORY_NAMES.length > 0) {
            _cmbCategory.addItem("");
            for (int i = 0; i < CATEGORY_NAMES.length; i++) {
                _cmbCategory.addItem(CATEGORY_NAMES[i]);
            }
        }
        pnlHead.add(_cmbCategory);
        pnlHead.add(new JLabel(UI.LABEL_OUTPUT_LOGLEVEL));
        pnlHead.add(_cmbPriority);
        pnlHead.add(new JLabel(UI.LABEL_OUTPUT_MESSAGE));
        pnlHead.add(new JLabel());
        SpringLayoutUtil.makeCompactGrid(layout, pnlHead,
            5, 2,
            5, 5,
            5, 5);

        final JPanel pnlMain = new JPanel(new BorderLayout());
        pnlMain.setBorder(new TitledBorder(UI.LABEL_LOGSETTING + " - " + c.getName()));
        pnlMain.add(pnlHead, BorderLayout.NORTH);
        pnlMain.add(new JScrollPane(_txtMessage), BorderLayout.CENTER);

        JPanel pnlFoot = new JPanel();
        JButton btnOK = new JButton(UI.OK);
        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Records a new subcategory before hiding so that dialogs built later offer it;
                // Cancel and Delete skip this step.
                checkCategoryNames();
                _state = STATE_OK;
                LogItemEditor.this.setVisible(false);
            }
        });
        pnlFoot.add(btnOK);
        // Shared by the Cancel button and the Escape key binding below.
        final Action acClose = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                _state = STATE_CANCEL;
                LogItemEditor.this.setVisible(false);
            }
        };
        JButton btnCancel = new JButton(UI.CANCEL);
        btnCancel.addActionListener(acClose);
        pnlFoot.add(btnCancel);
        pnlFoot.add(Box.createHorizontalStrut(50));
        _btnDelete = new JButton(UI.LABEL_DELETE_LOG);
        _btnDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _state = STATE_DELETE;
                LogItemEditor.this.setVisible(false);
            }
        });
        pnlFoot.add(_btnDelete);

        // One MacroCodeComplete feeds both the completion on the message area and the macro
        // palette tree.
        MacroCodeComplete mcc = new MacroCodeComplete(flow, c, false);
        final CodeComplete codeComplete = new CodeComplete(_txtMessage, mcc);

        final MacroTree tree = new MacroTree(mcc, flow.getFlowContext().isEditable());
        final JScrollPane scMacro = new JScrollPane(tree);
        scMacro.setBorder(new TitledBorder(UI.LABEL_MACRO_PALETTE));
        final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scMacro, pnlMain);

        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(pnlFoot, BorderLayout.SOUTH);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape cancel wherever the focus sits inside
        // the dialog.
        InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
        ActionMap amap = getRootPane().getActionMap();
        amap.put("Close", acClose);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // The divider is placed only once the window is shown, since a proportional
                // location needs the split pane to have its real size.
                if (SPLIT == -1) {
                    split.setDividerLocation(0.3);
                } else {
                    split.setDividerLocation(SPLIT);
                }
                _txtMessage.requestFocus();
            }
            @Override
            public void windowClosed(WindowEvent e) {
                // windowClosed fires when the dialog is disposed, not when the buttons merely hide
                // it, so these values are stored only after disposal.
                SPLIT = split.getDividerLocation();
                SIZE = LogItemEditor.this.getSize();
            }
        });

        // Dropping text onto the message area and clicking in the tree insert macros only for
        // editable flows; the tree is shown in either case.
        if (flow.getFlowContext().isEditable()) {
            new DropTarget(_txtMessage, DnDConstants.ACTION_COPY_OR_MOVE, new CodeCompleteDropAdapter(codeComplete), true);
            tree.addMouseListener(new MacroTreeAdapter(_txtMessage));
        }

        setSize(SIZE);
    }

    /**
     * Returns STATE_OK, STATE_CANCEL or STATE_DELETE from the last button or Escape, or 0 if the
     * dialog was hidden another way.
     */
    public int getState() {
        return _state;
    }

    /**
     * ログの設定名を設定する
     *
     * @param names ログの設定名リスト
     */
    public void setLogSettingNames(String[] names) {
        // Rebuilds the list so that the two fixed entries stay at indices 0 and 1, ahead of the
        // given names; a null array leaves only those two.
        _cmbName.removeAllItems();
        _cmbName.addItem(UI.LABEL_NONE2);
        _cmbName.addItem(UI.LABEL_LOG_INHERIT);
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                _cmbName.addItem(names[i]);
            }
        }
    }

    /**
     * A null item means a new entry: Delete is disabled, the checkbox is checked and the level is
     * set to INFO. For an existing item, a null name and "$inherit$" map to the fixed entries,
     * while any other name is selected only if it is already in the list, since the combo is not
     * editable. A null category or message leaves that field as it was.
     */
    public void setLogItem(LogItem item) {
        _btnDelete.setEnabled(item != null);
        if (item != null) {
            String name = item.getName();
            if (name == null) {
                _cmbName.setSelectedItem(UI.LABEL_NONE2);
            } else if (name.equals("$inherit$")) {
                _cmbName.setSelectedItem(UI.LABEL_LOG_INHERIT);
            } else {
                _cmbName.setSelectedItem(name);
            }
            _cmbPriority.setSelectedItem(LogItem.logLevelToStr(item.getLogLevel()));
            if (item.getCategory() != null) {
                _cmbCategory.setSelectedItem(item.getCategory());
            }
            if (item.getMessage() != null) {
                _txtMessage.setText(item.getMessage());
            }
            _chkEnabled.setSelected(item.isEnabled());
        } else {
            _chkEnabled.setSelected(true);
            _cmbPriority.setSelectedItem(Level.INFO.toString());
        }
    }

    /**
     * Always returns a fresh LogItem and reverses setLogItem; for example, selecting
     * UI.LABEL_LOG_INHERIT yields the name "$inherit$". A null or empty category leaves the
     * category unset, while the message is copied even when empty.
     */
    public LogItem getLogItem() {
        LogItem item = new LogItem();
        String name = (String) _cmbName.getSelectedItem();
        if (UI.LABEL_NONE2.equals(name)) {
            item.setName(null);
        } else if (UI.LABEL_LOG_INHERIT.equals(name)) {
            item.setName("$inherit$");
        } else {
            item.setName(_cmbName.getSelectedItem().toString());
        }
        item.setLogLevel(LogItem.strToLogLevel(_cmbPriority.getSelectedItem().toString()));
        if (_cmbCategory.getSelectedItem() != null && _cmbCategory.getSelectedItem().toString().length() > 0) {
            item.setCategory(_cmbCategory.getSelectedItem().toString());
        }
        item.setMessage(_txtMessage.getText());
        item.setEnabled(_chkEnabled.isSelected());
        return item;
    }

    /**
     * Prepends the current subcategory text unless it is null, empty or already present; for
     * example, ["a","b"] plus "c" becomes ["c","a","b"]. This dialog's own combo is not updated.
     */
    private void checkCategoryNames() {
        if (_cmbCategory.getSelectedItem() == null) {
            return;
        }
        String s = _cmbCategory.getSelectedItem().toString();
        if (s.length() == 0) {
            return;
        }
        if (CATEGORY_NAMES == null) {
            CATEGORY_NAMES = new String[1];
            CATEGORY_NAMES[0] = s;
        } else {
            if (!Arrays.asList(CATEGORY_NAMES).contains(s)) {
                String[] temp = new String[CATEGORY_NAMES.length + 1];
                temp[0] = s;
                System.arraycopy(CATEGORY_NAMES, 0, temp, 1, CATEGORY_NAMES.length);
                CATEGORY_NAMES = temp;
            }
        }
    }
}
