package com.pelvonia.asteria.pdf.engine;

/** Indicates that the pen size is not supported by the engine */
public class UnsupportedPenSizeException extends EngineException
{
}
