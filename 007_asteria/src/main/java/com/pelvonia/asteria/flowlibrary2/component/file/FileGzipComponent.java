/*
 * Compresses one file into gzip format. Source and destination paths are resolved through a
 * home-directory resolver whose absolute-path and up-directory permissions are set in init, so
 * init must run before execute. execute validates the source and destination, runs doCompress,
 * optionally deletes the source, and passes the input stream on unchanged. It finishes in a single
 * call.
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

public class FileGzipComponent extends SimpleComponent
{
	public static final String EXTENSION_GZ = ".gz";
	private static final String ERROR_FILE_NOT_FOUND = "2";
	private static final String ERROR_DEST_ALREADY_EXIST = "3";
	private static final String ERROR_FAIL_CREATE_DEST_DIR = "4";
	private static final String ERROR_FAIL_CREATE_ZIP_FILE = "5";
	private static final int STATE_FILE_NOT_FOUND = 1;
	private static final int STATE_DEST_ALREADY_EXIST = 2;
	private static final int OW_ERROR = 1;
	private static final String OWS_OVERWRITE = "Overwrite";
	private static final String OWS_ERROR = "Error";

	public static final String COMPONENT_NAME = "GzipFile";

	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	public String getLicenseStr()
	{
		return "plan-coreplus";
	}

	/**
	 * Path resolution is configured here. init copies the AllowAbsolute and AllowUpDir flags into
	 * this resolver.
	 */
	protected PathResolverProperty _homeMode = new PathResolverProperty("HomeDirectory", "Relative");
	private StringProperty _source = new StringProperty("From", true, true);
	private StringProperty _dest = new StringProperty("To", false, true);
	private EnumProperty _overWrite = new EnumProperty("Overwrite", true, true, "Overwrite");
	private BooleanProperty _deleteSource = new BooleanProperty("DeleteSource", true, true, false);

	private BooleanProperty _allowAbsolute = new BooleanProperty("AllowAbsolute", false, false, true);
	private BooleanProperty _allowUpDir = new BooleanProperty("AllowUpDir", false, false, true);
	
	private ExceptionProperty _fileNotFound = new ExceptionProperty("FileNotFoundException", 1);
	private ExceptionProperty _fileAlreadyExist = new ExceptionProperty("FileAlreadyExistException", 2);

	public FileGzipComponent()
	{
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(1023);
		getOutputConnector().setAcceptType(1023);

		_overWrite.addEnumeration("Overwrite");
		_overWrite.addEnumeration("Error");

		registerProperty(_source);
		registerProperty(_dest);
		registerProperty(_homeMode);
		registerProperty(_allowAbsolute);
		registerProperty(_allowUpDir);
		registerProperty(_overWrite);
		registerProperty(_deleteSource);
		registerProperty(_fileNotFound);
		registerProperty(_fileAlreadyExist);
	}

	public void init(ExecuteContext context)
			throws FlowException
	{
		// These permissions are applied once per run, before execute resolves any path.
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());
	}
	
	public boolean execute(ExecuteContext context)
		throws FlowException
	{
		// An empty "From" is treated as a missing file (state 1) before any path resolution
		// happens.
		if(StringUtil.isEmpty(_source.strValue()))
		{
			throw new ComponentExceptionByMessageCode(this, ERROR_FILE_NOT_FOUND, _source.strValue(),1);
		}
		
		File source = FileOperationComponent.getFile(this, context, _homeMode, _source.strValue());
		
		// A directory source is reported as not found, just like a missing file.
		if ((!source.exists()) || (source.isDirectory()))
			throw new ComponentExceptionByMessageCode(this, ERROR_FILE_NOT_FOUND, _source.strValue(),
					1);
		String destFilePath = _dest.strValue();
		// An empty "To" appends ".gz" to the raw source string, so "in/data.csv" becomes
		// "in/data.csv.gz", resolved the same way as the source.
		if(StringUtil.isEmpty(destFilePath))
			destFilePath = _source.strValue() + EXTENSION_GZ;

		File dest = FileOperationComponent.getFile(this, context, _homeMode, destFilePath);
		
		// An index of 1 matches OW_ERROR and rejects an existing destination. An existing
		// directory destination is rejected whatever the setting.
		int ow = _overWrite.getIndex();
		if (dest.exists())
		{
			if ((ow == 1) || (dest.isDirectory())) {
				throw new ComponentExceptionByMessageCode(this, ERROR_DEST_ALREADY_EXIST, destFilePath,
						2);
			}
		}
		else {
			// A missing parent directory is created with mkdirs; failing to create it raises
			// ERROR_FAIL_CREATE_DEST_DIR.
			File parent = dest.getParentFile();
			if ((!parent.exists()) && (!parent.mkdirs()))
				throw new ComponentExceptionByMessageCode(this, ERROR_FAIL_CREATE_DEST_DIR, parent.getAbsolutePath());
		}
		try
		{
			// Any IOException while compressing becomes ERROR_FAIL_CREATE_ZIP_FILE, and the source
			// is then left in place.
			doCompress(source, dest);
		}
		catch (IOException e)
		{
			throw new ComponentExceptionByMessageCode(this, ERROR_FAIL_CREATE_ZIP_FILE, dest);
		}
		// The source is deleted only after compression has completed without error.
		if (_deleteSource.booleanValue())
			FileUtil.deleteRecursive(source);

		// The input stream is passed through unchanged, and returning true makes this a
		// single-pass component.
		passStream();
		return true;
	}

	private void doCompress(File src, File dest) throws IOException, FlowException 
	{		
		// Resources close in reverse order: the input first, then the GZIPOutputStream, whose
		// close writes the gzip trailer and flushes the buffered file output.
		try (GZIPOutputStream gos = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(dest)),FileUtil.TRANSFER_SIZE);
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(src), FileUtil.TRANSFER_SIZE))
		{
			byte[] buf = new byte[FileUtil.TRANSFER_SIZE];
			int size = bis.read(buf);
			while (size != -1)
			{
				gos.write(buf, 0, size);
				size = bis.read(buf);
			}
		}
	}
}
