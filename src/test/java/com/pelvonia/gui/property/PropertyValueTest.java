/*
 * Checks three kinds of property: an IntegerProperty, a MultipleProperty over two of them, and a
 * ChoiceProperty limited to its items. Each must reject bad text given to setValueAsString with a
 * PropertyException and keep the last value it accepted.
 */
package com.pelvonia.gui.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * A wrong value typed into a property field is refused with the property's own message and the
 * field keeps its value.
 */
public class PropertyValueTest {

	@Test
	public void numberFieldRefusesText() throws Exception {
		IntegerProperty count = new IntegerProperty("Count");
		count.setValueAsString("12");
		try {
			count.setValueAsString("12x");
			fail();
		} catch (PropertyException e) {
			// The message is the toString of the NumberFormatException, class name included.
			assertEquals("java.lang.NumberFormatException: For input string: \"12x\"", e.getMessage());
		}
		// getValue gives a Long; the refused text has left the earlier 12 in place.
		assertEquals(Long.valueOf(12), count.getValue());
	}

	@Test
	public void numberFieldOfSeveralSelectedRefusesText() throws Exception {
		IntegerProperty first = new IntegerProperty("Count");
		IntegerProperty second = new IntegerProperty("Count");
		MultipleProperty both = new MultipleProperty(first);
		both.add(second);
		// Setting text through the MultipleProperty writes every member, so both must hold 12
		// before the refused text and still hold it afterwards.
		both.setValueAsString("12");
		try {
			both.setValueAsString("12x");
			fail();
		} catch (PropertyException e) {
			assertEquals("java.lang.NumberFormatException: For input string: \"12x\"", e.getMessage());
		}
		assertEquals(Long.valueOf(12), first.getValue());
		assertEquals(Long.valueOf(12), second.getValue());
	}

	@Test
	public void choiceFieldRefusesAValueNotInItsList() throws Exception {
		ChoiceProperty pack = new ChoiceProperty("PackRecords");
		pack.setChoiceItems(new String[] { "Last", "PackRecords" });
		// With choice only set to true, text outside the item list is refused with "Invalid
		// value:" followed by that text.
		pack.setChoiceOnly(true);
		pack.setValueAsString("Last");
		try {
			pack.setValueAsString("First");
			fail();
		} catch (PropertyException e) {
			assertEquals("Invalid value: First", e.getMessage());
		}
		assertEquals("Last", pack.getValue());
	}
}
