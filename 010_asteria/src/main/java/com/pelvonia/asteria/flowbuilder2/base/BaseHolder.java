/*
 * Keeps a named set of objects and the links between them, along with optional descriptions, frame
 * geometry and a context that is created on first use. Objects and links enter through
 * insertObject and insertLink. These attach a listener that vetoes any rename to a name already
 * used in the same list, then notify the affected objects and every registered BaseHolderListener.
 * insertLink also places the link in its start and end connectors, so each connector keeps its own
 * link order, which clone(String) has to rebuild separately. release tears all of this down, and
 * isReleased reports true afterwards.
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
 * Subclasses supply createContext, getOwnerBinder and getCategoryNames; every property category
 * resolves to this holder itself.
 */
public abstract class BaseHolder extends AbstractPropertyEditable implements  PropertyHolder, DescriptionHolder, Cloneable, Releasable
{



	/**
	 * initProperties registers this first, and doClone relies on that when it copies only the
	 * properties that come after the ones initProperties adds.
	 */
	private StringProperty _nameProp = new StringProperty("Name");
	/**
	 * Set in the constructor and replaced only on the copy in clone(String).
	 */
	private String _id;

	/**
	 * Raw lists holding BaseObject and Link entries in insertion order, which indexOf, getObject's
	 * first-match search and changeLinkOrder expose.
	 */
	private List _objectList = new ArrayList();
	private List _linkList   = new ArrayList();
	/**
	 * Created by the first insertDescription; until then every description accessor treats null as
	 * an empty list.
	 */
	private List<Description> _descList = null;


	private FrameInfo _frameInfo  = null;
	private Context   _context = null;


	/**
	 * These inner-class listeners check names against this holder's own lists, so doClone creates
	 * new ones bound to the copy.
	 */
	private ObjectNameListener  _objectNameListener = new ObjectNameListener();
	private LinkNameListener _linkNameListener   = new LinkNameListener();


	/**
	 * Values that are Releasable get released in release, after which the map is dropped.
	 */
	private Map _attributeMap = null;


	/**
	 * True between beginLoading and endLoading, which BaseHolderParser.parse calls around reading
	 * an element.
	 */
	private boolean _bLoading = false;


	/**
	 * The name is stored before initProperties registers the name property, and meta, when not
	 * null, then applies its child properties to the finished holder.
	 */
	protected BaseHolder(String id, String name, BinderMetaData meta)
	{
		super();
		_id = id;
		setName(name);
		initProperties();
		if(meta != null){
			meta.applyChildProperties(this);
		}
	}


	private void initProperties()
	{
	    _nameProp.setDisplayName(UI.LABEL_NAME);
    	addProperty(_nameProp);
	}


    public String getId()
    {
    	return _id;
    }


	@Override
    public String getName()
	{
		return (String)_nameProp.getValueAsString();
	}


    public void setName(String name)
    {
        try {
            _nameProp.setValue(name);
        }
        catch(PropertyException e) {
        }
    }


    public StringProperty getNameProperty()
    {
        return _nameProp;
    }


    public FrameInfo getFrameInfo()
    {
    	return _frameInfo;
    }


    public void setFrameInfo(FrameInfo info)
    {
    	_frameInfo = info;
    }









    protected abstract Context createContext();


    public abstract Binder getOwnerBinder();


    /**
     * Built by createContext on the first call and kept until doRelease clears it; a copy starts
     * without one, and hasContext checks without creating it.
     */
    public Context getContext()
    {
        if(_context == null) {
            _context = createContext();
        }
        return _context;
    }




    public boolean hasContext()
    {
        return _context != null;
    }




    public void addObject(BaseObject obj)
    {
        insertObject(obj, _objectList.size());
    }


    /**
     * The name listener is attached before the add, so any later rename is checked against this
     * holder; idx follows List.add and must lie between 0 and the current count. Event id 11
     * reaches objectAdded.
     */
    public void insertObject(BaseObject obj, int idx)
    {
    	obj.getNameProperty().addPropertyChangeListener(_objectNameListener);
    	_objectList.add(idx, obj);
        fireObjectEvent(obj, 11);
    }


