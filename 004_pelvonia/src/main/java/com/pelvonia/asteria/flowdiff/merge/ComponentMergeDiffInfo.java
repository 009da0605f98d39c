package com.pelvonia.asteria.flowdiff.merge;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowdiff.diff.ComponentMergeDiff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contains additional information about the component merge diff,
 * like if it is a moved component, if it has multiple visits by
 * following its connecting links and stream definition after its
 * execution.
 *
 * The successors and predecessors are constructed by the component diff tree.
 * The visit information is initialised and adjusted by the walk process.
 */
public class ComponentMergeDiffInfo
{
    /** Parent object of this component info. */
    private ComponentMergeDiff _mergeDiff;
    /** Parent diff section of this component info, so the parent diff section object is known for a faster access. */
    private DiffSection _section;
    /** Contains the successors and predecessors (input links) */
    private LinkedComponentsInfo _linksLeft = new LinkedComponentsInfo();
    /**
     * The left and right flows keep separate link lists and visit counters.
     */
    private LinkedComponentsInfo _linksRight = new LinkedComponentsInfo();
    /** Used for replaced component, which exists in both flows at different positions. */
    private boolean _moved = false;
    /** Is true when one of the links has a variation. */
    private boolean _connectorChanged = false;
    /** Contains names of components where the output stream changed affecting this component. */
    private List<String> _streamChangedSourceComponents = new ArrayList<>();

    /** Stores successors and predecessors for the left or right flow of a link. */
    private class LinkedComponentsInfo
    {
        private List<String> _successors = new ArrayList<>();
        private List<String> _predecessors = new ArrayList<>();
        /**
         * This is only raised by addVisit and is never reset here, so a new walk needs new info
         * objects.
         */
        private int _nrOfPredecessorsVisited = 0;
    }

    /**
     * constructor, stores the component reference.
     */
    protected ComponentMergeDiffInfo(ComponentMergeDiff mergeDiff)
    {
        _mergeDiff = mergeDiff;
    }

    protected ComponentMergeDiff getMergeDiff()
    {
        return _mergeDiff;
    }

    protected void setDiffSection(DiffSection section)
    {
        _section = section;
    }

    protected DiffSection getDiffSection()
    {
        return _section;
    }

    /**
     * Links information of the component.
     */
    protected void setLeftSuccessors(List<String> leftSuccessors)
    {
        // A null list is ignored, so the getters never return null, only the initial empty list. A
        // non-null list is kept by reference, not copied.
        if (leftSuccessors != null)
        {
            _linksLeft._successors = leftSuccessors;
        }
    }

    protected List<String> getLeftSuccessors()
    {
        return _linksLeft._successors;
    }

    protected void setLeftPredecessors(List<String> leftPredecessors)
    {
        if (leftPredecessors != null)
        {
            _linksLeft._predecessors = leftPredecessors;
        }
    }

    protected List<String> getLeftPredecessors()
    {
        return _linksLeft._predecessors;
    }

    protected void setRightSuccessors(List<String> rightSuccessors)
    {
        if (rightSuccessors != null)
        {
            _linksRight._successors = rightSuccessors;
        }
    }

    protected List<String> getRightSuccessors()
    {
        return _linksRight._successors;
    }

    protected void setRightPredecessors(List<String> rightPredecessors)
    {
        if (rightPredecessors != null)
        {
            _linksRight._predecessors = rightPredecessors;
        }
    }

    protected List<String> getRightPredecessors()
    {
        return _linksRight._predecessors;
    }

    /**
     * Adds another visit process of the walk through the flows.
     *
     * @param isRightVisit if true one successor of the right flow has been investigated
     */
    protected void addVisit(boolean isRightVisit)
    {
        if (isRightVisit)
        {
            ++_linksRight._nrOfPredecessorsVisited;
        }
        else
        {
            ++_linksLeft._nrOfPredecessorsVisited;
        }
    }

    /**
     * If this a replaced component, which is reached multiple times by
     * following its connecting links.
     */
    protected boolean hasMultipleLeftVisits()
    {
        // True from the second visit on, as counted by addVisit.
        return _linksLeft._nrOfPredecessorsVisited > 1;
    }

    /**
     * If this is a replaced component, all predecessors with changed links must be visited.
     */
    protected boolean allLeftVisited()
    {
        // The check uses >=, so a component without predecessors counts as fully visited before
        // any visit. Extra visits beyond the count still give true.
        return _linksLeft._nrOfPredecessorsVisited >= _linksLeft._predecessors.size();
    }

    /**
     * If this a replaced component, which is reached multiple times by
     * following its connecting links.
     */
    protected boolean hasMultipleRightVisits()
    {
        return _linksRight._nrOfPredecessorsVisited > 1;
    }

