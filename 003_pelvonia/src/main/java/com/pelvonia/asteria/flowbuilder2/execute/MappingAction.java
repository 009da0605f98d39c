/*
 * Runs a mapping test from a MappingPane. It builds a MappingRequest from the pane's input table
 * and output tree, serializes the mapping target into an XML document, sends both through the home
 * node's FlowExecuter, and hands the MappingResult back to the pane. actionPerformed picks a path
 * by the Mappings type: a FlowMappings belongs to a mapper component in a flow and is wrapped in a
 * Project/Flow document, and anything else goes the composite-function way inside a FunctionLib
 * document. Mappings of neither kind stop early because createRequest returns null for them.
 * Client errors are shown in an error dialog rather than thrown.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappings;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunctionSerializer;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.stream.FieldCountProperty;
import com.pelvonia.asteria.flowbuilder2.stream.NamespaceProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.StreamTypeProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowengine2.client.FlowClientException;
import com.pelvonia.asteria.flowengine2.execute.MappingResult;
import com.pelvonia.asteria.flowengine2.interfaces.CellItem;
import com.pelvonia.asteria.flowengine2.interfaces.MappingRequest;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.gui.property.Property;
import com.pelvonia.ipex.stream.OutputStreamByStream;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.swing.AbstractAction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MappingAction extends AbstractAction
{
	/**
	 * Source of the context, mappings, input table and output list, and receiver of the result.
	 */
	private MappingPane mappingPane;

	public MappingAction(MappingPane mp) {
		super();
		mappingPane = mp;
	}

	public MappingSimulateContext getContext() {
		return mappingPane.getContext();
	}

	public Mappings getMappings() {
		return mappingPane.getMappings();
	}

	public MappingPane getMappingPane() {
		return mappingPane;
	}

	public void actionPerformed(ActionEvent event) {
		if ( this.getMappings() instanceof FlowMappings ) {
			actionMapperComponent(event);
		} else {
			actionCompositeFunction(event);
		}
	}

	/**
	 * Looks up the home node from the mappings' context, the same lookup createRequest has already
	 * checked for null before either action path reaches this call.
	 */
	MappingResult execute(MappingRequest request) throws FlowClientException {
		HomeNode hn = ContextUtil.getHomeNode(this.getMappings().getContext());
		FlowExecuter exec = hn.getFlowExecuter();
		return exec.executeMapper(request);
	}

	/**
	 * Order matters: the request is built first, then the mapper is serialized, and only then are
	 * the bytes attached and the request executed.
	 */
	public void actionMapperComponent(ActionEvent event) {

		MappingRequest request = createRequest();
		if (request == null) {
			return;
		}

		FlowMappings mappings = (FlowMappings)this.getMappings();
		// The mapper component is found in the owning flow under the mappings' name; the request
		// targets that component's object name.
		Component mapper = mappings.getParent().getComponent(mappings.getName());
		request.setTargetName(mapper.getObjectName());

		// The XML is written into memory; closing in finally closes the stream even if writing
		// throws, and the bytes are read only after the close.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStreamByStream os = new OutputStreamByStream(out);

		try {
			XMLWriter writer = new XMLWriter(os);
			writer.setIndent(true);
			writer.write(this.createMapperXML(mapper));
		} finally {
			os.close();
		}

		try {
			request.setXMLBytes(out.toByteArray());
			MappingResult result = this.execute(request);
			mappingPane.setResult(result);

		} catch(FlowClientException e) {
			MessageDialog.showError(e);
		}
	}

	/**
	 * Same sequence as the mapper path, but the target name is the function's own name and the
	 * document is a FunctionLib.
	 */
	public void actionCompositeFunction(ActionEvent event) {
		MappingRequest request = this.createRequest();
		if (request == null) {
			return;
		}

		CompositeFunction func = (CompositeFunction)this.getMappings();
		request.setTargetName(func.getName());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStreamByStream os = new OutputStreamByStream(out);

		try {
			XMLWriter writer = new XMLWriter(os);
			writer.setIndent(true);
			writer.write(this.createCompositeFunctionXML(func));
		} finally {
			os.close();
		}

		try {
			request.setXMLBytes(out.toByteArray());
			mappingPane.setResult(this.execute(request));
		} catch(FlowClientException e) {
			MessageDialog.showError(e);
		}
	}

	/**
	 * Returns null when the mappings' context has no home node or the mappings are neither kind;
	 * both action paths treat null as "do nothing". The flow case fills project, project file
	 * path, flow name and an empty parameter list. The composite case uses fixed project and flow
	 * names, and sets the parent file only when the function has an owner library.
	 */
	public MappingRequest createRequest() {
		Mappings mappings = getMappings();
		HomeNode hn = ContextUtil.getHomeNode(mappings.getContext());
		if (hn == null) {
			return null;
		}

		MappingRequest request = new MappingRequest();
		request.setUserName(hn.getUserName());

		if ( mappings instanceof FlowMappings ) {
			Flow flow = ((FlowMappings)mappings).getParent();

			request.setProjectName(flow.getOwnerProject().getName());
			request.setParentFileName(flow.getOwnerProject().getFilePath());
			request.setFlowName(flow.getName());
			request.setParams(new VariableList());
		} else if ( mappings instanceof CompositeFunction ) {
			CompositeFunction cf = (CompositeFunction)mappings;
			// request type 2: composite function test mapping
			request.setMappingRequestType(2);
			request.setProjectName("FunctionLibProject");
			request.setFlowName("FunctionLibFlow");
			if (cf.getOwnerLib() != null) {
				request.setParentFileName(cf.getOwnerLib().getFilePath());
			}
		} else {
			return null;
		}
		// The fields from here on are shared by both kinds: no stream, and the logged-in user is
		// not used as the executing user.
		request.setStream(null);
		request.setLoginUserAsExecuteUser(false);
		request.setInputCellItem(((MappingTableModel)getMappingPane().getInputTable().getModel()).getRequestItems());
		// The output side is a single root cell whose children mirror the pane's output list, each
		// converted with its whole subtree.
		CellItem outputItem = new CellItem("Root", null, 1000);
		for (MappingExpandItem itm : getMappingPane().getOutputList()) {
			outputItem.addChild(creataAddCellItemFromMappingExpandItem(itm));
		}
		request.setOutputCellItem(outputItem);
		return request;
	}
	/**
	 * Recursive depth-first copy that keeps name, cell type and child order; values are left null,
	 * since only the shape of the output is requested.
	 */
	private CellItem creataAddCellItemFromMappingExpandItem(MappingExpandItem itm) {
		CellItem cell = new CellItem(itm.getName(),null, itm.getCellType());
		int count = itm.getChildCount();
		for (int i = 0; i < count; i++) {
			MappingExpandItem c = (MappingExpandItem)itm.getChild(i);
			CellItem cItem = creataAddCellItemFromMappingExpandItem(c);
			cell.addChild(cItem);
		}
		return cell;
	}
	/**
	 * Wraps the serialized function in a FunctionLib root with a fixed name and version 2.0; the
	 * serializer draws on the context's current layer.
	 */
	Document createCompositeFunctionXML(CompositeFunction function) {
		Document doc = DOMUtil.newInstance().createDocument();
		Element root = doc.createElementNS("http://ns.vendor.example/flowengine", "fe:FunctionLib");
		root.setAttribute("name", "SimulateMappingLib");
		// A new UUID on every call, so no two generated documents share an id.
		root.setAttribute("id", (new UUID()).toString());
		root.setAttribute("xmlns:fe", "http://ns.vendor.example/flowengine");
		root.setAttribute("xmlns:fb", "http://ns.vendor.example/flowbuilder");
		root.setAttribute("xmlns:mp", "http://ns.vendor.example/mapper");

		root.setAttribute("version", "2.0");
		root.setAttributeNS("http://ns.vendor.example/flowbuilder", "fb:version",
				"2.0");

		CompositeFunctionSerializer functionSerializer = new CompositeFunctionSerializer(doc);
		functionSerializer.setLayer(this.getContext().getCurrentLayer());

		Element cfunc = functionSerializer.serialize(function);
		root.appendChild(cfunc);

		// The root is attached to the document only after its children are built; each call
		// returns a new document.
		doc.appendChild(root);
		return doc;
	}

	/**
	 * Builds a Project root (version 1.0) holding one Flow element in the root's namespace, which
	 * in turn holds the serialized mapper component.
	 */
	Document createMapperXML(Component mapper) {
		Document doc = DOMUtil.newInstance().createDocument();
		Element root = doc.createElementNS("http://ns.vendor.example/flowengine", "fe:Project");
		root.setAttribute("xmlns:fe", "http://ns.vendor.example/flowengine");
		root.setAttribute("xmlns:fb", "http://ns.vendor.example/flowbuilder");
		root.setAttribute("xmlns:mp", "http://ns.vendor.example/mapper");

		root.setAttribute("version", "1.0");
		root.setAttributeNS("http://ns.vendor.example/flowbuilder", "fb:version",
				"1.0");

		Element flow = doc.createElementNS(root.getNamespaceURI(), "Flow");
		root.appendChild(flow);

		MappingComponentSerializer componentSerializer = new MappingComponentSerializer(doc, this.getContext(), mappingPane);
		Element component = componentSerializer.serialize(mapper);
		flow.appendChild(component);

		doc.appendChild(root);

		return doc;
	}

	/**
	 * Returns true as soon as any output connector in any output set has a sync definition, and
	 * false when none do or there are no sets; each connector is cast to ComponentOutputConnector.
	 */
	boolean hasSyncDefStream(Component c) {
		int len = c.getOutputConnectorSetCount();
		for (int i = 0; i < len; i++) {
			ConnectorSet cs = c.getOutputConnectorSet(i);
			Connector[] cons = cs.getConnectors();
			for (int j = 0; j < cons.length; j++) {
				ComponentOutputConnector con = (ComponentOutputConnector)cons[j];
				StreamDefinition sd = con.getStreamDefinition();
				if ( sd.getSyncDefinition() != null )
					return true;
			}
		}
		return false;
	}

	/**
	 * Attributes are written only when they differ from the defaults: state when not the default
	 * state, name when not the default connector, alias when non-null. The stream written is the
	 * sync definition if there is one, otherwise the connector's own.
	 */
	Element createOutputElement(ComponentOutputConnector con, Document doc, String nameSpace) {
		Element ret = createElement(nameSpace, "Output", doc);

		if (!ConnectorSet.STATE_DEFAULT.equals(con.getOwner().getState())) {
			ret.setAttribute("state", con.getOwner().getState());
		}
		if (!con.isDefaultConnector()) {
			ret.setAttribute("name", con.getName());
		}
		if (con.getAlias() != null) {
			ret.setAttribute("alias", con.getAlias());
		}

		StreamDefinition sd = con.getStreamDefinition();
		if (sd.getSyncDefinition() == null) {
			ret.appendChild(createStreamDefinition(sd, doc, nameSpace));
		} else {
			ret.appendChild(createStreamDefinition(sd.getSyncDefinition(), doc, nameSpace));
		}

		return ret;
	}

	/**
	 * Skips the stream-type, field-count and namespace properties and writes every other property
	 * as a Property element. A FieldDef element is added only when there is a field definition and
	 * it is user-definable.
	 */
	Element createStreamDefinition(StreamDefinition sd, Document doc, String nameSpace) {
		Element ret = createElement(nameSpace, "Stream", doc);
		String format = StreamType.toString(sd.getStreamType());
		ret.setAttribute("format", format);

		Iterator it = sd.getProperties();
		while ( it.hasNext() ) {
			Property prop = (Property)it.next();
			if (prop instanceof StreamTypeProperty || prop instanceof FieldCountProperty
					|| prop instanceof NamespaceProperty) {
				continue;
			}

			Element elProp = createElement(nameSpace, "Property", doc);
			elProp.setAttribute("name", prop.getName());
			prop.assignTo(elProp);

			ret.appendChild(elProp);
		}

		FieldDefinition fd = sd.getFieldDefinition();
		if (fd != null && fd.isUserDefinable()) {
			Element elFieldDef = createElement(nameSpace, "FieldDef", doc);
			fd.assignTo(elFieldDef);

			ret.appendChild(elFieldDef);
		}

		return ret;
	}

	/**
	 * Always applies the "fe:" prefix, whatever namespace is passed.
	 */
	Element createElement(String nameSpace, String qName, Document doc) {
		return doc.createElementNS(nameSpace, "fe:"+qName);
	}
}
