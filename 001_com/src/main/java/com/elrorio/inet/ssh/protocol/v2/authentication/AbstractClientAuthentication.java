/*
 * Shared base for client authentication methods: it keeps the codec factory that subclasses apply
 * to the session, reads server replies while absorbing banner messages, and turns the final reply
 * into success or an exception.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthBanner;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthSuccess;
import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public abstract class AbstractClientAuthentication implements ClientAuthentication, SshMsgUserAuthBanner.Handler {

    protected final MessageCodec.Factory codecFactory;
    protected String banner;
    protected String bannerLanguageTag;

    public AbstractClientAuthentication(MessageCodec.Factory codecFactory) {
        Parameters.assertNotNull(codecFactory);
        this.codecFactory = codecFactory;
    }

    @Override
    public void handle(SshMsgUserAuthBanner message, MessageConnection<Message> connection) {
        banner = message.message;
        bannerLanguageTag = message.languageTag;
    }

    public String banner() {
        return banner;
    }

    public String bannerLanguageTag() {
        return bannerLanguageTag;
    }

    @Override
    public String toString() {
        return "AbstractClientAuthentication {" +
                "banner='" + banner + '\'' +
                ", bannerLanguageTag='" + bannerLanguageTag + '\'' +
                '}';
    }

    /**
     * Clears any banner from an earlier run so that a reused instance reports only the current
     * one; subclass overrides call this first.
     */
    protected void init(TransportConnection connection) {
        this.banner = null;
        this.bannerLanguageTag = null;
    }

    /**
     * Blocks until a reply that is not handled here arrives: each message whose handler interface
     * this object implements, such as a banner, is dispatched to this object and dropped, and the
     * loop reads again.
     */
    protected Message receive(TransportConnection connection) throws Exception {
        Message response;
        do {
            response = connection.read();
            if (intermediateMessage(response)) {
                response.accept(this, connection);
                response = null;
            }
        } while (response == null);

        return response;
    }

    /**
     * True when this object's class implements the message's handler type, so a subclass that
     * implements extra handlers absorbs those messages too.
     */
    protected boolean intermediateMessage(Message message) {
        return message.handlerClass().isAssignableFrom(this.getClass());
    }

    /**
     * Success returns; a failure flagged partial throws PartialSuccessException; any other reply,
     * whether a plain failure or an unexpected message, throws InvalidCredentialsException.
     */
    protected void assertSuccess(Message response) throws PartialSuccessException, InvalidCredentialsException {
        if (response instanceof SshMsgUserAuthSuccess) {
            return;
        }
        if (response instanceof SshMsgUserAuthFailure) {
            SshMsgUserAuthFailure failureResponse = (SshMsgUserAuthFailure) response;
            if (failureResponse.partialSuccess) {
                throw new PartialSuccessException();
            }
        }

        throw new InvalidCredentialsException();
    }
}
