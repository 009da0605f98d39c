package com.pelvonia.asteria.flowengine2.search;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A variable renamed as the designer's rename does it in property texts: a reference to a longer
 * variable that starts with the old name is left as it is.
 */
public class VariableFilterTest {

	@Test
	public void renameLeavesLongerNamesAlone() {
		assertEquals("$EV.total $EV.sum ${EV.sum}",
				VariableFilter.replace("$EV.total $EV.t ${EV.t}", "EV", "t", "sum", false));
		assertEquals("$exvar.g.total $exvar.g.sum",
				ExvarFilter.replace("$exvar.g.total $exvar.g.t", "g", "t", "g", "sum", false));
	}
}
