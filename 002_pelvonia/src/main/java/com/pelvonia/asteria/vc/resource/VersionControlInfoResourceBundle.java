/*
 * Supplies the default message text for each operation code, keyed by the code's decimal string
 * and found by the bundle lookup in VersionControlInfo.
 */
package com.pelvonia.asteria.vc.resource;

import java.util.ListResourceBundle;

public class VersionControlInfoResourceBundle extends ListResourceBundle {
	/**
	 * Returns the shared static array itself, as ListResourceBundle expects, which builds its
	 * lookup table from it.
	 */
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Keys come from Integer.toString, so CHECKOUT (1) maps to key "1"; the %1, %2 and %3 markers
	 * are not processed by the bundle, and Move, Replace and Update take three values where the
	 * others take two.
	 */
	final static Object[][] contents = {
		{
			Integer.toString(VersionControlInfo.CHECKOUT),
			"VersionControl(%1) - Checkout : %2"
		},
		{
			Integer.toString(VersionControlInfo.ADD),
			"VersionControl(%1) - Add : %2"
		},
		{
			Integer.toString(VersionControlInfo.CLEANUP),
			"VersionControl(%1) - Cleanup : %2"
		},
		{
			Integer.toString(VersionControlInfo.COMMIT),
			"VersionControl(%1) - Commit : %2"
		},
		{
			Integer.toString(VersionControlInfo.DELETE),
			"VersionControl(%1) - Delete : %2"
		},
		{
			Integer.toString(VersionControlInfo.LOCK),
			"VersionControl(%1) - Lock : %2"
		},
		{
			Integer.toString(VersionControlInfo.UNLOCK),
			"VersionControl(%1) - Unlock : %2"
		},
		{
			Integer.toString(VersionControlInfo.MKDIR),
			"VersionControl(%1) - MkDir : %2"
		},
		{
			Integer.toString(VersionControlInfo.MOVE),
			"VersionControl(%1) - Move : %2 -> %3"
		},
		{
			Integer.toString(VersionControlInfo.REPLACE),
			"VersionControl(%1) - Replace(%2) : %3"
		},
		{
			Integer.toString(VersionControlInfo.RESOLVE),
			"VersionControl(%1) - Resolve : %2"
		},
		{
			Integer.toString(VersionControlInfo.REVERT),
			"VersionControl(%1) - Revert : %2"
		},
		{
			Integer.toString(VersionControlInfo.UPDATE),
			"VersionControl(%1) - Update(%2) : %3"
		},
	};
}
