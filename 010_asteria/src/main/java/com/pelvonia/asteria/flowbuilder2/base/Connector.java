package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.command.ConnectorSortCommand;
import com.pelvonia.asteria.flowbuilder2.event.ConnectorEvent;
import com.pelvonia.asteria.flowbuilder2.event.ConnectorListener;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.line.LinkLine;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.event.EventListenerList;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * 커넥션시 필요한 기본 정보를 관리한다.
 */
public abstract class Connector implements Cloneable {
    public static final String NAME_DEFAULT = "default";
    public static final int LINK_UNBOUNDED = -1;
    public static final ImageIcon IMAGE_INPUT = IconConstants.getImageIcon("green_sphere8.png");
    public static final ImageIcon IMAGE_OUTPUT = IconConstants.getImageIcon("blue_sphere8.png");    
    public static final ImageIcon IMAGE_SUB = IconConstants.getImageIcon("yellow_sphere8.png");

    private String _name;	// 이름
    private int _location = ConnectorSet.LOCATION_UNKNOWN;	// 관리 되는 위치
    private List _linkList = null;	// 링크 리스트 
    private ConnectorSet _owner = null;	// 이 컨넥터를 소유한 ConnectorSet
    private int _acceptLinkCount = 1;	// 최대 링크 입력가능 갯수
    protected EventListenerList _listenerList = null;	
    private InputConnectorHelper _helper = null;	
    private String _alias = null;	// 별명
    
    /**
     * 기본 이름으로 BaseObject를 구성한다.
     */
    public Connector() {
        this(NAME_DEFAULT);
    }
    /**
     * 지정된 이름으로 BaseObject를 구성한다. 
     * @param name 지정 하고 싶은 이름
     */
    public Connector(String name) {
        _name = name;
    }
    /**
     * 이름을 반환한다.
     * @return 이름
     */
    public String getName() {
        return _name;
    }
    /**
     * 이름을 변경한다.
     * 소속된 객체에 대한 특별한 작업은 추가적으로 이루어지지 않는다.
     * @param name 변경하고자 하는 이름
     */
    public void setName(String name) {
        _name = name;
    }
    public String getAlias() {
        return _alias;
    }
    public void setAlias(String name) {
    		_alias = name;
    }
    /**
     * 입력가능 링크의 갯수를 반환한다. Connector.LINK_UNBOUNDED는 무한을 의미한다.
     * @return 입력가능 링크의 갯수
     */
    public int getAcceptLinkCount() {
        return _acceptLinkCount;
    }
    /**
     * 다중링크를 받을수 있는지 결정한다.
     * @return 다중링크 가능여부
     */
    public boolean isAcceptMultiLink() {    	
    		// Multi-link means a limit above 1 or LINK_UNBOUNDED (-1). A limit of 0 or 1 counts as
    		// single-link.
    		return _acceptLinkCount > 1 || _acceptLinkCount == Connector.LINK_UNBOUNDED;
    }
    /**
     * 최대 링크 가능 갯수를 설정한다.
     * @param n 링크 갯수
     */
    public void setAcceptLinkCount(int n) {
        // The helper gets the new limit too, so both places enforce the same count.
        _acceptLinkCount = n;
        if(_helper != null) {
        		_helper.setAcceptLinkCount(n);
        }
    }
    /**
     * 소유한 컨넥터 셋을 반환한다.
     * @return connector set
     */
    public ConnectorSet getOwner() {
        return _owner;
    }
    /**
     * Connector를 소유한 ConnectorSet을 설정한다.
     * ConnectorSet 내부에서 관리되는 메소드이다. 
     * @param owner
     */
    void setOwner(ConnectorSet owner) {
        _owner = owner;
    }
    
    public InputConnectorHelper getHelper() {
    		return _helper;
    }
    
    public void setHelper(InputConnectorHelper helper) {
    	_helper = helper;
    }
    
