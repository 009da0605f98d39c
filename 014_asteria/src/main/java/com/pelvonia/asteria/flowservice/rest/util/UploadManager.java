package com.pelvonia.asteria.flowservice.rest.util;

import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Parses a multipart request once, in initialize(). Form fields are kept as String values and
 * uploaded files as File values, keyed by field name in arrival order. A malformed or unusable
 * request is reported as ServletException, a failure to store a file as IOException. Call
 * terminate() afterwards to delete the written files.
 */
public class UploadManager
{
    private HttpServletRequest      _request         = null;
    private File                    _targetDir       = null;
    private boolean                 _isOverwrite     = true;
    private boolean                 _deleteAtLast    = true;

    private final Map<String,Object> _uploadParameterMap = new LinkedHashMap<String,Object>();

    public UploadManager(HttpServletRequest request, File targetDir, boolean isOverwrite, boolean deleteAtLast)
    {
        _request         = request;
        _targetDir       = targetDir;
        if (targetDir.exists() == false) targetDir.mkdirs();
        _isOverwrite     = isOverwrite;
        _deleteAtLast    = deleteAtLast;
    }

    public void initialize() throws ServletException, IOException
    {
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // Items over 1 MiB are buffered on disk in the target directory.
        factory.setSizeThreshold(1024 * 1024);
        factory.setRepository(_targetDir);
        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setSizeMax(-1);
        upload.setHeaderEncoding("utf-8");

        List<FileItem> list;
        try
        {
            list = upload.parseRequest(_request);
        }
        catch (FileUploadException e)
        {
            throw new ServletException(e.getMessage(), e);
        }

        for (FileItem item : list)
        {
            if (item.isFormField())
            {
                _uploadParameterMap.put(item.getFieldName(), item.getString("utf-8"));
                continue;
            }
            String filename = item.getName();
            // A file input left blank sends a part with an empty name; it carries no file.
            if (StringUtil.isEmpty(filename))
                continue;

            filename = (new File(filename)).getName();
            File targetFile = new File(_targetDir, filename);
            if (targetFile.exists() && _isOverwrite == false)
                throw new ServletException("File already exists: " + filename);
            try
            {
                item.write(targetFile);
            }
            catch (IOException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new IOException(targetFile.getAbsolutePath(), e);
            }
            _uploadParameterMap.put(item.getFieldName(), targetFile);
        }

        if (_uploadParameterMap.size() == 0)
            throw new ServletException("No parameter is sent.");
    }

    /**
     * Missing name: ServletException if required, else null. A name that holds an uploaded file
     * is a ServletException too.
     */
    public String getString(String name, boolean required) throws ServletException
    {
        Object value = _uploadParameterMap.get(name);
        if (value == null)
        {
            if (required) throw new ServletException("Parameter is required: " + name);
            return null;
        }
        if (value instanceof String) return (String) value;

        throw new ServletException("Parameter is not a string: " + name);
    }

    public File getUploadFile(String name, boolean required) throws ServletException
    {
        Object value = _uploadParameterMap.get(name);
        if (value == null)
        {
            if (required) throw new ServletException("Parameter is required: " + name);
            return null;
        }
        if (value instanceof File) return (File) value;

        throw new ServletException("Parameter is not a file: " + name);
    }

    /**
     * Deletes the uploaded files, unless deleteAtLast was false.
     */
    public void terminate()
    {
        if (_deleteAtLast)
        {
            for (Object value : _uploadParameterMap.values())
            {
                if (value instanceof File) FileUtil.deleteRecursive((File) value);
            }
        }
    }

    /**
     * Returns the internal map itself.
     */
    public Map<String, Object> getMap()
    {
        return _uploadParameterMap;
    }
}