    /**
     * If this is a replaced component, all predecessors with changed links must be visited.
     */
    protected boolean allRightVisited()
    {
        // This is the same rule for the right flow: no predecessors means fully visited, and extra
        // visits still give true.
        return _linksRight._nrOfPredecessorsVisited >= _linksRight._predecessors.size();
    }

    /**
     * Is this component moved.
     */
    protected void setIsMoved(boolean moved)
    {
        _moved = moved;
    }

    protected boolean isMoved()
    {
        return _moved;
    }

    /**
     * Is one of the connecting links attached to another connector?
     */
    protected void setIsConnectorChanged(boolean connectorChanged)
    {
        _connectorChanged = connectorChanged;
    }

    protected boolean isConnectorChanged()
    {
        return _connectorChanged;
    }

    /**
     * Add name of the component, where the outputstream changed and affects this component.
     */
    protected void addStreamChangedSourceComponent(String component)
    {
        // Duplicates are kept; each call appends the name again.
        _streamChangedSourceComponents.add(component);
    }

    /**
     * Get the names of the components, where the outputstream changed and affects this component.
     */
    protected List<String> getStreamChangedSourceComponents()
    {
        return _streamChangedSourceComponents;
    }

    /**
     * Sets the "Output" stream definition of the left or right component as output stream of the diff section.
     */
    protected void updateOutputStream(boolean right)
    {
        Component comp;
        if (right)
        {
            comp = _mergeDiff.getComponent2();
        }
        else
        {
            comp = _mergeDiff.getComponent1();
        }

        // The chosen side's component must exist and the section must be set before this call.
        List<String> sdNames = Arrays.asList(comp.getStreamDefinitionNames());
        // Only a stream named "Output" is taken. If it is absent or null, the section keeps its
        // current stream.
        if (sdNames.contains("Output"))
        {
            StreamDefinition fd = comp.getStreamDefinition("Output");
            if (fd != null)
            {
                if (right)
                {
                    // The stream is written into the shared section, so every element of that
                    // section sees the same value.
                    _section._outputStreamRight = fd;
                }
                else
                {
                    _section._outputStreamLeft = fd;
                }
            }
        }
    }

    /**
     * Stores a sequence of component merges as a replaced element.
     * e.g. (C1) --> (C2) --> (C3)
     */
    public static class DiffSection
    {
        /** the status of the section.*/
        private Status _status;

        /** The status of a replaced section. */
        public enum Status
        {
            /** The section has been added. */
            added,
            /** The section has been deleted. */
            deleted,
            /** The section has been modified. */
            modified,
            /** The section has been replaced. */
            replaced,
            /** The section is unmodified. */
            unmodified
        }

        protected DiffSection()
        {
        }

        private List<ComponentMergeDiffInfo> _elements = new ArrayList<>();

        /** Should the version of the left flow used in the merged flow? */
        private boolean _leftVersionUsed = true;

        /** The last output stream definition of the left flow from the previous section, which is used as input of this left sequence. */
        private StreamDefinition _outputStreamLeft = null;
        /** The last output stream definition of the right flow from the previous section, which is used as input of this right sequence. */
        private StreamDefinition _outputStreamRight = null;

        /**
         * A null parent leaves both streams as they were, which is null for a new section.
         */
        protected void setDefaultOutputStreams(DiffSection sectionParent)
        {
            if (sectionParent != null)
            {
                _outputStreamLeft = sectionParent._outputStreamLeft;
                _outputStreamRight = sectionParent._outputStreamRight;
            }
        }

        /**
         * This stays null until setStatus is called.
         */
        protected Status getStatus()
        {
            return _status;
        }

        protected void setStatus(Status status)
        {
            _status = status;
        }

        protected void addElement(ComponentMergeDiffInfo element)
        {
            _elements.add(element);
        }

        protected List<ComponentMergeDiffInfo> getElements()
        {
            return _elements;
        }

        protected ComponentMergeDiffInfo getLastElement()
        {
            // The section must hold at least one element; on an empty list, get(-1) throws
            // IndexOutOfBoundsException. Elements are kept in the order added, so for C1 -> C2 ->
            // C3 this returns C3.
            return _elements.get(_elements.size() - 1);
        }

        protected void setLeftVersionUsed(boolean leftVersionUsed)
        {
            _leftVersionUsed = leftVersionUsed;
        }

        protected boolean isLeftVersionUsed()
        {
            return _leftVersionUsed;
        }

        protected StreamDefinition getOutputStreamLeft()
        {
            return _outputStreamLeft;
        }

        protected void setOutputStreamLeft(StreamDefinition outputStreamLeft)
        {
            _outputStreamLeft = outputStreamLeft;
        }

        protected StreamDefinition getOutputStreamRight()
        {
            return _outputStreamRight;
        }

        protected void setOutputStreamRight(StreamDefinition outputStreamRight)
        {
            _outputStreamRight = outputStreamRight;
        }
    }
}
