/*
 * Shows the state of a paused flow run in a Swing panel. The constructor builds a toolbar of
 * debugger actions taken from the DebuggerManager, a label for the current component, and tabs for
 * its properties, its stream text and its variables. Each call to setRunningStatus then refills
 * all of these from a new RunningStatus. That call also adds, updates or removes a mapping-dump
 * tab, depending on the component reached.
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

public class DebuggerPane extends JPanel {
	private RunningStatus _status;
	private JLabel _componentLabel;
	private RSComponentTableModel _cpModel;
	private JTextArea _txtStream;
	private VariableListView _varView;
	private JTabbedPane _tabPane;
	
	public DebuggerPane(DebuggerManager dm) {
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
		_componentLabel = new JLabel();
		_tabPane = new JTabbedPane();
		_tabPane.setFocusable(true);
		
		_cpModel = new RSComponentTableModel();
		RSComponentTable tblCompo = new RSComponentTable(_cpModel);
		_tabPane.add(UI.LABEL_PROPERTY, new JScrollPane(tblCompo));
		
		JPanel pnlStream = new JPanel(new BorderLayout());
		_txtStream = new JTextArea();
		_txtStream.setWrapStyleWord(true);
		_txtStream.setEditable(false);
		pnlStream.add(new JScrollPane(_txtStream));
		JPanel pnlStreamFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// This button's action is not passed through getAction, so any accelerator it has is not
		// bound in this panel's input and action maps.
		JButton btnStream = new JButton(dm.getAction("Debugger.GetAllStream"));
		pnlStreamFoot.add(btnStream);
		pnlStream.add(pnlStreamFoot, BorderLayout.SOUTH);
		_tabPane.add(UI.TITLE_STREAM, pnlStream);
		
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
	 * Fetches the action from dm. If the action has an accelerator, binds that keystroke to the
	 * key in this panel's WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map, so the shortcut fires while
	 * focus is anywhere inside the pane. Actions without an accelerator are returned unbound.
	 */
	private Action getAction(DebuggerManager dm, String key) {
		Action action = dm.getAction(key);
		KeyStroke stroke = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
		if(stroke!=null) {
			InputMap imap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			imap.put(stroke, key);
			
			ActionMap amap =getActionMap();
			amap.put(key, action);
		}
		return action;
	}
	
	/**
	 * Refreshes every section in a fixed order: component label and properties, stream text,
	 * variable lists, then the Mapper tab. flow resolves the component that rs names.
	 */
	public void setRunningStatus(Flow flow, RunningStatus rs) {
		_status = rs;
		
		String cname = rs.getComponentName();
		if(cname!=null) {
			// Strip the #End suffix
			if(cname.endsWith("#End")) {
				// For example "Loop1#End" becomes "Loop1". The endsWith check guarantees
				// lastIndexOf finds a '#'.
				cname = cname.substring(0, cname.lastIndexOf('#'));
			}
		}
		// When the name is null or flow has no such object, c is null, and the label and property
		// table keep what the previous status left.
		Component c = (Component)flow.getObject(cname);
		if(c!=null) {
            _componentLabel.setIcon(c.getIcon());
			_componentLabel.setText(c.getName());
			_cpModel.setRunningStatus(c, rs);
		}
		// Update the stream section
		String stream = null;
		// Return type 2 shows only the partial string and type 1 converts the whole stream. Any
		// other type, or a null stream, leaves the text area empty; a StreamException shows its
		// message instead.
		if(rs.getStreamReturnType()==2) {
			stream = rs.getPartOfStream();
		}
		else if(rs.getStreamReturnType()==1) {
			if(rs.getStream()!=null) {
				try {
					stream = StreamUtil.getStreamStr(rs.getStream());
				}
				catch(StreamException e) {
					stream = e.getMessage();
				}
				finally {
					// Because this sits in finally, the stream is cleaned when status is 1 or 3
					// even if the conversion above failed.
					if(rs.status()==1 
						|| rs.status()==3) {
						rs.getStream().clean();
					}
				}
			}
		}
		if(stream==null) stream = "";
		_txtStream.setText(stream);

		// Clearing first keeps lists from an earlier stop from piling up under the new ones.
		_varView.clear();
		_varView.setStatus(rs.getStatusStr());

		VariableList vl;
		vl = rs.getFlowVariables();
		// Flow and stream lists are shown only when non-empty, whereas the external lists below
		// are added whenever they are non-null, even if empty.
		if(vl!=null && vl.size()>0) {
			_varView.addVariableList(UI.LABEL_FLOW_VARIABLES, vl);
		}
		vl = rs.getStreamVariables();
		if(vl!=null && vl.size()>0) {
			_varView.addVariableList(UI.LABEL_STREAM_VARIABLES, vl);
		}
		
		Map map = rs.getExternalVariablesMap();
		if(map!=null && map.size()>0) {
	        Iterator it = map.values().iterator();
	        while(it.hasNext()) {
                // Each external-variables entry can add up to three lists, each titled with the
                // entry's name followed by the request, session or application label.
                ExternalVariables ev = (ExternalVariables)it.next();
                vl = ev._getRequestVariables();
                if(vl!=null) {
                	_varView.addVariableList(ev._getVariablesName() + "(" + UI.LABEL_REQUEST_VARIABLES + ")", vl);
                }
                vl = ev._getSessionVariables();
                if(vl!=null) {
                	_varView.addVariableList(ev._getVariablesName() + "(" + UI.LABEL_SESSION_VARIABLES + ")", vl);
                }
                vl = ev._getApplicationVariables();
                if(vl!=null) {
                	_varView.addVariableList(ev._getVariablesName() + "(" + UI.LABEL_APPLICATION_VARIABLES + ")", vl);
                }
	        }
	    }
		vl = rs.getSystemVariables();
		if(vl!=null && vl.size()>0) {
			// Convert system variable name to display name
			VariableList vl2 = new VariableList();
			// Names that AppUtil.getSystemVar does not define are skipped, so vl2 can be shorter
			// than vl. The section is still added if every name was skipped.
			for(int i=0;i<vl.size();i++) {
				String name = vl.getName(i);
				Value value = vl.getValue(i);
				NameDef varDef = AppUtil.getSystemVar(name);
				if(varDef == null) continue;
				vl2.putValue(varDef.getDisplayName(), value);
			}
			_varView.addVariableList(UI.LABEL_SYSTEM_VARIABLES, vl2);
		}
		
		JTabbedPane tab = getTabbedPane();
		// idx is -1 when no Mapper tab is present.
		int idx = tab.indexOfTab(UI.LABEL_MAPPER);
		
		DebuggerManager dm = ((DesignerApp)Application.getInstance()).getDebuggerManager();
		
		// The tab is kept only for a "Mapper2" object with mapping dump on. An existing tab gets
		// the new context instead of being rebuilt; otherwise any old tab is removed.
		if(c!=null && "Mapper2".equals(c.getObjectName()) && rs.isDumpMapping()) {
			MappingSimulateContext msctx = new MappingSimulateContext((Mappings)c.getAttribute(Mappings.KEY));
			MappingDumpPane pane;
			if(idx==-1) {
				pane = new MappingDumpPane(msctx);
				tab.addTab(UI.LABEL_MAPPER, pane);
			}
			else {
				pane = (MappingDumpPane)tab.getComponentAt(idx);
				pane.setContext(msctx);
			}
			
			boolean loopComponent = false;
			// Only the first property of type "loopProcess" is read, and its value is matched
			// case-insensitively. Without one, the pane is set up as a non-loop component.
			Iterator itr = c.getProperties();
			while(itr.hasNext()) {
				Property p = (Property)itr.next();
				if("loopProcess".equals(p.getType())) {
					loopComponent = "true".equalsIgnoreCase(p.getValueAsString());
					break;
				}
			}
			// This relies on the manager having a current debugger, whose request id goes to the
			// pane.
			pane.initPane(loopComponent, dm.getCurrentDebugger().getRequestId());
			tab.setSelectedComponent(pane);
		}
		else {
			if(idx!=-1) tab.remove(idx);
		}
	}
}
