/*
 * Checked type that ConditionParser declares in its throws clauses for its parse failures.
 */
package com.pelvonia.asteria.flowlibrary2.component.validation.dialog;

class ConditionParserException extends Exception {

}
