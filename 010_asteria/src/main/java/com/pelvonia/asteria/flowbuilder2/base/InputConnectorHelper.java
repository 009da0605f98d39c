/*
 * Tracks which links occupy the input slots of one connector, each slot being a LinkNameProperty
 * that holds a Link or null. With an accept count above one the slots are fixed in number and may
 * sit empty; otherwise there is one slot per link, added or removed with it. When the connector's
 * owner implements LinkNamePropertiesHolder, each slot property is also added to or removed from
 * the owner's Properties. sort copies slot order back into the connector's link list, and the
 * beginParsing, addLinkName, endParsing sequence lets slots be filled by name before the links can
 * be looked up.
 */
package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.property.LinkNameProperty;
import com.pelvonia.gui.property.PropertyException;

import java.util.ArrayList;
import java.util.List;

public class InputConnectorHelper {
    /**
     * Connector whose links are tracked; its owner object decides whether slot properties are
     * mirrored.
     */
    private Connector _con;
    /**
     * A value above one means fixed mode; see isFixedMode.
     */
    private int _acceptLinkCount;
    
    /**
     * LinkNameProperty slots in slot order; in fixed mode an empty slot has a null value.
     */
    private List _list = new ArrayList();
    
    /**
     * While true, insertLink and removeLink do nothing, so links attached during loading don't
     * disturb the slots being named by addLinkName.
     */
    private boolean _bParsing = false;
    
    public InputConnectorHelper(Connector con, int acceptLinkCount) {
        _con = con;
        _acceptLinkCount = acceptLinkCount;
        
        // Only fixed mode creates slots up front, all of them empty; with a count of 0 or 1 the
        // list starts empty and grows per link.
        if(isFixedMode()) {
            for(int i=0; i<acceptLinkCount; i++) {
                LinkNameProperty prop = new LinkNameProperty(this);
                _list.add(prop);
                
                if(hasLinkNameProperties()) {
                    Properties props = ((LinkNamePropertiesHolder) con.getOwnerObject()).getLinkNameProperties();
                    props.addProperty(prop);
                }
            }
        }
    }
    
    /**
     * Growing appends empty slots. Shrinking removes only empty slots, scanning from the last one,
     * and stops once enough are gone, so occupied slots are never dropped. Example: slots [A,
     * null, B, null] set to 2 removes indices 3 and 1, leaving [A, B].
     */
    public void setAcceptLinkCount(int n) {
        if(_acceptLinkCount == n) return;
        
        Properties linkNameProps = null;
        
        if(hasLinkNameProperties()) {
            linkNameProps = ((LinkNamePropertiesHolder) _con.getOwnerObject()).getLinkNameProperties();
        }
        
        if(_list.size() < n) {
            while(_list.size() < n) {
                LinkNameProperty prop = new LinkNameProperty(this);
                _list.add(prop);
                
                if(linkNameProps != null) {
                    linkNameProps.addProperty(prop);
                }
            }
        } else if(_list.size() > n) {
            int delCnt = _list.size() - n;
            
            for(int i=_list.size() - 1; i>=0; i--) {
                LinkNameProperty prop = (LinkNameProperty) _list.get(i);
                if(prop.getValue() == null) {
                    _list.remove(i);
                    
                    if(linkNameProps != null) {
                        linkNameProps.removeProperty(prop);
                    }
                    
                    if(--delCnt == 0) break;
                }
            }
            
            // Holds only if there were enough empty slots to remove.
            assert delCnt == 0;
        }
        
        _acceptLinkCount = n;
    }
    
    private boolean hasLinkNameProperties() {
        BaseObject obj = _con.getOwnerObject();
        return obj instanceof LinkNamePropertiesHolder;
    }
    
    /**
     * A count of exactly 1 is handled like an open list, not as a single fixed slot.
     */
    public boolean isFixedMode() {
        return _acceptLinkCount > 1;
    }
    
    public void addLink(Link link) {
        insertLink(link, -1);
    }
    
    /**
     * An idx of -1 means no position: in fixed mode the link takes the first empty slot, otherwise
     * it is appended.
     */
    public void insertLink(Link link, int idx) {
        if(_bParsing) return;
        
        if(isFixedMode()) {
            // If no slot is empty the link is not stored, but sort still rebuilds the connector's
            // list from the slots.
            if(idx == -1) {
                for(int i=0; i<_list.size(); i++) {
                    LinkNameProperty prop = (LinkNameProperty) _list.get(i);
                    
                    if(prop.isNull() == false) continue;
                    
                    try {
                        prop.setValue(link, false);
                    } catch(PropertyException e) { };
                    
                    break;
                }
                
                sort();
                
                return;
            }
            
            // With an explicit index the slot is overwritten whatever it held, and sort is not
            // called.
            LinkNameProperty prop = (LinkNameProperty) _list.get(idx);
            
            try {
                prop.setValue(link, false);
            } catch(PropertyException e) { };
        } else {
            LinkNameProperty prop = new LinkNameProperty(this);
            try {
                prop.setValue(link, false);
            } catch(PropertyException e) { };
            
            if(idx == -1) idx = _list.size();
            _list.add(idx, prop);
            
            if(hasLinkNameProperties()) {
                Properties props = ((LinkNamePropertiesHolder) _con.getOwnerObject()).getLinkNameProperties();
                // Relies on this helper's slot properties being the last entries of the owner's
                // Properties. Example: 5 owner properties, 2 slots before the insert and idx 1
                // give 5 - 2 + 1 = 4, which places the new entry after the first slot's entry.
                int propIdx = props.size() - (_list.size() - 1) + idx;
                props.insertProperty(prop, propIdx);
            }
        }
    }
    
