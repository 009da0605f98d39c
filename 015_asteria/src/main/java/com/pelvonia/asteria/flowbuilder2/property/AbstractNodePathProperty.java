package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedFieldDefinition;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.util.MetaData;

import org.w3c.dom.Element;

/**
 * A path into a nested (tree-shaped) field definition, kept as a string. The definition the path
 * refers to is read from the owning component's input or output stream, chosen by setSource.
 */
public abstract class AbstractNodePathProperty extends StringProperty implements MetaData {

    /** No source definition. */
    private static final int SOURCE_NONE = 0;
    /** The stream arriving on an input link. */
    private static final int SOURCE_IN = 1;
    /** The stream of the default output connector. */
    private static final int SOURCE_OUT = 2;

    private int _source = SOURCE_NONE;
    /** Link number on the default input connector, 0 based. */
    private int _sourceIndex = 0;

    public AbstractNodePathProperty(PropertyHolder owner, String name) {
        super(owner, name);
    }

    public AbstractNodePathProperty(String name) {
        super(name);
    }

    public void setup(Element el) {
        String attr = el.getAttribute("source");
        if (attr.length() > 0) {
            setSource(attr);
        }
    }

    /**
     * Takes "in", "out", "in[n]" or "out[n]" with n counted from 1, so "in[2]" reads the second
     * input link. Any other name leaves the source as it was.
     */
    public void setSource(String source) {
        int index = source.indexOf('[');
        if (index != -1) {
            String numText = source.substring(index + 1);
            source = source.substring(0, index);
            index = numText.indexOf(']');
            if (index != -1) {
                numText = numText.substring(0, index);
            }
            try {
                _sourceIndex = Integer.parseInt(numText) - 1;
            } catch (NumberFormatException e) {
            }
        }
        if (source.equals("in")) {
            _source = SOURCE_IN;
        } else if (source.equals("out")) {
            _source = SOURCE_OUT;
        }
    }

    /**
     * Returns null when no source is set, the owner is not a Component, the connector or link is
     * missing, or the stream's field definition is not a nested one.
     */
    public NestedFieldDefinition getSourceDefinition() {
        if (_source == SOURCE_NONE || !(getOwner() instanceof Component)) {
            return null;
        }
        Component component = (Component)getOwner();
        ComponentOutputConnector outputConnector = null;
        if (_source == SOURCE_IN) {
            ComponentInputConnector inputConnector =
                (ComponentInputConnector)component.getDefaultInputConnector();
            if ((inputConnector == null)
             || (_sourceIndex >= inputConnector.getLinkCount())) {
                return null;
            }
            outputConnector = (ComponentOutputConnector)inputConnector
                .getLink(_sourceIndex).getStartConnector();
        } else {
            outputConnector = (ComponentOutputConnector)component.getDefaultOutputConnector();
            if (outputConnector == null) {
                return null;
            }
        }
        StreamDefinition streamDef = outputConnector.getStreamDefinition();
        if ((streamDef != null)
         && (streamDef.getFieldDefinition() instanceof NestedFieldDefinition)) {
            return (NestedFieldDefinition)streamDef.getFieldDefinition();
        }
        return null;
    }
}
