package com.elrorio.inet.mime;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.activation.MimetypesFileTypeMap;

/**
 * An attachment represents MIME message which has an associated file.  It
 * provides convenience methods for manipulating the file.
 *
 */
public class Attachment extends MimeMessage {
    /**
     * The filename is null for the data-only and MimeMessage constructors, so no filename
     * attribute is written and the header lookups in getFilename apply.
     */
    private String filename;
    private String characterEncoding;

    /**
     * Constructs a new Attachment with the given file, using US-ASCII
     * encoding. The filename is taken from the file.
     *
     * @param file the file with which to construct this Attachment
     * @throws IOException if an I/O error occurs reading the file
     * @throws MimeException if an error occurs creating the underlying MimeHeader
     */
    public Attachment(File file) throws IOException, MimeException {
        this(file, "us-ascii");
    }

    /**
     * Constructs a new Attachment with the given file, using the given
     * character encoding. The filename is taken from the file.
     *
     * @param file the file with which to construct this Attachment
     * @param characterEncoding the character encoding to use when
     *                          encoding header attributes
     * @throws IOException if an I/O error occurs reading the file
     * @throws MimeException if an error occurs creating the underlying MimeHeader
     */
    public Attachment(File file, String characterEncoding) throws IOException, MimeException {
        // Only the last path element goes into the header; the directory is never written.
        this.filename = file.getName();
        this.characterEncoding = characterEncoding;

        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] data;
            DataInputStream din = new DataInputStream(in);
            // The whole file is read into memory in one buffer sized from its length at this
            // moment; readFully fails if the file ends early.
            data = new byte[(int) file.length()];
            din.readFully(data);
            din.close();

            buildMessage(data);
        }
    }

    /**
     * Constructs an attachment with the given filename, contents and
     * character encoding.
     *
     * @param filename  the name of the file
     * @param data	 the data that is in the file
     * @param characterEncoding the character encoding to use when
     *                          encoding header attributes
     * @throws MimeException if an error occurs creating the underlying MimeHeader
     */
    public Attachment(String filename, byte[] data, String characterEncoding) throws MimeException {
        this.filename = new String(filename);
        this.characterEncoding = characterEncoding;
        buildMessage(data);
    }

    public Attachment(String filename, byte[] data) throws MimeException {
        this(filename, data, "us-ascii");
    }

    public Attachment(byte[] data) throws MimeException {
        // With no filename, the content type is application/x-unknown and the disposition has no
        // filename attribute.
        buildMessage(data);
    }

    public Attachment(MimeMessage message) throws MimeException {
        // Headers and body come from the given message; filename and characterEncoding stay null.
        super(message.getMessage());
    }

    private void buildMessage(byte[] data) throws MimeException {
        MimetypesFileTypeMap map = new MimetypesFileTypeMap();

        String contentType = null;
        if (filename != null) {
            // The activation map returns a default type for unknown extensions, so the fallback
            // below is reached only when there is no filename.
            contentType = map.getContentType(filename);
        }

        if (contentType == null) {
            contentType = "application/x-unknown";
        }

        // This goes through the override below, so the Content-Transfer-Encoding header is set as
        // well.
        setContentType(contentType);

        MimeHeader h;
        MimeHeaderAttr a;

        h = new MimeHeader("Content-Disposition", "attachment");

        if (filename != null) {
            a = new MimeHeaderAttr("filename", filename, characterEncoding);
            h.addAttribute(a);
        }

        // Replacing rather than adding keeps a single Content-Disposition header.
        addReplaceHeader(h);
        setBody(data);
    }

    /**
     * Gets the value of the <tt>Content-Type</tt> header in this
     * attachment.
     *
     * @return the content type of this attachment
     * @see com.elrorio.inet.mime.MimeMessage#getContentType()
     */
    @Override
    public String getContentType() {
        return super.getContentType();
    }

    /**
     * Sets the value of the <tt>Content-Type</tt> header in this
     * attachment to the specified value.
     *
     * @param ct the new content type for this attachment
     * @throws com.elrorio.inet.mime.MimeException if an error occurs creating MimeHeader
     * @see com.elrorio.inet.mime.MimeMessage#setContentType(java.lang.String)
     */
    @Override
    public void setContentType(String ct) throws MimeException {
        MimeType mt;
        MimeHeader h = null;

        try {
            // A type that cannot be parsed still gets BASE64 below.
            mt = new MimeType(ct);
            String bt = mt.getBaseType();

            if (bt != null && bt.equalsIgnoreCase("text")) {
                h = new MimeHeader("Content-Transfer-Encoding", "7BIT");
            } else {
                h = new MimeHeader("Content-Transfer-Encoding", "BASE64");
            }
        } catch (MimeTypeParseException mte) {
            h = new MimeHeader("Content-Transfer-Encoding", "BASE64");
        }

        // The encoding header is replaced first, then the type is stored by the parent.
        addReplaceHeader(h);
        super.setContentType(ct);
    }

    /**
     * Gets the value of the <tt>Content-Transfer-Encoding</tt> header
     * in this attachment.
     *
     * @return the content transfer encoding of this attachment, or null
     * if there is none
     */
    public String getContentEncoding() {
        MimeHeader h = getHeader("Content-Transfer-Encoding");
        if (h == null) {
            // Null when no Content-Transfer-Encoding header exists.
            return (null);
        }

        return (h.getValue());
    }

    /**
     * Sets the value of the <tt>Content-Transfer-Encoding</tt> header
     * in this attachment to the specified value.
     *
     * @param ce the new content transfer encoding for this attachment
     * @throws com.elrorio.inet.mime.MimeException if an error occurs creating MimeHeader
     */
    public void setContentEncoding(String ce) throws MimeException {
        addReplaceHeader(new MimeHeader("Content-Transfer-Encoding", ce));
    }

    /**
     * Gets the value of the <tt>filename</tt> attribute in this
     * attachment. Guesses the file name based on other header field values
     * if this cannot be determined.
     *
     * @return the filename of this attachment, or null if this cannot be
     * determined
     */
    public String getFilename() {
        MimeHeader cd;
        MimeHeader h;
        MimeHeaderAttr fn;
        String fnz = null;

        try {
            // Lookup order: the disposition's filename attribute, then the Content-Type name
            // attribute, then Content-Location only for an inline disposition. Any exception is
            // swallowed and whatever was found so far, possibly null, is returned.
            cd = getHeader("Content-Disposition");
            fn = null;

            if (cd != null) {
                fn = cd.getAttribute("filename");
            }

            if (fn != null) {
                fnz = fn.getValue();
            } else {
                h = getHeader("Content-Type");
                if (h != null) {
                    fn = h.getAttribute("name");
                    if (fn != null) {
                        fnz = fn.getValue();
                    }
                }

                if ((fnz == null) && (cd.value.equals("inline"))) {
                    h = getHeader("Content-Location");
                    if (h != null) {
                        fnz = h.getValue();
                    }
                }
            }
        } catch (Exception e) {
        }

        return (fnz);
    }

    /**
     * Gets the data for this attachment.
     *
     * @return the attachment's file data
     * @throws Exception if an error occurs when reading the underlying data
     */
    public byte[] getFileData() throws Exception {
        return (getBodyData());
    }
}
