/*
 * Collects binary data in one of two exclusive ways: add calls that append to the inherited byte
 * buffer, or writes through the buffer handed out by getFactoryOutputStream. create then turns the
 * collected bytes into a StreamDataBinary and resets the strategy for reuse. The reading methods
 * work on a StreamContentDefault: byteValue returns its bytes, strValue builds and caches a hex
 * dump, and getRecord exposes the whole content as its single record.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.SingleStreamRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentDefault;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataBinary;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;

import java.io.IOException;

/**
 * A StreamStrategy implementation class for {@link StreamDataBinary} streams.
 * <p>All binary data management and reading for a {@link StreamDataBinary} stream.
 */
public class StreamStrategyBinary extends StreamStrategy implements IStreamStrategyBinary {
     
    private static final long serialVersionUID = 5195824524339230910L;
    
    private transient boolean _isAddDataMode = false;

    @Override
    public void initialize(StreamProperties streamProperties) {
        // The add-mode flag is cleared here, and the base call resets the buffer and the
        // output-stream flag; terminate runs initialize(null), so it resets all three.
        _isAddDataMode = false;
        super.initialize(streamProperties);
    }

    @Override
    public void add(byte[] data) throws StreamException {
        try
        {
            // Rejects add once the buffer was handed out as an output stream, so the two input
            // ways never mix.
            if (isOutputStreamMode())
                {
                throw new StreamException( new IllegalStateException());
            }
            _os.write(data);
            // Once set, the base getFactoryOutputStream refuses to hand out the buffer.
            if (!_isAddDataMode)
                {
                _isAddDataMode = true;
            }
        } catch (IOException e){}
    }

    @Override
    public StreamDataObject create(StreamProperties streamProperties	 
       ) throws StreamException {

        // Nothing was collected in either mode, so an empty stream is returned and the buffer is
        // left untouched.
        if (!_isAddDataMode && !isOutputStreamMode())
         {
            return new StreamDataBinary();
        }

        // toByteArray returns a copy, so the terminate call that resets the buffer does not affect
        // the returned stream.
        StreamDataObject ret = new StreamDataBinary(_os.toByteArray());
        terminate();
        return ret;
    }

    @Override
    public StreamDataObject create(byte[] b, StreamProperties streamProperties	 
       ) throws StreamException {
        // Wrapping given bytes is only allowed while no data were collected; unlike the other
        // create, this path does not reset the strategy.
        if (!isAddDataMode() && !isOutputStreamMode())
         {
            return new StreamDataBinary(b);
        } else {

            throw new StreamException(new IllegalStateException());
        }	
    }	

    @Override
    protected boolean isAddDataMode() {
        return _isAddDataMode;
    }
    @Override
    public IStreamStrategy newInstance() {
        return new StreamStrategyBinary();
    }
    @Override
    public byte[] byteValue(StreamContent streamContent, StreamProperties streamProperties	) throws StreamException {
        return ((StreamContentDefault)streamContent).getByteValue();
    }
    @Override
    public String strValue(StreamContent streamContent, StreamProperties streamProperties	) throws StreamException {
        StreamContentDefault content = (StreamContentDefault)streamContent;
        // The hex dump is built once and cached in the content, so later calls return the stored
        // string.
        if (content.getStrValue() == null)
         {
            byte[] byteValue = content.getByteValue();
            StringBuilder buff = new StringBuilder(256);
            int h, l, len = byteValue.length;
            for (int i = 0; i < len; i++) {
                // Pairs are separated by a space, and a newline starts every 16 bytes; e.g. 17
                // bytes give 16 pairs on one line and the 17th pair alone on the next.
                if (i != 0) {
                    if (i % 16 == 0)
                         {
                        buff.append('\n');
                    } else {
                     buff.append(' ');
                    }
                }
                // Masking before the shift drops the sign extension of negative bytes, so
                // (byte)0xA0 gives h = 10 rather than a negative value.
                h = (byteValue[i] & 0xf0) >> 4;
                l = byteValue[i] & 0xf;

                // Nibbles 10 to 15 map to 'A' to 'F', so 0xA0 becomes "A0".
                buff.append((char)(h > 9 ? 'A' + h - 10 : '0' + h));
                buff.append((char)(l > 9 ? 'A' + l - 10 : '0' + l));
            }
            content.setStrValue(buff.toString());
        }
        return  content.getStrValue();
    }
    @Override
    public com.pelvonia.asteria.flowlibrary2.stream.Record getRecord(StreamContent streamContent, StreamProperties streamProperties	 
	   ) throws StreamException {
        // The whole content is a single record, matching getRecordCount returning 1.
        return new SingleStreamRecord(byteValue(streamContent, streamProperties));
    }
    @Override
    public int getRecordCount(StreamContent streamContent, StreamProperties streamProperties	) throws StreamException {
        return 1;
    }
}
