package com.pelvonia.asteria.flowdiff.merge;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowdiff.diff.BaseObjectDiff;
import com.pelvonia.asteria.flowdiff.diff.ComponentMergeDiff;
import com.pelvonia.asteria.flowdiff.diff.FlowMergeDiff;
import com.pelvonia.asteria.flowdiff.diff.StreamDiff;
import com.pelvonia.asteria.flowdiff.merge.ComponentMergeDiffInfo.DiffSection;
import com.pelvonia.asteria.flowdiff.merge.ComponentMergeDiffInfo.DiffSection.Status;
import com.pelvonia.gui.diff.Difference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transforms the flow distinctions from the flow diff tree into a tree
 * of components with their links.
 */
public class ComponentDiffTree
{
    /**
     * The map has one entry per component name across both flows, filled once by the constructor.
     */
    private Map<String, ComponentMergeDiffInfo> _diffInfoMap = new HashMap<>();

    private String _startComponentName;
    private List<String> _additionalStartingNodesLeft = new ArrayList<>();
    private List<String> _additionalStartingNodesRight = new ArrayList<>();
    private List<String> _deletedEndComponents = new ArrayList<>();
    private List<String> _addedEndComponents = new ArrayList<>();

    /**
     * Constructor, creates component info from the diff tree to walk through the flow.
     */
    protected ComponentDiffTree(FlowMergeDiff flowDiff)
    {
        // If either flow is missing, nothing is built: the tree is empty, the start name stays
        // null and all lists stay empty.
        if (flowDiff.getFlow1() == null || flowDiff.getFlow2() == null)
        {
            return;
        }
        initDiffInfoMap(flowDiff);
    }

    /**
     * Are there components in the diff?
     */
    protected boolean isEmpty()
    {
        return _diffInfoMap.isEmpty();
    }

    /**
     * Returns the name of the single start component of both left and right flows.
     */
    protected String getStartComponentName()
    {
        return _startComponentName;
    }

    /**
     * Returns a list of all components of the flows.
     */
    protected Set<String> getComponentNames()
    {
        return _diffInfoMap.keySet();
    }

    /**
     * Returns the diff information of a component with given name.
     */
    protected ComponentMergeDiffInfo getComponentDiff(String componentName)
    {
        return _diffInfoMap.get(componentName);
    }

    /**
     * Returns a list of names of all components without predecessor of the left flow.
     * The list is not empty when more than one starting node is presented in the Flow.
     */
    protected List<String> getLeftAdditionalStartNames()
    {
        return _additionalStartingNodesLeft;
    }

    /**
     * Returns a list of names of all components without predecessor of the right flow.
     * The list is not empty when more than one starting node is presented in the Flow.
     */
    protected List<String> getRightAdditionalStartNames()
    {
        return _additionalStartingNodesRight;
    }

    /**
     * Returns a list of names of all deleted terminal components.
     */
    protected List<String> getDeletedEndComponents()
    {
        return _deletedEndComponents;
    }

    /**
     * Returns a list of names of all added terminal components.
     */
    protected List<String> getAddedEndComponents()
    {
        return _addedEndComponents;
    }

    /**
     * Adds references to the previous output streams to the diff section.
     */
    protected void setDefaultOutputStream(ComponentMergeDiffInfo componentInfo)
    {
        DiffSection section = componentInfo.getDiffSection();
        if (section != null)
        {
            List<String> leftPredecessors = componentInfo.getLeftPredecessors();
            List<String> rightPredecessors = componentInfo.getRightPredecessors();
            if (!leftPredecessors.isEmpty())
            {
                // Only the first predecessor is used. With several inputs, the streams of the
                // others are not carried over.
                ComponentMergeDiffInfo firstLeftPredecessor = _diffInfoMap.get(leftPredecessors.get(0));
                if (firstLeftPredecessor.getDiffSection() != null)
                {
                    section.setOutputStreamLeft(firstLeftPredecessor.getDiffSection().getOutputStreamLeft());
                }
            }
            if (!rightPredecessors.isEmpty())
            {
                ComponentMergeDiffInfo firstRightPredecessor = _diffInfoMap.get(rightPredecessors.get(0));
                if (firstRightPredecessor.getDiffSection() != null)
                {
                    section.setOutputStreamRight(firstRightPredecessor.getDiffSection().getOutputStreamRight());
                }
            }
        }
    }

