/*
 * Turns a flow execute result into comma-separated text. The header is five localized column names
 * joined by commas. The body has one line per flow execution, taken from each execution info's own
 * toString. write puts the optional header and the body into one buffer and passes it to the
 * writer in a single write call. The writer is neither flushed nor closed here, so the caller
 * keeps ownership of it.
 */
package com.pelvonia.asteria.logviewer.analyze;

import com.pelvonia.asteria.log.analyze.FlowExecuteResult;
import com.pelvonia.asteria.logviewer.resource.Resource;

import java.io.IOException;
import java.io.Writer;

/**
 * <code>AllFlowAnalyzeReport</code> class defines the flow execute analyze
 * report that lists every flow execution of the analyze result.
 * 
 * @see Report
 */
public class AllFlowAnalyzeReport implements Report {

    private FlowExecuteResult _result;

    /**
     * Create report for flow analyze
     * 
     * @param result
     *            <code>FlowExecuteResult</code> analyze result
     */
    public AllFlowAnalyzeReport(FlowExecuteResult result) {
        _result = result;
    }

    public String getHeader() {
        StringBuffer buf = new StringBuffer(128);
        buf.append(Resource.getString("AnalyzeReport.FlowName")).append(",");
        buf.append(Resource.getString("AnalyzeReport.ThreadName")).append(",");
        buf.append(Resource.getString("AnalyzeReport.StartTime")).append(",");
        buf.append(Resource.getString("AnalyzeReport.EndTime")).append(",");
        // The last column name ends with a newline instead of a comma, so the header is exactly
        // one line.
        buf.append(Resource.getString("AnalyzeReport.ExecuteTime")).append(
                '\n');
        return buf.toString();
    }

    public void write(Writer writer, boolean header) throws IOException {
        StringBuffer buf = new StringBuffer(256);

        if (header) {
            buf.append(getHeader());
        }

        buf.append(toString());
        writer.write(buf.toString());
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(256);
        // Rows follow the result's index order from 0 to size()-1. An empty result gives an empty
        // string, so write with a header emits only the header line.
        int count = _result.size();
        for (int i = 0; i < count; i++) {
            buf.append(_result.getFlowExecuteInfo(i).toString()).append('\n');
        }
        return buf.toString();
    }
}
