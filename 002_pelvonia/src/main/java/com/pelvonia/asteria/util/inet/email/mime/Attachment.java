/*
 * Builds a MIME part that carries a file as an attachment, or wraps an existing MIME message. The
 * building constructors read or take the raw bytes and call buildMessage. buildMessage derives the
 * Content-Type from the file name, sets a Content-Disposition of attachment with a filename
 * attribute, and stores the bytes as the body. setContentType also replaces the
 * Content-Transfer-Encoding header, so the two headers change together. getFilename works in the
 * other direction and reads a name back from the headers of a parsed part.
 */
package com.pelvonia.asteria.util.inet.email.mime;

import jakarta.activation.MimeType;
import jakarta.activation.MimeTypeParseException;
import jakarta.activation.MimetypesFileTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;

public class Attachment extends MimeMessage {

    private static final long serialVersionUID = -4626317078556698144L;

    private String _filename;

    private String _characterEncoding;

    /**
     * Reads the whole file into memory; the array is sized from the file length, and readFully
     * throws if fewer bytes arrive.
     */
    public Attachment(File file, String charEncod) throws IOException, MimeException {
        _filename = file.getName();
        _characterEncoding = charEncod;

        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] data = new byte[(int) file.length()];
            IOUtils.readFully(in, data);
            buildMessage(data);
        }
    }

    public Attachment(File file) throws IOException, MimeException {
        // The character set us-ascii applies only to encoding the filename attribute, not to the
        // data.
        this(file, "us-ascii");
    }

    public Attachment(String filename, byte[] data, String charEncod) throws MimeException {
        _filename = new String(filename);
        _characterEncoding = charEncod;
        buildMessage(data);
    }

    public Attachment(String filename, byte[] data) throws MimeException {
        this(filename, data, "us-ascii");
    }

    /**
     * Without a file name, the content type becomes application/x-unknown and the disposition has
     * no filename attribute.
     */
    public Attachment(byte[] data) throws MimeException {
        buildMessage(data);
    }

    /**
     * Takes headers and body from the given message through the parent constructor; buildMessage
     * is not called, so the existing headers are kept.
     */
    public Attachment(MimeMessage message) throws MimeException {
        super(message.getMessage());
    }

    private void buildMessage(byte[] data) throws MimeException {
        // Get the content type for this attachment
        MimetypesFileTypeMap map = new MimetypesFileTypeMap();
        String contentType = null;
        if (_filename != null) {
            contentType = map.getContentType(_filename);
        }
        if (contentType == null) {
            contentType = "application/x-unknown";
        }
        setContentType(contentType);

        // Set the Content-Disposition
        MimeHeader attach = new MimeHeader("Content-Disposition", "attachment");
        if (_filename != null) {
            MimeHeaderAttr mha = new MimeHeaderAttr("filename", _filename, _characterEncoding);
            attach.addAttribute(mha);
        }
        // Replaces any earlier Content-Disposition instead of adding a second one.
        addReplaceHeader(attach);

        // Set the binary data for the attachment as the body
        setBody(data);
    }

    @Override
    public String getContentType() {
        return super.getContentType();
    }

    @Override
    public void setContentType(String contentType) throws MimeException {

        // The transfer encoding header is replaced on every call so it follows the latest type. A
        // type string that MimeType cannot parse gets BASE64, and the header is written before the
        // parent stores the type.
        MimeType type;
        MimeHeader header;
        try {
            type = new MimeType(contentType);
            String baseType = type.getBaseType();
            if (baseType != null && baseType.equalsIgnoreCase("text")) {
                header = new MimeHeader("Content-Transfer-Encoding", "7BIT");
            } else {
                header = new MimeHeader("Content-Transfer-Encoding", "BASE64");
            }
        } catch (MimeTypeParseException mte) {
            header = new MimeHeader("Content-Transfer-Encoding", "BASE64");
        }
        addReplaceHeader(header);
        super.setContentType(contentType);
    }

    /**
     * Returns the Content-Transfer-Encoding.
     */
    public String getContentEncoding() {
        MimeHeader h = getHeader("Content-Transfer-Encoding");
        // Returns null when the part has no Content-Transfer-Encoding header.
        return h == null ? null : h.getValue();
    }

    /**
     * Set the Content-Transfer-Encoding.
     */
    public void setContentEncoding(String ce) throws MimeException {
        addReplaceHeader(new MimeHeader("Content-Transfer-Encoding", ce));
    }

    /**
     * Returns the filename for this attachment based on the Content-Disposition,
     * Content-Type or Content-Location header. Returns null if it can't determine
     * the filename.
     */
    public String getFilename() {
        String fnz = null;

        // Looks in order at the Content-Disposition filename, then the Content-Type name, and then
        // Content-Location only for an inline disposition. Any exception during the lookup leaves
        // the result null.
        try {
            MimeHeader cd = getHeader("Content-Disposition");
            MimeHeaderAttr fn = null;
            if (cd != null) {
                fn = cd.getAttribute("filename");
            }
            if (fn != null) {
                fnz = fn.getValue();
            } else {
                MimeHeader ct = getHeader("Content-Type");
                if (ct != null) {
                    MimeHeaderAttr ctn = ct.getAttribute("name");
                    if (ctn != null) {
                        fnz = ctn.getValue();
                    }
                }
                // Compares the raw disposition value, so only the exact lowercase text "inline"
                // enables the Content-Location fallback.
                if (fnz == null && cd._value.equals("inline")) {
                    MimeHeader cl = getHeader("Content-Location");

                    if (cl != null) {
                        fnz = cl.getValue();
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return fnz;
    }

    public byte[] getFileData() throws Exception {
        // Returns the parent's body data unchanged.
        return getBodyData();
    }
}
