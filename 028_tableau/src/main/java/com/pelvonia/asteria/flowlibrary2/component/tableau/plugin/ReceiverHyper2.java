/*
 * Answers a getDefinition plugin request by describing the columns of a Hyper file's default table
 * in an XML document. getFile resolves the request's filePath against the project owner's home
 * directory. checkInHomeDirectory then rejects any path outside that directory, and only after
 * that is the file opened through a Hyper process. Each column becomes one Row holding its name
 * and type tag, and Sender.convertToBuckets turns those rows into CategoryField entries.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.tableau.TableauMakeHyper2Component;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.file.FileUtil;
import com.tableau.hyperapi.Catalog;
import com.tableau.hyperapi.Connection;
import com.tableau.hyperapi.CreateMode;
import com.tableau.hyperapi.HyperProcess;
import com.tableau.hyperapi.TableDefinition;
import com.tableau.hyperapi.Telemetry;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReceiverHyper2 extends ReceiverBase2 implements TableauPlugin
{
	/**
	 * Instantiates a new receiver hyper.
	 *
	 * @param ctx the context
	 */
	public ReceiverHyper2(TestContext ctx)
	{
		super(ctx);
	}
	
	@Override
	public PluginResponse getDefinition(final PluginRequest req) throws FlowException
	{
		return response(new Communicate()
		{
			@Override
			public PluginResponse process() throws IOException
			{
				Document doc = getContentsDocument(true);
				
				// A null or empty filePath resolves to the home directory itself.
				String path = req.getParamString("filePath");
				File file = getFile(path);
				checkInHomeDirectory(file);
				
				// The process and the connection are both closed when the block exits, even on
				// error. CreateMode.NONE opens the existing file without creating one.
				try (HyperProcess process = new HyperProcess(Telemetry.SEND_USAGE_DATA_TO_TABLEAU);
					 Connection connection = new Connection(process.getEndpoint(), file.getCanonicalPath(), CreateMode.NONE))
				{
					Catalog catalog = connection.getCatalog();
					TableDefinition tableDef = catalog.getTableDefinition(TableauMakeHyper2Component.DEFAULT_TABLE);
					
                    int columnCount = tableDef.getColumnCount();
                    
                    // The cast assumes that the first child of the root is the table element,
                    // which SenderBase reads as Tab.
                    Element tab = (Element)doc.getDocumentElement().getFirstChild();
                    for (int i = 0; i < columnCount; i++)
                    {
                    	Element row = doc.createElement("Row");
                    	tab.appendChild(row);

                    	TableDefinition.Column column = tableDef.getColumn(i);
                    	
                    	row.appendChild(createDataElement(doc, column.getName().getUnescaped()));
                    	// Only two data elements are written per row, so Sender's r.get(2) gives
                    	// null as the collation for these columns.
                    	row.appendChild(createDataElement(doc, column.getType().getTag().name()));
                    }
				}
                
				return new PluginResponse(doc);
			}
		});
	}
	
	private File getFile(String fileName)
	{
		User user = _context.getProjectOwner();
		
		String path = (fileName == null) ? "" : fileName;
		if (path.length() > 0)
		{
			path = FileUtil.replaceSeparator(path);
		}
		File baseDir = new File(FileUtil.normalizeSeparator(user.getHomeDirectory()));
		File ret = new File(baseDir, path);
		
		return ret;
	}
	
	private void checkInHomeDirectory(File file) throws IOException
	{
		User user = _context.getProjectOwner();
		File baseDir = new File(FileUtil.normalizeSeparator(user.getHomeDirectory())).getCanonicalFile();
		// Both sides are canonical, and Path.startsWith compares whole name elements. With home
		// /h/ab, the file /h/abc/x is rejected and /h/ab/x passes.
		if (!file.getCanonicalFile().toPath().startsWith(baseDir.toPath()))
		{
			throw new IOException("Invalid file path: " + file.getPath());
		}
	}
}
