/*
 * Exposes one component's properties as a name-to-value map for condition expressions. A plain
 * name resolves to a value property, and Name falls back to the component's own name when no value
 * property answers to it. A dotted name splits into a category property and a key inside it.
 * keySet builds the matching flat name list once and caches it, and setComponent clears the cache
 * only when a different component is given.
 */
package com.pelvonia.asteria.flowlibrary2.condition;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.util.ArrayListEx;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;

import java.util.Iterator;
import java.util.Set;

public class ComponentPropertyProvider implements Mapable{

	public static final String PREFIX_PREV = "prev";
	public static final String PREFIX_COMPONENT = "component";

	private Component _compo;
	private Set<String> _keySet;

	public ComponentPropertyProvider(Component c){_compo = c; }

	@Override
	public Value getValue(String name) {

		if(_compo == null)return null;

		int idx = name.indexOf('.');
		if(idx == -1){
			//プロパティを取得

			Property prop = _compo.getProperty(name);
			if(prop instanceof ValueProperty)return((ValueProperty)prop).getValue();
			else if("Name".equals(name))return(new Value(_compo.getName()));

		}else{
			//カテゴリ内のプロパティを取得

			String cat = name.substring(0, idx);
			// Only the first dot splits, so UserProperties.a.b looks up key a.b in the
			// UserProperties category.
			name = name.substring(idx + 1);

			Property prop = _compo.getProperty(cat);
			if(prop instanceof CategoryProperty){

				return((CategoryProperty)prop).getValue(name);
			}

		}

		//見つからなかった
		return null;
	}

	public void setComponent(Component c){
		if(_compo != c){
			_compo = c;
			_keySet = null;
		}
	}

	@Override
	public int size() {
		if(_compo == null)return 0;
		return keySet().size();
	}

	@Override
	public Set<String> keySet() {
		// The cached list is a snapshot: properties added later to the same component stay
		// unlisted until setComponent switches to another component.
		if(_keySet == null){
			_keySet = new ArrayListEx<String>();
			if(_compo != null){
				int len = _compo.getPropertyCount();
				for(int i = 0; i < len; i ++){
					Property prop = _compo.getProperty(i);
					if(prop instanceof ValueProperty)_keySet.add(prop.getName());
					else if(prop instanceof CategoryProperty cp){
						Iterator<String> it = cp.keySet().iterator();
						while(it.hasNext())_keySet.add(cp.getName() + "." + it.next());
					}
				}
			}

		}
		return(_keySet);
	}
}
