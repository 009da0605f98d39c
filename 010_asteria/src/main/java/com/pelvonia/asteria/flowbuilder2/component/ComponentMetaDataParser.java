/*
 * Builds a ComponentMetaData from a component definition element: the "metadata" attribute picks
 * the metadata class, then type, icon and aspect attributes are read and the base parser walks the
 * children. Input and Output children are routed by processObjectChildElement, which builds one
 * input ConnectorSet and one output ConnectorSet per distinct state, each with optional
 * sub-connectors, field definitions and variables. Problems inside a connector go through
 * processError and the offending piece is dropped, while checks that need the whole component
 * throw ParseException. Those checks run only after processObjectElement returns, because
 * pass-through and reference names may point at connectors declared anywhere in the element.
 */
package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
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
 * ComponentMetaDataParser
 */
public class ComponentMetaDataParser extends BaseObjectMetaDataParser {

	/**
	 * constructor
	 */
	public ComponentMetaDataParser(PropertyFactory factory) {
		super(factory);
	}

	/**
	 * Component 메타데이터 요소를 분석한다.
	 */
	public BaseObjectMetaData parse(Element el) throws ParseException {
		ComponentMetaData meta = null;
		// Without a metadata attribute the plain ComponentMetaData is used; otherwise the named
		// class is instantiated against ComponentMetaData, and a null result stops parsing with an
		// error naming the component and class.
		if (el.getAttributeNode("metadata") == null) {
			meta = new ComponentMetaData();
		}
		else {
			String clazz = el.getAttribute("metadata");
			meta = (ComponentMetaData)ClassUtil.newInstance(clazz, ComponentMetaData.class);
			if (meta == null) {
				throw new ParseException(MF.getFormatString(2267, el.getAttribute("name"), clazz));
			}
		}

		meta.setType(Component.strToType(el.getAttribute("type")));

		// The flag is only touched when the attribute exists, so an absent sptIcon keeps the
		// metadata's own default; any value other than a case-insensitive "true" gives false.
		if (el.getAttributeNode("sptIcon") != null) {
			meta.setDrawStreamPassThroughIcon(Boolean.valueOf(el.getAttribute("sptIcon")));
		}

		processObjectElement(meta, el);

		//Check Connectors
		if (meta.getInputConnectorSet() == null && meta.isInputConnectorRequired()) {
			throw new ParseException(MF.getFormatString(2069, meta.getName()));
		}

		if (meta.getOutputConnectorSetCount() == 0 && meta.isOutputConnectorRequired()) {
			throw new ParseException(MF.getFormatString(2070, meta.getName()));
		}

		//checking connectorSet parameters
		for (int i = 0; i < meta.getOutputConnectorSetCount(); i++) {
			ConnectorSet cs = meta.getOutputConnectorSet(i);
			Connector[] cons = cs.getConnectors();
			for (int j = 0; j < cons.length; j++) {
				ComponentOutputConnector ocon = (ComponentOutputConnector)cons[j];
				checkOutputAttribute(meta, ocon);
			}
		}

		if (el.hasAttribute("aspect")) {
			String s = el.getAttribute("aspect");
			// Only "copy" and "deny" change the mode; any other value is ignored and the mode is
			// left as it was.
			if ("copy".equals(s)) {
				meta.setAspectOperationMode(1);
			}
			else if ("deny".equals(s)) {
				meta.setAspectOperationMode(0);
			}
		}

		return meta;
	}

	/**
	 * 지정된 StreamType 값들에 해당하는 값
	 */
	private int parseStreamType(String str) {
		// Tokens split on ";" are OR-ed together as bit flags, e.g. tokens worth 2 and 4 give 6.
		// An ALL token returns at once; unknown tokens are reported and skipped. If nothing valid
		// remains, including an empty string, the result is 511, the same as ALL.
		int ret = 0;
		StringTokenizer st = new StringTokenizer(str, ";");
		while (st.hasMoreTokens()) {
			String s = (String)st.nextToken();
			if (s.equalsIgnoreCase("ALL")) return 511;
			int n = StreamType.strToType(s);
			if (n == 0) {
				processError(2061, str);
				continue;
			}
			ret |= n;
		}
		if (ret == 0) {
			ret = 511;
		}
		return ret;
	}

	/**
	 * 지정된 StreamType 값들에서 첫번째 값
	 */
	private static int getFirstValueFromStreamType(String str) {
		// Only the first token is looked at: ALL gives 1, an empty string gives 0, anything else
		// is passed to StreamType.strToType unchanged.
		StringTokenizer st = new StringTokenizer(str, ";");
		if (st.hasMoreTokens()) {
			String s = (String)st.nextToken();
			if (s.equalsIgnoreCase("ALL")) return 1;
			return StreamType.strToType(s);
		}
		return 0;
	}

