/*
 * Adds component-specific checks to the base object comparison: the component kind, taken from its
 * object name, then connector links, the stream definitions owned by the component, and the log
 * item. A change of kind stops both methods early, and no other part is compared. calcModified
 * returns at the first difference, while buildDifference gathers link, stream and log entries into
 * grouped child nodes.
 */
package com.pelvonia.asteria.flowdiff.diff;

import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.gui.diff.Difference;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ComponentDiff extends BaseObjectDiff {

	public ComponentDiff(Component c1, Component c2) {
		super(c1, c2);
	}

	public Component getComponent1() {
		return (Component)getPropertyEditable1();
	}

	public Component getComponent2() {
		return (Component)getPropertyEditable2();
	}

	@Override
	protected boolean calcModified() {
		Component c1 = getComponent1();
		Component c2 = getComponent2();
		if (c1 == null || c2 == null) return false;

		if(!compare(c1.getObjectName(), c2.getObjectName()))
			return true;	// to switch the kinds of components

		// プロパティの差分を再帰的にみていく
        boolean ret = super.calcModified();
		if (ret) return true;

		// コネクタの差分もみてみます
		if (!checkConnectors(c1.getInputConnectors(), c2.getInputConnectors())) return true;
        if (!checkConnectors(c1.getOutputConnectors(), c2.getOutputConnectors())) return true;

        // ストリームの差分もみてみます
        String[] sdNames1 = c1.getStreamDefinitionNames();
        String[] sdNames2 = c2.getStreamDefinitionNames();
        // The name arrays must match in content and order, so afterwards index i refers to the
        // same name on both sides.
        if (!Arrays.equals(sdNames1, sdNames2)) return true;

        for(int i = 0; i < sdNames1.length; i++) {
        	StreamDefinition sd1 = c1.getStreamDefinition(sdNames1[i]);
        	StreamDefinition sd2 = c2.getStreamDefinition(sdNames2[i]);

        	// A definition whose owner connector belongs to another component is treated as
        	// absent.
        	if (sd1.getOwnerConnector().getOwnerComponent() != c1) sd1 = null;
        	if (sd2.getOwnerConnector().getOwnerComponent() != c2) sd2 = null;
        	if (sd1 == null && sd2 == null) continue;

        	if (sd1 == null || sd2 == null) return true;
			StreamDiff sDiff = new StreamDiff(sd1, sd2);
			if (sDiff.isModified()) return true;
        }

        // ログをみてみます
        if(!compare(c1.getLogItem(), c2.getLogItem())) return true;

        return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void buildDifference(Difference diff) {
		Component c1 = getComponent1();
		Component c2 = getComponent2();

		if(!compare(c1.getObjectName(), c2.getObjectName())) {
			// to switch the kinds of components
			Difference child = new Difference(c1 , UI.LABEL_KIND , 3);
			child.setOldValue(c1.getObjectName());
			child.setNewValue(c2.getObjectName());
			diff.add(child);
			// Only the kind change is reported, and no properties, links or streams are compared.
			return;
		}

		super.buildDifference(diff);

		// コネクタの差をみていきます
		int type = c1.getType();
		Difference linkDiff = new Difference(c1, UI.LABEL_LINK, 3);
		// Type 0 compares both input and output links, type 2 compares input only, and type 1
		// compares output only.
		if (type == 0 || type == 2)
			buildDifference(linkDiff, c1.getInputConnectorSet(), c2.getInputConnectorSet(), true);
		if (type == 0 || type == 1) {
		    // Holds the second component's output sets; matched sets are removed, and whatever is
		    // left is reported as added.
		    List csList = new LinkedList();
			for(int i = 0; i < c2.getOutputConnectorSetCount(); i++) {
				csList.add(c2.getOutputConnectorSet(i));
			}
			for(int i = 0; i < c1.getOutputConnectorSetCount(); i++) {
				ConnectorSet cs1 = c1.getOutputConnectorSet(i);
				// Output connector sets are paired by their state value rather than by position.
				ConnectorSet cs2 = c2.getOutputConnectorSet(cs1.getState());
				if (cs2 == null) {
					Difference child = new Difference(cs1, cs1.getState(), 2);
					linkDiff.add(child);
				} else {
					csList.remove(cs2);
					buildDifference(linkDiff, cs1, cs2, false);
				}
			}
			// 2のほうは全部追加とみなします
			for(Iterator it = csList.iterator(); it.hasNext(); ) {
				ConnectorSet cs2 = (ConnectorSet)it.next();
				Difference child = new Difference(cs2, cs2.getState(), 1);
				linkDiff.add(child);
			}
		}
		// The link group is attached only when it has at least one entry.
		if (linkDiff.getChildCount() > 0) diff.add(linkDiff);

		// ストリームの差分をみてみます
		Difference streamDiff = new Difference(c1
				, UI.TITLE_STREAM
				, 3);
        String[] sdNames1 = c1.getStreamDefinitionNames();
        String[] sdNames2 = c2.getStreamDefinitionNames();
        // The first pass covers names on the first side and reports deletions or changes. The
        // second pass only reports definitions that are new on the second side.
        for(int i = 0; i < sdNames1.length; i++) {
        	StreamDefinition sd1 = c1.getStreamDefinition(sdNames1[i]);
        	StreamDefinition sd2 = c2.getStreamDefinition(sdNames1[i]);

        	if (sd1 != null && sd1.getOwnerConnector().getOwnerComponent() != c1) sd1 = null;
           	if (sd2 != null && sd2.getOwnerConnector().getOwnerComponent() != c2) sd2 = null;

			if (sd1 == null && sd2 == null) continue;

			if (sd2 == null) {
				// to delete
				Difference child = new Difference(sd1, sd1.getName(), 2);
				streamDiff.add(child);
			} else {
				// difference
				Difference child = new StreamDiff(sd1, sd2).getDifference();
				if (child != null) diff.add(child);
			}
		}
        for(int i = 0; i < sdNames2.length; i++) {
        	StreamDefinition sd1 = c1.getStreamDefinition(sdNames2[i]);
        	StreamDefinition sd2 = c2.getStreamDefinition(sdNames2[i]);

        	if (sd1 != null && sd1.getOwnerConnector().getOwnerComponent() != c1) sd1 = null;
           	if (sd2 != null && sd2.getOwnerConnector().getOwnerComponent() != c2) sd2 = null;

			if (sd1 == null && sd2 == null) continue;

			if (sd1 == null) {
				// to add
				Difference child = new Difference(sd2, sd2.getName(), 1);
				streamDiff.add(child);
			}
		}
		if (streamDiff.getChildCount() > 0) diff.add(streamDiff);

        // ログをみてみます
        Difference logDiff = DiffUtil.compareLogItem(c1.getLogItem(), c2.getLogItem());
        if (logDiff != null) diff.add(logDiff);

	}

}
