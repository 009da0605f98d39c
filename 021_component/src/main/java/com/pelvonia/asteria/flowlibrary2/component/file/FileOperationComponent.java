/*
 * Base for file components that act on one From path. execute rejects an empty path, resolves it
 * through the home-directory property and expands it into a list of files. It then hands that list
 * to the subclass's processFileList and passes the stream on. init must run before execute so the
 * AllowAbsolute and AllowUpDir flags reach the path resolver. Missing files and IO failures become
 * component exceptions that carry the message codes defined here, and sibling components also call
 * the static helpers.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.file.DirectoryScanner;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class FileOperationComponent extends SimpleComponent
{
  /**
   * Message codes given to the component exceptions; FILE_NOT_FOUND is thrown together with
   * STATE_FILE_NOT_FOUND, the state the FileNotFoundException property is registered with.
   */
  protected static final String INVALID_FILE_PATH = "1";
  protected static final String FILE_NOT_FOUND = "2";
  protected static final String CANNOT_GET_FILE = "9";
  protected static final String OTHER_IO_EXCEPTION = "10";
  
  protected static final int STATE_FILE_NOT_FOUND = 1;
  
  protected PathResolverProperty	_homeMode = new PathResolverProperty("HomeDirectory", "Relative");
  private StringProperty		_source = new StringProperty("From", true, true);
  private ExceptionProperty	_fileNotFound = new ExceptionProperty("FileNotFoundException",STATE_FILE_NOT_FOUND);
  private BooleanProperty	_allowAbsolute = new BooleanProperty("AllowAbsolute", false, false, true);
  private BooleanProperty	_allowUpDir = new BooleanProperty("AllowUpDir", false, false, true);
  
  public FileOperationComponent()
  {
    getInputConnector().setAcceptLinkCount(1);
    getInputConnector().setAcceptType(511);
    getOutputConnector().setAcceptType(511);

    registProperty(_source);
    registProperty(_homeMode);
    registProperty(_fileNotFound);
    registProperty(_allowAbsolute);
    registProperty(_allowUpDir);
  }
  
  public void init(ExecuteContext context) throws FlowException
  {
    // The flags are copied into the resolver here so that every later getFile call, including the
    // one in execute, applies them.
    _homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
    _homeMode.setAllowUpDir(_allowUpDir.booleanValue());
  }

  public boolean execute(ExecuteContext context) throws FlowException
  {
    // An empty From is reported as not found before any path resolution is attempted.
    if (_source.strValue().length() == 0)
    {
      throw new ComponentExceptionByMessageCode(this,
                  FILE_NOT_FOUND, _source.strValue(), STATE_FILE_NOT_FOUND);
    }
    File source = getFile(this, context, _homeMode, _source.strValue());

    // The wildcard test runs on the raw From text, not the resolved File, so a '*' or '?' anywhere
    // in it switches to directory scanning.
    boolean bUseWildcard = isUseWildcard(_source.strValue());
    List result = getFileList(source, bUseWildcard);

    // Both a wildcard that matches nothing and a plain path that does not exist end here as
    // FILE_NOT_FOUND.
    if ((result == null) || (result.size() == 0))
    {
      throw new ComponentExceptionByMessageCode(this,
                  FILE_NOT_FOUND, _source.strValue(), STATE_FILE_NOT_FOUND);
    }
    try
    {
      processFileList(result, context, bUseWildcard);
    }
    catch (IOException e)
    {
      // Only IOException is rewrapped with OTHER_IO_EXCEPTION; a FlowException thrown by the
      // subclass propagates unchanged.
      ComponentException ce = new ComponentException(e);
      ce.setErrorCode(OTHER_IO_EXCEPTION);
      throw ce;
    }
    passStream();
    return true;
  }

  protected abstract void processFileList(List fileList, ExecuteContext context, boolean bUseWildcard)
    throws FlowException, IOException;

  private static List getFileList(File path, boolean bUseWildcard) throws FlowException
  {
    if (bUseWildcard)
    {
      DirectoryScanner ds = new DirectoryScanner( path.getParentFile() );
      ds.addIncludes( path.getName() );
      try
      {
        ds.scan();
      }
      catch (Exception e)
      {
        throw new ComponentException(e);
      }
      List result = ds.getResult();
      return result;
    }
    else
    {
      // Without a wildcard the list holds the path itself if it exists and is otherwise empty,
      // never null.
      List result = new ArrayList();
      if (path.exists())
      {
        result.add(path);
      }
      return result;
    }
  }

  /**
   * wildcard 사용여부
   * 
   * @param text 원본 텍스트
   * @return true:wildcard 사용
   */
  public static boolean isUseWildcard(String text)
  {
    int len = text.length();
    for (int i = 0; i < len; i++)
    {
      char c = text.charAt(i);
      if ((c == '*') || (c == '?'))
        return true;
    }
    return false;
  }
  /**
   * 하위 디렉토리 까지 path 를 삭제한다.
   * 
   * @param file 삭제할 대상 디렉토리
   * @return 모두 삭제된 경우 true
   */
  public static boolean deleteRecursive(File file)
  {
    return FileUtil.deleteRecursive(file);
  }

  public static File getFile(Component component, ExecuteContext context, 
      PathResolverProperty homeMode, String path) throws ComponentException
  {
    try 
    {
      return homeMode.getFile( context, path );
    }
    catch (Exception e)
    {
      // Any exception from the resolver is wrapped with CANNOT_GET_FILE, so callers only ever see
      // a ComponentException.
      ComponentException ce = new ComponentException(e);
      ce.setErrorCode(CANNOT_GET_FILE);
      throw ce;
    }
  }
  
  protected static boolean isEndWithPathSeparator(String text)
  {
    // Both separators count on every platform, e.g. "out/" and "out\" give true, while "out" and
    // the empty string give false.
    if (text.length() == 0) return false;
    
    char c = text.charAt(text.length() - 1);

    if (c == '\\' || c == '/')
      return true;
    return false;
  }
  
}
