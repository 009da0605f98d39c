/*
 * Splits an address list string into EmailAddress objects, kept in input order and read back
 * through an Enumeration. The constructor makes one left-to-right pass over the characters,
 * tracking quotes, parentheses and whether an '@' has been seen. A comma or semicolon ends an
 * address only after an '@' has appeared, and only outside a quote or comment that is still open.
 * A null list leaves the list empty.
 */
package com.elrorio.inet.email;

import java.util.Enumeration;
import java.util.Vector;

public class EmailAddressList
{
	/** Quote char. */
	private static final char QUOTE = '"';
	/** Comma char. */
	private static final char COMMA = ',';
	/** PointComma char. */
	private static final char POINT_COMMA = ';';
	/** AT char */
	private static final char AT = '@';
	/** Open Paren. */
	private static final char OPEN_PAREN = '(';
	/** Close Paren. */
	private static final char CLOSE_PAREN = ')';

	private Vector emails = new Vector();

	/**
	 * E-mail addresses list constructor.
	 * @param list string representation of email addresses.
	 */
	public EmailAddressList(String list)
	{
		if (list != null)
		{
			parse(list);
		}
	}


	/**
	 * Returns an enum over e-mail addresses.
	 * @return emails enumeration.
	 */
	public Enumeration getEmailAddresses()
	{
		return emails.elements();
	}


	private void parse(String list)
	{
		char data [] = list.toCharArray();
		boolean openParen = false;
		boolean closeParen = false;
		boolean openQuote = false;
		boolean closeQuote = false;
		boolean at = false;
		StringBuffer email = new StringBuffer();

		for (int i = 0; i < data.length; i++)
		{
			char c = data[i];
			switch (c)
			{
				// The first quote opens a span and every later quote only marks it closed.
				case QUOTE:
					if (!openQuote)
					{
						openQuote = true;
					}
					else
					{
						closeQuote = true;
					}
					email.append(c);
					break;
				case OPEN_PAREN:
					openParen = true;
					email.append(c);
					break;
				case CLOSE_PAREN:
					closeParen = true;
					email.append(c);
					break;
				case COMMA:
				case POINT_COMMA:
					if (at)
					{
						if (!openQuote && ! openParen)
						{
							emails.addElement(new EmailAddress(
								email.toString().trim()));
							openParen = false;
							closeParen = false;
							openQuote = false;
							closeQuote = false;
							at = false;
							email = new StringBuffer();
						}
						else if (openQuote && !closeQuote)
						{
							// After the '@', a separator inside a quote or comment that is still
							// open is kept as literal text.
							email.append(c);
						}
						else if (openParen && !closeParen)
						{
							email.append(c);
						}
						else if (openQuote && closeQuote)
						{
							emails.addElement(new EmailAddress(
								email.toString().trim()));
							openParen = false;
							closeParen = false;
							openQuote = false;
							closeQuote = false;
							at = false;
							email = new StringBuffer();
						}
						else if (openParen && closeParen)
						{
							emails.addElement(new EmailAddress(
								email.toString().trim()));
							openParen = false;
							closeParen = false;
							openQuote = false;
							closeQuote = false;
							at = false;
							email = new StringBuffer();
						}
					}
					else
					{
						email.append(c);
					}
					break;
				case AT:
					at = true;
					email.append(c);
					break;
				default:
					email.append(c);
					break;
			}
		}
		// Text after the last separator becomes the final address, while an empty or blank input
		// adds nothing.
		String remainder = email.toString().trim();
		if (remainder.length() > 0)
		{
			emails.addElement(new EmailAddress(remainder));
		}
	}
}
