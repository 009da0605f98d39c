/*
 * Builds the panel shown in execution mode: a toolbar of the manager's debugger actions on top,
 * and below it a component label above tabs for component properties, stream text and variables.
 * setRunningStatus fills all of these from one RunningStatus for a given flow, and it adds,
 * refreshes or removes an extra mapper tab depending on the component that was reached. Toolbar
 * actions that carry an accelerator key are bound in this panel's input and action maps under the
 * manager's own keys, so their shortcuts work while focus is anywhere inside the panel.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.gui.property.Property;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * 実行モード時のデバッガペインです。
 */
public class DebuggerPane extends JPanel {

    /** 実行状態。 **/
    private RunningStatus _status;
    /** コンポーネント名ラベル。 **/
    private JLabel _componentLabel;
    /** コンポーネントのプロパティ。 **/
    private RSComponentTableModel _cpModel;
    /** ストリーム。 **/
    private JTextArea _txtStream;
    /** 変数ビュー。 **/
    private VariableListView _varView;
    /** タブペイン。 **/
    private JTabbedPane _tabPane;

    /**
     * コンストラクタ。
     * @param dm Debugger Manager
     */
    public DebuggerPane(DebuggerManager dm) {
        // The order of these calls sets the button order; the separators split run control,
        // stepping and the breakpoint action into groups.
        super(new BorderLayout());
        JToolBar toolbar = new JToolBar();
        toolbar.add(getAction(dm, "Debugger.Stop"));
        toolbar.add(getAction(dm, "Debugger.Resume"));
        toolbar.add(getAction(dm, "Debugger.Suspend"));
        toolbar.addSeparator();
        toolbar.add(getAction(dm, "Debugger.StepOver"));
        toolbar.add(getAction(dm, "Debugger.StepIn"));
        toolbar.add(getAction(dm, "Debugger.StepOut"));
        toolbar.add(getAction(dm, "Debugger.RunHere"));
        toolbar.addSeparator();
        toolbar.add(getAction(dm, "Debugger.BreakPoint"));
        add(toolbar, BorderLayout.NORTH);

        JPanel pnlMain = new JPanel(new BorderLayout());

        /** コンポーネント名ラベル **/
        _componentLabel = new JLabel();

        _tabPane = new JTabbedPane();
        _tabPane.setFocusable(true);

        /** コンポーネントのプロパティテーブル **/
        _cpModel = new RSComponentTableModel();
        RSComponentTable tblCompo = new RSComponentTable(_cpModel);
        // Tabs are titled with UI constants; setRunningStatus later finds the mapper tab by its
        // title through indexOfTab.
        _tabPane.add(UI.LABEL_PROPERTY, new JScrollPane(tblCompo));

        /** ストリームのテキスト **/
        JPanel pnlStream = new JPanel(new BorderLayout());
        _txtStream = new JTextArea();
        _txtStream.setWrapStyleWord(true);
        _txtStream.setEditable(false);
        pnlStream.add(new JScrollPane(_txtStream));
        JPanel pnlStreamFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // GetAllStream is not on the toolbar but on a button under the stream text; it is fetched
        // directly from the manager, so no accelerator binding is made for it.
        JButton btnStream = new JButton(dm.getAction("Debugger.GetAllStream"));
        pnlStreamFoot.add(btnStream);
        pnlStream.add(pnlStreamFoot, BorderLayout.SOUTH);
        _tabPane.add(UI.TITLE_STREAM, pnlStream);

        /** 変数のツリービュー **/
        _varView = new VariableListView();
        _tabPane.add(UI.TITLE_VARIABLES, new JScrollPane(_varView));

        pnlMain.add(_componentLabel, BorderLayout.NORTH);
        pnlMain.add(_tabPane, BorderLayout.CENTER);
        add(pnlMain, BorderLayout.CENTER);
    }

    private JTabbedPane getTabbedPane() {
        return _tabPane;
    }

    /**
     * Looks up the action by key and, if it has an accelerator, maps that keystroke to the key in
     * the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT input map and the key to the action in the action
     * map; it returns the action whether or not it has an accelerator.
     */
    private Action getAction(DebuggerManager dm, String key) {
        Action a = dm.getAction(key);
        KeyStroke stroke = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
        if (stroke != null) {
            InputMap imap =
                getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            imap.put(stroke, key);
            ActionMap amap = getActionMap();
            amap.put(key, a);
        }

        return a;
    }

