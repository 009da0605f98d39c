package com.elrorio.inet.http;

import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.inet.mime.MimeHeaderAttr;
import com.elrorio.inet.mime.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.activation.MimetypesFileTypeMap;

/**
 * HttpFileUpload is a HttpRequest submitted to a HTTP server in the form
 * of a multipart/form-data request.
 *
 * <p>To upload a single file to a HTTP server:
 *
 * <pre>
 * <font class="code">
 *
 * HttpFileUpload fu = new HttpFileUpload("http://files.example/upload.cgi");
 * fu.addParameter("client", "1234");
 * fu.setFile("file", "inet.log", new java.io.File("inet.log"));
 * Http http = new Http();
 * HttpResponse response = http.getResponse(fu);
 * System.out.println(new String(response.getBody()));
 *
 * </font>
 * </pre>
 *
 * <br>In the example above, one name-value parameter and one file
 * are uploaded to the HTTP server.  Note the setFile()
 * method is used to set a local file (./inet.log) to the
 * HTTP server, resulting in a binary file upload.
 *
 * <br>Alternatively, the file data can be passed directly:
 *
 * <pre>
 * <font class="code">
 *
 * FileInputStream fin = new FileInputStream("inet.log");
 * byte[] buf = new byte[fin.available()];
 * fin.read(buf);
 * fin.close();
 *
 * HttpFileUpload fu = new HttpFileUpload("http://files.example/upload.cgi");
 * fu.addParameter("client", "1234");
 * fu.setFile("file", "inet.log", buf);
 * Http http = new Http();
 * HttpResponse response = http.getResponse(fu);
 * System.out.println(new String(response.getBody()));
 *
 * </font>
 * </pre>
 *
 * <br>To stream a file to the server:
 *
 * <pre>
 * <font class="code">
 *
 * HttpFileUpload fu = new HttpFileUpload("http://files.example/upload.cgi");
 * fu.streamFileToServer("file", "myfile.log", new java.io.File("inet.log"));
 * Http http = new Http();
 * HttpResponse response = http.getResponse(fu);
 * System.out.println(new String(response.getBody()));
 *
 * </font>
 * </pre>
 **/
public class HttpFileUpload extends HttpRequest {

    // the current streaming method used, defaults to false
    private boolean streamingEnabled = false;

    // construct an HttpFileUpload, sending
    // the request as a POST
    public HttpFileUpload(String url) throws HttpException {
        // Sent as POST with content type multipart/form-data. The boundary attribute is not set
        // here; it is added when the first part arrives in addHttpFileUploadPart.
        super(url, "POST");
        try {
            // MimeException is wrapped so the constructor only ever throws HttpException, with the
            // cause kept.
            setContentType("multipart/form-data");
        } catch (MimeException me) {
            throw new HttpException(me.getMessage(), me);
        }
    }

    /**
     * adds a parameter specifying a field name, and field value to the
     * multipart/form-data request.
     * This is exactly like using the HTML tag: <input type=\"text\" name=\"field name\" value=\"field value\">.
     * Example:
     *
     * <pre>
     * <font class="code">
     *
     * HttpFileUpload fileUpload = new HttpFileUpload(&quot;http://files.example/upload.cgi&quot;);
     * fileUpload.addParameter(&quot;some field name&quot;, &quot;some field value&quot;);
     *
     * </font>
     * </pre>
     *
     * @param fieldName  The name of the input field.
     * @param fieldValue The value of the input field.
     */
    @Override
    public void addParameter(String fieldName, String fieldValue) {
        // Each call appends one form-data part whose body is the plain field value. An empty field
        // name gives a part with no name attribute. A null field name throws NullPointerException
        // at length().
        try {
            MimeMessage msg = new MimeMessage();
            MimeHeader disposition = new MimeHeader("Content-Disposition", "form-data");
            disposition.setFolding(false);

            // Add property that establishes the field name
            if (fieldName.length() > 0) {
                // The quotes are added here, so callers pass the bare field name.
                MimeHeaderAttr parameter = new MimeHeaderAttr("name", "\"" + fieldName + "\"");
                disposition.addAttribute(parameter);
            }
            msg.addReplaceHeader(disposition);
            msg.setBody(fieldValue);
            addHttpFileUploadPart(msg);

        } catch (MimeException me) {
            return;
        } catch (HttpException me) {
            me.printStackTrace();
        }
    }

