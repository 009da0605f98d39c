package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategyBinary;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyBinary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The class handling the binary type object of stream.           <br>
 * @see StreamType#STREAMTYPE_BINARY
 */
public class StreamDataBinary extends StreamDataBinaryBase
{
    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    static final long serialVersionUID = -5406839107403768856L;

    /**
     * The constructor. <br>
     */
    public StreamDataBinary()
    {
        // An empty array, not null, so a new instance already holds byte content.
        this(new byte[0]);
    }

    /**
     * The constructor. <br>
     *
     * @param b The binary data object of stream.           <br>
     *
     */
    public StreamDataBinary(byte b[])
    {
        // Type 1 is the code that StreamConverter treats as binary.
        super(1);

        ((StreamContentDefault)_streamContent).setByteValue(b);
    }

    /**
     * The constructor used internally for the performance improvement for copying at the time of processing a deal-after. <br>
     * Do not use it if you do not know it.           <br>
     */
    public StreamDataBinary(StreamContent content, IStreamStrategyBinary strategy)
    {
        super(1, content, strategy);
    }

    /**
     * Returns the data of stream of the type as the String.           <br>
     *
     * @return the data of stream <br>
     *
     */
    @Override
    public String strValue() throws StreamException
    {
        return super.strValue();
    }

    /**
     * @see StreamDataObject#getDefaultStrategy()
     */
    @Override
    protected IStreamDataStrategy getDefaultStrategy()
    {
        return new StreamStrategyBinary();
    }

    /**
     * Returns a copy backed by a byte array when another strategy is in use.
     */
    @Override
    protected StreamDataObject doConvertToDefaultStrategy() throws StreamException
    {
        // Only a non-StreamDataStrategy source is copied. byteValue() reads the whole content into
        // one array.
        if (!(getStrategy() instanceof StreamDataStrategy))
        {
            // Convert to byte [].
            return new StreamDataBinary(byteValue());
        }
        return this;
    }

    /**
     * Reads the byte data written by writeObject.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();

        // Bytes are read back only for StreamContentDefault, matching writeObject. The string form
        // is reset to null, so only the bytes survive the round trip.
        if (_streamContent instanceof StreamContentDefault)
        {
            ((StreamContentDefault)_streamContent).setByteValue((byte[])stream.readObject());
            ((StreamContentDefault)_streamContent).setStrValue(null);
        }
    }

    /**
     * Writes the byte data after the default fields.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException
    {
        stream.defaultWriteObject();

        if (_streamContent instanceof StreamContentDefault)
        {
            // Must be written after defaultWriteObject, because readObject reads in that order.
            stream.writeObject(((StreamContentDefault)_streamContent).getByteValue());
        }
    }
}
