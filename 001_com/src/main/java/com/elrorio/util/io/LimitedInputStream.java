/*
 * Wraps an InputStream so that reads stop after a fixed number of bytes, which are counted through
 * a Limit object. Once the limit reports that it is exceeded, both read methods return end of
 * stream. The base stream is closed only when this wrapper was created as its owner.
 */
package com.elrorio.util.io;

import com.elrorio.util.Limit;
import com.elrorio.util.Parameters;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream {

    protected final InputStream base;
    protected final Limit limit;
    protected final boolean owner;

    public LimitedInputStream(InputStream base, long limit, boolean owner){
        Parameters.assertNotNull(base);
        this.base = base;
        this.limit = new Limit(limit);
        this.owner = owner;
    }

    @Override
    public int available() throws IOException {
        // The bytes reported never exceed what the limit still allows.
        return (int) Math.min(limit.remained(), base.available());
    }

    @Override
    public int read() throws IOException {
        if(limit.isExceeded()){
            return -1;
        }
        int ret = base.read();
        // The count grows after every single-byte read, including one that hits the end of the
        // base stream.
        limit.increment();
        return ret;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
		if(limit.isExceeded()){
			return -1;
		}
        // The request is cut to the remaining allowance, so a 100-byte read with 10 left asks the
        // base stream for 10 bytes at most.
        length = (int) Math.min(limit.remained(), length);
        int ret = base.read(buffer, offset, length);
        if(ret != -1) {
            limit.increment(ret);
        }
        return ret;
    }

    @Override
    public void close() throws IOException {
        if(owner){
            base.close();
        }
    }

    public long remained(){
        return limit.remained();
    }

    public String toString() {
        return "LimitedInputStream {" +
                "base=" + base +
                ", limit=" + limit +
                ", owner=" + owner +
                '}';
    }
}
