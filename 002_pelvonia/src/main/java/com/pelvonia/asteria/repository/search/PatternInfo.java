/*
 * Pairs a compiled regular expression with the operator, OP_OR or OP_AND, that joins its match to
 * the earlier ones.
 */
package com.pelvonia.asteria.repository.search;

import java.util.regex.Pattern;

public class PatternInfo {
	public static final int OP_OR = 1;
	public static final int OP_AND = 2;

	private Pattern pattern;
	private int op;

	public PatternInfo(Pattern p , int op) {
		this.pattern = p;
		this.op = op;
	}

	public Pattern getPattern() {
		return this.pattern;
	}

	public int getOp() {
		return this.op;
	}
}