    /**
     * List.remove(Object) drops only the first equal entry, and event 12 is fired even when the
     * object was not held.
     */
    public void removeObject(BaseObject obj)
    {
    	obj.getNameProperty().removePropertyChangeListener(_objectNameListener);
    	_objectList.remove(obj);
        fireObjectEvent(obj, 12);
    }


    public int getObjectCount()
    {
    	return _objectList.size();
    }


    public int indexOfObject(BaseObject obj)
    {
    	return _objectList.indexOf(obj);
    }


    public boolean containsObject(BaseObject obj)
    {
    	return _objectList.indexOf(obj) != -1;
    }


    /**
     * Linear search that returns the first object whose name equals name, or null when none
     * matches.
     */
    public BaseObject getObject(String name)
    {
        int len = _objectList.size();
        for(int i = 0; i < len; i++) {
            BaseObject obj = (BaseObject)_objectList.get(i);
            if(obj.getName().equals(name))
                return obj;
        }
        return null;
    }


    public Iterator objects()
    {
    	return _objectList.iterator();
    }


    public boolean existsObject(String name)
    {
        return getObject(name) != null;
    }


    /**
     * Appends 1, 2, 3 and so on to objectName until no held object has that name; with A1 and A2
     * present, getObjectNameDefault("A") returns "A3".
     */
    public String getObjectNameDefault(String objectName)
    {
        int idx = 1;
        for(;;){
        	String name = objectName + idx;
            if(!existsObject(name)){
                return name;
            }
            idx++;
        }
    }



    /**
     * Appends the link to the end of this holder's list and of both connectors' lists, passing -1
     * as the helper index.
     */
    public void addLink(Link link)
    {
        insertLink(link, _linkList.size(), link.getStartConnector().getLinkCount(),
                    link.getEndConnector().getLinkCount(), -1);
    }


    /**
     * idx places the link in this holder, scIdx and ecIdx place it in the start and end
     * connectors' lists, and helperIdx goes to the end connector only; event 21 reaches linkAdded.
     */
    public void insertLink(Link link, int idx, int scIdx, int ecIdx, int helperIdx)
    {
    	link.getNameProperty().addPropertyChangeListener(_linkNameListener);
    	_linkList.add(idx, link);
        link.getStartConnector().insertLink(link, scIdx);
        link.getEndConnector().insertLink(link, ecIdx, helperIdx);
        fireLinkEvent(link, 21);
    }


    /**
     * The link is detached from both connectors before event 22 is fired.
     */
    public void removeLink(Link link)
    {
    	link.getNameProperty().removePropertyChangeListener(_linkNameListener);
    	_linkList.remove(link);
        link.getStartConnector().removeLink(link);
        link.getEndConnector().removeLink(link);
        fireLinkEvent(link, 22);
    }


    public int getLinkCount()
    {
    	return _linkList.size();
    }


    public int indexOfLink(Link link)
    {
    	return _linkList.indexOf(link);
    }


    public boolean containsLink(Link link)
    {
    	return _linkList.indexOf(link) != -1;
    }




    public Link getLink(String name)
    {
        int len = _linkList.size();
        for(int i = 0; i < len; i++) {
            Link link = (Link)_linkList.get(i);
            if(link.getName().equals(name))
                return link;
        }
        return null;
    }


    public Iterator links()
    {
    	return _linkList.iterator();
    }


    public boolean existsLink(String name)
    {
        return getLink(name) != null;
    }


    /**
     * Same search as getObjectNameDefault with the fixed prefix Link; with Link1 and Link2 taken,
     * the result is Link3.
     */
    public String getLinkNameDefault()
    {
        int idx = 1;
        for(;;){
        	String name = "Link" + idx;
            if(!existsLink(name)){
                return name;
            }
            idx++;
        }
    }