    /**
     * adds a parameter specifying a field name, and field value
     * to the multipart/form-data request.  This is exactly
     * like using the HTML tag: <input type=\"text\" name=\"field name\" value=\"field value\">.
     */
    @Override
    public void addParameter(HttpParameter parameter) {
        // Only the name and value of the HttpParameter are used.
        addParameter(parameter.getName(), parameter.getValue());
    }

    /**
     * Return <code>true</code> if the request is in the process
     * of streaming a file to the server.
     */
    public boolean isStreamingEnabled() {
        // Reflects only the most recent file call: streamFileToServer sets it, and either setFile
        // overload clears it. addParameter leaves it unchanged.
        return streamingEnabled;
    }

    /**
     * Sets a local file to be streamed to the server instead of being read into memory.
     * For example, to stream ./inet.log to the HTTP server:
     * <pre>
     * <font class="code">
     *
     * HttpFileUpload fileUpload = new HttpFileUpload(&quot;http://files.example/upload.cgi&quot;);
     * fileUpload.streamFileToServer(&quot;file&quot;, &quot;my file.log&quot;, new java.io.File(&quot;inet.log&quot;))
     *
     * </font>
     * </pre>
     *
     * @param fieldName    Name of the html input field.
     * @param filename     The local filename to send, or &quot;&quot; to send using a file system file name.
     * @param fileToStream The file to stream.
     */
    public void streamFileToServer(String fieldName, String filename, File fileToStream)
            throws HttpException {
        // indicate we are streaming the binary
        streamingEnabled = true;
        // Unlike setFile(File), this method never opens the file. Only its name is read here, and
        // the File itself is handed to the message. The streaming flag is already true even if
        // this method throws.
        MimeMessage msg = null;
        try {
            msg = new MimeMessage();
            MimeHeader hdrContentDisposition = new MimeHeader("Content-Disposition",
                    "form-data");
            hdrContentDisposition.setFolding(false);
            if (fieldName.length() > 0) {
                MimeHeaderAttr fieldNameAttribute = new MimeHeaderAttr("name",
                        "\"" +
                                fieldName + "\"");
                hdrContentDisposition.addAttribute(fieldNameAttribute);
            }

            // content filename
            MimeHeaderAttr fileMameAttribute = new MimeHeaderAttr("filename",
                    (filename.length() == 0) ?
                            ("\"" + fileToStream.getName() + "\"") : ("\"" + filename +
                            "\""));
            // An empty filename falls back to the last path component of the local file. For
            // example, new File("logs/inet.log") is sent as filename="inet.log".
            hdrContentDisposition.addAttribute(fileMameAttribute);
            msg.addReplaceHeader(hdrContentDisposition);

            // content type
            MimetypesFileTypeMap map = new MimetypesFileTypeMap();
            // The content type is guessed from the local file's name, not from the filename
            // argument. Sending inet.log as "myfile.bin" still types it by inet.log.
            String contentType = map.getContentType(fileToStream.getName());
            if (contentType == null) contentType = "application/x-unknown";
            MimeHeader hdrContentType = new MimeHeader("Content-Type", contentType);
            msg.addReplaceHeader(hdrContentType);

            // transfer encoding
            MimeType type = new MimeType(contentType);
            String primaryType = type.getPrimaryType();
            // Only a primary type of text gets 8bit. For example, text/plain gives 8bit and
            // image/png gives binary.
            if (primaryType != null && primaryType.equals("text")) {
                MimeHeader hdrContentTransfer = new MimeHeader("Content-Transfer-Encoding",
                        "8bit");
                msg.addReplaceHeader(hdrContentTransfer);
            } else {
                MimeHeader hdrContentTransfer = new MimeHeader("Content-Transfer-Encoding",
                        "binary");
                msg.addReplaceHeader(hdrContentTransfer);
            }
        } catch (MimeTypeParseException mte) {
            // msg is never null here, because it is created before the MimeType is parsed. A
            // content type that cannot be parsed is marked 8bit.
            try {
                MimeHeader hdrContentTransfer = new MimeHeader("Content-Transfer-Encoding",
                        "8bit");
                msg.addReplaceHeader(hdrContentTransfer);
            } catch (MimeException me) {
                throw new HttpException(me.getMessage(), me);
            }
        } catch (Exception e) {
            // Any other failure while building headers becomes an HttpException with the cause
            // kept, and no part is added.
            throw new HttpException(e.getMessage(), e);
        }

        // Set the message body to a file
        msg.setBodyAsFile(fileToStream);

        // Add the parts (and the header if necessary)
        addHttpFileUploadPart(msg);
    }

