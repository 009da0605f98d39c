package com.pelvonia.asteria.flowbuilder2.component;

/**
 * A component whose connectors the mapper does not offer as mapping targets of its own: the
 * mapping controllers follow its pass-through connectors to the components beyond it instead.
 */
public abstract class UnmappableComponent extends Component {
	public UnmappableComponent(ComponentMetaData meta) {
		super(meta);
	}
}
