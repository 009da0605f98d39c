/*
 * Holds an ordered list of objects and an ordered list of links between their connectors, along
 * with optional descriptions, a name property, frame info and a context created on first use.
 * Adding or removing an object or link attaches or detaches a name listener that vetoes renaming
 * to a name already used in this holder, and fires events first to the affected objects and then
 * to registered BaseHolderListeners. Cloning fills the copy in order: objects, then links
 * re-created against the copy's connectors matched by object name, connector name and direction,
 * then the link order inside each connector. Releasing notifies the objects, then tears down
 * attributes, context, links, objects and properties, after which isReleased is true and the
 * holder must not be reused.
 */
package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderMetaData;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseHolderCloneEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseHolderEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseHolderListener;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.LinkEvent;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.DescriptionHolder;
import com.pelvonia.asteria.flowbuilder2.util.Releasable;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.property.inspector.AbstractPropertyEditable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.event.EventListenerList;

/**
 * Object and link storage and management class.
 *
 */
public abstract class BaseHolder extends AbstractPropertyEditable
    implements PropertyHolder, DescriptionHolder, Cloneable, Releasable, CheckContextHierarchy {

    /**
     * Registered as the first property by initProperties; doClone gives the copy its own clone of
     * it and registers that one instead.
     */
    private StringProperty _nameProp = new StringProperty("Name");
    private String _id;
    /**
     * Raw lists of BaseObject and Link. doRelease sets both to null, and isReleased uses that null
     * as its released flag.
     */
    private List _objectList = new ArrayList();
    private List _linkList = new ArrayList();
    /**
     * Created on the first insert; every reader treats null as an empty list.
     */
    private List<Description> _descList = null;
    private FrameInfo _frameInfo = null;
    private Context _context = null;
    /**
     * One listener instance is shared by every object in this holder; doClone creates new
     * listeners bound to the copy.
     */
    private ObjectNameListener _objectNameListener = new ObjectNameListener();
    private LinkNameListener _linkNameListener = new LinkNameListener();
    private Map _attributeMap = null;
    /**
     * Set and cleared only by beginLoading and endLoading, and reported through isLoading.
     */
    private boolean _bLoading = false;
    private Description _desc = null;


    /**
     * The name is set before the name property is registered, and meta runs after registration, so
     * applyChildProperties already sees the name property in the list.
     */
    protected BaseHolder(String id, String name, BinderMetaData meta) {
        _id = id;
        setName(name);
        initProperties();
        if (meta != null) {
            meta.applyChildProperties(this);
        }
    }

    private void initProperties() {
        _nameProp.setDisplayName(UI.LABEL_NAME);
        addProperty(_nameProp);
    }


    public String getId() {
        return _id;
    }

    public String getName() {
        return _nameProp.getValueAsString();
    }

    public void setName(String name) {
        // A rejected value raises PropertyException, which is swallowed, so the property keeps
        // whatever value it had before.
        try {
            _nameProp.setValue(name);
        } catch (PropertyException e) {}
    }

    public StringProperty getNameProperty() {
        return _nameProp;
    }

    public FrameInfo getFrameInfo() {
        return _frameInfo;
    }

    public void setFrameInfo(FrameInfo info) {
        _frameInfo = info;
    }

    protected abstract Context createContext();

    public abstract Binder getOwnerBinder();


    public Context getContext() {
        // createContext runs once; the field is reset to null only by doRelease and in a clone,
        // which makes the next call create a fresh context.
        if (_context == null) {
            _context = createContext();
        }
        return _context;
    }

    /**
     * Lets a caller check for a context without triggering its creation.
     */
    public boolean hasContext() {
        return _context != null;
    }

    public void addObject(BaseObject obj) {
        insertObject(obj, _objectList.size());
    }

    /**
     * Names are checked only on rename, through the listener attached here; insertion itself
     * accepts an object whose name is already taken.
     */
    public void insertObject(BaseObject obj, int idx) {
        obj.getNameProperty().addPropertyChangeListener(_objectNameListener);
        _objectList.add(idx, obj);
        fireObjectEvent(obj, 11);
    }

    public void removeObject(BaseObject obj) {
        // The object receives the removal event before holder listeners do.
        obj.getNameProperty().removePropertyChangeListener(_objectNameListener);
        _objectList.remove(obj);
        fireObjectEvent(obj, 12);
    }

    public int getObjectCount() {
        return _objectList.size();
    }

    public int indexOfObject(BaseObject obj) {
        return _objectList.indexOf(obj);
    }

    public boolean containsObject(BaseObject obj) {
        return _objectList.indexOf(obj) != -1;
    }

    /**
     * Linear search by equals that returns the first match, or null when no object has that name.
     */
    public BaseObject getObject(String name) {
        int len = _objectList.size();
        for (int i = 0; i < len; i++) {
            BaseObject obj = (BaseObject)_objectList.get(i);
            if (obj.getName().equals(name)) {
                return obj;
            }
        }
        return null;
    }

    public Iterator objects() {
        return _objectList.iterator();
    }

    /**
     * Starting the iterator at size lets the caller walk the objects backwards with previous().
     */
    public ListIterator objects(boolean last) {
        return _objectList.listIterator(last ? _objectList.size() : 0);
    }

    public boolean existsObject(String name) {
        return getObject(name) != null;
    }

    /**
     * Appends 1, 2, ... to the base name until a free name is found; for example "Task" with Task1
     * and Task2 present yields Task3.
     */
    public String getObjectNameDefault(String objectName) {
        int idx = 1;
        while (true) {
            String name = objectName + idx;
            if (!existsObject(name)) {
                return name;
            }
            idx++;
        }
    }

    /**
     * Appends the link to the end of this holder's list and of each connector's link list, passing
     * -1 as the end connector's helper index.
     */
    public void addLink(Link link) {
        insertLink(link, _linkList.size(), link.getStartConnector().getLinkCount(),
            link.getEndConnector().getLinkCount(), -1);
    }

    /**
     * idx positions the link in this holder, scIdx and ecIdx in the start and end connectors, and
     * helperIdx goes only to the end connector. The event fires after both connectors hold the
     * link.
     */
    public void insertLink(Link link, int idx, int scIdx, int ecIdx, int helperIdx) {
        link.getNameProperty().addPropertyChangeListener(_linkNameListener);
        _linkList.add(idx, link);
        link.getStartConnector().insertLink(link, scIdx);
        link.getEndConnector().insertLink(link, ecIdx, helperIdx);
        fireLinkEvent(link, 21);
    }

    /**
     * Both connectors drop the link before the removal event is fired.
     */
    public void removeLink(Link link) {
        link.getNameProperty().removePropertyChangeListener(_linkNameListener);
        _linkList.remove(link);
        link.getStartConnector().removeLink(link);
        link.getEndConnector().removeLink(link);
        fireLinkEvent(link, 22);
    }

    public int getLinkCount() {
        return _linkList.size();
    }

    public int indexOfLink(Link link) {
        return _linkList.indexOf(link);
    }

    public boolean containsLink(Link link) {
        return _linkList.indexOf(link) != -1;
    }

    public Link getLink(String name) {
        int len = _linkList.size();
        for (int i = 0; i < len; i++) {
            Link link = (Link)_linkList.get(i);
            if (link.getName().equals(name)) {
                return link;
            }
        }
        return null;
    }

    public Iterator links() {
        return _linkList.iterator();
    }

    public boolean existsLink(String name) {
        return getLink(name) != null;
    }

    /**
     * Same numbering as getObjectNameDefault with the fixed base "Link": if only Link1 exists the
     * result is Link2.
     */
    public String getLinkNameDefault() {
        int idx = 1;

        while (true) {
            String name = "Link" + idx;
            if (!existsLink(name)) {
                return name;
            }
            idx++;
        }
    }

    public void addDescription(Description desc) {
        // With no list yet the index is 0, and insertDescription creates the list.
        insertDescription(desc, _descList == null ? 0 : _descList.size());
    }

    public void insertDescription(Description desc, int idx) {
        if (_descList == null) {
            _descList = new ArrayList<>();
        }
        _descList.add(idx, desc);
    }

    public void removeDescription(Description desc) {
        if (_descList != null) {
            _descList.remove(desc);
        }
    }

    public int getDescriptionCount() {
        return _descList == null ? 0 : _descList.size();
    }

    public int indexOfDescription(Description desc) {
        return _descList == null ? -1 : _descList.indexOf(desc);
    }

    public boolean containsDescription(Description desc) {
        return _descList == null ? false : _descList.indexOf(desc) != -1;
    }

    public Iterator<Description> descriptions() {
        if (_descList == null) {
            return Collections.emptyIterator();
        }
        return _descList.iterator();
    }

    public ListIterator<Description> descriptionsListIterator() {
        if (_descList == null) {
            return Collections.emptyListIterator();
        }
        return _descList.listIterator();
    }

    /**
     * Advancing to the end lets the caller iterate backwards with previous(); with no descriptions
     * the iterator is empty either way.
     */
    public ListIterator<Description> descriptionsListIterator(boolean last) {
        ListIterator<Description> it = descriptionsListIterator();
        if (last) while (it.hasNext()) it.next();
        return it;
    }


    /**
     * カテゴリ名称の配列を返します。
     *
     * @return カテゴリ名称の配列
     */
    public abstract String[] getCategoryNames();

    /**
     * プロパティエディタでカテゴリにより分割する際のカテゴリの表示名称 を確定を行います。
     *
     * @param categoryName カテゴリ名称
     *
     * @return カテゴリの表示名称
     */
    public String getDisplayCategoryName(String categoryName) {
        return "";
    }


    /**
     * プロパティを保持したオブジェクトを返します。
     *
     * @param name カテゴリ名称
     *
     * @return オブジェクト
     */
    public PropertyHolder getPropertyHolder(String name) {
        // Every category name maps to this holder itself.
        return this;
    }


    /**
     * The copy takes the given id. The cloned event is fired from the copy only after doClone has
     * finished filling it in.
     */
    public Object clone(String id) {
        try {
            BaseHolder ret = (BaseHolder)super.clone(false);
            ret._id = id;
            doClone(ret);
            ret.fireCloneEvent(this);
            return ret;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
    }

    /**
     * Order matters: objects must be in the copy before links are cloned, because cloneLink finds
     * its connectors among the copy's objects by name.
     */
    protected void doClone(BaseHolder ret) {
        ret._nameProp = (StringProperty)_nameProp.clone();
        ret.initProperties();

        // Properties already in the copy after initProperties are counted, and the original's
        // properties from that position onward are cloned and appended; for example with 1 in the
        // copy and 3 in the original, indexes 1 and 2 are cloned.
        int cnt = ret._propList.size();
        for (int i = cnt; i < _propList.size(); i++) {
            Property prop = (Property)_propList.get(i);
            ret.addProperty((Property)prop.clone());
        }

        // New lists and listeners bound to the copy, so renames in the copy are checked against
        // the copy's contents and not the original's.
        ret._objectList = new ArrayList();
        ret._linkList = new ArrayList();
        ret._objectNameListener = ret.new ObjectNameListener();
        ret._linkNameListener = ret.new LinkNameListener();

        Iterator it = _objectList.iterator();
        while (it.hasNext()) {
            BaseObject obj = (BaseObject)it.next();
            ret.addObject((BaseObject)obj.clone());
        }

        it = _linkList.iterator();
        while (it.hasNext()) {
            Link link = (Link)it.next();
            // A link whose ends cannot be matched in the copy comes back null and is skipped,
            // which the size check below turns into a failure.
            link = ret.cloneLink(link);
            if (link != null) {
                ret.addLink(link);
            }
        }

        // 説明情報のクローン
        if (_descList != null) {
            ret._descList = new ArrayList<>();
            it = _descList.iterator();
            while (it.hasNext()) {
                Description desc = (Description)it.next();
                desc = (Description)desc.clone();
                ret.addDescription(desc);
            }
        }

        // Any skipped link leaves the counts unequal and aborts the clone.
        if (_linkList.size() != ret._linkList.size()) {
            throw new IllegalStateException();
        }

        // conList1 holds the original's connectors and conList2 their counterparts in the copy at
        // the same positions, paired through the link at the same index in both link lists.
        List conList1 = new ArrayList();
        List conList2 = new ArrayList();

        for (int i = 0; i < _linkList.size(); i++) {
            Link link1 = (Link)_linkList.get(i);
            Link link2 = (Link)ret._linkList.get(i);

            // The contains check keeps a connector shared by several links from being paired
            // twice.
            if (isSortRequiredConnector(link1.getStartConnector())) {
                if (!conList1.contains(link1.getStartConnector())) {
                    conList1.add(link1.getStartConnector());
                    conList2.add(link2.getStartConnector());
                }
            }
            if (isSortRequiredConnector(link1.getEndConnector())) {
                if (!conList1.contains(link1.getEndConnector())) {
                    conList1.add(link1.getEndConnector());
                    conList2.add(link2.getEndConnector());
                }
            }
        }

        // addLink appended links to each copy connector in holder order, so each paired connector
        // is cleared from the end and refilled in the original's order with the original's helper
        // index; for example an original connector ordered [L2, L1] is rebuilt from [L1, L2] to
        // [L2, L1].
        for (int i = 0; i < conList1.size(); i++) {
            Connector con1 = (Connector)conList1.get(i);
            Connector con2 = (Connector)conList2.get(i);
            int j;
            for (j = con2.getLinkCount()-1; j >= 0; j--) {
                con2.removeLink(con2.getLink(j));
            }
            for (j = 0; j < con1.getLinkCount(); j++) {
                Link link1 = con1.getLink(j);
                Link link2 = ret.getLink(link1.getName());
                // Links are matched between original and copy by name, taking the first link with
                // that name.
                assert link2 != null;
                con2.insertLink(link2, j, con1.getHelperIndexOf(link1));
            }
        }

        if (_frameInfo != null) {
            ret._frameInfo = (FrameInfo)_frameInfo.clone();
        }

        // コンテキストは再生成させる
        ret._context = null;

        // A new listener list keeps the copy from sharing listeners with the original; together
        // with the null context above, the copy builds its own state.
        ret._listenerList = new EventListenerList();
    }

    private boolean isSortRequiredConnector(Connector con) {
        // A connector with one link and no helper has only one possible order, so it needs no
        // rebuilding.
        return con.getLinkCount() > 1 || con.getHelper() != null;
    }

    /**
     * Called on the copy, so the lookups search the copy's objects. Returns null when either end
     * has no owner object or no matching connector exists.
     */
    protected Link cloneLink(Link link) {
        Connector icon = link.getStartConnector();
        BaseObject obj1 = icon.getOwnerObject();
        Connector ocon = link.getEndConnector();
        BaseObject obj2 = ocon.getOwnerObject();

        if (obj1 == null || obj2 == null) {
            return null;
        }

        icon = getTargetConnector(obj1.getName(), icon.getPresentationName(),
                                  icon.isInputConnector());
        ocon = getTargetConnector(obj2.getName(), ocon.getPresentationName(),
                                  ocon.isInputConnector());
        if (icon == null || ocon == null) {
            return null;
        }

        return new Link(link, icon, ocon);
    }

    protected Connector getTargetConnector(String objName, String conName,
                                           boolean bInput) {
        // Matches by direction first, then by presentation name, returning the first hit or null
        // when the object or connector is missing.
        BaseObject obj = getObject(objName);
        if (obj == null) return null;

        Iterator it = obj.getConnectors();
        while (it.hasNext()) {
            Connector con = (Connector)it.next();
            if (bInput != con.isInputConnector()) continue;
            if (con.getPresentationName().equals(conName)) {
                return con;
            }
        }

        return null;
    }


    public void addBaseHolderListener(BaseHolderListener l) {
        _listenerList.add(BaseHolderListener.class, l);
    }


    public void removeBaseHolderListener(BaseHolderListener l) {
        _listenerList.remove(BaseHolderListener.class, l);
    }


    /**
     * Each end's owner object receives the event first, so an object owning both ends receives it
     * twice. The object is cleared from the event before holder listeners see it; id 21 calls
     * linkAdded, 22 calls linkRemoved and any other id notifies nobody.
     */
    private void fireLinkEvent(Link link, int id) {
        LinkEvent e = new LinkEvent(this, link, id);
        BaseObject obj = link.getStartConnector().getOwnerObject();
        if (obj != null) {
            obj.fireLinkEvent(e);
        }

        obj = link.getEndConnector().getOwnerObject();
        if (obj != null) {
            obj.fireLinkEvent(e);
        }


        BaseHolderListener[] ls =
            _listenerList.getListeners(BaseHolderListener.class);
        if (ls == null || ls.length == 0) {
            return;
        }

        e.setObject(null);
        for (int i = 0; i < ls.length; i++) {
            switch (id) {
            case 21:
                ls[i].linkAdded(e);
                break;
            case 22:
                ls[i].linkRemoved(e);
                break;
            }
        }
    }

    private void fireObjectEvent(BaseObject obj, int id) {
        // The object receives the event before holder listeners; id 11 calls objectAdded, 12 calls
        // objectRemoved.
        BaseObjectEvent e = new BaseObjectEvent(this, obj, id);
        obj.fireObjectEvent(e);

        BaseHolderListener[] ls =
            _listenerList.getListeners(BaseHolderListener.class);
        if (ls == null || ls.length == 0) {
            return;
        }
        for (int i = 0; i < ls.length; i++) {
            switch (id) {
            case 11:
                ls[i].objectAdded(e);
                break;
            case 12:
                ls[i].objectRemoved(e);
                break;
            }
        }
    }

    /**
     * Maps ids 1 to 4 to created, destroyed, loading and loaded; the event is built only when
     * listeners exist.
     */
    private void fireEvent(int id) {
        BaseHolderListener[] ls =
            _listenerList.getListeners(BaseHolderListener.class);
        if (ls == null || ls.length == 0) {
            return;
        }
        BaseHolderEvent e = new BaseHolderEvent(this, id);

        for (int i = 0; i < ls.length; i++) {
            switch (id) {
            case 1:
                ls[i].created(e);
                break;
            case 2:
                ls[i].destroyed(e);
                break;
            case 3:
                ls[i].loading(e);
                break;
            case 4:
                ls[i].loaded(e);
                break;
            }
        }
    }

    private void fireCloneEvent(BaseHolder original) {
        BaseHolderListener[] ls =
            _listenerList.getListeners(BaseHolderListener.class);
        if (ls == null || ls.length == 0) {
            return;
        }

        // The copy is the event source and the original is carried along for listeners that need
        // both.
        BaseHolderCloneEvent e = new BaseHolderCloneEvent(this, original);
        for (int i = 0; i < ls.length; i++) {
            ls[i].cloned(e);
        }
    }


    /**
     * Vetoes an object rename when the proposed name already belongs to any object in this holder,
     * showing an error dialog before throwing so the change is rejected.
     */
    private class ObjectNameListener implements PropertyChangeListener {
        public void propertyChanged(PropertyChangeEvent event) {}

        public void propertyChanging(PropertyChangeEvent event)
            throws PropertyChangeVetoException {
            String name = (String)event.getNewValue();
            if (existsObject(name)) {
                MessageDialog.showError(2005, name);
                throw new PropertyChangeVetoException();
            }
        }
    }

    /**
     * Same check for links; only link names are compared, so a link may share a name with an
     * object.
     */
    private class LinkNameListener implements PropertyChangeListener {

        public void propertyChanged(PropertyChangeEvent event) {}

        public void propertyChanging(PropertyChangeEvent event)
            throws PropertyChangeVetoException {
            String name = (String)event.getNewValue();
            if (existsLink(name)) {
                MessageDialog.showError(2005, name);
                throw new PropertyChangeVetoException();
            }
        }
    }


    /**
     * Objects are notified while the lists are still intact, before doRelease tears them down.
     * Attribute values that are Releasable are released and the map is dropped.
     */
    public void release() {
        if (_objectList != null) {
            for (int i = 0; i < _objectList.size(); i++) {
                BaseObject obj = (BaseObject)_objectList.get(i);
                obj.fireObjectEvent(new BaseObjectEvent(this, obj, 2));
            }
        }

        if (_attributeMap != null) {
            Iterator it = _attributeMap.values().iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (o instanceof Releasable) {
                    ((Releasable)o).release();
                }
            }
            _attributeMap = null;
        }

        doRelease();
    }

    /**
     * Releases in order: context, links, objects, properties. Each name listener is detached
     * before its link or object is released, and the null checks make a second call skip the
     * lists.
     */
    protected void doRelease() {
        if (_context != null) {
            _context.release();
            _context = null;
        }

        if (_linkList != null) {
            for (int i = 0; i < _linkList.size(); i++) {
                Link link = (Link)_linkList.get(i);
                link.getNameProperty().removePropertyChangeListener
                    (_linkNameListener);
                link.release();
            }
            _linkList.clear();
            _linkList = null;
        }

        if (_objectList != null) {
            for (int i = 0; i < _objectList.size(); i++) {
                BaseObject obj = (BaseObject)_objectList.get(i);
                obj.getNameProperty().removePropertyChangeListener
                    (_objectNameListener);
                obj.release();
            }
            _objectList.clear();
            _objectList = null;
        }

        if (_propList != null) {
            // Removing from the last index down keeps the remaining indexes valid while the list
            // shrinks.
            for (int i = _propList.size()-1; i >= 0; i--) {
                removeProperty((Property)_propList.get(i));
            }
            _propList.clear();
        }

        _frameInfo = null;
        _objectNameListener = null;
        _linkNameListener = null;
    }

    public boolean isReleased() {
        // _objectList becomes null only in doRelease, so this is true exactly after a release.
        return _objectList == null;
    }


    //--- 編集 --------------------------------------------//

    void beginLoading() {
        // Package-private pair; the flag is only stored here and read back through isLoading.
        _bLoading = true;
    }

    void endLoading() {
        _bLoading = false;
    }

    public boolean isLoading() {
        return _bLoading;
    }


    /**
     * Each slot of _linkList holding a listed link receives the next element of list in order, and
     * the links displaced are returned in their former order. For example [A,B,C,D] with list
     * [D,B] becomes [A,D,C,B] and returns [B,D]; passing [B,D] back restores [A,B,C,D].
     */
    public List changeLinkOrder(List list) {
        assert _linkList.containsAll(list);
        ArrayList oldList = new ArrayList(list.size());

        int idx = 0;
        for (int i = 0; i < _linkList.size(); i++) {
            Link l = (Link)_linkList.get(i);
            if (list.contains(l)) {
                _linkList.set(i, list.get(idx++));
                oldList.add(l);
            }
        }

        // Holds when each listed link appears exactly once in _linkList; connector link orders are
        // not touched here.
        assert oldList.size() == list.size();
        return oldList;
    }


    //--- getter/setter --------------------------------------------//

    public Description getDescription() {
        // A single description kept apart from the description list above.
        return _desc;
    }
    public void setDescription(Description desc) {
        _desc = desc;
    }

    /**
     * Visibility always reports false, and the two setters below do nothing at this level.
     */
    public boolean isDescriptionVisible() {
        return false;
    }
    public boolean canDescriptionVisible() {
        return false;
    }
    public void setDescriptionVisible(boolean b) {

    }
    public void setDescriptionLocationToDefault() {

    }
}
