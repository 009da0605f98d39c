/*
 * Swing panel that edits the settings of a SOAP trigger: a target object URI, an operation name,
 * an optional endpoint, a style and a use, plus a project and flow picker held in a
 * ProjectComponentSet. setController fills the URI choices from the controller's existing SOAP
 * triggers, and setTrigger loads a trigger, or defaults, into the fields. createTrigger validates
 * the fields and builds a new SOAPTrigger. setup places this panel and the picker into a
 * TriggerTablePane and hooks listeners, and cleanup undoes those same steps, so the two calls must
 * be paired. Each edit of the flow text runs doFlowChanged, which reads the project document and
 * presets URI, operation name and style from the chosen flow's start definition.
 */
package com.pelvonia.asteria.tm.trigger.soap;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.flow.FlowInfo;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.trigger2.SOAPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerException;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowengine2.webservice.SOAPHelper;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldXML;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.tm.gui.ProjectComponentSet;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.trigger.AbstractTriggerPanel;
import com.pelvonia.asteria.tm.trigger.CommonSettingPanel;
import com.pelvonia.asteria.tm.trigger.TriggerSettingController;
import com.pelvonia.asteria.tm.trigger.TriggerTablePane;
import com.pelvonia.gui.util.GuiUtil;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.gui.util.TextHandler;
import com.pelvonia.ipex.util.NameCharacter;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import org.w3c.dom.Document;

/** SOAP Web サービストリガパネルの実装クラスです。 */
public class SOAPPanel extends AbstractTriggerPanel {
    private JLabel _lblTargetObjectURI, _lblOperationName, _lblEndpoint, _lblStyle, _lblUse;

    /**
     * Style offers rpc and document, and use offers encoded and literal; while document is
     * selected, the style listener pins use to literal and disables it.
     */
    private JComboBox _cmbTargetObjectURI, _cmbStyle, _cmbUse;
    private JTextField _txtOperationName, _txtEndpoint;

    /**
     * Project and flow picker; setup places its components in the common setting panel rather than
     * in this panel.
     */
    private ProjectComponentSet _projectSet;

    /**
     * Returns the live picker instance held by this panel, so callers see and change the same
     * state that createTrigger reads.
     */
    public ProjectComponentSet getMainFlowField() {
        return _projectSet;
    }

    /**
     * Once setup has registered it, this runs on every change of the flow text and re-derives the
     * SOAP fields from the currently chosen project and flow.
     */
    private TextHandler _projectSetListener = new TextHandler() {
        public void textChanged(String text) {
            doFlowChanged(_projectSet.getProjectName(), _projectSet.getFlowName());
        }
    };

