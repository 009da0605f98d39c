package com.pelvonia.asteria.flowlibrary2.component.format.plugin.pdf;

import java.awt.Component;
import java.awt.Container;

import javax.swing.GroupLayout;

/**
 * Lays out a grid of components with a GroupLayout. Each row of the array is one line of the form
 * and each index within a row one column, e.g. {label, control}. A null cell leaves that place
 * empty. Columns take the width of their widest component and rows are aligned at the top.
 */
public abstract class GroupLayoutUtil {

	private Component[][] _components = new Component[0][];

	/**
	 * Called with the new layout before any group is built, to set gaps and similar options.
	 */
	protected abstract void initGroupLayout(GroupLayout layout);

	public void setComponents(Component[][] components) {
		_components = components;
	}

	/**
	 * Gives the container a new GroupLayout holding the components set before.
	 */
	public void setGroupLayoutTo(Container container) {
		GroupLayout layout = new GroupLayout(container);
		container.setLayout(layout);
		initGroupLayout(layout);

		int columns = 0;
		for (Component[] row : _components) {
			columns = Math.max(columns, row.length);
		}

		GroupLayout.SequentialGroup hGroup = layout.createSequentialGroup();
		for (int col = 0; col < columns; col++) {
			GroupLayout.ParallelGroup columnGroup = layout.createParallelGroup();
			for (Component[] row : _components) {
				if (col < row.length && row[col] != null) {
					columnGroup.addComponent(row[col]);
				}
			}
			hGroup.addGroup(columnGroup);
		}

		GroupLayout.SequentialGroup vGroup = layout.createSequentialGroup();
		for (Component[] row : _components) {
			GroupLayout.ParallelGroup rowGroup = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
			for (Component comp : row) {
				if (comp != null) {
					rowGroup.addComponent(comp);
				}
			}
			vGroup.addGroup(rowGroup);
		}

		layout.setHorizontalGroup(hGroup);
		layout.setVerticalGroup(vGroup);
	}
}
