/*
 * Parses a multipart HTTP request with Commons FileUpload, writes each file part into a target
 * directory and collects plain form fields as strings. Both kinds go into one insertion-ordered
 * map keyed by form field name: file parts as File, other fields as String. A caller constructs
 * it, calls initialize() once before reading with getString, getUploadFile or getMap, and calls
 * terminate() afterwards to delete the written files when deleteAtLast is set. Failures surface as
 * RestException carrying a numeric code.
 */
package com.pelvonia.asteria.mc.webapi;

import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class UploadManager {

    private HttpServletRequest _request = null;
    private File _targetDir = null;
    private File _tempDir = null;

    /**
     * When false, a file already present under the same name in the target directory makes
     * initialize throw 2201 before anything is written.
     */
    private boolean _isOverwrite = true;
    private boolean _deleteAtLast = true;

    /**
     * LinkedHashMap keeps the order of the parts in the request; a later part with the same field
     * name replaces the earlier entry.
     */
    private final Map<String, Object> _uploadParameterMap = new LinkedHashMap<String, Object>();

    public UploadManager(HttpServletRequest request, File targetDir) throws RestException {
        this(request, targetDir, true, true);
    }

    public UploadManager(HttpServletRequest request, File targetDir, boolean isOverwrite) throws RestException {
        this(request, targetDir, isOverwrite, true);
    }

    /**
     * The target directory is created, with parents, if it does not yet exist; the result of
     * mkdirs is not checked, so a failure only shows later as a write error 5002.
     */
    public UploadManager(HttpServletRequest request, File targetDir, boolean isOverwrite, boolean deleteAtLast) {
        _request = request;
        _targetDir = targetDir;

        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        _isOverwrite = isOverwrite;
        _deleteAtLast = deleteAtLast;

    }

    public void initialize() throws RestException {

        try {
            DiskFileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);

            // (1) 巨大なファイルデータをメモリに書くときの境界となるサイズを設定する
            int thresholdMem = 1024 * 1024;
            factory.setSizeThreshold(thresholdMem);

            // (2) スレッショルド値を超えたデータを書き込む一時ファイルの置き場を指定する
            if (_tempDir != null && _tempDir.exists()) {
                factory.setRepository(_tempDir);
            }

            // (3) アップロードの最大サイズを設定する （サイズを超えるとFileUploadBase.SizeLimitExceededException）
            upload.setSizeMax(-1);
            // (4) リクエストヘッダに非ASCII文字を使用する可能性があるときはヘッダ文字コードを指定する
            upload.setHeaderEncoding(Const.DEFAULT_ENCODING);
            // (5) リクエストからファイルアイテムリストを取得する
            List items = upload.parseRequest(_request);

            Iterator it = items.iterator();

            File targetFile = null;
            while (it.hasNext()) {

                FileItem item = (FileItem)it.next();

                if (!item.isFormField()) { // if it is a file
                    String fileName = item.getName();

                    // A file input left empty still arrives as a file part, with an empty name,
                    // and is rejected with 2202.
                    if (StringUtil.isEmpty(fileName)) {
                        throw new RestException(2202);
                    }

                    // Keeps only the last path segment, for example "dir/a.txt" becomes "a.txt",
                    // so the file lands directly in the target directory; File splits on the
                    // platform separator.
                    fileName = new File(fileName).getName();

                    targetFile = new File(_targetDir, fileName);

                    if (targetFile.exists()) {
                        if (!_isOverwrite) {
                            throw new RestException(2201);
                        }
                    }

                    try{
                        // Any failure writing the part is wrapped as code 5002 with the absolute
                        // target path.
                        item.write(targetFile);
                    } catch (Exception e) {
                        throw new RestException(5002, targetFile.getAbsolutePath(), e);
                    }

                    _uploadParameterMap.put(item.getFieldName(), targetFile);
                    
                } else { // if it is other request field
                    _uploadParameterMap.put(item.getFieldName(), item.getString());
                }
            }

            // A request with no parts at all is rejected with 2203.
            if (_uploadParameterMap.size() == 0) {

                throw new RestException(2203);
            }

        } catch (FileUploadException e) {
            throw new RestException(2301, e);
        }

    }

    /**
     * Missing names give 2002 when required and null otherwise; a name that holds an uploaded file
     * gives 2003 with TYPE_STRING.
     */
    public String getString(String name, boolean required) throws RestException {

        Object obj = _uploadParameterMap.get(name);
        if (obj == null) {
            if (required) {
                throw new RestException(2002, name);    
            } else {
                return null;
            }
        }

        if (obj instanceof String) {
            return (String)obj;
        } else {
            throw new RestException(2003, name, Const.TYPE_STRING);
        }
    }

    /**
     * Beyond the missing-name and wrong-type checks used by getString, a recorded file that no
     * longer exists on disk, for example after terminate(), gives 2203.
     */
    public File getUploadFile(String name, boolean required) throws RestException {

        Object obj = _uploadParameterMap.get(name);

        if (obj == null) {
            if (required) {
                throw new RestException(2002, name);    
            } else {
                return null;
            }
        }

        if (obj instanceof File) {
            File file = (File)obj;
            
            if (file.exists()) {
                return file;
            } else {
                throw new RestException(2203);
            }

        } else {
            throw new RestException(2003, name, Const.TYPE_FILE);
        }
    }

    /**
     * Deletes only the File entries, recursively, when deleteAtLast is set; the map itself is not
     * cleared, so getMap still lists those entries afterwards.
     */
    public void terminate() {

        if (_deleteAtLast) {
            for (String key : _uploadParameterMap.keySet()) {
                Object obj = _uploadParameterMap.get(key);
                if (obj instanceof File) {
                    FileUtil.deleteRecursive((File)obj);
                }
            }
        }
    }

    /**
     * Returns the live internal map, so changes made through it affect later getString,
     * getUploadFile and terminate calls.
     */
    public Map<String, Object> getMap() {

        return _uploadParameterMap;
    }
}
