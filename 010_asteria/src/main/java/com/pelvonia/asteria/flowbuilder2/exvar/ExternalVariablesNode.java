/*
 * Represents an external-variables file as a tree node that loads on demand. open reads the file
 * through the root HomeNode's file manager, parses it into ExternalVariables and wraps it in a
 * context. doSave serializes that context back to indented XML and writes the bytes through the
 * same file manager. The node counts as opened exactly while _context is non-null, and doClose
 * releases and clears it. canClose refuses while an active project references the variables and,
 * with bConfirm, asks about unsaved edits; open, doClose and setFileInfo notify the tree model so
 * the node repaints.
 */
package com.pelvonia.asteria.flowbuilder2.exvar;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextProvider;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.pelvonia.gui.property.inspector.PropertyEditableProvider;
import com.pelvonia.ipex.stream.OutputStreamByStream;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.swing.Icon;

import org.w3c.dom.Document;

public class ExternalVariablesNode extends FileNode
				implements PropertyEditableProvider,ContextProvider, DragGestureListener
{
	private static final Icon CLOSE_ICON = IconConstants.getImageIcon("ExternalVariables.png");
	private static final Icon OPEN_ICON = IconConstants.getImageIcon("ExternalVariables_open.png");
	/**
	 * Non-null only while opened: set by open or by the second constructor, and cleared by
	 * doClose.
	 */
	private ExternalVariablesContext _context = null;
	private FileInfo _fileInfo;

	/**
	 * Builds a closed node for a stored file; the context is created later by open.
	 */
	public ExternalVariablesNode(FileInfo info)
	{
		super(info,OPEN_ICON,CLOSE_ICON);
		_fileInfo = info;
	}

	/**
	 * Builds a node that is already open around in-memory variables; _fileInfo stays null, so
	 * toString shows no revision.
	 */
	public ExternalVariablesNode(HomeNode home,String filepath,ExternalVariables ev)
	{
		super(filepath,OPEN_ICON,CLOSE_ICON);
		_context = new ExternalVariablesContext(home,ev,this);
	}

	public ExternalVariables getExternalVariables()
	{
		return _context==null ? null : _context.getExternalVariables();
	}

	public FileInfo getFileInfo()
	{
		return _fileInfo;
	}

	public void setFileInfo(FileInfo info)
	{
		// Only a different reference triggers a repaint; setting the same object again does
		// nothing.
		if(_fileInfo != info) {
			_fileInfo = info;
			FlowTreeModel model = getModel();
			if(model != null)
				model.nodeChanged(this);
		}
	}

	public PropertyEditable getPropertyEditable()
	{
		return getExternalVariables();
	}

	public boolean isOpened()
	{
		return _context != null;
	}

	public Context getContext()
	{
		return _context;
	}

	public Context open() throws IOException,ParseException
	{
		// Repeated calls return the existing context without reloading the file.
		if(_context != null)
			return _context;
		HomeNode hn = (HomeNode)getRootContext();
		try {
			InputStream is = hn.getFileManager().load(getFilePath());
			// A missing file yields null and leaves the node closed rather than throwing.
			if(is == null) return null;
			try {
				Document doc = DOMUtil.newInstance().parse(is);
				ExternalVariables variables = new ExternalVariablesParser().parse(doc,getFilePath());
				_context = new ExternalVariablesContext(hn,variables,this);
				FlowTreeModel model = getModel();
				if(model != null)
					model.nodeChanged(this);
				return _context;
			} finally {
				// The stream is closed whether parsing succeeds or fails; a failed parse leaves
				// _context null, so the node stays closed.
				is.close();
			}
		} catch(ProcessorException e) {
			// XML processing errors are rethrown as ParseException so callers handle a single
			// parse error type.
			throw new ParseException(e);
		}
	}

	protected void doSave() throws IOException
	{
		// Saving a closed node does nothing, since there is no in-memory model to write.
		if(_context == null) return;

		ExternalVariables ev = _context.getExternalVariables();

		// true makes the serializer include the description element.
		Document doc = new ExternalVariablesSerializer(true).serialize(ev);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		OutputStreamByStream os = new OutputStreamByStream(bos);
		try {
			XMLWriter writer = new XMLWriter(os);
			writer.setIndent(true);
			writer.write(doc);
		} finally {
			os.close();
		}
		// The whole document is buffered in memory first so its byte length can be passed to save.
		byte[] data = bos.toByteArray();
		HomeNode hn = (HomeNode)getRootContext();
		// Writes to the path stored in the variables object rather than to getFilePath().
		hn.getFileManager().save(ev.getFilePath(),new ByteArrayInputStream(data),data.length);
		// Reached only after the write returns; if save throws, the context stays marked modified.
		_context.resetModified();
	}

	public boolean canSave()
	{
		return false;
	}

	public String getLabel()
	{
		return UI.LABEL_EXTERNAL_VARIABLES;
	}

	public boolean canClose(boolean bConfirm)
	{
		if(!isOpened()) return true;

		// A referenced file cannot be closed, whatever bConfirm says.
		if(isReferenced()) return false;
		if(_context.isModified() && bConfirm) {
			String msg = BuilderInfo.getInstance().getFormatString(1009,
										getLabel(),getFilePath());
			// A result of 0 saves and then closes, 1 closes and discards the edits, and any other
			// value cancels the close.
			int ret = MessageDialog.showConfirm(msg,1);
			switch(ret) {

			case 0 :
				try {
					save();
				} catch(IOException e) {

					// A failed save shows the error and keeps the node open so the edits are not
					// lost.
					MessageDialog.showError(e);
					return false;
				}
				break;

			case 1 :
				break;

			default :
				return false;
			}
		}

		return true;
	}

	public String toString()
	{
		String ret = super.toString();
		if(_fileInfo != null) {
			// Appends the committed revision when the file properties carry one, e.g. "label -
			// 42".
			String revision = _fileInfo.getProperty("committedRevision");
			if(revision != null)
				ret += " - " + revision;
		}
		return ret;
	}

	protected void doClose()
	{
		if(_context == null) return;

		_context.release();
		// Clearing after release is what makes isOpened return false.
		_context = null;

		FlowTreeModel model = getModel();
		if(model != null)
			model.nodeChanged(this);
	}

	public Icon getLeafIcon()
	{
		return isOpened() ? getOpenIcon() : getClosedIcon();
	}

	public void dragGestureRecognized(DragGestureEvent dge)
	{
		getRootContext().startDrag(dge,this);
	}

	// ================================================================
	// アクティブな Project で参照されているか調べる
	// ================================================================
	public boolean isReferenced()
	{
		// A closed node has no variables to match, so it never counts as referenced.
		if(!isOpened()) return false;

		ExternalVariables ev = getExternalVariables();
		ProjectManager pm = getRootContext().getProjectManager();
		if(pm == null) return false;
		// Returns true at the first active project that references these variables.
		Iterator it = pm.getActiveProjects();
		while(it.hasNext()) {
			Project project = (Project)it.next();
			if(project.isExternalVariablesReferenced(ev))
				return true;
		}

		return false;
	}
}
