/*
 * Exposes a single record with one field whose value is the whole of a content file named by an
 * XML log file. configure takes the log file path and the field definition. initialize then parses
 * the log with StAX, reading the stream type from the ST element and the content path and encoding
 * from the CF element's CFP and CFE entries. getValue(0) returns the file's bytes when the type is
 * 1 and otherwise text decoded with the recorded encoding.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentFB;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.input.ReaderInputStream;

public class RecordStrategyFBData extends RecordStrategyFB {
  private static XMLInputFactory XML_FACTORY = XMLInputFactory.newInstance();

  static {
    // 外部エンティティは解決しない
    XML_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
  }

  private File _file;
  private String _contentFilePath = null;
  private String _contentFileEncoding = null;
  private int _type = 0;// ストリーム種別（1のときはバイナリとして返す）

  @Override
  public void configure(StreamContent streamContent, StreamProperties properties) {
    StreamContentFB content = (StreamContentFB)streamContent;
    String filePath = content.getLogFile().getLogFilePath();
    // An empty path leaves _file null, so initialize does nothing and getValue(0) returns an empty
    // text value.
    if(!StringUtil.isEmpty(filePath)) {
      _file = new File(filePath);
    }
    _fieldDef = properties.getFieldDef();
  }

  @Override
  public void initialize() throws StreamException {
    if (_file != null) {
      // ヘッダ情報のみ取得
      FileReader fileReader = null;
      XMLStreamReader xmlReader = null;
      try {
        fileReader = new FileReader(_file);
        xmlReader = XML_FACTORY.createXMLStreamReader(fileReader);
        // Every element is scanned; a repeated ST or CF overwrites the values taken from the
        // earlier one.
        while (xmlReader.hasNext()) {
          xmlReader.next();
          int type = xmlReader.getEventType();
          if (type == XMLStreamReader.START_ELEMENT) {
            String name = xmlReader.getLocalName();
            if ("ST".equals(name)) {
              _type = XMLRecordTool.readStreamType(xmlReader);
            } else if ("CF".equals(name)) {
              Map<String, String> contentFileElements = XMLRecordTool.readContentFileElement(xmlReader);

              String parentDir = _file.getParent();
              _contentFilePath = contentFileElements.get("CFP");
              // CFP is joined to the log file's directory whenever both are non-empty; example:
              // log /data/log.xml and CFP body.bin give /data/body.bin.
              if (!StringUtil.isEmpty(parentDir) && !StringUtil.isEmpty(_contentFilePath)) {
                _contentFilePath = String.format("%s/%s", parentDir, _contentFilePath);
              }
              _contentFileEncoding = contentFileElements.get("CFE");
            }
          }
        }
      } catch (FileNotFoundException | XMLStreamException e) {
        throw new StreamException(e);
      } finally {
        try {
          if (xmlReader != null) {
            xmlReader.close();
          }
          if (fileReader != null) {
            fileReader.close();
          }
        } catch (XMLStreamException | IOException e) {
          // クローズ失敗は無視
        }
      }
    }
  }

  /**
   * With no content path this returns an empty stream, so callers read zero bytes instead of
   * failing.
   */
  protected InputStream getContentInputStream() throws StreamException {
    if (!StringUtil.isEmpty(_contentFilePath)) {
      try {
        return new BufferedInputStream(new FileInputStream(_contentFilePath));
      } catch (FileNotFoundException e) {
        throw new StreamException(e);
      }
    }
    return new ByteArrayInputStream(new byte[0]);
  }

  /**
   * Re-encodes the content to outputEncoding, or the platform default when null, by decoding with
   * the recorded encoding and encoding again. When the names match ignoring case, or there is no
   * content path, the raw bytes come back unchanged. Example: content recorded as ISO-8859-1 and
   * requested as UTF-8 comes back as UTF-8 bytes.
   */
  protected InputStream getContentInputStream(String outputEncoding) throws StreamException {
    if (outputEncoding == null) {
      outputEncoding = Charset.defaultCharset().name();
    }

    if (!StringUtil.isEmpty(_contentFilePath)) {
      // With no recorded encoding, the content is read as utf-8, as StreamStrategyTextFB reads it.
      String inputEncoding = _contentFileEncoding != null ? _contentFileEncoding : "utf-8";
      if (!outputEncoding.equalsIgnoreCase(inputEncoding)) {
        try {
          return ReaderInputStream.builder()
              .setReader(new BufferedReader(new InputStreamReader(getContentInputStream(), inputEncoding)))
              .setCharset(outputEncoding)
              .get();
        } catch (IOException e) {
          throw new StreamException(e);
        }
      }
    }

    return getContentInputStream();
  }

  protected String getContentEncoding() {
    return _contentFileEncoding;
  }

  @Override
  public Value getValue(int idx) throws StreamException {
    if (idx != 0) {
      return null;// ファイルオンリーのフィールド
    }
    byte[] byteValue;
    // The whole content file is read into memory on each call.
    try (InputStream is = getContentInputStream()) {
      byteValue = StreamFactory.readStream(is);
    } catch (IOException e) {
      throw new StreamException(e);
    }
    if (_type == 1) {// バイナリ
      return new Value(byteValue);
    }
    // A missing encoding means JISAutoDetect here, unlike getContentInputStream(String), which
    // falls back to utf-8.
    String encoding = _contentFileEncoding;
    if (encoding == null) {
      encoding = "JISAutoDetect";
    }

    String charValue;
    try {
      charValue = new String(byteValue, encoding);
    } catch (IOException e) {
      throw new StreamException(e);
    }
    return new Value(charValue);
  }

  @Override
  public boolean first() throws StreamException {
    // The cursor describes one fixed row: first always succeeds, next never does, absolute accepts
    // only row 0 and getRowIndex is always 0.
    return true;
  }

  @Override
  public boolean next() throws StreamException {
    return false;
  }

  @Override
  public boolean absolute(int row) throws StreamException {
    return row == 0;
  }

  @Override
  public int getRowIndex() throws StreamException {
    return 0;
  }

} //RecordStrategyFBData(public class)