    protected void setupHelper() {
        int n = getAcceptLinkCount();
    	// This creates a helper only for input connectors whose limit is above 1. LINK_UNBOUNDED
    	// (-1) does not qualify here; such connectors get a helper lazily in insertLink when a
    	// second link arrives.
    	if (isInputConnector() && n > 1 && _helper == null)
    		_helper = new InputConnectorHelper(this, n);    		
    }
    
    /**
     * 컨넥터 셋을 소유한 객체를 반환한다. 없으면 null을 반환한다.
     * @return 소유 객체
     */
    public BaseObject getOwnerObject() {
    		return _owner == null ? null : _owner.getOwner();
    }
    
    /**
     * 객체 정보 프레젠테이션에 쓰일 이름을 반환한다. 
     * @return 프레젠테이션용 이름
     */
    public String getPresentationName() {
        // Without an owning object this falls back to the bare connector name.
        BaseObject obj = getOwnerObject();
        if (obj == null)
            return getName();
        
        StringBuffer buf = new StringBuffer(64);
        buf.append(obj.getName());

        // For object "A", non-default state "err" and sub connector "x", the result is "A.err(x)".
        // With the default state and default connector it is just "A".
        if(!_owner.isDefaultState())
        		buf.append('.').append(_owner.getState());

        if(!isDefaultConnector())
        		buf.append('(').append(getName()).append(')');

        return buf.toString();
    }
    
    /**
     * 링크 리스트를 반환한다.
     */
    List getLinkList() {
        return _linkList;
    }
    /**
     * 디폴트 컨넥터인지 확인한다.
     * @return 디폴트 커넥터 여부
     */
    public boolean isDefaultConnector() {
        // A connector with no owning set is treated as the default connector.
        if(_owner == null)
            return true;
        return _owner.getDefaultConnector() == this;
    }
    
    /**
     * Connector가 가지고 있는 ImageIcon을 반환한다.
     */
    public abstract ImageIcon getImageIcon();
    
    /**
     * 입력 컨넥터 인지 반환한다.
     * @return 입력 컨넥터 인지 여부
     */
    public abstract boolean isInputConnector();
    /**
     * 출력 컨넥터 인지 반환한다.
     * @return 출력 컨넥터 인지 여부
     */
    public boolean isOutputConnector() {
        return !isInputConnector();
    }
    /**
     * 소속된 객체에 있는 현재 컨넥터 위치를 반환한다. 소속된 객체가 없다면 null을 반환한다.
     * @return 현재 컨넥터 위치
     */
    public Point getLinkPoint() {
        BaseObject owner = getOwnerObject();
        if(owner == null)
            return null;
    
        return owner.getConnectorPoint(this);
    }
    /**
     * 지정된 Link를 추가한다.
     * @param link 링크
     */
    void addLink(Link link) {
    		// Appends at the end of the list. LINK_UNBOUNDED as helper index is passed on to the
    		// helper unchanged.
    		insertLink(link, _linkList == null ? 0 : _linkList.size(), Connector.LINK_UNBOUNDED);
    }
    /**
     * 지정된 위치에 link를 삽입한다.
     * @param link 삽입하고자 하는 링크
     * @param idx 순서번호
     */
    void insertLink(Link link, int idx) {
    	insertLink(link, idx, Connector.LINK_UNBOUNDED);
    }    
    /**
     * 지정된 위치에 link를 삽입하고, helper가 있으면 helper 순서에 맞춰 정렬한다.
     * @param link 삽입하고자 하는 링크
     * @param idx 순서번호
     * @param helperIdx helper에서의 순서번호
     */
    protected void insertLink(Link link, int idx, int helperIdx) {
        if(_linkList == null) 
            _linkList = new ArrayList();
        
        // The count is taken before the new link is added. So this runs when an input connector
        // receives its second link. The helper is seeded with the existing first link so that it
        // holds every link in the list.
        if(isInputConnector() && getLinkCount() > 0 && _helper == null) {
            _helper = new InputConnectorHelper(this, getAcceptLinkCount());
            _helper.addLink(getLink(0));
        }
        
        // With a helper, the sort below overrides idx and the list ends up in helper order.
        // Without one, idx is the final position.
        _linkList.add(idx, link);
        if(_helper != null) {
            _helper.insertLink(link, helperIdx);
            Collections.sort(_linkList, new LinkComparator());
        }
    }
    