    /**
     * Method setFile is for transfering a file to the server. The developer may either
     * use setFile to set a local file to a associate a field name with a binary value, or
     * addParameter() for uploading text files to the server.
     * <p/>
     * Sets a local file to be sent to the server.  For example, to set ./inet.log to the HTTP server:
     * <pre>
     * <font class="code">
     *
     * HttpFileUpload fileUpload = new HttpFileUpload(&quot;http://files.example/upload.cgi&quot;);
     * fileUpload.setFile(&quot;file&quot;, &quot;inet.log&quot;, new java.io.File(&quot;inet.log&quot;));
     *
     * </font>
     * </pre>
     *
     * @param fieldName  Any field name.
     * @param filename   The file name to send, or &quot;&quot; to send using a file system file name.
     * @param fileToLoad The local file to read and send.
     */
    public void setFile(String fieldName, String filename, File fileToLoad) throws HttpException {
        // indicate we are sending the binary from memory
        streamingEnabled = false;
        // The whole file is read into memory before any header is built. A missing or unreadable
        // file makes the outer catch throw HttpException, and no part is added.
        MimeMessage msg = null;
        byte[] data = null;

        try {
            // Chunks of up to 2048 bytes are copied until read returns -1. A 5000-byte file could
            // take three reads of 2048, 2048 and 904 bytes.
            byte[] buf = new byte[2048];
            int b = 0;

            // Read the file
            try (InputStream fin = Files.newInputStream(fileToLoad.toPath())) {
                // The try-with-resources block closes the stream even when a read fails.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                while ((b = fin.read(buf)) != -1) {
                    bout.write(buf, 0, b);
                }
                data = bout.toByteArray();
            }
            // Headers are built only after the file has been fully read, so a read failure leaves
            // the parts unchanged.
            msg = new MimeMessage();
            MimeHeader hdrContentDisposition = new MimeHeader("Content-Disposition",
                    "form-data");
            hdrContentDisposition.setFolding(false);
            if (fieldName.length() > 0) {
                MimeHeaderAttr fieldNameAttribute = new MimeHeaderAttr("name",
                        "\"" +
                                fieldName + "\"");
                hdrContentDisposition.addAttribute(fieldNameAttribute);
            }

            // content filename
            MimeHeaderAttr fileMameAttribute = new MimeHeaderAttr("filename",
                    (filename.length() == 0) ?
                            ("\"" + fileToLoad.getName() + "\"") : ("\"" + filename +
                            "\""));
            hdrContentDisposition.addAttribute(fileMameAttribute);
            msg.addReplaceHeader(hdrContentDisposition);

            // content type
            MimetypesFileTypeMap map = new MimetypesFileTypeMap();
            // As in streamFileToServer, the type comes from the local file's name, not from the
            // filename argument.
            String contentType = map.getContentType(fileToLoad.getName());
            if (contentType == null) contentType = "application/x-unknown";
            MimeHeader hdrContentType = new MimeHeader("Content-Type", contentType);
            msg.addReplaceHeader(hdrContentType);

            // transfer encoding
            MimeType type = new MimeType(contentType);
            String primaryType = type.getPrimaryType();
            if (primaryType != null && primaryType.equals("text")) {
                MimeHeader hdrContentTransfer = new MimeHeader("Content-Transfer-Encoding",
                        "8bit");
                msg.addReplaceHeader(hdrContentTransfer);
            } else {
                MimeHeader hdrContentTransfer = new MimeHeader("Content-Transfer-Encoding",
                        "binary");
                msg.addReplaceHeader(hdrContentTransfer);
            }
        } catch (MimeTypeParseException mte) {
            // msg was created before the MimeType parse, so it is non-null here. An unparsable
            // type falls back to 8bit.
            try {
                MimeHeader hdrContentTransfer = new MimeHeader("Content-Transfer-Encoding",
                        "8bit");
                msg.addReplaceHeader(hdrContentTransfer);
            } catch (MimeException me) {
                throw new HttpException(me.getMessage(), me);
            }
        } catch (Exception e) {
            throw new HttpException(e.getMessage(), e);
        }

        // Set the message body to the file data
        msg.setBody(data);