    /**
     * Returns a set of names of predecessors with changed links.
     */
    protected Set<String> getPredecessorWithChangedLinks(String componentName)
    {
        Set<String> ret = new LinkedHashSet<>();

        ComponentMergeDiffInfo componentDiffInfo = _diffInfoMap.get(componentName);
        for (String predecessor : componentDiffInfo.getLeftPredecessors())
        {
            DiffSection preSectionLeft = _diffInfoMap.get(predecessor).getDiffSection();
            ComponentMergeDiffInfo prevComponentLeft = preSectionLeft.getLastElement();
            // Only a deleted section or a moved last element is checked, and each such predecessor
            // must have a section with at least one element. The link must then exist in the left
            // flow only.
            if (preSectionLeft.getStatus() == Status.deleted || prevComponentLeft.isMoved())
            {
                if (hasLinkChangedNewComponent(componentName, predecessor, false, true))
                {
                    ret.add(predecessor);
                }
            }
        }

        for (String predecessor : componentDiffInfo.getRightPredecessors())
        {
            DiffSection preSectionRight = _diffInfoMap.get(predecessor).getDiffSection();
            ComponentMergeDiffInfo prevComponentRight = preSectionRight.getLastElement();
            // This mirrors the left loop: an added section or a moved last element, with the link
            // present in the right flow only.
            if (preSectionRight.getStatus() == Status.added || prevComponentRight.isMoved())
            {
                if (hasLinkChangedNewComponent(componentName, predecessor, true, true))
                {
                    ret.add(predecessor);
                }
            }
        }
        // Shared predecessors come last. The LinkedHashSet keeps insertion order and drops a name
        // already found above.
        ret.addAll(getLinksChangedSharedInputComponent(componentName));

        return ret;
    }

