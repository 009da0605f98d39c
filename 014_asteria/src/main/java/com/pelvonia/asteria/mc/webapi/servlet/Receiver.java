package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.log.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface for handling contents data prepared by Controller.
 * In other words, it supports the function to make response Contents by using the information of the Controller object which corresponds to the service request and sends it to the client requesting the service.
 *
 *
 * @see ContentsFormatter
 */
public interface Receiver {
    /**
     * Sends the response information prepared in the context to the client.
     *
     * @param context Information responding to processing request
     * @throws ServletException
     */
    public void response(ContentsContext context) throws ServletException;

    /**
     * The error that occurs while processing the current service request.
     * @param response Response message
     * @param formatType API response format type
     * @param exception Refer to the exception code supported by the Rest Service.
     * @param exceptionMessage Exception code message
     * @param encoding Response character encoding
     * @throws ServletException
     */
    public void error(HttpServletResponse response,
            int formatType,
            RestException exception,
            String exceptionMessage, String encoding) throws ServletException;

    /**
     * The error that occurs while processing the current service request.
     * The message of the exception is used as the error message.
     *    
     * @param response Response message
     * @param formatType API response format type
     * @param exception Refer to the exception code supported by the Rest Service.
     * @param encoding Response character encoding
     * @throws ServletException
     */
    public void error(HttpServletResponse response,
            int formatType,
            RestException exception, String encoding) throws ServletException;

    /**
     * An error occurs during processing of a service request.
     * @param response Response message
     * @param formatType API response format type
     * @param exception Refer to the exception code supported by the Rest Service.
     * @throws ServletException
     */
    public void error(HttpServletResponse response,
            int formatType,
            RestException exception) throws ServletException;

    /**
     * This function is used to set the Logger object which is not simply an object which recognizes the server environment information
     * but an object which records logs to the module which is providing service.
     * It is used internally to locate the object to record the log.
     *
     * @param logger Logger object
     */
    public void setLogger(Logger logger);
}
