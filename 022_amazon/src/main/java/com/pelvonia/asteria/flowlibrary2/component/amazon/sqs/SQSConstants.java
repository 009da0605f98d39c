/*
 * Declares no members; SQSComponent implements it as a shared constants type.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs;

public interface SQSConstants
{
}
