/*
 * Supplies completion candidates while editing a composite function. Typing "$" offers the
 * prefixes "param.", "input." (only when the function takes inputs) and "function.". Typing "."
 * after a prefix offers its members. The constructor fills both the prefix array and a map from
 * "$prefix." to member names, and getCandidates only reads them.
 */
package com.pelvonia.asteria.flowbuilder2.property.editor;

import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.gui.util.CodeCompleteProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CompositeFunctionCodeComplete
implements CodeCompleteProvider {

	private NameDef[] _varStr;
	private Map<String, NameDef[]> _map = new HashMap<String, NameDef[]>();

	public CompositeFunctionCodeComplete(CompositeFunction cf) {
		int max = cf.getMaxInputCount();
		int min = cf.getMinInputCount();
		// Swapping makes max the larger bound; with min 3 and max 1, three input numbers are still
		// offered.
		if (max < min) {
			int tmp = max;
			max = min;
			min = tmp;
		}
		boolean bInput = max > 0;
		if (!bInput) {
			_varStr = new NameDef[2];
		} else {
			_varStr = new NameDef[3];
		}

		// variable
		_varStr[0] = new NameDef("param.");
		VariableDefinition varDef = cf.getVariables();
		NameDef[] nd = new NameDef[varDef.size()];
		for (int i = 0; i < varDef.size(); i++) {
			nd[i] = new NameDef(varDef.getField(i).getName());
		}
		_map.put("$param.", nd);

		// input
		if (bInput) {
			_varStr[1] = new NameDef("input.");
			nd = new NameDef[max];
			// Inputs are numbered from 1, so max 3 yields "1", "2", "3".
			for (int num = 1; num <= max; num++) {
				nd[num - 1] = new NameDef(Integer.toString(num));
			}
			_map.put("$input.", nd);
		}


		// function
		_varStr[bInput ? 2 : 1] = new NameDef("function.");
		nd = new NameDef[1];
		nd[0] = new NameDef("LinkCount");
		nd[0].setDisplayName(UI.LABEL_LINK_COUNT);
		_map.put("$function.", nd);
	}

	@Override
	public String getTriggerKeys() {
		return "$.";
	}

	@Override
	public NameDef[] getCandidates(String current, char c) {
		if (c == '$') {
			return _varStr;
		}

		// Matches by the suffix of the current text, so "x + $input." returns the input numbers.
		// Returns null when no key ends the text.
		Iterator<Map.Entry<String, NameDef[]>> itr = _map.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, NameDef[]> ent = itr.next();
			String key = ent.getKey();
			if (current.endsWith(key)) {
				return ent.getValue();
			}
		}
		return null;
	}
}
