package com.pelvonia.asteria.flowbuilder2.binder;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.command.CommandDelegate;
import com.pelvonia.asteria.flowbuilder2.command.ListAddCommand;
import com.pelvonia.asteria.flowbuilder2.command.ListRemoveCommand;
import com.pelvonia.asteria.flowbuilder2.command.ListSortCommand;
import com.pelvonia.asteria.flowbuilder2.command.ListSwapCommand;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BinderChildEvent;
import com.pelvonia.asteria.flowbuilder2.event.BinderEvent;
import com.pelvonia.asteria.flowbuilder2.event.BinderListener;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.DescriptionHolder;
import com.pelvonia.asteria.version.ProductInfo;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.property.inspector.AbstractPropertyEditable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventListener;
import java.util.List;

import javax.swing.undo.UndoableEdit;

/**
 * Binder 추상 클래스.<br><br>
 * 자식을 가질수 있는 객체 model.<br><br>
 */
public abstract class Binder extends AbstractPropertyEditable implements DescriptionHolder
{
	/**
	 * 버전 Property 이름 상수.
	 */
	public static final String PROPERTY_CREATED_VERSION = "CreatedVersion";
	public static final String PROPERTY_UPDATE_VERSION = "UpdateVersion";
	
	/**
	 * 날짜 Property 이름 상수.
	 */
	public static final String PROPERTY_CREATED_DATE = "CreatedDate";
	public static final String PROPERTY_UPDATE_DATE = "UpdateDate";
	
	/**
	 * This counter feeds getNextId. It is pre-incremented, so with a prefix "P" and a sequence of
	 * 0 the first id is "P1".
	 */
	private int _idSeq = 0;
	
	/**
	 * Binder(파일)의 이름을 다루는 Property.
	 */
	private StringProperty _nameProp = new StringProperty("Name");
	
	/**
	 * 파일의 생성일자 정보.
	 */
	private long _createdTime;
	
	/**
	 * 마지막으로 수정된 날짜정보.
	 */
	private long _lastModified;
	
	/**
	 * ID 정보.
	 */
	private String _id;
	
	/**
	 * Binder가 가질수 있는 자식들 model.
	 */
	private List _childList = new ArrayList();
	
	/**
	 * 이 객체를 다루는 Context
	 */
	private BinderContext _context = null;
	
	/**
	 * 이름 중복 확인용 객체.
	 */
	private NameChecker _nameChecker = new NameChecker();
	
	private Description _desc = null;
	
	private String _filepath;
	
	private boolean _bReleased = false;
	
	private boolean _bBackupTarget = true;
	
	/**
	 * The name property is always added, but it is not validated: a PropertyException from
	 * setValue is ignored and the name is left unset. With a null meta, no version or date
	 * properties are set up.
	 */
	protected Binder(BinderMetaData meta, String name, String filepath, String id)
	{
        _nameProp.setDisplayName(UI.LABEL_NAME);
		try
		{
			_nameProp.setValue(name);
		}
		catch (PropertyException e)
		{
			// ignorable
		}
		_filepath = filepath;
		addProperty(_nameProp);
		
		// Creation and last-modified times start equal, so a new binder counts as modified at the
		// moment it was created.
		_createdTime = System.currentTimeMillis();
		_lastModified = _createdTime;
		_id = id;
		
		if (meta != null)
		{
			// This must run before the lookups below, because the version and date properties come
			// from the metadata. Any of the four that the metadata does not define is skipped.
			meta.applyBinderProperties(this);
			
			// 버전및 날자는 binder 생성시에만 주어진다. (생성시점 + 수정시점)
			try
			{
				String version = ProductInfo.getVersion();
				Date date = new Date(_createdTime);
				Property prop = getProperty(Binder.PROPERTY_CREATED_VERSION);
				if (prop != null)
                    prop.setValue(version);
				
				prop = getProperty(Binder.PROPERTY_UPDATE_VERSION);
                if (prop != null)
                    prop.setValue(version);
                
				prop = getProperty(Binder.PROPERTY_CREATED_DATE);
                if (prop != null)
                    prop.setValue(date);
				
				prop = getProperty(Binder.PROPERTY_UPDATE_DATE);
                if (prop != null)
                    prop.setValue(date);
			}
			catch (PropertyException e)
			{
				// ignorable...
				e.printStackTrace();
			}
		}
	}

	/**
	 * Binder의 이름을 다루는 StringProperty 를 가져옴.
	 * @return Binder의 이름을 다루는 StringProperty.
	 */
	public StringProperty getNameProperty()
	{
		return _nameProp;
	}
	
	/**
	 * Binder의 이름을 가져옴.
	 * @return Binder의 이름
	 */
	public String getName()
	{
		return _nameProp.getValueAsString();
	}

