/*
 * Carries extended data, such as stderr output, for one recipient channel: a numeric data type
 * plus a slice of a byte array. The four constructors all end in the first one, which rejects a
 * null array. The DataType overloads just substitute the enum's code. handlerClass names the
 * nested Handler, and accept dispatches this message and its connection to it.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelExtendedData extends Message<SshMsgChannelExtendedData.Handler> {

    public final int recipientChannel;
    public final int dataTypeCode;
    public final byte[] data;
    public final int offset;
    public final int length;

    /**
     * Holds the array by reference, with offset and length stored as given; dataTypeCode is any
     * int, so codes without a DataType constant are kept too.
     */
    public SshMsgChannelExtendedData(int recipientChannel, int dataTypeCode, byte[] data, int offset, int length) {
        this.recipientChannel = recipientChannel;
        this.dataTypeCode = dataTypeCode;

        Parameters.assertNotNull(data);
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Uses the whole array: offset 0, length data.length; a null array fails on data.length before
     * the null check runs.
     */
    public SshMsgChannelExtendedData(int recipientChannel, int dataTypeCode, byte[] data) {
        this(recipientChannel, dataTypeCode, data, 0, data.length);
    }

    /**
     * Converts the enum to its code, so SSH_EXTENDED_DATA_STDERR becomes dataTypeCode 1.
     */
    public SshMsgChannelExtendedData(int recipientChannel, DataType dataType, byte[] data, int offset, int length) {
        this(recipientChannel, dataType.code, data, offset, length);
    }

    /**
     * Covers the whole array with a DataType; a null array or null dataType fails before any
     * Parameters check.
     */
    public SshMsgChannelExtendedData(int recipientChannel, DataType dataType, byte[] data) {
        this(recipientChannel, dataType, data, 0, data.length);
    }

    @Override
    public Class handlerClass() {
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    /**
     * Prints the array's length, not its contents.
     */
    @Override
    public String toString() {
        return "SshMsgChannelExtendedData {" +
                "recipientChannel=" + recipientChannel +
                ", dataTypeCode=" + dataTypeCode +
                ", data.length=" + data.length +
                ", offset=" + offset +
                ", length=" + length +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelExtendedData message, MessageConnection<Message> connection);

    }
}
