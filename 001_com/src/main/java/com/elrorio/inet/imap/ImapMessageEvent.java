package com.elrorio.inet.imap;

import com.elrorio.inet.email.EmailMessage;

import java.util.EventObject;

/**
 * Notification for message related events.
 */

public class ImapMessageEvent extends EventObject {

  /**
   * The message is kept as given, with no null check, and getMessage returns it unchanged.
   */
  private EmailMessage message;

  /**
   * Constructor.
   *
   * @param source the source of this event.
   * @param message an EmailMessage instance.
   */

  public ImapMessageEvent(Object source, EmailMessage message) {
    super(source);

    this.message = message;
  }

  /**
   * Returns the message which this event relates to.
   * @return an EmailMessage instance.
   */

  public EmailMessage getMessage() {
    return message;
  }

} /* ImapMessageEvent */
