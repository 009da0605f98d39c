/*
 * Docked panel that hosts a MappingPane with Execute and Close buttons and a timing label, used to
 * run mapping simulations. setContext shows the frame, loads or recycles the context into the pane
 * and restores any input values cached for that context's key; Execute stays disabled until then.
 * When the docking frame is hidden, the pane's input values are cached under the context key,
 * keeping at most five keys. doExecute resets the context's mappings and runs a new MappingAction,
 * showing the elapsed time.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.value.Value;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

public class MappingSimulateResultPane extends JComponent
										implements ActionListener,
											DockableFrameListener {

	private MappingPane mappingpane = null;
	/**
	 * Insertion-ordered cache of input values keyed by the context cache key; the order decides
	 * which key is evicted.
	 */
	private Map<String,Map<String,Value>> inputValues = new LinkedHashMap<String,Map<String,Value>>();

	private JButton _exec;
	public MappingSimulateResultPane() {
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		_exec = new JButton(UI.LABEL_EXEC);
		_exec.setActionCommand("execute");
		_exec.setEnabled(false);
		JButton close = new JButton(UI.LABEL_CLOSE);
		close.setActionCommand("close");

		_exec.addActionListener(this);
		close.addActionListener(this);

		// Created with no context; the first setContext call supplies it.
		mappingpane = new MappingPane(null);
		JLabel info = new JLabel("");
		add(_exec);
		add(close);
		add(mappingpane);
		// Add order matters: getInformationLabel reads child index 3, so the label must stay the
		// fourth child added.
		add(info);

					// Buttons sit 4 px above the bottom edge, Execute ending 8 px left of center
					// and Close starting 8 px right of it; the label follows Close on the same
					// baseline, and the mapping pane fills the width down to 4 px above Execute.
					layout.putConstraint(SpringLayout.SOUTH, _exec,-4,SpringLayout.SOUTH,this);
					layout.putConstraint(SpringLayout.SOUTH, close,-4,SpringLayout.SOUTH,this);
					layout.putConstraint(SpringLayout.BASELINE, info,0,SpringLayout.BASELINE,_exec);
					layout.putConstraint(SpringLayout.WEST, info, 8,SpringLayout.EAST, close);
					layout.putConstraint(SpringLayout.EAST,_exec,-8,SpringLayout.HORIZONTAL_CENTER,this);
					layout.putConstraint(SpringLayout.WEST,close,8,SpringLayout.HORIZONTAL_CENTER,this);
					layout.putConstraint(SpringLayout.WEST, mappingpane, 0, SpringLayout.WEST, this);

					layout.putConstraint(SpringLayout.EAST, mappingpane, 0, SpringLayout.EAST, this);

					layout.putConstraint(SpringLayout.NORTH, mappingpane, 0, SpringLayout.NORTH, this);
					layout.putConstraint(SpringLayout.SOUTH, mappingpane, -4, SpringLayout.NORTH, _exec);

	}

	/**
	 * The first call sets the context and initializes the pane; later calls recycle it with the
	 * new context. The title is updated only when the panel sits inside a docking frame.
	 */
	public void setContext(MappingSimulateContext context) {
		setDockableVisible(true);
		this.getInformationLabel().setText("");
		if ( this.mappingpane.getContext() == null ) {
			this.mappingpane.setContext(context);
			this.mappingpane.initPane(true);
		} else {
			this.mappingpane.recycle(context);
		}

		DockableFrame frame = getFrame();
		if ( frame != null ) {
			frame.setTitle(mappingpane.getTitle());
		}
		mappingpane.setInputValueMap(getStoredInputValueMap(context.getCacheKeyString()));
		_exec.setEnabled(true);
	}

	JLabel getInformationLabel() {
		// Relies on the add order in the constructor, where the label is child index 3.
		return (JLabel)this.getComponent(3);
	}

	/**
	 * Does nothing outside a docking frame; hiding is requested only when the frame is not already
	 * hidden.
	 */
	void setDockableVisible(boolean visible) {
		DockableFrame frame = getFrame();
		if ( frame != null ) {
			if ( visible ) {
				frame.getDockingManager().showFrame(frame.getKey(),true);
			} else {
				if ( !visible && !frame.isHidden() ) {
					frame.getDockingManager().hideFrame(frame.getKey());
				}
			}
		}
	}

	protected DockableFrame getFrame() {
		return (DockableFrame)SwingUtilities.getAncestorOfClass(DockableFrame.class,this);
	}

	protected void doClose() {
		setDockableVisible(false);
	}

	/**
	 * Because re-putting an existing key keeps its place in a LinkedHashMap, eviction follows
	 * first insertion, not recent use: with A–E stored, storing F removes A, while storing B again
	 * keeps B's old position.
	 */
	protected void storeInputValueMap(String key,Map<String,Value> valueMap) {
		inputValues.put(key, valueMap);
		if ( inputValues.size() > 5 ) {
			inputValues.remove(inputValues.keySet().iterator().next());
		}
	}

	protected Map<String,Value> getStoredInputValueMap(String key) {
		return inputValues.get(key);
	}

	/**
	 * Timing covers the whole action, including building the request, writing the XML and the
	 * executor call, shown in milliseconds.
	 */
	protected void doExecute(ActionEvent event) {
		if ( this.mappingpane == null ) {
			return;
		}

		MappingSimulateContext ctx = this.mappingpane.getContext();
		ctx.resetMappings();

		long start = System.currentTimeMillis();
		(new MappingAction(mappingpane)).actionPerformed(event);
		this.getInformationLabel().setText("time: " + (System.currentTimeMillis() - start) + " ms");
	}

	/**
	 * Matches the action commands set on the two buttons in the constructor.
	 */
	public void actionPerformed(ActionEvent evt) {
		if ( "execute".equals(evt.getActionCommand()) ) {
			doExecute(evt);
		} else if ( "close".equals(evt.getActionCommand()) ) {
			doClose();
		}
	}

	/**
	 * Input values are cached and editing stopped only when a context exists and reports available
	 * mapper frame content.
	 */
	public void dockableFrameHidden(DockableFrameEvent e) {
		 MappingSimulateContext context = this.mappingpane.getContext();
		 if ( context != null ) {
			 if ( context.availableMapperFrameContent() ) {
				 storeInputValueMap(context.getCacheKeyString(), this.mappingpane.getInputValueMap());
				 this.mappingpane.editStop();
			 }
		 }
	}

	/**
	 * The other docking events need no handling here.
	 */
	public void dockableFrameAdded(DockableFrameEvent e) {}
	public void dockableFrameRemoved(DockableFrameEvent e) {}
	public void dockableFrameShown(DockableFrameEvent e) {}
	public void dockableFrameDocked(DockableFrameEvent e) {}
	public void dockableFrameFloating(DockableFrameEvent e) {}
	public void dockableFrameAutohidden(DockableFrameEvent e) {}
	public void dockableFrameAutohideShowing(DockableFrameEvent e) {}
	public void dockableFrameActivated(DockableFrameEvent e) {}
	public void dockableFrameDeactivated(DockableFrameEvent e) {}
	public void dockableFrameTabShown(DockableFrameEvent e) {}
	public void dockableFrameTabHidden(DockableFrameEvent e) {}
	public void dockableFrameMaximized(DockableFrameEvent e) {}
	public void dockableFrameRestored(DockableFrameEvent e) {}

}
