/*
 * Builds the root entries for macro code completion in a flow editor, and answers completion
 * requests by walking the typed `${...` text down the MacroItem tree. The constructor gathers
 * roots in a fixed order: flow variables, external variables, system variables, the current or
 * preceding component, then any globally registered items. getCandidates matches the text after
 * the last '$' against those roots in the same order and returns the first child list that fits.
 * getMacroItems exposes the same roots as an array.
 */
package com.pelvonia.asteria.flowbuilder2.macro;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingIcons;
import com.pelvonia.asteria.flowbuilder2.property.PropertyFilter;
import com.pelvonia.asteria.flowbuilder2.property.editor.CodeCompletePropertyFilter;
import com.pelvonia.asteria.flowbuilder2.property.editor.FlowCodeComplete;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.gui.util.CodeCompleteProvider;

import java.util.ArrayList;
import java.util.List;

public class MacroCodeComplete implements CodeCompleteProvider{
	
	/**
	 * Process-wide items that each new instance appends after its own roots; null means none are
	 * added.
	 */
	private static MacroItem[] MACRO_ITEMS;
	
	public static MacroItem[] getInternalMacroItems(){
		return MACRO_ITEMS;
	}

	public static void setInternalMacroItems(MacroItem[] items){
		MACRO_ITEMS = items;
	}

	/**
	 * Root MacroItems in the order they are offered and searched; when names overlap, an earlier
	 * root wins in getCandidates.
	 */
	private List _list = new ArrayList();
	
	public MacroCodeComplete(Flow flow, Component c, boolean bPrev){
		MacroItemFactory factory = new MacroItemFactory();
		
		//flow variables
		_list.add(factory.createFlowVarItem(flow.getFlowVariables(), "flow"));
		//external variables
		List evs = flow.getExternalVariables();
		// With no external-variable list, the "exvar" root is left out entirely rather than added
		// empty.
		if(evs != null){
			MacroItem evItem = new MacroItem("exvar");
			evItem.setIcon(MappingIcons.ICON_EXVAR);
			// Makes the rendered name "exvar.", so searchItems does not append a second dot.
			evItem.setDotContains(true);
			for(int i=0;i<evs.size();i++){
				ExternalVariables ev = (ExternalVariables)evs.get(i);
				evItem.addItem(factory.createExVarItem(ev, null));
			}
			_list.add(evItem);
		}
		
		//system variables
		_list.add(MacroItemFactory.createSysVarItem());

		if(c != null){
			PropertyFilter filter = new CodeCompletePropertyFilter();
			// With bPrev, the component feeding into c (the owner of the connector
			// FlowCodeComplete finds) is offered as "prev", along with that connector's stream;
			// otherwise c itself is offered as "component".
			if(bPrev){
				ComponentOutputConnector con = FlowCodeComplete.getTargetConnector(c);
				if(con != null){
					Component prev = (Component)con.getOwnerObject();
					_list.add(factory.createComponentItem(prev, "prev", filter));
					_list.add(factory.createStreamVarItem(con, "stream"));
				}
			}else{	
				_list.add(factory.createComponentItem(c, "component", filter));
			}
		}
		
		// Global items are copied in at construction, so a later setInternalMacroItems call does
		// not change existing instances.
		if(MACRO_ITEMS != null){
			for(int i=0;i<MACRO_ITEMS.length;i++){
				_list.add(MACRO_ITEMS[i]);
			}
			
		}
	}
	
	public String getTriggerKeys() {
		return "${.";
	}
	
	public MacroItem[] getMacroItems(){
		MacroItem[] ret = new MacroItem[_list.size()];
		return (MacroItem[])_list.toArray(ret);
	}

	/**
	 * current is the text up to and including the typed char c. Either '$' or a "${" pair returns
	 * every root, and '.' resolves the path after the last '$'. Any other character, or a path
	 * that matches nothing, returns null.
	 */
	public NameDef[] getCandidates(String current, char c){
		if(c == '$')
			return getMacroItems();
		else if(c == '{'){
			// The typed '{' is the last char of current, so the char before it sits at length-2.
			if(current.length() >= 2 
				&& current.charAt(current.length()-2) == '$')
				return getMacroItems();
		}else if(c == '.'){
			int idx = current.lastIndexOf('$');
			if(idx == -1)
				return null;
			// Steps past '$' and an optional '{', so for "x${flow.a." idx ends on the 'f'.
			idx++;
			if(current.charAt(idx) == '{')
				idx++;
			
			for(int i=0;i<_list.size();i++){
				MacroItem item = (MacroItem)_list.get(i);
				MacroItem[] ret = searchItems(current, idx, item);
				if(ret != null)
					return ret;
			}
		}
		
		return null;
	}

	/**
	 * Recursively checks that current, starting exactly at spos, spells the item's name plus a
	 * dot; it returns the children when the text ends there and otherwise descends into each
	 * child. Example: "flow.count." with root "flow" whose child is "count": "flow." matches at 0,
	 * idx becomes 5, "count." matches at 5, idx reaches 11, which is the length, so count's
	 * children are returned if it has any.
	 */
	private MacroItem[] searchItems(String current, int spos, MacroItem item){
		String name = item.getName();
		if(!item.isDotContains())
			name = name + ".";
		// A match found later than spos counts as no match; the name must start exactly at spos.
		int idx = current.indexOf(name, spos);
		if(idx != spos)
			return null;
		
		MacroItem[] items = item.getItems();
		// Leaf items never yield candidates, even when the text ends right after them.
		if(items == null || items.length == 0)
			return null;
		
		idx += name.length();
		if(idx == current.length())
			return items;

		for(int i=0;i<items.length;i++){
			MacroItem[] ret = searchItems(current, idx, items[i]);
			if(ret != null)
				return ret;
		}
		return null;
	}
}