    /**
     * Matching is by identity. Fixed mode only empties the slot, so later slots keep their
     * positions; otherwise the slot and its mirrored property are removed.
     */
    public void removeLink(Link link) {
    
        if(_bParsing) return;
    
        if(isFixedMode()) {
            
            for(int i=0; i<_list.size(); i++) {
                LinkNameProperty prop = (LinkNameProperty) _list.get(i);
            
                if(prop.getValue() != link) continue;
                
                try {
                    prop.setValue(null, false);
                } catch(PropertyException e) { };
                
                break;
            }
        } else {
            
            for(int i=0; i<_list.size(); i++) {
                
                LinkNameProperty prop = (LinkNameProperty) _list.get(i);
                if(prop.getValue() == link) {
                    _list.remove(prop);
                    
                    if(hasLinkNameProperties()) {
                        Properties props = ((LinkNamePropertiesHolder) _con.getOwnerObject()).getLinkNameProperties();
                        props.removeProperty(prop);
                    }
                    
                    break;
                }
            }
        }
    }
    
    /**
     * Identity match; returns -1 when no slot holds the link.
     */
    public int indexOf(Link link) {
        for(int i=0; i<_list.size(); i++) {
            LinkNameProperty prop = (LinkNameProperty) _list.get(i);
            if(prop.getValue() == link) return i;
        }
        
        return -1;
    }
    
    public int size() {
        return _list.size();
    }
    
    /**
     * Rewrites the connector's link list to follow slot order, skipping empty slots, then notifies
     * the owner object; with at most one link there is nothing to reorder.
     */
    public void sort() {
        if(_con.getLinkCount() <= 1) return;
    
        List target = _con.getLinkList();
        
        target.clear();
        
        for(int i=0; i<_list.size(); i++) {
            LinkNameProperty prop = (LinkNameProperty) _list.get(i);
            Link link = (Link) prop.getValue();
            if(link != null) target.add(link);
        }
        
        _con.getOwnerObject().fireStateChanged();
    }


    /**
     * Overwrites a slot directly, with no sorting and no mirroring.
     */
    void setLink(Link link, int idx) {
        LinkNameProperty prop = (LinkNameProperty) _list.get(idx);

        try {
            prop.setValue(link, false);
        } catch(PropertyException e) { };
    }
    
    /**
     * Rebinds occupied slots, in order, to the connector's links in the connector's own order;
     * empty slots stay empty. Example: slots [A, null, B] with connector links [X, Y] become [X,
     * null, Y].
     */
    public void reset() {
        assert _con.getLinkCount() <= _list.size();
    
        int idx = 0;
        for(int i=0; i<_list.size(); i++) {
            LinkNameProperty prop = (LinkNameProperty) _list.get(i);
            
            if(prop.isNull()) continue;
            
            Link link = _con.getLink(idx++);
        
            try {
                prop.setValue(link, false);
            } catch(PropertyException e) { };
        }
    }
    
    public int indexOf(LinkNameProperty prop) {
        return _list.indexOf(prop);
    }
    public LinkNameProperty getByValue(Link link) {
        for(int i=0; i<_list.size(); i++) {
            LinkNameProperty prop = (LinkNameProperty) _list.get(i);
            if(prop.getValue() == link) return prop;
        }
        
        return null;
    }
    
    public Connector getConnector() {
        return _con;
    }
    
    public void beginParsing() {
        _bParsing = true;
    }
    
    /**
     * Resolves each slot's stored name through the connector, clears the name, then sorts; does
     * nothing unless beginParsing was called first.
     */
    public void endParsing() {
        if(_bParsing == false) return;
        _bParsing = false;
    
        for(int i=0; i<_list.size(); i++) {
            LinkNameProperty prop = (LinkNameProperty) _list.get(i);
            
            Link link = _con.getLink(prop.getTempLinkName());
        
            try {
                prop.setValue(link, false);
            } catch(PropertyException e) { };
            
            prop.setTempLinkName(null);
        }
        
        sort();
    }
    
    public Link getLink(int index) {
        LinkNameProperty prop = (LinkNameProperty) _list.get(index);
        return (Link) prop.getValue();
    }
    
    /**
     * Null for an empty slot.
     */
    public String getLinkName(int index) {
        LinkNameProperty prop = (LinkNameProperty) _list.get(index);
        
        Link l = (Link) prop.getValue();
        
        return (l==null ? null : l.getName());
    }

    /**
     * Must run between beginParsing and endParsing. In fixed mode idx selects an existing slot;
     * otherwise idx is ignored and a new slot is appended.
     */
    public void addLinkName(String linkName, int idx) {
        assert _bParsing;
    
        if(isFixedMode()) {
            LinkNameProperty prop = (LinkNameProperty) _list.get(idx);
            
            prop.setTempLinkName(linkName);
        } else {
            LinkNameProperty prop = new LinkNameProperty(this);
            prop.setTempLinkName(linkName);
            _list.add(prop);
            
            if(hasLinkNameProperties()) {
                Properties props = ((LinkNamePropertiesHolder) _con.getOwnerObject()).getLinkNameProperties();
                props.addProperty(prop);
            }
        }
    }
}