    public void addDescription(Description desc)
    {
    	// Appends at the current size, or at 0 when no list exists yet.
    	insertDescription(desc, _descList == null ? 0 : _descList.size());
    }


    public void insertDescription(Description desc, int idx)
    {
    	if(_descList == null){
    		_descList = new ArrayList<Description>();
    	}
    	_descList.add(idx, desc);
    }


    public void removeDescription(Description desc)
    {
    	if(_descList != null){
        	_descList.remove(desc);
    	}
    }


    public int getDescriptionCount()
    {
    	return _descList == null ? 0 : _descList.size();
    }


    public int indexOfDescription(Description desc)
    {
    	return _descList == null ? -1 : _descList.indexOf(desc);
    }


    public boolean containsDescription(Description desc)
    {
    	return _descList == null ? false : _descList.indexOf(desc) != -1;
    }


    public Iterator<Description> descriptions()
    {
    	if(_descList == null){
    		return Collections.emptyIterator();
    	}
    	return _descList.iterator();
    }

    public ListIterator<Description> descriptionsListIterator()
    {
    	if(_descList == null){
    		return Collections.emptyListIterator();
    	}
    	return _descList.listIterator();
    }

    /**
     * With last true, the iterator is moved past every element, so previous() walks the
     * descriptions from the end.
     */
    public ListIterator<Description> descriptionsListIterator(boolean last)
    {
    	ListIterator<Description> it = descriptionsListIterator();
    	if(last){
    		while(it.hasNext()){
    			it.next();
    		}
    	}
    	return it;
    }


    /**
     * All categories share this holder's single property list.
     */
    @Override
    public PropertyHolder getPropertyHolder(String category)
    {
    	return this;
    }


    @Override
    public abstract String[] getCategoryNames();


    public String getDisplayCategoryName(String categoryName)
    {
    	return "";
    }



    /**
     * Gives the copy the new id and deep-copies its content in doClone, then fires cloned on the
     * copy with this holder as the original. doClone ends by giving the copy an empty listener
     * list, so cloned reaches only listeners added to the copy during doClone. A
     * CloneNotSupportedException becomes an IllegalStateException.
     */
    public Object clone(String id)
    {
		try {
	        BaseHolder ret = (BaseHolder)super.clone(false);
	        ret._id = id;
	        doClone(ret);
	        ret.fireCloneEvent(this);
	        return ret;
		}
		catch(CloneNotSupportedException e) {
			throw new IllegalStateException();
		}
    }

