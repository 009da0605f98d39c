/*
 * Groups the component diffs of a flow merge into DiffSection objects, so that linked changes,
 * such as a deleted component and the added one replacing it, are handled as one unit. The
 * constructor does all the work at once. First it marks shared components whose order differs
 * between the left and right flow. Then it walks both flows from their start components, placing
 * each component into a new or an existing section and merging sections whose changes are linked.
 * The resulting _sectionList and the section reference stored in each ComponentMergeDiffInfo of
 * _diffTree form the shared state that the public methods read by component name.
 */
package com.pelvonia.asteria.flowdiff.merge;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowdiff.diff.BaseObjectDiff;
import com.pelvonia.asteria.flowdiff.diff.ComponentMergeDiff;
import com.pelvonia.asteria.flowdiff.diff.FlowMergeDiff;
import com.pelvonia.asteria.flowdiff.merge.ComponentMergeDiffInfo.DiffSection;
import com.pelvonia.gui.diff.Difference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class builds a list of sections which contains the diffs.
 */
public class SectionList
{
   /**
    * Supplies the component diffs for the tree and the merged flow that updateSectionDiffs reads
    * components from.
    */
   private FlowMergeDiff _flowDiff;
   /**
    * Holds sections in creation order; mergeSections removes a section here once its elements have
    * been moved into another one.
    */
   private List<ComponentMergeDiffInfo.DiffSection> _sectionList = new ArrayList<ComponentMergeDiffInfo.DiffSection>();
   /**
    * Built during construction by buildDiffList, so the public methods can rely on it being set;
    * they use it to map a component name to its ComponentMergeDiffInfo.
    */
   private ComponentDiffTree _diffTree = null;

   public SectionList(FlowMergeDiff flowDiff)
   {
      // Sections are computed once here; nothing in this class rebuilds them afterwards.
      _flowDiff = flowDiff;
      buildDiffList();
   }
   
   /**
    * @return A list which contain a merge diff for each component of this flow
    * merge diff in the correct order.
    */
   public List<BaseObjectDiff> getComponentList()
   {
      // Flattens sections in list order and each section's elements in insertion order, so
      // components of one section stay next to each other.
      List<BaseObjectDiff> diffList = new ArrayList<BaseObjectDiff>();

      for (ComponentMergeDiffInfo.DiffSection section : _sectionList)
         for (ComponentMergeDiffInfo elemInfo : section.getElements())
            diffList.add(elemInfo.getMergeDiff());
      
      return diffList;
   }
   
   /**
    * @return A list which contain a merge diff for each components of the selected section
    * merge diff in the correct order.
    */
   public List<BaseObjectDiff> getSectionComponents(BaseObjectDiff selectedDiff)
   {
      List<BaseObjectDiff> ret = new ArrayList<BaseObjectDiff>();

      // selectedDiff must be a ComponentMergeDiff, or the cast throws ClassCastException; a null
      // argument, an unknown name or a component without a section all yield an empty list.
      if (selectedDiff != null)
      {
         ComponentMergeDiff diff = (ComponentMergeDiff) selectedDiff;
         ComponentMergeDiffInfo diffInfo = _diffTree.getComponentDiff(diff.getName());
         
         if (diffInfo != null)
         {
            if (diffInfo.getDiffSection() != null)
               for (ComponentMergeDiffInfo elemInfo : diffInfo.getDiffSection().getElements())
                  ret.add(elemInfo.getMergeDiff());
         }
      }
      
      return ret;
   }
   
   /**
    * Sets the merge components of the section's diffs from the merged flow and records which version is used.
    */
   public void updateSectionDiffs(BaseObjectDiff selectedDiff, boolean left)
   {
      // Every element of the selected component's section gets the component of the same name from
      // the merged flow, not only the selected one, so the whole section follows one choice; the
      // flag is then stored on the section. A null argument, an unknown name or a missing section
      // leaves everything unchanged.
      if (selectedDiff != null)
      {
         ComponentMergeDiff diff = (ComponentMergeDiff) selectedDiff;
         ComponentMergeDiffInfo diffInfo = _diffTree.getComponentDiff(diff.getName());
         
         if (diffInfo != null)
         {
            if (diffInfo.getDiffSection() != null)
            {
               Flow mergedFlow = _flowDiff.getMergeFlow();
               for (ComponentMergeDiffInfo elemInfo : diffInfo.getDiffSection().getElements())
               {
                  ComponentMergeDiff compDiff = elemInfo.getMergeDiff();
                  // The object found by name is cast to Component, which throws if the merged flow
                  // holds another type under that name.
                  Component mergedComponent = (Component)mergedFlow.getObject(compDiff.getName());
                  compDiff.setMergeComponent(mergedComponent);
               }
               diffInfo.getDiffSection().setLeftVersionUsed(left);
            }
         }
      }
   }
   
   /**
   * @return true if the given component has been added or deleted.
   */
   public boolean isAddedOrDeleted(Component component)
   {
      // Components unknown to the diff tree count as neither added nor deleted.
      ComponentMergeDiffInfo diffInfo = _diffTree.getComponentDiff(component.getName());
      
      if (diffInfo != null)
         return (diffInfo.getMergeDiff().isAdded() || diffInfo.getMergeDiff().isDeleted());
      else
         return false;
   }
   