    public SOAPPanel() {
        super(new SpringLayout());

        setBorder(BorderFactory.createTitledBorder(UI.LABEL_SOAP_SETTING));

        SpringLayout layout = (SpringLayout) getLayout();

        _lblTargetObjectURI = new JLabel(UI.LABEL_SOAP_TARGETOBJECTURI);
        _lblOperationName = new JLabel(UI.LABEL_SOAP_OPERATION);
        _lblEndpoint = new JLabel(UI.LABEL_SOAP_ENDPOINT);
        _lblStyle = new JLabel(UI.LABEL_SOAP_STYLE);
        _lblUse = new JLabel(UI.LABEL_SOAP_USE);

        // Editable, so a URI that is not in the list can be typed; the default URN added here
        // stays only until setController rebuilds the list.
        _cmbTargetObjectURI = new JComboBox<String>();
        _cmbTargetObjectURI.addItem("urn:asteria-service-flowservice");
        _cmbTargetObjectURI.setEditable(true);
        _txtOperationName = new JTextField(40);
        _txtEndpoint = new JTextField(20);

        _cmbStyle = new JComboBox<String>();
        _cmbStyle.addItem("rpc");
        _cmbStyle.addItem("document");
        // Registered after both style items are added, so the automatic selection of the first
        // item does not reach this listener before _cmbUse is assigned.
        _cmbStyle.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Document style only pairs with literal use, so use is forced and locked;
                // switching back to rpc re-enables the box but keeps its current value.
                if ("document".equals(_cmbStyle.getSelectedItem())) {
                    _cmbUse.setSelectedItem("literal");
                    _cmbUse.setEnabled(false);
                } else {
                    _cmbUse.setEnabled(true);
                }
            }
        });
        GuiUtil.adjustPreferredSize(_cmbStyle);

        _cmbUse = new JComboBox<String>();
        _cmbUse.addItem("encoded");
        _cmbUse.addItem("literal");
        GuiUtil.adjustPreferredSize(_cmbUse);

        _projectSet = new ProjectComponentSet();

        // Every component must be a child of this panel before SpringLayout constraints can tie
        // rows to it.
        add(_lblTargetObjectURI);
        add(_lblOperationName);
        add(_lblEndpoint);
        add(_lblStyle);
        add(_lblUse);
        add(_cmbTargetObjectURI);
        add(_txtOperationName);
        add(_txtEndpoint);
        add(_cmbStyle);
        add(_cmbUse);

        // Rows are stacked top to bottom, each anchored below the field of the row before it. The
        // visual order is URI, operation, style, use, endpoint, which differs from the order in
        // which the labels were created.
        SpringLayoutUtil.makeLine(
                layout,
                this,
                this,
                this,
                new Component[] { _lblTargetObjectURI, _cmbTargetObjectURI },
                5,
                5,
                5);
        SpringLayoutUtil.makeLine(
                layout,
                this,
                this,
                _cmbTargetObjectURI,
                new Component[] { _lblOperationName, _txtOperationName },
                5,
                5,
                5);
        SpringLayoutUtil.makeLine(
                layout,
                this,
                this,
                _txtOperationName,
                new Component[] { _lblStyle, _cmbStyle },
                5,
                5,
                5);
        SpringLayoutUtil.makeLine(
                layout,
                this,
                this,
                _cmbStyle,
                new Component[] { _lblUse, _cmbUse },
                5,
                5,
                5);
        SpringLayoutUtil.makeLine(
                layout,
                this,
                this,
                _cmbUse,
                new Component[] { _lblEndpoint, _txtEndpoint },
                5,
                5,
                5);
    }

    /**
     * Does nothing when the same controller is set again; otherwise it binds the picker to the new
     * controller and rebuilds the URI choices.
     */
    public void setController(TriggerSettingController ctrl) {
        if (getController() != ctrl) {
            super.setController(ctrl);

            _projectSet.setProjectListProvider(ctrl);

            _cmbTargetObjectURI.removeAllItems();
            // The list keeps the default URN first, then each distinct URI of the controller's
            // SOAP triggers in trigger order. For triggers on urn:a, urn:b and urn:a, it yields
            // the default, urn:a, urn:b. A null controller leaves only the default.
            ArrayList<String> list = new ArrayList<String>();
            list.add("urn:asteria-service-flowservice");
            if (ctrl != null) {
                for (int i = 0; i < _ctrl.getTriggerCount(); i++) {
                    Trigger t = _ctrl.getTrigger(i);
                    if (t instanceof SOAPTrigger) {
                        SOAPTrigger st = (SOAPTrigger) t;
                        String tns = st.getTargetObjectURI();
                        if (!list.contains(tns))
                            list.add(tns);
                    }
                }
            }
            for (int i = 0; i < list.size(); i++)
                _cmbTargetObjectURI.addItem(list.get(i));
            // Width is recomputed because the longest URI may have changed.
            GuiUtil.adjustPreferredSize(_cmbTargetObjectURI);
        }
    }

    /**
     * A null trigger resets the fields to defaults: the default URN, empty operation and endpoint,
     * no flow, and document style with literal use. Any other trigger is cast to SOAPTrigger, so
     * only SOAP triggers may be passed.
     */
    public void setTrigger(Trigger t) {
        if (t == null) {
            _cmbTargetObjectURI.setSelectedItem("urn:asteria-service-flowservice");
            _txtOperationName.setText("");
            _txtEndpoint.setText("");
            _projectSet.setTriggerObject(null);
            // Selecting document fires the style listener, which already selects literal and
            // disables the use box.
            _cmbStyle.setSelectedItem("document");
            _cmbUse.setSelectedItem("literal");
        } else {
            SOAPTrigger st = (SOAPTrigger) t;
            _projectSet.setTriggerObject((TriggerObject) st.getRelatedObject());
            _cmbTargetObjectURI.setSelectedItem(st.getTargetObjectURI());
            _txtOperationName.setText(st.getOperationName());
            _txtEndpoint.setText(st.getEndpoint());
            _cmbStyle.setSelectedItem(st.getStyle());
            _cmbUse.setSelectedItem(st.getUse());
        }
    }

    /**
     * After showing an error dialog, returns null when the URI or the operation name is empty, so
     * callers must treat null as rejected input. The endpoint is optional and stays unset when
     * blank. The flow reference pairs the controller's user name with the picked project.
     */
    public Trigger createTrigger() throws TriggerException {
        String tns = (String) _cmbTargetObjectURI.getSelectedItem();
        String op = _txtOperationName.getText();
        String ep = _txtEndpoint.getText();
        if (tns == null || tns.length() == 0) {
            MessageDialog.showError(UI.NO_TARGET_OBJECT_URI);
            return null;
        }
        if (op == null || op.length() == 0) {
            MessageDialog.showError(UI.NO_SOAP_OPERATION);
            return null;
        }
        TriggerObject to =
                new TriggerObject(
                        new ProjectId(_ctrl.getUserName(), _projectSet.getProjectName()),
                        _projectSet.getFlowName());
        SOAPTrigger ret = new SOAPTrigger(tns, op, to);
        if (ep != null && ep.length() > 0)
            ret.setEndpoint(ep);
        ret.setStyle((String) _cmbStyle.getSelectedItem());
        ret.setUse((String) _cmbUse.getSelectedItem());
        return ret;
    }

    /**
     * Hides the session lifetime setting, aligns all label widths including the picker's flow
     * label, and adds the common panel as the fixed part and this panel as the varying part.
     */
    public void setup(final TriggerTablePane panel) {
        CommonSettingPanel pnlCommon = panel.getCommonSettingPanel();

        pnlCommon.setSessionLifetimeVisible(false);
        pnlCommon.adjustLabelWidth(
                new JLabel[] {
                    _lblTargetObjectURI,
                    _lblOperationName,
                    _lblEndpoint,
                    _projectSet.getFlowLabel(),
                    _lblStyle,
                    _lblUse
                });

        panel.add(pnlCommon, "fix");
        panel.add(this, "vary");

        // The picker's components are moved into the common panel's project area and laid out
        // there as one line.
        JPanel flowPanel = pnlCommon.getProjectComponentPanel();
        Component[] components = _projectSet.getComponents();
        for (int i = 0; i < components.length; i++)
            flowPanel.add(components[i]);
        SpringLayout layout = (SpringLayout) flowPanel.getLayout();
        SpringLayoutUtil.makeLine(layout, flowPanel, flowPanel, flowPanel, components, 5, 5, 5);
        // Ties the bottom of the project area to its last component, so the area is exactly as
        // tall as that line; this needs at least one picker component.
        layout.putConstraint("South", flowPanel, 0, "South", components[components.length - 1]);

        // The pane's shared listener is attached to every input so the pane is told of each edit;
        // the flow text also gets _projectSetListener.
        TriggerTablePane.ItemDocumentListener l = panel.getItemDocumentListener();
        _cmbTargetObjectURI.addItemListener(l);
        _txtOperationName.getDocument().addDocumentListener(l);
        _txtEndpoint.getDocument().addDocumentListener(l);
        _projectSet.getFlowText().getDocument().addDocumentListener(l);
        _projectSet.getFlowText().getDocument().addDocumentListener(_projectSetListener);

        _cmbStyle.addItemListener(l);
        _cmbUse.addItemListener(l);
    }

    /**
     * Reverses setup by removing both panels, the picker components and the same listeners.
     * Removal only takes effect if the pane returns the same listener instance it handed out in
     * setup. Session lifetime visibility is not restored here.
     */
    public void cleanup(final TriggerTablePane panel) {
        CommonSettingPanel pnlCommon = panel.getCommonSettingPanel();
        panel.remove(pnlCommon);
        panel.remove(this);

        JPanel flowPanel = pnlCommon.getProjectComponentPanel();
        Component[] components = _projectSet.getComponents();
        for (int i = 0; i < components.length; i++) flowPanel.remove(components[i]);

        TriggerTablePane.ItemDocumentListener l = panel.getItemDocumentListener();
        _cmbTargetObjectURI.removeItemListener(l);
        _txtOperationName.getDocument().removeDocumentListener(l);
        _txtEndpoint.getDocument().removeDocumentListener(l);
        _projectSet.getFlowText().getDocument().removeDocumentListener(l);
        _projectSet.getFlowText().getDocument().removeDocumentListener(_projectSetListener);

        _cmbStyle.removeItemListener(l);
        _cmbUse.removeItemListener(l);
    }

    /**
     * Does nothing unless both names are set. The flow's start definition decides the fields. With
     * no definition, or an XML definition without a root, the operation name comes from
     * getDefaultSOAPMethod. An XML root gives its local name as the operation and its namespace,
     * if any, as the URI. Any other definition also uses getDefaultSOAPMethod and forces rpc.
     * Compile and client errors are shown in a dialog, and fields set before the failure keep
     * their new values.
     */
    private void doFlowChanged(String projectName, String flowName) {
        if (projectName == null) {
            return;
        }
        if (flowName == null) {
            return;
        }
        try {
            // 開始フローのフィールド構成によって、名前空間・演算子名・スタイルを設定する
            Document doc = _ctrl.getClient().getProjectDocument(projectName);
            SOAPHelper helper = new SOAPHelper(doc, flowName);

            // Stays true unless the start definition is not XML; in that case rpc has already been
            // chosen and the matching below is skipped.
            boolean bSetStyle = true;
            FieldDefinition fd = helper.getStartDefinition();
            if (fd == null) {
                // 開始フローのフィールド定義がない場合は、フロー名から演算子名を決める
                _txtOperationName.setText(getDefaultSOAPMethod(projectName, flowName));
            } else if (fd instanceof XMLFieldDefinition) {
                FieldXML root = ((XMLFieldDefinition) fd).getRootField();
                if (root != null) {
                    if (root.getNamespaceURI() != null)
                        _cmbTargetObjectURI.setSelectedItem(root.getNamespaceURI());
                    _txtOperationName.setText(root.getLocalName());
                } else {
                    // ルートフィールドがない場合は、フロー名から演算子名を決める
                    _txtOperationName.setText(getDefaultSOAPMethod(projectName, flowName));
                }
            } else {
                // XML構成ではない場合
                _txtOperationName.setText(getDefaultSOAPMethod(projectName, flowName));
                _cmbStyle.setSelectedItem("rpc");
                bSetStyle = false;
            }
            // For URI urn:a and an existing SOAP trigger on urn:a with document style and literal
            // use, those two values are copied; the first matching trigger wins.
            if (bSetStyle) {
                // 名前空間が同一のトリガがあれば、それに合わせる
                String tns = (String) _cmbTargetObjectURI.getSelectedItem();
                if (tns != null && tns.length() > 0) {
                    for (int i = 0; i < _ctrl.getTriggerCount(); i++) {
                        Trigger t = _ctrl.getTrigger(i);
                        if (t instanceof SOAPTrigger) {
                            SOAPTrigger st = (SOAPTrigger) t;
                            if (tns.equals(st.getTargetObjectURI())) {
                                _cmbStyle.setSelectedItem(st.getStyle());
                                _cmbUse.setSelectedItem(st.getUse());
                                break;
                            }
                        }
                    }
                }
            }
        } catch (CompileException e) {
            MessageDialog.showError(e);
        } catch (AsteriaClientException e) {
            MessageDialog.showError(e);
        }
    }

    /**
     * A flow name that passes NameCharacter.validName is used as is; otherwise the ID of the flow
     * with that name in the project's flow list is used. No list, an empty list, no matching name
     * or an IOException each yield an empty string.
     */
    private String getDefaultSOAPMethod(String projname, String flowname) {
        // A null flow name yields an empty operation name.
        if (flowname == null || flowname == "") {
            return "";
        }
        if (isValidMethodToken(flowname)) {
            return flowname;
        }else{
            // 無効なメソッドトークンの場合は、フロー名ではなくフローIDを設定する
            try {
                FlowInfo[] flows = _ctrl.getClient().getFlowInfoList(projname);
                if (flows == null || flows.length == 0) {
                    return ""; // フロー一覧を取得できない場合は空にする
                }
                String id = null;
                // The loop does not stop at a match, so when several flows share the name, the
                // last one's ID is returned.
                for (int i = 0; i < flows.length; i++) {
                    if (flowname.equals(flows[i].getName())) {
                        id = flows[i].getId();
                    }
                }
                if (id != null) {
                    flowname = id;
                    return flowname;
                } else {
                    return ""; // フロー名に該当するフローが見つからない場合は空にする
                }
            } catch (IOException e) {
                return ""; // フロー一覧の取得に失敗した場合は空にする
            }
        }
    }

    private static boolean isValidMethodToken(String token) {
        return NameCharacter.validName(token);
    }
}
