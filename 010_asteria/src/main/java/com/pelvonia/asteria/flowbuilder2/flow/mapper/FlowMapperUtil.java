/*
 * Builds wrapper trees for mapping holders, rebinds existing trees to fresh holder objects, and
 * carries connectors from an old field tree to a new one. buildMappingHolder creates the wrappers:
 * fields of an XML field definition are nested by depth, while other holders are filtered by
 * visibility and mapping type for the input or output side, recursing into property groups.
 * bindMappingHolder sets related objects on a tree that already exists, pairing wrappers with
 * holder items by iteration order for XML definitions and by name otherwise. mergeField and
 * checkMerge index the new tree by id and/or serialize name and copy connectors across. mergeField
 * also re-adds unmatched linked items as unknown clones, while checkMerge returns false at the
 * first such item.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.mapper.MapperUtil;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingHolder;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItem;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemWrapper;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingWrapper;
import com.pelvonia.asteria.flowbuilder2.property.PropertyGroup;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;
import com.pelvonia.gui.property.Property;
import com.pelvonia.swing.table.ExpandItemIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FlowMapperUtil extends MapperUtil {

	public static void buildMappingHolder(MappingWrapper target, MappingHolder holder, boolean bInput) {
		if ((target == null) || (holder == null)) {
			return;
		}

		if (holder instanceof XMLFieldDefinition) {
			XMLFieldDefinition fd = (XMLFieldDefinition)holder;
			// Holds every wrapper created so far, in definition order, so that a later and deeper
			// field can search back for its parent.
			List list = new ArrayList(fd.size());
            for (int i = 0; i < fd.size(); i++) {
                FieldXML f = fd.getFieldXML(i);
				FieldXMLWrapper child = new FieldXMLWrapper(f);
                child.setIndex(fd.getFieldIndex(f));
				// Depth 0 goes straight under target; a deeper field attaches to the nearest
				// earlier wrapper whose depth is one less. For depths A0, B1, C2, D1, the search
				// for D checks C (2) and B (1), then finds A (0), giving A>B>C and A>D. A field
				// with no such wrapper is attached nowhere but is still added to list.
				if (f.getDepth() == 0) {
					target.addChild(child);
				} else {
					// 뒤에서부터 부모를 검색한다.
					for (int j = list.size() - 1; j >= 0; j--) {
						FieldXMLWrapper prev = (FieldXMLWrapper)list.get(j);
						if (prev.getField().getDepth() == (f.getDepth() - 1)) {
							prev.addChild(child);
							break;
						}
					}
				}
				list.add(child);
			}
		} else {
            boolean bAdd;
			int len = holder.getMappingItemCount();
			for (int i = 0; i < len; i++) {
				MappingItem mi = holder.getMappingItem(i);
				// Invisible items are dropped whatever their mapping type.
				bAdd = mi.isVisible();
				if (bAdd) {
					int n = mi.getMappingType();
					if (mi instanceof PropertyGroup) {
						n = ((PropertyGroup)mi).getChildMappingType();
					}
					// Type 0 is never shown, 1 only on the input side, 2 only on the output side,
					// and any other value is kept. Property groups are judged by their child
					// mapping type instead of their own.
					switch (n) {
					case 0:
						bAdd = false;
						break;
					case 1:
						bAdd = bInput;
						break;
					case 2:
						bAdd = !bInput;
						break;
					}
				}
				if (bAdd) {
					MappingItemWrapper item = new MappingItemWrapper(mi);
					target.addChild(item);
					if (mi instanceof PropertyGroup) {
						// The group's wrapper is already under target before its children are
						// filled in.
						buildPropertyGroup(item, (PropertyGroup)mi, bInput);
					}
				}
			}
		}
	}

	/**
	 * Only visible children that are MappingItems are considered, with the same type filter as
	 * above. A nested group is filled before it is added to its parent.
	 */
	private static void buildPropertyGroup(MappingItemWrapper target, PropertyGroup group, boolean bInput) {
		boolean bAdd;
		Property prop;
		for (int i = 0; i < group.getChildCount(); i++) {
			prop = group.getChild(i);
			if (prop.isVisible()) {
				if (prop instanceof MappingItem) {
					MappingItem mi = (MappingItem)prop;
					bAdd = true;
					int n = mi.getMappingType();
					if (mi instanceof PropertyGroup) {
						n = ((PropertyGroup)mi).getChildMappingType();
					}
					switch (n) {
					case 0:
						bAdd = false;
						break;
					case 1:
						bAdd = bInput;
						break;
					case 2:
						bAdd = !bInput;
						break;
					}
					if (bAdd) {
						MappingItemWrapper item = new MappingItemWrapper(mi);
						if (prop instanceof PropertyGroup) {
							buildPropertyGroup(item, (PropertyGroup)prop, bInput);
						}
						target.addChild(item);
					}
				}
			}
		}
	}

	public static void bindMappingHolder(MappingWrapper target, MappingHolder holder) {
		if ((target == null) || (holder == null)) {
			return;
		}

		target.setRelatedObject(holder);
		if (holder instanceof XMLFieldDefinition) {
			// The first element the iterator returns is skipped. Each later wrapper then gets the
			// holder item with the next index, and the loop stops when either side runs out.
			Iterator it = new ExpandItemIterator(target);
			if (it.hasNext()) {
				it.next();
			} else {
				return ;
			}
			int idx = 0;
			while (it.hasNext() && (idx < holder.getMappingItemCount())) {
				MappingWrapper item = (MappingWrapper)it.next();
				item.setRelatedObject(holder.getMappingItem(idx++));
			}
		} else {
			int len = holder.getMappingItemCount();
			for (int i = 0; i < len; i++) {
				MappingItem mi = holder.getMappingItem(i);
				// Items with no child of the same name are left unbound, and so are their group
				// children.
				MappingWrapper item = target.getChildEx(mi.getName());
				if (item != null) {
					item.setRelatedObject(mi);
					if (mi instanceof PropertyGroup) {
						bindPropertyGroup(item, (PropertyGroup)mi);
					}
				}
			}
		}
	}

	private static void bindPropertyGroup(MappingWrapper target, PropertyGroup group) {
		Property prop;
		for (int i = 0; i < group.getChildCount(); i++) {
			prop = group.getChild(i);
			if (prop.isVisible()) {
				if (prop instanceof MappingItem) {
					MappingWrapper item = target.getChildEx(prop.getName());
					if (item != null) {
						item.setRelatedObject(prop);
						if (prop instanceof PropertyGroup) {
							bindPropertyGroup(item, (PropertyGroup)prop);
						}
					}
				}
			}
		}
	}

	/**
	 * bId matches by Field id, so new-tree items must hold Fields. bName matches by serialize name
	 * relative to each root. The result is false if any old item that has a connector and is
	 * linked found no match.
	 */
	public static boolean mergeField(MappingWrapper oldItem, MappingWrapper newItem, boolean bId, boolean bName, boolean bAddUnknown) {
		boolean bMerge;
		boolean ret = true;

		// Maps are built only for the enabled keys; on duplicate ids or names, the wrapper
		// iterated last wins.
		HashMap idMap = bId ? new HashMap() : null;
		HashMap nameMap = bName ? new HashMap() : null;
		Iterator it = (new ExpandItemIterator(newItem));
		while(it.hasNext()) {
			Object o = it.next();
			if(o instanceof MappingItemWrapper) {
				MappingItemWrapper imi = (MappingItemWrapper)o;
				if(bId) {
					Field f = (Field)imi.getItem();
					idMap.put(f.getId(), imi);
				}
				if(bName) {
					nameMap.put(imi.getSerializeName(newItem), imi);
				}
			}
		}

		List unknownList = null;
		it = new ExpandItemIterator(oldItem);
		while(it.hasNext()) {
			Object o = it.next();
			if(o instanceof MappingItemWrapper) {
				MappingItemWrapper oldMi = (MappingItemWrapper)o;
				if(oldMi.getConnector() != null) {
					bMerge = false;
					// An id match overwrites any connector on the new item. A name match, tried
					// only when the id match failed, applies only if the new item has no connector
					// yet.
					if(bId) {
						Field f = (Field)oldMi.getItem();
						if(f != null) {
							MappingItemWrapper n = (MappingItemWrapper)idMap.get(f.getId());
							if(n != null) {
								n.setConnector(oldMi.getConnector());
								bMerge = true;
							}
						}
					}
					if(!bMerge && bName) {
						MappingItemWrapper n = (MappingItemWrapper)nameMap.get(oldMi.getSerializeName(oldItem));
						if((n != null) && n.getConnector() == null) {
							n.setConnector(oldMi.getConnector());
							bMerge = true;
						}
					}
					if (!bMerge && oldMi.isLinked()) {
						ret = false;
						if (bAddUnknown) {
							//사라질 항목에 UNKNOWN상태로 추가한다.
							if (unknownList == null) {
								unknownList = new ArrayList();
							}
							unknownList.add(oldMi);
						}
					}
				}
			}
		}
		if (unknownList == null) {
			return ret;
		}
		//알수 없는 필드들은 새로운 Field에 Unknown상태로 다시 추가한다.
		for (int i = 0; i < unknownList.size(); i++) {
			MappingItemWrapper oldMi = (MappingItemWrapper)unknownList.get(i);
			if (oldMi.getConnector() == null) {
				continue;
			}
			// For a nested item, the path from oldMi up to oldItem is collected and walked down
			// the new tree by serialize id. At the first missing level, that old node is cloned as
			// unknown and inserted, and the walk stops. For example, with old path G>H>X where
			// only G exists in the new tree, H (with X inside) is cloned under the new G.
			if (oldMi.getParentEx() != oldItem) {
				//부모 객체가 다를경우에는 부모를 matching시켜서 새로 생성한다.
				List temp = new ArrayList();
				MappingWrapper o = oldMi;
				while (o != oldItem) {
					temp.add(o);
					o = o.getParentEx();
				}
				MappingWrapper n = newItem;
				for (int j = temp.size() - 1; j >= 0; j--) {
					o = (MappingWrapper)temp.get(j);
					MappingWrapper child = n.getChildEx(o.getSerializeId());
					if (child == null) {
						MappingWrapper unknown = o.cloneEx();
						unknown.setUnknown(true);
						cleanRemovableUnknown(unknown);
		    			int idx = o.getParentEx().indexOfChild(o);
		    			// The node goes in at its old index when that index is within the new
		    			// child count, otherwise it is appended. For example, old index 5 with 3
		    			// new children means append.
		    			if (idx <= n.getChildCount()) {
		    				n.insertChild(unknown, idx);
		    			} else {
		    				n.addChild(unknown);
		    			}
		    			break;
					} else {
						n = child;
					}
				}
			} else {
				MappingWrapper unknown = oldMi.cloneEx();
				unknown.setUnknown(true);
				cleanRemovableUnknown(unknown);
    			int idx = oldItem.indexOfChild(oldMi);
    			if (idx <= newItem.getChildCount()) {
    				newItem.insertChild(unknown, idx);
    			} else {
    				newItem.addChild(unknown);
    			}
			}
		}

		return ret;
	}

	/**
	 * Runs the same matching as mergeField, so connectors are copied onto the new tree here as
	 * well. It returns false as soon as a linked old item with a connector finds no match, leaving
	 * later items unprocessed.
	 */
	public static boolean checkMerge(MappingWrapper oldItem, MappingWrapper newItem, boolean bId, boolean bName) {
		boolean bMerge;

		HashMap idMap = bId ? new HashMap() : null;
		HashMap nameMap = bName ? new HashMap() : null;
		Iterator it = (new ExpandItemIterator(newItem));
		while(it.hasNext()) {
			Object o = it.next();
			if(o instanceof MappingItemWrapper) {
				MappingItemWrapper imi = (MappingItemWrapper)o;
				if(bId) {
					Field f = (Field)imi.getItem();
					idMap.put(f.getId(), imi);
				}
				if(bName) {
					nameMap.put(imi.getSerializeName(newItem), imi);
				}
			}
		}

		it = new ExpandItemIterator(oldItem);
		while(it.hasNext()) {
			Object o = it.next();
			if(o instanceof MappingItemWrapper) {
				MappingItemWrapper oldMi = (MappingItemWrapper)o;
				if(oldMi.getConnector() != null) {
					bMerge = false;
					if(bId) {
						Field f = (Field)oldMi.getItem();
						if(f != null) {
							MappingItemWrapper n = (MappingItemWrapper)idMap.get(f.getId());
							if(n != null) {
								n.setConnector(oldMi.getConnector());
								bMerge = true;
							}
						}
					}
					if(!bMerge && bName) {
						MappingItemWrapper n = (MappingItemWrapper)nameMap.get(oldMi.getSerializeName(oldItem));
						if((n != null) && n.getConnector() == null) {
							n.setConnector(oldMi.getConnector());
							bMerge = true;
						}
					}
					if (!bMerge && oldMi.isLinked()) {
						return false;
					}
				}
			}
		}
		return true;
	}


}
