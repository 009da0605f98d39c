package com.pelvonia.asteria.flowbuilder2.binder;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BinderManagerEvent;
import com.pelvonia.asteria.flowbuilder2.event.BinderManagerListener;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.EventListenerList;

import org.w3c.dom.Document;

/**
 * Binder 파일관리를 위한 클래스.
 */
public abstract class BinderManager
{
	/**
	 * BinderContext 를 갖는 RootContext
	 */
	private RootContext _root;
	
	/**
	 * Binder 이름의 접두어.
	 */
	private String _namePrefix;
	
	/**
	 * Manager가 열고 있는 Binder들의 정보.
	 */
	private List _list = null;
	
	/**
	 * Binder 이름변경을 캐치하는 PropertyChangeListener.
	 */
	private PropertyChangeListener _nameChecker = new PropertyChangeListener()
	{
		// This runs after the rename is accepted. It hands the old and new names to the
		// binderNameChanged hook.
		public void propertyChanged(PropertyChangeEvent event)
		{
			String oldName = (String)event.getOldValue();
			String newName = (String)event.getNewValue();
			binderNameChanged(oldName, newName);
		}

		public void propertyChanging(PropertyChangeEvent event) throws PropertyChangeVetoException
		{
			String name = (String)event.getNewValue();
			
			try
			{
				// A name held by any open binder, as reported by isNameExists, is vetoed. The
				// error is shown and then rethrown so the rename is rejected.
				checkBinderName(name);
			}
			catch (PropertyChangeVetoException e)
			{
				MessageDialog.showError(e);
				throw e;
			}
		}
	};
	
	/**
	 * 이벤트 리스너 목록.
	 */
	protected EventListenerList _listenerList = new EventListenerList();
	
	/**
	 * 해당 접두어에 대한 BinderManager 생성.
	 * @param root			BinderManager 가 사용할 RootContext.
	 * @param namePrefix	접두어.
	 */
	public BinderManager(RootContext root, String namePrefix)
	{
		_root = root;
		_namePrefix = namePrefix;
	}
	
	public abstract boolean isNameExists(String name);
	
	public abstract boolean isFileNameExists(String dir, String name);

	/**
	 * @return 해당 BinderManager 가 다루고 있는 파일에 대한 namePrefix.
	 */
	protected String getNamePrefix()
	{
		return _namePrefix;
	}
	
	/**
	 * @return 해당 BinderManager 가 다루는 Binder들을 갖는 RootContext.
	 */
	protected RootContext getRootContext()
	{
		return _root;
	}
	
	/**
	 * namePrefix 값과 BinderManager 가 가진 Binder들의 이름을 비교해서
	 * 중복되지 않는 Binder의 이름을 결정 해줌.
	 * @return BinderManager가 결정한 명칭
	 */
	public String getNameDefault(String dir)
	{
		// This tries prefix+1, prefix+2 and so on, up to the first name that is neither open nor a
		// file in dir. With "P1" and "P2" taken it returns "P3". The loop only ends once a free
		// name is found.
		int idx = 1;
		String name = _namePrefix + (idx++);
		
		while (isNameExists(name) || isFileNameExists(dir, name))
		{
			name = _namePrefix + (idx++);
		}
		
		return name;
	}
	
	/**
	 * BinderManager 가 가지는 Binder가져옴.
	 * @return Binder Iterator.
	 */
	protected Iterator getBinders()
	{
		// _list stays null until the first add, so an empty iterator stands in for it.
		List list = (_list != null) ? _list : Collections.EMPTY_LIST;
		return list.iterator();
	}
	
	/**
	 * 이 이름을 가진 Binder 가져옴.
	 * @param name 이름
	 * @return 해당 이름의 Binder.
	 */
	protected Binder getBinder(String name)
	{
		if (_list == null)
            return null;
		for (Iterator it = _list.iterator(); it.hasNext();)
		{
			Object o = it.next();
			// name must be non-null. The first binder with that name is returned.
			if (name.equals(((Binder)o).getName()))
                return (Binder)o;
		}
		return null;
	}
	
	/**
	 * BinderManager 가 다루는 Binder 추가.
	 * @param binder BinderManager 가 다룰 Binder.
	 */
	protected void add(Binder binder)
	{
		if (_list == null)
            _list = new ArrayList();
		// The order is name listener, then context, then list, then event, so opened-listeners see
		// a binder that already has a context and is in the list.
		binder.getNameProperty().addPropertyChangeListener(_nameChecker);
		binder.setBinderContext(createContext(binder));
		_list.add(binder);
		fireEvent(binder, 1);
	}
	
	/**
	 * BinderManager 가 다루는 Binder 제거.
	 * @param binder BinderManager 가 다루었던 Binder.
	 */
	protected void remove(Binder binder)
	{
		if (_list == null)
            return;
		// The closed event fires only if the binder was actually held, and before its context is
		// detached, so listeners can still reach the context. The name listener is removed either
		// way.
		if (_list.remove(binder))
		{
			fireEvent(binder, 2);
			binder.setBinderContext(null);
		}
		binder.getNameProperty().removePropertyChangeListener(_nameChecker);
	}
	
	public void addBinderManagerListener(BinderManagerListener listener)
	{
		_listenerList.add(BinderManagerListener.class, listener);
	}
	
	public void removeBinderManagerListener(BinderManagerListener listener)
	{
		_listenerList.remove(BinderManagerListener.class, listener);
	}
	
	/**
	 * Id 1 maps to binderOpened and 2 to binderClosed; other ids notify no one.
	 */
	private void fireEvent(Binder binder, int id)
	{
        EventListener[] ls = _listenerList.getListeners(BinderManagerListener.class);
		if (ls == null || ls.length == 0)
            return;
		
		BinderManagerEvent e = new BinderManagerEvent(this, binder);
		
		for (int i = 0; i < ls.length; i++)
		{
			BinderManagerListener l = (BinderManagerListener)ls[i];
			switch (id)
			{
			case 1:
				l.binderOpened(e);
				break;
			case 2:
				l.binderClosed(e);
				break;
			}
		}
	}
	
	/**
	 * 파일에서 Document를 가져오는 함수.
	 * @param filepath 가져오고자 하는 파일경로
	 * @return 가져온 Document.
	 * @throws ParseException
	 * @throws IOException
	 */
	public abstract Document loadDocument(String filepath) throws ParseException, IOException;
	public abstract Document serialize(Binder binder);
	
	protected abstract BinderContext createContext(Binder binder);
	
	protected void checkBinderName(String name) throws PropertyChangeVetoException
	{
		if (isNameExists(name))
		{
			String msg = BuilderInfo.getInstance().getFormatString(
									2005, name);
			throw new PropertyChangeVetoException(msg);
		}
	}
	
	/**
	 * Binder 이름이 바뀌었을 때 호출되는 함수.
	 * @param oldName 변경전 이름
	 * @param newName 변경후 이름
	 */
	protected void binderNameChanged(String oldName, String newName)
	{
	}
}