    /**
     * The order of steps matters. Objects are copied first because cloneLink finds the copy's
     * connectors through the copy's objects by name, and connector order is rebuilt only after
     * every link has been added.
     */
    protected void doClone(BaseHolder ret)
    {
        ret._nameProp = (StringProperty)_nameProp.clone();
        ret.initProperties();
        // cnt counts the properties initProperties just gave the copy; the loop copies only the
        // original's properties at positions from cnt onward.
        int cnt = ret._propList.size();
        for(int i = cnt; i < _propList.size(); i++) {
            Property prop = (Property)_propList.get(i);
            ret.addProperty((Property)prop.clone());
        }
        // New lists and listeners keep the copy from sharing state with the original, and ret.new
        // binds the listeners to ret so they check ret's names.
        ret._objectList = new ArrayList();
        ret._linkList   = new ArrayList();
        ret._objectNameListener = ret.new ObjectNameListener();
        ret._linkNameListener   = ret.new LinkNameListener();
        Iterator it = _objectList.iterator();
        while(it.hasNext()) {
            BaseObject obj = (BaseObject)it.next();
            ret.addObject((BaseObject)obj.clone());
        }
        it = _linkList.iterator();
        while(it.hasNext()) {
            Link link = (Link)it.next();
            // cloneLink returns null for a link whose ends cannot be matched in the copy; the link
            // is skipped here, and the size check below then throws.
            link = ret.cloneLink(link);
            if(link != null) {
                ret.addLink(link);
            }
        }
        if(_descList != null){
        	ret._descList = new ArrayList<Description>();
        	for(it = _descList.iterator(); it.hasNext(); ){
        		Description desc = (Description)it.next();
        		desc = (Description)desc.clone();
        		ret.addDescription(desc);
        	}
        }
        // Every original link must have a copy, because the reordering below pairs links by their
        // position in the two lists.
        if(_linkList.size() != ret._linkList.size()) {
        	throw new IllegalStateException();
        }

        // Copy the original link order onto connectors holding several links or a helper
        List conList1 = new ArrayList();
        // conList1 holds original connectors and conList2 holds the copy's connector at the same
        // index; each original connector is taken once, when it is first met.
        List conList2 = new ArrayList();
        for(int i = 0; i < _linkList.size(); i++){
        	Link link1 = (Link)_linkList.get(i);
        	Link link2 = (Link)ret._linkList.get(i);
        	if(isSortRequiredConnector(link1.getStartConnector()) && !conList1.contains(link1.getStartConnector())){
        		conList1.add(link1.getStartConnector());
        		conList2.add(link2.getStartConnector());
        	}
        	if(isSortRequiredConnector(link1.getEndConnector()) && !conList1.contains(link1.getEndConnector())){
        		conList1.add(link1.getEndConnector());
        		conList2.add(link2.getEndConnector());
        	}
        }
        for(int i = 0; i < conList1.size(); i++){
        	Connector con1 = (Connector)conList1.get(i);
        	Connector con2 = (Connector)conList2.get(i);
        	// addLink appended the copied links to each connector in holder order, so the copy's
        	// list is emptied and refilled in the original connector's order, finding each copy by
        	// its name and keeping its helper index. Example: a connector ordered L2, L1 while the
        	// holder lists L1, L2 reads L1, L2 in the copy before this loop and L2, L1 after it.
        	for(int j = con2.getLinkCount() - 1; j >= 0; j--){
        		con2.removeLink(con2.getLink(j));
        	}
	       	for(int j = 0; j < con1.getLinkCount(); j++){
	        	Link link1 = con1.getLink(j);
	        	Link link2 = ret.getLink(link1.getName());
	        	assert link2 != null;
	        	con2.insertLink(link2, j, con1.getHelperIndexOf(link1));
	        }
        }

        if(_frameInfo != null) {
            ret._frameInfo = (FrameInfo)_frameInfo.clone();
        }

        // The copy gets no context until its first getContext call, and it starts with an empty
        // listener list.
        ret._context = null;
        ret._listenerList = new EventListenerList();
    }


    /**
     * A connector with one link and no helper already matches after addLink, so it is left as it
     * is.
     */
    private boolean isSortRequiredConnector(Connector con){
    	return con.getLinkCount() > 1 || con.getHelper() != null;
    }


    /**
     * Called on the copy with an original link. It finds the copy's matching connectors by owner
     * object name, presentation name and input flag, and returns null when either end has no owner
     * object or no match.
     */
    protected Link cloneLink(Link link){
        Connector icon = link.getStartConnector();
        BaseObject obj1 = icon.getOwnerObject();
        Connector ocon = link.getEndConnector();
        BaseObject obj2  = ocon.getOwnerObject();

        if(obj1 == null || obj2 == null)
        	return null;

        icon = getTargetConnector(obj1.getName(), icon.getPresentationName(), icon.isInputConnector());
        ocon = getTargetConnector(obj2.getName(), ocon.getPresentationName(), ocon.isInputConnector());
        if(icon == null || ocon == null){
        	return null;
        }
        return new Link(link, icon, ocon);
    }


    /**
     * Returns the first connector of the named object whose direction and presentation name both
     * match, or null when the object or the connector is absent.
     */
    protected Connector getTargetConnector(String objName, String conName, boolean bInput){
    	BaseObject obj = getObject(objName);
    	if(obj == null)
    	    return null;
        Iterator it = obj.getConnectors();
	    while(it.hasNext()) {
	        Connector con = (Connector)it.next();
	        if(bInput == con.isInputConnector() &&
	           con.getPresentationName().equals(conName)){
	            return con;
	        }
	    }
	    return null;
    }


