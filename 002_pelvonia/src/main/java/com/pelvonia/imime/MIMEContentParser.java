package com.pelvonia.imime;

import java.io.UnsupportedEncodingException;

/**
 * MIME Content Parser
 * <p>
 *
 */
public class MIMEContentParser extends ContentParser {
  /**
   *   default constructor
   */
  public MIMEContentParser() {
    // By default an unknown transfer encoding is passed through rather than rejected.
    this(false);
  }

  /**
   *   constructor
   *
   *   @param assertionEncoder stop encoding in case of unsupported encoding
   */
  public MIMEContentParser(boolean assertionEncoder) {
    this.assertionEncoder = assertionEncoder;
  }

  /**
   *   decode body content
   *
   *   @param part MIME part to decode contents
   *   @param strBody  content buffer
   *   @param nPos     start position of content buffer
   *   @param nLen     length to decode
   *
   *   @throws MIMEException MIME exception occurred
   */
  @Override
  protected void decodeContent(Part part, ByteBuffer strBody, int nPos, int nLen)
      throws MIMEException {
    // get content transfer encoding
    SimpleParser contentTransferEncoding =
        new SimpleParser(true, true, false);
    // A part whose Content-Transfer-Encoding field cannot be read is rejected.
    if ( ! part.getField("content-transfer-encoding", contentTransferEncoding)) {
      throw new MIMEException(MIMEException.INVALID_CONTENTTRANSFERENCODING);
    }
    String strContentTransferEncoding = contentTransferEncoding.getValue();
    // An empty value is treated as 7bit.
    if (strContentTransferEncoding.length() == 0) {
      strContentTransferEncoding = "7bit";
    }
    Encoder encoder = EncoderFactory.getInstance(strContentTransferEncoding);
    if (encoder == null) {
      // For an unknown encoding, the part is rejected when assertionEncoder is set. Otherwise the
      // given range is stored as the body unchanged.
      if (assertionEncoder) {
        throw new MIMEException(MIMEException.INVALID_CONTENTTRANSFERENCODING);
      }
      part.setBody(new ByteBuffer(strBody.toByteArray(nPos, nLen)));
      return;
    }
    // Only the nLen bytes starting at nPos are decoded.
    part.setBody(encoder.decode(strBody, nPos, nLen));
  }

  /**
   *   encode body content
   *
   *   @param part         MIME part to encode contents
   *   @param strContent   content buffer to be generated
   *
   *   @throws MIMEException  MIME exception occurred
   */
  @Override
  protected void encodeContent(Part part, ByteBuffer strContent)
      throws MIMEException {
    // get content transfer encoding
    SimpleParser contentTransferEncoding =
        new SimpleParser(true, true, false);
    if ( ! part.getField("content-transfer-encoding", contentTransferEncoding)) {
      throw new MIMEException(MIMEException.INVALID_CONTENTTRANSFERENCODING);
    }
    String strContentTransferEncoding = contentTransferEncoding.getValue();
    if (strContentTransferEncoding.length() == 0) {
      strContentTransferEncoding = "7bit";
    }
    Encoder encoder = EncoderFactory.getInstance(strContentTransferEncoding);
    if (encoder == null) {
      if (assertionEncoder) {
        throw new MIMEException(MIMEException.INVALID_CONTENTTRANSFERENCODING);
      }
      // Unknown encoding and no assertion: the body is written as it is.
      strContent.append(new ByteBuffer(part.getBody()));
      return;
    }
    // uuencode output carries a file mode and a file name in its begin line, so both are supplied.
    if (encoder instanceof UUEncodeEncoder) {
      String fnm = "file.dat"; // default filename.
      // get filename if possible
      ContentDispositionParser parser = new ContentDispositionParser();
      // "file.dat" is used only when no Content-Disposition field is found.
      if (part.getField("Content-Disposition", parser)) {
        fnm = parser.getParameter("filename");
      }
      // default permission
      String permission = "644";

      UUEncodeEncoder uedr = (UUEncodeEncoder)encoder;
      strContent.append(uedr.encode(part.getBody(), permission, fnm));
    } else {
      strContent.append(encoder.encode(part.getBody()));
    }
  }

  /**
   *      encode addtional
   *
   *      @param part     MIME part which will be encoded
   *      @param strBody  content buffer
   *      @param strContent content buffer to be generated
   *
   *      @throws MIMEException   MIME exception occurred
   */
  @Override
  protected void encodeAddtionalHeader(Part part, ByteBuffer strBody,
      ByteBuffer strContent) throws MIMEException {
    try {
      // MIME-Version is written only for the top-level part, never for nested parts.
      if (part.getParentPart() == null) {
        strContent.append("MIME-Version: 1.0\r\n",
            "UTF8");
      }
    } catch (UnsupportedEncodingException error) {
      // I assume this exception can't be occured
    }
  }

  /**
   * check whether field is Ignoring or not.
   * @param strFieldName field name
   * @return yes of no
   */
  @Override
  protected boolean isIgnoreField(String strFieldName) {
    // Field names are compared ignoring case.
    String lower = strFieldName.toLowerCase();
    return lower.compareTo("transfer-encoding") == 0 ||
           lower.compareTo("mime-version") == 0;
  }

  /**
   * get the default value for default header.
   * @return default header
   */
  @Override
  protected ByteBuffer getDefaultContentType() {
    try {
      return new ByteBuffer("text/plain; charset="
                            + "us-ascii"
                            , "UTF8");
    } catch (UnsupportedEncodingException ex) {
      // UTF8 is always supported on the Java platform, so null is not expected.
      return null;
    }
  }

  private boolean assertionEncoder = false;
}
