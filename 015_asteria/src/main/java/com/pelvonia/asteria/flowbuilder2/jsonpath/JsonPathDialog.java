/*
 * Modal dialog for editing a JSONPath against a sample JSON document. Loading a sample parses it
 * with JsonDefImporter into a JSONFieldDefinition, which fills the tree model and a new
 * JsonPathBuilder. Selecting a tree node shows its built path, Copy moves that path into the
 * editable path field, the variable tabs insert references at that field's cursor, and Test opens
 * JsonPathTestDialog on the current sample and field. OK, Cancel and closing only hide the dialog,
 * so callers read isOK, getPath and isSaveSampleInstance afterwards.
 */
package com.pelvonia.asteria.flowbuilder2.jsonpath;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.macro.MacroItem;
import com.pelvonia.asteria.flowbuilder2.macro.MacroItemFactory;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldJSON;
import com.pelvonia.asteria.flowbuilder2.stream.field.JSONFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedField;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.JSONOption;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.JsonDefImporter;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.gui.util.FileFilterImpl;
import com.pelvonia.swing.tree.JTreeEx;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class JsonPathDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    /**
     * Last accepted sample text, handed to the test dialog and returned by getSampleInstance; null
     * until a sample is set.
     */
    private String _jsonString;
    /**
     * Read by getResource, so it must be assigned before any panel that looks up resource text is
     * built.
     */
    private Component _component;
    /* メインパネル */
    protected JCheckBox _chkSaveSample;

    protected JTextField _selectedPathField;
    protected JTextField _pathField;
    protected JTreeEx _tree;
    protected JButton _copyButton;
    /* データ */
    protected JsonPathBuilder _builder;
    private JTabbedPane _variableTabbedPane;
    /**
     * Becomes true only through the OK button; Cancel and the window close leave it unchanged.
     */
    private boolean _bOK = false;
    /**
     * Holds the definition the tree shows; setJson replaces it together with _builder so the
     * builder's field indexes match the tree.
     */
    private NodeTreeModel _model;

    /**
     * Prefix for flow, system and stream variable entries; external variables use $exvar. instead.
     */
    private static final String VAR_MARK = "$";

    public JsonPathDialog(Frame mainFrame, String displayName, JsonPathProperty prop) {
        super(mainFrame, displayName, true);
        init(prop);
    }

    public JsonPathDialog(Dialog mainFrame, String displayName, JsonPathProperty prop) {
        super(mainFrame, displayName, true);
        init(prop);
    }

    protected void init(JsonPathProperty prop)  {
        // The cast assumes the property's owner is a Component. The model must exist before
        // createTreePane hands it to the tree, and _component before the variable and foot panels
        // ask it for resource text.
        this._component = (Component) prop.getOwner();
        _model = new NodeTreeModel();
        // Hiding rather than disposing keeps the path, flag and checkbox readable by the caller
        // after the window closes.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        setSize(new Dimension(800, 600));


        JPanel pnlHead = createHeadPanel();

        JScrollPane treePane = createTreePane();
        JPanel variablePanel = createVariablePanel();
        var centerPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePane, variablePanel);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // 表示時にサイズが確定してから分割位置を設定する
                centerPane.setDividerLocation(0.6);
            }
        });
        centerPane.setDividerSize(5);

        JPanel pnlFoot = createFootPanel();

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout(10, 10));
        mainPanel.setBorder(new EmptyBorder(5, 10, 5, 10));
        mainPanel.add(pnlHead, BorderLayout.NORTH);
        mainPanel.add(centerPane);
        mainPanel.add(pnlFoot, BorderLayout.SOUTH);
        this.add(mainPanel);
    }

    private String getResource(String key) {
        return _component.getMetaData().getResource(key);
    }

    /**
     * サンプルJSONの読み込み範囲の作成
     */
    private JPanel createHeadPanel() {
        JPanel headPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        _chkSaveSample = new JCheckBox(UI.XPATH_SAVE_SAMPLE);
        // Stays disabled until setSampleInstance receives a non-null sample.
        _chkSaveSample.setEnabled(false);
        JButton btnLoadSample = new JButton(UI.XPATH_LOAD_SAMPLE);

        btnLoadSample.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = FileChooserUtil.getInstance();
                FileFilter filter = createFileFilter();
                chooser.addChoosableFileFilter(filter);
                chooser.setFileFilter(filter);
                // Cancelling the chooser changes nothing. For an approved file, its folder is
                // remembered for the next chooser, and read or parse errors are shown in an error
                // dialog instead of propagating.
                if (chooser.showOpenDialog(JsonPathDialog.this) != JFileChooser.APPROVE_OPTION) {return;}
                FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());
                try {
                    setSampleInstance(chooser.getSelectedFile());
                } catch(Exception ex) {
                    MessageDialog.showError(ex);
                }
            }
        });
        headPanel.add(btnLoadSample);
        headPanel.add(_chkSaveSample);
        return headPanel;
    }

    /**
     * 構造ツリーの作成
     */
    private JScrollPane createTreePane() {
        _tree = new JTreeEx(_model) {
            private static final long serialVersionUID = 1L;

            @Override
            public String convertValueToText(Object value, boolean selected,
                    boolean expanded, boolean leaf, int row, boolean hasFocus) {
                // Routes every node label through convertTreeItem, so JSON fields show their name,
                // with [] for repeated ones, instead of their toString.
                value = convertTreeItem(value);
                return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
            }
        };
        _tree.addTreeSelectionListener(createTreeSelectionListener());
        _tree.setRootVisible(true);
        return new JScrollPane(_tree);
    }

    /**
     * 変数タブの作成
     */
    private JPanel createVariablePanel() {
        JPanel variablePanel = new JPanel(new BorderLayout());

        _variableTabbedPane = createVariableTabbedPane();

        JPanel paramPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton insertButton = new JButton(getResource("BUTTON_INSERT_AT_CURSOR"));
        insertButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Assumes each tab is a JScrollPane wrapping a JList, as getScrollPane builds
                // them; nothing is inserted when no entry is selected.
                JScrollPane selectedPane = (JScrollPane)_variableTabbedPane.getSelectedComponent();
                JList selectedList = (JList)selectedPane.getViewport().getView();
                Object selectedValue = selectedList.getSelectedValue();
                if(selectedValue == null) return;

                String selectedString = selectedValue.toString();
                // Replaces the selected text of the path field, or inserts at its caret when
                // nothing is selected. _pathField is built later in init but is only read here at
                // click time.
                _pathField.replaceSelection(selectedString);
            }
        });

        paramPanel.add(insertButton);

        variablePanel.add(_variableTabbedPane);
        variablePanel.add(paramPanel, BorderLayout.SOUTH);

        return variablePanel;
    }

    /**
     * フットパネルの作成
     */
    private JPanel createFootPanel() {
        JPanel footPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        footPanel.setLayout(layout);
        // One constraints object is reused for every cell. setConstraints copies it, so each later
        // change affects only the components placed after it, and any value not reset carries
        // over.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;

        Insets defaultInsets = new Insets(0, 0, 0, 5);

        JLabel selectedPathLabel = new JLabel(UI.XPATH_SELECTED_PATH);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = defaultInsets;
        layout.setConstraints(selectedPathLabel, constraints);
        footPanel.add(selectedPathLabel);

        _selectedPathField = new JTextField(40);
        // Read-only; only the tree selection listener fills it, and Copy moves its text into
        // _pathField.
        _selectedPathField.setEditable(false);
        constraints.gridx = 1;
        layout.setConstraints(_selectedPathField, constraints);
        footPanel.add(_selectedPathField);

        _copyButton = new JButton(getResource("COPY_BUTTON"));
        _copyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _pathField.setText(_selectedPathField.getText());
            }
        });
        constraints.gridx = 0;
        constraints.gridy = 1;
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the copy button takes its own row.
        // The rows are 0 for the selected path, 1 for Copy, 2 for the editable path and 3 for the
        // buttons.
        constraints.gridwidth = 0;
        constraints.anchor = GridBagConstraints.CENTER;
        layout.setConstraints(_copyButton, constraints);
        footPanel.add(_copyButton);

        JLabel targetPathLabel = new JLabel(getResource("JSONPATH"));
        constraints.gridx = 0;
        constraints.gridy = 2;
        // Span and anchor are set back here; otherwise the copy button's values would carry over
        // to this label.
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(targetPathLabel, constraints);
        footPanel.add(targetPathLabel);

        _pathField = new JTextField(40);
        constraints.gridx = 1;
        constraints.gridy = 2;
        layout.setConstraints(_pathField, constraints);
        footPanel.add(_pathField);

        JPanel buttonPanel = createButtonPanel();
        constraints.gridx = 0;
        constraints.gridwidth = 0;
        constraints.gridy = 3;
        constraints.anchor = GridBagConstraints.CENTER;
        layout.setConstraints(buttonPanel, constraints);
        footPanel.add(buttonPanel);

        return footPanel;
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        JButton testButton = new JButton(UI.LABEL_TEST);

        testButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // Passes the live path field rather than its text, together with the current
                // sample string, which is null when no sample was loaded.
                JsonPathTestDialog dialog = new JsonPathTestDialog(JsonPathDialog.this,_component);
                dialog.setJson(_jsonString);
                dialog.setTextField(_pathField);
                dialog.setLocationRelativeTo(JsonPathDialog.this);
                dialog.setComponent(_component);
                dialog.setVisible(true);
            }
        });
        JButton btnOK = new JButton(UI.OK);
        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _bOK = true;
                setVisible(false);
            }
        });
        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(btnOK);

        Action acClose = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // Only hides and leaves _bOK unchanged, so the caller can tell Cancel or close
                // apart from OK.
                setVisible(false);
            }
        };

        JButton cancelButton = new JButton(UI.CANCEL);
        cancelButton.addActionListener(acClose);

        buttonPanel.add(testButton);
        buttonPanel.add(btnOK);
        buttonPanel.add(cancelButton);
        return buttonPanel;
    }

    /**
     * 変数のタブペインの作成
     */
    private JTabbedPane createVariableTabbedPane() {
        JTabbedPane tabbedPane = new JTabbedPane();

        Application app = Application.getInstance();
        // Requires the application's current context to hold a flow; its flow variables and
        // external variables fill the first and third tabs.
        Flow flow = ContextUtil.getFlowContext(app.getCurrentContext()).getFlow();

        List<String> flowVariableList = getFlowVariableList(flow);
        // Tab order is only display order; the insert button reads whichever tab is selected.
        tabbedPane.add(UI.LABEL_FLOW_VARIABLES, getScrollPane(flowVariableList));

        List<String> systemVariableList = getSystemVariableList();
        tabbedPane.add(UI.LABEL_SYSTEM_VARIABLES, getScrollPane(systemVariableList));

        List<String> externalVariableList = getExternalVariableList(flow);
        tabbedPane.add(UI.LABEL_EXTERNAL_VARIABLES, getScrollPane(externalVariableList));

        List<String> streamVariableList = getStreamVariableList();
        tabbedPane.add(UI.LABEL_STREAM_VARIABLES, getScrollPane(streamVariableList));

        return tabbedPane;
    }

    private JScrollPane getScrollPane(List<String> list) {
        JList<String> jlist = new JList<>(list.toArray(new String[0]));
        JScrollPane scrollPane = new JScrollPane(jlist);
        // Neither the list nor its scroll pane can take keyboard focus, so clicking an entry does
        // not move focus onto the list.
        jlist.setFocusable(false);
        scrollPane.setFocusable(false);
        return scrollPane;
    }

    private List<String> getFlowVariableList(Flow flow) {
        return getVariableList(MacroItemFactory.createFlowVarItem(flow.getFlowVariables()));
    }

    private List<String> getSystemVariableList() {
        return getVariableList(MacroItemFactory.createSysVarItem());
    }

    private List<String> getExternalVariableList(Flow flow) {
        List<String> exVarList = new ArrayList<>();
        List<ExternalVariables> externalVariables = flow.getExternalVariables();
        // A flow without an external variable list yields an empty tab; each variable set adds its
        // entries with the $exvar. prefix.
        if(externalVariables != null) {
            for(ExternalVariables exVarSet : externalVariables) {
                exVarList.addAll(getVariableList(MacroItemFactory.createExVarItem(exVarSet), "$exvar."));
            }
        }
        return exVarList;
    }

    private List<String> getStreamVariableList() {
        List<ComponentOutputConnector> previousConnectorList = _component.getPreviousOutputConnectorList();
        MacroItemFactory factory = new MacroItemFactory(false);
        List<String> streamVariableList = new ArrayList<>();
        // Adds one group of stream entries per output connector feeding this component; with no
        // connectors the tab is empty.
        for(ComponentOutputConnector previousComponent : previousConnectorList) {
            streamVariableList.addAll(getVariableList(factory.createStreamVarItem(previousComponent, "stream")));
        }
        return streamVariableList;
    }

    private List<String> getVariableList(MacroItem item) {
        return getVariableList(item, VAR_MARK);
    }

    private List<String> getVariableList(MacroItem item, String prefix) {
        // Each entry is the prefix, the parent item's name and the child's name joined with no
        // separator, so any separator must come from the names. An item without children yields an
        // immutable empty list.
        var childItems = item.getItems();
        if(childItems == null) return Collections.emptyList();

        List<String> varStringList = new ArrayList<>();
        for(MacroItem childItem : childItems) {
            varStringList.add(prefix + item.getName() + childItem.getName());
        }
        return varStringList;
    }

    /**
     * 現在選択しているパスを表示する
     */
    protected TreeSelectionListener createTreeSelectionListener() {
        return  new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                TreePath path = e.getPath();
                String s = null;
                // With no builder yet, the selected-path field keeps its old text and the copy
                // button is disabled. A built path always starts with $, so Copy is enabled
                // whenever a path was computed.
                if(path != null && _builder != null) {
                    // Assumes tree nodes are NestedField instances from the model.
                    NestedField f = (NestedField)path.getLastPathComponent();
                    s = _builder.getPath(f);
                    _selectedPathField.setText(s);
                }
                _copyButton.setEnabled(s != null && s.length() > 0);
            }
        };
    }

    public NestedFieldDefinition getFieldDefinition() {
        return _model.getFieldDefinition();
    }

    public void setFieldDefinition(NestedFieldDefinition fieldDefinition) {
        _model.setFieldDefinition(fieldDefinition);
    }

    public void setSaveSampleInstance(boolean saveSample) {
        _chkSaveSample.setSelected(saveSample);
    }

    /**
     * サンプルインスタンスを保存するかどうかを返す
     */
    public boolean isSaveSampleInstance() {
        return _chkSaveSample.isSelected();
    }

    /**
     * ダイアログで「OK」を選択したかどうかを返す
     */
    public boolean isOK() {
        return _bOK;
    }

    public String getPath() {
        return _pathField.getText();
    }

    public void setPath(String path) {
        _pathField.setText(path);
    }

    /**
     * ツリーセルのレンダラを返す。
     */
    protected TreeCellRenderer getTreeCellRenderer() {
        return null;
    }

    protected NestedField getSelectedField() {
        // Null when nothing is selected; otherwise the node at the end of the selection path,
        // assumed to be a NestedField.
        TreePath path = _tree.getSelectionPath();
        if(path == null) {
            return null;
        }
        return (NestedField)path.getLastPathComponent();
    }

