package com.pelvonia.asteria.pdf.engine;

/** Indicates that the token is not supported by the engine */
public class UnsupportedTokenException extends EngineException
{
}
