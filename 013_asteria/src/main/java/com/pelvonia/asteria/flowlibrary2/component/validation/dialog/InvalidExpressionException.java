/*
 * Condition parser error that carries no data beyond its type.
 */
package com.pelvonia.asteria.flowlibrary2.component.validation.dialog;

class InvalidExpressionException extends ConditionParserException {
}
