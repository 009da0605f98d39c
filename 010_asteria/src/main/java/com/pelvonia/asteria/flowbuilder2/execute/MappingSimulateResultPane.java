/*
 * Dockable panel for running a mapping simulation: one MappingPane sits above execute and close
 * buttons and a label showing how long the last run took. setContext shows the enclosing frame,
 * initialises the mapping pane on first use or recycles it for a new context, and restores input
 * values entered earlier for that context. When the frame is hidden, the current inputs are saved
 * under the context's cache key, keeping up to five mappings. Execute refreshes the context's
 * mappings before running a MappingAction on the pane.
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
	implements ActionListener, DockableFrameListener
{
	private MappingPane mappingpane = null;
	/**
	 * Insertion-ordered, so the first key is the earliest stored and is the one evicted. Putting
	 * an existing key again keeps its original position.
	 */
	private Map<String, Map<String, Value>> inputValues = new LinkedHashMap<String, Map<String, Value>>();
	
	public MappingSimulateResultPane()
	{
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		
		JButton exec = new JButton(UI.LABEL_EXEC);
		// The action commands route button clicks in actionPerformed.
		exec.setActionCommand("execute");
		JButton close = new JButton(UI.LABEL_CLOSE);
		close.setActionCommand("close");
		
		exec.addActionListener(this);
		close.addActionListener(this);
		
		mappingpane = new MappingPane(null);
		
		JLabel info = new JLabel("");
		
		add(exec);
		add(close);
		add(mappingpane);
		// Must be the fourth child added, because getInformationLabel reads index 3.
		add(info);
		
		// Both buttons sit at the bottom, 8 pixels either side of the centre line. The info label
		// follows the close button on the same baseline, and the mapping pane fills everything
		// above the buttons.
		layout.putConstraint(SpringLayout.SOUTH , exec, -4, SpringLayout.SOUTH,this);
		layout.putConstraint(SpringLayout.SOUTH , close, -4, SpringLayout.SOUTH,this);
		
		layout.putConstraint(SpringLayout.BASELINE, info, 0, SpringLayout.BASELINE, exec);
		layout.putConstraint(SpringLayout.WEST, info, 8, SpringLayout.EAST, close);
		
		layout.putConstraint(SpringLayout.EAST , exec, -8, SpringLayout.HORIZONTAL_CENTER, this);
		layout.putConstraint(SpringLayout.WEST , close, 8, SpringLayout.HORIZONTAL_CENTER,this);
		
		layout.putConstraint(SpringLayout.WEST, mappingpane, 0, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.EAST, mappingpane, 0, SpringLayout.EAST, this);
		layout.putConstraint(SpringLayout.NORTH, mappingpane, 0, SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.SOUTH, mappingpane, -4, SpringLayout.NORTH, exec);
	}
	
	public void setContext(MappingSimulateContext context)
	{
		setDockableVisible(true);
		getInformationLabel().setText("");
		
		// A pane without a context is set up once with initPane; later contexts reuse it through
		// recycle.
		if(mappingpane.getContext() == null)
		{
			mappingpane.setContext(context);
			mappingpane.initPane(true);
		}
		else
		{
			mappingpane.recycle(context);
		}
		
		DockableFrame frame = getFrame();
		if(frame != null)
			frame.setTitle(mappingpane.getTitle());
		
		// Passes null when nothing was stored for this key.
		mappingpane.setInputValueMap(getStoredInputValueMap(context.getCacheKeyString()));
	}
	
	// component 3 is the info label added in the constructor
	JLabel getInformationLabel()
	{
		return (JLabel) getComponent(3);
	}
	
	/**
	 * Showing always asks the docking manager to show the frame; hiding happens only if the frame
	 * is not already hidden. Without a DockableFrame ancestor nothing happens.
	 */
	void setDockableVisible(boolean visible)
	{
		DockableFrame frame = getFrame();
		if(frame != null)
		{
			if(visible)
				frame.getDockingManager().showFrame(frame.getKey(), true);
			else if(!visible && !frame.isHidden())
				frame.getDockingManager().hideFrame(frame.getKey());
		}
	}
	
	protected DockableFrame getFrame()
	{
		// Nearest DockableFrame ancestor, or null when the panel is not inside one.
		return (DockableFrame) SwingUtilities.getAncestorOfClass(DockableFrame.class, this);
	}
	
	protected void doClose()
	{
		setDockableVisible(false);
	}
	
	protected void storeInputValueMap(String key, Map<String, Value> valueMap)
	{
		// With keys A to F stored in that order, putting F makes the size 6, so A is removed.
		inputValues.put(key, valueMap);
		// keep at most five entries, dropping the oldest
		if(inputValues.size() > 5)
		{
			inputValues.remove(inputValues.keySet().iterator().next());
		}
	}
	
	protected Map<String, Value> getStoredInputValueMap(String key)
	{
		return inputValues.get(key);
	}
	
	protected void doExecute(ActionEvent event)
	{
		if(mappingpane == null)
			return;
		
		MappingSimulateContext ctx = mappingpane.getContext();
		// Runs against the mappings the owner currently holds. The timing covers only the
		// MappingAction call, and the elapsed milliseconds go to the info label.
		ctx.resetMappings();
		
		long start = System.currentTimeMillis();
		new MappingAction(mappingpane).actionPerformed(event);
		getInformationLabel().setText("time: " + (System.currentTimeMillis() - start) + " ms");
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		if("execute".equals(evt.getActionCommand()))
		{
			doExecute(evt);
		}
		else if("close".equals(evt.getActionCommand()))
		{
			doClose();
		}
	}

	public void dockableFrameHidden(DockableFrameEvent e)
	{
		// Inputs are saved only when the pane has a context, and they are read before editing is
		// stopped.
		if(mappingpane.getContext() != null)
		{
			storeInputValueMap(mappingpane.getContext().getCacheKeyString(), mappingpane.getInputValueMap());
			mappingpane.editStop();
		}
	}

	/**
	 * The remaining frame events need no handling.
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
