/*
 * Tracks what is selected in a flow diagram, kept in three separate lists: base objects, links and
 * descriptions. Each add, remove or clear also sets the item's own selected flag and drawing
 * handles. Each change notifies registered SelectionListeners through fireSelectionEvent. Inside a
 * beginUpdate/endUpdate bracket the event is deferred, and one event fires when the outermost
 * endUpdate closes. The selectSingle methods use that bracket so that clearing and re-adding
 * produce a single notification. getSelectedPropertyEditable turns a selection made of only one
 * kind of item into a single or multi-selection editable for a property inspector.
 */
package com.pelvonia.asteria.flowbuilder2.core;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.base.LinkMultiSelection;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMultiSelection;
import com.pelvonia.asteria.flowbuilder2.event.SelectionEvent;
import com.pelvonia.asteria.flowbuilder2.event.SelectionListener;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.function.FunctionMultiSelection;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.description.DescriptionEditable;
import com.pelvonia.gui.description.DescriptionMultiSelection;
import com.pelvonia.gui.property.inspector.PropertyEditable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

public class Selection {

    /**
     * These are raw lists: _objectList holds BaseObject and _linkList holds Link, and every read
     * casts. Adds are not checked for duplicates, so adding an item twice stores it twice, and a
     * remove takes out one occurrence.
     */
    private List _objectList = new ArrayList();
    private List _linkList = new ArrayList();
    private List<Description> _descList = new ArrayList<Description>();

    private EventListenerList _listenerList = new EventListenerList();
    /**
     * Nesting depth of open beginUpdate calls. While it is above zero, events are held back and
     * _bChanged records that one is owed.
     */
    private int _updateFlag = 0;
    private boolean _bChanged = false;

    // BaseObject

    public void addObject(BaseObject obj) {

        // Adding an object always turns off link and description handles, because handles are
        // shown only for a lone selected link or description.
        _objectList.add(obj);
        obj.setSelected(true);

        clearDrawHandles();

        fireSelectionEvent();
    }

    public BaseObject getObject(int idx) {
        return (BaseObject)_objectList.get(idx);
    }

    public BaseObject getObject(String name) {

        for (int i = 0; i < _objectList.size(); i++) {
            BaseObject obj = (BaseObject)_objectList.get(i);
            if (obj.getName().equals(name)) return obj;
        }

        return null;
    }

    public boolean contains(BaseObject obj) {
        return _objectList.contains(obj);
    }

    public int indexOf(BaseObject obj) {
        return _objectList.indexOf(obj);
    }

    public int getObjectCount() {
        return _objectList.size();
    }

    public List getObjectList() {
        // Returns a copy, so callers can iterate it while the selection itself changes.
        return new ArrayList(_objectList);
    }

    public void removeObject(BaseObject obj) {

        // Fires only when the object was actually in the list; removing an unselected object does
        // nothing.
        if (_objectList.remove(obj)) {
            obj.setSelected(false);
            fireSelectionEvent();
        }
    }

    public void selectSingleObject(BaseObject obj) {

        beginUpdate();

        try {
            // clear and addObject would each fire an event. The bracket folds them into one event
            // fired by endUpdate, and finally keeps the counter balanced if either call throws.
            clear();
            addObject(obj);
        }
        finally {
            endUpdate();
        }
    }

    // Link

    public void addLink(Link link) {

        _linkList.add(link);
        // The second argument is true only when this link is now the whole selection, that is
        // size() is 1 after adding.
        link.setSelected(true, size() == 1);

        // With more than one item selected, handles on every link and description are turned off,
        // including on the link just added.
        if (size() > 1) clearDrawHandles();

        fireSelectionEvent();
    }

    public Link getLink(int idx) {
        return (Link)_linkList.get(idx);
    }

    public Link getLink(String name) {

        for (int i = 0; i < _linkList.size(); i++) {
            Link link = (Link)_linkList.get(i);
            if (link.getName().equals(name)) return link;
        }

        return null;
    }

    public boolean contains(Link link) {
        return _linkList.contains(link);
    }

    public int indexOf(Link link) {
        return _linkList.indexOf(link);
    }

    public int getLinkCount() {
        return _linkList.size();
    }

    public List getLinkList() {
        return new ArrayList(_linkList);
    }

    public void removeLink(Link link) {

        if (_linkList.remove(link)) {
            link.setSelected(false, false);
            fireSelectionEvent();
        }
    }

    public void selectSingleLink(Link link) {

        beginUpdate();

        try {
            clear();
            addLink(link);
        }
        finally {
            endUpdate();
        }
    }

    // Description

    public void addDescription(Description desc) {

        _descList.add(desc);
        desc.setSelected(true);

        // A description draws handles only when it is the sole selected item. For example, adding
        // a second description clears the first one's handles.
        if (size() == 1) desc.setDrawHandles(true);
        else clearDrawHandles();

        fireSelectionEvent();
    }

    public Description getDescription(int idx) {
        return _descList.get(idx);
    }

    public boolean contains(Description desc) {
        return _descList.contains(desc);
    }

