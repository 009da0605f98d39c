/*
 * Wraps a MappingItem as a row in the mapper tree and carries the row's connector, bold flag and a
 * fallback display name. The name and display text come from the wrapped item when there is one,
 * otherwise from the fallback, otherwise from the base name. setConnector keeps a one-to-one link
 * between a connector and its owning wrapper, and the two clone methods either move the connector
 * to the copy or give the copy its own cloned connector.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.swing.table.ExpandItem;

public class MappingItemWrapper extends MappingWrapper {
    private MapperConnector _connector = null;

    private boolean _bBold = false;

    private String _tempDisplayName = null;
    
    /**
     * When {@link MappingItem} object is null
     * @param name
     */
    public MappingItemWrapper(String name) {
        super(name, null);
    }
    
    public MappingItemWrapper(MappingItem item) {
        super(item.getName(), item);
        
        setIcon(item.getIcon());
    }
    public MappingItemWrapper(String name, MappingItem item) {
        super(name, item);
        
        setIcon(item.getIcon());
    }
    public boolean isIgnoreSerialize() {
        MappingItem item = getItem();
        return (item != null) ? item.isIgnoreSerialize() : super.isIgnoreSerialize();
    }
    public MappingItem getItem() {
        return (MappingItem)getRelatedObject();
    }
    public String getName() {
        // Precedence: wrapped item's name, then the fallback name unless the outermost ancestor
        // has one of the two serialize ids, then the base name.
        MappingItem item = getItem();        
        return item != null
            ? item.getName() 
            : _tempDisplayName != null && !hasDisplayNameMapperItem()
                ? _tempDisplayName
                : super.getName();
    }
    
    private boolean hasDisplayNameMapperItem() {
        // The loop ends holding the serialize id of the outermost MappingWrapper ancestor, since
        // each step overwrites the previous one.
        String name = "";
        for (ExpandItem parent = getParent(); 
              parent != null && parent instanceof MappingWrapper ; 
              parent = parent.getParent()) {

            name = ((MappingWrapper)parent).getSerializeId();
        }
        
        return "CP".equals(name) || "YV".equals(name);
    }
    
    public String toString() {
        MappingItem item = getItem();
        if (item != null)
            return item.getDisplayName();
        else if (_tempDisplayName != null)
            return _tempDisplayName;
        else
            return super.getName();
    }
    public boolean isBold() {
        return _bBold;
    }
    public void setBold(boolean bBold) {
        this._bBold = bBold;
    }
    public MapperConnector getConnector() {
        return _connector;
    }
    public void setConnector(MapperConnector connector) {
        // Detaches the old connector first, and takes the new one from any other wrapper, so each
        // connector has exactly one owner.
        if (_connector != null) {
            _connector.setOwnerItem(null);
        }
                
        _connector = connector;

        if (connector != null) {
            MappingItemWrapper other = connector.getOwnerItem();
            if (other != null) {
                other.setConnector(null);
            }
            connector.setOwnerItem(this);
        }
    }
    public boolean canMapping(boolean bInput) {
        MappingItem item = getItem();
        if (item == null) {
            return false;
        }
        
        // mapping type: 1 = input only, 2 = output only, 3 = both
        int type = item.getMappingType();
        return (   (type == 3)
                || (bInput && type == 1)
                || (!bInput && type == 2));
    }
    public boolean isRemovableUnknown() {
        // A linked item is never removable, whatever the base class decides.
        if (isLinked()) {
            return false;
        } else {
            return super.isRemovableUnknown();
        }
    }
    public boolean isLinked() {
        return (_connector != null) && _connector.getLinkCount() > 0;
    }
    public MappingWrapper cloneEx(MappingWrapper replace, MappingWrapper newItem) {
        
        MappingItemWrapper ret = (MappingItemWrapper)super.cloneEx(replace, newItem);

        // Moves the connector to the copy and removes it from this wrapper, so both do not claim
        // it.
        if (ret._connector != null) {
            ret._connector.setOwnerItem(ret);
            _connector = null;
        }
        
        return ret;
    }

    public MappingWrapper cloneForModel() {
        MappingItemWrapper ret = (MappingItemWrapper)super.cloneForModel();

        // Unlike cloneEx, the copy gets its own connector clone, and it keeps the item's current
        // display name as its fallback name.
        if (_connector != null) {
            ret._connector = (MapperConnector)_connector.clone();
            ret._connector.setOwnerItem(ret);
        }
        
        ret.setIgnoreSerialize(isIgnoreSerialize());
        if (getItem() != null) {
            ret._tempDisplayName = getItem().getDisplayName();
        }
        return ret;
    }
    /**
     * When {@link MappingItem} object is null
     * @param displayName
     */
    void setTempDisplayName(String displayName) {
        _tempDisplayName = displayName;
    }
}
