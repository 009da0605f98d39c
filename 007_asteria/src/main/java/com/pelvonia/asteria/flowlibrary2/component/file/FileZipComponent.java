/*
 * Packs the files picked out by a source path into a zip archive at a destination path, optionally
 * encrypted with ZIP standard or AES, and can delete the sources afterwards. init copies the path
 * rules into the home-directory resolver, and execute then uses it to resolve both paths. execute
 * lists the source files, builds the archive in a temp file through doCompress and addToZipFile,
 * and moves it over the destination. getRootPath chooses the directory that entry names are made
 * relative to, and toPathStringInZip turns a relative path into a slash-joined entry name.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.FilenameEncodingProperty;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import java.util.zip.ZipException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class FileZipComponent extends SimpleComponent
{
	/**
	 * Message codes for ComponentExceptionByMessageCode, and OTHER_IO_EXCEPTION covers I/O
	 * failures that have no more specific code.
	 */
	private static final String INVALID_FILE_PATH = "1";
	private static final String FILE_NOT_FOUND = "2";
	private static final String DEST_ALREADY_EXIST = "3";
	private static final String FAIL_CREATE_DEST_DIR = "4";
	private static final String FAIL_CREATE_ZIP_FILE = "5";
	private static final String INVALID_ENCODING = "6";
	private static final String OTHER_IO_EXCEPTION = "10";

	public static final String ENCRYPTION_METHOD_ZIP_STANDARD = "ZipStandard";
	public static final String ENCRYPTION_METHOD_AES = "AES";

	private static final String OWS_OVERWRITE = "Overwrite";
	private static final String OWS_ERROR = "Error";

	/**
	 * States sent with the file-not-found and already-exists errors, the same values given to the
	 * two ExceptionProperty fields.
	 */
	private static final int STATE_FILE_NOT_FOUND = 1;
	private static final int STATE_ALREADY_EXIST = 2;

	/**
	 * Compared with _overWrite.getIndex(); Error is the second value added to _overWrite in the
	 * constructor, after Overwrite.
	 */
	private static final int OW_ERROR = 1;
	/**
	 * Finds the first * or ? in a path; getRootPath cuts the path at that position.
	 */
	private static final Pattern WILDCARD_PATTERN = Pattern.compile("[\\*\\?]");
	private static final String SEPARATOR_IN_ZIP = "/";

	public static final String COMPONENT_NAME = "ZipFile";

	@Override
	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	@Override
	public String getLicenseStr()
	{
		return "plan-coreplus";
	}

	private static final String ENCRYPTION_KEY = "ZIP";

	protected PathResolverProperty _homeMode = new PathResolverProperty("HomeDirectory", "Relative");
	private final StringProperty _source = new StringProperty("From", true, true);
	private final StringProperty _dest = new StringProperty("To", true, true);
	private final PasswordProperty _password = new PasswordProperty("Password", false, true);
	private final EnumProperty _encryptionMethod = new EnumProperty("EncryptionMethod", true, true, ENCRYPTION_METHOD_ZIP_STANDARD);
	private final EnumProperty _overWrite = new EnumProperty("Overwrite", true, true, OWS_OVERWRITE);
	private final BooleanProperty _deleteSource = new BooleanProperty("DeleteSource", true, true, false);

	private final BooleanProperty _allowAbsolute = new BooleanProperty("AllowAbsolute", false, false, true);
	private final BooleanProperty _allowUpDir = new BooleanProperty("AllowUpDir", false, false, true);
	private final FilenameEncodingProperty _filenameEncodingProperty = new FilenameEncodingProperty("FilenameEncoding", true, true, StandardCharsets.UTF_8);

	private final ExceptionProperty _fileNotFound = new ExceptionProperty("FileNotFoundException", STATE_FILE_NOT_FOUND);
	private final ExceptionProperty _fileAlreadyExist = new ExceptionProperty("FileAlreadyExistException", STATE_ALREADY_EXIST);

	public FileZipComponent()
	{
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(1023);
		getOutputConnector().setAcceptType(1023);

		_password.setKey(ENCRYPTION_KEY);

		_encryptionMethod.addEnumeration(ENCRYPTION_METHOD_ZIP_STANDARD);
		_encryptionMethod.addEnumeration(ENCRYPTION_METHOD_AES);

		_overWrite.addEnumeration(OWS_OVERWRITE);
		_overWrite.addEnumeration(OWS_ERROR);

		registerProperty(_source);
		registerProperty(_dest);
		registerProperty(_password);
		registerProperty(_encryptionMethod);
		registerProperty(_homeMode);

		registerProperty(_allowAbsolute);
		registerProperty(_allowUpDir);
		registerProperty(_overWrite);
		registerProperty(_deleteSource);

		registerProperty(_fileNotFound);
		registerProperty(_fileAlreadyExist);
		registerProperty(_filenameEncodingProperty);
	}

	/**
	 * Runs before execute, so the absolute and up-directory rules are already set on _homeMode
	 * when execute resolves the paths.
	 */
	@Override
	public void init(ExecuteContext context) throws FlowException
	{
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());
	}

	@Override
	public boolean execute(ExecuteContext context) throws FlowException
	{
		// An empty source is rejected as file-not-found before any path is resolved.
		if (StringUtil.isEmpty(_source.strValue()))
		{
			throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, _source.strValue(), STATE_FILE_NOT_FOUND);
		}

		Charset charset;
		try
		{
			charset = _filenameEncodingProperty.getCharset();
		}
		catch (Exception e)
		{
			// Any failure to get the charset is reported with the raw property text.
			throw new ComponentExceptionByMessageCode(this, INVALID_ENCODING, _filenameEncodingProperty.strValue());
		}
		File source = FileOperationComponent.getFile(this, context, _homeMode, _source.strValue());
		File dest = FileOperationComponent.getFile(this, context, _homeMode, _dest.strValue());
		String password = _password.strValue();

		List<File> files;
		try
		{
			files = FileUtil.getFileList(source);
		}
		catch (IllegalStateException e)
		{
			throw new ComponentExceptionByMessageCode(this, INVALID_FILE_PATH, _source.strValue());
		}

		File tempFile;
		try
		{
			// The temp file is named after the destination, with the thread id as suffix. It is
			// deleted at once, so only its unique name is kept and the zip is written to a path
			// with no existing content.
			Path tempPath = Files.createTempFile(dest.getName(), String.valueOf(Thread.currentThread().threadId()));
			tempFile = tempPath.toFile();
			tempFile.delete();
		}
		catch (Exception e)
		{
			throw new ComponentExceptionByMessageCode(this, OTHER_IO_EXCEPTION, e.getMessage());
		}
		// The temp file is taken out of the list in case the source selection matches it, and the
		// check for an empty list comes after this removal.
		files.remove(tempFile);
		if (files.isEmpty())
		{
			throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, _source.strValue(), STATE_FILE_NOT_FOUND);
		}

		int ow = _overWrite.getIndex();
		if (dest.exists())
		{
			// An existing directory is never replaced, even in Overwrite mode.
			if (ow == OW_ERROR || dest.isDirectory())
			{
				throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST, dest, STATE_ALREADY_EXIST);
			}
		}
		else
		{
			File parent = dest.getParentFile();
			if (!parent.exists())
			{
				if (!parent.mkdirs())
				{
					throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR, parent.getAbsolutePath());
				}
			}
		}

		try
		{
			// The archive is built in full before Files.move replaces the destination, so a failed
			// compression leaves the old destination as it was. After a successful move, the
			// delete in finally finds nothing at the temp path.
			doCompress(files, getRootPath(source), tempFile, password, _encryptionMethod.strValue(), charset);
			Files.move(tempFile.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (ZipException e)
		{
			throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_ZIP_FILE, dest + ", " + e.getLocalizedMessage());
		}
		catch (IOException e)
		{
			throw new ComponentExceptionByMessageCode(this, OTHER_IO_EXCEPTION, dest);
		}
		finally
		{
			tempFile.delete();
		}

		// Sources are deleted only after the archive is in place, and tempFile is no longer in the
		// list.
		if (_deleteSource.booleanValue())
		{
			try
			{
				deleteSource(files);
			}
			catch (IOException e)
			{
				throw new ComponentExceptionByMessageCode(this, OTHER_IO_EXCEPTION, source);
			}
		}

		// The archive goes only to disk, and no output stream is set here.
		passStream();
		return true;
	}

	public static Path getRootPath(File file)
	{
		if (file == null)
		{
			throw new IllegalArgumentException("file is null");
		}

		String pathStr = file.getPath();
		Matcher matcher = WILDCARD_PATTERN.matcher(pathStr);
		if (!matcher.find())
		{
			File parentFile = file.getParentFile();
			return parentFile == null ? null : parentFile.toPath().toAbsolutePath();
		}
		int wildcardIndex = matcher.start();
		String beforeWildcard = pathStr.substring(0, wildcardIndex);
		Path path = Path.of(beforeWildcard + "dummy").normalize();
		Path parent = path.getParent();
		if (parent == null)
		{
			return Paths.get(".").toAbsolutePath();
		}

		return parent;
	}

	/**
	 * Entries use DEFLATE at NORMAL level. With an empty password nothing is encrypted and
	 * encryptionMethod is ignored. try-with-resources closes the ZipFile after the last entry, and
	 * setCharset sets the encoding of entry names.
	 */
	protected void doCompress(List<File> files, Path zipRoot, File dest, String password, String encryptionMethod, Charset charset)
			throws IOException
	{
		ZipParameters zipParameters = new ZipParameters();
		zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
		zipParameters.setCompressionLevel(CompressionLevel.NORMAL);

		char[] zipPassword = null;
		if (!StringUtil.isEmpty(password))
		{
			zipPassword = password.toCharArray();
			zipParameters.setEncryptFiles(true);
			if (encryptionMethod.equals(ENCRYPTION_METHOD_ZIP_STANDARD))
			{
				zipParameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
			}
			if (encryptionMethod.equals(ENCRYPTION_METHOD_AES))
			{
				zipParameters.setEncryptionMethod(EncryptionMethod.AES);
			}
		}

		try (ZipFile zipFile = new ZipFile(dest, zipPassword))
		{
			zipFile.setCharset(charset);
			for (File file : files)
			{
				addToZipFile(file, zipRoot, zipFile, zipParameters);
			}
		}
	}

	/**
	 * Deletes each listed file or directory in turn, and the first IOException stops the rest.
	 */
	protected void deleteSource(List<File> files) throws IOException
	{
		for (File file : files)
		{
			FileUtil.deleteRecursive(file);
		}
	}

	/**
	 * Hidden or vanished entries are skipped without error. The parameters are copied for each
	 * target so that a file name set for one entry does not carry into the next. Only plain files
	 * are renamed relative to zipRoot: root "/data/in" with file "/data/in/sub/a.txt" gives the
	 * entry "sub/a.txt". With a null root, the entry name is left to zip4j.
	 */
	private void addToZipFile(File target, Path zipRoot, ZipFile zipFile, ZipParameters originalZipParameters) throws IOException
	{
		if (target.isHidden() || !target.exists())
		{
			return;
		}
		ZipParameters zipParameters = new ZipParameters(originalZipParameters);
		if (target.isDirectory())
		{
			zipFile.addFolder(target, zipParameters);
		}
		else
		{
			if (zipRoot != null)
			{
				zipParameters.setFileNameInZip(toPathStringInZip(zipRoot.relativize(target.toPath())));
			}
			zipFile.addFile(target, zipParameters);
		}
	}

	/**
	 * Normalizes the path and joins its name elements with "/", whatever the platform separator
	 * is. The path iterator leaves out any root component, so "sub/../b/c.txt" becomes "b/c.txt".
	 */
	public static String toPathStringInZip(Path path)
	{
		if (path == null)
		{
			throw new IllegalArgumentException("path is null");
		}
		return StreamSupport.stream(path.normalize().spliterator(), false)
				.map(Path::toString)
				.collect(Collectors.joining(SEPARATOR_IN_ZIP));
	}
}
