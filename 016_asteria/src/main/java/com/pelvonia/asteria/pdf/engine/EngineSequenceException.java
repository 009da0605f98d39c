package com.pelvonia.asteria.pdf.engine;

/**
 * Indicates that the sequence in which the engine was called is invalid
 */
public class EngineSequenceException extends EngineException
{
}
