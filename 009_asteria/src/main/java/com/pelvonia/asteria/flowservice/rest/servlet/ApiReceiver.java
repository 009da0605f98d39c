/*
 * Turns API errors into FailureResponse bodies serialized as XML or JSON, chosen by a numeric
 * format type. error sets the HTTP status from the error type, then the content type and default
 * headers, and finally writes the encoded body with an exact Content-Length.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.response.FailureResponse;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.writer.JSONWriter;
import com.pelvonia.asteria.flowservice.rest.response.writer.Writer;
import com.pelvonia.asteria.flowservice.rest.response.writer.XMLWriter;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.net.http.HttpProcess;
import com.pelvonia.asteria.net.util.ResponseUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class ApiReceiver extends SimpleReceiver {

    public ApiReceiver(Logger log, HttpProcess hprocess) {
        super(log, hprocess);
    }

    @Override
    public void error(HttpServletResponse response, int formatType, Const.ErrorType errorType, String message, String encoding) throws ServletException {
        try {

            // This cast relies on getErrorObject below always returning a FailureResponse.
            FailureResponse failureResponse = (FailureResponse) getErrorObject(errorType, message);
            response.setStatus(errorType.status());
            setHeader(response, getContentType(formatType, encoding));
            ResponseUtil.setDefaultHeaders(response, _hprocess);

            // The whole body is built first so that Content-Length is known before any bytes are
            // written.
            byte[] data = getResponseByteArray(formatType, encoding, failureResponse);
            response.setContentLength(data.length);
            response.getOutputStream().write(data);

        } catch (ServletException e) {
            // ServletException is rethrown unchanged; only IOException is wrapped.
            throw e;
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }

    @Override
    public Object getErrorObject(Const.ErrorType errorType, String message) {
        return new FailureResponse(errorType.code(), message);
    }

    @Override
    protected byte[] getResponseByteArray(int formatType, String encoding, Object contents) throws ServletException {
        Writer writer = null;
        // Format types 1, 4 and 8 use XML and 2 uses JSON. Any other value gets no writer.
        switch (formatType) {
        case 1:
        case 4:
        case 8:
            writer = new XMLWriter();
            break;
        case 2:
            writer = new JSONWriter();
            break;
        default:
            break;
        }

        if (writer != null) {
            // contents must be a ResponseMap or this cast throws.
            writer.write((ResponseMap) contents);
            try {
                // The body is always UTF-8, whatever the encoding argument says.
                return writer.toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
            }
        }

        // Reached for unknown format types, for example 16, which give an empty body with
        // Content-Length 0.
        return new byte[0];
    }
}
