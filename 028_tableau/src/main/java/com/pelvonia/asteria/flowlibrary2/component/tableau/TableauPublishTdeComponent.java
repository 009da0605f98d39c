/*
 * Publishes Tableau extract files, matched by a path, directory or wildcard, to a Tableau server
 * and emits one record per file with its outcome. execute resolves and sorts the matching files.
 * It then calls publish under a lock shared by all instances; publish connects once, publishes
 * each file and counts successes and failures. Records go out together, or with LoopProcess on,
 * one per execute/executeLoop call from _loopList. With FileDelete on, successfully published
 * files are queued in _deleteFileList and deleted only in commit; rollback drops the queue.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.file.FileOperationComponent;
import com.pelvonia.asteria.flowlibrary2.component.storage.FileSystemGetComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.value.Value;
import com.tableausoftware.TableauException;
import com.tableausoftware.server.ServerAPI;
import com.tableausoftware.server.ServerConnection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TableauPublishTdeComponent extends TableauComponentBase implements Transaction {
    private static final String COMPONENT_NAME = "TableauPublishTde";
    /**
     * Error states passed with the file-not-found and connect errors; they match the ids given to
     * the two ExceptionProperty fields below.
     */
    private static final int ERROR_STATE_FILE_NOT_FOUND = 1;
    private static final int ERROR_STATE_CONNECT = 2;
    /**
     * execute, commit and publish pass these codes as string literals rather than through the
     * constants, so both must be kept in step.
     */
    private static final String ERROR_CODE_REQUIED_PARAMETER_NOT_SPECIFIED = "1";
    private static final String ERROR_CODE_INVALID_FILE_PATH = "2";
    private static final String ERROR_CODE_FAILED_INITIALIZE_SERVER_API = "3";
    private static final String ERROR_CODE_FAILED_DELETE_FILE = "4";
    private static final String ERROR_CODE_FILE_NOT_FOUND = "5";
    private static final String ERROR_CODE_FAILED_CONECT_TO_SERVER = "6";
    private static final String PROP_FILE_PATH = "FilePath";
    private static final String PROP_HOME_DIRECTORY = "HomeDirectory";
    private static final String PROP_ALLOW_ABSOLUTE = "AllowAbsolute";
    private static final String PROP_ALLOW_UPDIR = "AllowUpDir";
    private static final String PROP_URL = "URL";
    private static final String PROP_USERNAME = "Username";
    private static final String PROP_PASSWORD = "Password";
    private static final String PROP_SITE_ID = "SiteID";
    private static final String PROP_PROJECT_NAME = "ProjectName";
    private static final String PROP_DATASOURCE_NAME = "DatasourceName";
    private static final String PROP_ALLOW_CONTAINS_PATH = "AllowContainsPath";
    private static final String PROP_ALLOW_OVERWRITE = "AllowOverwrite";
    private static final String PROP_LOOP_PROCESS = "LoopProcess";
    private static final String PROP_FILE_DELETE = "FileDelete";
    private static final String PROP_SUCCESS_COUNT = "SuccessCount";
    private static final String PROP_FAILURE_COUNT = "FailureCount";
    private static final String PROP_FILE_NOT_FOUND_EXCEPTION = "FileNotFoundException";
    private static final String PROP_CONNECT_EXCEPTION = "ConnectException";
    private static final String TDE_FILE_EXTENSSION = ".tde";
    private StringProperty _propFilePath = new StringProperty(PROP_FILE_PATH, true);
    private PathResolverProperty _propHomeMode = new PathResolverProperty(PROP_HOME_DIRECTORY, "Relative");
    private BooleanProperty _propAllowAbsolute = new BooleanProperty(PROP_ALLOW_ABSOLUTE, true, true, true);
    private BooleanProperty _propAllowUpDir = new BooleanProperty(PROP_ALLOW_UPDIR, true, true, true);
    private StringProperty _propURL = new StringProperty(PROP_URL, true);
    private StringProperty _propUsername = new StringProperty(PROP_USERNAME, true);
    private PasswordProperty _propPassword = new PasswordProperty(PROP_PASSWORD, true);
    private StringProperty _propSiteID = new StringProperty(PROP_SITE_ID);
    private StringProperty _propProjectName = new StringProperty(PROP_PROJECT_NAME, true);
    private StringProperty _propDatasourceName = new StringProperty(PROP_DATASOURCE_NAME);
    private BooleanProperty _propAllowContainsPath = new BooleanProperty(PROP_ALLOW_CONTAINS_PATH, true, true, false);
    private BooleanProperty _propAllowOverwrite = new BooleanProperty(PROP_ALLOW_OVERWRITE, true, true, false);
    private BooleanProperty _propLoopProcess = new BooleanProperty(PROP_LOOP_PROCESS, true, true, false);
    private BooleanProperty _propFileDelete = new BooleanProperty(PROP_FILE_DELETE, true, true, false);
    private IntegerProperty _propSuccessCount = new IntegerProperty(PROP_SUCCESS_COUNT);
    private IntegerProperty _propFailureCount = new IntegerProperty(PROP_FAILURE_COUNT);
    private ExceptionProperty _propFileNotFoundException = new ExceptionProperty(PROP_FILE_NOT_FOUND_EXCEPTION, 1);
    private ExceptionProperty _propConnectException = new ExceptionProperty(PROP_CONNECT_EXCEPTION, 2);
    /**
     * Records not yet emitted in loop mode; execute fills it and each createOutputStream() call
     * takes one off the front.
     */
    private final LinkedList<Value[]> _loopList = new LinkedList<>();
    /**
     * Files whose publish succeeded, waiting for commit to delete them; filled only when
     * FileDelete is on.
     */
    private final List<File> _deleteFileList = new ArrayList<>();
    /**
     * Static, so publish runs in one instance at a time across the whole process and one run's
     * ServerAPI initialize/cleanup cannot interleave with another's.
     */
    private static Object _mutex = new Object();

    public String getComponentName() {
        return COMPONENT_NAME;
    }

    public TableauPublishTdeComponent() {
        getInputConnector().setAcceptType(511);
        getOutputConnector().setAcceptType(16);
        registerProperty(this._propFilePath);
        registerProperty(this._propHomeMode);
        registerProperty(this._propAllowAbsolute);
        registerProperty(this._propAllowUpDir);
        registerProperty(this._propURL);
        registerProperty(this._propUsername);
        registerProperty(this._propPassword);
        registerProperty(this._propSiteID);
        registerProperty(this._propProjectName);
        registerProperty(this._propDatasourceName);
        registerProperty(this._propAllowContainsPath);
        registerProperty(this._propAllowOverwrite);
        registerProperty(this._propLoopProcess);
        registerProperty(this._propFileDelete);
        registerProperty(this._propSuccessCount);
        registerProperty(this._propFailureCount);
        registerProperty(this._propFileNotFoundException);
        registerProperty(this._propConnectException);
        return;
    }

    @Override
    public void init(ExecuteContext context) throws FlowException {
        this._propHomeMode.setAllowAbsolute(this._propAllowAbsolute.booleanValue());
        this._propHomeMode.setAllowUpDir(this._propAllowUpDir.booleanValue());
        return;
    }

    public boolean execute(ExecuteContext context) throws FlowException {
        // Registering as a transaction makes the engine call commit or rollback later, which is
        // when queued files are deleted or dropped.
        if (isCommitDelete()) {
            context.addTransaction(this);
        }

        // Clears leftovers from a previous run so its records and delete queue are not reused.
        this._loopList.clear();
        this._deleteFileList.clear();
        String strPath = getPropertyValue(this._propFilePath).strValue();
        File path = FileOperationComponent.getFile(this, context, this._propHomeMode, strPath);
        boolean isUseWildcard = FileOperationComponent.isUseWildcard(strPath);
        if ((!isUseWildcard) && (path.isDirectory())) {
            path = new File(path, "**");
        }

        File basedir = path.getParentFile();
        // A path with no parent, such as a filesystem root, is rejected as an invalid path.
        if (basedir == null) {
            throw new ComponentExceptionByMessageCode(this, "2", strPath);
        } else {
            List<File> fileList = FileSystemGetComponent.getFileList(path);
            if (fileList.size() == 0) {
                throw new ComponentExceptionByMessageCode(this, "5", path, ERROR_STATE_FILE_NOT_FOUND);
            } else {
                // Sorting fixes the order of publishing and of the output records.
                Collections.sort(fileList);
                LinkedList<Value[]> valuesList = null;
                synchronized (_mutex) {
                    valuesList = publish(context, strPath, fileList);
                }
                // Loop mode only applies with more than one record: with three files, all three
                // enter _loopList, the first is emitted now and false is returned, leaving two for
                // executeLoop; otherwise every record goes out in one stream and true is returned.
                if ((loopPossibility()) && (valuesList.size() > 1)) {
                    this._loopList.addAll(valuesList);
                    setOutputStream(createOutputStream());

                    return false;
                } else {
                    setOutputStream(createOutputStream(valuesList));

                    return true;
                }
            }
        }
    }

    public boolean loopPossibility() {
        return (this._propLoopProcess.booleanValue());
    }

    /**
     * Emits the next queued record and returns 1 while more remain, 0 after the last: with three
     * files, execute emits the first, this emits the second returning 1, then the third returning
     * 0.
     */
    public int executeLoop(ExecuteContext context) throws FlowException {
        if (isCommitDelete()) {
            context.addTransaction(this);
        }

        setOutputStream(createOutputStream());

        return (this._loopList.isEmpty()) ? 0 : 1;
    }

    /**
     * Tries every queued file even after a failure, skipping ones already gone or that are
     * directories, then reports the first IOException as code 4.
     */
    public void commit(ExecuteContext context) throws FlowException {
        if (!isCommitDelete()) {
            return;
        }

        try {
            IOException caughtExcetpion = null;

            for (final File file : this._deleteFileList) {
                if ((!file.exists()) || (file.isDirectory())) {
                    continue;
                }

                try {
                    Files.delete(file.toPath());
                } catch (IOException e) {
                    if (caughtExcetpion == null) {
                        caughtExcetpion = e;
                    }
                }
            }

            if (caughtExcetpion != null) {
                ComponentException ce = new ComponentExceptionByMessageCode(this, "4");
                ce.setOriginalException(caughtExcetpion);
                throw ce;
            }
        } finally {
            // The queue is cleared even when deletion fails, so a later commit does not retry the
            // same files.
            this._deleteFileList.clear();
        }
    }

    public void rollback(ExecuteContext context) throws FlowException {
        // Drops the queue without deleting anything, so files stay on disk when the flow fails.
        if (isCommitDelete()) {
            this._deleteFileList.clear();
        }
    }

    private boolean isCommitDelete() {
        return (this._propFileDelete.booleanValue());
    }

    /**
     * Requires a non-empty _loopList, since removeFirst throws on an empty list; the result is a
     * one-record stream.
     */
    private StreamDataObject createOutputStream() throws StreamException {
        List<Value[]> valuesList = new ArrayList<Value[]>(1);
        valuesList.add(this._loopList.removeFirst());

        return createOutputStream(valuesList);
    }

    private StreamDataObject createOutputStream(List<Value[]> valuesList) throws StreamException {
        return (((StreamFactoryRecord) getOutputConnector().getStreamFactory()).create(valuesList));
    }

    /**
     * Reads connection settings through getPropertyValue, so a missing required one fails with
     * code 1 before any server call.
     */
    private LinkedList<Value[]> publish(ExecuteContext context, String strPath, List<File> files)
            throws FlowException {
        LinkedList<Value[]> valuesList = new LinkedList<Value[]>();
        int successCount = 0;
        int failureCount = 0;

        String host = getPropertyValue(this._propURL).strValue();

        String userName = getPropertyValue(this._propUsername).strValue();

        String password = getPropertyValue(this._propPassword).strValue();

        String siteID = getPropertyValue(this._propSiteID).strValue();

        String projectName = getPropertyValue(this._propProjectName).strValue();

        String datasourceName = getPropertyValue(this._propDatasourceName).strValue();

        int fileCount = files.size();
        // With two or more files each needs its own datasource name, so names are derived per
        // file; with one file the configured name is used unless empty. One file with
        // DatasourceName "Sales" publishes as "Sales"; two files publish under names built from
        // their paths.
        boolean isAutoCreateDatasourceName = (fileCount >= 2) || (fileCount == 1 && (StringUtil.isEmpty(datasourceName)));

        // Whether the configured path string itself is absolute decides later how much of each
        // file's path goes into a derived name.
        boolean isAbsolutePath = new File(strPath).isAbsolute();

        ServerConnection serverConnection = null;
        try {
            // Failure to initialize the API or create the connection is reported as code 3.
            ServerAPI.initialize();
            serverConnection = new ServerConnection();
        } catch (TableauException e) {
            ComponentException ce = new ComponentExceptionByMessageCode(this, "3");
            ce.setOriginalException(e);
            throw ce;
        }
        try {
            serverConnection.connect(host, userName, password, siteID);
        } catch (TableauException e) {
            // Releases the connection and the API before reporting the connect failure as code 6;
            // errors while releasing are only printed so they do not hide it.
            try {
                serverConnection.close();
                ServerAPI.cleanup();
            } catch (TableauException e2) {
                e2.printStackTrace();
            }
            ComponentException ce = new ComponentExceptionByMessageCode(this, "6", ERROR_STATE_CONNECT);
            ce.setOriginalException(e);
            throw ce;
        }

        // A failed publish does not stop the loop; the file gets a failure record with the server
        // message and is not queued for deletion.
        for (final File file : files) {
            if (isAutoCreateDatasourceName) {
                datasourceName = createDatasourceName(context, file, isAbsolutePath);
            }
            String path = getFullPath(file);
            try {
                serverConnection.publishExtract(path, projectName, datasourceName, this._propAllowOverwrite.booleanValue());
                valuesList.add(createValue(file, path, datasourceName, true, ""));
                successCount++;
                // Only successful publishes are queued, so commit never deletes a file the server
                // did not accept.
                if (isCommitDelete()) {
                    this._deleteFileList.add(file);
                }
            } catch (TableauException e) {
                valuesList.add(createValue(file, path, datasourceName, false, e.getMessage()));
                failureCount++;
            }
        }
        // Teardown errors are printed, not thrown, so the records and counts from a finished run
        // are still returned.
        try {
            serverConnection.disconnect();
            serverConnection.close();
            ServerAPI.cleanup();
        } catch (TableauException e) {
            e.printStackTrace();
        }

        // Counts are kept in properties so later steps of the flow can read them.
        this._propSuccessCount.setValue(successCount);
        this._propFailureCount.setValue(failureCount);

        return (valuesList);
    }

    /**
     * Record fields in order: file name, canonical path, last-modified millis, size in bytes,
     * datasource name, success flag, and error message, which is empty on success.
     */
    private Value[] createValue(File file, String path, String datasourceName, boolean result, String message) {
        Value[] values = new Value[7];
        values[0] = new Value(file.getName());
        values[1] = new Value(path);
        values[2] = new Value(file.lastModified());
        values[3] = new Value(file.length());
        values[4] = new Value(datasourceName);
        values[5] = new Value(result);
        values[6] = new Value(message);

        return (values);
    }

    /**
     * With AllowContainsPath off the bare file name is used. With it on, an absolute configured
     * path gives the full normalized path; a relative one gives the path below the home directory
     * when the file lies under it, else the full path. Home /data/u and file /data/u/sales/q1.tde
     * give "sales/q1".
     */
    private String createDatasourceName(ExecuteContext context, File file, boolean isAbsolutePath) {
        String datasourceName = null;
        if (this._propAllowContainsPath.booleanValue()) {
            String fullPath = FileUtil.normalizeSeparator(getFullPath(file));
            if (isAbsolutePath) {
                datasourceName = fullPath;
            } else {
                int mode = this._propHomeMode.getMode();
                // When the resolver mode is 3 the context user's home is used; otherwise the
                // project owner's.
                User user = (mode == 3) ? context.getUser() : context.getProjectOwner();

                String homePath = getFullPath(new File(user.getHomeDirectory()));
                String strBaseDir = FileUtil.normalizeSeparator(homePath);

                // Path.startsWith compares whole components, so /data/u2/x is not treated as under
                // /data/u; the +1 skips the separator after the home prefix.
                if (new File(getFullPath(file)).toPath().startsWith(new File(homePath).toPath())) {
                    datasourceName = fullPath.substring(strBaseDir.length() + 1);
                } else {
                    datasourceName = fullPath;
                }
            }
        } else {
            datasourceName = file.getName();
        }
        // Only a trailing, lower-case ".tde" is stripped: "q1.tde" becomes "q1", while "q1.TDE" is
        // kept as is.
        if (datasourceName.endsWith(TDE_FILE_EXTENSSION)) {
            return datasourceName.substring(0, datasourceName.lastIndexOf(TDE_FILE_EXTENSSION));
        }

        return datasourceName;
    }

    private Value getPropertyValue(ValueProperty property)
            throws ComponentExceptionByMessageCode {
        Value value = property.getValue();

        // A required property that is null or an empty string fails with code 1 naming it;
        // optional ones are returned as they are, even when empty.
        if ((property.isRequired()) && ((value.isNull()) || (value.strValue().isEmpty()))) {
            throw new ComponentExceptionByMessageCode(this, "1", property.getName());
        }
        return value;
    }

    private String getFullPath(File file) {
        // The canonical path resolves "." and ".." components; if that fails with an IOException
        // the absolute path is used instead.
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
        }
        return file.getAbsolutePath();
    }
}
