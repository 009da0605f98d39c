/*
 * Placeholder component that is never executed itself; compile rewrites the component graph into
 * an inline subflow pair. It finds the component named by the LoopStart property, inserts a
 * generated InlineSubFlowStartComponent in front of it, and creates an InlineSubFlowEndComponent
 * with this component's name that takes over its input and output links. The two new components
 * are paired by name and added to componentMap, where the end component replaces this one's entry.
 */
package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.InlineSubFlowEndComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.InlineSubFlowStartComponent;
import com.pelvonia.asteria.flowlibrary2.component.stream.StreamResponsePackagerUnit;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

import java.util.Iterator;
import java.util.Map;

public class LoopEndComponent extends SimpleComponent {

	private static final int LOOP_START_NOT_FOUND = 1;
	private static final int INVALID_LOOP_START_LINK = 2;

	public static final String COMPONENT_NAME = "LoopEnd";
	@Override
	public String getComponentName () {
		return COMPONENT_NAME;
	}

	private StreamResponsePackagerUnit.ReturnStreamProperty _propPackRecords =
		new StreamResponsePackagerUnit.ReturnStreamProperty ("PackRecords");
	private StringProperty _propLoopStart =
		new StringProperty ("LoopStart", true, false);

	public LoopEndComponent () {
		registerProperty (_propPackRecords);
		registerProperty (_propLoopStart);
	}

	/**
	 * Always throws, because compile replaces this component with the generated pair before
	 * anything runs.
	 */
	@Override
	public boolean execute (ExecuteContext context) throws FlowException {
		throw new IllegalStateException ();
	}
	/**
	 * Returns 0 after rewriting, or a nonzero value after reporting the error to the compiler when
	 * the loop start is missing or does not have exactly one incoming link.
	 */
	public int compile (ComponentCompiler compiler,
			Map<String, Component> componentMap,
			Map<String, ComponentLink> linkMap) {
		String sname = _propLoopStart.strValue ();
		Component sc = componentMap.get (sname);
		if (sc == null) {
			compiler.onComponentError (LOOP_START_NOT_FOUND, sname);
			return LOOP_START_NOT_FOUND;
		}
		ComponentEntrance entry = sc.getComponentEntrance ();
		// Counts incoming links over the default and all sub connectors of the loop start;
		// anything but exactly one is rejected.
		int inputCnt = entry.getDefaultConnector ().getLinkCount ();
		Iterator<Connector> it = entry.subConnectors ();
		while (it.hasNext ()) {
			inputCnt += it.next ().getLinkCount ();
		}
		if (inputCnt != 1) {
			compiler.onComponentError (INVALID_LOOP_START_LINK, sname);
			return LOOP_START_NOT_FOUND;
		}

		InlineSubFlowStartComponent iss = new InlineSubFlowStartComponent ();
		// generateName yields "<name>#Start" if free, otherwise "<name>#Start1", "<name>#Start2"
		// and so on.
		iss.setName (generateName (getName () + "#Start", componentMap, 0));
		iss.setNextComponentName (sname);
		iss.setBeginTransaction (false);
		// The loop start's single incoming link is moved to the generated start component; it is
		// removed before the new link is added below, since an InputConnector refuses links beyond
		// its accept count.
		ComponentLink link = entry.getDefaultConnector ().getLink (0);
		try {
			entry.getDefaultConnector ().removeLink (link);
			iss.getInputConnector ().addLink (link);
			link.setExitConnector (iss.getInputConnector ());
		} catch (CompileException ex) {
			ex.printStackTrace ();
		}
		// Starting index is ten times the current link count, e.g. 5 links give "Link50", then
		// "Link51" if taken; with no links the candidates are "Link", then "Link1".
		link = new ComponentLink (generateName ("Link", linkMap, linkMap.size () * 10));
		try {
			iss.getOutputConnector ().addLink (link);
			link.setEntryConnector (iss.getOutputConnector ());
			entry.getDefaultConnector ().addLink (link);
			link.setExitConnector (entry.getDefaultConnector ());
		} catch (CompileException ex) {
			ex.printStackTrace ();
		}
		linkMap.put (link.getName (), link);

		InlineSubFlowEndComponent ise = new InlineSubFlowEndComponent ();
		// Reusing this component's name makes the end component replace this one in componentMap.
		ise.setName (getName ());
		try {
			ise.setReturnStream (_propPackRecords.strValue ());
		} catch (PropertyException e) {
			e.printStackTrace ();
		}
		try {
			ise.setCommitTransaction ("DoNothing");	// NOTE: internal value
		} catch (PropertyException e) {
			e.printStackTrace ();
		}
		// Takes only the link at index 0, so a single input link is expected here.
		link = getInputConnector ().getLink (0);
		try {
			getInputConnector ().removeLink (link);
			ise.getInputConnector ().addLink (link);
			link.setExitConnector (ise.getInputConnector ());
		} catch (CompileException ex) {
			ex.printStackTrace ();
		}
		// Every output link is re-pointed to the end component first; the reverse loop then
		// detaches them from this component, and removing from the last index keeps the remaining
		// indices valid.
		for (int i = 0; i < getOutputConnector ().getLinkCount (); i++) {
			link = getOutputConnector ().getLink (i);
			ise.getOutputConnector ().addLink (link);
			link.setEntryConnector (ise.getOutputConnector ());
		}
		for (int i = getOutputConnector ().getLinkCount () - 1; i >= 0; i--) {
			link = getOutputConnector ().getLink (i);
			getOutputConnector ().removeLink (link);
		}

		ise.setLogInfo (getLogInfo ());

		iss.setPairName (ise.getName ());
		ise.setPairName (iss.getName ());
		componentMap.put (iss.getName (), iss);
		componentMap.put (ise.getName (), ise);

		return 0;
	}

	private static String generateName (String base, Map<String, ?> map, int idx) {
		String ret = base;
		if (idx == 0)
			idx++;
		else
			ret += Integer.toString (idx);
		while (map.get (ret) != null)
			ret = base + Integer.toString (idx++);
		return ret;
	}

}
