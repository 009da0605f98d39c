/*
 * Copies the files in the list given to processFileList to the path in the To property, then
 * optionally deletes the sources. Without a wildcard the list holds one source, and its exact
 * target depends on whether To exists, is a directory and ends with a path separator. With a
 * wildcard, To must be a directory, which is created if missing, and each source goes under it by
 * name. doCopy walks directories recursively and applies the Overwrite mode to each file. Sources
 * are deleted only after every copy, and existsFile keeps a source that contains the destination.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FileCopyComponent extends FileOperationComponent {
	private static final String DEST_ALREADY_EXIST = "3";
	private static final String FAIL_CREATE_DEST_DIR = "4";

	private static final int STATE_ALREADY_EXIST = 2;

	/**
	 * These are compared with _overWrite.getIndex(), so they must follow the order in which the
	 * constructor adds the Never, Force, Update and Error values.
	 */
	private static final int OW_NONE = 0;
	private static final int OW_OVERWRITE = 1;
	private static final int OW_TIMESTAMP = 2;
	private static final int OW_ERROR = 3;

	private static final String OWS_NONE = "Never";
	private static final String OWS_OVERWRITE = "Force";
	private static final String OWS_TIMESTAMP = "Update";
	private static final String OWS_ERROR = "Error";

	public static final String COMPONENT_NAME = "CopyFile";

	public String getComponentName(){
		return COMPONENT_NAME;
	}

	private StringProperty _dest = new StringProperty("To", true, true);
	private EnumProperty _overWrite = new EnumProperty("Overwrite", true, true, OWS_NONE);
	private BooleanProperty _keepTimestamp = new BooleanProperty("KeepTimestamp", true, true, true);
	private BooleanProperty _deleteSource = new BooleanProperty("DeleteSource", true, true, false);
	private ExceptionProperty _fileAlreadyExist = new ExceptionProperty("FileAlreadyExistException", STATE_ALREADY_EXIST);

	public FileCopyComponent(){
		super();

		_overWrite.addEnumeration(OWS_NONE);
		_overWrite.addEnumeration(OWS_OVERWRITE);
		_overWrite.addEnumeration(OWS_TIMESTAMP);
		_overWrite.addEnumeration(OWS_ERROR);

		registProperty(_dest);
		registProperty(_overWrite);
		registProperty(_keepTimestamp);
		registProperty(_deleteSource);
		registProperty(_fileAlreadyExist);
	}

	@Override
	protected void processFileList(List fileList, ExecuteContext context, boolean bUseWildcard) throws FlowException, IOException {
		int overWriteMode = _overWrite.getIndex();
		boolean bKeep = _keepTimestamp.booleanValue();
		// A trailing separator means To names a directory that the source is placed into, not the
		// target path itself.
		boolean bEndWithPathSep = isEndWithPathSeparator(_dest.strValue());
		File destBase = getFile(this, context, _homeMode, _dest.strValue());
		File singleDest = null;

		if(!bUseWildcard){
			File src = (File)fileList.get(0);
			File dest = null;

			if(destBase.exists()){
				// For example, with an existing directory "out", a source directory "data" and To
				// "out/", the target is out/data. With To "out", the contents of data are merged
				// straight into out.
				if(destBase.isDirectory()){
					if(src.isDirectory()){
						if(bEndWithPathSep)
							dest = new File(destBase, src.getName());
						else
							dest = destBase;
					}
					else{
						dest = new File(destBase, src.getName());
					}
				}
				else{
					// An existing plain file can't receive a directory, and it can't be used as a
					// path that ends with a separator.
					if(src.isDirectory() || bEndWithPathSep){
						throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST, _dest.strValue(), STATE_ALREADY_EXIST);
					}
					else{
						dest = destBase;
					}
				}

				// Error mode is checked here only when To already existed. doCopy checks it again
				// for each entry.
				if(overWriteMode==OW_ERROR && dest.exists()){
					throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST, _dest.strValue(), STATE_ALREADY_EXIST);
				}
			}
			else{
				if(src.isDirectory()){
					// Without a trailing separator, destBase is the directory target itself, and
					// doCopy's mkdirs creates it.
					if(bEndWithPathSep && !destBase.mkdirs()){
						throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR, _dest.strValue());
					}

					if(bEndWithPathSep){
						dest = new File(destBase, src.getName());
					}
					else{
						dest = destBase;
					}
				}
				else{
					// For a file source, "out/a.txt" needs "out" to exist, while "out/" must exist
					// itself.
					File parent = destBase;
					if(!bEndWithPathSep){
						parent = destBase.getParentFile();
					}
					if(!parent.exists()){
						if(!parent.mkdirs()){
							throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR, _dest.strValue());
						}
					}

					if(bEndWithPathSep){
						dest = new File(destBase, src.getName());
					}
					else{
						dest = destBase;
					}
				}
			}

			// destBase is passed so that recursion can skip it when it lies inside the source
			// tree.
			doCopy(destBase, src, dest, bKeep, overWriteMode);
			singleDest = dest;
		}
		else{
			if(destBase.exists()){
				if(destBase.isFile())
					throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST, _dest.strValue(), STATE_ALREADY_EXIST);
			}
			else{
				if(!destBase.mkdirs()){
					throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR, _dest.strValue());
				}
			}

			for(int i=0;i<fileList.size();i++){
				File src=(File)fileList.get(i);
				File dest = new File(destBase, src.getName());
				
				// A source that is the destination directory itself is not copied into itself.
				if(!destBase.equals(src)) {
					doCopy(destBase, src, dest, bKeep, overWriteMode);
				}
			}
		}

		// Sources are deleted only after every copy has finished. A source that is destBase or
		// contains it, or is its own destination, is kept, because deleting it would remove the copy.
		if(_deleteSource.booleanValue()){
			for(int i=0;i<fileList.size();i++){
				File src = (File)fileList.get(i);
				// singleDest is set only on the non-wildcard path. For wildcards, the target is
				// rebuilt the same way the copy loop built it.
				File dest = (singleDest != null) ? singleDest : new File(destBase, src.getName());
				if(!existsFile(destBase,src) && !dest.getCanonicalFile().equals(src.getCanonicalFile())){
					deleteRecursive((File)fileList.get(i));
				}
			}
		}
	}

	/**
	 * Returns true when base is start or any file below it. The method recurses through each
	 * subdirectory's listing.
	 */
	private boolean existsFile(File base, File start) {
		if(base.equals(start)) {
			return true;
		}
		
		if(start.isDirectory()){
			File[] files = start.listFiles();
			for(File f : files) {
				if(existsFile(base, f)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Directories are created or merged, and their entries are copied recursively. Files follow
	 * the Overwrite mode: Never skips an existing target, Force copies, and Update skips only when
	 * the target is strictly newer. For example, a target at 2000 and a source at 1000 is skipped,
	 * while equal times are copied.
	 */
	private void doCopy(File destBase, File src, File dest, boolean bKeep, int overWriteMode) throws IOException, FlowException{
		if(src.isDirectory()){
			File[] list = src.listFiles();
			
			if(dest.exists()){
				// Outside Error mode, an existing directory is merged into rather than rejected.
				if(overWriteMode == OW_ERROR || dest.isFile()){
					throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST, dest, STATE_ALREADY_EXIST);
				}
			}
			else{
				if(!dest.mkdirs()){
					throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR, dest);
				}
			}

			// listFiles returns null when the directory can't be read, so its contents are skipped
			// while the directory itself is still created.
			if(list != null) {
				for(int i=0;i<list.length;i++){
					// Stops the walk from descending into the copy being written, for example when
					// copying "data" to "data/backup/".
					if(!destBase.equals(list[i])) {
						doCopy(destBase, list[i], new File(dest,list[i].getName()), bKeep, overWriteMode);
					}
				}
			}
		}
		else{
			if(dest.exists()){
				if(overWriteMode == OW_ERROR || dest.isDirectory()){
					throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST, dest, STATE_ALREADY_EXIST);
				}
				if(overWriteMode==OW_NONE){
					return;
				}
				if(overWriteMode==OW_TIMESTAMP && dest.lastModified() > src.lastModified()){
					return;
				}
			}
			
			FileUtil.copy(src, dest, true, bKeep);
		}
	}
}
