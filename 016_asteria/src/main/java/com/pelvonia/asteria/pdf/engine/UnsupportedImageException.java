package com.pelvonia.asteria.pdf.engine;

/** Indicates that the given image is not supported by the engine */
public class UnsupportedImageException  extends EngineException
{
}
