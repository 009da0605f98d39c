package com.pelvonia.asteria.logviewer.analyze;

import java.io.IOException;
import java.io.Writer;

/**
 * <code>Report</code> interface.
 */
public interface Report {

    /**
     * Write this table model into the specified <code>Writer</code>.
     * 
     * @param writer
     *            Output writer
     * @param header
     *            Write table model header or not
     * @throws IOException
     *             thrown by writer.write() method
     */
    public void write(Writer writer, boolean header) throws IOException;

    /**
     * Returns the string representation of this table model
     * 
     * @return string representation of this table model.
     */
    public String toString();

    /**
     * Get the header of table model.
     * 
     * @return String header of table model.
     */
    public String getHeader();
}
