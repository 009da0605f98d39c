/*
 * Runs a mapping simulation from the editor. It builds a MappingRequest from the pane's input
 * table and output tree, and writes either the mapper component or the composite function being
 * edited as indented XML bytes. It then sends the request through the home node's flow executer
 * and hands the result to the MappingPane. actionPerformed picks the path by the type of the
 * mappings, createRequest fills the fields both paths share, and the create...XML methods build
 * the DOM documents. The helpers further down turn output connectors and stream definitions into
 * fe-prefixed Output and Stream elements.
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

/**
 * Holds only the MappingPane, and mappings, context, tables and result target are read from it
 * each time the action runs, so the action follows whatever the pane currently shows.
 */
public class MappingAction extends AbstractAction {

	private MappingPane mappingPane;

	public MappingAction( MappingPane mp ) {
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

	/**
	 * Any mappings that are not FlowMappings take the composite function path; if they are not a
	 * CompositeFunction either, createRequest returns null there and nothing happens.
	 */
	public void actionPerformed( ActionEvent event ) {
		if( getMappings() instanceof FlowMappings ) {
			//MapperComponent
			actionMapperComponent( event );
		} else {
			//CompositeFunction
			actionCompositeFunction( event );
		}
	}

	/**
	 * The executer is looked up on every call from the home node of the mappings' context; the
	 * result or a FlowClientException comes straight from executeMapper.
	 */
	MappingResult execute( MappingRequest request ) throws FlowClientException {
		HomeNode hn = ContextUtil.getHomeNode( getMappings().getContext() );
		FlowExecuter exec = hn.getFlowExecuter();
		return exec.executeMapper( request );
	}

	public void actionMapperComponent( ActionEvent event ) {

		MappingRequest request = createRequest();
		// A null request means no home node was found or the mappings type is not handled, so the
		// action ends without a message.
		if( request == null ) {
			return;
		}
		FlowMappings mappings = (FlowMappings) getMappings();
		// The mapper component is found in the parent flow under the same name as the mappings,
		// and its object name becomes the request's target.
		Component mapper = mappings.getParent().getComponent( mappings.getName() );
		request.setTargetName( mapper.getObjectName() );

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStreamByStream os = new OutputStreamByStream( out );
		try {
			XMLWriter writer = new XMLWriter( os );
			writer.setIndent( true );
			writer.write( createMapperXML( mapper ) );

		} finally {
			// The stream is closed in finally before the buffer is read below, so the bytes taken
			// hold the whole written document.
			os.close();
		}
		// Only a FlowClientException is shown in an error dialog; when it occurs the pane keeps
		// its previous result.
		try {
			request.setXMLBytes( out.toByteArray() );
			MappingResult result = execute( request );
			mappingPane.setResult( result );
		} catch( FlowClientException e ) {
			MessageDialog.showError( e );
		}
	}

	public void actionCompositeFunction( ActionEvent event ) {

		MappingRequest request = createRequest();
		if( request == null ) {
			return;
		}
		// This cast holds because createRequest returns null for mappings that are neither
		// FlowMappings nor CompositeFunction.
		CompositeFunction func = (CompositeFunction) getMappings();

		request.setTargetName( func.getName() );

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStreamByStream os = new OutputStreamByStream( out );
		try {
			XMLWriter writer = new XMLWriter( os );
			writer.setIndent( true );
			writer.write( createCompositeFunctionXML( func ) );
		} finally {
			os.close();
		}
		try {
			request.setXMLBytes( out.toByteArray() );
			mappingPane.setResult( execute( request ) );
		} catch( FlowClientException e ) {
			MessageDialog.showError( e );
		}
	}

	/**
	 * Returns null when the context has no home node or the mappings are of another type;
	 * otherwise the request carries user, project, flow and file names, the input items from the
	 * input table and an output cell tree rebuilt from the pane's output list.
	 */
	public MappingRequest createRequest() {
		Mappings mappings = getMappings();
		HomeNode hn = ContextUtil.getHomeNode( mappings.getContext() );
		if( hn == null ) {
			return null;
		}
		MappingRequest request = new MappingRequest();
		request.setUserName( hn.getUserName() );

		// For a flow mapper the project name and file path come from the flow's owner project, and
		// the parameters start as an empty VariableList.
		if( mappings instanceof FlowMappings ) {
			Flow flow = ( (FlowMappings) mappings ).getParent();
			request.setProjectName( flow.getOwnerProject().getName() );
			request.setParentFileName( flow.getOwnerProject().getFilePath() );
			request.setFlowName( flow.getName() );
			request.setParams( new VariableList() );
		} else if( mappings instanceof CompositeFunction ) {
			CompositeFunction cf = (CompositeFunction) mappings;
			// Composite functions run under request type 2 with fixed project and flow names;
			// without an owner library the parent file name stays unset.
			request.setMappingRequestType( 2 );
			// CompositeFunction
			request.setProjectName( "FunctionLibProject" );
			request.setFlowName( "FunctionLibFlow" );
			if( cf.getOwnerLib() != null ) {
				//CompositeFunctionのParentFileNameを設定する
				request.setParentFileName( cf.getOwnerLib().getFilePath() );
			}
		} else {
			return null;
		}
		request.setStream( null );
		request.setLoginUserAsExecuteUser( false );
		// The input table's model must be a MappingTableModel, or this cast throws
		// ClassCastException.
		request.setInputCellItem( ( (MappingTableModel) getMappingPane().getInputTable().getModel() ).getRequestItems() );

		// root cell of the output items
		CellItem outputItem = new CellItem( "Root", null, 1000 );
		for( MappingExpandItem itm : getMappingPane().getOutputList() ) {
			outputItem.addChild( creataAddCellItemFromMappingExpandItem( itm ) );
		}

		request.setOutputCellItem( outputItem );
		return request;
	}

	/**
	 * Copies the item's name and cell type depth first into a new CellItem tree with null values;
	 * an item with no children becomes a leaf.
	 */
	private CellItem creataAddCellItemFromMappingExpandItem( MappingExpandItem itm ) {
		CellItem cell = new CellItem( itm.getName(), null, itm.getCellType() );
		int count = itm.getChildCount();
		for( int i = 0; i < count; i++ ) {
			MappingExpandItem c = (MappingExpandItem) itm.getChild( i );
			CellItem cItem = creataAddCellItemFromMappingExpandItem( c );
			cell.addChild( cItem );
		}
		return cell;
	}

	/**
	 * Wraps the serialized function in a FunctionLib root with a fixed library name, the three
	 * prefix declarations and version 2.0; the id is a new UUID on each call, so each run sends a
	 * fresh id.
	 */
	Document createCompositeFunctionXML( CompositeFunction function ) {
		Document doc = DOMUtil.newInstance().createDocument();
		Element root = doc.createElementNS( "http://www.vendor.example/suite/flowengine", "fe:FunctionLib" );
		root.setAttribute( "name", "SimulateMappingLib" );
		root.setAttribute( "id", ( new UUID() ).toString() );
		root.setAttribute( "xmlns:fe", "http://www.vendor.example/suite/flowengine" );
		root.setAttribute( "xmlns:fb", "http://www.vendor.example/suite/flowbuilder" );
		root.setAttribute( "xmlns:mp", "http://www.vendor.example/suite/mapper" );
		root.setAttribute( "version", "2.0" );
		root.setAttributeNS( "http://www.vendor.example/suite/flowbuilder", "fb:version", "2.0" );
		CompositeFunctionSerializer functionSerializer = new CompositeFunctionSerializer( doc );
		Element cfunc = functionSerializer.serialize( function );
		root.appendChild( cfunc );
		doc.appendChild( root );
		return doc;
	}

	/**
	 * Builds a Project root at version 1.0 holding one Flow element, and the mapper serialized by
	 * MappingComponentSerializer with this action's context and pane goes inside that Flow.
	 */
	Document createMapperXML( Component mapper ) {
		Document doc = DOMUtil.newInstance().createDocument();
		Element root = doc.createElementNS( "http://www.vendor.example/suite/flowengine", "fe:Project" );
		root.setAttribute( "xmlns:fe", "http://www.vendor.example/suite/flowengine" );
		root.setAttribute( "xmlns:fb", "http://www.vendor.example/suite/flowbuilder" );
		root.setAttribute( "xmlns:mp", "http://www.vendor.example/suite/mapper" );
		root.setAttribute( "version", "1.0" );
		root.setAttributeNS( "http://www.vendor.example/suite/flowbuilder", "fb:version", "1.0" );

		// Flow gets the root's namespace URI but no prefix, unlike the elements made by
		// createElement.
		Element flow = doc.createElementNS( root.getNamespaceURI(), "Flow" );
		root.appendChild( flow );

		MappingComponentSerializer componentSerializer = new MappingComponentSerializer( doc, getContext(), mappingPane );
		Element component = componentSerializer.serialize( mapper );
		flow.appendChild( component );
		doc.appendChild( root );
		return doc;
	}

	/**
	 * Returns true at the first output connector, in any output connector set, whose stream
	 * definition has a sync definition; a component with no output connector sets gives false.
	 * Each connector must be a ComponentOutputConnector or the cast throws.
	 */
	boolean hasSyncDefStream( Component c ) {
		int len;
		len = c.getOutputConnectorSetCount();
		for( int i = 0; i < len; i++ ) {
			ConnectorSet cs = c.getOutputConnectorSet( i );
			Connector[] cons = cs.getConnectors();
			for( int j = 0; j < cons.length; j++ ) {
				ComponentOutputConnector con = (ComponentOutputConnector) cons[j];
				StreamDefinition sd = con.getStreamDefinition();
				if( sd.getSyncDefinition() != null ) {
					return true;
				}
			}
		}
		return false;
	}

	Element createOutputElement( ComponentOutputConnector con, Document doc, String nameSpace ) {
		Element ret;

		ret = createElement( nameSpace, "Output", doc );

		// The state, name and alias attributes are written only when they differ from the
		// defaults: a non-default owner state, a non-default connector, a non-null alias.
		if( !ConnectorSet.STATE_DEFAULT.equals( con.getOwner().getState() ) ) {
			ret.setAttribute( "state", con.getOwner().getState() );
		}

		if( !con.isDefaultConnector() ) {
			ret.setAttribute( "name", con.getName() );
		}
		if( con.getAlias() != null ) {
			ret.setAttribute( "alias", con.getAlias() );
		}
		StreamDefinition sd = con.getStreamDefinition();
		// When a sync definition exists it is written in place of the connector's own stream
		// definition.
		if( sd.getSyncDefinition() == null ) {
			ret.appendChild( createStreamDefinition( sd, doc, nameSpace ) );
		} else {
			ret.appendChild( createStreamDefinition( sd.getSyncDefinition(), doc, nameSpace ) );
		}
		return ret;
	}

	/**
	 * Writes the stream type as the format attribute, then one Property element for each remaining
	 * property, then a FieldDef only when a field definition exists and is user definable.
	 */
	Element createStreamDefinition( StreamDefinition sd, Document doc, String nameSpace ) {
		Element ret = createElement( nameSpace, "Stream", doc );

		String format = StreamType.toString( sd.getStreamType() );
		ret.setAttribute( "format", format );

		Iterator it = sd.getProperties();
		while( it.hasNext() ) {
			Property prop = (Property) it.next();
			// Stream type, field count and namespace properties get no Property element; the
			// stream type is carried by the format attribute instead.
			if( ( prop instanceof StreamTypeProperty ) || ( prop instanceof FieldCountProperty )
					|| ( prop instanceof NamespaceProperty ) ) {
				continue;
			}
			Element elProp = createElement( nameSpace, "Property", doc );
			elProp.setAttribute( "name", prop.getName() );
			prop.assignTo( elProp );

			ret.appendChild( elProp );
		}
		FieldDefinition fd = sd.getFieldDefinition();
		if( fd != null && fd.isUserDefinable() ) {
			Element elFieldDef = createElement( nameSpace, "FieldDef", doc );
			fd.assignTo( elFieldDef );

			ret.appendChild( elFieldDef );
		}

		return ret;
	}

	/**
	 * Always uses the fe prefix whatever URI is passed, so the prefix only matches when callers
	 * pass the URI that fe is declared for.
	 */
	Element createElement( String nameSpace, String qName, Document doc ) {
		return doc.createElementNS( nameSpace, "fe:" + qName );
	}

}
