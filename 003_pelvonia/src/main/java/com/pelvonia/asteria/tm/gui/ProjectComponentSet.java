/*
 * Groups a label, a read-only text field and a select button for choosing a project flow. The
 * button opens a flow selection dialog fed by the project list provider, and on OK the chosen
 * project and flow are stored and shown as "project.flow". The provider must be set before the
 * button is used or a project file name is requested. layout places the three components in one
 * row under a given component using SpringLayout.
 */
package com.pelvonia.asteria.tm.gui;

import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.gui.dialog.FlowSelectDialog;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.server.ControllerImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

public class ProjectComponentSet {

	/**
	 * An extra choice offered in the flow selection dialog when the none option is enabled.
	 */
	private static final String NONE = "(None)"; //$NON-NLS-1$

	private JLabel _lblFlow;
	private JTextField _txtFlow;
	private JButton _btnSelectFlow;

	private String _project;
	private String _flow;
	private boolean _bNoneEnabled;

	private ProjectListProvider _projectListProvider;

	public ProjectComponentSet() {
		this(false);
	}

	public ProjectComponentSet(boolean bNoneEnabled) {
		this(UI.LABEL_FLOW, bNoneEnabled);
	}

	public ProjectComponentSet(String prompt) {
		this(prompt, false);
	}

	/**
	 * The other constructors funnel here, defaulting to the standard flow label and to no none
	 * option.
	 */
	public ProjectComponentSet(String prompt, boolean bNoneEnabled) {
		_lblFlow = new JLabel(prompt);

		_txtFlow = new JTextField(20);
		// Not editable, so the text changes only through setFlow, which the dialog and
		// setTriggerObject both use.
		_txtFlow.setEditable(false);

		_btnSelectFlow = new JButton(UI.SELECT_FLOW);
		_btnSelectFlow.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				selectFlow(e);
			}
		});

		_bNoneEnabled = bNoneEnabled;
	}

	public void setProjectListProvider(ProjectListProvider provider) {
		_projectListProvider = provider;
	}

	public JLabel getFlowLabel() {
		return _lblFlow;
	}

	public JTextField getFlowText() {
		return _txtFlow;
	}

	public JButton getSelectButton() {
		return _btnSelectFlow;
	}

	public String getProjectName() {
		return _project;
	}

	public String getFlowName() {
		return _flow;
	}

	/**
	 * Both values are stored as given, even when only one is null. The text is filled only when
	 * both are present, so "Sales" and "Import" show as "Sales.Import", and otherwise the field is
	 * blank.
	 */
	public void setFlow(String project, String flow) {
		_project = project;
		_flow = flow;

		if(project != null && flow != null) {
			_txtFlow.setText(project + '.' + flow);
		} else {
			_txtFlow.setText(""); //$NON-NLS-1$
		}
    }

	public String getProjectFileName() {
		// With no project the provider is not consulted, so this branch works even before a
		// provider is set.
		if(_project == null) {
			return null;
		}

		return _projectListProvider.getProjectFileName(_project);
	}

	public void setTriggerObject(TriggerObject to) {
		// A missing trigger object or one without a project id clears both the project and the
		// flow.
		if(to == null || to.getProjectId() == null) {
			setFlow(null, null);
		} else {
			setFlow(to.getProjectId().getName(), to.getFlowName());
		}
	}

	public Component[] getComponents() {
		// The loop in layout gives every component in this array the same top constraint.
		return new Component[] {
			_lblFlow, _txtFlow, _btnSelectFlow, };
	}

	/**
	 * Horizontally, the label sits initialX from the parent's west edge, the text field 5 pixels
	 * right of the label and the button 10 pixels right of the text field. Vertically, each
	 * component sits yPad below the bottom of above, or below the parent's top when above is the
	 * parent itself.
	 */
	public void layout(SpringLayout layout, Container parent, Component above, int initialX, int yPad) {
		layout.putConstraint(SpringLayout.WEST, _lblFlow, initialX, SpringLayout.WEST, parent);
		layout.putConstraint(SpringLayout.WEST, _txtFlow, 5, SpringLayout.EAST, _lblFlow);
		layout.putConstraint(SpringLayout.WEST, _btnSelectFlow, 10, SpringLayout.EAST, _txtFlow);

		Component[] components = getComponents();
		for(int i = 0; i < components.length; i++) {
			layout.putConstraint(SpringLayout.NORTH, components[i], yPad, above == parent ? SpringLayout.NORTH : SpringLayout.SOUTH, above);
		}
	}

	private void selectFlow(ActionEvent e) {

		// A ControllerImpl provider is refreshed first so the dialog lists the current projects.
		if(_projectListProvider instanceof ControllerImpl) {
			((ControllerImpl)_projectListProvider).refresh();
		}

		Window w = SwingUtilities.getWindowAncestor(_btnSelectFlow);
		// The dialog has no owner frame but is placed relative to the window that contains the
		// button.
		FlowSelectDialog dlg = new FlowSelectDialog((JFrame)null, _projectListProvider);
		if(_bNoneEnabled) {
			dlg.setAdditionalAlternative(new Object[] { NONE });
		}
		dlg.pack();
		dlg.setLocationRelativeTo(w);
		dlg.setVisible(true);
		// The result is read after setVisible returns, and only an OK result changes the stored
		// flow. The dialog is disposed in either case.
		if(dlg.isOK()) {
			setFlow(dlg.getSelectedProjectName(), dlg.getSelectedFlowName());
		}
		dlg.dispose();
	}
}
