/*
 * Static tables that map every SFTP version 4 packet type number to the codec that reads and
 * writes its body and to the message classes that codec handles. ENTRIES is the main table; its
 * type 200 entry wraps a codec built from EXTENDED_ENTRIES, which picks a payload codec by request
 * name, and its type 201 entry wraps one built from EXTENDED_REPLY_ENTRIES, which picks by reply
 * class. The two init methods load these tables into codecs built elsewhere. The codec objects are
 * created once in static initializers, so every codec given these tables shares the same
 * instances.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.marshaling.MessageCodec;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpAttrs;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpClose;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpData;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedCheckFileName;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedReplyCheckFileName;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedTextSeek;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpFsetStat;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpFstat;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpHandle;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpInit;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpLstat;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpMkdir;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpName;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpOpen;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpOpendir;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRead;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpReadLink;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpReaddir;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRealPath;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRemove;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRename;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRmdir;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpSetStat;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpStat;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpStatus;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpSymLink;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpVersion;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpWrite;

public class Messages4 {

    /**
     * Request names for extended requests, each paired with the payload codec and message class it
     * serves. This field must stay above ENTRIES: ENTRIES uses it by simple name, and Java rejects
     * such forward references in static initializers.
     */
    public static final SshFxpExtendedCodec.Entry[] EXTENDED_ENTRIES = new SshFxpExtendedCodec.Entry[]{
            new SshFxpExtendedCodec.Entry("check-file-name", new SshFxpExtendedCheckFileNameCodec(), SshFxpExtendedCheckFileName.class),
            new SshFxpExtendedCodec.Entry("text-seek", new SshFxpExtendedTextSeekCodec(), SshFxpExtendedTextSeek.class)
    };

    /**
     * Extended replies have no name on the wire, so each entry is keyed only by its message class.
     * Like EXTENDED_ENTRIES, it must be declared before ENTRIES.
     */
    public static final SshFxpExtendedReplyCodec.Entry[] EXTENDED_REPLY_ENTRIES = new SshFxpExtendedReplyCodec.Entry[]{
            new SshFxpExtendedReplyCodec.Entry(new SshFxpExtendedReplyCheckFileNameCodec(), SshFxpExtendedReplyCheckFileName.class)
    };

    /**
     * Client requests use numbers 1 to 20, server responses 101 to 105, and the extended pair 200
     * and 201. Unlike the others, the two extended entries list the concrete message classes of
     * their sub-codec rather than one class per number.
     */
    public static final MessageCodec.Entry[] ENTRIES = new MessageCodec.Entry[]{
            // init
            new MessageCodec.Entry(1, new SshFxpInitCodec(), SshFxpInit.class),
            new MessageCodec.Entry(2, new SshFxpVersionCodec(), SshFxpVersion.class),

            new MessageCodec.Entry(3, new SshFxpOpenCodec(), SshFxpOpen.class),
            new MessageCodec.Entry(4, new SshFxpCloseCodec(), SshFxpClose.class),
            new MessageCodec.Entry(5, new SshFxpReadCodec(), SshFxpRead.class),
            new MessageCodec.Entry(6, new SshFxpWriteCodec(), SshFxpWrite.class),
            new MessageCodec.Entry(7, new SshFxpLstatCodec(), SshFxpLstat.class),
            new MessageCodec.Entry(8, new SshFxpFstatCodec(), SshFxpFstat.class),
            new MessageCodec.Entry(9, new SshFxpSetStatCodec(), SshFxpSetStat.class),
            new MessageCodec.Entry(10, new SshFxpFsetStatCodec(), SshFxpFsetStat.class),

            new MessageCodec.Entry(11, new SshFxpOpendirCodec(), SshFxpOpendir.class),
            new MessageCodec.Entry(12, new SshFxpReaddirCodec(), SshFxpReaddir.class),
            new MessageCodec.Entry(13, new SshFxpRemoveCodec(), SshFxpRemove.class),
            new MessageCodec.Entry(14, new SshFxpMkdirCodec(), SshFxpMkdir.class),
            new MessageCodec.Entry(15, new SshFxpRmdirCodec(), SshFxpRmdir.class),
            new MessageCodec.Entry(16, new SshFxpRealPathCodec(), SshFxpRealPath.class),
            new MessageCodec.Entry(17, new SshFxpStatCodec(), SshFxpStat.class),
            new MessageCodec.Entry(18, new SshFxpRenameCodec(), SshFxpRename.class),
            new MessageCodec.Entry(19, new SshFxpReadLinkCodec(), SshFxpReadLink.class),
            new MessageCodec.Entry(20, new SshFxpSymLinkCodec(), SshFxpSymLink.class),

            // out
            new MessageCodec.Entry(101, new SshFxpStatusCodec(), SshFxpStatus.class),
            new MessageCodec.Entry(102, new SshFxpHandleCodec(), SshFxpHandle.class),
            new MessageCodec.Entry(103, new SshFxpDataCodec(), SshFxpData.class),
            new MessageCodec.Entry(104, new SshFxpNameCodec(), SshFxpName.class),
            new MessageCodec.Entry(105, new SshFxpAttrsCodec(), SshFxpAttrs.class),

            // other
            new MessageCodec.Entry(200, new SshFxpExtendedCodec(EXTENDED_ENTRIES),
                    SshFxpExtendedCheckFileName.class,
                    SshFxpExtendedTextSeek.class
            ),
            new MessageCodec.Entry(201, new SshFxpExtendedReplyCodec(EXTENDED_REPLY_ENTRIES), SshFxpExtendedReplyCheckFileName.class)
    };

    /**
     * Loads every version 4 packet type into the given codec and returns whatever its set method
     * returns.
     */
    public static MessageCodec init(MessageCodec codec) {
        return codec.set(ENTRIES);
    }

    /**
     * Registers the extended reply classes so that convert can turn raw reply bytes into typed
     * replies. SshFxpExtendedReplyCodec.set returns the same codec, so the argument comes back
     * with the entries added.
     */
    public static SshFxpExtendedReplyCodec init(SshFxpExtendedReplyCodec codec) {
        return codec.set(EXTENDED_REPLY_ENTRIES);
    }

    /**
     * Only static tables, so no instances.
     */
    private Messages4() {}

}
