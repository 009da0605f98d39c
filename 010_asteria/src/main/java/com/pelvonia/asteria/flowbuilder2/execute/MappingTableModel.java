/*
 * Presents a list of expandable mapping item trees as a two-column Swing table and fills their
 * values from execution results. The row total is the sum of each top-level item's getRowCount. It
 * is cached in dataCount until setData or calcRowIndex resets it, and getValueAt maps a flat row
 * back to an item by walking those counts. The value setters visit every node of each tree with
 * ExpandItemIterator and match it by serialize name, by a value map, or against a
 * MappingResultItem. For a MappingResultItem, getMappingType and the private ancestor lookups
 * rebuild each node's type and path-like name before comparing.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentProperty;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FieldXMLWrapper;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemImpl;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowengine2.execute.MappingResultItem;
import com.pelvonia.asteria.flowengine2.interfaces.CellItem;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.swing.table.ExpandItemIterator;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class MappingTableModel extends AbstractTableModel {
	
    private static final String[] COLUMN_NAMES = {  
    		UI.LABEL_NAME,
    		UI.LABEL_VALUE, 	
    };
		
    /**
     * Only isCellEditable reads this flag, and setEnabled fires no table event.
     */
    private boolean enable = true;
    
    /**
     * Only when true are component and connector names compared, along with the name, for type 1
     * results in setExpandItemValue; the single-list constructor leaves it false.
     */
    private boolean isInput = true;
    
    /**
     * Cached total row count; -1 marks it stale so getRowCount recomputes it.
     */
    private int dataCount = -1;
    
    /**
     * Column index checked by isCellEditable and setValueAt; defaults to 1, the value column.
     */
    private int editableColumn = 1;
    
    private List<MappingExpandItem> datas = null;
    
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
    	return !isInput;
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
    
	/**
	 * Replacing the list must also invalidate the cached count, or getRowCount would keep
	 * reporting the old list's size.
	 */
	public void setData(List<MappingExpandItem> d) {
		datas = d;
		dataCount = -1;
		fireTableDataChanged();
	}

	/**
	 * Only top-level entries contribute, and those whose getCellItem is null are left out, so an
	 * empty list yields a childless root.
	 */
	public CellItem getRequestItems() {
		CellItem root = new CellItem("Root", null, 1000);
		for (MappingExpandItem itm : datas) {
			CellItem item =  itm.getCellItem();  
			if (item != null) {
				root.addChild(item);
			}
		}
		return root;
	}

	public boolean isEnabled() {
		return this.enable;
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
    
    /**
     * Example: top-level items reporting 1, 4 and 2 rows give 7, which is then served from
     * dataCount until reset; a null list counts as zero without touching the cache.
     */
    public int getRowCount() {
    	if (datas == null) {
    		return 0;
    	}
        if (dataCount == -1) {
            int ret = 0;
            for (int i = 0; i < datas.size(); i++) {
                MappingExpandItem item = datas.get(i);
                ret += item.getRowCount();
            }
            dataCount = ret;
        }
        return dataCount;
    }
    
    /**
     * When the item is collapsed, every node its iterator yields is stamped with the same row, so
     * hidden descendants report their collapsed ancestor's row; the cache is dropped either way.
     */
    public void calcRowIndex(MappingExpandItem item, int row) {
        dataCount = -1;
        if (!item.isExpand()) {
            Iterator it = new ExpandItemIterator(item);
            while (it.hasNext()) {
                ((MappingExpandItem)it.next()).setRowIndex(row);
            }
        }
        fireTableDataChanged();
    }
    
    /**
     * Editable only if the model is enabled, the column is editableColumn and the row's item has
     * cell type 302 or at least 1010.
     */
    public boolean isCellEditable(int r, int c) {
        if (enable) {
            if (c == editableColumn) {
                Object o = getValueAt(r, c);
                if (o instanceof MappingExpandItem) {
                    MappingExpandItem me = (MappingExpandItem)o;
                    return isEditableItem(me.getCellType());
                }
            }
        }
        return false;
    }

    /**
     * Non-Value input is stored as the object itself, with null turned into an empty string; other
     * columns are ignored.
     */
    public void setValueAt(Object aValue, int row, int column) {
        if (column == editableColumn) {
            MappingExpandItem c = (MappingExpandItem)getValueAt(row, column);
            if (aValue instanceof Value) {
                c.setValue((Value)aValue);
            } else {
                c.setValue(aValue != null ? aValue : "");
            }
        }
    }

    /**
     * The column is ignored, so both columns of a row resolve to the same item. With row counts 1,
     * 4 and 2, row 3 passes the first item (cnt 1), lands in the second since 1 + 4 > 3, and asks
     * it for local row 2. A row past the total gives null.
     */
    public Object getValueAt(int rowIndex, int column) {
        int     cnt  = 0;        
        int len  = datas.size();
        for (int i = 0; i < len; i++) {
            MappingExpandItem item = datas.get(i);
            int n = item.getRowCount();
            if ((cnt + n) > rowIndex) {
                Object obj = item.getItemOfRow(rowIndex - cnt);
                if (obj instanceof MappingExpandItem) {
        			((MappingExpandItem)obj).setRowIndex(rowIndex);
                    return ((MappingExpandItem)obj);
                }
            }
            cnt += n;
        }
        return null;
    }

    /**
     * Clears every node of every tree, hidden or not; a null or empty list is a no-op.
     */
    public void clearItemValues() {
    	if (datas == null || datas.isEmpty()) {
    		return;
    	}
        int len  = datas.size();
        for (int i = 0; i < len; i++) {
            Iterator it = new ExpandItemIterator(
            		datas.get(i));
            while (it.hasNext()) {
            	MappingExpandItem item = (MappingExpandItem)it.next();
                item.clearValue();
            }
        }
    }
    boolean isEditableItem(int type) {
        if (type == 302) {
            return true;
        }
        return (type >= 1010);
    }
        
    /**
     * Counts visible rows in tree order up to the node with this serialize name, so the first
     * top-level node gives 1 and no match gives -1. parent holds the latest counted collapsed
     * node, and nodes below it add nothing because they share its row. A hidden node therefore
     * returns its collapsed ancestor's count.
     */
    public int findRowIndex(String serializeName) {
        int     cnt    = 0;        
        int len    = datas.size();
        MappingExpandItem  c      = null;

        MappingExpandItem parent = null;
        
        for (int i = 0; i < len; i++) {
            MappingExpandItem item = datas.get(i);
            Iterator it = new ExpandItemIterator(item);
            while (it.hasNext()) {
                MappingExpandItem me = (MappingExpandItem)it.next();
                if (!me.isExpand()) {
                    if (isExpandItem(parent, me)) {
                        parent = me;
                        cnt++;
                    }
                } else if (isExpandItem(parent, me)){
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
     * True when parent is null or no ancestor of item is that same object (compared by reference),
     * i.e. item is not hidden under that collapsed node.
     */
    boolean isExpandItem(MappingExpandItem parent,  MappingExpandItem item) {
        if (parent == null) {
            return true;
        }
        MappingExpandItem p = (MappingExpandItem)item.getParent();
        while (p != null) {
            if (p == parent) {
                return false;
            }
            p = (MappingExpandItem)p.getParent();
        }
        return true;
    }
    
    /**
     * Fills the first node that has no value yet and whose mapping type and rebuilt name match the
     * result, copying value and error, and returns false when none does. Because filled nodes are
     * skipped, repeated results with one name land on successive nodes.
     */
    public boolean setExpandItemValue(MappingResultItem ritem,  Value value) {
        int     len  = datas.size();
        Object	obj	 = null;
        int		mappingType = -1;
        
        String  resultName            = ritem.getName();
        int     resultMappingType     = ritem.getMappingType();
        String  resultComponentName   = ritem.getComponentName();
        String  resultConnectorName   = ritem.getConnectorName();
        
        String  name            = null;
        String  componentName   = null;
        MappingExpandItem item = null;
        
        for (int i = 0; i < len; i++) {
            item = datas.get(i);
            Iterator it = new ExpandItemIterator(item);
            while (it.hasNext()) {
            	item = (MappingExpandItem)it.next();
                if (item.hasValue()) {
                    continue;
                }
                mappingType = getMappingType(item);
                if (mappingType != resultMappingType) {
                    continue;
                }
                obj = item.getRelatedObject();
                name = item.getName();
                // XML fields match by canonical name minus a leading slash, e.g. /Root/Item
                // becomes Root/Item.
                if (obj instanceof FieldXML) {
                	name = ((FieldXML)obj).getCanonicalName();
                	if (name.charAt(0) == '/') {
                		name = name.substring(1);
                	}
                }
                // Only input tables compare the owning component of type 1 nodes, taken from the
                // nearest output connector ancestor.
                if (isInput && mappingType == 1) {
                    componentName = getFieldOfComponentName(item);
                } else {
                	componentName = null;
                }
                // Type-specific name shapes: for type 3, a CategoryItem X in category property Cat
                // of component Comp1 becomes Comp1/Cat/X. For type 104, a node under parent P
                // becomes P/name.
                if (mappingType == 203) {
                    name = name.substring(UI.MAPPING_OUTPUT.length());
                } else if (mappingType == 3) {
                    if (obj instanceof ComponentProperty) {
                    	ComponentProperty cprop = (ComponentProperty)obj;
                    	name = cprop.getOwner().getName() + "/" + name;
                    } else if (obj instanceof CategoryItem) {
                    	CategoryItem citem = (CategoryItem)obj;
                    	CategoryProperty cprop = citem.getOwner();
                    	name = cprop.getOwner().getName() + "/" + cprop.getName() + "/" + name;
                    } else if (obj instanceof MappingItemImpl) {
                    	name = getPropertyComponentName(item) + "/" + name;
                    } 
                } else if (mappingType == 104) {
                    if (item.getParent() != null) {
                        name = ((MappingExpandItem)item.getParent()).getName() + "/" + item.getName();
                    }
                } else if (mappingType == 101 || mappingType == 102) {
                    name = getFieldOfConnectorPresentationName(item);
                }
                
                if (mappingType == resultMappingType) {
                	// Type 9 skips the name check: the first unfilled type 9 node takes the
                	// result.
                	if (mappingType == 9) {
                        item.setValue(ritem.getValue());
                        item.setError(ritem.getError());
                        return true;
                	} else if (isInput && mappingType== 1) {
                        // getFieldOfConnectorName reports the default connector as null, so a
                        // result with no connector name matches nodes under the default connector.
                        if (!equalsObject(componentName, resultComponentName)) continue;
                        if (!equalsObject(getFieldOfConnectorName(item), resultConnectorName)) continue;
                        if (!name.equals(resultName)) continue;
                        item.setValue(ritem.getValue());
                        item.setError(ritem.getError());
                        return true;
                    } else {
                        if (name.equals(resultName)) {
                        	item.setValue(ritem.getValue());
                            item.setError(ritem.getError());
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Null-safe equality: two nulls are equal, null and non-null are not.
     */
    private static boolean equalsObject(Object o1, Object o2) {
    	if (o1 == null) {
    		return o1 == o2;
    	}
    	return o1.equals(o2);
    }
    
    /**
     * Searches ancestors only, not the node itself; null when no ComponentOutputConnector is
     * found.
     */
    private String getFieldOfConnectorPresentationName(MappingExpandItem item) {
        MappingExpandItem parent = (MappingExpandItem)item.getParent();
        while (parent != null) {
            Object o = parent.getRelatedObject();
            if (o instanceof ComponentOutputConnector) {
                ComponentOutputConnector con = (ComponentOutputConnector)o;
                return con.getPresentationName();
            }
            parent = (MappingExpandItem)parent.getParent();
        }
        return null;
    }
    
    private String getFieldOfComponentName(MappingExpandItem item) {
        MappingExpandItem parent = (MappingExpandItem)item.getParent();
        while (parent != null) {
            Object o = parent.getRelatedObject();
            if (o instanceof ComponentOutputConnector) {
                ComponentOutputConnector con = (ComponentOutputConnector)o;
                return con.getOwnerComponent().getName();
            }
            parent = (MappingExpandItem)parent.getParent();
        }
        return null;
    }
    
    /**
     * Both a missing connector ancestor and ConnectorSet.STATE_DEFAULT come back as null.
     */
    private String getFieldOfConnectorName(MappingExpandItem item) {
        String connName = null;
        MappingExpandItem parent = (MappingExpandItem)item.getParent();
        while (parent != null) {
            Object o = parent.getRelatedObject();
            if (o instanceof ComponentOutputConnector) {
                ComponentOutputConnector con = (ComponentOutputConnector)o;
                connName = con.getName();
                break;
            }
            parent = (MappingExpandItem)parent.getParent();
        }
        return ConnectorSet.STATE_DEFAULT.equals(connName) ? null : connName;
    }
    
    /**
     * A null result is concatenated as the text null in the type 3 prefix.
     */
    private String getPropertyComponentName(MappingExpandItem item) {
        MappingExpandItem parent = (MappingExpandItem)item.getParent();
        while (parent != null) {
            Object o = parent.getRelatedObject();
            if (o instanceof Component) {
            	Component comp = (Component)o;
            	return comp.getName();
            }
            parent = (MappingExpandItem)parent.getParent();
        }
        return null;
    }
    
	/**
	 * Sets only the first node in tree order with this serialize name and reports whether one was
	 * found.
	 */
	public boolean setExpandItemValue(String serializeName,Value value) {
        int     len  = datas.size();
        for (int i = 0; i < len; i++) {
            Iterator it = new ExpandItemIterator(
            		datas.get(i));
            while (it.hasNext()) {
            	MappingExpandItem item = (MappingExpandItem)it.next();
                if (serializeName.equals(item.getSerializeName())) {
                    item.setValue(value);
                    return true;
                }
            }
        }
        return false;
	}

	/**
	 * Every node whose serialize name is a key gets the value, not just the first. A Field-backed
	 * node takes it only if its type equals the field type's toValueType, otherwise it is skipped
	 * silently; other nodes take it unchecked.
	 */
	public void setExpandItemValueMap(Map<String, Value> valueMap) {
        int     len  = datas.size();
        for (int i = 0; i < len; i++) {
            Iterator it = new ExpandItemIterator(
            		datas.get(i));
            while (it.hasNext()) {
            	MappingExpandItem item = (MappingExpandItem)it.next();
            	
            	String snm = item.getSerializeName();
                if (valueMap.containsKey(snm)){
                	boolean enableReSetValue = true;
                	Object object = item.getRelatedObject();
                	if(object instanceof Field){
                		Value.Type fieldType = ((Field) object).getType().toValueType();
                		Value.Type valueType = valueMap.get(snm).getType();
                		if(valueType != fieldType){
                			enableReSetValue = false;
                		}
                	}
                	if(enableReSetValue){
                		Value v = valueMap.get(snm);
                		item.setValue(v);
                	}
                }
            }
        }
	}

	//set value for first repeat field
	public void setFirstStreamData(Map<String, Value> valueMap) {
		if(valueMap == null || valueMap.isEmpty()){
			return;
		}
		MappingExpandItem itm = null;
		
		int     len  = datas.size();
		// Only the first top-level node with cell type 1003 is used.
		for (int i = 0; i < len; i++) {
            MappingExpandItem ei = 
            	datas.get(i);
            if (ei.getCellType() == 1003) {
                itm = ei;
                break;
            }
		}
		if (itm == null || !itm.hasChildren()) {
			return;
		}
		
        // Only its first child subtree is filled, keyed by node name or, for XML fields, the
        // canonical name with any leading slash kept.
        itm = (MappingExpandItem)itm.getChild(0);
        Iterator it = new ExpandItemIterator(itm);
        while (it.hasNext()) {
        	MappingExpandItem item = (MappingExpandItem)it.next();
        	String name = item.getName();
        	if (item.getRelatedObject() instanceof FieldXML) {
        		name = ((FieldXML)item.getRelatedObject()).getCanonicalName();
        	}
        	if (valueMap.containsKey(name)) {
        		item.setValue(valueMap.get(name));
        	}
        }
	}
	
	/**
	 * Order matters: cell types 1101 to 1104 give 104, 101 and 102 pass through, and a
	 * FieldXMLWrapper source gives 1. Then the serialize id prefixes are tried in turn, first
	 * match winning, and finally a ComponentProperty or CategoryItem gives 3, else 0.
	 */
	public int getMappingType(MappingExpandItem mw) {
		int cellType = mw.getCellType();
        if (1101 <= cellType && cellType <= 1104) {
            return 104;
        }
        if (cellType == 101 || cellType == 102) {
            return cellType;
        } 
        
        // Children are classified by their parent's serialize id, so a field under a parent whose
        // id starts with SD:F is type 1 whatever its own id.
        MappingExpandItem parent = (MappingExpandItem)mw.getParent();
        String serializeId = parent == null ? mw.getSerializeId() : parent.getSerializeId();
        if (mw.getSource() instanceof FieldXMLWrapper) {
            return 1;
        }
        
        if (serializeId.startsWith("SD:F")) { //$NON-NLS-1$
            return 1;
        }
        if (serializeId.startsWith("SD:V")) { //$NON-NLS-1$
            return 8;
        }
        if (serializeId.startsWith("CP")) { //$NON-NLS-1$
            return 3;
        }
        if (serializeId.startsWith("FV")) { //$NON-NLS-1$
            return 4;
        }
        if (serializeId.startsWith("EV")) { //$NON-NLS-1$
            return 104;
        }
        if (serializeId.startsWith(MappingExpandItem.ID_LOG_ITEM)) {
            return 9;
        }
        if (serializeId.startsWith(MappingExpandItem.ID_STATUS)) {
            return 301;
        }
        if (serializeId.startsWith("Out")) { //$NON-NLS-1$
            return 203;
        }
        if (serializeId.startsWith("In")) { //$NON-NLS-1$
            return 201;
        }
        if (serializeId.startsWith("YV")) { //$NON-NLS-1$
            return 7;
        }
        if (serializeId.startsWith("Variables")) { //$NON-NLS-1$
            return 3;
        }
        if (serializeId.startsWith("MV")) { //$NON-NLS-1$
            return 103;
        }
        Object o = mw.getRelatedObject();
        if (ComponentProperty.class.isInstance(o) || CategoryItem.class.isInstance(o)) {
        	return 3;
        }
        return 0;
	}
}