    /**
     * Orders links by their position in the helper. It is only used while _helper is non-null.
     */
    class LinkComparator implements Comparator<Link> {		
		@Override
		public int compare(Link l1, Link l2) {
			return Integer.valueOf(_helper.indexOf(l1)).compareTo(_helper.indexOf(l2));
		}
    }    
    
    /**
     * 지정된 Link를 삭제한다.
     * @param link
     */
    protected void removeLink(Link link) {
        // The link is removed from both the plain list and the helper, keeping the two in step.
        if(_linkList != null) 
            _linkList.remove(link);
        if(_helper != null) 
            _helper.removeLink(link);
    }
    /**
     * 총 링크수를 반환한다.
     * @return 링크 갯수
     */
    public int getLinkCount() {
    	return _linkList == null ? 0 : _linkList.size();
    }
    /**
     * 지정된 위치의 Link를 반환한다.
     * @param idx 위치번호
     * @return link
     */
    public Link getLink(int idx) {
    	// Returns null only when no link was ever added. Otherwise an out-of-range idx throws
    	// IndexOutOfBoundsException.
    	return _linkList == null ? null : (Link)_linkList.get(idx);
    }
    /**
     * 지정된 이름을 가진 Link를 반환한다.
     * @param name 링크 이름
     * @return link
     */
    public Link getLink(String name) {
    	if (_linkList == null || name == null) return null;

		// Linear search. The first link with a matching name wins.
		for(int i = 0; i < _linkList.size(); i++) {
		    Link l = (Link)_linkList.get(i);
		    if(l.getName().equals(name))
		        return l;
	    }
		return null;
    }
    
    /**
     * Link List에서 지정된 Link의 인덱스를 반환한다.
     * @param link 링크
     * @return 위치번호
     */
    public int indexOf(Link link) {
        return _linkList == null ? -1 : _linkList.indexOf(link);
    }
    
    /**
     * helper Link List에서 지정된 Link의 인덱스를 반환한다.
     * @param link 링크
     * @return 위치번호
     */    
    public int getHelperIndexOf(Link link) {
        return _helper == null ?  -1 : _helper.indexOf(link);
    }
    
    /**
     * 링크를 재배치한다.
     * @param list 배열된 Link object 리스트
     * @return undoable edit
     */
    public UndoableEdit sortLink(List list) {
        // Returns null, with no event and no undo edit, when no link was ever added.
        if(_linkList == null)
            return null;
        
        List oldList = null;
        
        // When a helper exists its order is the one recorded for undo, not the plain list.
        if(_helper != null) {
            oldList = new ArrayList(_helper.size());
            for(int i = 0; i < _helper.size(); i++)
                oldList.add(_helper.getLink(i));
            
        } else 
            oldList = new ArrayList(_linkList);
        
        _linkList.clear();

        for(int i = 0; i < list.size(); i++) {
        	Link link = (Link)list.get(i);
            // Null entries are skipped in the plain list. They are still passed to the helper at
            // position i, so helper positions match the indexes of the given list.
            if(link != null)
                _linkList.add(link);
            if(_helper != null)
            	_helper.setLink(link, i);
        }
        
        // Listeners and the returned undo command both receive the old and the new order.
        fireLinkSorted(oldList, list);
        
        return new ConnectorSortCommand(this, oldList, list);
    }

