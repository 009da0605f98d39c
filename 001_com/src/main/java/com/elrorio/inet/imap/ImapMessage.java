package com.elrorio.inet.imap;

import com.elrorio.inet.email.EmailMessage;

import java.io.Serializable;

/**
 * An EmailMessage wrapper, which includes message flags.
 */

public class ImapMessage implements Serializable {

  private EmailMessage message;
  /**
   * Flags are stored lowercased, so checks ignore the server's case, e.g. \Seen matches \seen.
   */
  private String flags = null;
  private int id;

  /**
   * A null flags string leaves every state check false.
   */
  public ImapMessage(EmailMessage message, int id, String flags) {
    super();
    this.message = message;
    this.id = id;
    if (flags != null) this.flags = flags.toLowerCase();
  }

  /**
   * Returns whether or not this message is in the seen state.
   * <p>A message is considered to be in this state whenever the associated email message has been seen/read
   * in an IMAP mailbox.
   *
   * @return true if the associated email message has been seen/read.
   */

  public boolean isSeen() {
    return check("\\seen");
  }

  /**
   * Returns whether or not this message is in the recent state.
   * <p>A message is considered to be in this state whenever it has been delivered in the relevant mailbox,
   * since the last time it was looked at via an open IMAP session.
   *
   * @return true if the associated email message is in the recent state.
   */

  public boolean isRecent() {
    return check("\\recent");
  }

  /**
   * Returns whether or not this message is in the draft state.
   * <p>A message is considered to be in this state whenever it has been saved for later editing.
   *
   * @return true if the associated email message is in the draft state.
   */

  public boolean isDraft() {
    return check("\\draft");
  }

  /**
   * Returns whether or not this message has been marked as deleted.
   * <p>A message is considered to be in this state whenever it has been deleted.
   *
   * @return true if the associated email message in marked as deleted.
   */

  public boolean isDeleted() {
    return check("\\deleted");
  }

  /**
   * Returns whether or not this message is in the answered state.
   * <p>A message is considered to be in this state whenever it has been replied to.
   *
   * @return true if the associated email message is in the answered state.
   */

  public boolean isAnswered() {
    return check("\\answered");
  }

  /**
   * Returns the associated EmailMessage.
   * @return an EmailMessage instance.
   */

  public EmailMessage getMessage() { return message; }

  /**
   * Returns the associated message id.
   * @return a message id (as int).
   */

  public int getId() { return id; }

  /**
   * This is a substring search over the whole flag string, e.g. "(\seen \answered)" matches both
   * isSeen and isAnswered.
   */
  private boolean check(String flag) {
    if (flags == null) return false;
    return flags.indexOf(flag) != -1;
  }

} /* ImapMessage */
