package com.pelvonia.asteria.flowdiff.core;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.dnd.SelectionTransferable;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectContext;
import com.pelvonia.asteria.flowdiff.merge.SectionList;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.line.LinkLine;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class GridPanelMergeUtil {
	private SectionList _sectionList;
	private DualPane.MyPanel _targetPanel;
	private DualPane.MyPanel _panelMerged;
	private Flow _mergedFlow;
	private GridPanel _mergedGrid;
	GridPanel _targetContentGrid;
	private Selection _selectionDeletion;
	private Selection _selectionTarget;
	private HashMap<String, BaseObject> _componentMapToBeAdded;
	private HashMap<String, BaseObject> _componentMapToBeDeleted;
	private HashMap<String, BaseObject> _componentMapTargetFlow;
	private HashMap<String, BaseObject> _componentMapMergedFlow;

	protected GridPanelMergeUtil(SectionList sectionList) {
		_sectionList = sectionList;
	}

	public void setPanel(DualPane.MyPanel targetPanel, DualPane.MyPanel panelMerged) {
		_targetPanel = targetPanel;
		_panelMerged = panelMerged;
		
		_mergedFlow = (Flow)_panelMerged.getContent().getBaseHolder();
		_mergedGrid = _panelMerged.getContent().getPanel();
		_targetContentGrid = _targetPanel.getContent().getPanel();
		_selectionTarget = _targetContentGrid.getSelection();
		List<BaseObject> components = _selectionTarget.getObjectList();
		_componentMapToBeAdded = getComponentMap(components.iterator());
		_selectionDeletion = _mergedGrid.getSelection();
		components = _selectionDeletion.getObjectList();
		_componentMapToBeDeleted = getComponentMap(components.iterator());
		Flow targetFlow = (Flow)_targetPanel.getContent().getBaseHolder();
		_componentMapTargetFlow = getComponentMap(targetFlow.objects());
		_componentMapMergedFlow = getComponentMap(_mergedFlow.objects());
	}
	
	public void applySelection() {
		// Nothing is done until setPanel has been called.
		if (_targetPanel == null || _panelMerged == null) {
			return;
		}
		
		// enable flow changes
		((ProjectContext)_mergedFlow.getContext().getParentContext()).setReadOnly(false);
		
		// find and collect the filling links for the component to be deleted
		// before applying the deletion part of the update
		Map<String, Link> linksNew = getFillingLinksForDeletion();
		
		// create map with links from selection components to the external components. 
		LinksConnectingTargetSelection linksToKeep = new LinksConnectingTargetSelection();
		// Also runs before the deletion. Current MERGED links to the deleted components are
		// dropped from what is kept.
		addLinksForNewSections(linksNew, linksToKeep);
		
		// delete components/sections in merged flow
		deleteSelection();
		
		// if selection in target is empty, this is the deletion only case and this part can be skipped. 
		if (!_selectionTarget.getObjectList().isEmpty()) {
			// Must run before addSelection, which pastes the new components whose own links
			// replace the MERGED links removed here.
			deleteLinksForAddition();

			addSelection(linksToKeep);
		}
		// Runs after the paste because cloneLinkObject looks up both ends by name in the merged
		// flow. A link with a missing end is silently skipped.
		addLinksToFlow(linksNew.values());
		addLinksToFlow(linksToKeep.getAllLinks());
		
		// Layout runs last so that pasted components and their new links are already in place.
		moveComponents();
		
		// validate all links to see if there is anything wrong with them. 
		Iterator<Link> flowLinks = _mergedFlow.links();
		while (flowLinks.hasNext()) {
			Link link = flowLinks.next();
			link.validate();
		}
		
		// disable flow changes
		((ProjectContext)_panelMerged.getContent().getBaseHolder().getContext().getParentContext()).setReadOnly(true);
	}

	private void deleteSelection() {
		Component start = null;
		for (BaseObject object : _componentMapToBeDeleted.values()) {
			Component comp = (Component)object;
			// Only the first start component found is handled this way. Its output links and the
			// component itself are removed directly, and the remaining components are then added
			// to the deletion selection.
			if (comp.isStart()) {
				start = comp;
				break;
			}
		}
		if (start != null) {
			for (Link link : getLinks(start, false).values()) {
				_mergedGrid.getBaseHolder().removeLink(link);
			}
			_mergedGrid.getBaseHolder().removeObject(start);
			for (BaseObject object : _componentMapToBeDeleted.values()) {
				if (object != start) {
					_selectionDeletion.addObject(object);
				}
			}
		}
		_mergedGrid.deleteSelection();
	}

	private void addSelection(LinksConnectingTargetSelection linksToKeep) {
		_selectionTarget.clear();
		int newPositionY = -1;
		int newPositionX = -1;
		Iterator<BaseObject> objectIter = _componentMapToBeAdded.values().iterator();
		while (objectIter.hasNext()) {
			Component component = (Component)objectIter.next();
			Map<String, Link> externalInputLinks = linksToKeep.getLinkMap(component.getName(), true);
			// If all connected components are new - paste selection to base position (0,0).
			// baseFromSelection will be true for section moves also to ensure they end up at their target position relative to the base component.
			boolean useBaseFromSelection = _sectionList.isSectionMoved(component) || externalInputLinks.isEmpty();
			Pair<Integer, Boolean> positionAndConnection = getIsConnected(component, true, useBaseFromSelection);
			boolean connected = positionAndConnection.second;
			int position = positionAndConnection.first;
			// Keeps the smallest base position of the group. A position of 0 also resets X to 0.
			if (position > -1 && (newPositionY == -1 || position < newPositionY)) {
				newPositionY = position;
				newPositionX = newPositionY > 0 ? component.getBounds().x : 0;
			}
			if (!useBaseFromSelection) {
				int curBasePosY = 0;
				int curBasePosX = 0;
				for (Link linkExt : externalInputLinks.values()) {
					Component inputComponent = (Component)linkExt.getStartConnector().getOwnerObject();
					// The aligned position is one grid unit below the input component's bottom,
					// description included. For example, with grid 10 and an input bottom of 90
					// that is 100, so a component at y=105 (change -5) counts as aligned and is
					// skipped.
					int prePositionEnd = getYValues(inputComponent).second + _mergedGrid.getGridSize();
					int positionChange = prePositionEnd - component.getBounds().y;
					if (positionChange < _mergedGrid.getGridSize() && positionChange > _mergedGrid.getGridSize() * -1) {
						// links are already aligned, input components not used as base (base is already set with selection paste). 
						continue;
					}
					
					// find the start component with the latest end. 
					// If section in NEW has aligned external input components and there are also shifted input connecting components 
					// the code will take the highest end component as base
					// for the component placement. 
					curBasePosY = Math.max(curBasePosY, prePositionEnd);
					curBasePosX = component.getBounds().x;
				}
				// Across a group the smallest base Y wins. If every external input was already
				// aligned, curBasePosY stays 0 and replaces any larger position, so the group is
				// pasted at (0,0).
				if (newPositionY == -1 || curBasePosY < newPositionY) {
					newPositionY = curBasePosY;
					newPositionX = curBasePosX;
				}
			}
			_selectionTarget.addObject(component);
			positionAndConnection = getIsConnected(component, false, false);
			connected = connected || positionAndConnection.second;
			// Components linked to another added component are collected into one selection and
			// pasted together. A paste happens once an unconnected component is reached or the map
			// is exhausted, so the result depends on the iteration order of
			// _componentMapToBeAdded.
			if (connected && objectIter.hasNext()) {
				continue;
			}
			SelectionTransferable selectionTransferable = _targetContentGrid.getSelectionTransferable();
			if (newPositionY == -1) {
				_mergedGrid.pasteSelection(selectionTransferable, 0, 0, 0);
			} else {
				_mergedGrid.pasteSelection(selectionTransferable, newPositionX, newPositionY, 0);
			}
			_selectionTarget.clear();
			newPositionY = -1;
			newPositionX = -1;
		}
		// set created components in _mergedFlow to selection for further user 
		// updates (for example - move to some other position), 
		for (BaseObject object : _componentMapToBeAdded.values()) {
			Component component = (Component)object;
			_selectionTarget.addObject(component);
			_mergedGrid.getSelection().addObject(_mergedFlow.getObject(component.getName()));;
		}
	}

	/**
	 * Returns the paste Y, or -1 if no base was found, together with whether any link on the given
	 * side reaches another component being added. The Y is the component's Y plus the largest
	 * non-zero offset between a linked component in MERGED and its counterpart here. For example,
	 * with a component at 100 and an input at 40 here but 70 in MERGED, the result is 130. With a
	 * base but no offset it is 0.
	 */
	private Pair<Integer, Boolean> getIsConnected(Component component, boolean input, boolean searchBase) {
		boolean connected = false;
		boolean baseFound = false;
		int newPosition = 0;
		Iterator<Connector> conIter;
		if (input) {
			conIter = component.getInputConnectors();
			if (searchBase && component.isStart()) {
				// Start components have no input connectors, so their position is not important
				// It can be aligned with other components. 
				baseFound = true;
				// Connectivity is still collected in the loop below, only the base search is
				// turned off.
				searchBase = false; // not do anything in the rest of the while loop. 
			}
		} else {
			conIter = component.getOutputConnectors();
		}
		while (conIter.hasNext()) {
			Connector connector = conIter.next();
			for (int i=0; i<connector.getLinkCount(); i++) {
				Link link = connector.getLink(i);
				Component connectorComponent;
				if (input) {
					connectorComponent = (Component)link.getStartConnector().getOwnerObject();
				} else {
					connectorComponent = (Component)link.getEndConnector().getOwnerObject();
				}
				String linkedComponentName = connectorComponent.getName();
				if (_componentMapToBeAdded.containsKey(linkedComponentName)) {
					connected = true;
				} else if (_componentMapMergedFlow.containsKey(linkedComponentName)) {
					Component baseComponent = (Component)_componentMapMergedFlow.get(linkedComponentName);
					if (searchBase) {
						int positionChange = baseComponent.getBounds().y - connectorComponent.getBounds().y;
						if (positionChange != 0) {
							newPosition = Math.max(newPosition, component.getBounds().y + positionChange);
						}
						baseFound = true;
					}
				}
			}
		}
		if (baseFound) {
			return new Pair<Integer, Boolean>(newPosition, connected);
		} 
		return new Pair<Integer, Boolean>(-1, connected);
	}

	private void moveComponents() {
		// create map of existing and added component sorted by the top Y position. 
		Iterator<BaseObject> componentsIter = _mergedFlow.objects();
		TreeMap<Integer, Component> positionMap = new TreeMap<Integer, Component>();
		TreeMap<Integer, List<Component>> overlapMap = new TreeMap<Integer, List<Component>>();
		while (componentsIter.hasNext()) {
			Component comp = (Component)componentsIter.next();
			Integer position = comp.getBounds().y;
			if (positionMap.containsKey(position)) {
				List<Component> overlapComponents;
				if (overlapMap.containsKey(position)) {
					overlapComponents =	overlapMap.get(position);
				} else {
					overlapComponents = new ArrayList<Component>();
					overlapComponents.add(positionMap.get(position));
					overlapMap.put(position, overlapComponents);
				}
				overlapComponents.add(comp);
			} else {
				positionMap.put(position, comp);
			}
		}
		addOverlappingComponents(positionMap, overlapMap);
		if (positionMap.isEmpty()) {
			return;
		}
		// start at the top component and move down through all components
		Iterator<Integer> keyIter = positionMap.navigableKeySet().iterator();
		// The topmost component is never moved. Each later one is compared with the one directly
		// above it in key order.
		Integer prevKey = keyIter.next();
		ShiftDetails shiftDetails = new ShiftDetails();
		shiftDetails._defaultShiftValue = 0;
		while (keyIter.hasNext()) {
			Integer curKey = keyIter.next();
			moveComponent(prevKey, curKey, positionMap, shiftDetails);
			prevKey = curKey;
		}
		
	}

	private void addOverlappingComponents(TreeMap<Integer, Component> positionMap,
			TreeMap<Integer, List<Component>> overlapMap) {
		// If there are overlaps, it either means, that the same selection section
		// has being applied twice (that should be a rare case - so it is currently not handled as
		// valid usecase) or a selection section and another component overlap. 
		// Components on the same position are sorted by x position, added ones first. 
		if (!overlapMap.isEmpty()) {
			Comparator<Component> myComp = new Comparator<Component>(){
				@Override
				public int compare(Component o1, Component o2) {
					// At equal X the added component sorts first.
					if (o1.getBounds().x == o2.getBounds().x) {
						if (_componentMapToBeAdded.keySet().contains(o1.getName())) {
							return -1;
						}
						return 1;
					}
					return Integer.valueOf(o1.getBounds().x).compareTo(Integer.valueOf(o2.getBounds().x));
				}
			};
			for (Integer key : overlapMap.keySet()) {
				List<Component> overlapComponents = overlapMap.get(key);
				overlapComponents.sort(myComp);
				// Colliding components get consecutive keys key, key+1 and so on, in comparator
				// order, so each gets its own entry and keeps its place in the sweep.
				int i = key; // increase position to avoid override the positionMap entry
				for (Component comp : overlapComponents) {
					positionMap.put(i++, comp);
				}
			}
		}
	}

	private void moveComponent(Integer prevKey, Integer curKey,
			TreeMap<Integer, Component> componentsMap, ShiftDetails shiftDetails) {
		Component prevComponent = componentsMap.get(prevKey);
		Component curComponent = componentsMap.get(curKey);
		Set<String> processedNames = _componentMapToBeAdded.keySet();
		boolean curCompIsAdded = processedNames.contains(curComponent.getName());
		boolean prevCompIsAdded = processedNames.contains(prevComponent.getName());
		
		int addShiftValue = checkOverlap(prevKey, curKey, componentsMap, shiftDetails, curCompIsAdded, prevCompIsAdded);
		// if there was no overlap and no component was added, check for gaps between the existing components and remove them
		if (addShiftValue == 0 && !curCompIsAdded && !prevCompIsAdded) {
			addShiftValue -= findGap(prevComponent, curComponent, shiftDetails._defaultShiftValue);
		}
		shiftDetails._defaultShiftValue += addShiftValue;
		
		// find shift value for current component
		int curShiftValue = shiftDetails._defaultShiftValue;
		if (curCompIsAdded) {
			curShiftValue = getAddedCompShiftValue(shiftDetails, curKey);
		}
		
		if (curShiftValue != 0) {
			doMoveComponent(curComponent, curShiftValue, componentsMap);
		}
	}

	private void doMoveComponent(Component toMove, int shiftValue, TreeMap<Integer, Component> componentsMap) {
		Point curPoint = toMove.getIconLocation();
		Point newPoint = _mergedGrid.getAdjustPoint(new Point(curPoint.x, curPoint.y+shiftValue));
		toMove.move(newPoint, new ArrayList<>(componentsMap.values()));
		Description desc = toMove.getDescription();
		if (desc != null) {
			Point curPointDesc = desc.getLocation();
			Point newPointDesc = _mergedGrid.getAdjustPoint(new Point(curPointDesc.x, curPointDesc.y+shiftValue));
			desc.setLocation(newPointDesc);
		}
	}
	
	/**
	 * Running shift state for the top-to-bottom sweep in moveComponents.
	 */
	private static class ShiftDetails {
		// Value by which all components have been shifted by now 
		// (unless they are overlapping with an added component)
		int _defaultShiftValue;
		// For added components store the highest component position/key of the overlapping range
		// and the shift value used for this range. 
		// Once a later key is beyond the stored key, the map entry is removed and _defaultShiftValue is used again. 
		TreeMap<Integer, Integer> _addedComponentsShiftMap = new TreeMap<Integer, Integer>();
	}

	private int checkOverlap(Integer prevKey, Integer curKey,
			TreeMap<Integer, Component> componentsMap, ShiftDetails shiftDetails, boolean curCompIsAdded, boolean prevCompIsAdded) {
		Component prevComponent = componentsMap.get(prevKey);
		Component curComponent = componentsMap.get(curKey);
		Component compAdded = null;
		Component compNotAdded = null;
		Set<String> processedNames = _componentMapToBeAdded.keySet();
		if (prevCompIsAdded) {
			if (!curCompIsAdded) {
				compAdded = prevComponent;
				compNotAdded = curComponent;
			}
		} else if (curCompIsAdded) {
			compAdded = curComponent;
			compNotAdded = prevComponent;
		}
		
		int addShiftValue = 0;
		// now check for overlap between a new component and a none new one. 
		if (compAdded != null && compNotAdded != null) {
			int shiftUnmodComp;
			int shiftAddedComp;
			// Only one of the two is moved. The unmodified one carries the running shift, and the
			// added one uses the shift stored for its range, which is never positive.
			if (!curCompIsAdded) { 
				shiftUnmodComp = shiftDetails._defaultShiftValue;
				shiftAddedComp = 0;
			} else {
				shiftUnmodComp = 0;
				shiftAddedComp = getAddedCompShiftValue(shiftDetails, curKey);
			}
			if (doesOverlap(compAdded, compNotAdded, shiftAddedComp, shiftUnmodComp)) {
				// Both shifts are negative and equal, so the relative offset is zero and the added
				// component is measured from its unshifted position.
				if (shiftAddedComp < 0 && shiftAddedComp == shiftUnmodComp) {
					shiftAddedComp = 0;
				}
				addShiftValue = shiftUnmodComp;
				addShiftValue += findShiftValue(compAdded, compNotAdded, shiftAddedComp, addShiftValue);
				
				// If the current component overlaps with the added on, the next components might need to be moved by the same amount.
				// So check the following added components within the range of the moved component as well.
				int endKeyOverlapComp = prevCompIsAdded?prevKey:curKey; 
				int yMoveBottom = getYValues(compNotAdded).second;
				Integer nextValue = componentsMap.ceilingKey(curKey + 1);
				// Walks on through later components whose top, with the added shift, still falls
				// inside the moved component's new span. Added ones that would then overlap it
				// push it further down, and the last key reached becomes the end of the range that
				// keeps the old shift.
				while (nextValue != null && nextValue + shiftAddedComp <= yMoveBottom + addShiftValue) {
					Component nextComponent = componentsMap.get(nextValue);
					if (processedNames.contains(nextComponent.getName())
							&& doesOverlap(nextComponent, compNotAdded, shiftAddedComp, addShiftValue)) {
						addShiftValue += findShiftValue(nextComponent, compNotAdded, shiftAddedComp, addShiftValue);
					}
					endKeyOverlapComp = nextValue;
					nextValue = componentsMap.ceilingKey(nextValue + 1);
				}
				
				// Records the default shift from before this overlap, so added components up to
				// endKeyOverlapComp keep it while the rest move with the new one.
				shiftDetails._addedComponentsShiftMap.put(endKeyOverlapComp, shiftDetails._defaultShiftValue);
				
				// Here the previous component is the unmodified one and has already been placed,
				// so it is moved again now. When the current one is unmodified, moveComponent
				// moves it afterwards by the returned delta plus the default shift.
				if (!prevCompIsAdded) {
					doMoveComponent(compNotAdded, addShiftValue, componentsMap);
				}
				
				// Returns only the change to _defaultShiftValue, not the full shift of the
				// unmodified component.
				addShiftValue -= shiftUnmodComp;
			} 
		}
		return addShiftValue;
	}

	/**
	 * Y positions are compared relative to each other, so only the difference between the two
	 * shifts matters. Description points are moved one pixel up and left before the containment
	 * check.
	 */
	private boolean doesOverlap(Component comp1, Component comp2, int comp1YShift, int comp2YShift) {
		// The icon locations are shifted relative to each other and moved 5 points to the right
		// before checking whether one component contains the other. 
		Point comp1ShiftedPoint = new Point(comp1.getIconLocation().x + 5, comp1.getIconLocation().y + comp1YShift - comp2YShift);
		Point comp2ShiftedPoint = new Point(comp2.getIconLocation().x + 5, comp2.getIconLocation().y + comp2YShift - comp1YShift);
		if (comp1.contains(comp2ShiftedPoint, true) || comp2.contains(comp1ShiftedPoint, true)) {
			return true;
		}
		// The component was not overlapping. Check if the description was overlapping. 
		Description desc1 = comp1.getDescription();
		Description desc2 = comp2.getDescription();
		Point comp1DescPoint = null;
		Point comp2DescPoint = null;
		if (desc1 != null) {
			comp1DescPoint = new Point(desc1.getLocation().x - 1, desc1.getLocation().y + comp1YShift - comp2YShift - 1);
		}
		if (desc2 != null) {
			comp2DescPoint = new Point(desc2.getLocation().x - 1, desc2.getLocation().y + comp2YShift - comp1YShift - 1);
		}
		if (desc1 != null && (desc1.contains(comp2ShiftedPoint) || desc2 != null && desc1.contains(comp2DescPoint))) {
			return true;
		}
		if (desc2 != null && (desc2.contains(comp1ShiftedPoint) || desc1 != null && desc2.contains(comp1DescPoint))) {
			return true;
		}
		
		return false;
	}

	/**
	 * Drops stored ranges whose end key lies above curKey, so the map is consumed in key order and
	 * curKey must not decrease between calls.
	 */
	private int getAddedCompShiftValue(ShiftDetails shiftDetails, Integer curKey) {
		int shiftValueAddedComp = shiftDetails._defaultShiftValue;
		while (!shiftDetails._addedComponentsShiftMap.isEmpty()) {
			Integer addCompEndKey = shiftDetails._addedComponentsShiftMap.firstKey();
			if (curKey <= addCompEndKey) {
				shiftValueAddedComp = shiftDetails._addedComponentsShiftMap.get(addCompEndKey);
				break;
			} 
			shiftDetails._addedComponentsShiftMap.remove(addCompEndKey);
		}
		// Added components are never shifted down, so positive shift values are not returned for
		// the added component.
		if (shiftValueAddedComp > 0) {
			// Added components are never shifted down, 
			// so positive shift values are not returned for the added component. 
			shiftValueAddedComp = 0;
		}
		return shiftValueAddedComp;
	}

	/**
	 * Returns the extra Y shift that puts compToMove one grid unit below comp1. For example, with
	 * grid 10, comp1 spanning 100 to 150 and compToMove's top at 120, it returns 40. If comp1
	 * starts lower, only its component height is added, not its description.
	 */
	private int findShiftValue(Component comp1, Component compToMove, int comp1Shift, int compToMoveShift) {
		Pair<Integer, Integer> y1Values = getYValues(comp1);
		int y1Top = y1Values.first + comp1Shift;
		int y1Bottom = y1Values.second + comp1Shift;
		Pair<Integer, Integer> yMoveValues = getYValues(compToMove);
		int yMoveTop = yMoveValues.first + compToMoveShift;
		// Shift needed to place compToMove below comp1 (with description), 
		// keeping a gap of one grid size unit. 
		if (y1Top <= yMoveTop) {
			return y1Bottom - yMoveTop + _mergedGrid.getGridSize();
		} 
		return y1Top - yMoveTop + comp1.getBounds().height + _mergedGrid.getGridSize();
	}

	/**
	 * Returns how much of the space above comp2, beyond one grid unit, can be removed. comp1 has
	 * already been moved, and comp2 is measured with its pending shift. For example, with grid 10,
	 * comp1 bottom 100 and comp2 top 150 with shift -20, the top is 130, the gap 30, and 20 is
	 * returned.
	 */
	private int findGap(Component comp1, Component comp2, int comp2ShiftValue) {
		Pair<Integer, Integer> y1Values = getYValues(comp1);
		int y1Bottom = y1Values.second;
		Pair<Integer, Integer> y2Values = getYValues(comp2);
		int y2Top = y2Values.first + comp2ShiftValue;
		if (y1Bottom < y2Top && y2Top - y1Bottom > _mergedGrid.getGridSize()) {
			return y2Top - y1Bottom - _mergedGrid.getGridSize();
		}
		return 0;
	}

	private Pair<Integer, Integer> getYValues(Component comp) {
		Rectangle comp1Bounds = comp.getBounds();
		int y1Top = comp1Bounds.y;
		int y1Bottom = comp1Bounds.y + comp1Bounds.height;
		if (comp.getDescription() != null) {
			Rectangle comp1DescrBounds = comp.getDescription().getBounds();
			y1Top = Math.min(y1Top, comp1DescrBounds.y);
			y1Bottom = Math.max(y1Bottom, comp1DescrBounds.y + comp1DescrBounds.height);
		}
		return new Pair<Integer, Integer>(y1Top, y1Bottom);
	}

	private void addLinksForNewSections(Map<String, Link> linksNew, LinksConnectingTargetSelection linksToKeep) {
		for (BaseObject object : _componentMapToBeAdded.values()) {
			Component component = (Component)object;
			addLinksForComponent(linksNew, linksToKeep, component, true);
			addLinksForComponent(linksNew, linksToKeep, component, false);
		}
	}

	private void addLinksForComponent(Map<String, Link> linksMap, LinksConnectingTargetSelection linksToKeep,
			Component component, boolean input) {
		Map<String, Link> links = getLinks(component, input);
		boolean checkCurrentLinks = false;
		Map<String, Link> linksCurrent = new HashMap<String, Link>(); 
		if (_componentMapMergedFlow.containsKey(component.getName())) {
			linksCurrent = getLinks((Component)_componentMapMergedFlow.get(component.getName()), input);
			linksCurrent.keySet().removeAll(_componentMapToBeDeleted.keySet());
		}
		// Entries are keyed by the connected component's name, so of several links to the same
		// neighbour only one is seen.
		for (String connectedComponentName : links.keySet()) {
			Link link = links.get(connectedComponentName);
			// linksMap is keyed by link name, so a link already taken from its other end is not
			// added twice.
			if (linksMap.containsKey(link.getName())) {
				// Already added through the corresponding components. 
				continue;
			}
			// Links between components of the selection are always used.
			// For links to external components the existing connections in MERGED are kept,
			// unless there are none or the section has been moved in ORI,
			// in which case the links from the selection are used. 
			if (!_componentMapToBeAdded.containsKey(connectedComponentName) && !linksCurrent.isEmpty()
					&& !_sectionList.isSectionMoved(component)) {
				checkCurrentLinks = true;
			} else {
				linksMap.put(link.getName(), link);
			}
		}
		// The existing MERGED links are kept as one map per component and direction, and a later
		// call for the same component replaces it.
		if (checkCurrentLinks) {
			linksToKeep.addLinks(component.getName(), linksCurrent, input);
		}
	}

	private void addLinksToFlow(Collection<Link> links) {
		for (Link link : links) {
			String startComponentName = link.getStartConnector().getOwnerObject().getName();
			String endComponentName = link.getEndConnector().getOwnerObject().getName();
			Link linkCloned = cloneLinkObject(link, _mergedFlow.getObject(startComponentName), _mergedFlow.getObject(endComponentName));
			if (linkCloned != null) {
				// A name collision in the merged flow gets a default link name instead of
				// overwriting.
				if (_mergedFlow.existsLink(linkCloned.getName())) {
					linkCloned.setName(_mergedFlow.getLinkNameDefault());
				}
				_mergedFlow.addLink(linkCloned);
			}
		}
	}

	/**
	 * Returns null if either end is missing or has no connector with the same direction and
	 * presentation name. The line is cloned with its stroke cleared, handles off and colour
	 * copied.
	 */
	private Link cloneLinkObject(Link link, BaseObject objIn, BaseObject objOut) {
		BaseObject obj1 = link.getInputObject();
		BaseObject obj2 = link.getOutputObject();
		if (obj1 != null && obj2 != null && objIn != null && objOut != null) {
			Connector con1 = getTargetConnector(objIn, link.getStartConnector());
			Connector con2 = getTargetConnector(objOut, link.getEndConnector());
			if(con1 != null && con2 != null) {
				LinkLine line = (LinkLine)link.getLinkLine().clone();
				line.setStroke(null);
				line.setDrawHandles(false);
				line.setColor(link.getColor());
				return new Link(link.getName(), con1, con2, line);
			}
		}
		return null;
	}

	/**
	 * Collects links from TARGET that join the outside inputs of the deleted components directly
	 * to their outside outputs, when MERGED does not already have them. This bridges the gap left
	 * by the deletion.
	 */
	private Map<String, Link> getFillingLinksForDeletion() {
		Map<String, Link> linksNew = new HashMap<String, Link>();
		List<String> inputComponentNames = new ArrayList<String>();	
		for (BaseObject object : _componentMapToBeDeleted.values()) {
			Component component = (Component)object;
			Set<String> linkedNames = getLinks(component, true).keySet();
			linkedNames.removeAll(_componentMapToBeDeleted.keySet());
			inputComponentNames.addAll(linkedNames);
		}
		for (BaseObject object : _componentMapToBeDeleted.values()) {
			Component component = (Component)object;
			Iterator<Connector> conIter = component.getOutputConnectors();
			while (conIter.hasNext()) {
				Connector connector = conIter.next();
				for (int i=0; i<connector.getLinkCount(); i++) {
					Link link = connector.getLink(i);
					Component outputComponent = (Component)link.getEndConnector().getOwnerObject();
					String outputComponentName = outputComponent.getName();
					if (!_componentMapToBeDeleted.containsKey(outputComponentName) && _componentMapTargetFlow.containsKey(outputComponentName)) {    
						// check if output component is connected in TARGET to the input components of the deleted selection. 
						BaseObject baseComponent = _componentMapTargetFlow.get(outputComponentName);
						addConnectingLinks(linksNew, outputComponent, (Component)baseComponent, inputComponentNames);
					}
				}
			}
		}
		return linksNew;
	}

	/**
	 * For outside components fed by the added section, removes MERGED input links that TARGET
	 * lacks, but only those coming from the section's own outside inputs.
	 */
	private void deleteLinksForAddition() {
		List<String> inputComponentNames = new ArrayList<String>();	
		for (BaseObject object : _componentMapToBeAdded.values()) {
			Component component = (Component)object;
			Set<String> linkedNames = getLinks(component, true).keySet();
			linkedNames.removeAll(_componentMapToBeAdded.keySet());
			inputComponentNames.addAll(linkedNames);
		}
		for (BaseObject object : _componentMapToBeAdded.values()) {
			Component component = (Component)object;
			Iterator<Connector> conIter = component.getOutputConnectors();
			while (conIter.hasNext()) {
				Connector connector = conIter.next();
				for (int i=0; i<connector.getLinkCount(); i++) {
					Link link = connector.getLink(i);
					Component outputComponent = (Component)link.getEndConnector().getOwnerObject();
					String outputComponentName = outputComponent.getName();
					if (!_componentMapToBeAdded.containsKey(outputComponentName) && _componentMapMergedFlow.containsKey(outputComponentName)) {    
						// check if output component is already connected to an added component or updated in TARGET. 
						BaseObject baseComponent = _componentMapMergedFlow.get(outputComponentName);
						Map<String, Link> linksMergedFlow = getLinks((Component)baseComponent, true);
						if (_componentMapTargetFlow.containsKey(outputComponentName)) {
							Map<String, Link> linksTargetFlow = getLinks((Component)_componentMapTargetFlow.get(outputComponentName), true);
							linksMergedFlow.keySet().removeAll(linksTargetFlow.keySet());
						}
						for (String linkedComponent : linksMergedFlow.keySet()) {
							// If the links for the component in MERGED aren't used anymore -  remove them. 
							if (inputComponentNames.contains(linkedComponent)) {
								_mergedFlow.removeLink(linksMergedFlow.get(linkedComponent));
							}
						}
					}
				}
			}
		}
	}

	private void addConnectingLinks(Map<String, Link> linksNew, Component componentFlowMerged, Component componentFlowTarget, List<String> inputComponents) {
		// Check if a component connected to the deleted selection in MERGED 
		// has other input connections in TARGET that are missing in MERGED. 
		Map<String, Link> linksTarget = getLinks(componentFlowTarget, true);
		Map<String, Link> linksMergedFlow = getLinks(componentFlowMerged, true);
		linksTarget.keySet().removeAll(linksMergedFlow.keySet());
		for (String key : linksTarget.keySet()) {
			// only use links from the input components of the deleted selection. 
			if (inputComponents.contains(key)) {
				Link link = linksTarget.get(key);
				linksNew.put(link.getName(), link);
			}
		}
	}

	private HashMap<String, BaseObject> getComponentMap(Iterator<BaseObject> compIter) {
		// Keeps the source iteration order, which addSelection's grouping depends on. If a name
		// repeats, the later object replaces the earlier one and keeps the first position.
		HashMap<String, BaseObject> ret = new LinkedHashMap<String, BaseObject>();
		while (compIter.hasNext()) {
			BaseObject component = compIter.next();
			ret.put(component.getName(), component);
		}
		return ret;
	}
	
	/**
	 * Matches connectors by direction and presentation name only. The first match wins.
	 */
	protected Connector getTargetConnector(BaseObject obj, Connector con) {
		Connector con2;
        for(Iterator it = obj.getConnectors(); it.hasNext();) {
            con2 = (Connector)it.next();
            if(con.isInputConnector() == con2.isInputConnector() && con.getPresentationName().equals(con2.getPresentationName()))
            	return con2;
        }
       return null;
	}
	
	/**
	 * Returns a new map keyed by the name of the component at the other end. If there are several
	 * links to the same component, only the last one is kept.
	 */
	private Map<String, Link> getLinks(Component component, boolean in) {
		Map<String, Link> ret = new HashMap<String, Link>();
		Iterator<Connector> conIter;
		if (in) {
			conIter = component.getInputConnectors();
		} else {
			conIter = component.getOutputConnectors();
		}
		while (conIter.hasNext()) {
			Connector connector = conIter.next();
			for (int i=0; i<connector.getLinkCount(); i++) {
				Link link = connector.getLink(i);
				String connectedCompName;
				if (in) {
					connectedCompName = link.getStartConnector().getOwnerObject().getName(); 
				} else {
					connectedCompName = link.getEndConnector().getOwnerObject().getName();
				}
				ret.put(connectedCompName, link);
			}
		}
		return ret;
	}
	
	private static class LinksConnectingTargetSelection { 
		Map<String, Map<String, Link>> componentsInputLinks = new HashMap<String, Map<String, Link>>();
		Map<String, Map<String, Link>> componentsOutputLinks = new HashMap<String, Map<String, Link>>();
		private void addLinks(String componentName, Map<String, Link> linkMap, boolean input) {
			if (input) {
				componentsInputLinks.put(componentName, linkMap);
			} else {
				componentsOutputLinks.put(componentName, linkMap);
			}
		}
		/**
		 * An absent component yields a new empty map rather than null.
		 */
		private Map<String, Link> getLinkMap(String componentName, boolean input) {
			if (input) {
				if (componentsInputLinks.containsKey(componentName))  {
					return componentsInputLinks.get(componentName);
				}
			} else {
				if (componentsOutputLinks.containsKey(componentName))  {
					return componentsOutputLinks.get(componentName);
				}
			}
			return new HashMap<String, Link>();
		}
		private List<Link> getAllLinks() {
			List<Link> ret = new ArrayList<Link>();
			for (String key : componentsInputLinks.keySet()) {
				ret.addAll(componentsInputLinks.get(key).values());
			}
			for (String key : componentsOutputLinks.keySet()) {
				ret.addAll(componentsOutputLinks.get(key).values());
			}
			return ret;
		}
	}

}
