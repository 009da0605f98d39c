/*
 * Compares two versions of a flow: component pairs are compared through ComponentDiff children,
 * and mapping comparisons are built only on request and cached. Either flow may be null, and then
 * the flow reports neither a modification nor a visual change. The ignore setters push their flag
 * into every cached mapping comparison, and each new one copies the current flags, so all entries
 * agree whenever they are created.
 */
package com.pelvonia.asteria.flowdiff.diff;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMapperController;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.gui.diff.Difference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FlowDiff extends BaseHolderDiff {

	/**
	 * Mapping comparisons created by getMappingsDiff, matched by identity of either side's
	 * Mappings so both components of a pair reuse one entry.
	 */
	private List<MappingsDiff>	_mapList	= new ArrayList<MappingsDiff>();

	public FlowDiff(Flow flow1, Flow flow2) {
		super(flow1, flow2);
	}

	public Flow getFlow1() {
		return (Flow) getPropertyEditable1();
	}

	public Flow getFlow2() {
		return (Flow) getPropertyEditable2();
	}

	protected BaseObjectDiff createBaseObjectDiff(BaseObject o1, BaseObject o2) {
		return new ComponentDiff((Component) o1, (Component) o2);
	}

	/**
	 * Gives the named component's drawing area with zero offsets, or null when the flow or the
	 * component is absent.
	 */
	protected String getChildAreaCoords(BaseHolder h, String name) {
		if (h == null)
			return null;
		Flow flow = (Flow) h;
		Component c = flow.getComponent(name);
		if (c == null)
			return null;
		return BaseUtil.getAreaCoords(c, 0, 0);
	}

	/**
	 * Returns the first non-null result, trying the first side before the second, so a pair whose
	 * first side has no mappings can still get a comparison through the second side.
	 */
	public MappingsDiff getMappingsDiff(ComponentDiff compoDiff) {
		if (compoDiff.getComponent1() != null) {
			MappingsDiff ret = getMappingsDiff(compoDiff.getComponent1());
			if (ret != null)
				return ret;
		}
		
		if (compoDiff.getComponent2() != null) {
			MappingsDiff ret = getMappingsDiff(compoDiff.getComponent2());
			if (ret != null)
				return ret;
		}
		return null;
	}

	private MappingsDiff getMappingsDiff(Component c) {
		// Mappings are either stored on the component or, failing that, prepared by its mapper
		// controller, which needs the flow that owns the component.
		Mappings map = (Mappings) c.getAttribute(Mappings.KEY);
		if (map == null) {
			FlowMapperController fmc = (FlowMapperController) c.getAttribute(FlowMapperController.KEY);
			if (fmc != null) {
				Flow flow = null;
				if (getFlow1() != null && getFlow1().containsObject(c))
					flow = getFlow1();
				else if (getFlow2() != null && getFlow2().containsObject(c))
					flow = getFlow2();
				if (flow == null)
					return null;

				map = fmc.prepareMappings(flow, c);
			}
		}
		
		if (map == null)
			return null;

		for (int i = 0; i < _mapList.size(); i++) {
			MappingsDiff diff = _mapList.get(i);
			if (diff.getMappings1() == map || diff.getMappings2() == map) {
				return diff;
			}
		}
		
		Flow flow1 = getFlow1();
		Flow flow2 = getFlow2();
		Mappings m1 = null;
		Mappings m2 = null;
		// With one flow missing, the mappings go on the side whose flow exists. Otherwise the
		// owning flow picks the side, and the counterpart is found by name in the other flow with
		// the same attribute-then-controller fallback. For example, "A" in flow1 gives m1, and m2
		// comes from flow2's "A" or stays null.
		if (flow1 == null) {
			m2 = map;
		} else if (flow2 == null) {
			m1 = map;
		} else {
			if (flow1.containsObject(c)) {
				m1 = map;
				Component c2 = flow2.getComponent(c.getName());
				if (c2 != null) {
					m2 = (Mappings) c2.getAttribute(Mappings.KEY);
					if (m2 == null) {
						FlowMapperController fmc = (FlowMapperController) c2.getAttribute(FlowMapperController.KEY);
						if (fmc != null) 
							m2 = fmc.prepareMappings(flow2, c2);
					}
				}
			} else {
				m2 = map;
				Component c1 = flow1.getComponent(c.getName());
				if (c1 != null) {
					m1 = (Mappings) c1.getAttribute(Mappings.KEY);
					if (m1 == null) {
						FlowMapperController fmc = (FlowMapperController) c1.getAttribute(FlowMapperController.KEY);
						if (fmc != null)
							m1 = fmc.prepareMappings(flow1, c1);
					}
				}
			}
		}
		
		// Copies the current ignore flags so the new entry matches the older entries the setters
		// have already updated.
		MappingsDiff mapDiff = new MappingsDiff(m1, m2); 
		mapDiff.setIgnoreDescription(isIgnoreDescription());
		mapDiff.setIgnoreLocation(isIgnoreLocation());
		mapDiff.setIgnoreLink(isIgnoreLink());
		_mapList.add(mapDiff);
		return mapDiff;
	}

	public void setIgnoreDescription(boolean b) {
		if (isIgnoreDescription() != b) {
			super.setIgnoreDescription(b);
			for (int i = 0; i < _mapList.size(); i++) {
				_mapList.get(i).setIgnoreDescription(b);
			}
		}
	}

	public void setIgnoreLocation(boolean b) {
		if (isIgnoreLocation() != b) {
			super.setIgnoreLocation(b);
			for (int i = 0; i < _mapList.size(); i++) {
				_mapList.get(i).setIgnoreLocation(b);
			}
		}
	}

	public void setIgnoreLink(boolean b) {
		if (isIgnoreLink() != b) {
			super.setIgnoreLink(b);
			for (int i = 0; i < _mapList.size(); i++) {
				_mapList.get(i).setIgnoreLink(b);
			}
		}
	}

	/**
	 * The superclass result is checked first, and flow variables are compared with equals only
	 * when it found nothing.
	 */
	protected boolean calcModified() {
		Flow f1 = getFlow1();
		Flow f2 = getFlow2();
		if (f1 == null || f2 == null)
			return false;
		boolean ret = super.calcModified();
		if (ret)
			return true;

		VariableDefinition vd1 = f1.getFlowVariables();
		VariableDefinition vd2 = f2.getFlowVariables();
		if (!vd1.equals(vd2))
			return true;

		return false;
	}

	public boolean isVisualChanged() {
		Flow f1 = getFlow1();
		Flow f2 = getFlow2();
		if (f1 == null || f2 == null)
			return false;
		boolean ret = super.isVisualChanged();
		if (ret)
			return true;

		// A pair counts as visually changed when exactly one side has a log item, when an icon
		// flag differs, or when the first output connectors differ in their loop flag. Later
		// connectors are not compared, and no loop check is made when either side has none.
		List<BaseObjectDiff> list = getChildList();
		for (int i = 0; i < list.size(); i++) {
			BaseObjectDiff diff = list.get(i);

			Component c1 = (Component) diff.getBaseObject1();
			Component c2 = (Component) diff.getBaseObject2();

			boolean bLog1 = c1.getLogItem() != null;
			boolean bLog2 = c2.getLogItem() != null;
			if (bLog1 != bLog2) {
				return true;
			}
			if (c1.isDrawStreamPassThroughIcon() != c2.isDrawStreamPassThroughIcon()) {
				return true;
			} else if (c1.isDrawExceptionIcon() != c2.isDrawExceptionIcon()) {
				return true;
			} else {
				Iterator it1 = c1.getOutputConnectors();
				Iterator it2 = c2.getOutputConnectors();
				if (it1.hasNext() && it2.hasNext()) {
					ComponentOutputConnector con1 = (ComponentOutputConnector) it1.next();
					ComponentOutputConnector con2 = (ComponentOutputConnector) it2.next();
					if (con1.isLoopProcess() != con2.isLoopProcess()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	protected void buildDifference(Difference diff) {
		Flow f1 = getFlow1();
		Flow f2 = getFlow2();

		super.buildDifference(diff);

		VariableDefinition vd1 = f1.getFlowVariables();
		VariableDefinition vd2 = f2.getFlowVariables();
		// A null result means the variables match and nothing is added.
		Difference varDiff = DiffUtil.compareVariableDefinition(vd1, vd2, UI.LABEL_FLOW_VARIABLES);
		if (varDiff != null)
			diff.add(varDiff);
	}

}