   /**
    * Reads back the flag stored by updateSectionDiffs for the selected component's section; with
    * no selection, no matching diff or no section it returns true, making the left version the
    * default.
    */
   public boolean leftVersionUsed(BaseObjectDiff selectedDiff)
   {
      if (selectedDiff != null)
      {
         ComponentMergeDiff diff = (ComponentMergeDiff) selectedDiff;
         ComponentMergeDiffInfo diffInfo = _diffTree.getComponentDiff(diff.getName());
         
         if (diffInfo != null)
            if (diffInfo.getDiffSection() != null)
               return diffInfo.getDiffSection().isLeftVersionUsed();
      }
      
      return true;
   }

   /**
    * Returns the status of the section that holds the selected component, or null when there is no
    * selection, no matching diff or no section, so callers must handle null.
    */
   public ComponentMergeDiffInfo.DiffSection.Status getSectionStatus(BaseObjectDiff selectedDiff)
   {
      if (selectedDiff != null)
      {
         ComponentMergeDiff diff = (ComponentMergeDiff) selectedDiff;
         ComponentMergeDiffInfo diffInfo = _diffTree.getComponentDiff(diff.getName());
         
         if (diffInfo != null)
            if (diffInfo.getDiffSection() != null)
               return diffInfo.getDiffSection().getStatus();
      }
      
      return null;
   }
   
   /**
    * Looks the component up by name and delegates to the diff-based overload, so both overloads
    * answer alike for the same component; unknown components give false.
    */
   public boolean isSectionMoved(Component component)
   {
      ComponentMergeDiffInfo diffInfo = _diffTree.getComponentDiff(component.getName());
      
      if (diffInfo != null)
         return isSectionMoved(diffInfo.getMergeDiff());
      
      return false;
   }
   
	/**
	 * Any element that is moved or has a changed connector marks its whole section as moved.
	 */
	public boolean isSectionMoved(BaseObjectDiff selectedDiff)
	{	
		if (selectedDiff != null)
		{
			ComponentMergeDiff diff = (ComponentMergeDiff) selectedDiff;
			ComponentMergeDiffInfo diffInfo = _diffTree.getComponentDiff(diff.getName());
	      
			if (diffInfo != null)
				if (diffInfo.getDiffSection() != null)
					return isSectionMoved(diffInfo.getDiffSection());
		}
		
		return false;
	}
   
   /**
    * Builds the section list by following the flow hierarchy from the start components.
    */
   private void buildDiffList()
   {
      _diffTree = new ComponentDiffTree(_flowDiff);
      
      // With no component diffs no section is built and the list stays empty.
      if (!_diffTree.isEmpty())
      {
	      // process flow hierarchy, beginning from the start component
	      String startName = _diffTree.getStartComponentName();
	      // mark components whose order changed before building the sections
	      setMovedComponents(startName);

	      // One visited list is shared by all traversals below, so a component already placed from
	      // the main start is not placed again from an additional start. setMovedComponents had to
	      // run first, because processComponents reads isMoved.
	      List<String> notYetVisited = new ArrayList<String>(_diffTree.getComponentNames());
	      
	      // The main start is walked as left flow, but processComponents follows both left and
	      // right successors of components that are not moved, so the right flow is covered from
	      // here too.
	      processComponents(startName, null, false, notYetVisited, null);
	      
	      // Additional starts of each flow are walked afterwards; the right ones pass true, so
	      // moved components met there count as reached through the right flow.
	      for (String nextStart : _diffTree.getLeftAdditionalStartNames())
	         processComponents(nextStart, null, false, notYetVisited, null);

	      for (String nextStart : _diffTree.getRightAdditionalStartNames())
	         processComponents(nextStart, null, true, notYetVisited, null);

	      // Runs last because it needs the sections of all end components to exist.
	      checkEndComponents();
      }
   }
   
   /**
    * @return List which contains the components shared by both flows, in the order of the left or right flow.
    */
   private List<String> getSharedComponentsOrdered(String startName, List<String> notYetVisited, boolean leftFlow)
   {
      // Depth-first preorder over one flow's successors. Added and deleted components are passed
      // through but not listed, so both flows yield lists over shared names only. Successors are
      // removed from notYetVisited before recursing, which stops repeats and cycles; the start
      // itself is not checked against that list.
      List<String> commonComponents = new ArrayList<String>();
      ComponentMergeDiffInfo curInfo = _diffTree.getComponentDiff(startName);
      ComponentMergeDiff curDiff = curInfo.getMergeDiff();

      if (!curDiff.isDeleted() && !curDiff.isAdded())
         commonComponents.add(startName);

      List<String> successors = leftFlow ? curInfo.getLeftSuccessors() : curInfo.getRightSuccessors();

      if (successors != null)
      {
	      for (String sucName : successors)
	         if (notYetVisited.contains(sucName))
	         {
	            notYetVisited.remove(sucName);
	            commonComponents.addAll(getSharedComponentsOrdered(sucName, notYetVisited, leftFlow));
	         }
      }
      
      return commonComponents;
   }
   
