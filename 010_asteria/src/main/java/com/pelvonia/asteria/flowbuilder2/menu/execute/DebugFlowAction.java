/*
 * Starts a debug session for the current flow and reflects the debugger's progress in the UI.
 * doExecute reuses or creates the shared DebugDialog. On OK it marks the app as debugging,
 * registers this action as a debugger listener, installs a DebuggerPane in the docking frame keyed
 * "Debugger", and starts execution. debuggerStateChanged then retitles or tears down that frame.
 * runningStateChanged opens the project and flow being executed, highlights the current and next
 * components, and reports exception breaks. _panel keeps the single panel that shows highlights so
 * the next update can clear it.
 */
package com.pelvonia.asteria.flowbuilder2.menu.execute;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.app.MainFrame;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.DebuggerEvent;
import com.pelvonia.asteria.flowbuilder2.event.DebuggerListener;
import com.pelvonia.asteria.flowbuilder2.execute.DebugDialog;
import com.pelvonia.asteria.flowbuilder2.execute.Debugger;
import com.pelvonia.asteria.flowbuilder2.execute.DebuggerPane;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.FlowPanel;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMapperController;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.execute.ExceptionBreakInfo;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.jidesoft.docking.DockableFrame;

import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DebugFlowAction extends AbstractExecuteAction 
	implements DebuggerListener {
	/**
	 * Flow panel currently showing debugger highlights, or null. It is cleared before every
	 * running-state update and when the session ends.
	 */
	private FlowPanel _panel = null;
	
    public DebugFlowAction() {
        // 이름 / 아이콘 / 단축키.
        int n = KeyEvent.VK_D;
        putValue(NAME, UI.POPUPMENU_DEBUG + "(" + ((char )n) + ")");
        putValue(MNEMONIC_KEY, new Integer(n));
        putValue(SMALL_ICON, IconConstants.getImageIcon("debugstart.png"));		
        setEnabled(false);
    }
    
    protected void doExecute(final DesignerApp app, FlowContext fc) {
    	// The dialog is a shared instance: it is created, packed and centered only once, then
    	// cleared and retargeted on each run.
    	DebugDialog dlg = DebugDialog.getInstance();
    	if (dlg == null) {
	        dlg = new DebugDialog(app.getMainFrame(), UI.LABEL_DEBUG_FLOW);
	        dlg.pack();
	        dlg.setLocationRelativeTo(app.getMainFrame());
	        DebugDialog.setInstance(dlg);
    	}
        dlg.clear();
        dlg.setFlow(fc.getFlow());
        dlg.setVisible(true);
        // Cancelling leaves debugging off and registers no listener.
        if (!dlg.isOK()) {
            return;
        }
        // The listener and the pane are set up before execute, so state events raised once
        // execution starts reach this listener and the prepared frame.
        app.setDebugging(true);
        // 디버거 초기화.
        Debugger d = app.getDebuggerManager().getCurrentDebugger();
        d.addDebuggerListener(this);
        DockableFrame f = getFrame();
        f.setContentPane(new DebuggerPane(app.getDebuggerManager()));
        f.getDockingManager().showFrame(f.getKey(), true);
        // The frame cannot be hidden while a session runs; status 0 in debuggerStateChanged makes
        // it hidable again.
        f.setHidable(false);
        // 디버거 시작.
        d.execute(dlg.getRequest(), dlg.isSuspendOnStart(), dlg.isReserve());
        // 디버거에 포커스를 맞춘다.
        SwingUtilities.invokeLater(new Runnable() {
			// Focus is requested later on the event thread, after the frame has been shown.
			public void run() {
				getDebuggerPane().requestFocus();
			}
        });
    }
    
    /**
     * The frame is looked up by the key "Debugger". Its content pane is a DebuggerPane only
     * between doExecute and a status-0 event, which getDebuggerPane's cast relies on.
     */
    private DockableFrame getFrame() {
        Application app = Application.getInstance();
        MainFrame mf = (MainFrame )app.getMainFrame();
        return mf.getDockingManager().getFrame("Debugger");
    }
    
    private DebuggerPane getDebuggerPane() {
        DockableFrame f = getFrame();
        return (DebuggerPane )f.getContentPane();
    }
    
	/**
	 * Status 0 ends the session: the frame gets an empty pane and is hidden, highlights are
	 * cleared, and the listener is removed. Statuses 1 to 4 each append their state label to the
	 * title, and status 1 also re-shows a hidden frame. Any other value leaves the plain debugger
	 * title.
	 */
	public void debuggerStateChanged(DebuggerEvent e) {
		Debugger d = e.getDebugger();
        DockableFrame f = getFrame();
		String title = null;
		switch (d.getStatus()) {
		case 0:
	        f.setContentPane(new JPanel());
	        f.setHidable(true);
	        f.getDockingManager().hideFrame(f.getKey());
	        if (_panel != null) {
	            _panel.setDebuggerComponent(null, null);
	        }
            d.removeDebuggerListener(this);
            break;
		case 1:
			if (f.isHidden()) {
			    f.getDockingManager().showFrame(f.getKey(), true);
			}
			title = UI.DEBUGGER_STATE_RUNNING;
			break;
		case 2:
			title = UI.DEBUGGER_STATE_SUSPEND;
			break;
        case 3:
            title = UI.DEBUGGER_STATE_QUEUE;
            break;
		case 4:
			title = UI.DEBUGGER_STATE_WAIT;
			break;
		default:
			break;
		}
		if (title == null) {
			title = UI.TITLE_DEBUGGER;
		} else {
			title = UI.TITLE_DEBUGGER + " - " + title;
		}
		f.setTitle(title);
	}
	
	/**
	 * Returns the named project if it is active; otherwise it loads the project from its file path
	 * and registers it with the project manager. With no known path it returns null, and when
	 * bStep is set it also steps the debugger later on the event thread. A read-only home node or
	 * a failed file lock makes the loaded project read-only. Load errors are shown, and null is
	 * returned.
	 */
	private Project getProject(final Debugger d, String projectName, boolean bStep) {
	    ProjectManager pm = 
	        d.getHomeNode().getProjectManager();
        Project project = pm.getActiveProject(projectName);
        if (project == null) {
            try {
	            String filepath = pm.getProjectFilePath(projectName);
	            if (filepath == null) {
	                if (bStep) {
		                SwingUtilities.invokeLater(new Runnable() {
		                    public void run() {
		                        d.step();
		                    }
		                });
	                }
	                return null;
	            }
	            boolean bEditable = !d.getHomeNode().isReadOnly();
	            if (bEditable) {
	                bEditable = d.getHomeNode().lockFile(filepath);
	                if (!bEditable) {
	                    Application.getInstance().getHintManager().
	                    	showHint("fileLockFailed");
	                }
	            }
	            project = pm.loadProject(filepath);
	            pm.addProject(project);
	            if (!bEditable) {
	                project.getContext().setReadOnly(true);
	            }
            } catch (IOException ex) {
                MessageDialog.showError(ex);
            } catch (ParseException ex) {
                MessageDialog.showError(ex);
            }
        }
        return project;
	}
	
	/**
	 * Clears the previous highlights before anything else, so a null running status leaves no
	 * component marked.
	 */
	public void runningStateChanged(DebuggerEvent e) {
		Debugger d = e.getDebugger();
		if (_panel != null) {
		    _panel.setDebuggerComponent(null, null);
		}
		_panel = null;
		RunningStatus rs = d.getRunningStatus();
		if (rs == null) {
			return;
		}
		if (rs.getProjectId() != null) {
	        Project project = getProject(d, rs.getProjectId().getName(), true);
	        if (project == null) {
	            return;
	        }
			Flow flow = project.getFlow(rs.getFlowName());
			Application.getInstance().setCurrentContext(flow.getFlowContext());
			
			String curName = rs.getComponentName();
			if (curName != null) {
			    // A suffix after the last '#' is cut before the name is looked up in the flow; for
			    // example "Mapper2_1#3" becomes "Mapper2_1".
			    int idx = curName.lastIndexOf('#');
			    if (idx != -1) {
			        curName = curName.substring(0, idx);
			    }
			}
			String nextName = rs.getNextComponentName();
			if (nextName != null) {
			    int idx = nextName.lastIndexOf('#');
			    if (idx != -1) {
			        nextName = nextName.substring(0, idx);
			    }
			}
			Component current = curName == null ? null : (Component )flow.getObject(curName);
			Component next = nextName == null ? null : (Component )flow.getObject(nextName);
			// When the next component is a start component, no current component is highlighted.
			if (next != null && next.isStart()) {
			    current = null;
			}
			_panel = (FlowPanel )flow.getFlowContext().getFrameContent().getPanel();
			_panel.setDebuggerComponent(current, next);
			
			// On the first step of a sub-flow component with a known parent project, flow switches
			// to the parent flow for the mapping and pane display. If the parent project cannot be
			// loaded, the original flow stays and the debugger is not stepped.
			if (rs.isSubFlowComponent() && rs.getStepNumber() == 1 && 
			    rs.getParentProjectId() != null) {
			    Project temp = getProject(d, rs.getParentProjectId().getName(), false);
			    if (temp != null) {
			        project = temp;
			        flow = project.getFlow(rs.getParentFlowName());
			    }
			}
			// 매핑 표시.
			if (rs.isDumpMapping() && rs.getStepNumber() == 1 && 
			    "Mapper2".equals(current == null ? null : current.getObjectName())) {
			    // Mappings come from the component's attribute, or are prepared by its mapper
			    // controller when that attribute is absent; their context then becomes current.
			    Mappings mps = (Mappings )current.getAttribute(Mappings.KEY);
			    if (mps == null) {
			        FlowMapperController fmc = 
			            (FlowMapperController )current.getAttribute(FlowMapperController.KEY);
			        mps = fmc.prepareMappings(flow, current);
			    }
			    Application.getInstance().setCurrentContext(mps.getContext());
			}
			
			DebuggerPane dp = getDebuggerPane();
			if (dp != null) {
				dp.setRunningStatus(flow, rs);
			}
		}
		// Exception breaks are reported even when the running status has no project id.
		if (rs.isExceptionBreak()) {
			ExceptionBreakInfo info = rs.getExceptionBreakInfo();
			String exFlow = info.getExceptionFlowName();
			if (exFlow == null) {
				exFlow = UI.LABEL_NO_SETTING;	// [설정안됨]
			} else if (exFlow.startsWith("@$@system@$@")) {
				// Names with the "@$@system@$@" prefix show only the text after the first tab, in
				// parentheses; with no tab the raw name is shown.
				int idx = exFlow.indexOf('\t');
				if (idx != -1) {
					exFlow = "(" + exFlow.substring(idx + 1) + ")";
				}
			}
			// Error code 2273 receives the component name, the exception message and the exception
			// flow label.
			MessageDialog.showError(
					2273,
					info.getComponentName(),
					info.getExceptionMessage(),
					exFlow);
		}
	}
}
