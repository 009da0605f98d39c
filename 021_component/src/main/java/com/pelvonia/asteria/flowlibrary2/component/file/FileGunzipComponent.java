/*
 * Decompresses one gzip file. A wildcard source is rejected. When To is empty, the target name
 * comes from the source name and sits in the source's directory. Otherwise To is resolved through
 * the home-directory setting. The target's parent directory is created if needed, and the
 * Overwrite mode decides whether an existing target is replaced or raises an error. The source is
 * deleted afterwards only if DeleteSource is set.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class FileGunzipComponent extends FileOperationComponent{
	public final static String EXTENSION_TGZ = ".tgz";
	public final static String EXTENSION_TAR = ".tar";
	private final static String ERROR_DEST_ALREADY_EXIST = "3";
	private final static String ERROR_USE_WILDCARD = "4";
	private final static String ERROR_DEST_IS_NULL = "5";
	private final static String ERROR_FAIL_CREATE_DEST_DIR = "6";
	private final static String ERROR_SRC_IS_DIRECTORY = "7";
	
	
	private final static int STATE_DEST_ALREADY_EXIST = 2;
	
	/**
	 * These are compared with getIndex(), so they must follow the order of the addEnumeration
	 * calls in the constructor.
	 */
	private final static int OW_OVERWRITE = 0;
	private final static int OW_ERROR = 1;	
	private final static String OWS_OVERWRITE = "Overwrite";
	private final static String OWS_ERROR = "Error";

	public final static String COMPONENT_NAME = "GunzipFile";
	
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	private StringProperty _dest = new StringProperty("To", false, true);
	private EnumProperty _overWrite = new EnumProperty("Overwrite", true, true, OWS_OVERWRITE);
	private BooleanProperty _deleteSource= new BooleanProperty("DeleteSource", true, true, false);
	private ExceptionProperty _fileAlreadyExist = new ExceptionProperty("FileAlreadyExistException", STATE_DEST_ALREADY_EXIST);

	public FileGunzipComponent(){
		super();
		
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(511);
		getOutputConnector().setAcceptType(511);
		
		_overWrite.addEnumeration(OWS_OVERWRITE);
		_overWrite.addEnumeration(OWS_ERROR);
		
		registProperty(_dest);
		registProperty(_overWrite);
		registProperty(_deleteSource);
		registProperty(_fileAlreadyExist);
	}
	
	@Override
	protected void processFileList(List fileList, ExecuteContext context, boolean bUseWildcard) throws FlowException, IOException {
		if(!bUseWildcard){
			File src = (File)fileList.get(0);
			String destFilePath = _dest.strValue();
			File dest = null;

			if(StringUtil.isEmpty(destFilePath)){
				File parent = src.getParentFile();
				
				// For example, "log.txt.gz" becomes "log.txt" and "pack.tgz" becomes "pack.tar".
				// Any other name ends in an error, because no target name can be derived.
				if(src.getName().endsWith(FileGzipComponent.EXTENSION_GZ))
					destFilePath = src.getName().substring(0, src.getName().lastIndexOf("."));
				else if(src.getName().endsWith(EXTENSION_TGZ))
					destFilePath = src.getName().substring(0, src.getName().lastIndexOf(".")) + EXTENSION_TAR;
				else
					throw new ComponentExceptionByMessageCode(this, ERROR_DEST_IS_NULL);

				// A derived target is built from the source's parent and is not passed through the
				// home-directory resolver.
				dest = new File(parent, destFilePath);
			}
			else{
				dest = getFile(this, context, _homeMode, destFilePath);
			}

			int overWriteMode = _overWrite.getIndex();
			if(dest.exists()){
				// An existing directory is rejected in both modes. An existing file is replaced in
				// Overwrite mode, because FileOutputStream truncates it.
				if(overWriteMode == OW_ERROR || dest.isDirectory()){
					throw new ComponentExceptionByMessageCode(this, ERROR_DEST_ALREADY_EXIST, dest.getAbsolutePath(), STATE_DEST_ALREADY_EXIST);
				}
			}
			else{
				File parent = dest.getParentFile();
				if(!parent.exists()){
					if(!parent.mkdirs()){
						throw new ComponentExceptionByMessageCode(this, ERROR_FAIL_CREATE_DEST_DIR, parent.getAbsolutePath());
					}
				}
			}

			doExtract(src, dest, overWriteMode);
			// Deletion is reached only after doExtract has returned. Any failure there throws
			// first, so the source is kept.
			if(_deleteSource.booleanValue()){
				for(int i=0;i<fileList.size();i++)
					deleteRecursive((File)fileList.get(i));
			}
		}
		else
			throw new ComponentExceptionByMessageCode(this, ERROR_USE_WILDCARD);
	}

	/**
	 * Streams the decompressed bytes in TRANSFER_SIZE chunks, and try-with-resources closes both
	 * streams. The output is opened first, so the target already exists or has been emptied when
	 * the source proves to be missing or not gzip data. Any IOException is reported with the
	 * source path.
	 */
	private void doExtract(File src, File dest, int overWriteMode) throws FlowException{
		if(src.isDirectory())
			throw new ComponentExceptionByMessageCode(this, ERROR_SRC_IS_DIRECTORY, src.getAbsolutePath(), 1);

		try {
			try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dest), FileUtil.TRANSFER_SIZE)) {
				try(GZIPInputStream gis = new GZIPInputStream(new BufferedInputStream(new FileInputStream(src)), FileUtil.TRANSFER_SIZE)) {
					byte[] buf = new byte[FileUtil.TRANSFER_SIZE];
					int size;
					while((size=gis.read(buf)) != -1) {
						bos.write(buf, 0, size);
					}
				}
			}
		}
		catch(IOException e){
			throw new ComponentExceptionByMessageCode(this, "10", src.getAbsolutePath());
		}
	}
}
