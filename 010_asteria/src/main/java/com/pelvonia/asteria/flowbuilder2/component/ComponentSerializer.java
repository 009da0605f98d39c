/*
 * Turns a flow component into an XML "Component" element in the "fe" namespace. The element gets
 * child elements for its input connectors, then the connectors of every output connector set, then
 * its log item, in that order. A connector with nothing worth saving yields null and is skipped.
 * The _bAllowSync flag is fixed at construction and defaults to true. It decides whether a stream
 * may be written as a short SyncDef reference to another component's connector instead of a full
 * Stream element.
 */
package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectSerializer;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.InputConnectorHelper;
import com.pelvonia.asteria.flowbuilder2.constants.FlowConstants;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.stream.FieldCountProperty;
import com.pelvonia.asteria.flowbuilder2.stream.NamespaceProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.StreamTypeProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowengine2.aspect.Format;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyUtil;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ComponentSerializer extends BaseObjectSerializer implements FlowConstants
{
    /**
     * When false, every saved connector gets a full Stream element; when true, a stream not
     * defined on the connector itself is saved as a SyncDef reference.
     */
    private boolean _bAllowSync;

    public ComponentSerializer(Document doc)
    {
        this(doc, true);
    }

    public ComponentSerializer(Document doc, boolean bAllowSync)
    {
        super(doc, "fe", "http://www.pelvonia.com/asteria/flowengine");
        _bAllowSync = bAllowSync;
    }


    public Element serialize(BaseObject obj)
    {
        Element el = createElement("Component");
        // Shared base-object attributes are filled in before any connector children are appended.
        processBaseObject(obj, el);
        Component c = (Component) obj;

        // Input Connectors
        ConnectorSet cs = c.getInputConnectorSet();
        if (cs != null)
        {
            Connector[] cons = cs.getConnectors();
            for (int i = 0; i < cons.length; i++)
            {
                // Every input connector must be a ComponentInputConnector, or this cast throws
                // ClassCastException.
                ComponentInputConnector con = (ComponentInputConnector) cons[i];
                Element elCon = processInputConnector(con);
                if (elCon != null)
                    el.appendChild(elCon);
            }
        }

        // Output Connectors
        int len = c.getOutputConnectorSetCount();
        // Output sets are walked in index order, so Output elements follow set order and then
        // connector order within each set.
        for (int i = 0; i < len; i++)
        {
            cs = c.getOutputConnectorSet(i);
            Connector[] cons = cs.getConnectors();
            for (int j = 0; j < cons.length; j++)
            {
                ComponentOutputConnector con = (ComponentOutputConnector) cons[j];
                Element elCon = processOutputConnector(con);
                if (elCon != null)
                	el.appendChild(elCon);
            }
        }

        // Log Item
        if (c.getLogItem() != null)
        {
        	Element elLog = processLogItem(c.getLogItem());
        	if (elLog != null)
        		el.appendChild(elLog);
        }

        return el;
    }


    /**
     * Builds an Input element only when the connector has a stream definition or more than one
     * link. For example, a connector with one link and no stream returns null and leaves no trace
     * in the XML.
     */
    private Element processInputConnector(ComponentInputConnector con)
    {
        InputConnectorHelper helper = con.getHelper();
        StreamDefinition sd = con.getStreamDefinition();
        boolean bOut = (sd != null);
        if (helper != null && helper.size() > 1)
            bOut = true;
        if (!bOut)
            return null;


        Element ret = createElement("Input");
        // The default connector is written without a name attribute, so a nameless Input stands
        // for the default connector.
        if (!con.isDefaultConnector())
            ret.setAttribute("name", con.getName());

		if (con.getAlias() != null)
			ret.setAttribute("alias", con.getAlias());

        // 멀티 링크 단자일 경우.. 다중 스트림임
        if (helper != null && helper.size() > 1)
        {
            // Writes one Item per link in helper order. A null link name still yields an empty
            // Item, so Item positions stay aligned with link indices.
            for (int i = 0; i < helper.size(); i++)
            {
                String value = helper.getLinkName(i);
                Element elItem = createElement("Item");
                if (value != null)
                    DOMUtil.setChildText(elItem, value);
                ret.appendChild(elItem);
            }
        }

        // 스트림 및 동기화 저장
        if (sd != null)
        {
            if (_bAllowSync)
            {
                // A stream defined on this connector is always written in full. Otherwise a
                // SyncDef points at the connector that owns the definition.
                if (con.isDefineStream())
                    ret.appendChild(processStreamDefinition(sd));
                else
                    ret.appendChild(processSyncDefinition(sd));
            }
            else
                ret.appendChild(processStreamDefinition(sd));
        }
        return ret;
    }


    private Element processOutputConnector(ComponentOutputConnector con)
    {
        // 스트림 패스쓰루에 의해 정의된 스트림일 경우는 저장할 필요없음.
        if (con.isStreamPassThrough() || con.isReferenceStreamDef())
            return null;

        Element ret = createElement("Output");
        // The state attribute is written only when the owning set's state differs from
        // ConnectorSet.STATE_DEFAULT.
        if (!ConnectorSet.STATE_DEFAULT.equals(con.getOwner().getState()))
            ret.setAttribute("state", con.getOwner().getState());
        if (!con.isDefaultConnector())
            ret.setAttribute("name", con.getName());

		if (con.getAlias() != null)
			ret.setAttribute("alias", con.getAlias());

		StreamDefinition sd = con.getStreamDefinition();
		// Unlike inputs, outputs choose by whether the stream has its own sync definition. The
		// SyncDef is then built from that sync definition, so it names the component and connector
		// that own it.
		if (_bAllowSync
				&& sd.getSyncDefinition() != null
			)
			ret.appendChild(processSyncDefinition(sd.getSyncDefinition()));
		else
			ret.appendChild(processStreamDefinition(sd));
		return ret;
	}


	/**
	 * Writes the format attribute and, when a reference id exists, splits it through Format into a
	 * definition id and a name. It then adds one Property element per saved property, and finally
	 * a FieldDef if one is present.
	 */
	protected Element processStreamDefinition(StreamDefinition sd)
	{
		Element ret = createElement("Stream");
		String format = StreamType.toString(sd.getStreamType());
		ret.setAttribute("format", format);

		// Reference Id
		if (sd.getReferenceId() != null) {
			ret.setAttribute("definitionid", Format.getDefinitionId(sd.getReferenceId()));
			ret.setAttribute("definitionname", Format.parseName(sd.getReferenceId()));
		}

		Iterator it = sd.getProperties();
		while (it.hasNext()) {
			Property prop = (Property) it.next();
			// The save check runs before unwrapping, so it sees the wrapper's isSaveRequired, not
			// the inner property's.
			if ((prop instanceof FlowProperty) && !((FlowProperty) prop).isSaveRequired())
				continue;

			// PropertyWrapper 로 감싼 Property는 내부 Property 를 사용한다.
			prop = PropertyUtil.getNakedProperty(prop);

			if (prop instanceof StreamTypeProperty) continue;		// serialize 안함.
			if (prop instanceof FieldCountProperty) continue;		// serialize 안함.
			if (prop instanceof NamespaceProperty) continue;        // serialize 안함.

			Element elProp = createElement("Property");
			elProp.setAttribute("name", prop.getName());
			// The name attribute is set first, and assignTo then writes the property's own value
			// into the same element.
			prop.assignTo(elProp);
			ret.appendChild(elProp);
		}

		// Field Def
		FieldDefinition fd = sd.getFieldDefinition();
		// Only user-definable field definitions are saved; any other kind produces no FieldDef.
		if (fd != null && fd.isUserDefinable()) {
			Element elFieldDef = createElement("FieldDef");
			// Field ids are forced on for streams with a reference id, and the previous flag is
			// restored afterwards, so serializing leaves the FieldDefinition's own setting as it
			// was.
			boolean serializeId = fd.isSerializeFieldId();
			if (sd.getReferenceId() != null)
				fd.setSerializeFieldId(true);
			fd.assignTo(elFieldDef);
			fd.setSerializeFieldId(serializeId);
			ret.appendChild(elFieldDef);
		}
		return ret;
	}


	protected Element processSyncDefinition(StreamDefinition sd)
	{
		// The SyncDef holds only the owner component's name, plus the connector name when it is
		// not the default, and no stream contents.
		Element ret = createElement("SyncDef");
		ComponentConnector con = sd.getOwnerConnector();
		Component c = con.getOwnerComponent();
		ret.setAttribute("component", c.getName());
		if (!con.isDefaultConnector())
			ret.setAttribute("connector", con.getName());
		return ret;
	}

    private Element processLogItem(LogItem item)
    {
    	// Attributes are written only where they differ from defaults: name and category when set,
    	// priority when not DEFAULT_LOGLEVEL, and enabled="false" when disabled. The message
    	// becomes child text.
    	Element ret = createElement("Log");
    	if (item.getName() != null)
    		ret.setAttribute("name", item.getName());
		if (item.getCategory() != null)
			ret.setAttribute("category", item.getCategory());
		if (item.getLogLevel() != LogItem.DEFAULT_LOGLEVEL)
			ret.setAttribute("priority", LogItem.logLevelToStr(item.getLogLevel()));
		if (!item.isEnabled())
			ret.setAttribute("enabled", Boolean.FALSE.toString());
		if (item.getMessage() != null)
			DOMUtil.setChildText(ret, item.getMessage());

    	return ret;
    }

}
