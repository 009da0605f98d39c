/*
 * Unchecked exception type that carries no message or data of its own.
 */
package com.pelvonia.asteria.flowengine2.flow;

public class ProjectIdException extends RuntimeException
{
    private static final long serialVersionUID = -54047037184858429L;
}
