/*
 * Stand-in for com.jidesoft.grid.TableModelWrapper of the commercial JIDE Grids (no registry
 * serves it). A table model that wraps another one.
 */
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface TableModelWrapper extends TableModel {
    /** The wrapped model. */
    TableModel getActualModel();
}
