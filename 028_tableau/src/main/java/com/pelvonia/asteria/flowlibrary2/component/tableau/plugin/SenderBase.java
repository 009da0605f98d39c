package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

import com.pelvonia.asteria.flowbuilder2.plugin.PluginUtil;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The Class SenderBase.
 * 
 */
public class SenderBase implements PluginBase
{
	/** The _context. */
	protected ContextBase _context;

	/**
	 * Instantiates a new sender base.
	 *
	 * @param context the context
	 */
	public SenderBase(ContextBase context)
	{
		_context = context;
	}
	
	/**
	 * Creates the plugin request.
	 *
	 * @param method the method name
	 * @return the plugin request
	 */
	protected PluginRequest createRequest(String method)
	{
		// The component name addresses the plugin, and "method.name" selects the receiver method.
		PluginRequest request = new PluginRequest(_context.getComponentName());
		request.setParamString("method.name", method);
		
		return request;
	}
	
	/**
	 * Send.
	 *
	 * @param request the request
	 * @return the plugin response
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	protected PluginResponse send(PluginRequest request) throws IOException
	{
		return PluginUtil.pluginCall(request);
	}

	/**
	 * Parses the contents list document.
	 * 
	 * @param doc the doc
	 * @return the contents list
	 */
	protected ContentsList<Row> parseContentsListDocument(Document doc)
	{
		// The default handler ignores every child of a Row that is not a D element.
		return parseContentsListDocument(doc, new RowHandler()
		{
			@Override
			public Row newRow()
			{
				return new Row();
			}
			
			@Override
			public void parseElement(Node node, Row row)
			{
			}
		});
	}
	
	/**
	 * Parses the contents list document.
	 * 
	 * @param doc the doc
	 * @param handler custom handler.
	 * @return the contents list
	 */
	protected ContentsList<Row> parseContentsListDocument(Document doc, RowHandler handler)
	{
		// Walks root, then Tab, then Row, then D. Each Row becomes one entry. A NextMarker element
		// sets the list's marker. Other elements are skipped.
		ContentsList<Row> list = new ContentsList<Row>();
		
		// This buffer is reused for every Row and cleared each time. toArray copies it, so each
		// Row gets its own array.
		ArrayList<String> row = new ArrayList<>();
		
		for (Node node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling())
		{
			// The document must be namespace aware. Otherwise getLocalName is null and equals
			// throws.
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals("Tab"))
			{
				Row rowData = null;
				for (Node table = node.getFirstChild(); table != null; table = table.getNextSibling())
				{
					if (table.getNodeType() == Node.ELEMENT_NODE && table.getLocalName().equals("Row"))
					{
						row.clear();
						
						rowData = handler.newRow();
						
						for (Node data = table.getFirstChild(); data != null; data = data.getNextSibling())
						{
							if (data.getNodeType() == Node.ELEMENT_NODE && data.getLocalName().equals("D"))
							{
								row.add(data.getTextContent());
							}
							else
							{
								// Non-D children, including whitespace text nodes, go to the
								// handler before the row's data is set.
								handler.parseElement(data, rowData);
							}
						}
						
						rowData.setData(row.toArray(new String[row.size()]));
						
						list.add(rowData);
					}
				}
			}
			else if (node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals("NextMarker"))
			{
				// If there are several NextMarker elements, the last one wins.
				list.setNextMarker(node.getTextContent());
			}
		}
		
		return list;
	}
	
	interface RowHandler
	{
		Row newRow();
		void parseElement(Node node, Row row);
	}
}
