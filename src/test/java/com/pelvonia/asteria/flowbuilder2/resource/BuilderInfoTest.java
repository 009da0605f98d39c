package com.pelvonia.asteria.flowbuilder2.resource;

import static org.junit.Assert.assertEquals;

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
}
