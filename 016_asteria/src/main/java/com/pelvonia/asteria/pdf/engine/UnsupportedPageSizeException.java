package com.pelvonia.asteria.pdf.engine;

/** Indicates that the page size is not supported by the engine */
public class UnsupportedPageSizeException extends EngineException
{
}
