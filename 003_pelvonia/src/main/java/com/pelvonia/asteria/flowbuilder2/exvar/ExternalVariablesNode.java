/*
 * Tree node for an external-variables file that loads the file into an ExternalVariablesContext on
 * open, writes it back as indented XML on save, and releases it on close. Whether _context is null
 * is the node's whole open state: isOpened, getContext, getExternalVariables, getPropertyEditable
 * and the leaf icon all read it. Closing is refused while any active project references the loaded
 * variables, and unsaved changes can raise a Yes/No/Cancel prompt. After an open, a close or a
 * file-info change, the tree model, when present, is told the node changed so its icon and label
 * redraw.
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
import javax.swing.JOptionPane;

import org.w3c.dom.Document;

public class ExternalVariablesNode extends FileNode implements PropertyEditableProvider, ContextProvider, DragGestureListener {
	private static final Icon CLOSE_ICON = IconConstants.getImageIcon("ExternalVariables.png"); //$NON-NLS-1$
	private static final Icon OPEN_ICON = IconConstants.getImageIcon("ExternalVariables_open.png"); //$NON-NLS-1$

	/**
	 * Null while the file is closed; set by open or by the second constructor and cleared by
	 * doClose.
	 */
	private ExternalVariablesContext _context = null;
	private FileInfo _fileInfo;


	/**
	 * コンストラクタ
	 * @param info
	 */
	public ExternalVariablesNode(FileInfo info) {
		super(info, OPEN_ICON, CLOSE_ICON);
		_fileInfo = info;
	}

	/**
	 * Builds a node that is already open on the given variables; _fileInfo stays null, so toString
	 * adds no revision.
	 */
	public ExternalVariablesNode(HomeNode home, String filepath, ExternalVariables ev) {
		super(filepath, OPEN_ICON, CLOSE_ICON);
		_context = new ExternalVariablesContext(home, ev, this);
	}

	public ExternalVariables getExternalVariables() {
		return _context==null? null: _context.getExternalVariables();
	}

	/**
	 * @see com.pelvonia.asteria.flowbuilder2.file.FileNode#getFileInfo()
	 */
	public FileInfo getFileInfo() {
		return _fileInfo;
	}

	/**
	 * @param info
	 * @see com.pelvonia.asteria.flowbuilder2.file.FileNode#setFileInfo(com.pelvonia.asteria.repository.FileInfo)
	 */
	public void setFileInfo(FileInfo info) {
		// Compared by identity, so the model is notified only when a different object is passed,
		// even if it describes the same file.
		if(_fileInfo!=info) {
			_fileInfo = info;

			FlowTreeModel model = getModel();
			if(model!=null) model.nodeChanged(this);
		}
	}

	public PropertyEditable getPropertyEditable() {
		return getExternalVariables();
	}


	public boolean isOpened() {
		return _context!=null;
	}

	public Context getContext() {
		return _context;
	}

	/**
	 * @throws IOException
	 * @throws ParseException
	 */
	public Context open() throws IOException, ParseException {
		// An open node returns its existing context, so repeated calls never reparse the file or
		// replace the edits held in memory.
		if(_context!=null) return _context;

		HomeNode hn = (HomeNode)getRootContext();

		try {
			InputStream is = hn.getFileManager().load(getFilePath());
			// A null stream leaves the node closed and makes open return null instead of throwing.
			if(is==null) return null;

			try {
				Document doc = DOMUtil.newInstance().parse(is);
				ExternalVariables variables = new ExternalVariablesParser().parse(doc, getFilePath());

				_context = new ExternalVariablesContext(hn, variables, this);
				FlowTreeModel model = getModel();
				if(model!=null) model.nodeChanged(this);

				return _context;
			} finally {
				// Closed in finally so the stream is released even when parsing throws.
				is.close();
			}
		} catch(ProcessorException e) {
			// Callers handle only IOException and ParseException, so a ProcessorException from
			// loading or parsing is rewrapped.
			throw new ParseException(e);
		}
	}

	/**
	 * @throws IOException
	 * @see com.pelvonia.asteria.flowbuilder2.file.FileNode#doSave()
	 */
	protected void doSave() throws IOException {
		// A closed node has nothing to write.
		if(_context==null) return;

		ExternalVariables ev = _context.getExternalVariables();
		Document doc = new ExternalVariablesSerializer(true).serialize(ev);

		// XMLファイルを出力する
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		OutputStreamByStream os = new OutputStreamByStream(bos);
		// The whole document is built in memory first because FileManager.save needs the byte
		// length up front; the stream is closed before the bytes are taken.
		try {
			XMLWriter writer = new XMLWriter(os);
			writer.setIndent(true);
			writer.write(doc);
		} finally {
			os.close();
		}

		byte[] data = bos.toByteArray();

		HomeNode hn = (HomeNode)getRootContext();
		// Saved under the path held by the variables object, not under getFilePath.
		hn.getFileManager().save(ev.getFilePath(), new ByteArrayInputStream(data), data.length);

		// Reached only after save returns, so a failed save leaves the modified flag set and
		// canClose will ask again.
		_context.resetModified();
	}

	/**
	 * @see com.pelvonia.asteria.flowbuilder2.file.FileNode#canSave()
	 */
	public boolean canSave() {
		return false;
	}

	public String getLabel() {
		return UI.LABEL_EXTERNAL_VARIABLES;
	}

	/**
	 * @see com.pelvonia.asteria.flowbuilder2.file.FileNode#canClose(boolean)
	 */
	public boolean canClose(boolean bConfirm) {
		if(!isOpened()) return true;

		// A referenced file stays open whatever bConfirm says.
		if(isReferenced()) return false;

		// With bConfirm false, unsaved changes are dropped without a prompt. Yes saves first and
		// refuses to close if saving fails, No closes and discards the changes, and Cancel or any
		// other answer keeps the node open.
		if(_context.isModified() && bConfirm) {
			String msg = BuilderInfo.getInstance().getFormatString(
				1009, getLabel(), getFilePath());

			int ret = MessageDialog.showConfirm(msg, JOptionPane.YES_NO_CANCEL_OPTION);
			switch(ret) {
			case JOptionPane.YES_OPTION:
				try {
					save();
				} catch(IOException e) {
					MessageDialog.showError(e);
					return false;
				}
				break;

			case JOptionPane.NO_OPTION:
				break;

			default:
				return false;
			}
		}
		return true;
	}

	/**
	 * ファイル情報を含めた文字列表現を返す。
	 * @return ファイル文字列
	 */
	public String toString() {
		String ret = super.toString();
		if(_fileInfo!=null) {
			// With a committedRevision of 12, for example, the result is the base text followed by
			// " - 12"; without the property the base text is returned unchanged.
			String revision = _fileInfo.getProperty("committedRevision"); //$NON-NLS-1$
			if(revision!=null) {
				ret += " - " + revision; //$NON-NLS-1$
			}
		}
		return ret;
	}

	protected void doClose() {
		if(_context==null) return;

		// The context is released before the reference is dropped; afterwards isOpened reports
		// false and the closed icon is used.
		_context.release();
		_context = null;

		FlowTreeModel model = getModel();
		if(model!=null) model.nodeChanged(this);
	}

	public Icon getLeafIcon() {
		return isOpened()? getOpenIcon(): getClosedIcon();
	}

	/**
	 * @param dge
	 * @see java.awt.dnd.DragGestureListener#dragGestureRecognized(java.awt.dnd.DragGestureEvent)
	 */
	public void dragGestureRecognized(DragGestureEvent dge) {
		getRootContext().startDrag(dge, this);
	}

	public boolean isReferenced() {
		// A closed node has no variables that could be referenced.
		if(!isOpened()) return false;

		ExternalVariables ev = getExternalVariables();

		ProjectManager pm = getRootContext().getProjectManager();
		// Without a project manager, nothing counts as referencing the file.
		if(pm==null) return false;

		// Stops at the first active project that uses these variables.
		for(Iterator it=pm.getActiveProjects(); it.hasNext(); ) {
			Project project = (Project)it.next();
			if(project.isExternalVariablesReferenced(ev)) return true;
		}
		return false;
	}

	public String getLicense() {
		return "plan-standard"; //$NON-NLS-1$
	}
}