// ----------------------------------------------------------------------------
//  以下 サンプルJSONを制御するためのメソッド群
// ----------------------------------------------------------------------------
    /**
     * 構造ツリーのモデルデータをセットする。
     */
    public void setJson(JSONFieldDefinition json) {
        // Identity check: passing the definition already shown does nothing, so the tree and
        // builder are not rebuilt.
        if(getFieldDefinition() != json) {
            setFieldDefinition(json);
            _builder = new JsonPathBuilder(json);
        }
    }

    protected FileFilter createFileFilter() {
        return new FileFilterImpl(UI.FILE_DESCRIPTION_JSON, "json");
    }

    /**
     * 指定ファイルのサンプルインスタンスを設定する
     */
    protected void setSampleInstance(File file) throws Exception {
        // Files.readString decodes as UTF-8 and throws on bytes that are not valid UTF-8; the load
        // button reports that as an error.
        setSampleInstance(Files.readString(file.toPath()));
    }

    /**
     * 指定文字列のサンプルインスタンスを設定する
     */
    public void setSampleInstance(String json) throws Exception {
        // Compares references, not content. The same String object is ignored, while an equal but
        // distinct string is parsed again.
        if(this._jsonString != json) {
            // A null sample disables the save checkbox and skips parsing. The tree keeps its
            // previous definition while _jsonString becomes null.
            _chkSaveSample.setEnabled(json != null);

            if(json != null) {
                // Encoded in UTF-8, the charset the importer reads the bytes back with.
                try (InputStream inputStream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));) {
                    JsonDefImporter importer = new JsonDefImporter();
                    JSONOption opt = new JSONOption();
                    // Parses with default JSONOption settings; the resulting definition replaces
                    // the tree model and the builder through setJson.
                    var jsonField =  importer.importFrom(inputStream, opt);
                    setJson(jsonField);                    
                }
            }
            // Taken only after it parsed, so a sample that throws leaves the previous one.
            this._jsonString = json;
        }
    }

    /**
     * 本ダイアログで読み込んだサンプルインスタンスを返す。サンプルインスタンスが読み込まれていない場合は<code>null</code>
     * を返す。
     */
    public String getSampleInstance() {
        // Null when no sample has been accepted or the last one set was null.
        if(_jsonString == null) {
            return null;
        }
        else {
            return _jsonString;
        }
    }
    
    protected Object convertTreeItem(Object obj) {
        // Values that are not FieldJSON pass through unchanged, so the tree falls back to their
        // own text; e.g. a repeated field named items shows as items[].
        if(obj instanceof FieldJSON field) {
            if(field.isRepeat()) {
                return field.getName() + "[]";
            } else {
                return field.getName();
            }
        } else {
            return obj;
        }
    }
}
