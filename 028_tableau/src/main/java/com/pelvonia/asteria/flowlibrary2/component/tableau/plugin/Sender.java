package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowlibrary2.component.tableau.CategoryField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class Sender.
 * 
 */
public class Sender extends SenderBase implements TableauPlugin
{
	/**
	 * Instantiates a new sender.
	 * 
	 * @param context the context
	 */
	public Sender(ContextBase context)
	{
		super(context);
	}
	
	/**
	 * Gets the definition.
	 * 
	 * @param fileName the path of the extract file
	 * @return the definition
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public List<CategoryField> getDefinition(String fileName) throws IOException
	{
		// The receiver reads the file path from the "filePath" parameter.
		PluginRequest req = createRequest("getDefinition");
		req.setParamString("filePath", fileName);
		
		return convertToBuckets(parseContentsListDocument(send(req).getDocument()));
	}

	/**
	 * Convert to buckets.
	 *
	 * @param list the list
	 * @return the list
	 */
	private List<CategoryField> convertToBuckets(ContentsList<Row> list)
	{
		List<CategoryField> ret = new ArrayList<>();
		for (Row r: list)
		{
			// The values are name, type and collation. get(2) is null for Hyper rows, which carry
			// only two values. first() throws for a row with no values.
			ret.add(new CategoryField(r.first(), r.get(1), r.get(2)));
		}
		
		return ret;
	}
}
