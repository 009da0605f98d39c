/*
 * Declares what a variable-like instruction exposes: its name, value in a context, expression and
 * error flag.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;

interface InstructionVariableBase extends InstructionHolder {
    public Name getName();
    public Value getValue(ProcessContext context);
    public Expr getExpr();
    public boolean isError();
}
