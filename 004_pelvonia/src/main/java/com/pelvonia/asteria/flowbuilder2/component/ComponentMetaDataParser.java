/*
 * Builds a component's metadata from its definition element. It first picks the metadata class,
 * which is the default one or one named by a "metadata" attribute, then reads the type and flags
 * and lets processObjectElement handle the rest, with the processObjectChildElement hook building
 * one input connector set and output connector sets keyed by state. Only after the whole element
 * is read are the output connectors' pass-through and reference names resolved, since a reference
 * may name a state declared further down. Top-level connectors, sub-connectors and the public
 * create*Connector methods share the same attribute and FieldDef readers. Bad values go to
 * processError, and structural failures throw ParseException.
 */
package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.plugin.DefaultInspectorAdapter;
import com.pelvonia.asteria.flowbuilder2.property.PropertyFactory;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.util.ClassUtil;

import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses component definition elements; each call to parse returns a new metadata object and keeps
 * no per-element state in this class.
 */
public class ComponentMetaDataParser extends BaseObjectMetaDataParser {

    public ComponentMetaDataParser(PropertyFactory factory) {
        super(factory);
    }

    @Override
    public BaseObjectMetaData parse(Element el) throws ParseException {
        ComponentMetaData meta = null;
        if (el.getAttributeNode("metadata") == null) {
            meta = new ComponentMetaData();
        } else {
            // custom metadata class
            String clazz = el.getAttribute("metadata");
            // ClassUtil.newInstance is asked for a ComponentMetaData; a null result becomes a
            // ParseException, so meta is non-null from here on.
            meta = (ComponentMetaData)ClassUtil.newInstance(clazz, ComponentMetaData.class);
            if (meta == null)
                throw new ParseException(MF.getFormatString(2267,
                                                            el.getAttribute("name"),
                                                            clazz));
        }

        meta.setType(Component.strToType(el.getAttribute("type")));

        // The flag is set only when the attribute exists, so an absent sptIcon leaves the
        // metadata's own default in place.
        if (el.getAttributeNode("sptIcon") != null)
            meta.setDrawStreamPassThroughIcon(Boolean.valueOf(el.getAttribute("sptIcon")));

        // Input and Output children are read here, so the connector checks below must come after
        // this call.
        processObjectElement(meta, el);

        // mandatory listener
meta. addBaseObjectListener( new DefaultInspectorAdapter(), true);        

        // These two checks run on the finished metadata: a missing Input or Output element only
        // fails when the metadata says that side is required.
        if (meta.getInputConnectorSet() == null && meta.isInputConnectorRequired())
            throw new ParseException(MF.getFormatString(2069,
                                                        meta.getName()));
        if (meta.getOutputConnectorSetCount() == 0
                && meta.isOutputConnectorRequired())
            throw new ParseException(MF.getFormatString(2070,
                                                        meta.getName()));

        // outputAttr check
        for (int i = 0; i < meta.getOutputConnectorSetCount(); i++) {
            // Pass-through and reference names are resolved only now, once every output set
            // exists, so forward references to later states can be found.
            ConnectorSet cs = meta.getOutputConnectorSet(i);
            Connector[] cons = cs.getConnectors();
            for (int j = 0; j < cons.length; j++) {
                // The cast holds because processOutput and processOutputSubConnector only ever
                // place ComponentOutputConnector instances in output sets.
                ComponentOutputConnector ocon = (ComponentOutputConnector)cons[j];
                checkOutputAttribute(meta,ocon);
            }
        }

		// "copy" gives mode 1 and "deny" gives mode 0; any other value, or no attribute, leaves
		// the metadata's current mode unchanged.
		if ( el.hasAttribute( "aspect")) {
			String		aspect = el.getAttribute( "aspect");
			if ( "copy".equals( aspect)) {
				meta.setAspectOperationMode( 1);
			} else if ( "deny".equals( aspect)) {
				meta.setAspectOperationMode( 0);
			}
		}
		
        return meta;
    }

    /**
     * ORs the types of a ';'-separated list into one mask, e.g. "A;B" gives type(A) | type(B).
     * "ALL" anywhere returns 1023 at once; an empty list, or one whose tokens all map to 0, also
     * ends as 1023. A token mapping to 0 is reported and adds nothing.
     */
    private int parseStreamType(String typeList) {
        int ret = 0;

        StringTokenizer st = new StringTokenizer(typeList,";");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equalsIgnoreCase("ALL"))
                return 1023;