   /**
    * Compares the order of the shared components in both flows and marks the components whose order changed as moved.
    */
   private void setMovedComponents(String startComponentName)
   {
      // Collects, per start component, the shared components in left-flow order and in right-flow
      // order, then compares the two orders. Only keys in both maps are compared: the main start
      // always, an additional start only if it is a start in both flows.
      Map<String, List<String>> sharedComponentsLeft = new HashMap<String, List<String>>();
      List<String> notYetVisitedNodes = new ArrayList<String>(_diffTree.getComponentNames());
      
      sharedComponentsLeft.put(startComponentName, getSharedComponentsOrdered(startComponentName, notYetVisitedNodes, true));

      for (String nextStart : _diffTree.getLeftAdditionalStartNames())
         sharedComponentsLeft.put(nextStart, getSharedComponentsOrdered(nextStart, notYetVisitedNodes, true));

      // A fresh visited list is needed because the left pass removed names the right pass must
      // still reach.
      notYetVisitedNodes = new ArrayList<String>(_diffTree.getComponentNames());
      
      Map<String, List<String>> sharedComponentsRight = new HashMap<String, List<String>>();
      sharedComponentsRight.put(startComponentName, getSharedComponentsOrdered(startComponentName, notYetVisitedNodes, false));

      for (String nextStart : _diffTree.getRightAdditionalStartNames())
         sharedComponentsRight.put(nextStart, getSharedComponentsOrdered(nextStart, notYetVisitedNodes, false));
      
      for (String key : sharedComponentsLeft.keySet())
      {
         if (sharedComponentsRight.containsKey(key))
         {
            // Each name that findChangedOrder reports as breaking the common order is flagged as
            // moved, which later decides how processComponents places it.
            Set<String> moved = findChangedOrder(sharedComponentsLeft.get(key), sharedComponentsRight.get(key));
            for (String movedNode : moved)
               _diffTree.getComponentDiff(movedNode).setIsMoved(true);
         }
      }
   }
   
