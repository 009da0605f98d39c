/*
 * Parses timestamps given in several ISO-8601-style layouts by trying a fixed chain of patterns
 * until one consumes input, while formatting uses only the primary pattern passed to super.
 * Success is detected by the ParsePosition index moving away from 0, so each step runs only if
 * every earlier step left it there. A trailing "Z" is rewritten as " GMT" so that the zoned
 * patterns can read a zone. Instances are handed out one per thread through a ThreadLocal, because
 * SimpleDateFormat keeps mutable parse state.
 */
package com.pelvonia.asteria.value;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FlowDateFormat extends SimpleDateFormat {
    
    
    /**
     * Returns the calling thread's own instance, creating it on first use; the cast is needed
     * because the ThreadLocal is raw.
     */
    public static FlowDateFormat getThreadInstance(){
    	return (FlowDateFormat) INSTANCE.get();
    }
    
    /**
     * Holds one FlowDateFormat per thread, so neither this instance nor its fallback formatters
     * are shared between threads.
     */
    private final static ThreadLocal       INSTANCE = new ThreadLocal() {
    	protected Object initialValue() {
    		return new FlowDateFormat();
    	}
    };


    /**
     * Fallback patterns: _format2 has a space-separated zone and no milliseconds, _format3 and
     * _format4 have no zone, and _format5 and _format6 are the compact form without '-' or ':'
     * separators.
     */
    private final DateFormat _format2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z");
    private final DateFormat _format3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS");
    private final DateFormat _format4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private final DateFormat _format5 = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS");
    private final DateFormat _format6 = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS z");


    public FlowDateFormat() {
        // The primary pattern is the first one tried in parse and the one used by every format
        // call.
        super("yyyy-MM-dd'T'HH:mm:ss'.'SSS z");
    }


    public Date parse(String text, ParsePosition pos) {

    	// Each fallback format is tried only while nothing has been parsed yet
    	Date ret = super.parse(text,pos);

        if(pos.getIndex()==0)
            ret = _format2.parse(text,pos);

        // A trailing Z is replaced by " GMT" so that both zoned patterns can be retried with a
        // zone they read.
        if(pos.getIndex()==0 && text.endsWith("Z")){
            String gmt = text.substring(0,text.length()-1)+" GMT";
            ret = super.parse(gmt,pos);
            if(pos.getIndex()==0)
                ret = _format2.parse(gmt,pos);
        }

        if(pos.getIndex()==0)
            ret = _format3.parse(text,pos);

        if(pos.getIndex()==0)
            ret = _format4.parse(text,pos);

        // Compact forms: with a trailing Z, text is first tried with its milliseconds and then
        // with ".000" inserted before " GMT". Without a Z, ".000" is appended instead, so
        // seconds-only text such as "yyyyMMddTHHmmss" still matches _format5.
        if(pos.getIndex()==0){
            if(text.endsWith("Z")){
                StringBuffer buf = new StringBuffer(text.length()+10);
                buf.append(text.substring(0,text.length()-1));
                buf.append(" GMT");
                ret = _format6.parse(buf.toString(),pos);
                if(pos.getIndex()==0) {
	                buf = new StringBuffer(text.length()+10);
	                buf.append(text.substring(0,text.length()-1));
	                buf.append(".000 GMT");
	                ret = _format6.parse(buf.toString(),pos);
                }
            }
            else {
	            ret = _format5.parse(text,pos);
	            if(pos.getIndex()==0)
	               ret = _format5.parse(text+".000",pos);
            }
        }

        // When no pattern matched, this is null and pos is still at 0.
        return ret;
    }
}
