/*
 * Abstract base for components that take one PDF path from the From property, resolve it against a
 * home directory and hand the file to a subclass. init copies the AllowAbsolute and AllowUpDir
 * flags into the path resolver, so it must run before execute. execute rejects an empty or
 * non-.pdf name, calls the subclass hook checkProperties, resolves the file and checks that it
 * exists, then calls processPdfFile with the Password value. It wraps any IOException, calls
 * setStream and returns _noLoop, which subclasses may clear to ask for loop execution.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.component.file.FileOperationComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

public abstract class PDFBoxComponentBase extends SimpleComponent {

  private static final String PROP_FROM = "From";
  private static final String PROP_HOME_DIRECTORY = "HomeDirectory";
  private static final String PROP_ALLOW_ABSOLUTE = "AllowAbsolute";
  private static final String PROP_ALLOW_UPDIR = "AllowUpDir";
  private static final String PROP_FILE_NOT_FOUND_EXCEPTION = "FileNotFoundException";
  private static final String PROP_PDF_PASSWORD = "Password";

  /**
   * Message codes passed to ComponentExceptionByMessageCode; code 1 is used both for an empty From
   * value and for a resolved file that does not exist.
   */
  protected static final String FILE_NOT_FOUND = "1";
  protected static final String ERROR_WRONG_EXTENSION = "9";
  protected static final String OTHER_IO_EXCEPTION = "10";

  /**
   * The exit state given to the not-found exceptions; it is the same state _fileNotFoundException
   * is registered with.
   */
  protected static final int STATE_FILE_NOT_FOUND = 1;

  /**
   * Protected so subclasses share the resolver; its allow flags are copied only in init.
   */
  protected PathResolverProperty _homeMode = new PathResolverProperty(PROP_HOME_DIRECTORY, "Relative");

  private BooleanProperty _allowAbsolute = new BooleanProperty(PROP_ALLOW_ABSOLUTE, false, false, true);
  private BooleanProperty _allowUpDir = new BooleanProperty(PROP_ALLOW_UPDIR, false, false, true);
  private StringProperty  _from       = new StringProperty(PROP_FROM, true, true);
  private ExceptionProperty _fileNotFoundException
          = new ExceptionProperty(PROP_FILE_NOT_FOUND_EXCEPTION, STATE_FILE_NOT_FOUND);
  /**
   * Its value is passed to processPdfFile as given, with no check for an empty value.
   */
  private PasswordProperty  _propPdfPassword = new PasswordProperty(PROP_PDF_PASSWORD, false, true);

  /**  Return value of execute; subclasses clear it to request loop execution.
   */
  protected boolean _noLoop = true;

  public PDFBoxComponentBase() {
    getInputConnector().setAcceptLinkCount(1);
    getInputConnector().setAcceptType(1023);
    getOutputConnector().setAcceptType(1023);

    registerProperty(_from);
    registerProperty(_homeMode);
    registerProperty(_allowAbsolute);
    registerProperty(_allowUpDir);
    registerProperty(_fileNotFoundException);
    registerProperty(_propPdfPassword);
  }

  //see superclass
  public String getLicenseStr(){
      return "plan-coreplus";
  }

  public void init(ExecuteContext context) throws FlowException {
    // execute resolves From through _homeMode, so these flags must be set here first.
    _homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
    _homeMode.setAllowUpDir(_allowUpDir.booleanValue());
  }

  public boolean execute(ExecuteContext context) throws FlowException {
      // An empty From is reported as not found, with the not-found state, rather than as a bad
      // extension.
      if(StringUtil.isEmpty(_from.strValue())) {
          throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, _from.strValue(), STATE_FILE_NOT_FOUND);
      }

      // Checks the raw string before it is resolved and ignores case: "a.PDF" passes, while
      // "a.pdf.bak" ("bak") and "a" ("") fail.
      if(!FilenameUtils.getExtension(_from.strValue()).equalsIgnoreCase("pdf")) {
           throw new ComponentExceptionByMessageCode(this, ERROR_WRONG_EXTENSION, _from.strValue());
      }

      // Runs after the name checks but before the file is resolved, so a subclass can reject its
      // settings before the file system is touched.
      checkProperties(context);

      File source = FileOperationComponent.getFile(this, context, _homeMode, _from.strValue());
      try {

          // The exception thrown here is not an IOException, so the catch below leaves it
          // unwrapped.
          if(!source.exists()){
                  throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, source.getAbsolutePath(), STATE_FILE_NOT_FOUND);
          }

          processPdfFile(context, source, _propPdfPassword.strValue());

      }
      catch (IOException ex) {
          // Only IOExceptions become code 10; FlowExceptions from processPdfFile propagate
          // unchanged.
          ComponentException e = new ComponentException(ex, OTHER_IO_EXCEPTION);

          throw e;
      }

      // Reached only after processing succeeds; subclasses override setStream to publish their own
      // output.
      setStream();

      return _noLoop;
  }


  /**
   * By default the input stream is passed on to the output.
   */
  protected void setStream() throws FlowException {
      // put stream in ready-to-passStream state
      passStream();
  }


  /**
   * Checks the component properties before the pdf file is processed.
   *
   * @param context
   * @throws FlowException
   */
  protected abstract void checkProperties(ExecuteContext context) throws FlowException;

  /**
   * Processes the source pdf file.
   *
   * @param context
   * @param destPdfFile
   * @param password
   * @throws FlowException
   * @throws IOException
   */
  protected abstract void processPdfFile(ExecuteContext context, File destPdfFile, String password) throws FlowException, IOException;

}
