/*
 * Writes each input stream's bytes to a file resolved from the FilePath property, then passes the
 * stream on unchanged. In New mode each write opens and truncates the file; in Append mode one
 * stream is held open across executions. execute registers the component as a transaction and
 * reruns doInit only when the trimmed path changes or the append stream is missing. init, commit,
 * rollback and term all go through doTerm to close the append stream and clear the cached path.
 * When FileDelete is set, rollback deletes every file collected in the delete list, while commit
 * just forgets them.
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileSystemPutComponent extends SimpleComponent implements Transaction
{
  public static final String COMPONENT_NAME = "FileSystem(Put)";
  public String getComponentName() {return COMPONENT_NAME; }

  /**
   * Used as the exception state both in the AlreadyExistException property and in the exception
   * thrown by writeStream.
   */
  private static final int STATE_ALREADY_EXIST = 1; // 중복 파일이 존재한다
  /**
   * Message codes resolved through getMessage or the message-code exception, not states.
   */
  private static final String FAIL_DECIDE_FILE = "2";
  private static final String WRITE_FILE = "3";
  private static final String ALREADY_EXIST = "4";

  private static final String MODE_NEW = "New";
  private static final String MODE_APPEND = "Append";
  private static int TRANSFER_BUFFER_SIZE = 8192;

  private FileOutputStream _osForAppend = null;
  private File _file = null;
  private String _saveFilePath = null;  // 같은 파일 open 매번 방지
  /**
   * Files written while FileDelete is true. Created lazily and kept free of duplicates; its files
   * are deleted on rollback, the list is emptied on commit and dropped on term.
   */
  private List<File> _delList = null;
  /**
   * Reused for every chunk of every stream instead of allocating per write.
   */
  private byte[] _buffer = new byte[TRANSFER_BUFFER_SIZE];

  //---------- properties ----------//
  private StringProperty _filePath = new StringProperty("FilePath", true, true);
  private PathResolverProperty _homeMode = new PathResolverProperty(
      "HomeDirectory", "Relative");
  private EnumProperty _appendMode = new EnumProperty("AppendMode", true, false, MODE_NEW);
  private ExceptionProperty _alreadyExist = new ExceptionProperty(
                                    "AlreadyExistException", STATE_ALREADY_EXIST);
  private BooleanProperty _allowOverwrite = new BooleanProperty(
                                              "AllowOverwrite", true, true, true);
  private BooleanProperty _allowAbsolute = new BooleanProperty(
                                                "AllowAbsolute", false, false, true);
  private BooleanProperty _allowUpDir = new BooleanProperty(
                                            "AllowUpDir", false, false, true);
  private BooleanProperty _fileDelete = new BooleanProperty(
      "FileDelete", false, false, false);

  //---------- methods ----------//
  public FileSystemPutComponent()
  {
    /* Connector Setting*/
    // accept every stream type
    this.getInputConnector().setAcceptType(1023);
    // Only one incoming link is accepted, though execute still loops over the whole stream array
    // the connector returns.
    this.getInputConnector().setAcceptLinkCount(1);
    this.getOutputConnector().setAcceptType(1023);

    /* Property Setting */
    _appendMode.addEnumeration(MODE_NEW);
    // These values must match the MODE constants exactly, because every mode check uses equals.
    _appendMode.addEnumeration(MODE_APPEND);
    this.registerProperty(_alreadyExist);
    this.registerProperty(_filePath);
    this.registerProperty(_appendMode);
    this.registerProperty(_homeMode);
    this.registerProperty(_allowOverwrite);
    this.registerProperty(_allowAbsolute);
    this.registerProperty(_allowUpDir);
    this.registerProperty(_fileDelete);
  }

  @Override
  public void init(ExecuteContext context) throws FlowException
  {
    // The path flags are pushed into the resolver before doInit resolves the file, so changes to
    // them take effect only when the resolver is used afterwards.
    _homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
    _homeMode.setAllowUpDir(_allowUpDir.booleanValue());
    try {
      doInit(context);
    } catch (FlowException ex) {
      // On failure, term closes any append stream and drops the delete list before the exception
      // propagates.
      term(context);
      throw ex;
    }
  }
  
  /**
   * Parent directories are created first. Append mode writes after existing content, otherwise the
   * file is truncated.
   */
  private FileOutputStream openStream(File file, boolean append) throws IOException {
  	File parent = file.getParentFile();
		FileUtils.createDirectory(parent);
		FileOutputStream os;
		if (append) {
			os = new FileOutputStream(_file, true); 
		} else {
			os = new FileOutputStream(_file);
		}
		
		return os;
  }

  /**
   * Caches the trimmed path so execute can tell when it changes. In append mode any earlier stream
   * is closed before the new one opens, so at most one append stream is open.
   */
  private void doInit(ExecuteContext context) throws FlowException {
    if (_filePath.isNull())
      throw new ComponentException(getMessage(FAIL_DECIDE_FILE));

    _saveFilePath = getTrimmedFilePath();
    _file = _homeMode.getFile(context, _saveFilePath);
    boolean append = _appendMode.strValue().equals(MODE_APPEND);
    if (append) {
      try {
        if (_osForAppend != null)
          _osForAppend.close();
        _osForAppend = openStream(_file, true);
      } catch (IOException ex) {
        throw new ComponentException(ex);
      }
    }
    // The list outlives doInit calls until term, so each distinct file written in the transaction
    // is recorded once.
    if (_fileDelete.booleanValue()) {
    	if (_delList == null)
    		_delList = new ArrayList<>();
      if (!_delList.contains(_file))
        _delList.add(_file);
    }
  }

  private String getTrimmedFilePath() {
    String tempStr = _filePath.strValue();
    if (PlatformInfo.isWindows()) {
      return trimTrailing(tempStr);
    }
    return tempStr;
  }

  /**
   * Walks back from the end while chars are <= ' ', which covers control chars too. st stays 0, so
   * leading whitespace is kept. For example, "a.txt  " gives len 5 and "a.txt"; an all-blank
   * string gives ""; an unchanged string is returned as is.
   */
  private static String trimTrailing(String str) {
    char[] val = str.toCharArray();
    int len, st;
    for (st = 0, len = val.length;
         (st < len) && (val[len - 1] <= ' ');) {
      len--;
    }
    return ((st > 0) || (len < val.length)) ? str.substring(st, len) : str;
  }

  /**
   * Leaves _delList alone so commit and rollback can still use it afterwards. Close errors are
   * ignored and the field is nulled either way.
   */
  private void doTerm(ExecuteContext context) {
    _file = null;
    _saveFilePath = null;
    if (_osForAppend != null) {
      try {
        _osForAppend.close();
      } catch (IOException ex) {
      } finally {
        _osForAppend = null;
      }
    }
  }

  /**
   * Files are kept; clearing means a later rollback deletes nothing from this transaction.
   */
  public void commit(ExecuteContext context) throws FlowException {
    doTerm(context);
    if (_delList != null)
      _delList.clear();
  }

  @Override
  public void rollback(ExecuteContext context) throws FlowException {
    doTerm(context);
    if (_delList != null) {
      // Runs after doTerm has closed the append stream; the result of each delete is ignored.
      for (File f : _delList)
        f.delete();
    }
  }

  @Override
  public void term(ExecuteContext context) {
    doTerm(context);
    // Dropped rather than cleared; the next doInit with FileDelete recreates it.
    _delList = null;
  }

  @Override
  public boolean execute(ExecuteContext context) throws FlowException {
    context.addTransaction(this);
    boolean bInit = false;
    // For example, after commit nulls _saveFilePath, or when the path property changes, the file
    // is resolved again; in append mode a stream closed by commit is reopened by the next check.
    if (!getTrimmedFilePath().equals(_saveFilePath)) // 같은 파일 open 매번 방지
      bInit = true;
    if (_appendMode.strValue().equals(MODE_APPEND) && _osForAppend == null)
      bInit = true;
    if (bInit)
      doInit(context);

    StreamDataObject[] streams = this.getInputConnector().getStreamArray();

    for (int i = 0; i < streams.length; i++) {
      this.writeStream(streams[i], context);
    }

    // Forwards the input stream unchanged to the output connector.
    passStream(); // pass through a stream to output connector
    return true;
  }

  private void writeStream(StreamDataObject stream, ExecuteContext context) throws FlowException {
    FileOutputStream os = null;
    try {
    	// The shared append stream is reused and left open. In New mode each input stream reopens
    	// and truncates the same file, so with several streams only the last one's bytes remain.
    	if (_osForAppend != null) {
  			os = _osForAppend;
  		} else {
  			// The overwrite check applies only in New mode.
  			if(_file.exists() && !_allowOverwrite.booleanValue()) { // don't overwrite
  				ComponentExceptionByMessageCode ex = new ComponentExceptionByMessageCode(
    				this, ALREADY_EXIST, _file, STATE_ALREADY_EXIST);
    			throw ex;
    		}
    		os = openStream(_file, false);   
  		}
    	try (BufferedInputStream bis = new BufferedInputStream(stream.getDataInputStream())) {
    		int off = 0;
    		int read = bis.read(_buffer);
	      // When appending UTF-16 text to a non-empty file, a leading FF FE or FE FF mark in the
	      // first chunk is skipped so no mark lands mid-file. For example, read=10 starting FE FF
	      // writes 8 bytes from offset 2.
	      if (read > -1) {
	      	// BOM 처리
	  			if (_osForAppend != null && _file.exists() && _file.length() > 0L
	  					&& read > 2 && stream instanceof StreamDataText && "utf-16".equalsIgnoreCase(((StreamDataText) stream).getEncoding())
	  					&& (((_buffer[0] & 0xff) == 0xFF && (_buffer[1] & 0xff) == 0xFE) || ((_buffer[0] & 0xff) == 0xFE && (_buffer[1] & 0xff) == 0xFF))) {
	  				off = 2;
	  			}
	  			while(true) {
	          os.write(_buffer, off, read - off);
	          // Later chunks are written whole.
	          off = 0;
	          if ((read = bis.read(_buffer)) <= -1)
	          	break;
	  			}
		    }
    		
    		os.flush();
    	} finally {
        // Only per-write streams are closed; the append stream stays open for later executions
        // until doTerm.
        if (_osForAppend == null)
          os.close();
    	}

      // The absolute, normalized path is stored on the stream via setFileName for downstream use.
      String filename = _file.toPath().toAbsolutePath().normalize().toString();
      if (context.isDebugInfoEnabled())
        context.debugInfo(this.getMessage(WRITE_FILE, filename));
      stream.setFileName(filename);
    }
    catch (IOException ex) {
      ComponentException ce = new ComponentException(ex);
      throw ce;
    }
  }

  @Override
  public void setExceptionParam(FlowException ex)
  {
    // Adds the raw, untrimmed FilePath value to the exception's parameters.
    ex.addParam(_filePath.getName(), _filePath.getValue());
  }
}
