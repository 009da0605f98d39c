/*
 * Builder-side client for plugin calls about owners and their contents. Each public method builds
 * a PluginRequest with the method name and its arguments, sends it through PluginUtil.pluginCall,
 * and reads the returned XML. List results are parsed from Tab/Row/D elements into Row objects in
 * a ContentsList, which also keeps any NextMarker for paging. Delete calls read a true/false text
 * from the document root.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import com.pelvonia.asteria.flowbuilder2.plugin.PluginUtil;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Sender {
	private Context			_context;
	public	Sender( Context context ) {
		_context						= context;
	}
	public boolean	deleteContents( int id, String owner, String name ) throws IOException {
		PluginRequest req				= createRequest( id, "deleteContents" );
		req.getParams().putValue( "owner", value( owner ) );
		req.getParams().putValue( "name", value( name ) );
		// Only a root text of exactly "true" counts as success; any other text, including an empty
		// one, yields false.
		return Boolean.TRUE.toString().equals( send( req ).getDocument().getDocumentElement().getTextContent() );
	}
	public Document getContentsDocument( int id, String owner, String name ) throws IOException {
		PluginRequest req				= createRequest( id, "getContents" );
		req.getParams().putValue( "owner", value( owner ) );
		req.getParams().putValue( "name", value( name ) );
		return send( req ).getDocument();
	}
	public List<Row> getRegions() throws IOException {
		PluginRequest req				= createRequest( -1, "getRegions" );
		// Regions come back in the same Tab/Row layout as other lists, so the shared parser is
		// reused.
		return parseContentsListDocument( send( req ).getDocument() );
	}
	public ContentsList<Row> getContentsList( int id, String owner ) throws IOException {
		PluginRequest req				= createRequest( id, "getContentsList" );
		req.getParams().putValue( "owner", value( owner ) );
		return parseContentsListDocument( send( req ).getDocument() );
	}
	public ContentsList<Row> getOwnerList( int id, String prefix, String marker ) throws IOException {
		PluginRequest req				= createRequest( id, "getOwnerList" );
		// prefix and marker are optional: a null value leaves that parameter out of the request
		// entirely.
		if( prefix != null )				req.getParams().putValue( "prefix", value( prefix ) );
		if( marker != null )				req.getParams().putValue( "marker", value( marker ) );
		return parseContentsListDocument( send( req ).getDocument() );
	}
	public Row	createOwner( int id, String name, String region ) throws IOException {
		PluginRequest req				= createRequest( id, "createOwner" );
		req.getParams().putValue( "name",   value( name ) );
		req.getParams().putValue( "region", value( region ) );
		ContentsList<Row> list			= parseContentsListDocument( send( req ).getDocument() );
		// Returns the first parsed row, or null when the reply holds no rows.
		return list.isEmpty() ? null : list.get( 0 );
	}
	public boolean deleteOwner( int id, String name ) throws IOException {
		PluginRequest req				= createRequest( id, "deleteOwner" );
		req.getParams().putValue( "name", value( name ) );
		return Boolean.TRUE.toString().equals( send( req ).getDocument().getDocumentElement().getTextContent() );
	}
	
	/**
	 * The request is addressed to the component's name. The connection name is sent when the
	 * context has one, otherwise the access-information string, never both. The id parameter is
	 * always added.
	 */
	protected PluginRequest createRequest( int id, String method ) {
		PluginRequest request			= new PluginRequest( _context.getComponentName() );
		VariableList params				= new VariableList( );
		params.putValue( PluginBase.PARAM_METHOD, value( method ) );
		if( _context.getConnectionName() == null ) {
			params.putValue( PluginBase.PARAM_ACCESS_INFORMATION, value( _context.getAccessInformationProperties( ) ) );
		}
		else {
			params.putValue( PluginBase.PARAM_CONNECTION, value( _context.getConnectionName() ) );
		}
		params.putValue( "id", value( id ) );
		request.setParams( params );
		return request;
	}
	private Value	value( int num ) {
		return value( Integer.valueOf( num ) );
	}
	private Value	value( Integer num ) {
		return new Value( num );
	}
	private Value	value( String value ) {
		return new Value( value );
	}
	private PluginResponse	send( PluginRequest request ) throws IOException {
		return PluginUtil.pluginCall( request );
	}
	/**
	 * Uses a handler that makes plain Row objects and ignores every non-D child, including
	 * whitespace text nodes between elements.
	 */
	private ContentsList<Row> parseContentsListDocument( Document doc ) {
		return	parseContentsListDocument( doc, new SenderBase.RowHandler() {
			public Row newRow() {
				return new Row();
			}
			public void parseElement(Node node, Row currentRow) {
			}
		});
	}
	/**
	 * Walks only the direct children of the root. Each Tab yields one Row per Row child, with the
	 * D texts in document order as that row's data. A NextMarker child sets the paging marker, and
	 * the last one wins if several occur. Example:
	 * <Contents><Tab><Row><D>a</D><D>b</D></Row></Tab></Contents> gives one Row with data [a, b]
	 * and no marker.
	 */
	private ContentsList<Row> parseContentsListDocument( Document doc, SenderBase.RowHandler handler ) {
		ContentsList<Row> list			= new ContentsList<Row>();
		ArrayList<String> row			= new ArrayList<String>();
		for( Node node = doc.getDocumentElement().getFirstChild();node != null;node = node.getNextSibling() ) {
			if( node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals( PluginBase.ELEMENT_TABLE ) ){
				
				Node table				= node.getFirstChild();
				Row currentRow			= null;
				for( ;table != null;table = table.getNextSibling() ) {
					if( table.getNodeType() == Node.ELEMENT_NODE && table.getLocalName().equals( PluginBase.ELEMENT_ROW ) ){
						// The scratch list is reused across rows; toArray copies its contents into
						// a new array for each row, so earlier rows keep their own data.
						row.clear( );
						currentRow			= handler.newRow( );
						for( Node data = table.getFirstChild();data != null;data = data.getNextSibling() ) {
							if( data.getNodeType() == Node.ELEMENT_NODE && data.getLocalName().equals( PluginBase.ELEMENT_DATA ) ) {
								row.add( data.getTextContent() );
							}
							else {
								handler.parseElement( data, currentRow );
							}
						}
						currentRow.setData( row.toArray( new String[ row.size() ] ) );
						list.add( currentRow );
					}
				}
			}
			else if( node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals( PluginBase.ELEMENT_NEXT_MARKER ) ) {
				list.setNextMarker( node.getTextContent() );
			}
		}
		return list;
	}
}
