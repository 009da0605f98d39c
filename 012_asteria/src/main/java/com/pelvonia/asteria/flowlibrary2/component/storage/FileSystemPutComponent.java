/*
 * Writes each input stream's bytes to a file resolved from the FilePath property through the
 * HomeDirectory resolver, then passes the streams on. In New mode every write opens, truncates and
 * closes the file; in Append mode one stream stays open in _osForAppend across executions. execute
 * registers the component as a transaction and re-runs doInit when the trimmed path changed or
 * Append mode has no open stream. commit, rollback and term each call doTerm to close that stream
 * and clear the saved path, and rollback also deletes the files recorded when FileDelete is on.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.usutils.file.FileUtils;
import com.pelvonia.asteria.util.PlatformInfo;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileSystemPutComponent extends SimpleComponent implements Transaction {

	public static final String COMPONENT_NAME = "FileSystem(Put)";

	/**
	 * State code given both to the AlreadyExistException property and to the exception thrown when
	 * overwriting is refused.
	 */
	private static final int STATE_ALREADY_EXIST = 1;

	private static final String NOT_DIRECTORY       = "1";
	private static final String FAIL_DECIDE_FILE    = "2";
	private static final String WRITE_FILE          = "3";
	private static final String ALREADY_EXIST       = "4";

	private static final String MODE_NEW            = "New";
	private static final String MODE_APPEND         = "Append";
	
	/**
	 * Non-null only in Append mode; when null, each writeStream call opens and closes its own
	 * stream.
	 */
	private FileOutputStream _osForAppend = null;
	private File             _file        = null;
	/**
	 * Trimmed path that _file was resolved from; execute compares the current path with it, and
	 * doTerm resets it to null so the next execute re-initialises.
	 */
	private String          _saveFilePath = null;
	/**
	 * Files for rollback to delete; created lazily, emptied by commit and dropped by term.
	 */
	private List<File>       _delList     = null; 
	
	private StringProperty        _filePath  = new StringProperty ("FilePath", true, true);
	private PathResolverProperty  _homeMode  = new PathResolverProperty ("HomeDirectory", "Relative");
	private EnumProperty          _appendMode  = new EnumProperty ("AppendMode",true, false, MODE_NEW);
	private ExceptionProperty     _alreadyExist = new ExceptionProperty ("AlreadyExistException", STATE_ALREADY_EXIST);
	private BooleanProperty       _allowOverwrite  = new BooleanProperty ("AllowOverwrite",true, true, true);
	private BooleanProperty       _allowAbsolute   = new BooleanProperty ("AllowAbsolute", false, false, true);
	private BooleanProperty       _allowUpDir   = new BooleanProperty ("AllowUpDir", false, false, true);
	private BooleanProperty       _fileDelete   = new BooleanProperty ("FileDelete", false, false, false);

	{
		// The input connector takes a single link.
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(1023);
		
		_appendMode.addEnumeration(MODE_NEW);
		_appendMode.addEnumeration(MODE_APPEND);
		
		registerProperty(_alreadyExist);
		registerProperty(_filePath);
		registerProperty(_appendMode);
		registerProperty(_homeMode);
		registerProperty(_allowOverwrite);
		registerProperty(_allowAbsolute);
		registerProperty(_allowUpDir);
		registerProperty(_fileDelete);
	}
	
	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	@Override
	public void init(ExecuteContext context) throws FlowException {
		// These must be set before doInit, because doInit resolves _file through _homeMode.
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());
		try {
			doInit(context);
		} catch (FlowException e) {
			// term closes any append stream opened before the failure and discards the delete
			// list.
			term(context);
			throw e;
		}
	}
	
	/**
	 * Creates the missing parent directory first so that opening a file in a new folder succeeds.
	 */
	private FileOutputStream openStream(File file, boolean append) throws IOException {
		File parent = file.getParentFile();
		// 디렉토리가 존재하지 않을경우 디렉토리를 생성함
		FileUtils.createDirectory(parent);
		if (append) {
			return new FileOutputStream(_file, true);
		} 
		return new FileOutputStream(_file);
	}
	
	private void doInit(ExecuteContext context) throws FlowException {
		if (_filePath.isNull()) {
			throw new ComponentException(getMessage(FAIL_DECIDE_FILE));
		}
		_saveFilePath = getTrimmedFilePath();
		_file = _homeMode.getFile(context, _saveFilePath);
		boolean append = _appendMode.strValue().equals(MODE_APPEND);
		if (append) {
			try {
				// Closing the previous append stream first keeps a path change from leaving the
				// old file open.
				if (_osForAppend != null) {
					_osForAppend.close();
				}
				_osForAppend = openStream(_file, true);
			} catch (IOException e) {
				throw new ComponentException(e);
			}
		}
		if (_fileDelete.booleanValue()) {
			if (_delList == null) {
				_delList = new ArrayList<File>();
			}
			// Each file is listed once, so rollback deletes it once.
			if (!_delList.contains(_file)) {
				_delList.add(_file);
			}
		}
	}

	// Win(.net)에서 파일명뒤에 white space 가 들어가면..
	// white space 는 무시한다.(공백으로 끝나는 Dir 생성하기 힘들다)
	private String getTrimmedFilePath() {
		String tempStr = _filePath.strValue();
		return PlatformInfo.isWindows() ? trimTrailing(tempStr) : tempStr;
	}
	/**
	 * Drops trailing characters at or below a space, control characters included, e.g. "out.txt  "
	 * becomes "out.txt"; returns the same string when nothing is trimmed.
	 */
	private static String trimTrailing(String str) {
		char val[] = str.toCharArray();
		int idx = val.length;
		while (0 < idx && val[idx - 1] <= ' ') {
			idx--;
		}
		return (idx < val.length) ? str.substring(0, idx) : str;
	}
	
	private void doTerm(ExecuteContext context) {
		_file = null;
		_saveFilePath = null;
		// A failure on close is ignored, and the field is still set to null so the next append
		// reopens.
		if (_osForAppend != null) {
			try {
				_osForAppend.close();
			} catch (IOException e) {
			} finally {
				_osForAppend = null;
			}
		}
	}
	
	public void commit(ExecuteContext context) throws FlowException {
		doTerm(context);
		if (_delList != null) {
			_delList.clear();
		}
	}

	public void rollback(ExecuteContext context) throws FlowException {
		doTerm(context);
		if (_delList != null) {
			for (File f : _delList) {
				f.delete();
			}
		}
	}

	/**
	 * Unlike commit, the list itself is discarded, so files from this run can no longer be deleted
	 * by a rollback.
	 */
	public void term(ExecuteContext context) {
		doTerm(context);
		_delList = null;
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		// Registered on every execute so that commit or rollback reaches this component.
		context.addTransaction(this);
		boolean bInit = false;
		if (!getTrimmedFilePath().equals(_saveFilePath)) {
			bInit = true;
		}
		// After commit or rollback has closed the append stream, this forces it to reopen.
		if (_appendMode.strValue().equals(MODE_APPEND) && _osForAppend == null) {
			bInit = true;
		}
		if (bInit) {
			doInit(context);
		}
		StreamDataObject[] def = getInputConnector().getStreamArray();
		// All input streams go to the same file; in New mode each one truncates it, so only the
		// last stream's data remains, and with AllowOverwrite off the second stream fails.
		for (int i = 0; i < def.length; i++) {
			writeStream(def[i], context);
		}
		passStream();
		return true;
	}

	private void writeStream(StreamDataObject stream, ExecuteContext context) throws FlowException {
		FileOutputStream os = null;
		try {
			if (_osForAppend != null) {
				os = _osForAppend;
			} else {
				// Only checked in New mode; appending to an existing file is always allowed.
				if (_file.exists() && !_allowOverwrite.booleanValue()) {
					throw new ComponentExceptionByMessageCode(this , ALREADY_EXIST, _file, STATE_ALREADY_EXIST);
				}
				os = openStream(_file, false);
			}
			
			try (BufferedInputStream bis = new BufferedInputStream(stream.getDataInputStream())){
				byte buffer[] = new byte[FileUtil.TRANSFER_SIZE];
				int read;
				int off = 0;
				if (( read = bis.read(buffer)) > -1) {
					// When appending to a non-empty file, a UTF-16 byte order mark at the start of
					// the first buffer is skipped so no second mark lands mid-file, e.g. 10 bytes
					// read starting FF FE give off 2 and 8 bytes written.
					if (_osForAppend != null && _file.exists() && _file.length() > 0) {
						if (read > 2 && stream instanceof StreamDataText) {
							String encoding = ((StreamDataText)stream).getEncoding();
							if ("utf-16".equalsIgnoreCase(encoding)) {
								if (((buffer[0] & 0xFF) == 0xFF && (buffer[1] & 0xFF) == 0xFE )
										|| ((buffer[0] & 0xFF) == 0xFE && (buffer[1] & 0xFF) == 0xFF) ) {
									off = 2;
									read = read-off;
								}
							}
						}
					}
					do {
						os.write(buffer, off, read);
						// The offset applies only to the first buffer; later reads are written
						// from index 0.
						off = 0;
					} while ( (read = bis.read(buffer)) > -1);
				}
				os.flush();
			} finally {
				// Append 가 아닐 경우에만 close 해줌
				if (_osForAppend == null) {
					os.close();
				}
			}	
			// The absolute, normalised path goes into the debug message and is recorded as the
			// stream's file name.
			String filename = _file.toPath().toAbsolutePath().normalize().toString();
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(getMessage(WRITE_FILE, filename));
			}
			stream.setFileName(filename);
		} catch (IOException e) {
			throw new ComponentException(e);
		}
	}
	
	public void setExceptionParam(FlowException e) {
		// Adds the FilePath value to the exception's parameters under the property name.
		e.addParam(_filePath.getName(), _filePath.getValue());
	}
	

}
