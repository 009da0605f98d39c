/*
 * Wraps either a successful result or the message of a throwable, leaving the other field null.
 */
package com.pelvonia.asteria.rest;

public class RestResponse<T>
{
    private T result;
    private String error;

    public RestResponse(T result)
    {
        this.result = result;
    }

    public RestResponse(Throwable e)
    {
        error = e.getMessage();
    }

    public T getResult()
    {
        return result;
    }

    public String getError()
    {
        return error;
    }
}