    /**
     * 実行状態を参照して画面に表示します。
     * @param rs 実行状態
     */
    public void setRunningStatus(Flow flow, RunningStatus rs) {
        _status = rs;

        String cname = rs.getComponentName();
        // A name ending in "#End" is reduced to the text before its last '#', e.g. "Loop1#End"
        // becomes "Loop1" and "A#B#End" becomes "A#B".
        if (cname != null && cname.endsWith("#End")) {
            cname = cname.substring(0, cname.lastIndexOf('#'));
        }
        // If the flow has no object by that name, c is null and the label and property table keep
        // showing the previous component.
        Component c = (Component) flow.getObject(cname);
        if (c != null) {
            _componentLabel.setIcon(c.getIcon());
            _componentLabel.setText(c.getName());
            _cpModel.setRunningStatus(c, rs);
        }

        String stream = null;
        // Stream return type 2 shows the text from getPartOfStream; type 1 converts the whole
        // stream, and any other type leaves the text empty.
        if (rs.getStreamReturnType() == 2) {
            stream = rs.getPartOfStream();
        } else if (rs.getStreamReturnType() == 1 &&
                   rs.getStream() != null) {
            try {
                stream = StreamUtil.getStreamStr(rs.getStream());
            } catch (StreamException e) {
                // If the conversion fails, the exception message is shown in place of the stream
                // text.
                stream = e.getMessage();
            }
        }
        // Null is turned into an empty string so that the text area is cleared instead of keeping
        // the previous stream.
        if (stream == null) {
            stream = "";
        }
        _txtStream.setText(stream);

        // The view is cleared first so that variable lists from the previous status do not pile
        // up.
        _varView.clear();
        _varView.setStatus(rs.getStatusStr());
        VariableList vl = rs.getFlowVariables();
        // Flow and stream variables are shown only when non-empty, while the external variable
        // lists below are added whenever they are non-null, even if empty.
        if (vl != null && vl.size() > 0) {
            _varView.addVariableList(UI.LABEL_FLOW_VARIABLES, vl);
        }
        vl = rs.getStreamVariables();
        if (vl != null && vl.size() > 0) {
            _varView.addVariableList(UI.LABEL_STREAM_VARIABLES, vl);
        }
        Map map = rs.getExternalVariablesMap();
        if (map != null && map.size() > 0) {
            Iterator it = map.values().iterator();
            while (it.hasNext()) {
                ExternalVariables ev = (ExternalVariables) it.next();
                vl = ev._getRequestVariables();
                if (vl != null) {
                    // Each external list is labelled with the variables name plus a scope in
                    // parentheses, e.g. "ev1(" + UI.LABEL_REQUEST_VARIABLES + ")".
                    _varView.addVariableList(ev._getVariablesName() + "(" +
                                             UI.LABEL_REQUEST_VARIABLES + ")",
                                             vl);
                }
                vl = ev._getSessionVariables();
                if (vl != null) {
                    _varView.addVariableList(ev._getVariablesName() + "(" +
                                             UI.LABEL_SESSION_VARIABLES + ")",
                                             vl);
                }
                vl = ev._getApplicationVariables();
                if (vl != null) {
                    _varView.addVariableList(ev._getVariablesName() + "(" +
                                             UI.LABEL_APPLICATION_VARIABLES + ")",
                                             vl);
                }
            }
        }
        vl = rs.getSystemVariables();
        if (vl != null && vl.size() > 0) {
            VariableList vl2 = new VariableList();
            for (int i = 0; i < vl.size(); i++) {
                String name = vl.getName(i);
                Value v = vl.getValue(i);
                // System variables are renamed to their display names; a name with no definition
                // from AppUtil.getSystemVar is dropped, and the category is still added even if
                // every name is dropped.
                NameDef varDef = AppUtil.getSystemVar(name);
                if (varDef != null) {
                    vl2.putValue(varDef.getDisplayName(), v);
                }
            }
            _varView.addVariableList(UI.LABEL_SYSTEM_VARIABLES, vl2);
        }

        JTabbedPane tab = getTabbedPane();
        // idx is -1 when no mapper tab exists yet.
        int idx = tab.indexOfTab(UI.LABEL_MAPPER);
        DebuggerManager dm = ((DesignerApp)Application.getInstance()).getDebuggerManager();
        // The mapper tab appears only for a component whose object name is "Mapper2" and only when
        // the status asks for a mapping dump.
        if (c != null && "Mapper2".equals(c.getObjectName()) &&
            rs.isDumpMapping()) {
            MappingSimulateContext msctx =
                new MappingSimulateContext((Mappings) c.getAttribute(Mappings.KEY));
            MappingDumpPane pane;
            // An existing pane is reused and given the new context, so the tab keeps its position
            // instead of being added again.
            if (idx == -1) {
                pane = new MappingDumpPane(msctx);
                tab.addTab(UI.LABEL_MAPPER, pane);
            } else {
                pane = (MappingDumpPane) tab.getComponentAt(idx);
                pane.setContext(msctx);
            }
            boolean loopComponent = false;
            // Only the first property of type "loopProcess" counts; its value is compared to
            // "true" ignoring case, and a component without one is treated as non-looping.
            for (Iterator itr = c.getProperties(); itr.hasNext();) {
                Property p = (Property)itr.next();
                if ("loopProcess".equals(p.getType())) {
                    loopComponent = "true".equalsIgnoreCase(p.getValueAsString());
                    break;
                }
            }
            // The request id comes from the manager's current debugger, so a current debugger must
            // be set whenever a mapping dump is shown.
            pane.initPane(loopComponent,
                          dm.getCurrentDebugger().getRequestId());
            tab.setSelectedComponent(pane);
        } else {
            // For any other component, the mapper tab is removed so that an old dump is not left
            // on screen.
            if (idx != -1) {
                tab.remove(idx);
            }
        }
    }
}
