/*
 * Compresses the single file named by From into a gzip file at To, or at From plus ".gz" when To
 * is empty. Both paths are resolved through the same home-directory resolver, whose absolute and
 * parent-directory rules init sets from the AllowAbsolute and AllowUpDir properties. A missing
 * source or a directory source raises the file-not-found error. An existing target is replaced or
 * rejected according to the Overwrite mode. Missing parent directories of the target are created.
 * After a successful compression, the source can be deleted, and the stream is then passed on.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class FileGzipComponent extends SimpleComponent{
	public final static String EXTENSION_GZ = ".gz";
	
	private final static String ERROR_FILE_NOT_FOUND = "2";
	private final static String ERROR_DEST_ALREADY_EXIST = "3";
	private final static String ERROR_FAIL_CREATE_DEST_DIR = "4";
	private final static String ERROR_FAIL_CREATE_ZIP_FILE = "5";	

	private final static int STATE_FILE_NOT_FOUND = 1;
	private final static int STATE_DEST_ALREADY_EXIST = 2;
	
	/**
	 * These are compared with getIndex(), so they must follow the order in which the constructor
	 * adds Overwrite and Error.
	 */
	private final static int OW_OVERWRITE = 0;
	private final static int OW_ERROR = 1;
	private final static String OWS_OVERWRITE = "Overwrite";
	private final static String OWS_ERROR = "Error";

	public final static String COMPONENT_NAME = "GzipFile";

	public String getComponentName(){
		return COMPONENT_NAME;
	}
	
	protected PathResolverProperty _homeMode = new PathResolverProperty("HomeDirectory", "Relative");
	private StringProperty _source = new StringProperty("From", true, true);
	private StringProperty _dest = new StringProperty("To", false, true);
	private EnumProperty _overWrite = new EnumProperty("Overwrite", true, true, OWS_OVERWRITE);
	private BooleanProperty _deleteSource= new BooleanProperty("DeleteSource", true, true, false);
	private BooleanProperty _allowAbsolute = new BooleanProperty("AllowAbsolute", false, false, true);
	private BooleanProperty _allowUpDir = new BooleanProperty("AllowUpDir", false, false, true);
	private ExceptionProperty _fileNotFound = new ExceptionProperty("FileNotFoundException", STATE_FILE_NOT_FOUND);
	private ExceptionProperty _fileAlreadyExist = new ExceptionProperty("FileAlreadyExistException", STATE_DEST_ALREADY_EXIST);

    public FileGzipComponent(){
        super();

		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(511);
		getOutputConnector().setAcceptType(511);
		
		_overWrite.addEnumeration(OWS_OVERWRITE);
		_overWrite.addEnumeration(OWS_ERROR);

		registProperty(_source);
		registProperty(_dest);
		registProperty(_homeMode);
		registProperty(_allowAbsolute);
		registProperty(_allowUpDir);
		registProperty(_overWrite);
		registProperty(_deleteSource);
		registProperty(_fileNotFound);
		registProperty(_fileAlreadyExist);
	}

	@Override
	public void init(ExecuteContext context) throws FlowException{
		// execute resolves every path through _homeMode, so these flags must be applied before it
		// runs.
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());
	}

	public boolean execute(ExecuteContext context) throws FlowException{
		// An empty From is reported the same way as a missing file, with state 1.
		if(StringUtil.isEmpty(_source.strValue()))
			throw new ComponentExceptionByMessageCode(this, ERROR_FILE_NOT_FOUND, _source.strValue(), STATE_FILE_NOT_FOUND);
		
		File source = FileOperationComponent.getFile(this, context, _homeMode, _source.strValue());
		if(source.exists() == false || source.isDirectory()){
			throw new ComponentExceptionByMessageCode(this, ERROR_FILE_NOT_FOUND, _source.strValue(), STATE_FILE_NOT_FOUND);
		}

		String destFilePath = _dest.strValue();
		if(StringUtil.isEmpty(destFilePath))
			destFilePath = _source.strValue() + EXTENSION_GZ;
		File dest = FileOperationComponent.getFile(this, context, _homeMode, destFilePath);
		
		int overWriteMode = _overWrite.getIndex();
		if(dest.exists()){
			// An existing directory can never be replaced. An existing file is replaced in
			// Overwrite mode, because FileOutputStream truncates it.
			if(overWriteMode == OW_ERROR || dest.isDirectory()){
				throw new ComponentExceptionByMessageCode(this, ERROR_DEST_ALREADY_EXIST, destFilePath, STATE_DEST_ALREADY_EXIST);
			}
		}
		else{
			// Creates missing parent directories, for example "archive/2" for To "archive/2/x.gz".
			File parent = dest.getParentFile();
			if(!parent.exists()){
				if(!parent.mkdirs()){
					throw new ComponentExceptionByMessageCode(this, ERROR_FAIL_CREATE_DEST_DIR, parent.getAbsolutePath());
				}
			}
		}
		
		try {
			doCompress(source, dest);
		}
		catch(IOException e){
			// Any read or write failure during compression is reported with the target file.
			throw new ComponentExceptionByMessageCode(this,ERROR_FAIL_CREATE_ZIP_FILE,dest);
		}
		
		// This is reached only when compression succeeded, so the source is never removed after a
		// failed write.
		if(_deleteSource.booleanValue()){
			FileOperationComponent.deleteRecursive(source); 
		}
		
		passStream();
		return true;
	}

	/**
	 * The input stream closes first, and then closing the GZIPOutputStream finishes the gzip data
	 * and flushes the buffered file output. A target written without that close would be
	 * incomplete.
	 */
	private void doCompress(File src, File dest) throws IOException, FlowException {	
		try(GZIPOutputStream gos = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(dest)), FileUtil.TRANSFER_SIZE)){
			try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(src), FileUtil.TRANSFER_SIZE)){
				byte[] buf = new byte[FileUtil.TRANSFER_SIZE];
				int size;
				while((size = bis.read(buf)) != -1) {
					gos.write(buf, 0, size);
				}
			}
		}
	}
}
