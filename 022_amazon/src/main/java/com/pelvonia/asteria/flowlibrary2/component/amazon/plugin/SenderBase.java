/*
 * Base for builder-side senders that work from a ContextBase. createRequest sets the method name
 * and either the connection name or the access information as string parameters, and send hands
 * the request to PluginUtil.pluginCall. parseContentsListDocument turns the Tab/Row/D reply into a
 * ContentsList of rows with its NextMarker. Method-specific parameters go on the request between
 * createRequest and send.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import com.pelvonia.asteria.flowbuilder2.plugin.PluginUtil;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SenderBase implements PluginBase {
	
	protected ContextBase _context;

	public	SenderBase( ContextBase context ) {
		_context						= context;
	}
			
	/**
	 * A non-null connection name takes precedence; only when it is null is the access-information
	 * string sent instead.
	 */
	protected PluginRequest createRequest( String method ) {
		PluginRequest request			= new PluginRequest( _context.getComponentName() );
		request.setParamString( PARAM_METHOD, method );
		if( _context.getConnectionName() == null ) {
			request.setParamString( PARAM_ACCESS_INFORMATION, _context.getAccessInformationProperties( ) );
		}
		else {
			request.setParamString( PARAM_CONNECTION, _context.getConnectionName() );
		}
		return request;
	}
	
	protected PluginResponse	send( PluginRequest request ) throws IOException {
		return PluginUtil.pluginCall( request );
	}
	protected ContentsList<Row> parseContentsListDocument( Document doc ) {
		return	parseContentsListDocument( doc, new RowHandler() {
			public Row newRow() {
				return new Row();
			}
			public void parseElement( Node node, Row currentRow ) {
			}
		});
	}
	/**
	 * The handler picks the Row type and sees every non-D child of each Row, so callers can read
	 * extra elements into their own rows, while the D texts still become the row's string data.
	 */
	protected ContentsList<Row>	parseContentsListDocument( Document doc, RowHandler handler ) {
		ContentsList<Row> list			= new ContentsList<Row>();
		ArrayList<String> row			= new ArrayList<String>();
		for( Node node = doc.getDocumentElement().getFirstChild();node != null;node = node.getNextSibling() ) {
			if( node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals( ELEMENT_TABLE ) ){
				
				Node table				= node.getFirstChild();
				Row currentRow			= null;
				for( ;table != null;table = table.getNextSibling() ) {
					if( table.getNodeType() == Node.ELEMENT_NODE && table.getLocalName().equals( ELEMENT_ROW ) ){
						row.clear( );
						currentRow			= handler.newRow( );
						for( Node data = table.getFirstChild();data != null;data = data.getNextSibling() ) {
							if( data.getNodeType() == Node.ELEMENT_NODE && data.getLocalName().equals( ELEMENT_DATA ) ) {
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
			else if( node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals( ELEMENT_NEXT_MARKER ) ) {
				list.setNextMarker( node.getTextContent() );
			}
		}
		return list;
	}
	/**
	 * newRow is called once per Row element before its children are read, and parseElement once
	 * for each non-D child node of that row.
	 */
	interface RowHandler {
		Row		newRow( );
		void	parseElement( Node node, Row currentRow );
	}
}
