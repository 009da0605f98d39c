package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.mc.webapi.util.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A concrete class implementing HTTP Response Contents processing functionality
 * of a file. The file contents can be sent directly to the client.
 * The contents are given either as a {@link java.io.File} object
 * or as an {@link java.io.InputStream} object.
 */
public class FileContents extends AbstractContents {
    /**
     * Opened or received at construction and handed out as is. It can be read only once, and under
     * Contents#getInputStream the reader closes it.
     */
    private InputStream _inputSrteam;
    private String _encoding = null;
    private long _length = 0L;
  
   
     /**
     * {@link java.io.File} 객체를 인자로 갖는 생성자를 정의합니다.
     * @param file 파일 파일핸들 정보
     * @throws IOException Occurs when error occurs from file handle
     */
    public FileContents(File file) throws IOException {
        // The file's own name becomes the name sent in Content-Disposition.
        this(file, file.getName());
    }

    /**
     * {@link java.io.File} 객체를 인자로 갖는 생성자를 정의합니다.
     * @param file 파일 파일핸들 정보
     * @param fileName 파일의 이름
     * @throws IOException Occurs when error occurs from file handle
     */
    public FileContents(File file, String fileName) throws IOException {
        String contentType = CommonUtils.getFileContentType(file);
        this.setContentType(contentType);

        // The stream is opened before the length is taken, so a missing file throws
        // FileNotFoundException here.
        _inputSrteam = new FileInputStream(file);
        // Taken at construction; later changes to the file do not update it.
        _length = file.length();
        // Reported as utf-8 whatever the file type.
        _encoding = "utf-8";
        // The name is wrapped in quotes. For example, report.csv gives filename="report.csv", with
        // no disposition type before it.
        this.setHeader("Content-Disposition", "filename=\""+fileName+"\"");
    }

   
    /**
     * Constructor that takes an {@link java.io.InputStream} object.
     *
     * @param is Instance of object inheriting InputStream
     * @param length   File Length
     * @param fileName Filename
     * @param contentType File type name
     * @throws IOException throws when other errors occur except for reading data
     */
    public FileContents(InputStream is, long length, String fileName, String contentType) throws IOException {
        this.setContentType(contentType);

        this._inputSrteam = is;
        // The caller's length is not checked against the stream; getContentLength returns it as
        // given.
        this._length = length;
        this._encoding = "utf-8";
        this.setHeader("Content-Disposition", "filename=\""+fileName+"\"");
    }

    /**
     * 현재 수신 처리할 테이터의 길이를 리턴합니다.
     * {@inheritDoc }
     *
     * @return File size
     */
    @Override
    public long getContentLength() {
        return _length;
    }

    /**
     * Set the data size of the received processing.
     * @param contentLength Length of the received data
     */
    public void setContentLength(long contentLength) {
        // Overrides the length taken from the file or passed to the constructor.
        this._length = contentLength;
    }

    /**
     * {@inheritDoc }
     *
     * @return Character encoding
     */
    @Override
    public String getContentEncoding() {
        return _encoding;
    }

    /**
     * {@inheritDoc }
     *
     * @return {@link java.io.InputStream} object that receives file data
     */
    @Override
    public InputStream getInputStream()   {
        return _inputSrteam;
    }


}
