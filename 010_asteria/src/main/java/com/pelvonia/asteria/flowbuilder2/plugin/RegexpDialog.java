/*
 * Modal dialog for editing a regular-expression property together with the object's other
 * properties. Clones of the object's properties are shown in an Inspector, with the regex property
 * hidden there and edited in a text field instead. Entries from a category list loaded from a
 * four-column CSV file fill that field and a description, and the file is reloaded when it changes
 * on disk. The Test button instantiates the named test class as a mapper Function, applies the
 * current property values and runs it on the input text.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.ClassUtil;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.util.NamedList;
import com.pelvonia.asteria.util.csv.CSVParserImpl;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.inspector.Inspector;
import com.pelvonia.gui.property.inspector.PropertyEditableImpl;
import com.pelvonia.gui.util.Browser;
import com.pelvonia.gui.util.DialogCloser;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;

public class RegexpDialog extends JDialog {
    public static final String LABEL_REGEX = UI.REGEX_LABEL_REGEX;
    public static final String LABEL_INPUT = UI.REGEX_LABEL_INPUT;
    public static final String LABEL_RESULT = UI.REGEX_LABEL_RESULT;
    public static final String LABEL_TEST = UI.LABEL_TEST;
    public static final String LABEL_EDIT = UI.REGEX_LABEL_EDIT;
    public static final String LABEL_OTHER_PROPERTY = UI.REGEX_LABEL_OTHER_PROPERTY;
    public static final String LABEL_DESCRIPTION = UI.LABEL_DESCRIPTION;

    private DialogCloser _closer;
    private JTextField _txtRegex;
    private JTextField _txtInput;
    private JTextField _txtResult;
    private Inspector _inspector;
    private JComboBox _cmbCategory;
    private JList _lstRegex;
    private JTextArea _txtDesc;

    /**
     * Class name used by the Test button; null disables that button.
     */
    private String _testClass;
    /**
     * Name of the property edited through _txtRegex instead of the inspector.
     */
    private String _regexpProp;

    /**
     * The CSV source, its encoding and its modification time at the last load; set only after a
     * load succeeds and used to reload when the file changes.
     */
    private File _file;
    private String _encoding;
    private long _lastModified;

    public RegexpDialog(JFrame owner, String title, BaseObject obj, String regexpProp, String testClass) {
        super(owner, title, true);

        _testClass = testClass;
        _regexpProp = regexpProp;

        _inspector = new Inspector();

        JScrollPane scroll = new JScrollPane(_inspector);
        scroll.setBorder(new TitledBorder(LABEL_OTHER_PROPERTY));

        final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scroll, createListPane());

        _closer = new DialogCloser(this, true, true);

        getContentPane().add(split);
        // createHeader runs here, before the property loop below, because that loop writes into
        // _txtRegex, which createHeader creates.
        getContentPane().add(createHeader(), BorderLayout.NORTH);
        getContentPane().add(_closer, BorderLayout.SOUTH);

        // initialize property

        if (obj != null) {
            // Each property is cloned before it is added, so inspector edits go to the clones held
            // by this editable; the regex property stays in the set but hidden, so getProperties
            // can return it with the text-field value.
            PropertyEditableImpl pe = new PropertyEditableImpl("Property", "Dummy");
            for (Iterator it = obj.getProperties(true); it.hasNext();) {
                Property prop = (Property) it.next();
                prop = (Property) prop.clone();
                if (prop.getName().equals(regexpProp)) {
                    prop.setVisible(false);
                    _txtRegex.setText(prop.getValueAsString());
                }
                pe.addProperty(prop);
            }
            _inspector.setPropertyEditable(pe);
        }

        // Activation rechecks the CSV so edits made through the Edit button appear when focus
        // returns; the proportional divider is set once the window is open because it needs the
        // split pane's real size.
        addWindowListener(new WindowAdapter() {
            public void windowActivated(WindowEvent e) {
                doCheckFile();
            }

            public void windowOpened(WindowEvent e) {
                split.setDividerLocation(0.6);
            }
        });

        pack();
        setSize(new Dimension(640, 480));
        setLocationRelativeTo(owner);
    }

    /**
     * Editability is held only in the OK button's enabled state, which isEditable reads back.
     */
    public void setEditable(boolean b) {
        _closer.getOKButton().setEnabled(b);
    }

    public boolean isEditable() {
        return _closer.getOKButton().isEnabled();
    }

    public boolean isOK() {
        return _closer.isOK();
    }

    /**
     * Commits any open inspector cell edit, then writes the text field into the regex property
     * clone, ignoring a PropertyException. doTest also calls it, so a test uses the values
     * currently on screen.
     */
    public Iterator getProperties() {
        stopEditing();
        PropertyEditableImpl pe = (PropertyEditableImpl) _inspector.getPropertyEditable();
        Property prop = pe.getProperty(_regexpProp);
        if (prop != null) {
            try {
                prop.setValueAsString(_txtRegex.getText(), false);
            } catch (PropertyException e) {}
        }
        return pe.getProperties();
    }

    private JPanel createHeader() {
        _txtRegex = new JTextField(40);
        _txtInput = new JTextField(40);
        _txtResult = new JTextField(40);

        SpringLayout layout = new SpringLayout();
        JPanel panel = new JPanel(layout);

        panel.add(new JLabel(LABEL_REGEX));
        panel.add(_txtRegex);
        panel.add(new JLabel(LABEL_INPUT));
        panel.add(_txtInput);
        panel.add(new JLabel(LABEL_RESULT));
        panel.add(_txtResult);

        // Arranges the three label and field pairs as a grid of 3 rows and 2 columns.
        SpringLayoutUtil.makeCompactGrid(layout, panel, 3, 2, 5, 5, 5, 5);

        JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnTest = new JButton(LABEL_TEST);
        btnTest.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doTest();
            }
        });
        // Test stays disabled without a test class, since doTest would have nothing to
        // instantiate.
        btnTest.setEnabled(_testClass != null);
        JButton btnEdit = new JButton(LABEL_EDIT);
        btnEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doEdit();
            }
        });
        panel2.add(btnTest);
        panel2.add(btnEdit);

        JPanel panel3 = new JPanel(new BorderLayout());
        panel3.add(panel);
        panel3.add(panel2, BorderLayout.SOUTH);

        return panel3;
    }

    /**
     * Category combo at the top, regex list in the middle and a read-only wrapping description
     * below; choosing a category refills the list and choosing an entry copies its regex and
     * description into the dialog.
     */
    private JPanel createListPane() {
        JPanel panel = new JPanel(new BorderLayout());
        _cmbCategory = new JComboBox();
        _cmbCategory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCategoryChanged();
            }
        });
        panel.add(_cmbCategory, BorderLayout.NORTH);

        _lstRegex = new JList(new DefaultListModel());
        _lstRegex.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                doListChanged();
            }
        });
        panel.add(new JScrollPane(_lstRegex));

        _txtDesc = new JTextArea(3, 10);
        _txtDesc.setWrapStyleWord(true);
        _txtDesc.setEditable(false);
        _txtDesc.setBorder(new TitledBorder(LABEL_DESCRIPTION));
        _txtDesc.setLineWrap(true);
        panel.add(_txtDesc, BorderLayout.SOUTH);
        panel.setMinimumSize(_txtDesc.getMinimumSize());

        return panel;
    }

    /**
     * Rebuilds the categories from a CSV file whose rows hold category, label, regex and
     * description; rows of any other length, or whose first column starts with #, are skipped.
     * Rows with the same category name are grouped under one combo entry in file order, e.g. the
     * row Numbers,Digits,[0-9]+,Only digits adds Digits to the Numbers category.
     */
    public void load(File f, String enc) throws IOException {
        FileInputStream is = new FileInputStream(f);
        try {
            CSVParserImpl parser = new CSVParserImpl(is, enc);

            // Clearing first makes a reload replace the categories instead of appending to them.
            _cmbCategory.removeAllItems();

            for (String[] line = parser.readNext(); line != null; line = parser.readNext()) {
                if (line.length != 4 || line[0].startsWith("#"))
                    continue;
                NamedList list = getCategory(line[0]);
                list.add(new Info(line[1], line[2], line[3]));
            }
        } finally {
            is.close();
        }
        // Fills the list for whichever category the combo now selects.
        doCategoryChanged();

        _file = f;
        _encoding = enc;
        // Recorded after reading, so doCheckFile reloads only when the file changes again.
        _lastModified = f.lastModified();
    }

    /**
     * Searches the combo by exact name; an unknown name creates a NamedList whose toString returns
     * its name, so the combo shows it, and appends it to the combo.
     */
    private NamedList getCategory(String name) {
        for (int i = 0; i < _cmbCategory.getItemCount(); i++) {
            NamedList list = (NamedList) _cmbCategory.getItemAt(i);
            if (list.getName().equals(name))
                return list;
        }

        NamedList list = new NamedList(name) {
            public String toString() {
                return getName();
            }
        };

        _cmbCategory.addItem(list);

        return list;
    }

    /**
     * Does nothing when the combo has no selection; otherwise replaces the list model with the
     * selected category's entries in order.
     */
    private void doCategoryChanged() {
        NamedList list = (NamedList) _cmbCategory.getSelectedItem();
        if (list == null)
            return;
        DefaultListModel model = (DefaultListModel) _lstRegex.getModel();
        model.clear();
        for (int i = 0; i < list.size(); i++) {
            model.addElement(list.get(i));
        }
    }

    /**
     * Ignores a cleared selection, so refilling the list leaves the current regex and description
     * in place.
     */
    private void doListChanged() {
        Info info = (Info) _lstRegex.getSelectedValue();
        if (info == null)
            return;
        _txtRegex.setText(info.regexp);
        _txtDesc.setText(info.desc);
    }

    /**
     * Creates the test function from _testClass and returns quietly when ClassUtil yields null.
     * Every current property, including the regex from the text field, is set on it as a name and
     * string pair; it then runs with a null first argument, the input text as its single input and
     * a string output value whose text becomes the result. Compile and mapper errors are shown in
     * a dialog.
     */
    private void doTest() {
        Function f = (Function) ClassUtil.newInstance(_testClass, Function.class);
        if (f == null)
            return;

        try {
            for (Iterator it = getProperties(); it.hasNext();) {
                Property prop = (Property) it.next();
                f.setProperty(prop.getName(), prop.getValueAsString());
            }

            Value[] in = new Value[1];
            in[0] = new Value(_txtInput.getText());
            Value out = new Value(Value.TYPE_STRING);

            f.execute(null, in, out);

            _txtResult.setText(out.strValue());
        } catch (CompileException e) {
            MessageDialog.showError(e);
        } catch (MapperException e) {
            MessageDialog.showError(e);
        }
    }

    /**
     * Opens the loaded CSV file through Browser; does nothing before a file has been loaded.
     */
    private void doEdit() {
        if (_file != null)
            Browser.getInstance().run(_file);
    }

    /**
     * Reloads only when the file's timestamp is newer than at the last load; read errors are shown
     * in a dialog because this runs from a window event.
     */
    private void doCheckFile() {
        if (_file != null && _file.lastModified() > _lastModified) {
            try {
                load(_file, _encoding);
            } catch (IOException e) {
                MessageDialog.showError(e);
            }
        }
    }

    /**
     * Ends an active inspector edit so the typed value reaches its property before values are
     * read.
     */
    private void stopEditing() {
        TableCellEditor editor = _inspector.getCellEditor();
        if (editor != null)
            editor.stopCellEditing();
    }

    /**
     * One CSV row; toString returns the label, so the JList shows labels.
     */
    private static class Info {
        public String label;
        public String regexp;
        public String desc;

        public Info(String l, String r, String d) {
            label = l;
            regexp = r;
            desc = d;
            // Turns each backslash followed by n into a real line break, so the text first\nsecond
            // in the file shows on two lines in the description area.
            if (desc != null)
                desc = desc.replace("\\n", "\n");
        }

        public String toString() {
            return label;
        }
    }
}
