package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An abstract stream strategy implementation having basic data management facilities,
 * such as an output stream buffer.
 * <p>Only one data input mode can be used on a stream strategy implementation instance.
 * Changing of the data input mode after data are added is not possible. See
 * {@link IStreamStrategy#initialize(StreamProperties)}.
 * <p>All stream strategy implementations must be attached to a specific stream data
 * type.
 *
 * @see {@link IStreamStrategy} interface methods.
 * @see {@link StreamDataStrategy}
 */
public abstract class StreamStrategy extends StreamDataStrategy implements IStreamStrategy {

 private static final long serialVersionUID = 3800421541347206760L;

 /**
  * Transient, so it is null after deserialization; initialize() recreates it before use.
  */
 protected transient ByteArrayOutputStream _os = new ByteArrayOutputStream();
 private transient boolean _isOutputStreamMode = false;

 /**
  * Creates a specific stream strategy depending on the specified data type.
  * Throws an IllegalStateException for an unknown type.
  */
 public static IStreamStrategy getStrategyForType(int type) {

  // Type codes are single bit values from 1 to 512. Any other value, including a combination of
  // bits, throws.
  switch (type) {
  case 1:
   return new StreamStrategyBinary();
  case 2:
   return new StreamStrategyText();
  case 4:
   return new StreamStrategyHTML();
  case 8:
   return new StreamStrategyParameterList();
  case 16:
   return new StreamStrategyRecord();
  case 32:
   return new StreamStrategyCSV();
  case 64:
   return new StreamStrategyFixedString();
  case 128:
   return new StreamStrategyMIME();
  case 256:
   return new StreamStrategyXML();
  case 512:
   return new StreamStrategyJSON();
  default:
   throw new IllegalStateException();
  }
 }

 @Override
 public void initialize(StreamProperties streamProperties) {
  // The buffer is transient and may be null after deserialization, so recreate it before
  // resetting.
  if (_os == null) {
   _os = new ByteArrayOutputStream();
  }
  _os.reset();
  // Clearing this flag lets getFactoryOutputStream() hand out the buffer again after the next
  // initialize().
  _isOutputStreamMode = false;
 }

 @Override
 public OutputStream getFactoryOutputStream(	StreamProperties streamProperties 
	   ) throws StreamException {
  // The buffer can be handed out only once per initialization, and not after data were added, so
  // that the two input modes never mix.
  if (_isOutputStreamMode || isAddDataMode())
   {
   throw new StreamException(new IllegalStateException());
  }
  _isOutputStreamMode = true;
  return _os;
 }

 protected boolean isOutputStreamMode() {
  return _isOutputStreamMode;
 }

 protected abstract boolean isAddDataMode();

 @Override
 public void terminate() {
  // Terminating resets the strategy the same way initialize() does, leaving it reusable.
  initialize(null);
 }

 @Override
 public StreamDataObject create(File file, StreamProperties streamProperties	 
	   ) throws StreamException, IOException {
  // doCreate() casts the length to int, so a longer file is rejected here instead of overflowing
  // that cast.
  if (file.length() > Integer.MAX_VALUE)
   {
   throw new StreamException(
	     2072,
	     file.getName(), Long.toString(file.length()));
  }
  return doCreate(file, streamProperties);
 }

 @Override
 public StreamDataObject create(InputStream is, StreamProperties streamProperties	 
	   ) throws StreamException, IOException {
  // Reads the whole stream into memory before creating the data object.
  return create(StreamFactory.readStream(is), streamProperties);
 }

 @Override
 public StreamDataObject createFromCheckpoint(File checkpointFile, StreamProperties streamProperties	   
	   ) throws StreamException, IOException {
  return create(checkpointFile, streamProperties);
 }

 @Override
 public StreamDataObject recreateCheckpointStream(StreamDataObject checkpointStream, StreamProperties streamProperties	 
	   ) throws StreamException {
  return create(checkpointStream.byteValue(), streamProperties);
 }

 protected StreamDataObject doCreate(File file, StreamProperties streamProperties	 
	   ) throws StreamException, IOException {
  InputStream is = new BufferedInputStream(new FileInputStream(file));
  return create(StreamFactory.readStream(is, (int)file.length()), streamProperties);
 }

}
