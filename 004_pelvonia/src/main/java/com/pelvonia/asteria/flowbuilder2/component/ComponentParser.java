/*
 * Reads a flow's component elements into Component objects kept in a Flow. createBaseObject makes
 * each component through ComponentManager, or builds a read-only placeholder, and
 * processOtherElement passes Output, Input and Log children to their readers. Input and Output
 * elements only fill in connectors that the component's metadata already defines; an unknown state
 * or name is reported and the element skipped. Mapping properties and SyncDef elements go to the
 * FlowParser through addMappingProperty and addSyncConnector, and are dropped when no FlowParser
 * was given. Stream elements set the stream type, properties and fields of a connector's
 * StreamDefinition.
 */
package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectParser;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.InputConnectorHelper;
import com.pelvonia.asteria.flowbuilder2.constants.FlowConstants;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowParser;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.MappingProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyDecorator;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ComponentParser extends BaseObjectParser implements FlowConstants
{
    /**
     * May be null, as the no-argument constructor leaves it; each use below checks for null first.
     */
    private FlowParser              _flowParser;

    public ComponentParser()
    {
        this ( null, null);
    }
    
    public ComponentParser( FlowParser parser, Flow flow)
    {
        super ( "http://www.pelvonia.com/asteria/flowengine", flow);

        _flowParser = parser;
    }

    /**
     * The flow is the base holder, set by the constructor or setFlow.
     */
    public Flow getFlow()
    {
        return (Flow) getBaseHolder();
    }

    public void setFlow( Flow flow)
    {
        setBaseHolder( flow);
    }

    /**
     * When there is no manager or it cannot create the type, a placeholder is built so the rest of
     * the element can still be read. It gets an input accepting 1023 with link count -1, the
     * values "ALL" and "unbounded" give in ComponentMetaDataParser, and one output set; locations
     * 1 and 3 match that parser's defaults.
     */
    @Override
    protected BaseObject createBaseObject(String type, String name)
    {
        ComponentManager cm = ComponentManager.getInstance();
        Component c = cm == null ? null : cm.newInstance(type);
        if (c == null)
        {
            processError( 2011, type);

            // read-only placeholder for an unknown component type
            ComponentMetaData meta = new ComponentMetaData();

            ComponentInputConnector icon = new ComponentInputConnector();
            icon.setAcceptStreamFormat(1023);
            icon.setAcceptLinkCount( -1);
            meta.setInputConnectorSet(new ConnectorSet(icon, 1));

            ComponentOutputConnector ocon = new ComponentOutputConnector();
            ocon.setAcceptStreamFormat(1023);
            meta.addOutputConnectorSet(new ConnectorSet(ocon, 3));

            meta.setName(type);
            c = (Component) meta.newInstance();

            // init runs before setReadOnly, so the placeholder is fully set up before it is
            // locked.
            c.init();
            c.setReadOnly(true);
        }

        return c;
    }

    @Override
    protected void processOtherElement(Element el, BaseObject obj)
    {
        if (isTarget(el,"Output"))
            processOutput(el,obj);
        else if (isTarget(el,"Input"))
            processInput(el,obj);
        else if (isTarget(el,"Log"))
            processLog(el,obj);
    }

    /**
     * An empty name selects the input set's default connector. A component with no input set, or a
     * name the set does not know, is reported as 2006 and the element ignored.
     */
    private void processInput(Element el, BaseObject obj)
    {
        Component c = (Component) obj;
        ConnectorSet cs;

        cs = c.getInputConnectorSet();
        if (cs == null)
        {
            processError(2006, obj.getName());
            return;
        }

        String name = el.getAttribute( "name");
        if ( name.length() == 0)
            name = cs.getDefaultConnector().getName();

        ComponentInputConnector con = (ComponentInputConnector) cs.getConnector(name);
        if (con == null)
        {
            processError(2006, obj.getName());
            return;
        }

        if ( el.getAttributeNode( "alias") != null)
            con.setAlias( el.getAttribute( "alias"));

        // One helper is created per connector, sized by its accept link count, and reused;
        // beginParsing is called on every Input element.
        InputConnectorHelper helper = con.getHelper();
        if (helper == null)
        {
            helper = new InputConnectorHelper(con, con.getAcceptLinkCount());
            con.setHelper(helper);
        }
        helper.beginParsing();

        Node child;
        String value;
        int idx;

        // idx counts Item children only, so the three Items in "Item, Stream, Item, Item" get 0, 1
        // and 2.
        idx = 0;
        child = el.getFirstChild();
        while (child != null)
        {
            if (isTarget(child, "Item"))
            {
                value = DOMUtil.getChildText((Element) child);
                helper.addLinkName( value, idx++);
            }
            else if (isTarget(child, "Stream"))
            {
                // Stream children are read only on connectors that define their stream; otherwise
                // a warning names the component and the holder.
                if (!con.isDefineStream())
                    processWarning(2012, c.getName(),
                                   getBaseHolder().getName());
                else
                    processStream((Element) child, con.getStreamDefinition(), c);
            }
            else if (isTarget( child, "SyncDef"))
            {
                // SyncDef is the reverse case: it is an error on a stream-defining connector and
                // is passed to the FlowParser only when one exists.
                if ( con.isDefineStream())
                    processError( 2019, c.getName());
                else if ( _flowParser != null)
                    _flowParser.addSyncConnector( con , (Element) child);
            }

            child = child.getNextSibling();
        }
    }

    private void processOutput(Element el, BaseObject obj)
    {
        Component c = (Component) obj;
        Node node;

        String state = el.getAttribute("state");
        if (state.length() == 0)
            state = ConnectorSet.STATE_DEFAULT;

        // Empty state and name fall back to the defaults, so a bare Output element targets the
        // default state's "default" connector.
        String name = el.getAttribute( "name");
        if ( name.length() == 0)
            name = "default";

        ConnectorSet cs = c.getOutputConnectorSet( state);
        if ( cs == null)
        {
            processError( 2006, obj.getName());
            return;
        }
 
        ComponentOutputConnector con = (ComponentOutputConnector) cs.getConnector( name);
        if ( con == null)
        {
            processError(2006, obj.getName());
            return;
        }
        
        if ( el.getAttributeNode( "alias") != null)
            con.setAlias( el.getAttribute( "alias"));

        StreamDefinition sd = con.getStreamDefinition();
        // Without a stream definition the whole element is skipped after a warning, SyncDef
        // children included.
        if ( sd == null)
        {
            processWarning( 2012, obj.getName(),
                            getBaseHolder().getName());
            return;
        }

        // the stream may be given directly on the Output element
        if ( el.getAttributeNode( "format") != null)
        {
            // A "format" attribute makes the Output element itself the Stream, and its SyncDef
            // children are not read.
            processStream( el, sd, c);
        }
        else
        {
            for ( node = el.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if ( isTarget( node, "Stream"))
                    processStream( (Element) node, sd, c);
                else if ( isTarget( node, "SyncDef"))
                {
                    if ( _flowParser != null)
                        _flowParser.addSyncConnector( con, (Element) node);
                }
            }
        }
    }

    private void processStream( Element el, StreamDefinition sd, Component c)
    {
        String strType = el.getAttribute("format");

        // Reference definition 존재하면 따로 보관
        if (el.hasAttribute("definitionid"))
        {
            // The value is the definition name and the id joined by a tab.
            sd.setReferenceId(el.getAttribute("definitionname") + "\t"
                              + el.getAttribute("definitionid"));
        }

        int type = StreamType.strToType(strType);
        // -1 from strToType is accepted only when the stream type property allows any type; a
        // known type must also be one the definition accepts. Either failure is reported as 2013
        // and the stream left unchanged.
        if (type == -1)
        {
            if (!sd.getStreamTypeProperty().isAllowAny())
            {
                processError(2013, c.getName(), strType);
                return;
            }
        }
        else if (!sd.isAcceptType(type))
        {
            processError(2013, c.getName(), strType);
            return;
        }

        sd.setStreamType(type);
        // Loading defaults are applied after the type is set and before the Property and FieldDef
        // children below are read.
        sd.applyLoadingDefault();

        Node node;

        for (node = el.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (isTarget(node, "Property"))
                processStreamProperty((Element) node, sd);
            else if (isTarget(node, "FieldDef"))
            {
                FieldDefinition fd = sd.getFieldDefinition();
                fd.assign((Element) node);
                try
                {
                    // FieldCount, if the stream has it, is kept equal to the number of fields just
                    // assigned; a PropertyException is ignored, leaving the old count.
                    Property property = sd.getProperty( "FieldCount");
                    if ( property != null)
                        property.setValue( Integer.valueOf(fd.size()), false);
                }
                catch ( PropertyException e)
                {
                }
            }
        }
    }

    private void processStreamProperty(Element el, StreamDefinition sd)
    {
        String name = el.getAttribute("name");
        if (name.length() == 0)
            return;

        super.processProperty(el, sd);

        // dirty workaround for delimited separator
        if (sd.getStreamType() == 32
                && name.equals("Separator")
                && "<none>".equals(sd.getProperty(name).getValueAsString()))
        {
            try
            {
                sd.getProperty("ReadTrim").setValue(Boolean.FALSE, false);
            }
            catch (PropertyException e)
            {
            }
        }
    }

    /**
     * A property of type "mapping" is not set here. If a non-empty Mappings element from the
     * mapper namespace is present, decorators are peeled off to reach the MappingProperty, which
     * the FlowParser gets with the holder as its component. Without mappings or a FlowParser,
     * nothing happens. Other properties go to the base class.
     */
    @Override
    protected void processProperty(Element el, PropertyHolder holder)
    {
        String name = el.getAttribute("name");
        if (name.length() == 0)
            return;

        Property prop = holder.getProperty(name);
        if (prop != null && prop.getType().equals("mapping"))
        {
            Element elMap = DOMUtil.getChildNS(el, "http://www.pelvonia.com/asteria/mapper", "Mappings");
            if (elMap != null && elMap.hasChildNodes())
            {
                while (prop instanceof PropertyDecorator)
                    prop = ((PropertyDecorator) prop).getWrappedProperty();
                if (_flowParser != null)
                    _flowParser.addMappingProperty( (Component) holder,
                                                    (MappingProperty) prop, elMap);
            }
        }
        else
            super.processProperty(el, holder);
    }

    /**
     * Only attributes that are present are copied, so absent ones keep LogItem's own defaults; the
     * message is the element's child text.
     */
    private void processLog(Element el, BaseObject obj)
    {
        Component c = (Component) obj;
        LogItem item = new LogItem();

        if (el.getAttributeNode("name") != null)
            item.setName(el.getAttribute("name"));
        if (el.getAttributeNode("category") != null)
            item.setCategory(el.getAttribute("category"));
        if (el.getAttributeNode("priority") != null)
            item.setLogLevel(LogItem.strToLogLevel(el.getAttribute("priority")));
        if (el.getAttributeNode("enabled") != null)
            item.setEnabled(Boolean.valueOf(el.getAttribute("enabled")).booleanValue());

        item.setMessage( DOMUtil.getChildText(el));

        c.setLogItem(item);
    }

    /**
     * Unknown properties of a component are wrapped as ComponentProperty.
     */
    @Override
    protected FlowProperty createUnknownPropertyWrapper(Property prop)
    {
        return new ComponentProperty(prop);
    }

  /**
   * Runs only when a manager exists and reports the metadata name unknown. In that case, a default
   * output connector whose stream type is 0 is made a pass-through of the input connector
   * "default".
   */
  @Override
  protected void validateObject(Element el, BaseObject obj)
  {
    Component c = (Component) obj;
    ComponentOutputConnector ocon;
    StreamDefinition sd;

    ComponentManager cm = ComponentManager.getInstance();
    if (cm != null && !cm.exists(c.getMetaData().getName()))
    {
      // The cast relies on the default output connector being a ComponentOutputConnector, as in
      // sets built by ComponentMetaDataParser and by the placeholder above.
      ocon = (ComponentOutputConnector) c.getDefaultOutputConnector();
      sd = ocon.getStreamDefinition();
      if (sd != null)
      {
        if (sd.getStreamType() == 0)
          ocon.setStreamPassThrough("default");
      }
    }
  }
}
