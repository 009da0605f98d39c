/*
 * Sends REST error replies to the client. Each error method wraps the code and message in a
 * FailureResponse from getErrorObject, sets the HTTP status from the exception and the content
 * type header, serializes the body through getResponseByteArray and writes it with a matching
 * Content-Length. The body is XML or JSON, depending on the numeric format type.
 */
package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.response.FailureResponse;
import com.pelvonia.asteria.mc.webapi.writer.JSONWriter;
import com.pelvonia.asteria.mc.webapi.writer.Writer;
import com.pelvonia.asteria.mc.webapi.writer.XMLWriter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * REST Web API 를 위한 오류 및 응답 정보를 전송하기 위한 클래스입니다.
 * 본 클래스는 다음과 같은 기능을 제공합니다.
 * <ul>
 * <li>RESTful Web Service 에서 사용되는 속성들을 전송하는 기능</li>
 * <li>전송할 속성 정보를 구조화된 형식으로 가공하는 기능</li>
 * </ul>
 * 
 * @see SimpleReceiver
 */
public class ApiReceiver extends SimpleReceiver {

    public ApiReceiver(Logger logger) {
        super(logger);
    }

    @Override
    public void error(HttpServletResponse response, int formatType,
            RestException rex, String errrorMsg, String encoding) throws ServletException {
        
        try {
            // A subclass that overrides getErrorObject must return a FailureResponse, or this cast
            // throws ClassCastException; the message comes from the caller, not from the
            // exception.
            FailureResponse res = (FailureResponse) this.getErrorObject(rex.getCode(), errrorMsg);
            // Status and headers are set before any body bytes are written, because writing can
            // commit the response, and header changes after that are ignored.
            response.setStatus(rex.getStatus());
            this.setHeader(response, this.getContentType(formatType, encoding));
            byte[] data = this.getResponseByteArray(formatType, encoding, res);
            // Content-Length is the number of encoded bytes, not characters, so it matches what is
            // written.
            response.setContentLength(data.length);
            response.getOutputStream().write(data);
        } catch (ServletException se) {
            throw se;
        } catch (IOException ie) {
            // I/O failures are wrapped, so callers only ever see ServletException.
            throw new ServletException(ie);
        }
    }
    
    @Override
    public void error(HttpServletResponse response, int formatType,
            RestException rex, String encoding) throws ServletException {

        try {
            // Same steps as the other overload, except the text comes from the exception's own
            // message.
            FailureResponse res = (FailureResponse) this.getErrorObject(rex.getCode(), rex.getMessage());
            response.setStatus(rex.getStatus());
            this.setHeader(response, this.getContentType(formatType, encoding));
            byte[] data = this.getResponseByteArray(formatType, encoding, res);
            response.setContentLength(data.length);
            response.getOutputStream().write(data);
        } catch (ServletException se) {
            throw se;
        } catch (IOException ie) {
            throw new ServletException(ie);
        }
    }

    @Override
    public Object getErrorObject(int errCode, String errMsg) {
        return new FailureResponse(errCode, errMsg);
    }

    @Override
    protected byte[] getResponseByteArray(int formatType, String encoding, Object contents)
        throws ServletException {

        Writer writer = null;

        // Any other format value gets no writer, so the method returns an empty array; for
        // example, format 3 yields a body of length 0.
        switch (formatType) {
            // XML 계열 형식
            case 1:
            case 4:
            case 8:
                writer = new XMLWriter();
                break;
            // JSON 형식
            case 2:
                writer = new JSONWriter();
                break;
        }

        if (writer != null) {
            // The cast requires contents to be a DataMap at run time.
            writer.write((DataMap) contents);

            try {
                // Bytes are produced as UTF-8; if that charset lookup fails, control falls through
                // to the empty array.
                return writer.toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
            }
        }

        return new byte[0];
    }
}
