/*
 * Event that carries one fully retrieved EmailMessage; Pop fires it to listeners after getMessage
 * builds the message.
 */
package com.elrorio.inet.pop;

import com.elrorio.inet.email.EmailMessage;

import java.util.EventObject;

public class PopMessageEvent extends EventObject {
    private EmailMessage message;

    public PopMessageEvent(Object source, EmailMessage message) {
        super(source);
        this.message = message;
    }

    public EmailMessage getMessage() {
        return this.message;
    }
}