	/**
	 * 지정된 String 값을 연결갯수로 변환한다.
	 */
	private int getAcceptCount(String str) {
		// An empty count means one link and "unbounded" means -1. Zero or a negative other than -1
		// is reported but still returned, so "0" yields 0; text that is not a number is reported
		// and falls back to 1.
		if (str.length() == 0) return 1;
		if (str.equals("unbounded")) return -1;

		try {
			int ret = Integer.parseInt(str);
			if (ret != -1 && ret <= 0) {
				processError(2062, str);
			}
			return ret;
		}
		catch (NumberFormatException e) {
			processError(2062, str);
			return 1;
		}
	}

	/**
	 * input/output 연결자의 위치를 구한다.
	 */
	private int getLocation(String str, int def){
		// Empty or unknown locations fall back to the caller's default, which is 1 for Input and 3
		// for Output.
		if (str == null || str.length() == 0) return def;
		int n = ConnectorSet.strToLocation(str);
		if ( n == 0) {
			processError(2063, str);
			return def;
		}
		return n;
	}

	/**
	 * @see BaseObjectMetaDataParser#processObjectChildElement(BaseObjectMetaData, Element)
	 */
	protected void processObjectChildElement(BaseObjectMetaData meta, Element el) {
		// Child elements with any other name are left alone here.
		if (isTarget(el, "Input")) {
			processInput((ComponentMetaData)meta, el);
		}
		else if (isTarget(el, "Output")) {
			processOutput((ComponentMetaData)meta, el);
		}
	}

	/**
	 * Input Connector를 분석한다.
	 * Input Connector는 하나밖에 지정될 수 없다.
	 * Input Connector 하위에 SubConnector가 지정된다면 처리될 수 있다.
	 */
	private void processInput(ComponentMetaData c, Element el) {
		// Only one Input is allowed; a later one is reported and skipped, keeping the first.
		if (c.getInputConnectorSet() != null) {
			processError(2064);
			return;
		}

		ComponentInputConnector con = new ComponentInputConnector();
		processInputAttribute(con, el);
		int loc = getLocation(el.getAttribute("location"), 1);
		ConnectorSet set = new ConnectorSet(con, loc);

		// FieldDef children belong to the main connector; each SubConnector is added unless
		// processInputSubConnector rejected it with null.
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (isTarget(node, "FieldDef")) {
				processInputFieldDefinition(con, (Element)node);
			}
			else if (isTarget(node, "SubConnector")) {
				ComponentInputConnector sub = processInputSubConnector(set, (Element)node);
				if (sub != null) {
					set.addSubConnector(sub);
				}
			}
		}