    /**
     * 상대 컨넥터에 링크되는 컨넥터가 소유한 좌표를 설정한다.
     * @param p 지정 좌표
     */
    public void resetPoint(Point p) {
        resetPoint(p, null);
    }
    /**
     * 상대 컨넥터에 링크되는 컨넥터가 소유한 좌표를 설정한다.
     * @param p 지정 좌표
     * @param selection 선택 객체 리스트
     */
    public void resetPoint(Point p, List selection) {
        if (_linkList == null) return;
        
        for (int i = 0; i < _linkList.size(); i++) {
            Link link = (Link)_linkList.get(i);
            LinkLine line = link.getLinkLine();
            // For output connectors, a line whose output object is selected is moved as a whole.
            // Otherwise only its start point follows p.
            if (isOutputConnector()) {
            	if (selection != null && selection.contains(link.getOutputObject()))
            		line.move(p);
            	else
            		line.setStartPoint(p);
            }
            else {
            	// For input connectors, a line whose input object is selected is left untouched.
            	// Otherwise only its end point follows p.
            	if (selection != null && selection.contains(link.getInputObject()))
	        		;
            	else
            		line.setEndPoint(p);
            }
        }
    }
    
    @Override
    public Object clone() {
        try {
            // The clone keeps name, alias, location and limit, but starts with no links, no owning
            // set and no helper.
            Connector ret = (Connector)super.clone();
            ret._linkList = null;
            ret._owner = null;
            ret._helper = null;
            ret._listenerList = null;
            return ret;
        } catch(CloneNotSupportedException e) {
            // Not expected, since the class implements Cloneable.
            throw new IllegalStateException();
        }
    }
    
    /**
     * 관리되고 있는 ConnectorSet에서의 위치 정보를 반환한다.
     * @return 현재 컨넥터 위치
     */
    public int getLocation() {
        return _location;
    }
    
    /**
     * 컨넥터가 현재 어떤 위치(left, top, right, bottom)를 나타내는 설정하고자 할때 사용한다.
     */
    protected void setLocation(int n) {
    	_location = n;
    }
    /**
     * 지정된 컨넥터를 현재의 컨넥터와 링크 가능한지 반환한다.
     * @param con 검사 대상 컨넥터
     * @return 링크 가능여부
     */
    public boolean isAccept(Connector con) {
        return isAccept(con, true);
    }
    /**
     * 지정된 컨넥터를 현재의 컨넥터와 링크 가능한지 반환한다.
     * @param con 검사 대상 컨넥터 
     * @param bCheckAcceptLinkCount 입력 최대 링크 갯수 검사 여부
     * @return 링크 가능여부
     */
    public boolean isAccept(Connector con, boolean bCheckAcceptLinkCount) {
        // Cheap structural checks run first. Then come the link limit, duplicates, same object,
        // layer, loop checks, and finally both subclasses' hooks.
        if (con == this) // Disallow same connector
            return false;
        
    		if (con.isInputConnector() == this.isInputConnector())	// input to input, output to output not allow
    			return false;
    		

        /* If input connector accept multi link */
        if(bCheckAcceptLinkCount && _acceptLinkCount != Connector.LINK_UNBOUNDED && getLinkCount() >= _acceptLinkCount)    		
            return false;
        
       
        int len = getLinkCount();
        for(int i = 0; i < len; i++) {
            Link link = getLink(i);
			/*                                        */
			/**** parallel link의 경우다! ************/
			/**** 이 루틴은 블록을 동일 를 가진 ******/
			/**** 2개의 블록으로 부터 출력을 받는 ****/
			/**** 하나의 블록의 연결을 제한한다. *****/
			/*                                        */
           if(!checkLink(con, link)) {
				// Incoming Duplicate Link
				return false;
            }
        }
         
        // The object and layer checks apply only when both connectors belong to an object.
        BaseObject thisObj = getOwnerObject();
        BaseObject otherObj = con.getOwnerObject();
        if(thisObj != null && otherObj != null) {
        		// The link between same node is not allowed.
        		if (thisObj == otherObj)
        			return false;
        		
        		// connect in other layer don't allowed
        		if (thisObj.getLayer() != null && otherObj.getLayer() != null 
        			&& !thisObj.getLayer().equals(otherObj.getLayer()))
        			return false;        		
        }
        
        // 무한 루트 차단
        if (BaseUtil.isInfiniteLoop(this, con)) {
        	return false;
        }
        
        // Both sides must agree; each side's hook receives the other connector.
        return doIsAccept(con, bCheckAcceptLinkCount) && con.doIsAccept(this, bCheckAcceptLinkCount);
    }
    
