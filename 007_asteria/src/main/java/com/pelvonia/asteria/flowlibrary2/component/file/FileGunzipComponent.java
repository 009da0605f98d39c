/*
 * Decompresses a single gzip file named by the inherited file-list handling into a destination
 * file. When no destination is given, the destination name is derived from the source. The
 * destination is checked against the overwrite setting, and missing parent directories are
 * created. The data is then stream-copied through GZIPInputStream, and the listed source files are
 * deleted if requested. Wildcard selection is rejected outright.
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

public class FileGunzipComponent extends FileOperationComponent
{
	public static final String EXTENSION_TGZ = ".tgz";
	public static final String EXTENSION_TAR = ".tar";

	private static final String ERROR_DEST_ALREADY_EXIST = "3";
	private static final String ERROR_USE_WILDCARD = "4";
	private static final String ERROR_DEST_IS_NULL = "5";
	private static final String ERROR_FAIL_CREATE_DEST_DIR = "6";
	private static final String ERROR_SRC_IS_DIRECTORY = "7";
	private static final int STATE_DEST_ALREADY_EXIST = 2;
	private static final int OW_ERROR = 1;
	private static final String OWS_OVERWRITE = "Overwrite";
	private static final String OWS_ERROR = "Error";

	public static final String COMPONENT_NAME = "GunzipFile";

	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	public String getLicenseStr()
	{
		return "plan-coreplus";
	}

	private StringProperty _dest = new StringProperty("To", false, true);
	private EnumProperty _overWrite = new EnumProperty("Overwrite", true, true, "Overwrite");
	private BooleanProperty _deleteSource = new BooleanProperty("DeleteSource", true, true, false);
	private ExceptionProperty _fileAlreadyExist = new ExceptionProperty("FileAlreadyExistException", 2);

	public FileGunzipComponent()
	{
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(1023);
		getOutputConnector().setAcceptType(1023);

		_overWrite.addEnumeration("Overwrite");
		_overWrite.addEnumeration("Error");
	
		registerProperty(_dest);
		registerProperty(_overWrite);
		registerProperty(_deleteSource);
		registerProperty(_fileAlreadyExist);
	}
	
	protected void processFileList(List<File> fileList,ExecuteContext context , boolean bUseWildcard )
					throws FlowException, IOException
	{
		if (!bUseWildcard)
		{
			// Only the first listed file is decompressed.
			File src = fileList.get(0);
			String destFilePath = _dest.strValue();
			File dest = null;
			
			// With an empty "To", the destination sits beside the source: "data.csv.gz" becomes
			// "data.csv" and "archive.tgz" becomes "archive.tar". Any other name raises error "5".
			if (StringUtil.isEmpty(destFilePath))
			{
				File parent = src.getParentFile();
				if(src.getName().endsWith(".gz"))
					destFilePath = src.getName().substring(0, src.getName().lastIndexOf("."));
				else if(src.getName().endsWith(".tgz"))
					destFilePath = src.getName().substring(0, src.getName().lastIndexOf(".")) + ".tar";
				else
					throw new ComponentExceptionByMessageCode(this, "5");

				dest = new File(parent, destFilePath);
			}
			else
			{
				dest = getFile(this, context, this._homeMode, destFilePath);
			}
			// An index of 1 matches OW_ERROR, the "Error" choice registered second. It rejects an
			// existing destination, and a directory destination is rejected in either mode.
			int ow = this._overWrite.getIndex();
			if (dest.exists())
			{
				if ((ow == 1) || (dest.isDirectory()))
				{
					throw new ComponentExceptionByMessageCode(this, "3", dest.getAbsolutePath(), 2);
				}
			}
			else
			{
				// A missing parent directory is created; failing to create it raises error "6"
				// with the parent's path.
				File parent = dest.getParentFile();
				if ((!parent.exists()) && (!parent.mkdirs()))
				{
					throw new ComponentExceptionByMessageCode(this, "6", parent.getAbsolutePath());
				}
			}
			doExtract(src, dest, ow);

			// With DeleteSource set, every file in the list is deleted recursively, and only after
			// extraction has succeeded.
			if(this._deleteSource.booleanValue())
			{
				for(int i=0; i < fileList.size(); i++)
				{
					FileUtil.deleteRecursive(fileList.get(i));
				}
			}
		}
		else 
		{
			throw new ComponentExceptionByMessageCode(this, "4");
		}
	}

	private void doExtract(File src, File dest, int ow)
		throws FlowException
	{
		// A directory source is rejected before any output file is opened.
		if (src.isDirectory())
		{
			throw new ComponentExceptionByMessageCode(this, "7", src.getAbsolutePath(), 1);
		}

		// The output is opened first, so an existing destination is truncated before any
		// compressed data is read. Try-with-resources closes both streams on every path.
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dest),FileUtil.TRANSFER_SIZE);
			GZIPInputStream gis = new GZIPInputStream(new BufferedInputStream(new FileInputStream(src)),FileUtil.TRANSFER_SIZE))
		{
			byte[] buf = new byte[FileUtil.TRANSFER_SIZE];
			int size = gis.read(buf);
			while (size != -1)
			{
				bos.write(buf, 0, size);
				size = gis.read(buf);
			}
		}
		catch (IOException e)
		{
			// Any read or write failure, including an invalid gzip header, is reported as error
			// "10" with the source path.
			throw new ComponentExceptionByMessageCode(this, "10", src.getAbsolutePath());
		}
	}
}
