/*
 * Parses a multipart servlet request with Commons FileUpload, writing each uploaded file into a
 * target directory and keeping plain fields as strings, all in one insertion-ordered map keyed by
 * field name. Callers construct it, call initialize once, then read values with getString or
 * getUploadFile, which check both presence and type. Afterwards, terminate deletes the written
 * files when deleteAtLast is set. Until initialize runs the map is empty, so every lookup returns
 * null or fails as missing.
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

public class UploadManager
{
    private HttpServletRequest      _request         = null;
    private File                    _targetDir       = null;
    private File                    _tempDir         = null;
    private boolean                 _isOverwrite     = true;
    private boolean                 _deleteAtLast    = true;
    
    /**
     * Values are String for form fields and File for saved uploads; a repeated field name replaces
     * the earlier value but keeps its original position.
     */
    private final Map<String,Object> _uploadParameterMap = new LinkedHashMap<String,Object>();
    
    public UploadManager(HttpServletRequest request, File targetDir) throws RestException
    {
        this(request, targetDir, true);
    }
    
    public UploadManager(HttpServletRequest request, File targetDir, boolean isOverwrite) throws RestException
    {
        this(request, targetDir, isOverwrite, true);
    }
    
    public UploadManager(HttpServletRequest request, File targetDir, boolean isOverwrite, boolean deleteAtLast)
    {
        _request         = request;
        _targetDir       = targetDir;
        
        // The target directory is created at construction, so it exists before initialize writes
        // into it.
        if (targetDir.exists() == false) targetDir.mkdirs(); // 없으면 새로 생성
        
        _isOverwrite     = isOverwrite;
        _deleteAtLast    = deleteAtLast;
    }
    
    /**
     * 전송된 요청 분석한다. 
     * @throws RestException 예외 발생
     */
    @SuppressWarnings("unchecked")
    public void initialize() throws RestException
    {
        try
        {
            // Create a factory for disk-based file items
            DiskFileItemFactory factory = new DiskFileItemFactory();
    
            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(factory);
    
            // Set factory constraints
            factory.setSizeThreshold(1024 * 1024);
    
            // Items larger than the 1 MiB threshold are buffered in temporary files, placed in the
            // temp dir only when one is set and exists, otherwise in the factory's default
            // location.
            if (_tempDir != null && _tempDir.exists()) factory.setRepository(_tempDir);
    
            // Set overall request size constraint
            upload.setSizeMax(-1); // Unlimited
            upload.setHeaderEncoding("utf-8");
            
            List<FileItem> list = upload.parseRequest(_request);
    
            Iterator<FileItem> items = list.iterator();
            
            File targetFile = null;
            
            while (items.hasNext())
            {
                FileItem item = items.next();
    
                if (item.isFormField()) // 일반 파라미터
                {
                    _uploadParameterMap.put(item.getFieldName(), item.getString()); // 서블릿 파라미터로 전달된 문자열
                }
                else
                {
                    String filename = item.getName();
    
                    if (StringUtil.isEmpty(filename) == false) // 파라미터가 업로드한 파일이면 Part 구문 분석
                    {
                        // Only the last path element is kept, so a client sending
                        // "docs/report.txt" gets targetFile report.txt inside the target
                        // directory.
                        filename = (new File(filename)).getName(); // 경로 부분을 제거하고 파일 이름만 사용
                        
                        targetFile = new File(_targetDir, filename);
                        
                        // With overwrite disabled, an existing file aborts the whole parse with
                        // 2201; files already written for earlier parts stay on disk and in the
                        // map.
                        if (targetFile.exists() && _isOverwrite == false)
                        {
                            throw new RestException(2201);
                        }
                        
                        try
                        {
                            item.write(targetFile);
                        }
                        catch(Exception e)
                        {
                            throw new RestException(5002, targetFile.getAbsolutePath(), e);
                        }
                        
                        _uploadParameterMap.put(item.getFieldName(), targetFile); // 서블릿 파라미터로 전달된 업로드 파일
                    }
                    else // 파일이 전송되지 않아도 파라미터는 전송될 수 있는데 이때 파일은 빈 항목으로 전송된다.
                    {
                        // A file part with an empty name, as sent for an unfilled file input,
                        // aborts parsing with 2202 rather than being skipped.
                        throw new RestException(2202);
                    }
                }
            }
            
            if (_uploadParameterMap.size() == 0)
            {
                // 비정상 요청 => 매개변수가 전송되지 않았다.
                throw new RestException(2203);
            }
        }
        catch (FileUploadException e)
        {
            throw new RestException(2301, e);
        }
    }

    public String getString(String name, boolean required) throws RestException
    {
        Object value = _uploadParameterMap.get(name);
        if (value == null)
        {
            if (required) throw new RestException(2002, name);
            
            return null;
        }

        // A saved upload stored under this name is a File, which is reported as a type mismatch
        // (2003) rather than converted.
        if (value instanceof String) return (String) value;

        throw new RestException(2003, name, "string");
    }    

    public File getUploadFile(String name, boolean required) throws RestException
    {
        Object value = _uploadParameterMap.get(name);
        
        if (value == null)
        {
            if (required) throw new RestException(2002, name);
            
            return null;
        }

        if (value instanceof File) // 업로드된 파일
        {
            File file = (File)value;
            
            // Reports 2203 when the stored file has since disappeared, for example after terminate
            // has deleted it.
            if (file.exists() == false) throw new RestException(2203);
            
            return file;
        }

        throw new RestException(2003, name, "file");
    }    
    
    /** 
     * 내부에서 사용한 시스템 자원(임시파일) 모두 삭제 
     */
    public void terminate()
    {
        // Only File values are deleted; the map keeps its entries, so later getUploadFile calls
        // for them fail with 2203 if the files are gone.
        if (_deleteAtLast)
        {
            for (String key : _uploadParameterMap.keySet())
            {
                Object value = _uploadParameterMap.get(key);
                if (value instanceof File) FileUtil.deleteRecursive((File) value);
            }
        }
    }
    
    public Map<String, Object> getMap()
    {
        // Returns the live map, not a copy, so changes made by the caller also change what
        // terminate deletes.
        return _uploadParameterMap;
    }
}
