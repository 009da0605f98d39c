package com.elrorio.inet.dns.record;

import java.util.Comparator;

/**
 * A <code>MailExchangerComparator</code> is a comparator that allows for the
 * easy ordering of <code>MailExchanger</code> resource records.
 *
 */
public class MailExchangerComparator implements Comparator
{
	/**
	 * Compares the two specified mail exchange resource records
	 * for order. Returns -1, if the first preference value is
	 * less than the second. Returns 0 if the preference
	 * values are equal. Returns 1, if the first preference value is
	 * greater than the second. If either object is not an instance of
	 * <code>MailExchanger</code>, this method will return 0.
	 *
	 * @param   obj1 the first <code>MailExchanger</code> record to be compared.
	 * @param   obj2 the second <code>MailExchanger</code> record to be compared.
	 */
	public int compare(Object obj1, Object obj2)
	{
		// Only preferences are compared. Equal values, or any argument that is not a
		// MailExchanger, give 0, so a stable sort keeps such records in input order. For example,
		// 10 sorts before 20.
		if ( (obj1 instanceof MailExchanger) &&
			(obj2 instanceof MailExchanger) )
		{
			MailExchanger ex1 = (MailExchanger)obj1;
			MailExchanger ex2 = (MailExchanger)obj2;

			if (ex1.getPreference() < ex2.getPreference())
			{
				return -1;
			}
			else if (ex1.getPreference() > ex2.getPreference())
			{
				return 1;
			}
		}
		return 0;
	}
}
