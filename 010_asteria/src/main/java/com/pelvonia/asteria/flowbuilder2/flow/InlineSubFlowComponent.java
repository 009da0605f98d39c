/*
 * A component that serves as either the start or the end of an inline sub-flow, depending on its
 * object name, and is linked to its counterpart through the PairComponent contract. The partner is
 * kept as a reference, and its name is copied into the "Pair" property. FlowParser.postProcess
 * reads that property after loading to relink the pair by name. createPairComponent builds the
 * opposite kind: a start yields an end and the reverse.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentManager;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMetaData;
import com.pelvonia.asteria.flowbuilder2.component.PairComponent;
import com.pelvonia.asteria.flowbuilder2.component.UnmappableComponent;
import com.pelvonia.asteria.flowbuilder2.component.UnmappableComponentMetaData;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

public class InlineSubFlowComponent extends UnmappableComponent implements PairComponent {

	public static final String NAME_START = "InlineSubFlowStart";
	public static final String NAME_END   = "InlineSubFlowEnd";

	private InlineSubFlowComponent _pairComponent;

	public InlineSubFlowComponent(ComponentMetaData meta) {
		super(meta);
		_pairComponent = null;
		init();
	}

	public Property getPairProperty() {
		// Metadata must define a "Pair" property. With assertions disabled, a missing property
		// returns null, and callers that dereference it throw NullPointerException.
		Property ret = getProperty("Pair");
		assert (ret != null);
		return ret;
	}

	public boolean isSubFlowStart() {
		return NAME_START.equals(getObjectName());
	}

	public boolean isSubFlowEnd() {
		return NAME_END.equals(getObjectName());
	}

	public PairComponent getPairComponent() {
		return _pairComponent;
	}

	public PairComponent createPairComponent() {
		String name = isSubFlowStart() ? NAME_END : NAME_START;
		// The cast assumes ComponentManager builds an InlineSubFlowComponent for both names.
		return (InlineSubFlowComponent) ComponentManager.getInstance().newInstance(name);
	}

	public void setPairComponent(PairComponent c) {
		// Setting the current partner again does nothing, and a non-InlineSubFlowComponent partner
		// throws ClassCastException. Passing null clears the reference but leaves the Pair
		// property holding the old name.
		if (_pairComponent != c) {
			_pairComponent = (InlineSubFlowComponent) c;
			if (c != null) {
				try {
					// A PropertyException is swallowed, so the reference can change while the
					// property keeps its previous value.
					getPairProperty().setValue(_pairComponent.getName(), false);
				} catch (PropertyException pe) {
				}
			}
		}
	}

	public static class MetaData extends UnmappableComponentMetaData {
		protected Component doCreateObject() {
			return new InlineSubFlowComponent(this);
		}

		/**
		 * Inline sub-flow markers report false for every link passed to canShutin.
		 */
		public boolean canShutin(Link link)
		{
			return false;
		}
	}

}
