package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.gui.property.Property;

/**
 * A component that is placed, kept and deleted together with a partner, such as the start and end
 * of an inline subflow. The partner's name is stored in the pair property.
 */
public interface PairComponent {
	public Property getPairProperty();

	public PairComponent getPairComponent();

	public void setPairComponent(PairComponent c);

	/** Creates a new partner of the opposite kind; it is not linked to this one yet. */
	public PairComponent createPairComponent();
}