    public void addBaseHolderListener(BaseHolderListener l)
    {
    	_listenerList.add(BaseHolderListener.class, l);
    }


    public void removeBaseHolderListener(BaseHolderListener l)
    {
    	_listenerList.remove(BaseHolderListener.class, l);
    }


    /**
     * The same event goes first to the start and end owner objects, so an object owning both ends
     * receives it twice. It then goes to each holder listener after setObject(null). Ids 21 and 22
     * map to linkAdded and linkRemoved, and any other id calls no listener method.
     */
    private void fireLinkEvent(Link link, int id)
    {
    	LinkEvent e = new LinkEvent(this, link, id);
    	BaseObject obj = link.getStartConnector().getOwnerObject();
    	if(obj != null){
    		obj.fireLinkEvent(e);
    	}
    	obj = link.getEndConnector().getOwnerObject();
    	if(obj != null){
    		obj.fireLinkEvent(e);
    	}
        BaseHolderListener[] ls = (BaseHolderListener[])_listenerList.getListeners(BaseHolderListener.class);
        if(ls == null || ls.length == 0)
            return;
        e.setObject(null);
        for(int i = 0; i < ls.length; i++) {
        	switch(id){
	            case 21:
	            	ls[i].linkAdded(e);
	            	break;
	            case 22:
	            	ls[i].linkRemoved(e);
	            	break;
        	}
        }
    }


    /**
     * The object is told first, then each holder listener, with 11 mapped to objectAdded and 12 to
     * objectRemoved.
     */
    private void fireObjectEvent(BaseObject obj, int id)
    {
    	BaseObjectEvent e = new BaseObjectEvent(this, obj, id);
        obj.fireObjectEvent(e);
    	BaseHolderListener[] ls = (BaseHolderListener[])_listenerList.getListeners(BaseHolderListener.class);
        if(ls == null || ls.length == 0)
            return;
        for(int i = 0; i < ls.length; i++) {
        	switch(id){
	            case 11:
	            	ls[i].objectAdded(e);
	            	break;
	            case 12:
	            	ls[i].objectRemoved(e);
	            	break;
        	}
        }
    }