   /**
    * Recursively processes the flow hierarchy and adds the changes in the correct order.
    */
   private void processComponents(String currentComponentName, String prevCompName, boolean isRightFlow,
                                  List<String> notYetVisited, String streamChangedSourceComponent)
   {
      // prevSection is null for start components. streamChangedSourceComponent names the upstream
      // component whose changed output stream reaches this one; sections linked this way are
      // merged.
      DiffSection prevSection = (prevCompName == null) ? null : _diffTree.getComponentDiff(prevCompName).getDiffSection();
      ComponentMergeDiffInfo curInfo = _diffTree.getComponentDiff(currentComponentName);
      ComponentMergeDiff curDiff = curInfo.getMergeDiff();
      boolean currentStreamChanged = false;
      boolean processSuccessors = true;
      
      // Added and deleted components exist in one flow only, so they are placed on their first
      // visit.
      if (curDiff.isDeleted() || curDiff.isAdded())
      {
         if (notYetVisited.contains(currentComponentName))
         {
            addDeletedOrAddedComponent(curInfo, prevCompName);
            notYetVisited.remove(currentComponentName);
         }
         else // component visited through another flow
         {
            // A repeat visit arrives through another predecessor whose successors were already
            // walked, so only the section link is decided. The previous section is folded into
            // this component's section when it is added or deleted, or when the tree reports a
            // changed link between them.
            processSuccessors = false;
            
            ComponentMergeDiff preDiff = prevSection.getLastElement().getMergeDiff();
            if (prevSection.getStatus() == DiffSection.Status.deleted || prevSection.getStatus() == DiffSection.Status.added)
               mergeSections(currentComponentName, preDiff.getName(), true);
            else if (_diffTree.hasLinkChangedNewComponent(preDiff.getName(), currentComponentName, curDiff.isAdded(), false))
               mergeSections(currentComponentName, preDiff.getName(), true);
         }
      }
      else
      {
         // Counts this visit per flow side; the counts drive both the moved branch and the check
         // below that waits for all predecessors.
         curInfo.addVisit(isRightFlow);
         
         // A moved component may be reached several times; its successors are walked only on the
         // first visit from each side.
         if (curInfo.isMoved())
         {
            // condition for processing moved components.
            if ((isRightFlow && curInfo.hasMultipleRightVisits()) ||
                (!isRightFlow && curInfo.hasMultipleLeftVisits()))
            {
               processSuccessors = false;
            }
            
            DiffSection curSection = curInfo.getDiffSection();
            // With no section yet, the component was not already placed as modified or unmodified,
            // so addMovedComponent gives it its own section or its predecessor's.
            if (curSection == null) // section moved on its own
            {
               addMovedComponent(curInfo, prevCompName);
            }
            else // section belongs to modified/unmodified
            {
               // When the predecessor's section is added, deleted or moved, this component's
               // section absorbs it, carrying output streams over for an added and deleted pair.
               if (prevSection != null)
                  if (prevSection.getStatus() == DiffSection.Status.deleted || prevSection.getStatus() == DiffSection.Status.added || isSectionMoved(prevSection))
                  {
                     ComponentMergeDiff preDiff = prevSection.getLastElement().getMergeDiff();
                     mergeSections(currentComponentName, preDiff.getName(), true);
                  }
               
               if (isRightFlow)
               {
                  // On the first right visit the section takes the right output stream of the
                  // predecessor's section before this component updates it.
                  if (!curInfo.hasMultipleRightVisits())
                  {
                     if (prevSection != null)
                        curSection.setOutputStreamRight(prevSection.getOutputStreamRight());
                     curInfo.updateOutputStream(true);
                  }
               }
            }
            
            // The name stays in notYetVisited until both hasMultipleLeftVisits and
            // hasMultipleRightVisits hold.
            if (curInfo.hasMultipleLeftVisits() && curInfo.hasMultipleRightVisits())
               notYetVisited.remove(currentComponentName);
         }
         else if (curInfo.allLeftVisited() && curInfo.allRightVisited())
         {
            // A shared component is placed only once all left and all right predecessors have been
            // visited, so every predecessor's section exists. mergePredecessors first joins
            // replacing added and deleted branches.
            mergePredecessors(curInfo);

            if (!curInfo.getLeftPredecessors().isEmpty() && !curInfo.getRightPredecessors().isEmpty())
            {
               // Only the first predecessor of each side is compared. If their field definitions
               // differ, the stream change is attributed to the left one when it is deleted or
               // moved, else to the right one when it is added or moved, else the parameter stays.
               // Without a field change, the first source recorded during earlier partial visits
               // replaces the parameter.
               String prevLeftComponent = curInfo.getLeftPredecessors().get(0);
               String prevRightComponent = curInfo.getRightPredecessors().get(0);

               // check if stream input has changed or if there was an attribute changed
               boolean fieldDefinitionChanged = _diffTree.hasFieldDefinitionChanged(prevLeftComponent, prevRightComponent);
               if (fieldDefinitionChanged)
               {
                  // determine which stream input has changed
                  if (_diffTree.getComponentDiff(prevLeftComponent).getMergeDiff().isDeleted() || _diffTree.getComponentDiff(prevLeftComponent).isMoved())
                     streamChangedSourceComponent = prevLeftComponent;
                  else if (_diffTree.getComponentDiff(prevRightComponent).getMergeDiff().isAdded() || _diffTree.getComponentDiff(prevRightComponent).isMoved())
                     streamChangedSourceComponent = prevRightComponent;
               }
               else if (!curInfo.getStreamChangedSourceComponents().isEmpty())
                  streamChangedSourceComponent = curInfo.getStreamChangedSourceComponents().get(0);
            }

            if (curDiff.isModified())
            {
               // A change among the diff's output stream entries makes this component the new
               // stream source for its successors.
               if (outputStreamDefinitionChanged(curDiff))
                  currentStreamChanged = true;

               // Placed before the merge below, so mergeSections finds a section for both names.
               addModifiedComponent(curInfo);

               // set a link between the stream changed component and its successor and combine their components in a section
               if (streamChangedSourceComponent != null)
                  mergeSections(streamChangedSourceComponent, currentComponentName, false);
            }
            else // unmodified component
               addUnmodifiedComponent(curInfo);

            // Removed only after placement, so components still waiting keep their name for the
            // visit that completes them.
            notYetVisited.remove(currentComponentName);
         }
         else // has been visited from only one flow so far
         {
            // Reached from only some predecessors so far, so the walk stops here. The stream
            // source is remembered, and the completing visit reads it back through
            // getStreamChangedSourceComponents.
            processSuccessors = false;
            if (streamChangedSourceComponent != null)
               curInfo.addStreamChangedSourceComponent(streamChangedSourceComponent);
         }
      }
      
      // set a link between the added/deleted/moved stream changed component and its successor and combine their components in a section
      if (streamChangedSourceComponent != null && (curDiff.isAdded() || curDiff.isDeleted() || curInfo.isMoved()))
         mergeSections(streamChangedSourceComponent, currentComponentName, false);

      // Each successor gets its own stream source: this component if its output stream changed;
      // otherwise the incoming source when the successor is on a stream pass-through link;
      // otherwise null. Example: source A, no own change and pass-through links {C} pass A to C
      // but null to D.
      if (processSuccessors)
      {
         // any connection that has the right parameters to stay in the same stream as the source
         // and that receives the modified stream do not change a stream.
         Set<String> streamPassThroughLinks = new HashSet<String>();
         if (streamChangedSourceComponent != null)
            streamPassThroughLinks = getOutputsOfStreamPassThrough(curDiff);
         
         // A moved component's successors are followed only in the flow it was reached through;
         // other components follow both flows.
         boolean processLeft = true;
         if (isRightFlow && curInfo.isMoved())
            processLeft = false; // moved component reached through the right flow, skip left successors

         boolean processRight = true;
         if (!isRightFlow && curInfo.isMoved())
            processRight = false; // moved component reached through the left flow, skip right successors
         
         String streamChangedName = (currentStreamChanged) ? currentComponentName : null;
         
         if (processLeft)
         {
            for (String sucName : curInfo.getLeftSuccessors())
            {
               streamChangedName = (!currentStreamChanged && streamPassThroughLinks.contains(sucName)) ? streamChangedSourceComponent : ((currentStreamChanged) ? currentComponentName : null);
               processComponents(sucName, currentComponentName, false, notYetVisited, streamChangedName);
            }
         }
         
         if (processRight)
         {
            // All left successors are walked before the right ones, so left-side placements exist
            // when the right walk reaches the same components.
            for (String sucName : curInfo.getRightSuccessors())
            {
               streamChangedName = (!currentStreamChanged && streamPassThroughLinks.contains(sucName)) ? streamChangedSourceComponent : ((currentStreamChanged) ? currentComponentName : null);
               processComponents(sucName, currentComponentName, true, notYetVisited, streamChangedName);
            }
         }
      }
   }
   
