package com.pelvonia.asteria.util.condition.mime;

import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.InputFormatException;
import com.pelvonia.asteria.util.condition.InputStreamQueryBasedConditionFilter;
import com.pelvonia.asteria.util.condition.QueryBasedConditionFilterResult;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;

import jakarta.activation.CommandMap;
import jakarta.activation.MailcapCommandMap;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * This class provides methods to evaluate if a given MIME message
 * satisfies a given condition.
 * 
 */
public class MIMEFilter extends InputStreamQueryBasedConditionFilter {
  static {
    // lib/ holds javax.mail beside Angus Mail. Jakarta Activation reads the META-INF/mailcap of
    // both in class path order, and when javax.mail comes first it takes its javax.activation
    // handlers, which getContent() cannot use (ClassCastException), so the Jakarta Mail handlers
    // are named here, ahead of both files.
    MailcapCommandMap map = new MailcapCommandMap();
    map.addMailcap("text/plain;; x-java-content-handler=org.eclipse.angus.mail.handlers.text_plain");
    map.addMailcap("text/html;; x-java-content-handler=org.eclipse.angus.mail.handlers.text_html");
    map.addMailcap("text/xml;; x-java-content-handler=org.eclipse.angus.mail.handlers.text_xml");
    map.addMailcap("multipart/*;; x-java-content-handler=org.eclipse.angus.mail.handlers.multipart_mixed");
    map.addMailcap("message/rfc822;; x-java-content-handler=org.eclipse.angus.mail.handlers.message_rfc822");
    CommandMap.setDefaultCommandMap(map);
  }

  /**
   * Builds MIME filter using the given query and variable field.
   * 
   * @param   mql        MIME query.
   * @param   variables  variable field.
   * @throws  ConditionFilterException  when MIME query is invalid.
   */
  public MIMEFilter(String mql, NamedImmutableValueList variables) throws ConditionFilterException {
    super(mql, variables);

    // parse MIME query and build internal conditional object

    setCondition((new MQLParser()).parse(mql));
  }

  /**
   * Builds MIME filter using the given query without variable field.
   * 
   * @param   mql        MIME query.
   * @throws  ConditionFilterException  when MIME query is invalid.
   */
  public MIMEFilter(String mql) throws ConditionFilterException {
    this(mql, null);
  }

  /**
   * Parses the whole stream as one MIME message using a session built from empty properties. A
   * MessagingException from the try block surfaces as InputFormatException, not as a non-match.
   */
  public QueryBasedConditionFilterResult evaluate(InputStream input) throws ConditionFilterException {
    try {
      MimeMessage msg = new MimeMessage(Session.getDefaultInstance(new Properties()), input);
      // The order is fixed: SimpleMIMECondition casts element 0 to MimeMessage. Element 1 holds
      // the variables, which are null when the one-argument constructor built this filter.
      Vector<Object> vec = new Vector<Object>();
      vec.add(msg);
      vec.add(getVariables());
      return new MIMEFilterResult(getCondition().evaluate(vec));
    } catch (MessagingException e) {
      throw new InputFormatException();
    }
  }
}
