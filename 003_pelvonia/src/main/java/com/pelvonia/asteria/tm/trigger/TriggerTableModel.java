/*
 * Table model whose rows are the triggers of the current parent node and whose columns are the
 * names selected in every trigger type found among those rows. refresh reloads the rows and then
 * rebuilds the columns. A change to any type's column selection rebuilds the columns through the
 * listener registered in the constructor. Cell values come from each row's own trigger type.
 */
package com.pelvonia.asteria.tm.trigger;

import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.tm.table.ConfigurableColumnInfo;
import com.pelvonia.asteria.tm.table.RefreshableTableModel;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeNode.TriggerHolderNode;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeNode.TypeNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TriggerTableModel extends RefreshableTableModel {

	/**
	 * Distinct trigger types of the current rows, rebuilt on each reconstruct.
	 */
	private List _triggerTypeList = new ArrayList();
	private List _triggerList = new ArrayList();
	
	protected TriggerSettingController _ctrl;
	
	public TriggerTableModel() {
		ChangeListener columnChangeListener = new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				reconstruct();
			}
		};
		
		for (int i=0; i < TriggerTypeManager.getTriggerTypeCount(); i++){
			TriggerTypeManager.getTriggerType(i).addChangeListener(columnChangeListener);
		}
		reconstruct();
	}
	
	public void setController(TriggerSettingController ctrl){
		if (_ctrl != ctrl){
			_ctrl = ctrl;
			fireTableStructureChanged();
		}
	}
	
	/**
	 * Column settings follow the first row's trigger type; null when the table is empty.
	 */
	public ConfigurableColumnInfo getColumnConfigurable(){
		if (_triggerList.size() <= 0)
			return null;
		else
			return TriggerTypeManager.getTriggerType(getTrigger(0));
	}

	public boolean refreshable() {
		return true;
	}

	/**
	 * Rebuilding with bRefresh true also refreshes each distinct row type once; a separate
	 * data-changed event is fired only when reconstruct returns false.
	 */
	public void refresh() {
		_triggerList.clear();
		
		if (getParentNode() instanceof TriggerHolderNode)
			_triggerList.addAll(((TriggerHolderNode)getParentNode()).getTriggerList());
		
		if (!reconstruct(true))
			fireTableDataChanged();
	}
	
	protected boolean reconstruct(){
		return reconstruct(false);
	}
	
	/**
	 * Columns are kept in the first type's order; types selecting [Name, Project, Flow] and [Name,
	 * Flow, Port] give [Name, Flow]. With no rows, the parent's type is used if the parent is a
	 * TypeNode, otherwise every known type.
	 */
	private boolean reconstruct(boolean bRefresh){
		_triggerTypeList.clear();
		
		for (int row=0; row < _triggerList.size(); row++){
			Trigger t = getTrigger(row);
			TriggerType tt;
			
			if (((tt = TriggerTypeManager.getTriggerType(t)) != null) && 
					!_triggerTypeList.contains(tt)){
				_triggerTypeList.add(tt);
				if (bRefresh)
					tt.refresh();
			}
		}

		List newList = new ArrayList();
		List targetList = _triggerTypeList;
		if (targetList.size() == 0){
			targetList = new ArrayList();
			if (getParentNode() instanceof TypeNode){
				targetList.add(((TypeNode)getParentNode()).getTriggerType());
			} else {
				for (int i=0; i < TriggerTypeManager.getTriggerTypeCount(); i++){
					targetList.add(TriggerTypeManager.getTriggerType(i));
				}
			}
		}
		
		// Keep only the columns selected in every trigger type
		for (int i=0; i < targetList.size(); i++){
			TriggerType tt = (TriggerType)targetList.get(i);
			List columnList = tt.getSelectedColumnNames();
			if (i == 0){
				newList.addAll(columnList);
			} else {
				// col advances only when nothing is removed, because a removal shifts the next
				// name into the current index.
				for (int col=0; col < newList.size();){
					String column = (String)newList.get(col);
					if (!columnList.contains(column)){
						newList.remove(col);
					} else {
						col++;
					}
				}
			}
		}
		
		return setColumnList(newList);
	}

	public int getRowCount() {
		return _triggerList.size();
	}
	
	public Object getRowObject(int row){
		if ((row < 0) || (row >= _triggerList.size()))
			return null;
		else
			return (Trigger)_triggerList.get(row);
	}
	
	public Trigger getTrigger(int row){
		if ((row < 0) || (row >= _triggerList.size()))
			return null;
		else
			return (Trigger)_triggerList.get(row);
	}
	
	/**
	 * Null for an out-of-range row, a trigger with no known type, or a column without a name.
	 */
	public Object getValueAt(int row, int col) {
		Trigger t = getTrigger(row);
		if (t == null)
			return null;
		
		TriggerType tt = TriggerTypeManager.getTriggerType(t);
		if (tt == null)
			return null;
		
		String columnName = getColumnName(col);
		if (columnName == null)
			return null;
		
		return tt.getColumn(t, columnName);
	}

}
