/*
 * Compares two functions, using a caller-supplied table to translate first-side layer names before
 * matching them against the second side. A changed kind ends the difference tree with a single
 * kind entry. When links are ignored, link-name properties are judged by their links' start
 * connectors.
 */
package com.pelvonia.asteria.flowdiff.diff;

import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.property.LinkNameProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyUtil;

import java.util.Map;

public class FunctionDiff extends BaseObjectDiff {

	/**
	 * Translates first-side layer names into second-side names; a name absent from it translates
	 * to null.
	 */
	private Map<String, String>	_layerNameMap;

	public FunctionDiff(Function f1, Function f2, Map<String, String> layerNameMap) {
		super(f1, f2);
		_layerNameMap = layerNameMap;
	}

	public Function getFunction1() {
		return (Function) getPropertyEditable1();
	}

	public Function getFunction2() {
		return (Function) getPropertyEditable2();
	}

	protected boolean calcModified() {
		Function f1 = getFunction1();
		Function f2 = getFunction2();
		if (f1 == null || f2 == null)
			return false;
		if (!compare(f1.getObjectName(), f2.getObjectName()))
			return true;
		boolean ret = super.calcModified();
		if (ret)
			return true;

		// If the table maps "L1" to "Main", an f1 layer of "L1" and an f2 layer of "Main" count as
		// equal.
		if (f1.getLayer() == null) {
			if (f2.getLayer() != null)
				return true;
		} else {
			String name1 = f1.getLayer();
			String name2 = _layerNameMap.get(name1);
			if (!compare(name2, f2.getLayer()))
				return true;
		}
		// Past this check both sides agree, so f1 alone decides whether input connectors are
		// compared.
		if (f1.hasLinkNameProperties() != f2.hasLinkNameProperties())
			return true;
		if (!f1.hasLinkNameProperties()) {
			if (!checkConnectors(f1.getInputConnectors(), f2.getInputConnectors()))
				return true;
		}
		if (!checkConnectors(f1.getOutputConnectors(), f2.getOutputConnectors()))
			return true;
		return false;
	}

	protected void buildDifference(Difference diff) {
		Function f1 = getFunction1();
		Function f2 = getFunction2();
		// A kind change is reported alone, with no property or link entries.
		if (!compare(f1.getObjectName(), f2.getObjectName())) {
			Difference child = new Difference(f1, UI.LABEL_KIND, 3);
			child.setOldValue(f1.getObjectName());
			child.setNewValue(f2.getObjectName());
			diff.add(child);
			return;
		}

		super.buildDifference(diff);

		// レイヤー名は対応表で変換してから比較する
		String layerName1 = f1.getLayer();
		String layerName2 = null;
		if (layerName1 != null)
			layerName2 = _layerNameMap.get(layerName1);
		if (!compare(layerName2, f2.getLayer())) {
			// The layer entry goes under the property node the superclass may have made, or under
			// a new one, so only one such node exists.
			Difference propDiff = diff.getChild(UI.LABEL_PROPERTY); // 差分ツリー: プロパティ
			if (propDiff == null) {
				propDiff = new Difference(this, UI.LABEL_PROPERTY, 3);
				diff.add(propDiff);
			}
			Difference child = new Difference(this, UI.LABEL_LAYER, 3);
			child.setOldValue(f1.getLayer());
			child.setNewValue(f2.getLayer());
			propDiff.add(child);
		}

		// Link
		Difference linkDiff = new Difference(f1, UI.LABEL_LINK, 3);
		// Input links are compared only when both sets exist and not both sides keep link names as
		// properties. Output links use set 0 only.
		if (f1.getInputConnectorSet() != null && f2.getInputConnectorSet() != null) {
			if (!f1.hasLinkNameProperties() || !f2.hasLinkNameProperties())
				buildDifference(linkDiff, f1.getInputConnectorSet(), f2.getInputConnectorSet(), true);
		}
		buildDifference(linkDiff, f1.getOutputConnectorSet(0), f2.getOutputConnectorSet(0), false);
		if (linkDiff.hasChildren())
			diff.add(linkDiff);
	}

	protected boolean isIgnoreProperty(Property prop1, Property prop2) {
		// If either link is null, the property is not ignored.
		if (isIgnoreLink()) {
			Property np1 = PropertyUtil.getNakedProperty(prop1);
			Property np2 = PropertyUtil.getNakedProperty(prop2);
			if (np1 instanceof LinkNameProperty && np2 instanceof LinkNameProperty) {
				Link link1 = (Link) ((LinkNameProperty) np1).getValue();
				Link link2 = (Link) ((LinkNameProperty) np2).getValue();
				if (link1 != null && link2 != null)
					return DiffUtil.compareConnectorName(link1.getStartConnector(), link2.getStartConnector(),
							isIgnoreLink());
				return false;
			}
		}
		return super.isIgnoreProperty(prop1, prop2);
	}

}
