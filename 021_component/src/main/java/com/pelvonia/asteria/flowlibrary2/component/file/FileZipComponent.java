/*
 * Compresses a file, a directory or a wildcard selection into a single zip archive as a flow
 * component. init passes the AllowAbsolute and AllowUpDir settings to the path resolver. execute
 * then resolves both paths with it, checks the destination, calls doCompress and, when
 * DeleteSource is set, removes what was archived. The stream is passed on only afterward, and any
 * failure throws before that.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

import ipworkszip.IPWorksZipException;
import ipworkszip.ZIPFile;
import ipworkszip.ZIPFileList;
import ipworkszip.Zip;

import java.io.File;
import java.io.IOException;

public class FileZipComponent extends SimpleComponent {

    private static final String INVALID_FILE_PATH = "1";
    private static final String FILE_NOT_FOUND = "2";
    private static final String DEST_ALREADY_EXIST = "3";
    private static final String FAIL_CREATE_DEST_DIR = "4";
    private static final String FAIL_CREATE_ZIP_FILE = "5";
    private static final String OTHER_IO_EXCEPTION = "10";

    private static final String OWS_OVERWRITE = "Overwrite";
    private static final String OWS_ERROR = "Error";

    private static final int STATE_FILE_NOT_FOUND = 1;
    private static final int STATE_ALREADY_EXIST = 2;

    /**
     * These are the indexes returned by _overWrite.getIndex() and match the order in which the
     * constructor adds 'Overwrite' and then 'Error'. The values are the reverse of the unzip
     * component's.
     */
    private static final int OW_OVERWRITE = 0;
    private static final int OW_ERROR = 1;

    public static final String COMPONENT_NAME = "ZipFile";
    public String getComponentName(){
        return COMPONENT_NAME;
    }


    /*********************
    **  Property info.  **
    *********************/
    protected PathResolverProperty _homeMode
        = new PathResolverProperty("HomeDirectory", "Relative");

    private StringProperty _source
        = new StringProperty("From", true, true);

    private StringProperty _dest
        = new StringProperty("To", true, true);

    private PasswordProperty _password
        = new PasswordProperty("Password", false, true);

    private EnumProperty _overWrite
        = new EnumProperty("Overwrite", true, true, OWS_OVERWRITE);

    private BooleanProperty _deleteSource
        = new BooleanProperty("DeleteSource", true, true, false);

    private BooleanProperty _allowAbsolute
        = new BooleanProperty("AllowAbsolute", false, false, true);
    private BooleanProperty _allowUpDir
        = new BooleanProperty("AllowUpDir", false, false, true);

    private ExceptionProperty _fileNotFound
        = new ExceptionProperty("FileNotFoundException",
            STATE_FILE_NOT_FOUND);

    private ExceptionProperty _fileAlreadyExist
        = new ExceptionProperty("FileAlreadyExistException",
            STATE_ALREADY_EXIST);

    private static final String ENCRYPTION_KEY = "ZIP";

    /*******************************
    **  Constructor initializer.  **
    *******************************/
    public FileZipComponent() {
        getInputConnector().setAcceptLinkCount(1);
        getInputConnector().setAcceptType(511);
        getOutputConnector().setAcceptType(511);

        _password.setKey(ENCRYPTION_KEY);
        _overWrite.addEnumeration(OWS_OVERWRITE);
        _overWrite.addEnumeration(OWS_ERROR);

        registProperty(_source);
        registProperty(_dest);
        registProperty(_password);
        registProperty(_homeMode);
        registProperty(_allowAbsolute);
        registProperty(_allowUpDir);
        registProperty(_overWrite);
        registProperty(_deleteSource);
        registProperty(_fileNotFound);
        registProperty(_fileAlreadyExist);
    }

    @Override
    public void init(ExecuteContext context) throws FlowException {
        // init runs before execute, so the resolver used by getFile already carries these two
        // settings when paths are resolved.
        _homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
        _homeMode.setAllowUpDir(_allowUpDir.booleanValue());
    }

    public boolean execute(ExecuteContext context) throws FlowException {

        // An empty From value fails at once with code 2 and state 1, before any path is resolved.
        if (_source.strValue().length() == 0) {
            throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND,
                                                      _source.strValue(),
                                                      STATE_FILE_NOT_FOUND);
        }

        File source = FileOperationComponent.getFile(this, context, _homeMode, _source.strValue());
        File dest = FileOperationComponent.getFile(this, context, _homeMode, _dest.strValue());
        String password = _password.strValue();
        int ow = _overWrite.getIndex();

        // An existing destination is refused with code 3 if the mode is 'Error' or if it is a
        // directory. An existing plain file is let through only in 'Overwrite' mode.
        if (dest.exists()) {
            if (ow == OW_ERROR || dest.isDirectory()) {
                throw new ComponentExceptionByMessageCode(this,
                        DEST_ALREADY_EXIST,
                        dest,
                        STATE_ALREADY_EXIST);
            } else {
                // OK
            }
        } else {
            // A new archive needs its parent directory. Missing parents are created, and a failed
            // mkdirs raises code 4 with the absolute parent path.
            File parent = dest.getParentFile();

            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    throw new ComponentExceptionByMessageCode(this,
                            FAIL_CREATE_DEST_DIR,
                            parent.getAbsolutePath());
                }
            }
        }

        try {
            Zip zip = doCompress(source, dest, password, ow);
            if (_deleteSource.booleanValue()) {
                // With a wildcard, the entries the Zip object reports are deleted one by one. Each
                // decompressed name is used directly as a path and directories are skipped, so
                // folders stay behind. Without a wildcard the source is removed recursively,
                // directory included.
                if (sourceHasWildCard()) {
                    ZIPFileList files = zip.getFiles();
                    for (int i = 0; i < files.size(); i++) {
                        ZIPFile zipFile = files.get(i);
                        File file = new File(zipFile.getDecompressedName());
                        if (file.exists() && ! file.isDirectory()) {
                            file.delete();
                        }
                    }
                } else {
                    FileOperationComponent.deleteRecursive(source);
                }
            }
        } catch (IOException e) {
            ComponentException componentException = new ComponentException(e);
            componentException.setErrorCode(OTHER_IO_EXCEPTION);
            throw componentException;
        }

        // This is reached only after compression and any deletion succeeded.
        passStream();
        return true;
    }

    private boolean sourceHasWildCard() {
        String sourceValue = _source.strValue();
        if (sourceValue.indexOf('?') < 0 && sourceValue.indexOf('*') < 0) {
            return false;
        }
        return true;
    }

    private Zip doCompress(
            File src,
            File dest,
            String password,
            int ow)
        throws IOException, FlowException {

        // The archive path is canonical, while the include path is only made absolute, so any
        // wildcard characters reach includeFiles unchanged. Subdirectories are recursed, so a
        // directory source is archived with its contents.
        Zip zip = ZipUtil.getZip();

        try {
            zip.setArchiveFile(dest.getCanonicalPath());
            zip.includeFiles(src.getAbsolutePath());
            zip.setRecurseSubdirectories(true);

            // Only set a password when one is given
            if (password != null && password.length() > 0) {
                zip.setPassword(password);
            }

            // The Zip is returned so that execute can read the list of files it added for wildcard
            // deletion. Library errors become code 5 with the destination and the message.
            zip.compress();
        } catch (IPWorksZipException e) {
            throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_ZIP_FILE,
                            dest.toString() + ", " + e.getLocalizedMessage());
        }

        return zip;
    }
}
