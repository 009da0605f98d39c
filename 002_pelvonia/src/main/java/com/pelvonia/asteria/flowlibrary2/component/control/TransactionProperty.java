/*
 * Holds one of three string choices (Commit, Rollback or DoNothing) on top of the enumeration
 * property. Text passed to setString is mapped from boolean words onto these choices before the
 * parent handles it, and the three query methods test the stored value against each choice.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;

class TransactionProperty extends EnumProperty
{
	public static final String STR_COMMIT   = "Commit";
	public static final String STR_ROLLBACK = "Rollback";
	public static final String STR_NONE     = "DoNothing";

	public TransactionProperty(String name)
	{
		super(name, false, false, STR_COMMIT);
		addEnumeration(STR_COMMIT);
		addEnumeration(STR_ROLLBACK);
		addEnumeration(STR_NONE);
	}

	public void setString(String value) throws PropertyException
	{
		// Matching ignores case, so "TRUE" becomes Commit and "False" becomes DoNothing, while
		// other text goes to the parent unchanged. A null value throws NullPointerException here.
		String lv = value.toLowerCase();
		if (lv.equals("true"))
		{
			value = STR_COMMIT;
		}
		else if (lv.equals("false"))
		{
			value = STR_NONE;
		}
		super.setString(value);
	}

	public boolean isCommitTransaction()
	{
		return STR_COMMIT.equals(_value.strValue());
	}

	public boolean isRollbackTransaction()
	{
		return STR_ROLLBACK.equals(_value.strValue());
	}

	/**
	 * True only for DoNothing, which is also what "false" maps to.
	 */
	public boolean isKeepConnection()
	{
		return STR_NONE.equals(_value.strValue());
	}
}
