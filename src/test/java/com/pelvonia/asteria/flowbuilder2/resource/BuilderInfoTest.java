package com.pelvonia.asteria.flowbuilder2.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class BuilderInfoTest {
	/** The resolve dialog's two messages for a missing diff or merge command, in each language, are told apart. */
	@Test
	public void missingDiffAndMergeCommandsHaveTheirOwnMessages() {
		for (Locale locale : new Locale[] { Locale.ROOT, Locale.ENGLISH, Locale.JAPANESE, Locale.SIMPLIFIED_CHINESE }) {
			ResourceBundle bundle = ResourceBundle.getBundle(BuilderInfoResourceBundle.class.getName(), locale);
			assertEquals(locale.toString(), -1, bundle.getString(Integer.toString(BuilderInfo.DIFFCOMMAND_NOT_FOUND)).indexOf("Merge"));
			assertEquals(locale.toString(), -1, bundle.getString(Integer.toString(BuilderInfo.MERGECOMMAND_NOT_FOUND)).indexOf("Diff"));
		}
	}

	/** The prompts to select a deregistered item to delete and to enter a table name, in each language, are told apart. */
	@Test
	public void deregisteredDeleteItemAndTableNamePromptsHaveTheirOwnMessages() {
		for (Locale locale : new Locale[] { Locale.ROOT, Locale.ENGLISH, Locale.JAPANESE, Locale.SIMPLIFIED_CHINESE }) {
			ResourceBundle bundle = ResourceBundle.getBundle(BuilderInfoResourceBundle.class.getName(), locale);
			assertNotEquals(locale.toString(), bundle.getString(Integer.toString(BuilderInfo.EMPTY_DELETEED_ITEM)),
					bundle.getString(Integer.toString(BuilderInfo.EMPTY_TABLE_NAME)));
		}
	}
}
