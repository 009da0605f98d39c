/*
 * Supplies default stream access built on the whole content produced by byteValue and strValue,
 * wrapping it as a byte stream or a character reader, or writing it to a checkpoint file.
 * applyProperties and cleanStream do nothing.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

public abstract class StreamDataStrategy implements IStreamDataStrategy {

  private static final long serialVersionUID = 6102995690906730912L;

  @Override
  public InputStream getDataInputStream(StreamContent streamContent,
      StreamProperties streamProperties) throws StreamException {
    // Wraps the complete byte content, so the whole stream is held in memory at once.
    return new ByteArrayInputStream(byteValue(streamContent, streamProperties));
  }

  @Override
  public Reader getDataStringReader(StreamContent streamContent,
      StreamProperties streamProperties) throws StreamException {
    return new StringReader(strValue(streamContent, streamProperties));
  }

  @Override
  public void applyProperties(StreamContent streamContent,
      StreamProperties streamProperties) throws StreamException {
    // no action
  }

  @Override
  public void writeCheckpointFile(File targetFile, StreamContent streamContent,
      StreamProperties streamProperties) throws StreamException, IOException {
    // A null target file is accepted and simply writes nothing.
    if (targetFile != null) {
      FileUtil.writeFile(targetFile, byteValue(streamContent, streamProperties));
    }
  }

  @Override
  public void cleanStream(StreamContent streamContent) {
    // no action
  }

  @Override
  public boolean canProcessBigData() {
    // Returns false; each accessor here builds the complete content in memory.
    return false;
  }

}
