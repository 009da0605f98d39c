package com.pelvonia.asteria.monitor.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * OutputCommand classes
 */
public class OutputCommand {
    
    // Content Type
    private static final byte[] CONTENT_TYPE= OutputCommand.getBytes("Content-Type: application/x-acf");
    
    private Socket _socket;
    
    /**
     * HashMap, so custom header order is unspecified and names are matched case-sensitively.
     */
    private Map<String,String> _map= new HashMap<String,String>();
    
    private byte[] _body= null;
    
    /**
     * Constructor
     * @param socket socket to write to
     */
    public OutputCommand(Socket socket){
        _socket= socket;
    }
    
    /**
     * Checks whether a header exists.
     * @param name header name
     * @return true if the header exists
     */
    public boolean exist(String name){
        return _map.containsKey(name);
    }
    
    /**
     * Add header attribute.
     * @param name header name
     * @param value header value
     */
    public void put(String name,String value){
        _map.put(name,value);
    }
    
    /**
     * Remove header attribute.
     * @param name header name
     */
    public void remove(String name){
        _map.remove(name);
    }
    
    /**
     * Sets the body.
     * @param body new body
     */
    public void setBody(byte[] body){
        _body= body;
    }
    
    /**
     * Appends to the body.
     * @param body bytes to append
     */
    public void appendBody(byte[] body){
        // The first body is kept by reference, not copied. Later appends allocate a new array, for
        // example 3 bytes plus 2 bytes gives a 5-byte array.
        if(_body == null){
            _body= body;
        } else {
            byte[] buff= new byte[_body.length + body.length];
            System.arraycopy(_body,0,buff,0,_body.length);
            System.arraycopy(body,0,buff,_body.length,body.length);
            _body= buff;
        }
    }
    
    /**
     * Writes the headers and body to the socket.
     * @throws IOException ioE
     */
    public void write() throws IOException {
        // The stream is not closed, so the socket stays usable after writing.
        OutputStream out= _socket.getOutputStream();
        // Content-Length
        out.write(OutputCommand.CONTENT_LENGTH);
        // A null or empty body is sent as "Content-Length: 0" with no body bytes.
        if(_body == null || _body.length == 0){
            out.write('0');
        } else {
            // Counts body bytes only, for example a 1024-byte body writes "1024".
            out.write(OutputCommand.getBytes(Integer.toString(_body.length)));
        }
        // \r\n
        out.write(OutputCommand.CRLF);
        // Content-Type
        out.write(OutputCommand.CONTENT_TYPE);
        // \r\n
        out.write(OutputCommand.CRLF);
        // Header Map to send (map to byte [] transform)
        Map.Entry<String,String> entry= null;
        // Custom headers follow the fixed Content-Length and Content-Type lines.
        for(Iterator<Map.Entry<String,String>> it= _map.entrySet().iterator();it.hasNext();){
            entry= it.next();
            out.write(OutputCommand.getBytes(entry.getKey()));
            out.write(OutputCommand.COLONSPACE);
            out.write(OutputCommand.getBytes(entry.getValue()));
            out.write(OutputCommand.CRLF);
        }
        // \r\n
        out.write(OutputCommand.CRLF);
        if(_body != null && _body.length != 0){
            out.write(_body);
        }
        out.flush();
    }
    
    /**
     * Converts a string to a byte array, one byte per char.
     * @param s string to convert
     * @return Byte array
     */
    private static byte[] getBytes(String s){
        // Each char keeps only its low 8 bits, so only chars up to U+00FF are written unchanged.
        // It does not depend on the static byte fields below, so it can initialize CONTENT_TYPE
        // before they exist.
        byte[] _buff= null;
        int _len= s.length();
        _buff= new byte[_len];
        for(int i= 0;i < _len;i++){
            _buff[i]=(byte)s.charAt(i);
        }
        return _buff;
    }
    
    /**
     * CR LF terminates every header line and the header block.
     */
    private static final byte[] CRLF= { 0x0D,0x0A };
    
    private static final byte[] COLONSPACE= { 0x3A,0x20 };
    
    private static final byte[] CONTENT_LENGTH= OutputCommand.getBytes("Content-Length: ");
    
}