        // Add the parts (and the header if necessary)
        addHttpFileUploadPart(msg);
    }

    /**
     * Method setFile is for transfering a file to the server. The developer may either
     * use setFile to set a local file to a associate a field name with a binary value, or
     * addParameter() for uploading text files to the server.
     * <p/>
     * <p>Sets file data to be sent to the server.  For example, to send ./inet.log to the HTTP server:
     * <pre>
     * <font class="code">
     *
     * FileInputStream fin = new FileInputStream("inet.log");
     * byte[] buf = new byte[fin.available()];
     * fin.read(buf);
     * fin.close();
     *
     * HttpFileUpload fu = new HttpFileUpload("http://files.example/upload.cgi");
     * fu.setFile("file", "inet.log", buf);
     *
     * </font>
     * </pre>
     *
     * @param fieldName Any field name.
     * @param filename  The file name to send.
     * @param data      The file data to send.
     */
    public void setFile(String fieldName, String filename, byte[] data) throws HttpException {
        // indicate we are sending the binary from memory
        streamingEnabled = false;
        // No file is touched here. filename is used both as the sent name and for the type lookup.
        MimeMessage msg = null;
        try {
            msg = new MimeMessage();
            MimeHeader hdrContentDisposition = new MimeHeader("Content-Disposition",
                    "form-data");
            hdrContentDisposition.setFolding(false);
            if (fieldName.length() > 0) {
                MimeHeaderAttr fieldNameAttribute = new MimeHeaderAttr("name",
                        "\"" +
                                fieldName + "\"");
                hdrContentDisposition.addAttribute(fieldNameAttribute);
            }

            // content filename
            MimeHeaderAttr fileMameAttribute = new MimeHeaderAttr("filename",
                    ("\"" + filename + "\""));
            // Unlike the File overloads, an empty filename is not replaced, so it is sent as
            // filename="".
            hdrContentDisposition.addAttribute(fileMameAttribute);
            msg.addReplaceHeader(hdrContentDisposition);

            // content type
            MimetypesFileTypeMap map = new MimetypesFileTypeMap();
            // With no local file available, the type is looked up from the filename argument.
            String contentType = map.getContentType(filename);
            if (contentType == null) contentType = "application/x-unknown";
            MimeHeader hdrContentType = new MimeHeader("Content-Type", contentType);
            msg.addReplaceHeader(hdrContentType);

            // transfer encoding
            MimeType type = new MimeType(contentType);
            String primaryType = type.getPrimaryType();
            if (primaryType != null && primaryType.equals("text")) {
                MimeHeader hdrContentTransfer = new MimeHeader("Content-Transfer-Encoding",
                        "8bit");
                msg.addReplaceHeader(hdrContentTransfer);
            } else {
                MimeHeader hdrContentTransfer = new MimeHeader("Content-Transfer-Encoding",
                        "binary");
                msg.addReplaceHeader(hdrContentTransfer);
            }
        } catch (MimeTypeParseException mte) {
            try {
                MimeHeader hdrContentTransfer = new MimeHeader("Content-Transfer-Encoding",
                        "8bit");
                msg.addReplaceHeader(hdrContentTransfer);
            } catch (MimeException me) {
                throw new HttpException(me.getMessage(), me);
            }
        } catch (Exception e) {
            throw new HttpException(e.getMessage(), e);
        }

        // Set the message body to the file data
        msg.setBody(data);

        // Add the parts (and the header if necessary)
        addHttpFileUploadPart(msg);
    }

    /* method addHttpFileUploadPart used by addParameter(), setFile() and streamFileToServer() */
    private void addHttpFileUploadPart(MimeMessage message) throws HttpException {
        // Locking on this keeps appending a part and creating the boundary together. Two threads
        // adding first parts cannot both install a boundary header.
        synchronized (this) {
            try {
                // Parts are appended to the vector, so they stay in the order the add methods were
                // called.
                parts.addElement(message);

                // Add the multipart header with a boundary if none is set yet
                String boundary = getBoundary();
                // The boundary header is added only while getBoundary() returns null. Normally
                // only the first part creates it, and later parts reuse it.
                if (boundary == null) {
                    // The boundary is derived from the clock. A reading of 1234567890123 ms gives
                    // ___BoUnDaRy_1234567890123.
                    boundary = new String("___BoUnDaRy_") + Long.toString(System.currentTimeMillis());
                    MimeHeader head = new MimeHeader("Content-Type", "multipart/form-data");
                    MimeHeaderAttr attr = new MimeHeaderAttr("boundary", boundary);
                    head.addAttribute(attr);

                    // Add the header
                    addReplaceHeader(head);
                    // The contentType field keeps the bare type, without the boundary attribute
                    // carried by the header.
                    contentType = new String("multipart/form-data");
                }
            } catch (MimeException me) {
                throw new HttpException(me.getMessage(), me);
            }
        }
    }

    // static place holder for the place holder in the request body.
    public static final String PLACEHOLDER = "[PlaceHolder]";
}
