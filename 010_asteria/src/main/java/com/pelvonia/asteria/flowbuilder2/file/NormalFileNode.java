/*
 * Tree node for a plain file, shown with the generic file icon and never opened, saved or edited.
 * open() returns null and isOpened() is always false, so code that collects opened files, such as
 * DisconnectAction.disconnect, skips it. canClose always agrees to close. The FileInfo is only
 * what setFileInfo stored, and stays null until that is called.
 */
package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.filechooser.AFileView;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;

import java.io.IOException;

public class NormalFileNode extends FileNode {

	private FileInfo _info;
	
	public NormalFileNode(String filepath)
	{
		super(filepath, AFileView.FILE_ICON, AFileView.FILE_ICON);
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.file.FileNode#open()
	 */
	public Context open() throws IOException, ParseException 
	{
		return null;
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.file.FileNode#isOpened()
	 */
	public boolean isOpened() 
	{
		return false;
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.file.FileNode#doSave()
	 */
	protected void doSave() throws IOException 
	{
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.file.FileNode#canSave()
	 */
	public boolean canSave() {
		return false;
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.file.FileNode#canClose(boolean)
	 */
	public boolean canClose(boolean bConfirm) 
	{
		return true;
	}
	protected void doClose()
	{
	}
	public String getLabel() 
	{
		return UI.LABEL_FILE;
	}

	public FileInfo getFileInfo() 
	{
		return _info;
	}

	public void setFileInfo(FileInfo info) 
	{
		_info = info;
	}

}