   private void addDeletedOrAddedComponent(ComponentMergeDiffInfo currentComponentInfo, String prevCompName)
   {
      // Joins the previous component's section when that section is added, deleted or replaced,
      // when the previous component is moved, or when the tree reports a changed link from the
      // section's last element; otherwise, or with no predecessor, a new section starts. Example:
      // a deleted component after an unmodified one with an unchanged link opens its own section.
      ComponentMergeDiff curDiff = currentComponentInfo.getMergeDiff();
      DiffSection section;
      String currentComponentName = curDiff.getName();
      ComponentMergeDiffInfo prevDiffInfo = _diffTree.getComponentDiff(prevCompName);
      DiffSection prevSection = (prevDiffInfo == null) ? null : prevDiffInfo.getDiffSection();
      boolean createNewSection = prevSection == null;

      if (prevSection != null)
      {
         if (prevSection.getStatus() != DiffSection.Status.deleted && prevSection.getStatus() != DiffSection.Status.added && prevSection.getStatus() != DiffSection.Status.replaced && !prevDiffInfo.isMoved())
         {
            ComponentMergeDiff preDiff = prevSection.getLastElement().getMergeDiff();
            if (!_diffTree.hasLinkChangedNewComponent(preDiff.getName(), currentComponentName, curDiff.isAdded(), false))
               createNewSection = true;
         }
      }
      
      if (createNewSection)
      {
         section = new ComponentMergeDiffInfo.DiffSection();
         // Receives prevSection, which is null when there is no predecessor.
         section.setDefaultOutputStreams(prevSection);
         _sectionList.add(section);
      }
      else
         section = prevSection;
      
      ComponentMergeDiffInfo.DiffSection.Status curStatus = (curDiff.isDeleted()) ? ComponentMergeDiffInfo.DiffSection.Status.deleted : ComponentMergeDiffInfo.DiffSection.Status.added;
      // Combines the component's status with the section's: a deleted component added to an added
      // section gives replaced, a deleted one in a deleted section keeps deleted.
      updateStatus(section, curStatus, section.getStatus());
      section.addElement(currentComponentInfo);
      currentComponentInfo.setDiffSection(section);
      
      // A deleted component updates only its left-side output stream and an added one only its
      // right side, matching the true passed for right-flow visits elsewhere.
      if (curDiff.isDeleted())
         currentComponentInfo.updateOutputStream(false);
      else
         currentComponentInfo.updateOutputStream(true);
   }
   
   private void addModifiedComponent(ComponentMergeDiffInfo componentInfo)
   {
      DiffSection section;
      ComponentMergeDiff curDiff = componentInfo.getMergeDiff();
      String componentName = curDiff.getName();

      // Predecessors that have added/deleted or moved links, or stream went into them
      Set<String> connectedComponents = _diffTree.getPredecessorWithChangedLinks(componentName);

      // Predecessors not already counted for changed links are checked for field definition
      // changes. Together with the changed-link predecessors and the recorded stream sources, they
      // form the set whose sections this component must share.
      List<String> leftNames = new ArrayList<String>(componentInfo.getLeftPredecessors());
      List<String> rightNames = new ArrayList<String>(componentInfo.getRightPredecessors());
      leftNames.removeAll(connectedComponents);
      rightNames.removeAll(connectedComponents);
      List<String> changedComponents = _diffTree.getFieldDefinitionChangedComponents(leftNames, rightNames);
      connectedComponents.addAll(changedComponents);
      connectedComponents.addAll(componentInfo.getStreamChangedSourceComponents());

      Iterator<String> connectedComponentsIter = connectedComponents.iterator();

      // The component joins the section of the first connected name in the set's iteration order,
      // and the other connected sections are then merged into it. A joined section keeps its
      // status, so a modified component can sit in an added or deleted section; with no connection
      // it opens a modified section.
      if (connectedComponentsIter.hasNext())
         section = _diffTree.getComponentDiff(connectedComponentsIter.next()).getDiffSection();
      else
      {
         section = new ComponentMergeDiffInfo.DiffSection();
         _sectionList.add(section);
         section.setStatus(ComponentMergeDiffInfo.DiffSection.Status.modified);
      }

      section.addElement(componentInfo);
      componentInfo.setDiffSection(section);

      while (connectedComponentsIter.hasNext())
         mergeSections(componentName, connectedComponentsIter.next(), false);
      
      // Sets the default output stream and then updates both sides, as a modified component exists
      // in both flows.
      _diffTree.setDefaultOutputStream(componentInfo);
      componentInfo.updateOutputStream(false);
      componentInfo.updateOutputStream(true);
   }
   
   private void addUnmodifiedComponent(ComponentMergeDiffInfo componentInfo)
   {
      DiffSection section;
      String componentName = componentInfo.getMergeDiff().getName();

      // get predecessors that have added/deleted or moved links or stream went into them
      List<String> connectedComponents = _diffTree.getLinksChangedSharedInputComponent(componentName);

      // Uses the same placement as addModifiedComponent, but only the predecessors that the tree
      // lists for changed links on a shared input count, and a fresh section is unmodified.
      Iterator<String> connectedComponentsIter = connectedComponents.iterator();

      if (connectedComponentsIter.hasNext())
         section = _diffTree.getComponentDiff(connectedComponentsIter.next()).getDiffSection();
      else
      {
         section = new ComponentMergeDiffInfo.DiffSection();
         _sectionList.add(section);
         section.setStatus(ComponentMergeDiffInfo.DiffSection.Status.unmodified);
      }

      section.addElement(componentInfo);
      componentInfo.setDiffSection(section);

      while (connectedComponentsIter.hasNext())
         mergeSections(componentName, connectedComponentsIter.next(), false);
      
      _diffTree.setDefaultOutputStream(componentInfo);
      componentInfo.updateOutputStream(false);
      componentInfo.updateOutputStream(true);
   }
   