    private void fireEvent(int id)
    {
        BaseHolderListener[] ls =
            (BaseHolderListener[])_listenerList.getListeners(BaseHolderListener.class);
        if(ls == null || ls.length == 0)
            return;
        BaseHolderEvent e = new BaseHolderEvent(this, id);
        for(int i = 0; i < ls.length; i++) {
            switch(id){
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


    private void fireCloneEvent(BaseHolder original)
    {
        BaseHolderListener[] ls =
            (BaseHolderListener[])_listenerList.getListeners(BaseHolderListener.class);
        if(ls == null || ls.length == 0)
            return;
        BaseHolderCloneEvent e = new BaseHolderCloneEvent(this, original);
        for(int i = 0; i < ls.length; i++) {
            ls[i].cloned(e);
        }
    }


    /**
     * Before a held object's name changes, shows error 2005 with the new name and vetoes the
     * change if any held object already has that name; propertyChanged does nothing.
     */
    private class ObjectNameListener implements PropertyChangeListener
    {
    	public void propertyChanged(PropertyChangeEvent event){}
    	public void propertyChanging(PropertyChangeEvent event) throws PropertyChangeVetoException
    	{
    		String name = (String)event.getNewValue();
    		if(existsObject(name)){
    			MessageDialog.showError(2005, name);
				throw new PropertyChangeVetoException();
    		}
    	}
    }


    /**
     * Same check as ObjectNameListener, applied to link names.
     */
    private class LinkNameListener implements PropertyChangeListener
    {
    	public void propertyChanged(PropertyChangeEvent event){}
    	public void propertyChanging(PropertyChangeEvent event) throws PropertyChangeVetoException
    	{
    		String name = (String)event.getNewValue();
    		if(existsLink(name)){
    			MessageDialog.showError(2005, name);
				throw new PropertyChangeVetoException();
    		}
    	}
    }





    /**
     * Sends each object a BaseObjectEvent with id 2, releases every Releasable attribute value and
     * drops the map, then leaves the rest of the teardown to doRelease, which subclasses can
     * extend.
     */
    public void release()
    {
    	// This null check lets release run again after doRelease has set the list to null.
    	if(_objectList != null){
	        for(int i = 0; i < _objectList.size(); i++) {
	    		BaseObject obj = (BaseObject)_objectList.get(i);
	    		obj.fireObjectEvent(new BaseObjectEvent(this, obj, 2));
	        }
    	}

    	if(_attributeMap != null){
    		for(Iterator it = _attributeMap.values().iterator(); it.hasNext(); ){
    			Object o = it.next();
    			if(o instanceof Releasable)
    				((Releasable)o).release();
    		}
    	    _attributeMap = null;
    	}

    	doRelease();
    }

    protected void doRelease()
    {
        if(_context != null) {
            _context.release();
            _context = null;
        }
        // Links are released before objects, and each one has its name listener removed first.
        if(_linkList != null) {
            for(int i = 0; i < _linkList.size(); i++) {
                Link link = (Link)_linkList.get(i);
                link.getNameProperty().removePropertyChangeListener(_linkNameListener);
                link.release();
            }
            _linkList.clear();
            _linkList = null;
        }

        if(_objectList != null) {
            for(int i = 0; i < _objectList.size(); i++) {
                BaseObject obj = (BaseObject)_objectList.get(i);
                obj.getNameProperty().removePropertyChangeListener(_objectNameListener);
                obj.release();
            }
            _objectList.clear();
            _objectList = null;
        }
        if(_propList != null) {
            // Properties are removed from the end so the indices still to be visited stay valid.
            for(int i = _propList.size() - 1; i >= 0; i--) {
                removeProperty((Property)_propList.get(i));
            }
            _propList.clear();
        }
        _frameInfo = null;
        _objectNameListener = null;
        _linkNameListener   = null;
    }


    /**
     * Relies on doRelease setting _objectList to null.
     */
    public boolean isReleased()
    {
        return _objectList == null;
    }








    void beginLoading()
    {
        _bLoading = true;
    }


    void endLoading()
    {
        _bLoading = false;
    }


    public boolean isLoading()
    {
        return _bLoading;
    }










	/**
	 * A single description kept apart from _descList; BaseHolderParser stores one here when its
	 * visible attribute is false.
	 */
	private Description _desc = null;


	@Override
	public Description getDescription()
	{
		return _desc;
	}

	@Override
	public void setDescription(Description desc)
	{
		_desc = desc;
	}

	/**
	 * Visibility is always false here, and the two setters below do nothing.
	 */
	@Override
	public boolean isDescriptionVisible()
	{
		return false;
	}

	@Override
	public boolean canDescriptionVisible()
	{
		return false;
	}

	@Override
	public void setDescriptionVisible(boolean b)
	{
	}

	@Override
	public void setDescriptionLocationToDefault()
	{
	}




	/**
	 * Puts the given links, in the given order, into the slots those links already occupy, and
	 * returns the previous occupants in slot order, so passing the result back restores the old
	 * order. Example: holder [A,B,C,D] with list [C,A] becomes [C,B,A,D] and returns [A,C]. Only
	 * this holder's list changes; connector link order stays as it was.
	 */
	public List changeLinkOrder(List list)
	{
		assert _linkList.containsAll(list);
		ArrayList oldList = new ArrayList(list.size());
		for(int i = 0, idx = 0; i < _linkList.size(); i++){
			Link l = (Link)_linkList.get(i);
			if(list.contains(l)){
				_linkList.set(i, list.get(idx++));
				oldList.add(l);
			}
		}
		assert oldList.size() == list.size();
		return oldList;
	}

}
