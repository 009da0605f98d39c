/*
 * Short codes naming the kind of result an expression evaluation yields.
 */
package com.pelvonia.ipex.xpath;

/**
 * Result types of expression evaluation.
 */
public interface ResultType
{
	/**
	 * Passed by StepGroup when evaluating its grouped expression.
	 */
	public static final short VT_NONE = 0;
	public static final short VT_NODE = 1;
	public static final short VT_NODESET = 2;
	public static final short VT_BOOLEAN = 3;
	public static final short VT_NUMBER = 4;
	public static final short VT_STRING = 5;
}
