/*
 * Answers a getDefinition plugin request for a TDE extract by listing, in an XML document, the
 * columns of its table named Extract. The filePath parameter is resolved against the project
 * owner's home directory. If its canonical form falls outside that directory, an IOException is
 * thrown, and otherwise the file is opened. Each column becomes a Row of name, type name and
 * collation, and Sender.convertToBuckets maps these in that order onto a CategoryField.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.file.FileUtil;
import com.tableausoftware.TableauException;
import com.tableausoftware.common.Collation;
import com.tableausoftware.extract.Extract;
import com.tableausoftware.extract.Table;
import com.tableausoftware.extract.TableDefinition;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Class ReceiverTde.
 */
public class ReceiverTde extends ReceiverBase implements TableauPlugin
{
	/**
	 * Instantiates a new receiver.
	 *
	 * @param ctx the context
	 */
	public ReceiverTde(TestContext ctx)
	{
		super(ctx);
	}
	
	@Override
	public PluginResponse getDefinition(final PluginRequest req) throws FlowException
	{
		return response(new Communicate()
		{
			@Override
			public PluginResponse process() throws IOException, TableauException
			{
				Document doc = getContentsDocument(true);
				
				String path = req.getParamString("filePath");
				File file = getFile(path);
				checkInHomeDirectory(file);

				// The extract is closed when the block ends, including when reading a column
				// throws.
				try (Extract extract = new Extract(file.getCanonicalPath()))
				{
					// A file without an Extract table yields a document with no rows, which
					// reaches the pane as an empty field list.
					if (extract.hasTable("Extract"))
					{
						Table table = extract.openTable("Extract");
                        TableDefinition tableDef = table.getTableDefinition();
                        
                        int numColumns = tableDef.getColumnCount();
                        
                        Element tab = (Element)doc.getDocumentElement().getFirstChild();
                        for (int i = 0; i < numColumns; i++)
                        {
                        	Element row = doc.createElement("Row");
                        	tab.appendChild(row);
                        	
                        	row.appendChild(createDataElement(doc, tableDef.getColumnName(i)));
                        	row.appendChild(createDataElement(doc, tableDef.getColumnType(i).name()));
                        	String collation = tableDef.getColumnCollation(i).name();
                        	// Binary collation is sent as an empty string, so only other
                        	// collations show a name in the field's Collation value.
                        	if (collation.equals(Collation.BINARY.name()))
                        	{
                        		collation = "";
                        	}
                        	row.appendChild(createDataElement(doc, collation));
                        }
					}
				}
				
				return new PluginResponse(doc);
			}
		});
	}
	
	private File getFile(String fileName)
	{
		User user = _context.getProjectOwner();
		
		// A null fileName is treated as empty, so the result is the home directory itself.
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
		// Path.startsWith compares whole name elements, so for home /h/ab the file /h/abc/x fails
		// and /h/ab/x passes.
		if (!file.getCanonicalFile().toPath().startsWith(baseDir.toPath()))
		{
			throw new IOException("Invalid file path: " + file.getPath());
		}
	}
}
