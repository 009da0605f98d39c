package com.pelvonia.asteria.flowlibrary2.mapper.string;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import org.junit.Test;

/**
 * REGEXP run as the designer's regular expression editor tests it, without the engine: a match,
 * and a wrong expression refused with the function's error (its message text as the engine
 * would give it when the message is not there).
 */
public class REGEXPTest {

	@Test
	public void testedWithoutTheEngine() throws Exception {
		REGEXP f = new REGEXP();
		f.setProperty("RegExp", "a+");
		Value out = new Value(Value.TYPE_STRING);
		f.execute(null, new Value[] { new Value("xaay") }, out);
		assertEquals("aa", out.strValue());

		f = new REGEXP();
		f.setProperty("RegExp", "(");
		try {
			f.execute(null, new Value[] { new Value("xaay") }, out);
			fail();
		} catch (MapperException e) {
			assertEquals("No message: 1", e.getMessage());
		}
	}
}
