package com.pelvonia.asteria.flowengine2.thinclient;

/**
 * Failure of a thin client call. When the server answered with a SOAP fault, the error code from
 * its detail (for example "FLEG_E_2145") is kept; otherwise the code is null.
 */
public class FlowClientException extends Exception
{
    private static final long serialVersionUID = 1L;

    private String _errorCode = null;

    public FlowClientException(String message)
    {
        super(message);
    }

    public FlowClientException(String message, String errorCode)
    {
        super(message);
        _errorCode = errorCode;
    }

    public FlowClientException(Exception e)
    {
        super(e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }

    public String getErrorCode()
    {
        return _errorCode;
    }
}
