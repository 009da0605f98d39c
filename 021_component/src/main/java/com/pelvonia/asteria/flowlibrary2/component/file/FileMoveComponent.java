/*
 * Moves each file in the list given to processFileList to To by renaming it. If To does not exist,
 * it is created as a directory when the move has a wildcard source or a trailing separator.
 * Otherwise only its parent is created and To names the new path. Before each rename, an existing
 * target raises an error, and a failed rename raises an error naming the source and target.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FileMoveComponent extends FileOperationComponent{
	private static final String DEST_ALREADY_EXIST = "3";
	private static final String FAIL_CREATE_DEST_DIR = "4";
	private static final String FAIL_MOVE_FILE = "5";

	public static final String COMPONENT_NAME = "MoveFile";

	public String getComponentName(){
		return COMPONENT_NAME;
	}

	private StringProperty _dest = new StringProperty("To", true, true);

	public FileMoveComponent(){
		super();

		registProperty(_dest);
	}
	
	@Override
	protected void processFileList(List fileList, ExecuteContext context, boolean bUseWildcard) throws FlowException, IOException {
		File destBase = FileOperationComponent.getFile(this, context, _homeMode, _dest.strValue());
		
		if(destBase.exists()){
			// An existing plain file is always rejected, because moves never overwrite.
			if(destBase.isFile())
				throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST, _dest.strValue());
		}
		else{
            boolean bEndWithPathSep = isEndWithPathSeparator(_dest.strValue());
			if(!bUseWildcard && !bEndWithPathSep){
				File f = destBase.getParentFile();					
				if(!f.exists()){
					if(!f.mkdirs()){
						throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR, f);
					}
				}
			}
			else
			{
				if(!destBase.mkdirs())
					throw new ComponentExceptionByMessageCode(this,FAIL_CREATE_DEST_DIR,
						_dest.strValue());
			}
		}
		
		for(int i=0;i<fileList.size();i++){
			File src = (File)fileList.get(i);
			File dest = destBase;
			
			// For example, "in/a.txt" moved to the existing directory "out" becomes "out/a.txt".
			// Moved to a missing "out/b.txt", it takes that name.
			if(dest.isDirectory())
				dest = new File(dest, src.getName());
			if(dest.exists())
				throw new ComponentExceptionByMessageCode(this,
					DEST_ALREADY_EXIST,
					_dest.strValue());

			// renameTo reports failure by returning false rather than throwing. Files moved
			// earlier in the loop stay moved when a later one fails.
			if(!src.renameTo(dest))
				throw new ComponentExceptionByMessageCode(this,FAIL_MOVE_FILE,
					src,
					dest);
		}
	}
}