   private void addMovedComponent(ComponentMergeDiffInfo componentInfo, String prevCompName)
   {
      DiffSection section;
      ComponentMergeDiff curDiff = componentInfo.getMergeDiff();
      // Joins the predecessor's section when it is added or deleted or the predecessor is moved,
      // so a chain of such changes shares one section. Otherwise it opens a section whose status
      // shows whether the moved component was also modified.
      ComponentMergeDiffInfo prevDiffInfo = _diffTree.getComponentDiff(prevCompName);
      DiffSection prevSection = (prevDiffInfo == null) ? null : prevDiffInfo.getDiffSection();

      if (prevSection != null && (prevSection.getStatus() == DiffSection.Status.deleted || prevSection.getStatus() == DiffSection.Status.added || prevDiffInfo.isMoved()))
      {
         section = prevSection;
      }
      else
      {
         section = new ComponentMergeDiffInfo.DiffSection();
         section.setDefaultOutputStreams(prevSection);
         _sectionList.add(section);
         
         if (curDiff.isModified())
            section.setStatus(ComponentMergeDiffInfo.DiffSection.Status.modified);
         else
            section.setStatus(ComponentMergeDiffInfo.DiffSection.Status.unmodified);
      }

      section.addElement(componentInfo);
      componentInfo.setDiffSection(section);
      componentInfo.updateOutputStream(false);
   }
   
   /**
    * Finds links between deleted and added end components that are similar
    * and combines them in a section.
    */
   private void checkEndComponents()
   {
      // Pairs every deleted end component that has a section with every added end component that
      // has one. When doesReplace matches them, the added section is folded into the deleted one,
      // and updateStatus turns a deleted and added pair into replaced.
      for (String delEndComp : _diffTree.getDeletedEndComponents())
      {
         DiffSection delSection = _diffTree.getComponentDiff(delEndComp).getDiffSection();
         if (delSection == null)
            continue;
         
         for (String addedEndComp : _diffTree.getAddedEndComponents())
         {
            DiffSection addSection = _diffTree.getComponentDiff(addedEndComp).getDiffSection();
            if (addSection == null)
               continue;
            
            if (doesReplace(addSection.getElements(), delSection.getElements()))
               mergeSections(delEndComp, addedEndComp, false);
         }
      }
   }
   
   private boolean isSectionMoved(DiffSection section)
   {
      for (ComponentMergeDiffInfo sectionElement : section.getElements())
         if (sectionElement.isMoved() || sectionElement.isConnectorChanged())
            return true;

      return false;
   }
   
   private void mergePredecessors(ComponentMergeDiffInfo componentInfo)
   {
      // Pairs right predecessors whose section is added or replaced or ends with a moved element
      // against left predecessors whose section is deleted or replaced or ends with a moved
      // element. Pairs that doesReplace accepts are merged with their output streams combined.
      List<String> addedPredecessors = new ArrayList<String>();
      List<String> deletedPredecessors = new ArrayList<String>();

      for (String predecessorRight : componentInfo.getRightPredecessors())
      {
         DiffSection preSectionRight = _diffTree.getComponentDiff(predecessorRight).getDiffSection();
         ComponentMergeDiffInfo prevComponentRight = preSectionRight.getLastElement();
         String prevComponentName = prevComponentRight.getMergeDiff().getName();
         
         if (preSectionRight.getStatus() == DiffSection.Status.added || preSectionRight.getStatus() == DiffSection.Status.replaced || prevComponentRight.isMoved())
         {
            addedPredecessors.add(predecessorRight);

            for (String predecessorLeft : componentInfo.getLeftPredecessors())
            {
               DiffSection preSectionLeft = _diffTree.getComponentDiff(predecessorLeft).getDiffSection();
               ComponentMergeDiffInfo prevComponentLeft = preSectionLeft.getLastElement();
               if (preSectionLeft.getStatus() == DiffSection.Status.deleted || preSectionLeft.getStatus() == DiffSection.Status.replaced || prevComponentLeft.isMoved())
               {
                  deletedPredecessors.add(predecessorLeft);
                  boolean replaced = doesReplace(preSectionRight.getElements(), preSectionLeft.getElements());
                  if (replaced)
                     mergeSections(prevComponentName, prevComponentLeft.getMergeDiff().getName(), true);
               }
            }
         }
      }
      
      // Left predecessors are collected here only when the pairing loop found none; this time a
      // replaced section does not qualify.
      if (deletedPredecessors.isEmpty())
      {
         for (String predecessorLeft : componentInfo.getLeftPredecessors())
         {
            DiffSection preSectionLeft = _diffTree.getComponentDiff(predecessorLeft).getDiffSection();
            ComponentMergeDiffInfo prevComponentLeft = preSectionLeft.getLastElement();
            if (preSectionLeft.getStatus() == DiffSection.Status.deleted || prevComponentLeft.isMoved())
            {
               deletedPredecessors.add(predecessorLeft);
            }
         }
      }
      
      // merge all added and deleted components so only one branch remains
      if (!addedPredecessors.isEmpty())
      {
         // Folds every added-side predecessor into the first one's section, and likewise on the
         // deleted side. Example: added predecessors P, Q and R end with Q and R merged into P's
         // section.
         Iterator<String> preIter = addedPredecessors.iterator();
         String cur = preIter.next();
         while (preIter.hasNext())
         {
            String next = preIter.next();
            mergeSections(cur, next, false);
         }
      }
      
      if (!deletedPredecessors.isEmpty())
      {
         Iterator<String> preIter = deletedPredecessors.iterator();
         String cur = preIter.next();
         while (preIter.hasNext())
         {
            String next = preIter.next();
            mergeSections(cur, next, false);
         }
      }
   }
   