	public boolean isBackupTarget() {
		return _bBackupTarget;
	}

	public void setBackupTarget(boolean backupTarget) {
		this._bBackupTarget = backupTarget;
	}

	/**
	 * id 정보를 가져옴.
	 * @return id 정보 
	 */
	public String getId()
	{
		return _id;
	}
	
	/**
	 * binder가 생성된 날자정보를 Date 형태로 가져옴.
	 * @return binder의 생성날자 정보 
	 */
	public Date getCreatedTime()
	{
		return new Date(_createdTime);
	}
	
	/**
	 * binder의 생성일자 정보 설정.
	 * @param time binder의 생성일자 정보
	 */
	public void setCreatedTime(long time)
	{
		// Setting the same time again returns early, so the properties are not rewritten.
		if (_createdTime == time)
            return;
		
		_createdTime = time;
		
		try
		{
			Property prop = getProperty(Binder.PROPERTY_CREATED_VERSION);
			if (prop != null)
			{
				// The created version is only filled in when it is empty, so a version loaded
				// earlier is kept.
				Object value = prop.getValue();
				if (value == null)
                    prop.setValue(ProductInfo.getVersion());
			}
			
			prop = getProperty(Binder.PROPERTY_CREATED_DATE);
			if (prop != null)
			{
				prop.setValue(new Date(time));
			}
		}
		catch (PropertyException e)
		{
			// ignorable...
			e.printStackTrace();
		}
	}
	
	/**
	 * binder가 마지막으로 수정된 일자정보를 Date 형태로 가져옴.
	 * @return binder의 마지막 수정일자 정보.
	 */
	public Date lastModified()
	{
		return new Date(_lastModified);
	}
	
	/**
	 * binder가 마지막으로 수정된 일자정보 설정.
	 * @param time binder의 마지막 수정일자 정보
	 */
	public void setLastModified(long time)
	{
		if (_lastModified == time) return;
		
		_lastModified = time;
		
		try
		{
			Property prop = getProperty(Binder.PROPERTY_UPDATE_VERSION);
			if (prop != null)
			{
				// Unlike the created version, the update version is always overwritten with the
				// current product version.
				prop.setValue(ProductInfo.getVersion());
			}
			
			prop = getProperty(Binder.PROPERTY_UPDATE_DATE);
			if (prop != null)
			{
				prop.setValue(new Date(time));
			}
		}
		catch (PropertyException e)
		{
			// ignorable...
			e.printStackTrace();
		}
	}
	
	public String getFilePath()
	{
		return _filepath;
	}
	
	/**
	 * @return Binder 파일의 Directory Path
	 */
	public String getBaseDirectory()
	{
		// Only '/' counts as a separator, and _filepath must be non-null. For "a/b/c.xml" this
		// returns "a/b". It returns null when the path has no slash.
		int idx = _filepath.lastIndexOf('/');
		return (idx == -1) ? null : _filepath.substring(0, idx);
	}
	
	/**
	 * This makes filepath relative to the binder's directory. With base "a/b", "a/b/x.xml" becomes
	 * "x.xml", while "a/bc/x.xml" and "c/x.xml" are returned unchanged.
	 */
	public String getTargetPath(String filepath)
	{
		String dir = getBaseDirectory();
		if (dir == null)
            return filepath;
		// The trailing slash stops a sibling directory such as "a/bc" from matching the base
		// "a/b".
		dir += "/";
		if (filepath.startsWith(dir))
			return filepath.substring(dir.length());
		return filepath;
	}
	
	/**
	 * @return Binder 파일의 이름
	 */
	public String getFileName()
	{
		int idx = _filepath.lastIndexOf('/');
		// For "a/b/c.xml" this returns "c.xml". A path with no slash is returned whole.
		return (idx == -1) ? _filepath : _filepath.substring(idx + 1);
	}
	
	/**
	 * Property의 표시용 CategoryName을 반환 (기본은 빈 문자열)
	 * @param name - CategoryName
	 * @return		표시용 CategoryName
	 */
	public String getDisplayCategoryName(String name)
	{
		return "";
	}
	
	int getIdSeq()
	{
		return _idSeq;
	}
	
	void setIdSeq(int idSeq)
	{
		_idSeq = idSeq;
	}
	
	/**
	 * id 체계를 위한 index Sequence를 관리하는 메소드.
	 * @return id체계를 위한 index Sequence.
	 */
	public String getNextId()
	{
		// The sequence is advanced before use, so ids never repeat within one binder unless
		// setIdSeq moves the counter back.
		return getIdPrefix() + Integer.toString(++_idSeq);
	}
	
	/**
	 * id체계를 위한 prefix 를 반환하는 메소드.
	 * @return id체계를 위한 prefix.
	 */
	protected abstract String getIdPrefix();

