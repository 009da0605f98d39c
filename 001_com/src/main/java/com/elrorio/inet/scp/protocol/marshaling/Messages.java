package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.DirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.EndDirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.FatalErrorMessage;
import com.elrorio.inet.scp.protocol.messages.FileMessage;
import com.elrorio.inet.scp.protocol.messages.OkMessage;
import com.elrorio.inet.scp.protocol.messages.TimeMessage;
import com.elrorio.inet.scp.protocol.messages.WarningMessage;

/**
 * Codec table of the SCP protocol: the status bytes 0 (OK), 1 (warning) and 2 (fatal error), and
 * the 'C' file, 'D' directory, 'E' end of directory and 'T' time lines.
 */
public class Messages {

    public static final MessageCodec.Entry[] ENTRIES = {
            MessageCodec.Entry.entry(0, OkMessage.class, new OkMessageCodec()),
            MessageCodec.Entry.entry(1, WarningMessage.class, new WarningMessageCodec()),
            MessageCodec.Entry.entry(2, FatalErrorMessage.class, new FatalErrorMessageCodec()),
            MessageCodec.Entry.entry('C', FileMessage.class, new FileMessageCodec()),
            MessageCodec.Entry.entry('D', DirectoryMessage.class, new DirectoryMessageCodec()),
            MessageCodec.Entry.entry('E', EndDirectoryMessage.class, new EndDirectoryMessageCodec()),
            MessageCodec.Entry.entry('T', TimeMessage.class, new TimeMessageCodec()),
    };

    /**
     * Registers these entries on codec and returns it.
     */
    public static MessageCodec init(MessageCodec codec) {
        return codec.set(ENTRIES);
    }

    private Messages() {
    }
}