    public int indexOf(Description desc) {
        return _descList.indexOf(desc);
    }

    public int getDescriptionCount() {
        return _descList.size();
    }

    public List<Description> getDescriptionList() {
        return new ArrayList<Description>(_descList);
    }

    public void removeDescription(Description desc) {

        if (_descList.remove(desc)) {
            desc.setSelected(false);
            desc.setDrawHandles(false);

            fireSelectionEvent();
        }
    }

    public void selectSingleDescription(Description desc) {

        beginUpdate();

        try {
            clear();
            addDescription(desc);
        }
        finally {
            endUpdate();
        }
    }

    public int size() {
        // Counts all three lists together. The "only this kind" checks in
        // getSelectedPropertyEditable compare one list's size against this total.
        return _objectList.size() + _linkList.size() + _descList.size();
    }

    public boolean canDelete() {

        // An empty selection can't be deleted. After that, only objects are asked, so links and
        // descriptions never block deletion.
        if (size() == 0) return false;

        for (int i = 0; i < _objectList.size(); i++) {
            BaseObject obj = getObject(i);
            if (!obj.canDelete()) return false;
        }

        return true;
    }

    private void clearDrawHandles() {

        // Only link lines and descriptions carry handles here; objects are left alone.
        for (int i = 0; i < _linkList.size(); i++) {

            Link link = (Link)_linkList.get(i);
            link.getLinkLine().setDrawHandles(false);
        }

        for (int i = 0; i < _descList.size(); i++) {
            Description desc = _descList.get(i);
            desc.setDrawHandles(false);
        }
    }

    public void clear() {

        // Returns without firing when the selection is already empty.
        if (size() == 0) return;

        if (_objectList.size() != 0) {

            for (int i = 0; i < _objectList.size(); i++) {
                BaseObject obj = (BaseObject)_objectList.get(i);
                obj.setSelected(false);
            }

            _objectList.clear();
        }

        if (_linkList.size() != 0) {

            for (int i = 0; i < _linkList.size(); i++) {
                Link link = (Link)_linkList.get(i);
                link.setSelected(false, false);
            }

            _linkList.clear();
        }

        if (_descList.size() != 0) {

            for (int i = 0; i < _descList.size(); i++) {
                Description desc = _descList.get(i);
                desc.setSelected(false);
                desc.setDrawHandles(false);
            }

            _descList.clear();
        }

        // One event for the whole clear, however many items were removed.
        fireSelectionEvent();
    }

    public PropertyEditable getSelectedPropertyEditable() {

        if (size() == 0) return null;

        // BaseObject 체크

        if (_objectList.size() > 0 && _objectList.size() == size()) {

            if (_objectList.size() == 1) {
                return (BaseObject)_objectList.get(0);
            }
            else {
                return getMultiSelectionObject();
            }
        }

        // Link 체크

        if (_linkList.size() > 0 && _linkList.size() == size()) {

            if (_linkList.size() == 1) {
                return (Link)_linkList.get(0);
            }
            else {
                return new LinkMultiSelection(_linkList);
            }
        }

        // Description 체크

        if (_descList.size() > 0 && _descList.size() == size()) {

            if (_descList.size() == 1) {
                // Descriptions are wrapped in DescriptionEditable rather than returned as they
                // are, singly or in the multi-selection list.
                return new DescriptionEditable(_descList.get(0));
            }
            else {

                List list = new ArrayList(_descList.size());

                for (int i = 0; i < _descList.size(); i++) {
                    list.add(new DescriptionEditable(_descList.get(i)));
                }

                return new DescriptionMultiSelection(list);
            }
        }

        return null;
    }

    private PropertyEditable getMultiSelectionObject() {

        // The first object alone decides the kind, and the whole list is passed on. If it is
        // neither a Component nor a Function, the result is null.
        BaseObject obj = getObject(0);

        if (obj instanceof Component)
            return new ComponentMultiSelection(_objectList);

        if (obj instanceof Function)
            return new FunctionMultiSelection(_objectList);

        return null;
    }

    public void addSelectionListener(SelectionListener l) {
        _listenerList.add(SelectionListener.class, l);
    }

    public void removeSelectionListener(SelectionListener l) {
        _listenerList.remove(SelectionListener.class, l);
    }

    private void fireSelectionEvent() {

        // While an update bracket is open, only note that a change happened.
        if (_updateFlag > 0) {
            _bChanged = true;
            return;
        }

        SelectionListener[] ls = _listenerList.getListeners(SelectionListener.class);

        if (ls == null || ls.length == 0) {
            return;
        }

        SelectionEvent e = new SelectionEvent(this);

        for (int i = 0; i < ls.length; i++) {
            ls[i].selectionChanged(e);
        }
    }

    public void beginUpdate() {
        _updateFlag++;
    }

    public void endUpdate() {
        _updateFlag--;

        // Only the outermost endUpdate fires, and only if something changed inside the bracket.
        // The flag is reset afterwards.
        if (_updateFlag == 0 && _bChanged) {
            fireSelectionEvent();
            _bChanged = false;
        }
    }
}
