package com.pelvonia.gui.util;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Helpers that place components of a SpringLayout container in rows or in a compact grid.
 */
public class SpringLayoutUtil {
	/**
	 * Lays the components out left to right as one row. The row starts initX to the right of
	 * west (its west edge when west is the parent, else its east edge) and sits initY below north
	 * (its north edge when north is the parent, else its south edge). Neighbours are xPad apart.
	 */
	public static void makeLine(SpringLayout layout, Container parent, Component west, Component north,
			Component[] components, int initX, int initY, int xPad) {
		String northEdge = (north == parent) ? SpringLayout.NORTH : SpringLayout.SOUTH;
		Component prev = null;
		for (int i = 0; i < components.length; i++) {
			Component c = components[i];
			if (prev == null) {
				String westEdge = (west == parent) ? SpringLayout.WEST : SpringLayout.EAST;
				layout.putConstraint(SpringLayout.WEST, c, initX, westEdge, west);
			} else {
				layout.putConstraint(SpringLayout.WEST, c, xPad, SpringLayout.EAST, prev);
			}
			layout.putConstraint(SpringLayout.NORTH, c, initY, northEdge, north);
			prev = c;
		}
	}

	/**
	 * Arranges the first rows * cols children of parent in a grid. Each column is as wide as its
	 * widest cell and each row as high as its highest cell. The parent's size is set to fit.
	 */
	public static void makeCompactGrid(SpringLayout layout, Container parent, int rows, int cols,
			int initialX, int initialY, int xPad, int yPad) {
		Spring x = Spring.constant(initialX);
		for (int c = 0; c < cols; c++) {
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows; r++) {
				width = Spring.max(width, getConstraints(layout, parent, r, c, cols).getWidth());
			}
			for (int r = 0; r < rows; r++) {
				SpringLayout.Constraints cons = getConstraints(layout, parent, r, c, cols);
				cons.setX(x);
				cons.setWidth(width);
			}
			x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}

		Spring y = Spring.constant(initialY);
		for (int r = 0; r < rows; r++) {
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols; c++) {
				height = Spring.max(height, getConstraints(layout, parent, r, c, cols).getHeight());
			}
			for (int c = 0; c < cols; c++) {
				SpringLayout.Constraints cons = getConstraints(layout, parent, r, c, cols);
				cons.setY(y);
				cons.setHeight(height);
			}
			y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}

		SpringLayout.Constraints pCons = layout.getConstraints(parent);
		pCons.setConstraint(SpringLayout.SOUTH, y);
		pCons.setConstraint(SpringLayout.EAST, x);
	}

	private static SpringLayout.Constraints getConstraints(SpringLayout layout, Container parent, int row, int col,
			int cols) {
		return layout.getConstraints(parent.getComponent(row * cols + col));
	}
}