	/**
	 * 리소스 해제를 위한 clear 메소드.
	 */
	public void release()
	{
		// Each child's name checker is detached before the child is released. The list is cleared
		// only after the loop, so the indices stay valid while it runs.
		for (int i = 0; i < _childList.size(); i++)
		{
			BaseHolder child = getChild(i);
			child.getNameProperty().removePropertyChangeListener(_nameChecker);
			child.release();
		}
		_childList.clear();
		
		if (_context != null)
		{
			_context.release();
			_context = null;
		}
		
		// The loop runs from the end so it stays correct even if removeProperty shrinks _propList.
		// clear() then empties whatever remains.
		for (int i = _propList.size() - 1; i >= 0; --i)
		{
			removeProperty((Property)_propList.get(i));
		}
		_propList.clear();
		_bReleased = true;
	}
	
	public boolean isReleased()
	{
		return _bReleased;
	}
	
	/**
	 * BinderContext 반환
	 * @return BinderContext
	 */
	public BinderContext getBinderContext()
	{
		return _context;
	}
	
	/**
	 * Binder에게 BinderContext 를 설정
	 * @param context binder에게 설정될 BinderContext
	 */
	public void setBinderContext(BinderContext context)
	{
		_context = context;
	}
	
	/**
	 * Binder가 갖는 자식의 개수를 가져옴.
	 * @return binder의 자식수
	 */
	public int getChildCount()
	{
		return _childList.size();
	}
	
	/**
	 * 해당 자식의 위치(index)를 가져옴.
	 * @param child 자식 BaseHolder
	 * @return 해당자식의 index.
	 */
	public int indexOfChild(BaseHolder child)
	{
	    return _childList.indexOf(child);
	}
	
	/**
	 * 해당 index의 위치에 있는 자식을 가져옴.
	 * @param idx 
	 * @return 해당 index의 위치에 있는 자식.
	 */
	public BaseHolder getChild(int idx)
	{
	    // An out-of-range idx throws IndexOutOfBoundsException rather than returning null.
	    return (BaseHolder)_childList.get(idx);
	}
	
	/**
	 * 자식 Model의 이름이 name 인 Model 을 가져옴.
	 * @param name 자식의 이름
	 * @return 자식의 이름이 name인 model
	 */
	public BaseHolder getChild(String name)
	{
		for (int i = 0; i < _childList.size(); i++)
		{
			BaseHolder child = (BaseHolder)_childList.get(i);
			// The first child with a matching name wins. Every child must have a non-null name.
			if (child.getName().equals(name))
                return child;
		}
		return null;
	}
	
    public BaseHolder getChildById(String id)
    {
        for (int i = 0; i < _childList.size(); i++)
        {
            BaseHolder child = (BaseHolder)_childList.get(i);
            if (child.getId().equals(id))
                return child;
        }
        return null;
    }
	
    /**
     * 자식 model 중 이름이 name인 자식이 존재하는지 판별
     * @param name 찾고자 하는 자식의 이름
     * @return 자식 model 중 이름이 name과 매치되는 자식이 존재하면 true
     */
	public boolean existsChild(String name)
	{
		return (getChild(name) != null);
	}
	
	/**
	 * 자식 Insert 
	 * @param child 추가할 Node
	 * @param idx Insert할 위치
	 * @return 변경된 후 undo될 수 있는 command
	 */
	protected UndoableEdit insertChild(final BaseHolder child, final int idx)
	{
		// The name checker is attached before the child joins the list, so any later rename is
		// checked against its siblings. Event id 1 means added and 2 means removed; undo fires the
		// opposite event.
		child.getNameProperty().addPropertyChangeListener(_nameChecker);
		_childList.add(idx, child);
		fireBinderEvent(child, idx, 1);
		
		return new ListAddCommand(_childList, child, idx, new CommandDelegate() {
			public void onUndo() {
				fireBinderEvent(child, idx, 2);
			}
			public void onRedo() {
				fireBinderEvent(child, idx, 1);
			}
		});
	}
	
	/**
	 * Child 제거
	 * @param child 제거할 자식
	 * @return 삭제 후 undo할 수 있는 command
	 */
	protected UndoableEdit removeChild(BaseHolder child)
	{
	    int idx = _childList.indexOf(child);
	    // This returns null, with no event and no command, when child is not in this binder.
	    if (idx == -1)
            return null;
	    
	    return removeChild(child, idx);
	}
	
	/**
	 * 해당 인덱스의 자식을 List에서 제거
	 * @param idx 삭제할 자식의 인덱스
	 * @return 삭제 후 undo할 수 있는 command
	 */
	protected UndoableEdit removeChild(int idx)
	{
		BaseHolder child = getChild(idx);
		// This only catches a null entry; a bad index has already thrown in getChild.
		if (child == null)
            return null;
		
		return removeChild(child, idx);
	}

