package com.pelvonia.asteria.flowbuilder2.binder;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.event.PropertyChangeListener;

import java.util.List;

/**
 * Binder, Binder child 들의 메타 데이터를 처리
 *
 */
public class BinderMetaData
{
	/**
	 * Each list may mix Property templates and Pair entries of (property name,
	 * PropertyChangeListener). Either list may be null.
	 */
	private List _binderProps;
	private List _childProps;
	
	/**
	 * 주어진 메타 프로퍼티들로 BinderMetaData 생성
	 * @param binderProps Binder 객체가 갖게 될 프로퍼티 리스트
	 * @param childProps  Binder 객체가 자식으로 갖게 될 Child 객체들이 갖게 될 프로퍼티 리스트
	 */
	public BinderMetaData(List binderProps, List childProps)
	{
		_binderProps = binderProps;
		_childProps = childProps;
	}
	
	/**
	 * 주어진 Binder에 Binder 프로퍼티들을 설정하는 함수. 설정된 프로퍼티는 binder.getProperty()등으로 받아올 수 있다
	 * 
	 * 여기서 주어진 binderProps는 Property or Pair로 이루어져 있는데, Pair라면 (Property name, PCL)
	 * 로 국한되어 있다.
	 * 
	 * @param binder 
	 */
	public void applyBinderProperties(Binder binder)
	{
		doApplyProperties(binder, _binderProps);
	}
	
	/**
	 * Binder객체 내부의 child들의 프로퍼티 설정.
	 * @param child
	 */
	public void applyChildProperties(BaseHolder child)
	{
		doApplyProperties(child, _childProps);
	}
	
	public Property getBinderProperty(String name)
	{
		return getProperty(_binderProps, name);
	}
	
	public Property getChildProperty(String name)
	{
		return getProperty(_childProps, name);
	}
	
	/**
	 * Property entries are cloned, so each holder gets its own instance. A Pair attaches its
	 * listener to a property already on the holder, so it must come after that property in the
	 * list; otherwise it is ignored. Other entry types are skipped.
	 */
	private void doApplyProperties(PropertyHolder propertyHolder, List list)
	{
		if (list == null)
            return;
		for (int i = 0; i < list.size(); ++i)
		{
			Object item = list.get(i);
			if (item instanceof Property)
			{
				Property original = (Property)list.get(i);
				Property copy = (Property)original.clone();
				propertyHolder.addProperty(copy);
			}
			else if (item instanceof Pair)
			{
				Pair pair = (Pair)item;
				Property prop = propertyHolder.getProperty((String)pair.first);
				if (prop != null)
                    prop.addPropertyChangeListener((PropertyChangeListener)pair.second);
			}
		}
	}
	
	/**
	 * This returns the shared template itself, not a holder's copy. Pair entries are skipped, and
	 * the first match by name wins.
	 */
	private Property getProperty(List list, String name)
	{
		if (list == null)
            return null;
		for (int i = 0; i < list.size(); ++i)
		{
			Object item = list.get(i);
			if (item instanceof Property)
			{
				Property prop = (Property)item;
				if (prop.getName().equals(name))
                    return prop;
			}
		}
		return null;
	}
	
}
