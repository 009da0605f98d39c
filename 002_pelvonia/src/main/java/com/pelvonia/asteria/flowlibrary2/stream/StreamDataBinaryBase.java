package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;

/**
 * The class handling the binary type object of stream.           <br>
 * @see StreamType#STREAMTYPE_BINARY
 */
public abstract class StreamDataBinaryBase extends StreamDataObject
{
    private static final long serialVersionUID = 5242224632968173304L;

    /**
     * Lets subclasses supply their own type code without setting any content.
     */
    protected StreamDataBinaryBase(int streamType)
    {
        super(streamType);
    }

    /**
     * The constructor. <br>
     */
    public StreamDataBinaryBase()
    {
        this(new byte[0]);
    }

    /**
     * The constructor. <br>
     *
     * @param b The binary data object of stream.           <br>
     *
     */
    public StreamDataBinaryBase(byte b[])
    {
        // Always uses type 1, even in subclasses that call this constructor.
        super(1);

        ((StreamContentDefault)_streamContent).setByteValue(b);
    }

    /**
     * The constructor used internally for the performance improvement for copying at the time of processing a deal-after. <br>
     * Do not use it if you do not know it.           <br>
     */
    protected StreamDataBinaryBase(int type, StreamContent content, IStreamDataStrategy strategy)
    {
        super(type, content, strategy);
    }

    /**
     * Creates and returns a sequential access object to the record of type the binary type structure. <br>
     * If the FieldDefinition is not set, the default FieldDefinition will be applied <br>
     *
     * @return Auxiliary object to access to the record in sequence.           <br>
     *
     * @exception StreamException
     * @see StreamFactory#FIELD_DEF_BINARY
     */
    @Override
    public Record getRecord() throws StreamException
    {
        // Sets FIELD_DEF_BINARY on first use, so calling getRecord changes the field definition
        // seen by later callers.
        if(getFieldDefinition() == null)
        {
            setFieldDefinition(StreamFactory.FIELD_DEF_BINARY);
        }
        return getStrategy().getRecord(_streamContent,getStreamDataProperties());
    }

    /**
     * Returns the number of records as reported by the strategy.           <br>
     *
     * @return The number of records <br>
     *
     */
    @Override
    public int getRecordCount() throws StreamException
    {
        // Unlike getRecord, this does not fill in a missing field definition first.
        return getStrategy().getRecordCount(_streamContent,getStreamDataProperties());
    }

}
