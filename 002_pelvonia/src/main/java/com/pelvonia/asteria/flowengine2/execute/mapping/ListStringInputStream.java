/*
 * Streams the list's strings as one continuous byte sequence, encoding each element with the given
 * charset only after the previous element's bytes are used up, with no separator between elements.
 * read walks the current buffer by pos, and getBuffer advances index to the next element.
 */
package com.pelvonia.asteria.flowengine2.execute.mapping;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * 문자열 한 라인씩을 보관한 List 또는 문자열 1라인씩 버퍼를 가지고
 * 순차적으로 읽어 들이는 InputStream
 */
public class ListStringInputStream extends InputStream {
    private String encoding;
    private List<String> list;
    private int index = 0;
    private int pos = 0;
    private byte[] buffer = null;
    
    public ListStringInputStream(List<String> list) {
        this(list, "utf-8");
    }
    
    public ListStringInputStream(List<String> list, String encoding) {
        if (list == null) {
            throw new IllegalArgumentException("list is null.["+list+"]");
        }
        this.list = list;
        this.encoding = encoding;
        // Loading eagerly means an empty list leaves buffer null, so the first read returns -1.
        this.buffer = this.getBuffer();
    }


    public int read() throws IOException {
        if (this.buffer == null) return -1;
        // Loops rather than checking once so empty strings are skipped, e.g. ["", "a"] yields 97
        // first.
        while (this.buffer.length <= this.pos) {
            this.buffer = this.getBuffer();
            if (this.buffer == null) return -1;
            this.pos = 0;
        }
        // Masking maps byte -61 to 195, so -1 only signals end of stream.
        return this.buffer[this.pos++] & 0xff;
    }
    
    private byte[] getBuffer() {
        if (this.index < this.list.size()) {
            String s = this.list.get(index++);
                
            try {
                return s.getBytes(encoding);
            }
            catch (UnsupportedEncodingException unsupportedEncodingException) {
                // Falls through to null, which read treats as end of stream.
                unsupportedEncodingException.printStackTrace();
            }
        }
        return null;
    }
    
    public void close() throws IOException {
        this.index = -1;
        this.pos = -1;
        // A null buffer makes every later read return -1.
        this.buffer = null;
    }
}
