package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

/**
 * The message is used as a reply to SSH_FXP_STAT, SSH_FXP_LSTAT and SSH_FXP_FSTAT messages.
 * The SSH_FXP_ATTRS response has the following format:
 * <p>
 * uint32     id
 * ATTRS      attrs
 */
public class SshFxpAttrs extends Message<SshFxpAttrs.Handler> {

    /**
     * Carries the id of the stat request this message answers, so the reply can be matched to it.
     */
    public final int id;
    public final FileAttributes attributes;

    /**
     * Attributes must be non-null. An entry with no known fields is expressed with
     * FileAttributes.empty(), not with null.
     */
    public SshFxpAttrs(int id, FileAttributes attributes) {
        this.id = id;
        Parameters.assertNotNull(attributes);
        this.attributes = attributes;
    }

    /**
     * The message calls back into its own typed handler, so each message type reaches the matching
     * handle overload.
     */
    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpAttrs {" +
                "id=" + id +
                ", attributes=" + attributes +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshFxpAttrs message, MessageConnection<Message> connection);
    }
}
