/*
 * Compares two Mappings diagrams on top of the generic holder comparison and adds the layers and
 * the links between mapper connectors. A layer correspondence is worked out once by getLayerMap
 * and then shared by the per-function diffs, the difference tree, the layer info list and the link
 * colouring. calcModified is the strict yes/no check, isVisualChanged is the looser check of what
 * the drawing shows, and buildDifference fills a Difference tree with a layer group and a mapping
 * group. LayerInfo pairs each layer with its 1-based position on each side for image display.
 */
package com.pelvonia.asteria.flowdiff.diff;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.mapper.Layer;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperConnector;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainer;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowdiff.DiffConstants;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.diff.Difference;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MappingsDiff extends BaseHolderDiff {

	/**
	 * Maps layer names of the first mappings to layer names of the second; filled on the first
	 * getLayerMap call and returned as is afterwards, so it reflects the layers as they were at
	 * that moment.
	 */
	private Map<String, String>            _layerMap;
	
	public MappingsDiff(Mappings m1, Mappings m2) {
		super(m1, m2);
	}
	
	/**
	 * Each layer of the first side, in order, claims at most one layer of the second side through
	 * getTargetLayer, which removes the claimed layer from the working list so no two layers map
	 * to the same target. Unmatched layers get no entry, so lookups for them return null. Example:
	 * side one has A (no condition) and B (condition x), side two has C (no condition) and D
	 * (condition x); both have one unconditioned layer, so A takes C through the unconditioned
	 * pass and B takes D by equal condition, giving A to C and B to D plus the default entry.
	 */
	public Map<String, String> getLayerMap() {
		if (_layerMap != null) {
			return _layerMap;
		}
		
		_layerMap = new HashMap<String, String>();
		// The default layer always maps to itself, even when either side is null and nothing else
		// is mapped.
		_layerMap.put(Mappings.DEFAULT_LAYER, Mappings.DEFAULT_LAYER);
		
		Mappings m1 = getMappings1();
		Mappings m2 = getMappings2();
		if (m1 == null || m2 == null) {
			return _layerMap;
		}

		int normalCnt1 = getNormalLayerCount(m1);
		int normalCnt2 = getNormalLayerCount(m2);
		
		// Working copy so matched layers can be removed without touching the second mappings.
		List l2list = new LinkedList();
        for(int i=0; i<m2.getLayerCount(); i++) {
        	l2list.add(m2.getLayer(i));
        }
        
		for(int i=0; i<m1.getLayerCount(); i++) {
			Layer l1 = m1.getLayer(i);
			Layer l2 = getTargetLayer(l2list, l1, normalCnt1 == normalCnt2);
			if (l2 != null) {
				_layerMap.put(l1.getName(), l2.getName());
			}
		}
		
		return _layerMap;
	}
	
	public Mappings getMappings1() {
		return (Mappings) getPropertyEditable1();
	}
	
	public Mappings getMappings2() {
		return (Mappings) getPropertyEditable2();
	}

	protected BaseObjectDiff createBaseObjectDiff(BaseObject o1, BaseObject o2) {
		// Child objects are cast to Function, and the shared layer map is handed to each function
		// diff.
		return new FunctionDiff((Function) o1, (Function) o2, getLayerMap());
	}

	protected String getChildHtmlId(BaseHolder h, String name) {
		// String.replace swaps every 'C' in the superclass id for 'M'; a null id stays null.
		String ret = super.getChildHtmlId(h, name);
		return ret == null ? null : ret.replace('C', 'M');
	}

	/**
	 * Shifts the function's area right by the input table's image width plus one and down by the
	 * image label height before BaseUtil builds the string; e.g. width 200 and label height 20
	 * give offsets 201 and 20.
	 */
	protected String getChildAreaCoords(BaseHolder h, String name) {
		if (h == null) return null;
		Mappings m = (Mappings) h;
		Function f = (Function) m.getObject(name);
		if (f == null) return null;
		
		MapperContainer mc = (MapperContainer) m.getContext().getFrameContent();
		int offsetX = mc.getInputTable().getImageWidth() + 1;
		int offsetY = mc.getImageLabelHeight();
		
		return BaseUtil.getAreaCoords(f, offsetX, offsetY);
	}
	
	/**
	 * Layers are compared by position here, not through the layer map, so a reorder or rename
	 * counts as modified; a null side counts as unmodified.
	 */
	protected boolean calcModified() {
		Mappings m1 = getMappings1();
		Mappings m2 = getMappings2();
		if (m1 == null || m2 == null) {
			return false;
		}
		
		boolean ret = super.calcModified();
		if (ret) {
			return true;
		}

		if (m1.getLayerCount() != m2.getLayerCount()) {
			return true;
		}
		
		// Throwaway collector with no parent: only whether buildDifference adds a child matters,
		// and that check also covers the layer's drawn content through isVisualChanged.
		Difference layerDiff = new Difference(null, null, 3);
        for(int i=0; i<m1.getLayerCount(); i++) {
            Layer l1 = m1.getLayer(i);
            Layer l2 = m2.getLayer(i);
            if (!compare(l1.getName(), l2.getName())
            	|| !compare(l1.getCondition(), l2.getCondition())
            	|| l1.isEachRow() != l2.isEachRow()) {
            	return true;
            }
            
    		if (!isIgnoreDescription() && !compare(l1.getDescription(), l2.getDescription())) {
    			return true;
    		}
    		
    		buildDifference(layerDiff, l1, l2);
    		if (layerDiff.hasChildren()) {
    			return true;
    		}
        }
        
        // Only links with mapper connectors at both ends take part; each link of the first list
        // consumes one matching link of the second list, by start name, end name and layer name.
        List linkList1 = buildDirectLinkList(m1);
        List linkList2 = buildDirectLinkList(m2);
        if (linkList1.size() != linkList2.size()) {
        	return true;
        }
        for (Iterator it1=linkList1.iterator(); it1.hasNext(); ) {
        	Link link1 = (Link) it1.next();
        	Link link2 = null;
        	for (Iterator it2=linkList2.iterator(); it2.hasNext(); ) {
        		Link temp = (Link) it2.next();
        		if (compareConnectorName(link1.getStartConnector(), temp.getStartConnector())
        			&& compareConnectorName(link1.getEndConnector(), temp.getEndConnector())
        			&& compare(link1.getLayer(), temp.getLayer())) {
        			it2.remove();
        			link2 = temp;
        			break;
        		}
        	}
        	if (link2 == null) {
        		return true;
        	}
        }
        if (linkList2.size() > 0) {
    		return true;
    	}
		
		return false;
	}

	/**
	 * Looser than calcModified: layers count as changed only by name or by whether a condition
	 * exists at all, so editing a condition's text or the each-row flag leaves this false.
	 */
	public boolean isVisualChanged() {
		Mappings m1 = getMappings1();
		Mappings m2 = getMappings2();
		if (m1 == null || m2 == null) {
			return false;
		}
		
		boolean ret = super.isVisualChanged();
		if (ret) {
			return true;
		}
 
		if (m1.getLayerCount() != m2.getLayerCount()) {
			return true;
		}
		
        for(int i=0; i<m1.getLayerCount(); i++) {
            Layer l1 = m1.getLayer(i);
            Layer l2 = m2.getLayer(i);
            if (!compare(l1.getName(), l2.getName())) {
            	return true;
            }
            
            // Only the presence of a condition is compared, not its text.
            boolean bCond1 = l1.getCondition() != null;
            boolean bCond2 = l2.getCondition() != null;
            if (bCond1 != bCond2) {
            	return true;
            }
        }
        
        List linkList1 = buildDirectLinkList(m1);
        List linkList2 = buildDirectLinkList(m2);
        if (linkList1.size() != linkList2.size()) {
        	return true;
        }

        for (Iterator it1=linkList1.iterator(); it1.hasNext(); ) {
        	Link link1 = (Link) it1.next();
        	Link link2 = null;
        	for (Iterator it2=linkList2.iterator(); it2.hasNext(); ) {
        		Link temp = (Link) it2.next();
        		if (compareConnectorName(link1.getStartConnector(), temp.getStartConnector())
            	    && compareConnectorName(link1.getEndConnector(), temp.getEndConnector())
            	    && compare(link1.getLayer(), temp.getLayer())) {
        			it2.remove();
        			link2 = temp;
        			break;
        		}
        	}
        	if (link2 == null) {
        		return true;
        	}
        }
        if (linkList2.size() > 0) {
    		return true;
    	}
        
		return false;
	}
	
	private boolean compareConnectorName(Connector con1, Connector con2) {
		return DiffUtil.compareConnectorName(con1, con2, isIgnoreLink());
	}

	/**
	 * Keeps links whose start and end are both mapper connectors.
	 */
	private List buildDirectLinkList(Mappings m) {
		List list = new LinkedList();
		for (Iterator it=m.links(); it.hasNext(); ) {
			Link link = (Link) it.next();
			if (link.getStartConnector() instanceof MapperConnector 
				&& link.getEndConnector() instanceof MapperConnector) {
				list.add(link);
			}
		}
		return list;
	}
	/**
	 * Unlike the direct list, only the end must be a mapper connector, so mappings fed from any
	 * kind of source are included.
	 */
	private List buildOutputLinkList(Mappings m) {
		List list = new LinkedList();
		for (Iterator it=m.links(); it.hasNext(); ) {
			Link link = (Link) it.next();
			if (link.getEndConnector() instanceof MapperConnector) {
				list.add(link);
			}
		}
		return list;
	}

	/**
	 * Expects both mappings to be non-null, since their layer counts are read without a check.
	 * Unlike calcModified, layers are paired through the layer map, so a renamed but matched layer
	 * shows as a name change rather than a removal and an addition.
	 */
	protected void buildDifference(Difference diff) {
		Mappings m1 = getMappings1();
		Mappings m2 = getMappings2();
		super.buildDifference(diff);
		
		Difference layerDiff = new Difference(m1, UI.LABEL_LAYER, 3);
		// Order is only reported when every layer found a partner on both sides; once one is
		// unmatched, positions are no longer comparable.
		boolean bCheckOrder = true;
		List l2list = new LinkedList();
        for(int i=0; i<m2.getLayerCount(); i++) {
        	l2list.add(m2.getLayer(i));
        }
        
		for(int i=0; i<m1.getLayerCount(); i++) {
			Layer l1 = m1.getLayer(i);
			Layer l2 = null;
			// A mapped name that no longer resolves in the second mappings is treated like an
			// unmatched layer and reported as removed.
			String name2 = getLayerMap().get(l1.getName());
			if (name2 != null) {
				l2 = m2.getLayer(name2);
			}
			if (l2 == null) {
				bCheckOrder = false;
			} else {
				l2list.remove(l2);
			}
			buildDifference(layerDiff, l1, l2);
		}
		if (l2list.size() > 0) {
			bCheckOrder = false;
		}
		for(Iterator it=l2list.iterator(); it.hasNext(); ) {
			Layer l2 = (Layer) it.next();
			buildDifference(layerDiff, null, l2);
		}
		
		// For each layer whose partner sits at a different index, an Order child with 1-based
		// positions is attached to the layer's existing entry, or to a new one. Example: first
		// side [A, B], second side [B, A]: A is at index 0 with its partner at 1, so it gets old
		// "1" and new "2".
		if (bCheckOrder) {
			for(int i=0; i<m1.getLayerCount(); i++) {
				Layer l1 = m1.getLayer(i);
				String name = getLayerMap().get(l1.getName());
				int idx = m2.indexOfLayer(name);
	            if (idx != i) {
	            	Difference target = null;
	            	for(int j=0; j<layerDiff.getChildCount(); j++) {
	            		if (layerDiff.getChild(j).getName().equals(l1.getName())) {
	            			target = layerDiff.getChild(j);
	            			break;
	            		}
	            	}
	            	if (target == null) {
	            		target = new Difference(l1, l1.getName(), 3);
	            		layerDiff.add(target);
	            	}
	            	
	            	Difference child = new Difference(l1, UI.LABEL_ORDER, 3);
	            	child.setOldValue(Integer.toString(i + 1));
	            	child.setNewValue(Integer.toString(idx + 1));
	            	target.add(child);
	            }
	        }
		}
		
		if (layerDiff.hasChildren()) {
			diff.add(layerDiff);
		}
		
		// getTargetLink removes each matched link from linkList2, so after this loop the list
		// holds only links that exist on the second side alone. The code uses type 2 for links on
		// the first side only, 3 for a changed source, and 1 for links on the second side only.
		Difference outputDiff = new Difference(m1, UI.LABEL_MAPPING, 3);
		List linkList1 = buildOutputLinkList(m1);
		List linkList2 = buildOutputLinkList(m2);
		
		for (Iterator it1=linkList1.iterator(); it1.hasNext(); ) {
			Link l1 = (Link) it1.next();
			Link l2 = getTargetLink(linkList2, l1);
			if (l2 == null) {
				Difference child = createMappingDiff(m1, l1, 2);
				child.setOldValue(l1.getStartConnector().getPresentationName());
				outputDiff.add(child);
				continue;
			}
			if (!compareConnectorName(l1.getStartConnector(), l2.getStartConnector())) {
				Difference child = createMappingDiff(m1, l1, 3);
				child.setOldValue(l1.getStartConnector().getPresentationName());
				child.setNewValue(l2.getStartConnector().getPresentationName());
				outputDiff.add(child);
			}
		}
		
		for (Iterator it2=linkList2.iterator(); it2.hasNext(); ) {
			Link l2 = (Link) it2.next();
			Difference child = createMappingDiff(m2, l2, 1);
			child.setNewValue(l2.getStartConnector().getPresentationName());
			outputDiff.add(child);
		}
		
		if (outputDiff.hasChildren()) {
    		diff.add(outputDiff);
    	}
	}
	
	/**
	 * Layer rule: if link1's layer does not resolve in the first mappings, any link2 whose layer
	 * is missing or unconditioned qualifies; otherwise link2's layer must be the mapped partner.
	 * End names must match, and when the end connector accepts several links the start names must
	 * also match so that its incoming links can be told apart.
	 */
	private Link getTargetLink(List list, Link link1) {
		Layer layer1 = getMappings1().getLayer(link1.getLayer());
		
		for (Iterator it=list.iterator(); it.hasNext(); ) {
			Link link2 = (Link) it.next();
			Layer layer2 = getMappings2().getLayer(link2.getLayer());
			
			boolean bLayer = false;
			if (layer1 == null) {
				bLayer = layer2 == null || layer2.getCondition() == null;
			} else {
				String targetLayer = getLayerMap().get(layer1.getName());
				bLayer = layer2 != null && layer2.getName().equals(targetLayer);
			}
			
			if (bLayer 
				&& compareConnectorName(link1.getEndConnector(), link2.getEndConnector())
				&& (!link1.getEndConnector().isAcceptMultiLink() 
					|| compareConnectorName(link1.getStartConnector(), link2.getStartConnector()) ) ) {
				it.remove();
				return link2;
			}
		}
		return null;
	}
	
	/**
	 * The label is the end connector's name cut at the first '(', prefixed with the layer name
	 * only for a conditioned layer; e.g. "total(int)" in conditioned layer "Big" gives "Big:
	 * total".
	 */
	private Difference createMappingDiff(Mappings m, Link l, int type) {
		String name = l.getEndConnector().getPresentationName();
		int idx = name.indexOf('(');
		if (idx != -1) {
			name = name.substring(0, idx);
		}
		if (l.getLayer() != null) {
			Layer layer = m.getLayer(l.getLayer());
			if (layer != null && layer.getCondition() != null) {
				name = layer.getName() + ": " + name;
			}
		}
		return new Difference(l, name, type);
	}

	/**
	 * Precondition: at most one of the layers is null, since the other one's name is read. A
	 * one-sided layer yields a single entry with type 1 or 2 and no detail.
	 */
	private void buildDifference(Difference diff, Layer l1, Layer l2) {
    	if (l1 == null) {
    		Difference child = new Difference(l2, l2.getName(), 1);
    		diff.add(child);
    		return;
    	} else if (l2 == null) {
    		Difference child = new Difference(l1, l1.getName(), 2);
    		diff.add(child);
    		return;
    	}
    	
		Difference layerDiff = new Difference(l1, l1.getName(), 3);
    	if (!compare(l1.getName(), l2.getName())) {
    		Difference child = new Difference(l1, UI.LABEL_NAME, 3);
    		child.setOldValue(l1.getName());
    		child.setNewValue(l2.getName());
    		layerDiff.add(child);
    	}
    	
    	// This child carries no old or new value; it only flags that the layer's functions, links
    	// or descriptions differ.
    	if (isVisualChanged(l1, l2)) {
        	Difference child = new Difference(l1, UI.LABEL_MAPPING, 3);
        	layerDiff.add(child);
        }
    	
    	if (!compare(l1.getCondition(), l2.getCondition())) {
    		Difference child = new Difference(l1, UI.LABEL_CONDITION, 3);
    		child.setOldValue(l1.getCondition());
    		child.setNewValue(l2.getCondition());
    		layerDiff.add(child);
    	}
    	
    	if (l1.isEachRow() != l2.isEachRow()) {
    		Difference child = new Difference(l1, UI.LABEL_LAYER_EACHROW, 3);
    		child.setOldValue(l1.isEachRow()?UI.BOOLEAN_TRUE:UI.BOOLEAN_FALSE);
    		child.setNewValue(l2.isEachRow()?UI.BOOLEAN_TRUE:UI.BOOLEAN_FALSE);
    		layerDiff.add(child);
    	}
    	
    	if (!isIgnoreDescription() && !compare(l1.getDescription(), l2.getDescription())) {
    		Difference child = new Difference(l1, UI.LABEL_DESCRIPTION, 3);
    		child.setOldValue(l1.getDescription());
    		child.setNewValue(l2.getDescription());
    		layerDiff.add(child);
    	}
    	
    	// The layer entry is added only when it collects something, so identical layers leave the
    	// parent untouched.
    	if (layerDiff.hasChildren() 
    		|| layerDiff.getOldValue() != null || layerDiff.getNewValue() != null) {
    		diff.add(layerDiff);
    	}
	}
	
	/**
	 * Counts layers with no condition; getLayerMap compares these counts to decide whether
	 * unconditioned layers may be paired by position.
	 */
	private int getNormalLayerCount(Mappings m) {
		int ret  = 0;
		for(int i=0; i<m.getLayerCount(); i++) {
			Layer l = m.getLayer(i);
			if (l.getCondition() == null) {
				ret ++;
			}
		}
		return ret;
	}
	
	// Matches a layer by name first, then (for unconditioned layers, when counts agree) any
	// unconditioned layer, and finally by an equal condition.
	private Layer getTargetLayer(List list, Layer l1, boolean bNormal) {
        // Every successful match removes the chosen layer from the list. A conditioned layer skips
        // the unconditioned pass, and an unconditioned layer returns null at once when the counts
        // differ, without trying the condition pass.
        Layer l2;
		for(Iterator it=list.iterator(); it.hasNext(); ) {
			l2 = (Layer) it.next();
			if (compare(l1.getName(), l2.getName())) {
				it.remove();
				return l2;
			}
		}
		if (l1.getCondition() == null) {
			if (!bNormal) {
				return null;
			}
			for(Iterator it=list.iterator(); it.hasNext(); ) {
				l2 = (Layer) it.next();
				if (l2.getCondition() == null) {
					it.remove();
					return l2;
				}
			}
		}

		for(Iterator it=list.iterator(); it.hasNext(); ) {
			l2 = (Layer) it.next();
			if (compare(l1.getCondition(), l2.getCondition())) {
				it.remove();
				return l2;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns false when either layer is null. Functions are paired by name and must agree in
	 * size, in position unless location is ignored, in description unless ignored, and in their
	 * connectors. Example: a function moved from (10,10) to (30,10) at the same size counts as
	 * changed only when location is not ignored.
	 */
	private boolean isVisualChanged(Layer l1, Layer l2) {
		Mappings m1 = getMappings1();
		Mappings m2 = getMappings2();
		if (l1 == null || l2 == null) {
			return false;
		}
	        
        List objList1 = buildLayerObjectList(m1, l1.getName());
        List objList2 = buildLayerObjectList(m2, l2.getName());
        if (objList1.size() != objList2.size()) {
        	return true;
        }

        for (Iterator it1=objList1.iterator(); it1.hasNext(); ) {
        	Function f1 = (Function) it1.next();
        	Function f2 = null;
        	for (Iterator it2=objList2.iterator(); it2.hasNext(); ) {
        		Function temp = (Function) it2.next();
        		if (compare(f1.getName(), temp.getName())) {
        			it2.remove();
        			f2 = temp;
        			break;
        		}
        	}
        	if (f2 == null) {
        		return true;
        	}

        	Rectangle r1 = f1.getBounds();
        	Rectangle r2 = f2.getBounds();
        	if (!isIgnoreLocation() && (r1.x != r2.x || r1.y != r2.y)) {
        		return true;
        	}
        	if (r1.height != r2.height || r1.width != r2.width) {
        		return true;
        	}
        	
		    if (!isIgnoreDescription() && !compare(f1.getDescription(), f2.getDescription())) {
    			return true;
    		}
        	
        	// Connectors are compared pairwise in iteration order, and a surplus on either side
        	// also counts as a change.
        	Iterator it3 = f1.getConnectors();
        	Iterator it4 = f2.getConnectors();
        	while (it3.hasNext() && it4.hasNext()) {
        		Connector con1 = (Connector) it3.next();
        		Connector con2 = (Connector) it4.next();
        		if (!compareConnector(con1, con2)) {
        			return true;
        		}        		
        	}
        	if (it3.hasNext() || it4.hasNext()) {
        		return true;
        	}
        }
        
        // These lists are already filtered by layer, so links are matched only by start and end
        // names.
        List linkList1 = buildLayerLinkList(m1, l1.getName());
        List linkList2 = buildLayerLinkList(m2, l2.getName());
        if (linkList1.size() != linkList2.size()) {
        	return true;
        }
        for (Iterator it1=linkList1.iterator(); it1.hasNext(); ) {
        	Link link1 = (Link) it1.next();
        	Link link2 = null;
        	for (Iterator it2=linkList2.iterator(); it2.hasNext(); ) {
        		Link temp = (Link) it2.next();
        		if (compareConnectorName(link1.getStartConnector(), temp.getStartConnector())
        			&& compareConnectorName(link1.getEndConnector(), temp.getEndConnector())) {
        			it2.remove();
        			link2 = temp;
        			break;
        		}
        	}
        	if (link2 == null) {
        		return true;
        	}
        }
        
        if (!isIgnoreDescription()) {
        	 // Descriptions are compared by position in the order the mappings returns them, not
        	 // paired by content.
        	 List<Description> descList1 = buildLayerDescriptionList(m1, l1.getName());
	        List<Description> descList2 = buildLayerDescriptionList(m2, l2.getName());
	        if (descList1.size() != descList2.size()) {
	        	return true;
	        } else {
	        	for (int i=0; i<descList1.size(); i++) {
	        		Description d1 = descList1.get(i);
	        		Description d2 = descList2.get(i);
	        		if (!compare(d1, d2)) {
	        			return true;
	        		}
	        	}
	        }
        }
        
		return false;
	}
	
	/**
	 * Every object is cast to Function before its layer is checked.
	 */
	private List buildLayerObjectList(Mappings m, String layer) {
		LinkedList list = new LinkedList();
		for (Iterator it=m.objects(); it.hasNext(); ) {
			Function target = (Function) it.next();
			if (compare(layer, target.getLayer())) {
				list.add(target);
			}
		}
		return list;
	}
	
	private List buildLayerLinkList(Mappings m, String layer) {
		LinkedList list = new LinkedList();
		for (Iterator it=m.links(); it.hasNext(); ) {
			Link target = (Link) it.next();
			if (compare(layer, target.getLayer())) {
				if (target.getStartConnector() instanceof MapperConnector 
					&& target.getEndConnector() instanceof MapperConnector) {
					list.add(target);
				}
			}
		}
		return list;
	}

	private List<Description> buildLayerDescriptionList(Mappings m, String layer) {
		List<Description> list = new ArrayList<Description>();
		for (Iterator<Description> it=m.descriptions(); it.hasNext(); ) {
			Description target = it.next();
			if (compare(layer, target.getLayer())) {
				list.add(target);
			}
		}
		return list;
	}

	/**
	 * Returns null when either side is null. First-side layers come first in their own order, then
	 * the second-side layers that no mapping claimed; a mapped name that does not resolve produces
	 * an entry with no second layer.
	 */
	public List getLayerInfoList() {
		Mappings m1 = getMappings1();
		Mappings m2 = getMappings2();		
		if (m1 == null || m2 == null) {
			return null;
		}
		
		LinkedList<Layer> m2list = new LinkedList<Layer>();
        for(int i=0; i<m2.getLayerCount(); i++) {
        	m2list.add(m2.getLayer(i));
        }
        
        List ret = new ArrayList();
        
        for(int i=0; i<m1.getLayerCount(); i++) {
            Layer l1 = m1.getLayer(i);
            String l2name = getLayerMap().get(l1.getName());
            if (l2name == null) {
            	ret.add(new LayerInfo(l1, null));
            } else {
            	Layer l2 = m2.getLayer(l2name);
            	m2list.remove(l2);
            	ret.add(new LayerInfo(l1, l2));
            }
        }
        for(Iterator<Layer> it=m2list.iterator(); it.hasNext(); ) {
            ret.add(new LayerInfo(null, it.next()));
        }
        
        return ret;
	}
	
	/**
	 * Inner class that reads the enclosing diff's mappings and layer checks.
	 */
	public class LayerInfo {
		/**
		 * Image ids are 1-based positions in their mappings, and 0 means the layer is absent on
		 * that side.
		 */
		private int _id1;
		private int _id2;
		private boolean             _bMod;
		private String              _label;
		
		/**
		 * The changed flag is true for a first-side-only layer, false for a second-side-only one,
		 * and otherwise taken from the layer's visual check. The label becomes "A(B)" when layer A
		 * maps to a differently named layer B.
		 */
		public LayerInfo(Layer l1, Layer l2) {
			if (l1 != null) {
				_id1 = getMappings1().indexOfLayer(l1.getName()) + 1;
				_bMod = true;
			}
			if (l2 != null) {
				_id2 = getMappings2().indexOfLayer(l2.getName()) + 1;
			}
			if (l1 != null && l2 != null) {
				_bMod = isVisualChanged(l1, l2);
			}
			
			if (l1 != null) {
				_label = l1.getName();
				if (l2 != null && !l2.getName().equals(l1.getName())) {
					_label += "(" + l2.getName() + ")";
				}
			} else {
				_label = l2.getName();
			}
		}
		
		public int getImageId1() {
			return _id1;
		}
		
		public int getImageId2() {
			return _id2;
		}
		
		public boolean hasImage1() {
			return _id1 != 0;
		}
		
		public boolean hasImage2() {
			return _id2 != 0;
		}
		
		public boolean isImageChanged() {
			return _bMod;
		}
		
		public String getLabel() {
			return _label;
		}
	}
	
	/**
	 * For two mapper connectors, the first connector's links are paired with a copy of the second
	 * connector's links. A candidate must lie in the mapped layer, and when both connectors accept
	 * several links its start name must also match. Unpaired first-side links are coloured as
	 * deleted, pairs with different sources as changed, and second-side leftovers as added. Any
	 * other connector pair falls back to the superclass.
	 */
	protected void resetLinkColor(Connector con1, Connector con2) {
			if (con1 instanceof MapperConnector 
				&& con2 instanceof MapperConnector) {
			
			// Copy of the second connector's links, so paired ones can be removed and only
			// unpaired ones remain for the added colour.
			LinkedList list = new LinkedList();
    		for (int i=0; i<con2.getLinkCount(); i++) {
    			list.add(con2.getLink(i));
    		}
    		
    		for (int i=0; i<con1.getLinkCount(); i++) {
    			Link link1 = con1.getLink(i);
    			Link link2 = null;
    			for (Iterator it=list.iterator(); it.hasNext(); ) {
    				Link temp = (Link) it.next();
    				
    				String layerName = getLayerMap().get(link1.getLayer());
    				if (compare(layerName, temp.getLayer())
						&& (!con1.isAcceptMultiLink() || !con2.isAcceptMultiLink()
							|| compare(link1.getStartConnector().getPresentationName(), 
									temp.getStartConnector().getPresentationName()))) {
						it.remove();
						link2 = temp;
						break;
					}
				}

				if (link2 == null) {
					link1.setColor(DiffConstants.COLOR_DELETE);
				} else {
					if (!compareConnectorName(link1.getStartConnector(), link2.getStartConnector())) {
						link1.setColor(DiffConstants.COLOR_CHANGE);
						link2.setColor(DiffConstants.COLOR_CHANGE);
					}
				}
			}
			
			for (Iterator it=list.iterator(); it.hasNext(); ) {
				Link link = (Link) it.next();
				link.setColor(DiffConstants.COLOR_ADD);
			}
		} else {
			super.resetLinkColor(con1, con2);
		}
	}

}