            int type = StreamType.strToType(token);
            if (type == 0)
                processError(2061,typeList);
            else
                ret |= type;
        }
        if (ret == 0)
            ret = 1023;

        return ret;
    }

    /**
     * Reads only the first token, for use as a fallback default format: "ALL" gives 1, another
     * token gives StreamType.strToType of it, and an empty list gives 0.
     */
    private static int getFirstValueFromStreamType(String typeList) {
        StringTokenizer st = new StringTokenizer(typeList,";");
        if (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equalsIgnoreCase("ALL"))
                return 1;

            return StreamType.strToType(token);
        } else
            return 0;
    }

    /**
     * Maps the count attribute to a link limit: "" gives 1, "unbounded" or "-1" gives -1, "3"
     * gives 3. Zero, other negatives and non-numbers are reported; a non-number returns 1.
     */
    private int getAcceptCount(String count) {
        if (count.length() == 0)
            return 1;

        if (count.equals("unbounded"))
            return -1;

        try {
            int ret = Integer.parseInt(count);
            if (ret != -1 && ret <= 0)
                processError(2062,count);

            return ret;
        } catch (NumberFormatException e) {
            processError(2062,count);
            return 1;
        }
    }

    /**
     * Returns def for a missing or empty value, and also for a value that
     * ConnectorSet.strToLocation maps to 0, which is reported first.
     */
    private int getLocation(String location, int def) {
        if (location == null || location.length() == 0)
            return def;

        int n = ConnectorSet.strToLocation(location);
        if (n == 0) {
            processError(2063,location);
            return def;
        }

        return n;
    }

    /**
     * Other child element names are ignored here.
     */
    @Override
    protected void processObjectChildElement(BaseObjectMetaData meta,
                                             Element el) {
        if (isTarget(el,"Input"))
            processInput((ComponentMetaData)meta,el);
        else if (isTarget(el,"Output"))
            processOutput((ComponentMetaData)meta,el);
    }

    /**
     * Only one Input element is allowed; a second is reported and skipped. The set is built before
     * its children are read so that sub-connector names can be checked against it, and it is
     * attached to the metadata only at the end.
     */
    private void processInput(ComponentMetaData c, Element el) {
        if (c.getInputConnectorSet() != null) {
            processError(2064);
            return;
        }

        ComponentInputConnector con = new ComponentInputConnector();
        processInputAttribute(con,el);
        // 1 is the default location; processOutput rejects an output set at the same location as
        // this one.
        int loc = getLocation(el.getAttribute("location"),1);

        ConnectorSet set = new ConnectorSet(con,loc);
        for (Node node = el.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (isTarget(node,"FieldDef"))
                processInputFieldDefinition(con,(Element)node);
            else if (isTarget(node,"SubConnector")) {
                ComponentInputConnector sub =
                        processInputSubConnector(set,(Element)node);
                if (sub != null)
                    set.addSubConnector(sub);
            }
        }

        c.setInputConnectorSet(set);
    }

    /**
     * The default format is kept only if it overlaps the accepted mask; otherwise the first accept
     * token is used. Example: accept "A;B", default "C" not in the mask, gives type(A). With both
     * attributes empty, the mask is 1023, nDef is 0, and the fallback on "" is 0, so the default
     * stays 0.
     */
    private void processInputAttribute(ComponentInputConnector con, Element el) {
        String accept = el.getAttribute("accept");
        con.setAcceptStreamFormat(parseStreamType(accept));
        con.setAcceptLinkCount(getAcceptCount(el.getAttribute("count")));
        // Boolean.valueOf is true only for "true" in any case, so a missing attribute, read as "",
        // gives false.
        con.setDefineStream(Boolean.valueOf(el.getAttribute("defineStream"))
                            .booleanValue());
        String def = el.getAttribute("default");
        int nDef = 0;
        if (def.length() > 0)
            nDef = StreamType.strToType(def);

        if ((nDef & con.getAcceptStreamFormat()) == 0)
            nDef = getFirstValueFromStreamType(accept);

        con.setDefaultStreamFormat(nDef);
    }

    /**
     * Builds a standalone named input connector; passing no set skips the duplicate-name check.
     */
    public ComponentInputConnector createInputConnector(Element el) {
        return processInputSubConnector(null,el);
    }

    private ComponentInputConnector processInputSubConnector(ConnectorSet set,
                                                             Element el) {
        String name = el.getAttribute("name");

        // The empty name and "default" are refused, because "default" is the name ComponentParser
        // falls back to when looking up an output set's main connector.
        if (name.length() == 0 || name.equals("default")) {
            processError(2000, UI.LABEL_CONNECTOR, name);
            return null;
        }

        if (set != null && set.getConnector(name) != null) {
            processError(2066, name);
            return null;
        }

        ComponentInputConnector con = new ComponentInputConnector(name);
        processInputAttribute(con,el);

        // Only FieldDef children are read for a sub-connector, so SubConnector elements do not
        // nest.
        for (Node node = el.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (isTarget(node,"FieldDef"))
                processInputFieldDefinition(con,(Element)node);
        }

        return con;
    }

    /**
     * Each state may have one Output element; the state defaults to ConnectorSet.STATE_DEFAULT,
     * and a repeat is reported and skipped.
     */
    private void processOutput(ComponentMetaData c, Element el) {
        String state = el.getAttribute("state");
        if (state.length() == 0)
            state = ConnectorSet.STATE_DEFAULT;

        if (c.getOutputConnectorSet(state) != null) {
            processError(2067,state);
            return;
        }

        // The location clash check can only see an Input element that came earlier in the
        // definition; if Input follows Output, ins is still null here.
        ConnectorSet ins = c.getInputConnectorSet();
        ComponentOutputConnector con = new ComponentOutputConnector();
        processOutputAttribute(con,el);
        int loc = getLocation(el.getAttribute("location"),
                              3);
        if (ins != null && ins.getLocation() == loc) {
            processError(2063,state);
            return;
        }
        // The first output set added becomes the default set, whatever its state.
        boolean bDefault = c.getOutputConnectorSetCount() == 0;
        ConnectorSet set = new ConnectorSet(con,loc,state,bDefault);

        for (Node node = el.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (isTarget(node,"FieldDef"))
                processOutputFieldDefinition(con,(Element)node);
            else if (isTarget(node,"Variables"))
                processStreamVariables(con,(Element)node);
            else if (isTarget(node,"SubConnector")) {
                ComponentOutputConnector sub =
                        processOutputSubConnector(set,(Element)node);
                if (sub != null)
                    set.addSubConnector(sub);
            }
        }

        c.addOutputConnectorSet(set);
    }

    /**
     * streamPassThrough wins over ref when both are present. For either one, a value
     * Boolean.valueOf reads as true is stored as "default", and any other non-empty value is
     * stored as given, as a connector name.
     */
    private void processOutputAttribute(ComponentOutputConnector con,
                                        Element el) {
        // Stream Pass-Through
        String spt = el.getAttribute("streamPassThrough");
        String ref = el.getAttribute("ref");
        if (spt.length() > 0) {
            if (Boolean.valueOf(spt).booleanValue())
                spt = "default";
            con.setStreamPassThrough(spt);
        } else if (ref.length() > 0) {
            if (Boolean.valueOf(ref).booleanValue())
                ref = "default";
            con.setReferenceConnectorName(ref);
        }

        // Accept
        String accept = el.getAttribute("accept");
        con.setAcceptStreamFormat(parseStreamType(accept));
        con.setAllowAny(Boolean.valueOf(el.getAttribute("allowAny")).
                         booleanValue());
        // Default
        String def = el.getAttribute("default");
        int nDef = 0;
        if (def.length() > 0)
            nDef = StreamType.strToType(def);

        // Same default-format rule as processInputAttribute: an explicit default outside the
        // accepted mask falls back to the first accept token.
        if ((nDef & con.getAcceptStreamFormat()) == 0)
            nDef = getFirstValueFromStreamType(accept);

        con.setDefaultStreamFormat(nDef);

        // Loop
        String loop = el.getAttribute("loop");
        con.setLoopProcess(Boolean.valueOf(loop).booleanValue());

    }

    /**
     * Builds a standalone named output connector without the duplicate-name check, since no set is
     * passed.
     */
    public ComponentOutputConnector createOutputConnector(Element el) {
        return processOutputSubConnector(null,el);
    }

    /**
     * Works like processInputSubConnector, but also accepts Variables children.
     */
    private ComponentOutputConnector processOutputSubConnector(ConnectorSet outs,
                                                               Element el) {
        String name = el.getAttribute("name");

        if (name.length() == 0 || name.equals("default")) {
            processError(2000, UI.LABEL_CONNECTOR, name);
            return null;
        }

        if (outs != null && outs.getConnector(name) != null) {
            processError(2066, name);
            return null;
        }

        ComponentOutputConnector con = new ComponentOutputConnector(name);
        processOutputAttribute(con,el);

        for (Node node = el.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (isTarget(node,"FieldDef"))
                processOutputFieldDefinition(con,(Element)node);
            else if (isTarget(node,"Variables"))
                processStreamVariables(con,(Element)node);
        }

        return con;
    }

    private void processInputFieldDefinition(ComponentInputConnector con,
                                             Element el) {
        // An input connector may carry a field definition only when defineStream was true on its
        // element; otherwise the FieldDef is reported and dropped.
        if (!con.isDefineStream()) {
            processError(2072, con.getName());
            return;
        }

        // The second argument is false here, while output connectors pass their allowAny flag.
        StreamDefinition sd = new StreamDefinition(con, false);
        FieldDefinition fd = sd.getFieldDefinition();
        fd.assign(el);

        if (el.getAttributeNode( "readonly") != null)
        	processFieldDefinitionReadOnly( sd, fd, el.getAttribute( "readonly"));
        
        con.setStreamDefinition(sd);
    }

    private void processOutputFieldDefinition(ComponentOutputConnector con,
                                              Element el) {
        // Pass-through and reference connectors take their stream from another connector, so a
        // FieldDef of their own is reported and dropped.
        if (con.isStreamPassThrough() || con.isReferenceStreamDef()) {
            processError(2072, con.getName());
            return;
        }

        StreamDefinition sd = new StreamDefinition(con, con.isAllowAny());
        FieldDefinition fd = sd.getFieldDefinition();
        // A StreamDefinition may have no field definition; that case is reported the same way as a
        // forbidden FieldDef.
        if (fd == null) {
            processError(2072, con.getName());
            return;
        }

        fd.assign(el);

        if (el.getAttributeNode( "readonly") != null)
        	processFieldDefinitionReadOnly( sd, fd, el.getAttribute( "readonly"));
        
        con.setDefinedStreamDefinition(sd);
    }

    /**
     * "true" or "false" (any case) sets the whole definition. Any other value is a list split on
     * ';' or ','. The token "Stream" (exact case) marks the stream read-only, and every other
     * token names a read-only column; a token that names no column is reported and skipped.
     */
    private void processFieldDefinitionReadOnly( StreamDefinition sd, FieldDefinition fd, String value) {
        if ( "true".equalsIgnoreCase( value)) {
            sd.setReadOnly( true);
        } else if ( "false".equalsIgnoreCase( value)) {
            sd.setReadOnly( false);
        } else {
        	StringTokenizer		st = new StringTokenizer( value, ";,");
        	while ( st.hasMoreTokens()) {
        		String		token = st.nextToken();
        		
        		if ( token.equals( "Stream")) {
        			sd.setStreamReadOnly( true);
        		} else {
        			try {
        				// Enum valueOf needs an exact, case-sensitive constant name and throws
        				// IllegalArgumentException otherwise, which is what the catch turns into
        				// the report.
        				fd.addReadOnlyColumn( DefinitionConstants.FIELD_DEFINITION_READONLY_VALUES.valueOf( token));
        			} catch ( IllegalArgumentException e) {
        				processError( 2001, "readonly", token);
        			}
        		}
        	}
        }
    }
    
    /**
     * Variables are read into their own FieldDefinition and stored apart from the connector's
     * stream definition.
     */
    private void processStreamVariables(ComponentOutputConnector con,
                                        Element el) {
        FieldDefinition fd = new FieldDefinition();
        fd.assign(el);
        con.setStreamVariables(fd);
    }

    /**
     * The pass-through name must be a connector of the input set. A reference without a dot names
     * a sibling when the connector's own set has more than one connector; otherwise it names a
     * state whose "default" connector is the target. "s.c" means connector c of state s. The
     * target must exist and must not be the connector itself.
     */
    private static void checkOutputAttribute(ComponentMetaData meta,
                                             ComponentOutputConnector con)
        throws ParseException {

        String spt = con.getStreamPassThrough();
        if (spt != null) {
            ConnectorSet ins = meta.getInputConnectorSet();
            if (ins == null || ins.getConnector(spt) == null)
                throw new ParseException(2068,spt);
        }

        // check ref
        String ref = con.getReferenceConnectorName();
        if (ref != null) {
            ConnectorSet cs = null;
            String name = null;

            int idx = ref.indexOf('.');
            if (idx == -1) {                                // connector name or state name
                // Check Local state..
                if (con.getOwner().getConnectorCount() > 1) {
                    cs = con.getOwner();
                    name = ref;
                } else {
                    cs = meta.getOutputConnectorSet(ref);
                    name = "default";
                }
            } else {                                        // "state.connector" reference
                // Only the first dot splits the reference, so "s.a.b" looks for connector "a.b" in
                // state "s".
                name = ref.substring(idx + 1);
                cs = meta.getOutputConnectorSet(ref.substring(0, idx));
            }

            if (cs == null)
                throw new ParseException(2071, meta.getName());

            ComponentOutputConnector target = (ComponentOutputConnector)cs.getConnector(name);
            boolean ret = target != null && target != con;

            if (ret == false)
                throw new ParseException(2071, meta.getName());

            // Stores the resolved form, the set's state, a dot, then the name; e.g. ref "err" on a
            // single-connector set becomes the "err" set's state plus ".default".
            con.setReferenceConnectorName(cs.getState() + "." + name);
        }
    }
}
