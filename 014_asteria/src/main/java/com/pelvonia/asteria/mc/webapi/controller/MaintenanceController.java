/*
 * Manages backup archives over REST: listing, describing, creating, restoring, downloading,
 * deleting and uploading them. Every endpoint that takes a fileName resolves it through getFile,
 * which first checks the name with BackupUtil.isBackupFile and then looks the file up with
 * findFileByName, failing with a field error at either step. The actual archive work is delegated
 * to BackupUtil, and the controller only maps parameters, responses and errors. Each operation
 * writes a log entry before and after its work, and the second one is skipped when an exception
 * escapes.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.McApiRoleClass;
import com.pelvonia.asteria.mc.webapi.McApiRoleMethod;
import com.pelvonia.asteria.mc.webapi.UploadManager;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.FileContents;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.logic.BackupUtil;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@McApiRoleClass(roles = McAccessRole.ADMINISTRATOR)
public class MaintenanceController extends ControllerBase {
	

    @Api(url = "/list", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER,McAccessRole.OPERATOR})
    public void list() throws RestException {
        logInfo(2101, false);
        try {
        	DataMap data = new DataMap();

            // The list is returned under "backup" as an array built entirely by BackupUtil.
            data.putDataArray("backup", BackupUtil.getBackupListInfo());
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (ConfigurationException e) {
            throw new RestException(e);
        }
        logInfo(2102, false);
    }

    @Api(url = "/show", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER,McAccessRole.OPERATOR})
    public void show() throws RestException {
        try {        	
            String fileName = getParameter("fileName", true);
            logInfo(2103, fileName, false);

            File file = getFile(fileName);

            DataMap data = new DataMap();
            // Details are returned for the resolved file only; an unknown or invalid name fails
            // earlier, inside getFile.
            data.putDataMap("backup", BackupUtil.getDetailInfo(file));
            getContext().setResponseContents(new SuccessResponse(data));
            
            logInfo(2104, fileName, false);
        } catch (ConfigurationException e) {
            throw new RestException(e);
        } 
    }

    @Api(url = "/backup", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = McAccessRole.OPERATOR)
    public void backup() throws RestException {
        logInfo(2105, false);
        try {
            DataMap requestData = getRequestContentsAsDataMap();
            // Both the "backup" object and its "comment" string are required; a missing one
            // surfaces as a DataException.
            DataMap backupData = requestData.getDataMap("backup", true);

            String comment = backupData.getString("comment", true);
            File zipFile = BackupUtil.backupAll(comment);

            DataMap resData = new DataMap();
            // Only the generated archive name goes back to the client, which can later pass it as
            // fileName to show, download, restore or delete.
            resData.putString("fileName", zipFile.getName());

            getContext().setResponseContents(new SuccessResponse(resData));
        } catch (DataException e) {
            throw new RestException(
                    2102, e);
        }
        logInfo(2106, false);
    }

    @Api(url = "/restore", httpMethod = HttpMethod.POST)
    public synchronized void restore() throws RestException {
        try {
            String fileName = getParameter("fileName", true);
            logInfo(2107, fileName, false);

            File file = getFile(fileName);

            // A restore is refused unless BackupUtil reports that the services are stopped,
            // because current files are overwritten next.
            if(BackupUtil.isServicesStopped() == false)
                throw new RestException(5105);

            // Existing files are removed before extraction, so the result matches the archive
            // instead of mixing old and restored files. An IOException at either step is reported
            // with one error code.
            BackupUtil.deleteCurrentFiles();
            BackupUtil.unzip(file);

            DataMap data = new DataMap();
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(2108, fileName, false);
        } catch (ConfigurationException e) {
            throw new RestException(e);
        } catch (IOException e) {
            throw new RestException(5007,e);
        }
    }

    @Api(url = "/download", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = McAccessRole.OPERATOR)
    public void download() throws RestException {
        try {
        	String fileName = getParameter("fileName", true);
            logInfo(2113, fileName, false);

            File file = getFile(fileName);
            // The file itself becomes the response body instead of a JSON success map.
            getContext().setResponseContents(new FileContents(file));

            logInfo(2114, fileName, false);
        } catch (IOException e) {
            throw new RestException(5001, e);
        }
    }

    /**
     * Shared validation for fileName parameters: a name that is not a backup file name is
     * rejected, then a valid name with no matching file is rejected with a different error.
     */
    private File getFile(String fileName) throws RestException {
        if (BackupUtil.isBackupFile(fileName) == false)
            throw new RestException(2001, "fileName");

        File file = BackupUtil.findFileByName(fileName);

        if (file == null)
            throw new RestException(4008, "fileName");

        return file;
    }

    @Api(url = "/delete", httpMethod = HttpMethod.POST)
    public void delete() throws RestException {
        String fileName = getParameter("fileName", true);
        logInfo(2109, fileName, false);
        File file = getFile(fileName);

        // Deletion is recursive, so a backup stored as a directory is removed with its contents.
        FileUtil.deleteRecursive(file);

        DataMap data = new DataMap();
        getContext().setResponseContents(new SuccessResponse(data));
        logInfo(2110, fileName, false);
    }

    @Api(url = "/upload", httpMethod = HttpMethod.POST)
    public void upload() throws RestException {
        logInfo(2111, false);

        // The upload is first written to the temporary upload folder and moved into the backup
        // directory only after its name passes the backup check.
        UploadManager manager = new UploadManager(getContext().getRequest(),
                                    PathManager.getTempUploadFolderPath().toFile(),
                                    true, false);
        try {
            manager.initialize();
            File tmpFile = manager.getUploadFile("filedata", true);

            // A temporary file whose name is not a backup file name is deleted before the error is
            // raised.
            if(BackupUtil.isBackupFile(tmpFile.getName()) == false) {
                tmpFile.delete();
                throw new RestException(2205);
            }

            File to = new File(BackupUtil.getBackupDir(), tmpFile.getName());

            try {
                // REPLACE_EXISTING means an upload with the same name as an existing backup
                // overwrites it.
                Files.move(tmpFile.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch(IOException e) {
                tmpFile.delete();

                String toParent = "";
                try {
                    // The canonical path of the target folder is used for the error message; if
                    // that fails, the plain parent path is used instead.
                    toParent = to.getParentFile().getCanonicalPath();
                }catch(IOException ie) { toParent = to.getParent(); }

                throw new RestException(5010,
                        							tmpFile.getName(), toParent,e);
            }
        } finally {
            // Runs on success and on every error path, including the rejected-name and failed-move
            // cases.
            manager.terminate();
        }

        DataMap data = new DataMap();
        getContext().setResponseContents(new SuccessResponse(data));
        logInfo(2112, false);
    }
}