   private void mergeSections(String mainSectionComponent, String mergeSectionComponent, boolean updateOutputStream)
   {
      // Appends the second section's elements to the first, repoints them, and drops the second
      // section from the list; if both names already share a section nothing happens. Argument
      // order decides which section object survives and where the elements appear in
      // getComponentList.
      DiffSection mainSection = _diffTree.getComponentDiff(mainSectionComponent).getDiffSection();
      DiffSection mergeSection = _diffTree.getComponentDiff(mergeSectionComponent).getDiffSection();
      if (mainSection != mergeSection)
      {
         // combine elements to the main section
         for (ComponentMergeDiffInfo elem : mergeSection.getElements())
         {
            mainSection.addElement(elem);
            _diffTree.getComponentDiff(elem.getMergeDiff().getName()).setDiffSection(mainSection);
         }
         if (updateOutputStream)
         {
	         // For an added and deleted pair, the surviving section ends with the left stream of
	         // the deleted section and the right stream of the added one, whichever of them is the
	         // main section.
	         if (mainSection.getStatus() == ComponentMergeDiffInfo.DiffSection.Status.added && mergeSection.getStatus() == ComponentMergeDiffInfo.DiffSection.Status.deleted)
	            mainSection.setOutputStreamLeft(mergeSection.getOutputStreamLeft());
	         else if (mergeSection.getStatus() == ComponentMergeDiffInfo.DiffSection.Status.added && mainSection.getStatus() == ComponentMergeDiffInfo.DiffSection.Status.deleted)
	            mainSection.setOutputStreamRight(mergeSection.getOutputStreamRight());
         }
         updateStatus(mainSection, mainSection.getStatus(), mergeSection.getStatus());
         _sectionList.remove(mergeSection);
      }
   }
   
   /**
    * Updates the status of a section from the combination of its status and another status.
    */
   private void updateStatus(DiffSection sectionNew, DiffSection.Status statusSectionNew, DiffSection.Status statusOther)
   {
      // Equal statuses leave the section unchanged. Otherwise replaced wins, and an added with a
      // deleted status also becomes replaced; then added beats the rest, then deleted. A modified
      // and unmodified pair keeps the section's current status; example: added with unmodified
      // gives added.
      if (statusOther != statusSectionNew)
      {
         if (statusSectionNew == DiffSection.Status.replaced || statusOther == DiffSection.Status.replaced || (statusSectionNew == DiffSection.Status.added && statusOther == DiffSection.Status.deleted) || (statusOther == DiffSection.Status.added && statusSectionNew == DiffSection.Status.deleted))
            sectionNew.setStatus(DiffSection.Status.replaced);
         else if (statusSectionNew == DiffSection.Status.added || statusOther == DiffSection.Status.added)
            sectionNew.setStatus(DiffSection.Status.added);
         else if (statusSectionNew == DiffSection.Status.deleted || statusOther == DiffSection.Status.deleted)
            sectionNew.setStatus(DiffSection.Status.deleted);
      }
   }
   
   /**
    * @return a set of the names of the components which are linked to the
    * stream pass-through outputs of either version of the component.
    */
   private Set<String> getOutputsOfStreamPassThrough(ComponentMergeDiff componentDiff)
   {
      // Both versions are scanned, so a pass-through link present in either flow counts; a null
      // version is skipped.
      Set<String> streamPassThroughLinks = new HashSet<String>();

      Component[] components = { componentDiff.getComponent1(), componentDiff.getComponent2() };
      for (Component component : components)
         if (component != null)
         {
            Iterator<ComponentOutputConnector> connectors = component.getOutputConnectors();
            if (connectors != null)
               while (connectors.hasNext())
               {
                  ComponentOutputConnector connector = connectors.next();
                  if (connector.isStreamPassThrough())
                     for (int i = 0; i < connector.getLinkCount(); i++)
                        streamPassThroughLinks.add(connector.getLink(i).getEndConnector().getOwnerObject().getName());
               }
         }
      
      return streamPassThroughLinks;
   }
   
   /**
    * @return true if one of the differences of the component concerns its output stream definition.
    */
   private boolean outputStreamDefinitionChanged(ComponentMergeDiff diff)
   {
      // Only the direct children of the diff's difference tree are checked; a child matches when
      // its name contains both UI.TITLE_STREAM and the text Output. A null difference means no
      // change.
      boolean changed = false;
      Difference diffList = diff.getDifference();
      if (diffList != null)
      {
         for (int i = 0; i < diffList.getChildCount(); i++)
         {
            Difference diffChild = diffList.getChild(i);
            if ((diffChild.getName().contains(UI.TITLE_STREAM) && diffChild.getName().contains("Output")))
            {
               changed = true;
               break;
            }
         }
      }
      return changed;
   }