	private UndoableEdit removeChild(final BaseHolder child, final int idx) {
		// The name checker is detached first, so the removed child can later take a name that is
		// used here. The event fires after removal, carrying the former index.
		child.getNameProperty().removePropertyChangeListener(_nameChecker);
		_childList.remove(child);
		fireBinderEvent(child, idx, 2);
		
		return new ListRemoveCommand(_childList, child, idx, new CommandDelegate() {
			public void onUndo() {
				child.getNameProperty().addPropertyChangeListener(_nameChecker);
				fireBinderEvent(child, idx, 1);
			}
			public void onRedo() {
				child.getNameProperty().removePropertyChangeListener(_nameChecker);
				fireBinderEvent(child, idx, 2);
			}
		});
	}
	
	/**
	 * Both indices must be valid. Equal indices leave the order unchanged but still fire
	 * childSwaped.
	 */
	public UndoableEdit swap(int idx1, int idx2)
    {
        Object first = _childList.get(idx1);
        Object second = _childList.get(idx2);
        _childList.set(idx1, second);
        _childList.set(idx2, first);
	    fireChildSwaped();
	    return new ListSwapCommand(_childList, idx1, idx2, new SortCommandDelegate());
    }
	
	public UndoableEdit sort(Comparator<BaseHolder> comp)
    {
	    // The old order is snapshotted before the in-place sort, so the command can restore it on
	    // undo.
	    List oldList = new ArrayList(_childList);
	    Collections.sort(_childList, comp);
	    fireChildSwaped();
        return new ListSortCommand(_childList, oldList, new SortCommandDelegate());
    }
	
	private void fireChildSwaped()
	{
        EventListener[] ls = _listenerList.getListeners(BinderListener.class);
        if (ls == null || ls.length == 0)
            return;
        
        // Id 3 marks a reorder. Listeners get no indices and must rebuild from the current list.
        BinderEvent e = new BinderEvent(this, 3);
        for (int i = 0; i < ls.length; ++i)
        {
            ((BinderListener)ls[i]).childSwaped(e);
        }
	}
	
	public void addBinderListener(BinderListener listener)
	{
		_listenerList.add(BinderListener.class, listener);
	}
	
	public void removeBinderListener(BinderListener listener)
	{
		_listenerList.remove(BinderListener.class, listener);
	}
	
	/**
	 * Only ids 1 (added) and 2 (removed) reach listeners; any other id is silently dropped.
	 */
	private void fireBinderEvent(BaseHolder child, int idx, int id)
	{
		EventListener[] ls = _listenerList.getListeners(BinderListener.class);
		if (ls == null || ls.length == 0)
            return;
		
		BinderChildEvent e = new BinderChildEvent(this, id, child, idx);
		
		for (int i = 0; i < ls.length; i++)
		{
			BinderListener l = (BinderListener)ls[i];
			switch (id)
			{
			case 1:
				l.childAdded(e);
				break;
			case 2:
				l.childRemoved(e);
				break;
			}
		}
	}
	
	/**
	 * 자식 model의 이름이 변경되는 이벤트를 캐치하여 이름을 적절하게 변경하고, 오류사항을 처리하기 위한 클래스
	 */
	private class NameChecker implements PropertyChangeListener
	{
		public void propertyChanged(PropertyChangeEvent event) {}
		/**
		 * A name already held by a child is vetoed. The error is shown and then rethrown, so the
		 * property change is rejected.
		 */
		public void propertyChanging(PropertyChangeEvent event) throws PropertyChangeVetoException
		{
			String name = (String)event.getNewValue();
			
			try
			{
				checkChildName(name);
			}
			catch (PropertyChangeVetoException e)
			{
				MessageDialog.showError(e);
				throw e;
			}
		}
	}
	
	protected void checkChildName(String name) throws PropertyChangeVetoException
	{
		if (getChild(name) != null)
		{
			String msg = BuilderInfo.getInstance().getFormatString(2005, name);
			throw new PropertyChangeVetoException(msg);
		}
	}
	
	//
	// Description 관련
	//
	
	public Description getDescription()
    {
        return _desc;
    }

    public void setDescription(Description desc)
    {
        _desc = desc;
    }
    
    public boolean isDescriptionVisible()
    {
        return false;
    }

    public boolean canDescriptionVisible()
    {
        return false;
    }

    public void setDescriptionVisible(boolean visible)
    {
    }

    public void setDescriptionLocationToDefault()
    {
    }
    
    /**
     * Undoing or redoing a swap or sort only reorders the children, so both directions fire the
     * same reorder event.
     */
    private class SortCommandDelegate implements CommandDelegate
    {
        public void onUndo()
        {
            fireChildSwaped();
        }
        public void onRedo()
        {
            fireChildSwaped();
        }
    }
}
