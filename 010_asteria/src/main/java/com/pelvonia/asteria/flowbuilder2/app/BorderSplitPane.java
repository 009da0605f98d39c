/*
 * Places a panel beside a center component the way BorderLayout would, by turning a BorderLayout
 * constraint into a JSplitPane orientation and side assignment. The constraint is fixed at
 * construction and every accessor consults it: NORTH and WEST put the border component left or top
 * and the center right or bottom, while any other value does the opposite.
 */
package com.pelvonia.asteria.flowbuilder2.app;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JSplitPane;

public class BorderSplitPane extends JSplitPane {
	private Object _constraint;
	/**
	 * NORTH and SOUTH stack vertically; anything else, including null or CENTER, splits side by
	 * side.
	 */
	private static int getOrientation(Object constraint) {
		return constraint == BorderLayout.NORTH || constraint == BorderLayout.SOUTH
			? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT;
	}
	public BorderSplitPane(Object constraint, Component centerComponent, Component borderComponent) {
		// Both sides start empty and are filled only after _constraint is set, because the side
		// each component takes depends on it.
		super(getOrientation(constraint), null, null);
		_constraint = constraint;
		// Here the center is the left or top component, so weight 1.0 gives it all extra space;
		// otherwise the default 0 already favors the center on the right or bottom.
		if (constraint == BorderLayout.SOUTH || constraint == BorderLayout.EAST)
			setResizeWeight(1.0);
		setDividerSize(3);
		setCenterComponent(centerComponent);
		setBorderComponent(borderComponent);
	}
	public Object getConstraint() {
		return _constraint;
	}
	public void setCenterComponent(Component c) {
		if (_constraint == BorderLayout.NORTH || _constraint == BorderLayout.WEST)
			setRightComponent(c);
		else
			setLeftComponent(c);
	}
	public Component getCenterComponent() {
		return _constraint == BorderLayout.NORTH || _constraint == BorderLayout.WEST ?
				getRightComponent() : getLeftComponent();
	}
	public void setBorderComponent(Component c) {
		if (_constraint == BorderLayout.NORTH || _constraint == BorderLayout.WEST)
			setLeftComponent(c);
		else
			setRightComponent(c);
	}
	public Component getBorderComponent() {
		return _constraint == BorderLayout.NORTH || _constraint == BorderLayout.WEST ?
				getLeftComponent() : getRightComponent();
	}
	/**
	 * Prints null for an empty side instead of a class name.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append( getClass().getName() ).append(": ").append( getConstraint() ).append("\n")
		.append("\tCenter: ").append( getCenterComponent()==null ? null : getCenterComponent().getClass().getName() ).append("\n")
		.append("\tBorder: ").append( getBorderComponent()==null ? null : getBorderComponent().getClass().getName() ).append("\n");
		return buf.toString();
	}
}
