/*
 * Holds the codec tables for this protocol version. ENTRIES pairs each numeric message type with
 * the codec that reads and writes it and a message class. Types 200 and 201 are served by codecs
 * that take the extended tables as their own lookup tables. The init methods pass a table to a
 * codec's set method and return what set returns, so a codec is configured for this version by one
 * call.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.marshaling.MessageCodec;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpAttrs;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpClose;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpData;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpExtendedCheckFileName;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpExtendedReplyCheckFileName;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpFsetStat;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpFstat;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpHandle;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpInit;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpLstat;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpMkdir;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpName;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpOpen;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpOpendir;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpRead;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpReadLink;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpReaddir;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpRealPath;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpRemove;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpRename;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpRmdir;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpSetStat;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpStat;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpStatus;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpSymLink;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpVersion;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpWrite;

public class Messages3 {

	/**
	 * Extended request table; each entry pairs a name, check-file-name here, with a codec and the
	 * message class. It must stay declared above ENTRIES, because Java initializes static fields
	 * in textual order and rejects a simple-name forward reference in an initializer.
	 */
	public static final SshFxpExtendedCodec.Entry[] EXTENDED_ENTRIES = {
		new SshFxpExtendedCodec.Entry("check-file-name", new SshFxpExtendedCheckFileNameCodec(), SshFxpExtendedCheckFileName.class)
	};

	/**
	 * Extended reply table; unlike the request entries, these entries carry no name, only a codec
	 * and a message class.
	 */
	public static final SshFxpExtendedReplyCodec.Entry[] EXTENDED_REPLY_ENTRIES = {
		new SshFxpExtendedReplyCodec.Entry(new SshFxpExtendedReplyCheckFileNameCodec(), SshFxpExtendedReplyCheckFileName.class)
	};

	/**
	 * Type number, codec and message class per entry; for 200 and 201 the class given is the
	 * check-file-name message, while the codec itself consults the extended table.
	 */
	public static final MessageCodec.Entry[] ENTRIES = {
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
		new MessageCodec.Entry(101, new SshFxpStatusCodec(), SshFxpStatus.class),
		new MessageCodec.Entry(102, new SshFxpHandleCodec(), SshFxpHandle.class),
		new MessageCodec.Entry(103, new SshFxpDataCodec(), SshFxpData.class),
		new MessageCodec.Entry(104, new SshFxpNameCodec(), SshFxpName.class),
		new MessageCodec.Entry(105, new SshFxpAttrsCodec(), SshFxpAttrs.class),
		new MessageCodec.Entry(200, new SshFxpExtendedCodec(EXTENDED_ENTRIES), SshFxpExtendedCheckFileName.class),
		new MessageCodec.Entry(201, new SshFxpExtendedReplyCodec(EXTENDED_REPLY_ENTRIES), SshFxpExtendedReplyCheckFileName.class)
	};

	/**
	 * Hands the full type table to the codec through set.
	 */
	public static MessageCodec init(MessageCodec codec) {
		return codec.set(ENTRIES);
	}

	/**
	 * Gives an extended reply codec only the reply table, separate from ENTRIES.
	 */
	public static SshFxpExtendedReplyCodec init(SshFxpExtendedReplyCodec codec) {
		return codec.set(EXTENDED_REPLY_ENTRIES);
	}

	private Messages3() {
	}

}
