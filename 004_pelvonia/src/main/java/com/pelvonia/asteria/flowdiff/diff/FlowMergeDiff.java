/*
 * Extends the two-flow comparison with a third, merged flow that the user builds by picking the
 * left or right version of each difference. setMergeFlow must run before the merge methods are
 * used: it binds each component diff to the same-named component of the merged flow and then
 * builds the section list from this object. setFlowProperties sends a flow-level difference to the
 * merge step for its owner type (flow variable, property, description or system variable). That
 * step copies from flow 1 (left) or flow 2 (right) into the merged flow, and the choice is
 * recorded so the left-version queries can report it. buildDifference also adds system variables
 * found on only one side to the difference tree.
 */
package com.pelvonia.asteria.flowdiff.diff;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.flowdiff.merge.SectionList;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlowMergeDiff extends FlowDiff
{
	/**
	 * Merged flow that every merge method writes into; MergeDiff.deleteMergedFlow sets it back to
	 * null.
	 */
	private Flow _mergeFlow;
	private SectionList _sectionList;
	/**
	 * Per-name record of the last choice made through setFlowProperties, where true means the left
	 * version was taken; names never chosen are absent, and the query methods treat absence as
	 * left.
	 */
	private Map<String, Boolean> _leftPropertyVersionUsed = new HashMap<String, Boolean>();
	private Map<String, Boolean> _leftFlowVariableVersionUsed = new HashMap<String, Boolean>();
	private Map<String, Boolean> _leftSystemVariableVersionUsed = new HashMap<String, Boolean>();
	// 디폴트로 기존(왼쪽) 목적파일에 대한 설명이 사용됨.
	private boolean _leftDescVersionUsed = true;
	
	public FlowMergeDiff(Flow flow1, Flow flow2)
	{
		super(flow1, flow2);
	}
	
	/**
	 * Order matters: the child diffs are bound to the new flow before SectionList is built from
	 * this object. With null the binding is skipped, but a new SectionList is still created.
	 */
	protected void setMergeFlow(Flow mergeFlow)
	{
		_mergeFlow = mergeFlow;
		updateChildList();
		_sectionList = new SectionList(this);
	}

	public Flow getMergeFlow()
	{
		return _mergeFlow;
	}
	
	public SectionList getSectionList()
	{
		return _sectionList;
	}
	
	public boolean leftFlowVariableVersionUsed(String variableName)
	{
		return _leftFlowVariableVersionUsed.getOrDefault(variableName, Boolean.TRUE);
	}
	
	public boolean leftPropertyVersionUsed(String propertyName)
	{
		return _leftPropertyVersionUsed.getOrDefault(propertyName, Boolean.TRUE);
	}
	
	public boolean leftDescriptionVersionUsed()
	{
		return _leftDescVersionUsed;
	}

	public boolean leftSystemVariableVersionUsed(String variableName)
	{
		return _leftSystemVariableVersionUsed.getOrDefault(variableName, Boolean.TRUE);
	}

	@Override
	public BaseObjectDiff getBaseObjectDiff(BaseObject obj)
	{
		// Matches by identity against the left, right and merged component of each child and
		// returns the first hit, or null; the cast assumes every child was made by
		// createBaseObjectDiff.
		List<BaseObjectDiff> childList = getChildList();
		for(BaseObjectDiff diff : childList)
		{
			ComponentMergeDiff compDiff = (ComponentMergeDiff)diff;
			if(diff.getBaseObject1() == obj || diff.getBaseObject2() == obj
					|| compDiff.getMergeComponent() == obj)
				return diff;
		}
		return null;
	}
	
	@Override
	protected BaseObjectDiff createBaseObjectDiff(BaseObject o1, BaseObject o2)
	{
		return new ComponentMergeDiff((Component)o1, (Component)o2);
	}
	
	private void updateChildList()
	{
		if(_mergeFlow != null)
		{
			List<BaseObjectDiff> childList = getChildList();
			for(BaseObjectDiff diff : childList)
			{
				ComponentMergeDiff compDiff = (ComponentMergeDiff)diff;
				// The left component is preferred and the right one is used only when the left is
				// absent, so a name is available for the lookup.
				BaseObject chosen = compDiff.getBaseObject1();
				if(chosen == null)
					chosen = compDiff.getBaseObject2();
				
				// Lookup is by name only; when the merged flow has no such component, the merge
				// component is set to null.
				BaseObject child = _mergeFlow.getObject(chosen.getName());
				compDiff.setMergeComponent((Component)child);
			}
		}
	}
	
	public void setFlowProperties(Difference diff, boolean useRightFlowProperties)
	{
		// Owner types are tested in this order, and an owner of any other type is ignored. Each
		// branch applies the merge first and then stores the negated flag, so useRight true
		// records false for that name.
		if(diff.getOwner() instanceof Field)
		{
			mergeFlowVariable(diff.getName(), useRightFlowProperties);
			_leftFlowVariableVersionUsed.put(diff.getName(), !useRightFlowProperties);
		}
		else if(diff.getOwner() instanceof Property)
		{
			mergeFlowProperty((Property)diff.getOwner(), useRightFlowProperties);
			_leftPropertyVersionUsed.put(diff.getName(), !useRightFlowProperties);
		}
		else if(diff.getOwner() instanceof Description)
		{
			mergeFlowDescription(useRightFlowProperties);
			_leftDescVersionUsed = !useRightFlowProperties;
		}
		else if(diff.getOwner() instanceof NameDef)
		{
			mergeSystemVariable(diff, useRightFlowProperties);
			_leftSystemVariableVersionUsed.put(diff.getName(), !useRightFlowProperties);
		}
	}
	
	@Override
	protected void buildDifference(Difference diff)
	{
		Flow f1 = getFlow1();
		Flow f2 = getFlow2();
		// The base differences are built first. System variables are then compared by name only,
		// so a variable present on both sides with different contents adds nothing here.
		super.buildDifference(diff);
		
		NameDef[] nd1 = f1.getSystemVariables();
		NameDef[] nd2 = f2.getSystemVariables();
		Map<String, NameDef> nd1NamesMap = getSystemVariableNames(nd1);
		Map<String, NameDef> nd2NamesMap = getSystemVariableNames(nd2);
		Set<String> nd1NamesSet = new HashSet<String>(nd1NamesMap.keySet());
		// This is a live key view, so the removeAll below also deletes those entries from
		// nd2NamesMap; the names left in the view are exactly the ones still in the map, so the
		// lookup in the second loop still succeeds.
		Set<String> nd2NamesSet = nd2NamesMap.keySet();
		
		// nd1NamesSet is a copy and is trimmed first, so the second removeAll still sees the full
		// left name set. Example: left {A, B} and right {B, C} leave {A} and {C}.
		nd1NamesSet.removeAll(nd2NamesSet);
		nd2NamesSet.removeAll(nd1NamesMap.keySet());
		if(!nd1NamesSet.isEmpty() || !nd2NamesSet.isEmpty())
		{
			// The group node is added only when at least one name is one-sided; left-only entries
			// get code 2 and right-only entries code 1.
			Difference sysVarDiff = new Difference(this, UI.LABEL_SYSTEM_VARIABLES, 3);
			for(String name : nd1NamesSet)
			{
				NameDef def = nd1NamesMap.get(name);
				sysVarDiff.add(new Difference(def, def.getDisplayName(), 2));
			}
			for(String name : nd2NamesSet)
			{
				NameDef def = nd2NamesMap.get(name);
				sysVarDiff.add(new Difference(def, def.getDisplayName(), 1));
			}
			diff.add(sysVarDiff);
		}
	}
	
	
	/**
	 * A null array gives an empty map; with duplicate names the later entry wins.
	 */
	private Map<String, NameDef> getSystemVariableNames(NameDef[] nd)
	{
		Map<String, NameDef> ret = new HashMap<String, NameDef>();
		if(nd != null)
			for(NameDef def : nd)
			{
				ret.put(def.getName(), def);
			}
		return ret;
	}
	
	private void mergeFlowVariable(String name, boolean useRight)
	{
		Flow flowFrom = (useRight) ? getFlow2() : getFlow1();
		VariableDefinition defFrom = flowFrom.getFlowVariables();
		VariableDefinition defTo = getMergeFlow().getFlowVariables();
		
		// current 플로우로부터 해당 Field 항목을 제거한다.
		Field fieldOld = defTo.getField(name);
		// The field is removed even when the chosen side lacks it, so choosing a side without the
		// variable deletes it from the merged flow.
		if(fieldOld != null)
			defTo.remove(fieldOld);
		
		// 다른 플로우 전체에서 해당 Field(name으로 특정됨)를 찾는다.
		Field fieldUse = defFrom.getField(name);
		if(fieldUse != null)
		{
			// 정의 순서는 고려하지 않고 끝에 추가한다.
			Field fieldNew = (Field)fieldUse.clone();
			defTo.add(fieldNew);
		}
	}
	
	private void mergeSystemVariable(Difference diff, boolean useRight)
	{
		// A fresh array is built instead of editing in place: every current entry except the
		// chosen name is kept, and the source entry, if any, is appended last.
		List<NameDef> sysVar = new ArrayList<NameDef>();
		String sysVarName = ((NameDef)diff.getOwner()).getName();
		
		Flow flowFrom = (useRight) ? getFlow2() : getFlow1();
		Map<String, NameDef> sysVarFrom = getSystemVariableNames(flowFrom.getSystemVariables());
		NameDef targetNameDef = sysVarFrom.get(sysVarName);
		// Null means the chosen side has no such variable, so choosing that side drops the
		// variable from the merged flow.
		if(targetNameDef == null)
		{
			// 대상(목적지) 플로우로부터 해당 항목을 제거한다.
			NameDef[] sysVarCur = getMergeFlow().getSystemVariables();
			if(sysVarCur != null)
				for(NameDef def : sysVarCur)
				{
					if(!def.getName().equals(sysVarName))
						sysVar.add(def);
				}
		}
		else
		{
			// 현재 목적지 플로우의 항목들에 source 항목을 추가한다.
			NameDef[] sysVarCur = getMergeFlow().getSystemVariables();
			if(sysVarCur != null)
				for(NameDef def : sysVarCur)
				{
					if(!def.getName().equals(sysVarName))
						sysVar.add(def);
				}
			sysVar.add(targetNameDef);
		}
		// An empty result is stored as null, not as an empty array.
		if(sysVar.isEmpty())
			getMergeFlow().setSystemVariables(null);
		else
		    getMergeFlow().setSystemVariables(sysVar.toArray(new NameDef[sysVar.size()]));
	}

	private void mergeFlowDescription(boolean useRight)
	{
		Flow flowFrom = (useRight) ? getFlow2() : getFlow1();
		// The chosen side's description is cloned and replaces the merged flow's description as a
		// whole.
		Description desc = (Description)flowFrom.getDescription().clone();
		getMergeFlow().setDescription(desc);
	}
	
	private void mergeFlowProperty(Property property, boolean useRight)
	{
		// Only the name of the passed property is used; the value is read from the same-named
		// property of the chosen flow.
		String propertyName = property.getName();
		
		Flow flowFrom = (useRight) ? getFlow2() : getFlow1();
		Property propTarget = flowFrom.getProperty(propertyName);
		
		Property propMerge = getMergeFlow().getProperty(propertyName);
		// Nothing is copied when either the chosen flow or the merged flow lacks the property.
		if((propMerge != null) && (propTarget != null))
		{
			try
			{
				propMerge.setValue(propTarget.getValue());
			}
			catch (PropertyException e)
			{
				// 값을 설정할 수 없는 경우(타입이 다른 경우 등)에는 무시한다.
			}
		}
	}
	
}