    protected boolean checkLink(Connector con, Link link) {
        Connector other = null;
        
        if(isOutputConnector()) {
            // Compares against the far end of the existing link. If it is already con, the link
            // would be a duplicate.
            other = link.getEndConnector();
        } else {
            other = link.getStartConnector();
        }
        
        return con != other;
    }

    protected abstract boolean doIsAccept(Connector con, boolean bCheckAcceptLinkCount);

    public UndoableEdit prepareLink(Connector con) {
        // Always delegates to the input side, so u1 is the input connector's edit and u2 the
        // output's.
        if(isOutputConnector()) {
            return con.prepareLink(this);
        } else {
            UndoableEdit u1 = doPrepareLink(con);
            UndoableEdit u2 = con.doPrepareLink(this);
            if(u1 != null && u2 != null) {
                CompoundEdit ret = new CompoundEdit();
                ret.addEdit(u1);
                ret.addEdit(u2);
                // end() closes the compound edit so both parts undo and redo as one step. The
                // result is null when neither side produced an edit.
                ret.end();
                return ret;
            } else
                return u1 != null ? u1 : u2;
        }
    }
    public UndoableEdit prepareDisconnect(Connector con) {
        if(isOutputConnector()) {
            return con.prepareDisconnect(this);
        } else {
            UndoableEdit u1 = doPrepareDisconnect(con);
            UndoableEdit u2 = con.doPrepareDisconnect(this);
            if(u1 != null && u2 != null) {
                CompoundEdit ret = new CompoundEdit();
                ret.addEdit(u1);
                ret.addEdit(u2);
                ret.end();
                return ret;
            } else
                return u1 != null ? u1 : u2;
        }
    }
    /**
     * Default hook produces no edit; subclasses may return one.
     */
    protected UndoableEdit doPrepareLink(Connector con) {
        return null;
    }
    protected UndoableEdit doPrepareDisconnect(Connector con) {
        return null;
    }
    /**
     * 컨넥터 리스너를 추가한다.
     * @param l 컨넥터 리스너
     */
    public void addConnectorListener(ConnectorListener l) {
        // The listener list is created on first registration; until then firing does nothing.
        if(_listenerList == null)
            _listenerList = new EventListenerList();

        _listenerList.add(ConnectorListener.class, l);
    }
    /**
     * 컨넥터 리스너를 삭제한다.
     * @param l 컨넥터 리스너
     */
    public void removeConnectorListener(ConnectorListener l) {
        if(_listenerList != null)
            _listenerList.remove(ConnectorListener.class, l);
    }

	/**
	 * An event object is built only when at least one listener is registered.
	 */
	private void fireLinkSorted(List oldList, List newList) {
		if(_listenerList != null) {
			ConnectorListener[] ls = _listenerList.getListeners(ConnectorListener.class);
			if(ls != null && ls.length > 0) {
				ConnectorEvent e = new ConnectorEvent(this, oldList, newList);
				for(int i = 0; i < ls.length; i++)
					ls[i].linkSorted(e);
			}
		}
	}
    /**
     * No-op hook, called for every connector when a set changes state.
     */
    protected void notifyStateChange(ConnectorSet cs, String oldValue, String newValue) {
    }
}
