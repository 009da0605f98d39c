/*
 * Presents a list of expandable mapping items as a two-column name/value Swing table, where each
 * top-level item may span several rows depending on its expansion state. Row lookups walk the
 * top-level items and add up their row counts, and the total is cached until setData or
 * calcRowIndex resets it. Several setters walk every item through ExpandItemIterator and write
 * values into matching items. They match by serialize name, by a value map, by the first stream's
 * field names, or by an execution result whose mapping type is derived from cell types and
 * serialize-id prefixes in getMappingType.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentProperty;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.NestedFieldWrapper;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemImpl;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedField;
import com.pelvonia.asteria.flowengine2.execute.MappingResultItem;
import com.pelvonia.asteria.flowengine2.interfaces.CellItem;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.swing.table.ExpandItemIterator;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class MappingTableModel extends AbstractTableModel {
	private static final String[] COLUMN_NAMES = {
			UI.LABEL_NAME,
			UI.LABEL_VALUE,
	};

	private boolean enable = true;
	private boolean isInput = true;
	/**
	 * Cached total row count; -1 means it must be recomputed on the next getRowCount.
	 */
	private int dataCount = -1;

	/**
	 * Defaults to the second column, the value column in COLUMN_NAMES.
	 */
	private int editableColumn = 1;

	private List<MappingExpandItem> datas = null;

	/**
	 * This constructor builds an output-side model, since it passes false for isInput even though
	 * the field defaults to true.
	 */
	public MappingTableModel(List<MappingExpandItem> lst) {
		this(false, lst);
	}

	public MappingTableModel(boolean isInput, List<MappingExpandItem> lst) {
		this.datas = lst;
		this.isInput = isInput;
	}
	
	public boolean isInput() {
		return this.isInput;
	} 
	
	public boolean isOutput() {
		return !this.isInput;
	}

	public void setEditableColumn(int c) {
		this.editableColumn = c;
	}

	public int getEditableColumn() {
		return this.editableColumn;
	}

	public List<MappingExpandItem> getData() {
		return this.datas;
	}

	public void setData(List<MappingExpandItem> d) {
		datas = d;
		// The row count is reset here because the new list can have a different number of rows.
		dataCount = -1;
		this.fireTableDataChanged();
	}

	/**
	 * Wraps the CellItem of each top-level item under a synthetic "Root" item, and skips items
	 * whose getCellItem returns null.
	 */
	public CellItem getRequestItems() {
		CellItem root = new CellItem("Root", null, 1000);
		for (MappingExpandItem itm : datas) {
			CellItem item = itm.getCellItem();
			if (item != null) {
				root.addChild(item);
			}
		}
		return root;
	}

	public boolean isEnabled() {
		return enable;
	}

	public void setEnabled(boolean b) {
		this.enable = b;
	}

	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	public String getColumnName(int c) {
		return COLUMN_NAMES[c];
	}

	public int getRowCount() {
		if (datas == null)
			return 0;
		if (dataCount == -1) {
			int ret = 0;
			for (int i = 0; i < datas.size(); i++) {
				MappingExpandItem item = (MappingExpandItem) datas.get(i);
				ret += item.getRowCount();
			}
			dataCount = ret;
		}
		return dataCount;
	}

	/**
	 * Each item returned by ExpandItemIterator on a collapsed item receives the same row index.
	 * The cache is always reset and listeners always notified, even when the item is expanded and
	 * no index changes.
	 */
	public void calcRowIndex(MappingExpandItem item, int row) {
		dataCount = -1;
		if (!item.isExpand()) {
			Iterator it = new ExpandItemIterator(item);
			while (it.hasNext()) {
				((MappingExpandItem) it.next()).setRowIndex(row);
			}
		}
		this.fireTableDataChanged();
	}

	public boolean isCellEditable(int r, int c) {
		// A cell is editable only when the model is enabled, the column is the editable one, and
		// isEditableItem accepts the item's cell type.
		if (enable && c == this.editableColumn) {
			Object o = getValueAt(r, c);
			if (o instanceof MappingExpandItem) {
				MappingExpandItem me = (MappingExpandItem) o;
				return isEditableItem(me.getCellType());
			}
		}
		return false;
	}

	public void setValueAt(Object aValue, int row, int column) {
		if (column == this.editableColumn) {
			MappingExpandItem c = (MappingExpandItem) getValueAt(row, column);
			if (aValue instanceof Value) {
				c.setValue((Value) aValue);
			} else {
				// A null value is stored as an empty string, and any other non-Value object is
				// passed to setValue as it is.
				c.setValue(aValue != null ? aValue : "");
			}
		}
	}

	/**
	 * Finds the top-level item whose row span covers rowIndex and asks it for the item at the
	 * local offset. For example, with row counts 3 and 4, row 5 gives 3+4=7>5, so the call is
	 * getItemOfRow(5-3=2) on the second item. As a side effect, the found item records rowIndex,
	 * and the method returns null past the last row.
	 */
	public Object getValueAt(int rowIndex, int column) {
		int cnt = 0;
		int len = datas.size();
		MappingExpandItem c = null;
		for (int i = 0; i < len; i++) {
			MappingExpandItem item = (MappingExpandItem) datas.get(i);
			int n = item.getRowCount();
			if (cnt + n > rowIndex) {
				Object obj = item.getItemOfRow(rowIndex - cnt);
				if (obj instanceof MappingExpandItem) {
					((MappingExpandItem) obj).setRowIndex(rowIndex);
					c = (MappingExpandItem) obj;
					return c;
				}
			}
			cnt += n;
		}
		return null;
	}

	public void clearItemValues() {
		if (datas == null || datas.isEmpty())
			return;
		int len = datas.size();
		for (int i = 0; i < len; i++) {
			Iterator it = new ExpandItemIterator((MappingExpandItem) datas.get(i));
			while (it.hasNext()) {
				MappingExpandItem item = (MappingExpandItem) it.next();
				item.clearValue();
			}
		}
	}

	/**
	 * Type 302 is accepted and 3000 is rejected, while every other type is editable only from 1010
	 * upward; 1005 gives false and 1020 gives true.
	 */
	boolean isEditableItem(int type) {
		if (type == 302) {
			return true;
		}
		if (type == 3000) {
			return false;
		}
		return type >= 1010;
	}

	/**
	 * Counts items in iterator order and skips descendants of the most recent collapsed item. The
	 * count includes the matching item, so a match on the first top-level item returns 1, and a
	 * name that is not found returns -1.
	 */
	public int findRowIndex(String serializeName) {
		int cnt = 0;
		int len = datas.size();
		MappingExpandItem c = null;
		MappingExpandItem expand = null;
		for (int i = 0; i < len; i++) {
			MappingExpandItem item = (MappingExpandItem) datas.get(i);
			Iterator it = new ExpandItemIterator(item);
			while (it.hasNext()) {
				MappingExpandItem me = (MappingExpandItem) it.next();
				if (!me.isExpand()) {
					if (isExpandItem(expand, me)) {
						expand = me;
						cnt++;
					}
				} else if (isExpandItem(expand, me)) {
					cnt++;
				}
				if (me.getSerializeName().equals(serializeName)) {
					return cnt;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns true when there is no collapsed ancestor yet or when item is not a descendant of it,
	 * so only rows outside a collapsed subtree are counted.
	 */
	boolean isExpandItem(MappingExpandItem parent, MappingExpandItem item) {
		if (parent == null) {
			return true;
		}
		MappingExpandItem p = (MappingExpandItem) item.getParent();
		while (p != null) {
			if (p == parent) {
				return false;
			}
			p = (MappingExpandItem) p.getParent();
		}
		return true;
	}

	/**
	 * Fills the first item without a value whose mapping type and reconstructed name match the
	 * result, copying the result's value and error. Because items that already hold a value are
	 * skipped, repeated results with the same key fill successive items.
	 */
	public boolean setExpandItemValue(MappingResultItem ritem, Value value) {
		int len = datas.size();

		Object obj = null;
		int mappingType = -1;

		String resultName = ritem.getName();
		int resultMappingType = ritem.getMappingType();
		String resultComponentName = ritem.getComponentName();
		String resultConnectorName = ritem.getConnectorName();
		String name = null;
		String componentName = null;
		MappingExpandItem item = null;

		for (int i = 0; i < len; i++) {
			item = (MappingExpandItem) datas.get(i);
			Iterator it = new ExpandItemIterator(item);
			while (it.hasNext()) {
				item = (MappingExpandItem) it.next();
				if (item.hasValue()) {
					continue;
				}
				mappingType = getMappingType(item);
				
				if(mappingType != resultMappingType) {
					continue;
				}
				
				obj = item.getRelatedObject();
				name = item.getName();
				if (obj instanceof NestedField) {
					name = ((NestedField) obj).getCanonicalName();
					// A canonical name such as "/a/b" is reduced to "a/b" before comparison.
					if (name.charAt(0) == '/') {
						name = name.substring(1);
					}
				}

				if (isInput && mappingType == 1) {
					componentName = getFieldOfComponentName(item);
				} else {
					componentName = null;
				}

				if (mappingType == 203) {
					name = name.substring(UI.MAPPING_OUTPUT.length());
				}
				// Property
				else if (mappingType == 3) {
					if (obj instanceof ComponentProperty) {
						ComponentProperty cprop = (ComponentProperty) obj;
						// A property name gets its owning component's name as a prefix, e.g.
						// "Comp/prop", and a category item also gets its category property's name,
						// e.g. "Comp/Cat/item".
						name = cprop.getOwner().getName() + "/" + name;
					} else if (obj instanceof CategoryItem) {
						CategoryItem citem = (CategoryItem) obj;
						CategoryProperty cprop = citem.getOwner();
						name = cprop.getOwner().getName() + "/" + cprop.getName() + "/" + name;
					} else if (obj instanceof MappingItemImpl) {
						name = getPropertyComponentName(item) + "/" + name;
					}
				}
				// is ExpandVariable
				else if (mappingType == 104) {
					if (item.getParent() != null) {
						name = ((MappingExpandItem) item.getParent()).getName() + "/" + item.getName();
					}
				}
				// is Input Connector
				else if (mappingType == 101 || mappingType == 102) {
					name = getFieldOfConnectorPresentationName(item);
				}

				if (mappingType == resultMappingType) {
					// for message
					if (mappingType == 9) {
						item.setValue(ritem.getValue());
						item.setError(ritem.getError());
						return true;
					}else if (isInput && mappingType == 1) {
						// Input fields must also agree on owning component and connector name,
						// with both sides compared null-safely.
						if (equalsObject(componentName, resultComponentName)
								&&
							equalsObject(getFieldOfConnectorName(item),resultConnectorName)
								&&
							name.equals(resultName)
						) {
							item.setValue(ritem.getValue());
							item.setError(ritem.getError());
							return true;
						}
					}					
					// for input
					else if (name.equals(resultName)) {
						item.setValue(ritem.getValue());
						item.setError(ritem.getError());
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Two nulls count as equal, and a null never equals a non-null value.
	 */
	private static boolean equalsObject(Object o1,Object o2)
	{
		if(o1 == null) {
			return o1 == o2;
		}
		return o1.equals(o2);
	}

	/**
	 * This method and the two that follow walk up the parents to the nearest item backed by a
	 * ComponentOutputConnector, returning null if none is found. This one returns the connector's
	 * presentation name.
	 */
	private String getFieldOfConnectorPresentationName(MappingExpandItem item) {
		MappingExpandItem parent = (MappingExpandItem) item.getParent();
		while (parent != null) {
			Object o = parent.getRelatedObject();
			if (o instanceof ComponentOutputConnector) {
				ComponentOutputConnector con = (ComponentOutputConnector) o;
				return con.getPresentationName();
			}
			parent = (MappingExpandItem) parent.getParent();
		}
		return null;
	}

	private String getFieldOfComponentName(MappingExpandItem item) {
		MappingExpandItem parent = (MappingExpandItem) item.getParent();
		while (parent != null) {
			Object o = parent.getRelatedObject();
			if (o instanceof ComponentOutputConnector) {
				ComponentOutputConnector con = (ComponentOutputConnector) o;
				return con.getOwnerComponent().getName();
			}
			parent = (MappingExpandItem) parent.getParent();
		}
		return null;
	}

	private String getFieldOfConnectorName(MappingExpandItem item) {
		String connName = null;
		MappingExpandItem parent = (MappingExpandItem) item.getParent();
		while (parent != null) {
			Object o = parent.getRelatedObject();
			if (o instanceof ComponentOutputConnector) {
				ComponentOutputConnector con = (ComponentOutputConnector) o;
				connName =  con.getName();
				break;
			}
			parent = (MappingExpandItem) parent.getParent();
		}
		// The default connector state name becomes null, so it matches a result that carries no
		// connector name.
		return ConnectorSet.STATE_DEFAULT.equals(connName) ? null : connName;
	}

	/**
	 * Walks up to the nearest ancestor backed by a Component and returns its name, or null if
	 * there is none.
	 */
	private String getPropertyComponentName(MappingExpandItem item) {
		MappingExpandItem parent = (MappingExpandItem) item.getParent();
		while (parent != null) {
			Object o = parent.getRelatedObject();
			if (o instanceof Component) {
				return ((Component)o).getName();
			}
			parent = (MappingExpandItem) parent.getParent();
		}
		return null;
	}

	/**
	 * Only the first item, in iterator order, whose serialize name matches receives the value.
	 */
	public boolean setExpandItemValue(String serializeName, Value value) {
		int len = datas.size();
		for (int i = 0; i < len; i++) {
			Iterator it = new ExpandItemIterator(datas.get(i));
			while (it.hasNext()) {
				MappingExpandItem item = (MappingExpandItem) it.next();
				if (serializeName.equals(item.getSerializeName())) {
					item.setValue(value);
					return true;
				}
			}
		}
		return false;
	}

	public void setExpandItemValueMap(Map<String, Value> valueMap) {
		int len = datas.size();
		for (int i = 0; i < len; i++) {
			Iterator it = new ExpandItemIterator(datas.get(i));
			while (it.hasNext()) {
				MappingExpandItem item = (MappingExpandItem) it.next();
				String snm = item.getSerializeName();
				if (valueMap.containsKey(snm)) {

					// check object type
					boolean enableReSetValue = true;
					Object object = item.getRelatedObject();
					// For items backed by a Field, the value is written only when its Value.Type
					// equals the field's converted type. Items without a Field accept any value.
					if (object instanceof Field) {
						Value.Type fieldType = ((Field) object).getType().toValueType();
						Value.Type valueType = valueMap.get(snm).getType();
						if (valueType != fieldType)
							enableReSetValue = false;
					}
					if (enableReSetValue)
						item.setValue(valueMap.get(snm));
				}
			}
		}
	}

	// 最初のストリームの各フィールド名で値マップを引き、一致したアイテムに値を設定する
	public void setFirstStreamData(Map<String, Value> valueMap) {
		if(valueMap == null || valueMap.isEmpty()) {
			return;
		}
		MappingExpandItem itm = null;
		int len = datas.size();
		for (int i = 0; i < len; i++) {
			MappingExpandItem ei = (MappingExpandItem) datas.get(i);
			// Only the first top-level item with cell type 1003 is used, and the descending walk
			// starts at its first child only.
			if (ei.getCellType() == 1003) {
				itm = ei;
				break;
			}
		}

		if (itm != null && itm.hasChildren()) {
			itm = (MappingExpandItem) itm.getChild(0);
			Iterator it = new ExpandItemIterator(itm);
			while (it.hasNext()) {
				MappingExpandItem item = (MappingExpandItem) it.next();
				String name = item.getName();
				if (item.getRelatedObject() instanceof NestedField) {
					// Unlike setExpandItemValue, the canonical name is used as is, without
					// removing a leading slash.
					name = ((NestedField) item.getRelatedObject()).getCanonicalName();
				}
				if (valueMap.containsKey(name)) {
					item.setValue(valueMap.get(name));
				}
			}
		}
	}

	/**
	 * Checks rules in a fixed order and the first match wins. Cell types 1101 to 1104 give 104,
	 * and 101 or 102 are returned unchanged. A child of a 1002-type parent gives 3. A
	 * NestedFieldWrapper source gives 1. Otherwise the serialize id, taken from the item itself at
	 * top level and from its parent below that, is tested against the prefixes in turn. If nothing
	 * matches, ComponentProperty or CategoryItem objects give 3 and all else gives 0.
	 */
	public int getMappingType(MappingExpandItem mw) {

		int cellType = mw.getCellType();
		// for Expandable Variable
		if (1101 <= cellType && cellType <= 1104) {
			return 104;
		}

		// input connector
		if (cellType == 101 || cellType == 102) {
			return cellType;
		}

		String serializeId = null;
		MappingExpandItem parent = (MappingExpandItem) mw.getParent();
		if (parent == null) {
			serializeId = mw.getSerializeId();
		} else if (parent.getCellType() == 1002) {
			return 3;
		} else {
			serializeId = parent.getSerializeId();
		}

		if(mw.getSource() instanceof NestedFieldWrapper) {
			return 1;
		}

		if (serializeId.startsWith("SD:F")) {
			return 1;
		}
		if (serializeId.startsWith("SD:V")) {
			return 8;
		}
		if (serializeId.startsWith("CP")) {
			return 3;
		}
		if (serializeId.startsWith("FV")) {
			return 4;
		}
		if (serializeId.startsWith("EV")) {
			return 104;
		}
		if (serializeId.startsWith(MappingExpandItem.ID_LOG_ITEM)) {
			return 9;
		}
		if (serializeId.startsWith(MappingExpandItem.ID_STATUS)) {
			return 301;
		}
		if (serializeId.startsWith("Out")) {
			return 203;
		}
		if (serializeId.startsWith("In")) {
			return 201;
		}
		if (serializeId.startsWith("YV")) {
			return 7;
		}
		if (serializeId.startsWith("Variables")) {
			return 3;
		}
		if (serializeId.startsWith("MV")) {
			return 103;
		}

		// property
		Object o = mw.getRelatedObject();
		if (ComponentProperty.class.isInstance(o) || CategoryItem.class.isInstance(o)) {
			return 3;
		}

		return 0;
	}
}