    /**
     * Is the link connected to a newly added component?
     *
     * @param componentName        component whose links are checked
     * @param linkedComponentName  predecessor or successor of the component
     * @param connectedInRightFlow is the link only present in the right flow (true) or only in the left flow (false)?
     * @param input                is the linked component a predecessor (true) or a successor (false)?
     */
    protected boolean hasLinkChangedNewComponent(String componentName, String linkedComponentName, boolean connectedInRightFlow, boolean input)
    {
        ComponentMergeDiffInfo diffInfo = _diffInfoMap.get(componentName);
        if (hasLinkDifference(diffInfo))
        {
            if (input)
            {
                List<String> leftPredecessors = diffInfo.getLeftPredecessors();
                List<String> rightPredecessors = diffInfo.getRightPredecessors();
                // Only a change in the number of predecessors counts. A link redirected to another
                // predecessor while the count stays the same yields false here.
                if (leftPredecessors.size() != rightPredecessors.size())
                {
                    if (!connectedInRightFlow && leftPredecessors.contains(linkedComponentName) && !rightPredecessors.contains(linkedComponentName))
                    {
                        return true;
                    }
                    if (connectedInRightFlow && !leftPredecessors.contains(linkedComponentName) && rightPredecessors.contains(linkedComponentName))
                    {
                        return true;
                    }
                }
            }
            else
            {
                List<String> leftSuccessors = diffInfo.getLeftSuccessors();
                List<String> rightSuccessors = diffInfo.getRightSuccessors();
                if (leftSuccessors.size() != rightSuccessors.size())
                {
                    if (!connectedInRightFlow && leftSuccessors.contains(linkedComponentName) && !rightSuccessors.contains(linkedComponentName))
                    {
                        return true;
                    }
                    if (connectedInRightFlow && !leftSuccessors.contains(linkedComponentName) && rightSuccessors.contains(linkedComponentName))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns a list of names of components with changed input links that start from
     * a component, which is used by both parents.
     */
    protected List<String> getLinksChangedSharedInputComponent(String componentName)
    {
        List<String> ret = new ArrayList<>();

        ComponentMergeDiffInfo diffInfo = _diffInfoMap.get(componentName);
        List<String> leftPredecessors = diffInfo.getLeftPredecessors();
        List<String> rightPredecessors = diffInfo.getRightPredecessors();

        for (String preName : leftPredecessors)
        {
            if (rightPredecessors.contains(preName))
            {
                ComponentMergeDiffInfo preDiffInfo = _diffInfoMap.get(preName);

                ComponentMergeDiff mergeDiff = diffInfo.getMergeDiff();
                // Component1 is the left version and Component2 the right one. Both are expected
                // to have an input link from preName, since the name is in both predecessor lists.
                Link inputLinkLeft = getInputLinkToComponent(mergeDiff.getComponent1(), preName);
                Link inputLinkRight = getInputLinkToComponent(mergeDiff.getComponent2(), preName);

                // Only the connector names are compared, and only for a predecessor linked in both
                // flows. If the start connectors differ, this component is flagged; otherwise, if
                // the end connectors differ, the predecessor is flagged. A predecessor never sets
                // both flags.
                if (!inputLinkLeft.getStartConnector().getPresentationName().equals(inputLinkRight.getStartConnector().getPresentationName()))
                {
                    ret.add(preName);
                    diffInfo.setIsConnectorChanged(true);
                }
                else if (!inputLinkLeft.getEndConnector().getPresentationName().equals(inputLinkRight.getEndConnector().getPresentationName()))
                {
                    ret.add(preName);
                    preDiffInfo.setIsConnectorChanged(true);
                }
            }
        }
        return ret;
    }

    /**
     * Returns the changed field definition between two lists of component names.
     */
    protected List<String> getFieldDefinitionChangedComponents(List<String> leftNames, List<String> rightNames)
    {
        List<String> ret = new ArrayList<>();

        // Make a copy of the list because the elements in it
        // will be removed to be able to compare lists with
        // different elements
        List<String> rightNamesClone = new ArrayList<>(rightNames);

        for (String leftComponent : leftNames)
        {
            // remove(Object) drops only the first equal name, so duplicate names pair up one to
            // one. For example, with left [A, B] and right [A, C], A matches by name. B is then
            // compared with C by output stream, and if they are equal, C is used up and neither is
            // reported.
            if (!rightNamesClone.remove(leftComponent))
            {
                // The component could not be found in the right flow.
                ComponentMergeDiffInfo leftDiffInfo = _diffInfoMap.get(leftComponent);

                boolean foundEqual = false;
                for (int i = 0; i < rightNamesClone.size(); ++i)
                {
                    // Matching is greedy: the first right component with an equal stream is taken,
                    // so the result can depend on list order.
                    if (!hasFieldDefinitionChanged(leftComponent, rightNamesClone.get(i)))
                    {
                        // A right-over component with an equal output stream is
                        // associated to this left component and removed from the list.
                        foundEqual = true;
                        // Removing by index and then breaking at once keeps the loop from reading
                        // past the shifted element.
                        rightNamesClone.remove(i);
                        break;
                    }
                }
                // A left component that stays unmatched is only reported when it is moved or
                // deleted; other unmatched left names are dropped.
                if (!foundEqual && (leftDiffInfo.isMoved() || leftDiffInfo.getMergeDiff().isDeleted()))
                {
                    // The field definition has changed, a new input stream is linked.
                    ret.add(leftComponent);
                }
            }
        }

        // Unassociated components from the right flow which are moved or added
        // are added as well.
        for (String rightComponent : rightNamesClone)
        {
            ComponentMergeDiffInfo rightDiffInfo = _diffInfoMap.get(rightComponent);
            if (rightDiffInfo.isMoved() || rightDiffInfo.getMergeDiff().isAdded())
            {
                ret.add(rightComponent);
            }
        }
        return ret;
    }

    /**
     * Do the output streams of the left and right component differ?
     *
     * @param leftName  name of the left component
     * @param rightName name of the right component
     */
    protected boolean hasFieldDefinitionChanged(String leftName, String rightName)
    {
        // Equal names count as unchanged without comparing any streams.
        if (leftName.equals(rightName))
        {
            return false;
        }

        // Both components must already have a diff section. The left output stream of the left
        // component is compared against the right output stream of the right component.
        StreamDefinition sdLeft = _diffInfoMap.get(leftName).getDiffSection().getOutputStreamLeft();
        StreamDefinition sdRight = _diffInfoMap.get(rightName).getDiffSection().getOutputStreamRight();
        StreamDiff fieldDiff = new StreamDiff(sdLeft, sdRight);

        Difference child = fieldDiff.getDifference();
        if (child != null)
        {
            // A difference exists, the streams are different
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Init the difference info tree of components.
     */
    private void initDiffInfoMap(FlowMergeDiff flowDiff)
    {
        // Init map that provide successors (links out) and predecessors (links in).
        Map<String, List<String>> successorMapLeft = new HashMap<>();
        Map<String, List<String>> predecessorMapLeft = new HashMap<>();
        // Flow1 is the left flow and Flow2 the right one; the maps are keyed by component name.
        addLinkedComponents(flowDiff.getFlow1().links(), successorMapLeft, predecessorMapLeft);
        Map<String, List<String>> successorMapRight = new HashMap<>();
        Map<String, List<String>> predecessorMapRight = new HashMap<>();
        addLinkedComponents(flowDiff.getFlow2().links(), successorMapRight, predecessorMapRight);

        String startCompName = null;

        // Init the differences of all components
        List<BaseObjectDiff> list = flowDiff.getChildList();
        if (list != null)
        {
            for (BaseObjectDiff diff : list)
            {
                // Every child is assumed to be a ComponentMergeDiff; any other type throws
                // ClassCastException.
                ComponentMergeDiff compDiff = (ComponentMergeDiff) diff;
                String compName = compDiff.getName();
                ComponentMergeDiffInfo diffInfo = new ComponentMergeDiffInfo(compDiff);

                // Look at the components in the left flow
                Component comp1 = compDiff.getComponent1();
                if (comp1 != null)
                {
                    // When the two start components have different names, the one seen last wins.
                    // The right flow is checked after the left within each entry.
                    if (comp1.isStart())
                    {
                        startCompName = compName;
                    }
                    else if (comp1.isEnd() && compDiff.isDeleted())
                    {
                        _deletedEndComponents.add(compName);
                    }
                    if (successorMapLeft.containsKey(compName))
                    {
                        // The list from the map is stored as is, so every entry refers to the list
                        // built by addLinkedComponents.
                        diffInfo.setLeftSuccessors(successorMapLeft.get(compName));
                    }
                    if (predecessorMapLeft.containsKey(compName))
                    {
                        diffInfo.setLeftPredecessors(predecessorMapLeft.get(compName));
                    }
                    else if (!comp1.isStart())
                    {
                        _additionalStartingNodesLeft.add(compName);
                    }
                }
                // Look at the components in the right flow
                Component comp2 = compDiff.getComponent2();
                if (comp2 != null)
                {
                    if (comp2.isStart())
                    {
                        startCompName = compName;
                    }
                    else if (comp2.isEnd() && compDiff.isAdded())
                    {
                        _addedEndComponents.add(compName);
                    }
                    if (successorMapRight.containsKey(compName))
                    {
                        diffInfo.setRightSuccessors(successorMapRight.get(compName));
                    }
                    if (predecessorMapRight.containsKey(compName))
                    {
                        diffInfo.setRightPredecessors(predecessorMapRight.get(compName));
                    }
                    else if (!comp2.isStart())
                    {
                        _additionalStartingNodesRight.add(compName);
                    }
                }
                // A later entry with the same name replaces the earlier one.
                _diffInfoMap.put(compName, diffInfo);
            }
        }
        _startComponentName = startCompName;
    }

    /**
     * Adds all links of the components to the successor and predecessor maps.
     */
    private void addLinkedComponents(Iterator<Link> links,
                                     Map<String, List<String>> successorMap,
                                     Map<String, List<String>> predecessorMap)
    {
        while (links.hasNext())
        {
            Link link = links.next();
            // "in" is the name of the link's source and "out" the name of its target. For example,
            // a link A -> B gives predecessors {B: [A]} and successors {A: [B]}. Two links between
            // the same pair add the name twice.
            String in = link.getStartConnector().getOwnerObject().getName();
            String out = link.getEndConnector().getOwnerObject().getName();
            List<String> listIn = predecessorMap.computeIfAbsent(out, e->new ArrayList<>());
            listIn.add(in);
            List<String> listOut = successorMap.computeIfAbsent(in, e->new ArrayList<>());
            listOut.add(out);
        }
    }

    /**
     * Is there a difference at a link of the component?
     */
    private boolean hasLinkDifference(ComponentMergeDiffInfo diffInfo)
    {
        Difference diffList = diffInfo.getMergeDiff().getDifference();
        if (diffList != null)
        {
            // Only the link part of the difference counts; a link node without children means no
            // link change.
            Difference linkDiffs = diffList.getChild(UI.LABEL_LINK);
            if (linkDiffs != null && linkDiffs.hasChildren())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the input link of the flow component to another component (by name).
     */
    private Link getInputLinkToComponent(Component from, String to)
    {
        Iterator<Connector> conIter = from.getInputConnectors();
        while (conIter.hasNext())
        {
            Connector connector = conIter.next();
            // The first link found from the named component is returned, in connector order. If
            // there is none, the result is null.
            for (int i = 0; i < connector.getLinkCount(); ++i)
            {
                Link link = connector.getLink(i);
                String connectedCompName = link.getStartConnector().getOwnerObject().getName();
                if (to.equals(connectedCompName))
                {
                    return link;
                }
            }
        }
        return null;
    }

}