   /**
    * @return true if the predecessors of the given diffs according to the given components match.
    */
   private boolean doesReplace(List<ComponentMergeDiffInfo> rightList, List<ComponentMergeDiffInfo> leftList)
   {
      // Compares the right predecessors of the right list's top elements with the left
      // predecessors of the left list's top elements. One equal pair in the same order, or one
      // pair where both are null, is enough. Example: an added top element with right predecessors
      // [A] and a deleted one with left predecessors [A] gives true.
      for (ComponentMergeDiffInfo predecessorRight : getCorrectTopComponents(rightList, false))
      {
         List<String> predecessorNamesRight = predecessorRight.getRightPredecessors();
         
         for (ComponentMergeDiffInfo predecessorLeft : getCorrectTopComponents(leftList, true))
         {
            List<String> predecessorNamesLeft = predecessorLeft.getLeftPredecessors();
            if (predecessorNamesLeft != null && predecessorNamesLeft.equals(predecessorNamesRight))
               return true;
            else if (predecessorNamesLeft == null && predecessorNamesRight == null)
               return true;
         }
      }
      return false;
   }
   
   /**
    * @return The top moved, deleted and added components in a list.
    */
   private Set<ComponentMergeDiffInfo> getCorrectTopComponents(List<ComponentMergeDiffInfo> list, boolean left)
   {
      // Picks, in list order, the first deleted element for the left side or the first added one
      // for the right side, plus the first moved element, so the result holds at most two entries.
      // An element taken for one role is not checked for another.
      Set<ComponentMergeDiffInfo> ret = new HashSet<ComponentMergeDiffInfo>();
      boolean delFound = false;
      boolean addFound = false;
      boolean moveFound = false;
      
      Iterator<ComponentMergeDiffInfo> iter = list.iterator();
      while (iter.hasNext() && (!delFound || !addFound || !moveFound))
      {
         ComponentMergeDiffInfo firstInfo = iter.next();
         if (!delFound && left && firstInfo.getMergeDiff().isDeleted())
         {
            ret.add(firstInfo);
            delFound = true;
            continue;
         }
         else if (!addFound && !left && firstInfo.getMergeDiff().isAdded())
         {
            ret.add(firstInfo);
            addFound = true;
            continue;
         }
         else if (!moveFound && firstInfo.isMoved())
         {
            ret.add(firstInfo);
            moveFound = true;
            continue;
         }
      }

      return ret;
   }
   
   
   /**
    * Compares two lists containing subsets of the same components in different order.
    * 
    * @return A set of moved nodes with minimal cardinality.
    */
   private Set<String> findChangedOrder(List<String> commonNodes1, List<String> commonNodes2)
   {
      // Collects the names skipped by the chosen alignment and any unmatched tail of either list.
      Set<String> moved = new HashSet<String>();
      sequenceCount(commonNodes1, commonNodes2, 0, 0, moved);
      return moved;
   }

   /**
    * @return The length of the longest common sequence.
    */
   private int sequenceCount(List<String> base, List<String> cmp, int indexBase, int indexCmp, Set<String> moved)
   {
      // Walks both lists in step while they agree. At the first mismatch it tries skipping cmp
      // entries up to the next occurrence of base's current name, and the mirror case that skips
      // base entries, recursing on each. The longer common run wins, ties go to skipping cmp, and
      // only the winner's skipped names enter moved.
      int count = 0;
      
      while (indexBase < base.size() && indexCmp < cmp.size())
      {
         String cur = base.get(indexBase);
         if (cur.equals(cmp.get(indexCmp)))
         {
            count++;
            indexBase++;
            indexCmp++;
         }
         else
         {
            Set<String> skippedCmp = new HashSet<String>();
            int count1 = findCommonSequence(base, cmp, indexBase, indexCmp, skippedCmp);
            Set<String> skippedBase = new HashSet<String>();
            int count2 = findCommonSequence(cmp, base, indexCmp, indexBase, skippedBase);

            // Example: [A,B,C] against [A,C,B]. After A, skipping C in cmp matches B and leaves C
            // as a tail, giving count 1 and skipped {C}. Skipping B in base matches C and leaves
            // B, giving count 1 and skipped {B}. The tie picks {C}, so only C is marked moved.
            if (count1 >= count2)
            {
               moved.addAll(skippedCmp);
               count += count1;
            }
            else
            {
               moved.addAll(skippedBase);
               count += count2;
            }
            
            return count;
         }
      }
      
      // When one list runs out, the other list's leftovers have no partner and are all marked
      // moved.
      if (indexBase < base.size())
         moved.addAll(base.subList(indexBase, base.size()));

      if (indexCmp < cmp.size())
         moved.addAll(cmp.subList(indexCmp, cmp.size()));

      return count;
   }

   private int findCommonSequence(List<String> base, List<String> cmp, int indexBase, int indexCmp, Set<String> skipped)
   {
      // indexOf returns the first occurrence. If it is not after indexCmp, including -1 for an
      // absent name, no alignment exists from here, so the rest of cmp is skipped with count 0.
      int nextCommon = cmp.indexOf(base.get(indexBase));
      int count = 0;
      
      if (nextCommon > indexCmp)
      {
         skipped.addAll(cmp.subList(indexCmp, nextCommon));
         // skipped is passed down, so names skipped deeper in the recursion and unmatched tails
         // are gathered in the same set.
         count = sequenceCount(base, cmp, indexBase, nextCommon, skipped);
      }
      else
         skipped.addAll(cmp.subList(indexCmp, cmp.size()));
      
      return count;
   }
}
