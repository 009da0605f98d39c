/*
 * Runs an external program from an object's double-click or context-menu action and passes
 * selected property values through files. setup reads the command, display name, menu label,
 * working directory and the SaveProperty children. On double-click, preExecute writes each listed
 * property into a file in the tool-shed directory. The command then runs while a modal dialog
 * blocks the editor. Afterwards postExecute reads each file back into its property as an undoable
 * change and deletes the file.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.util.MetaData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LaunchExternalApp extends BaseObjectAdapter implements MetaData
{
	private static final String
		A_COMMAND = "command",
		A_APPLICATIONNAME = "appName",
		A_MENUITEM = "menuItem",
		
		E_SAVE_PROPERTY = "SaveProperty",
		
		A_NAME = "name",
		A_FILENAME = "filename",
		A_ENCODING = "encoding",
		A_EXECDIR = "execDir",

		V_TOOLSHED = "toolshedDir",
		V_INSTALL = "installDir";
	
	
	/**
	 * Returns the tool-shed directory, creating it and any missing parents first.
	 */
	protected static File getToolshedDir()
	{
		File dir = ClientPathManager.getToolShedDir();
		dir.mkdirs();
		return dir;
	}
	
	
	private String[] _commandArray = null;
	private String _applicationName = null;
	private String _menuItem = null;
	private PropertyInfo[] _props = null;
	private File _execDir = null;
	

	public LaunchExternalApp()
	{
	}
	
	public void setup(Element el)
	{
		if (el.getAttributeNode(A_COMMAND) != null)
		{
			_commandArray = parseCommand(el.getAttribute(A_COMMAND));
		}
		
		if (el.getAttributeNode(A_APPLICATIONNAME) != null)
		{
			_applicationName = el.getAttribute(A_APPLICATIONNAME);
		}
		
		if (el.getAttributeNode(A_MENUITEM) != null)
		{
			_menuItem = el.getAttribute(A_MENUITEM);
		}
		
		if (el.getAttributeNode(A_EXECDIR) != null)
		{
			String dir = el.getAttribute(A_EXECDIR);
			// "toolshedDir" selects the tool-shed directory. "installDir" leaves _execDir null, so
			// the process starts in this JVM's working directory. Any other value is used only if
			// it names an existing directory; otherwise it also falls back to null.
			if (dir.equals(V_TOOLSHED))
			{
				_execDir = getWorkDir(null);
			}
			else if (!dir.equals(V_INSTALL))
			{
				File execFile = new File(dir);
				if (execFile.exists() && execFile.isDirectory())
				{
					_execDir = execFile;
				}
			}
		}
		
		ArrayList list = new ArrayList();
		for(Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			
			if (E_SAVE_PROPERTY.equals(node.getLocalName()))
			{
				Element elProp = (Element)node;
				
				String prop = elProp.getAttribute(A_NAME);
				String filename = elProp.getAttribute(A_FILENAME);
				String enc = elProp.getAttribute(A_ENCODING);
				// An empty encoding becomes null, which means the platform default charset for
				// both writing and reading.
				if (enc.length() == 0) enc = null;
				
				list.add(new PropertyInfo(prop, filename, enc));
			}
		}
		
		// With no SaveProperty children, _props stays null and the pre- and post-steps do nothing.
		if (list.size() > 0)
		{
			_props = new PropertyInfo[list.size()];
			list.toArray(_props);
		}
	}

	private String[] parseCommand(String command)
	{
		ArrayList list = new ArrayList();
		// Splits on spaces with no quoting, and runs of spaces are skipped, so "tool  -f x" yields
		// three tokens [tool, -f, x] and no argument can contain a space.
		StringTokenizer st = new StringTokenizer(command, " ");
		while (st.hasMoreTokens())
		{
			list.add(st.nextToken());
		}
		
		String[] ret = new String[list.size()];
		return (String[])list.toArray(ret);
	}
	
	public String[] getCommandArray()
	{
		return _commandArray;
	}

	public void setCommandArray(String[] commandArray)
	{
		_commandArray = commandArray;
	}
	
	public File getExecuteDir()
	{
		return _execDir;
	}
	
	public void setExecuteDir(File execDir)
	{
		_execDir = execDir;
	}

	
	public Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}
	
	public void menuPopup(BaseObjectMenuEvent event)
	{
		// Without a menuItem attribute no entry is added; on a read-only holder the entry is shown
		// disabled.
		if (_menuItem != null)
		{
			Action action = getDoubleClickAction(event, _menuItem);
			action.setEnabled(event.isBaseHolderEditable());
			event.addAction(action);
		}
	}
	
	public void onDoubleClick(BaseObjectUndoableEvent e)
	{
		e.getBaseHolder();
		e.getBaseObject();
		
		// A read-only holder ignores the double-click, so neither the files nor the process are
		// touched.
		if (!e.isBaseHolderEditable()) return;
		
		try {
			preExecute(e);
			final Process process = Runtime.getRuntime().exec(_commandArray, null, _execDir);
			// Both output streams are read on background threads so the child cannot stall on a
			// full pipe buffer.
			drain(process.getInputStream());
			drain(process.getErrorStream());

			
			final RunningDialog dlg = new RunningDialog(Application.getInstance().getMainFrame(),
					AppConstants.APPLICATION_NAME, _applicationName);

			// Waits for the process off the calling thread, because the modal setVisible(true)
			// below blocks until this thread hides the dialog through the event queue.
			Thread thread = new Thread()
			{
				public void run()
				{
					try {
						// The two-second pause keeps the dialog up at least that long, even for a
						// process that ends at once.
						sleep(2000);
						process.waitFor();
					} catch (InterruptedException ex) {
						ex.printStackTrace();
						// If the wait is interrupted, the process is destroyed and the dialog
						// still closes.
						process.destroy();
					}
					
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							dlg.setVisible(false);
							dlg.dispose();
						}
					});
				}
			};
			thread.start();
			
			dlg.setVisible(true);
			
			// Reached once the dialog is hidden, which in the normal path follows waitFor, so the
			// process has ended; this class's postExecute does not use the exit value.
			postExecute(e, process.exitValue());
			
		}
		catch (Exception ex)
		{
			// Failures in writing the files, starting the process or reading the results back all
			// end in this one error dialog.
			MessageDialog.showError(ex);
		}
	}
	
	protected void preExecute(BaseObjectUndoableEvent e)
		throws Exception
	{
		if (_props != null)
		{
			BaseObject obj = e.getBaseObject();
			for(int i = 0; i < _props.length; ++i)
			{
				// A configured property that the object lacks is skipped without notice.
				Property prop = obj.getProperty(_props[i].property);
				if (prop != null)
				{
					saveStringToFile(_props[i].filename,
							prop.getValueAsString(),
							_props[i].encoding);
				}
			}
		}
	}
	
	protected void postExecute(BaseObjectUndoableEvent e, int exitValue)
		throws Exception
	{
		if (_props != null)
		{
			BaseObject obj = e.getBaseObject();
			for(int i = 0; i < _props.length; ++i)
			{
				Property prop = obj.getProperty(_props[i].property);
				if (prop != null)
				{
					String filename = _props[i].filename;
					// An empty result file sets the property to null; the returned undo joins the
					// event's undo record.
					e.addUndo(prop.setValueAsString(loadStringFromFile(filename, _props[i].encoding)));
					
					// The file is deleted only after its contents are applied, and only for
					// properties that exist.
					new File(getWorkDir(null), filename).delete();
				}
			}
		}
	}

	
	protected void saveStringToFile(String filename, String text, String encoding)
		throws IOException
	{
		// A null property value is written as an empty file.
		if (text == null) text = "";
		
		byte[] data =
			(encoding == null) ? text.getBytes() : text.getBytes(encoding);
		
		File f = new File(getWorkDir(null), filename);
		
		FileUtil.writeFile(f, data);
	}
	
	protected String loadStringFromFile(String filename, String encoding)
		throws IOException
	{
		File f = new File(getWorkDir(null), filename);
			
		byte[] data = FileUtil.readFile(f);
		// Empty data is returned as null rather than "".
		if (data == null || data.length == 0) return null;
		
		return (encoding == null) ? new String(data) : new String(data, encoding);
		
	}
	
	
	/**
	 * A null path means the tool-shed directory, and a path to a file resolves to its parent
	 * directory; either way the directory is created if missing.
	 */
	protected static File getWorkDir(String workDirPath)
	{
		File dir = null;

		if (workDirPath == null)
		{
			dir = ClientPathManager.getToolShedDir();
		}
		else
		{
			dir = new File(workDirPath);
			if (dir.isFile()) dir = dir.getParentFile();
		}
		
		dir.mkdirs();
		return dir;
	}
	
	private static void drain(final InputStream in)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				byte[] buf = new byte[4096];
				try {
					// Reads and discards data until end of stream; a read error just ends the
					// loop, and the stream is closed in every case.
					while (in.read(buf) != -1) { }
				} catch (IOException ex) {
				} finally {
					try { in.close(); } catch (IOException ex) { }
				}
			}
		};
		// Daemon threads do not keep the JVM alive if the child never closes its streams.
		t.setDaemon(true);
		t.start();
	}
	
	private static class RunningDialog extends JDialog
	{
		public RunningDialog(JFrame frame, String title, String appname)
		{
			super(frame, title, true);
			// The user cannot close this dialog; only the waiting thread hides it when the process
			// ends.
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			
			// The message comes from the builder's resources, formatted with the application name.
			String msg = BuilderInfo.getInstance()
				.getFormatString(2274, appname);
			JTextField label = new JTextField(msg);
			label.setEditable(false);
			getContentPane().add(label);
			
			pack();
			setLocationRelativeTo(frame);
			setResizable(false);
		}
	}

	/**
	 * One SaveProperty entry: the property name, a file name relative to the tool-shed directory,
	 * and an encoding, or null for the platform default.
	 */
	private static class PropertyInfo
	{
		public String property;
		public String filename;
		public String encoding;
		
		public PropertyInfo(String prop, String file, String enc)
		{
			property = prop;
			filename = file;
			encoding = enc;
		}
	}
}