		c.setInputConnectorSet(set);
	}

	/**
	 * Input Connector의 Attribute를 처리한다.
	 */
	private void processInputAttribute(ComponentInputConnector con, Element el) {
		// A missing attribute arrives as an empty string, so an absent accept means 511. The
		// default format must overlap the accepted bits, otherwise the first accept token is used;
		// with accept and default both empty this gives 0 & 511 = 0, then the first token of ""
		// gives 0.
		String accept = el.getAttribute("accept");
		con.setAcceptStreamFormat(parseStreamType(accept));
		con.setAcceptLinkCount(getAcceptCount(el.getAttribute("count")));
		con.setDefineStream(Boolean.valueOf(el.getAttribute("defineStream")));

		String def = el.getAttribute("default");
		int nDef = 0;
		if (def.length() > 0) {
			nDef = StreamType.strToType(def);
		}
		if ((nDef & con.getAcceptStreamFormat()) == 0) {
			nDef = getFirstValueFromStreamType(accept);
		}
		con.setDefaultStreamFormat(nDef);
	}

	/**
	 * input sub connector를 생성한다.
	 */
	public ComponentInputConnector createInputConnector(Element el) {
		// With a null set the duplicate-name check is skipped, since there is no set to compare
		// against.
		return processInputSubConnector(null, el);
	}

	/**
	 * Input SubConnector를 분석한다.
	 * accept, count 속성을 처리한다.
	 */
	private ComponentInputConnector processInputSubConnector(ConnectorSet set, Element el) {
		String name = el.getAttribute("name");
		// A name is required and "default" is refused, because "default" is the name
		// checkOutputAttribute uses to find a set's main connector.
		if (name.length() == 0 || name.equals("default")) {
			processError(2000, UI.LABEL_CONNECTOR, name);
			return null;
		}

		// A name already present in the same set is reported and the sub-connector is dropped.
		if (set != null && (set.getConnector(name) != null)) {
			processError(2066, name);
			return null;
		}

		ComponentInputConnector con = new ComponentInputConnector(name);
		processInputAttribute(con, el);

		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (isTarget(node, "FieldDef")) {
				processInputFieldDefinition(con, (Element)node);
			}
		}

		return con;
	}

	/**
	 * Output Connector를 분석한다.
	 * Output Connector는 여러개 지정될 수 있으나, Output 끼리 이름(State)가 달라야 한다.
	 * Output Connector 하위에 SubConnector가 지정된다면 처리될 수 있다.
	 */
	private void processOutput(ComponentMetaData c, Element el) {
		// A missing state becomes STATE_DEFAULT; a state already used by an earlier Output is
		// reported and the later Output is skipped.
		String state = el.getAttribute("state");
		if (state.length() == 0) {
			state = ConnectorSet.STATE_DEFAULT;
		}
		if (c.getOutputConnectorSet(state) != null) {
			processError(2067, state);
			return;
		}

		ConnectorSet ins = c.getInputConnectorSet();
		ComponentOutputConnector con = new ComponentOutputConnector();
		processOutputAttribute(con, el);
		int loc = getLocation(el.getAttribute("location"), 3);

		// An output at the same location as the input is reported and skipped; this check relies
		// on Input having been processed before Output.
		if (ins != null && ins.getLocation() == loc) {
			processError(2063, state);
			return;
		}

		// The first output set that is added is marked as the default set.
		boolean bDefault = (c.getOutputConnectorSetCount() == 0);

		ConnectorSet set = new ConnectorSet(con, loc, state, bDefault);

		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (isTarget(node, "FieldDef")) {
				processOutputFieldDefinition(con, (Element)node);
			}
			else if (isTarget(node, "Variables")) {
				processStreamVariables(con, (Element)node);
			}
			else if (isTarget(node, "SubConnector")) {
				ComponentOutputConnector sub = processOutputSubConnector(set, (Element)node);
				if (sub != null) {
					set.addSubConnector(sub);
				}
			}
		}
		c.addOutputConnectorSet(set);
	}

	/**
	 * Output Connector의 Attribute를 처리한다.
	 */
	private void processOutputAttribute(ComponentOutputConnector con, Element el) {
		// streamPassThrough wins over ref when both are given. A value of "true" becomes
		// "default", the main input connector's name; any other value is kept as a connector name.
		String spt = el.getAttribute("streamPassThrough");
		String ref = el.getAttribute("ref");
		if (spt.length() > 0) {
			if (Boolean.valueOf(spt).booleanValue()) {
				spt = "default";
			}
			con.setStreamPassThrough(spt);
		}
		else if (ref.length() > 0) {
			if (Boolean.valueOf(ref).booleanValue()) {
				ref = "default";
			}
			con.setReferenceConnectorName(ref);
		}
		String accept = el.getAttribute("accept");
		con.setAcceptStreamFormat(parseStreamType(accept));
		con.setAllowAny(Boolean.valueOf(el.getAttribute("allowAny")));

		String def = el.getAttribute("default");
		int nDef = 0;
		if (def.length() > 0) {
			nDef = StreamType.strToType(def);
		}
		// Same fallback as for input: a default outside the accepted bits is replaced by the first
		// accept token.
		if ((nDef & con.getAcceptStreamFormat()) == 0) {
			nDef = getFirstValueFromStreamType(accept);
		}
		con.setDefaultStreamFormat(nDef);

		String loop = el.getAttribute("loop");
		con.setLoopProcess(Boolean.valueOf(loop));
	}

	/**
	 * Output SubConnector를 생성한다
	 */
	public ComponentOutputConnector createOutputConnector(Element el) {
		// Passing null skips the duplicate-name check, as for input sub-connectors.
		return processOutputSubConnector(null, el);
	}

	/**
	 * Output Sub Connector를 분석한다.
	 * Output Connector 하위에 Sub Connector가 지정된다면 처리될 수 있다.
	 * Output Connector에 이미 지정된 이름이 재정될 수 없다.
	 */
	private ComponentOutputConnector processOutputSubConnector(ConnectorSet outs, Element el) {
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
		processOutputAttribute(con, el);

		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (isTarget(node, "FieldDef")) {
				processOutputFieldDefinition(con, (Element)node);
			}
			else if (isTarget(node, "Variables")) {
				processStreamVariables(con, (Element)node);
			}
		}

		return con;
	}

	/**
	 * Input Connector의 Field Definition정보를 처리한다.
	 */
	private void processInputFieldDefinition(ComponentInputConnector con, Element el) {
		// Field definitions are only taken when defineStream is true; processInputAttribute sets
		// that flag before the child loop, so the order of the calls matters.
		if (!con.isDefineStream()) {
			processError(2072, con.getName());
			return;
		}

		StreamDefinition sd = new StreamDefinition(con, false);
		FieldDefinition fd = sd.getFieldDefinition();
		fd.assign(el);

		if (el.getAttributeNode("readonly") != null) {
			processFieldDefinitionReadOnly(sd, fd,
			                               el.getAttribute("readonly"));
		}
		con.setStreamDefinition(sd);
	}

	/**
	 * Output Connector의 Field Definition정보를 처리한다.
	 */
	private void processOutputFieldDefinition(ComponentOutputConnector con, Element el) {
		// A pass-through or reference connector gets its stream from another connector, so it
		// cannot define its own fields.
		if (con.isStreamPassThrough() || con.isReferenceStreamDef()) {
			processError(2072, con.getName());
			return;
		}

		StreamDefinition sd = new StreamDefinition(con, con.isAllowAny());
		FieldDefinition fd = sd.getFieldDefinition();
		// If the new StreamDefinition supplies no FieldDefinition there is nothing to assign to,
		// so the FieldDef is reported and ignored.
		if (fd == null) {
			processError(2072, con.getName());
			return;
		}

		fd.assign(el);

		if (el.getAttributeNode("readonly") != null) {
			processFieldDefinitionReadOnly(sd, fd,
			                               el.getAttribute("readonly"));
		}

		con.setDefinedStreamDefinition(sd);
	}

	/**
	 * "readonly" attribute 값을 처리한다.
	 * "true, false" 는 스트림 또는 태이블 전체를 의미하며, 그렇지 않다면
	 * 지정된 태이블을 읽기 전용 컬럼으로 처리한다.
	 */
	private void processFieldDefinitionReadOnly(final StreamDefinition sd,
	                                            final FieldDefinition fd,
	                                            final String value) {
		// "true" and "false" (any case) set read-only for the whole definition. Otherwise the
		// value is split on ";" or ","; the exact token "Stream" marks only the stream read-only
		// and every other token is looked up and added as a read-only column.
		if ("true".equalsIgnoreCase(value)) {
			sd.setReadOnly(true);
		}
		else if ("false".equalsIgnoreCase(value)) {
			sd.setReadOnly(false);
		}
		else {
			StringTokenizer st = new StringTokenizer(value, ";,");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.equals("Stream")) {
					sd.setStreamReadOnly(true);
				}
				else {
					fd.addReadOnlyColumn(DefinitionConstants.FIELD_DEFINITION_READONLY_VALUES.valueOf(token));
				}
			}
		}
	}

	/**
	 * Output Connector의 Stream Variables 정보를 처리한다.
	 */
	private void processStreamVariables(ComponentOutputConnector con, Element el) {
		// Variables get a FieldDefinition of their own, kept apart from the connector's stream
		// definition.
		FieldDefinition fd = new FieldDefinition();
		fd.assign(el);
		con.setStreamVariables(fd);
	}

	/**
	 * Meta Data Processing 이 종료된 후에 output 설정을 검사한다.
	 */
	private static void checkOutputAttribute(ComponentMetaData meta, ComponentOutputConnector con)
			throws ParseException {
		//check stream pass through
		String spt = con.getStreamPassThrough();
		// A pass-through name must match a connector in the input set, otherwise parsing fails.
		if (spt != null) {
			ConnectorSet ins = meta.getInputConnectorSet();
			if (ins == null || ins.getConnector(spt) == null) {
				throw new ParseException(2068, spt);
			}
		}

		//check reference connector name
		String ref = con.getReferenceConnectorName();
		if (ref != null) {
			ConnectorSet cs = null;
			String name = null;
			// Without a dot, a reference points into the connector's own set when that set has
			// several connectors; otherwise it names a state whose "default" connector is used.
			// With a dot it reads "state.name". E.g. "err" on a single-connector set resolves to
			// set "err", connector "default".
			int idx = ref.indexOf('.');
			if (idx == -1) {
				if (con.getOwner().getConnectorCount() > 1) {
					cs = con.getOwner();
					name = ref;
				}
				else {
					cs = meta.getOutputConnectorSet(ref);
					name = "default";
				}
			}
			else {
				name = ref.substring(idx + 1);
				cs = meta.getOutputConnectorSet(ref.substring(0, idx));
			}

			if (cs == null) {
				throw new ParseException(2071, meta.getName());
			}
			ComponentOutputConnector target = (ComponentOutputConnector)cs.getConnector(name);
			// A reference that is missing or points back to the same connector is rejected.
			boolean ret = (target != null && target != con);
			if (!ret) {
				throw new ParseException(2071, meta.getName());
			}
			// The reference is stored in qualified form, e.g. "err.default", so later users need
			// not resolve it again.
			con.setReferenceConnectorName(cs.getState() + "." + name);
		}
	}
}
