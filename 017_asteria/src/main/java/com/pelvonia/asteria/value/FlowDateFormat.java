/*
 * Parses ISO-like date-time text by trying a fixed sequence of patterns, in extended and compact
 * forms, with or without milliseconds and zone. A trailing Z is rewritten as a GMT zone before it
 * is matched. Each parser is held per thread through getThreadInstance, since SimpleDateFormat
 * keeps mutable state and is not safe to share between threads.
 */
package com.pelvonia.asteria.value;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Разбирает дату/время в нескольких вариантах ISO-формата.
 * getThreadInstance возвращает отдельный экземпляр для каждого потока.
 *
 * @see SimpleDateFormat
 */
public class FlowDateFormat extends SimpleDateFormat {
    private static final long serialVersionUID = 398685635524907289L;

    /**
     * initialValue runs once per thread on its first get, so each thread builds and keeps its own
     * parser and fallback formats.
     */
    private static final ThreadLocal<FlowDateFormat> INSTANCE = new ThreadLocal<FlowDateFormat>() {
        @Override
        protected FlowDateFormat initialValue() {
            return new FlowDateFormat();
        }

    };

    public static FlowDateFormat getThreadInstance() {
        return INSTANCE.get();
    }
    
    private final DateFormat _format2;
    private final DateFormat _format3;
    private final DateFormat _format4;
    private final DateFormat _format5;
    private final DateFormat _format6;
            
    public FlowDateFormat() {
        super("yyyy-MM-dd'T'HH:mm:ss'.'SSS z");
        
        this._format2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z");
        this._format3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS");
        this._format4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        this._format5 = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS");
        this._format6 = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS z");
    }

    @Override
    public Date parse(String text, ParsePosition pos) {
        // A failed SimpleDateFormat parse leaves the position index unchanged, so an index still
        // at zero means nothing matched yet, and each later step runs only in that case.
        Date ret = super.parse(text, pos);

        if (pos.getIndex() == 0) {
            ret = _format2.parse(text, pos);
        }

        // The z pattern letter does not accept a bare Z, so text ending in ss.SSSZ is retried as
        // ss.SSS GMT, first with milliseconds and then through _format2 without them.
        if (pos.getIndex() == 0 && text.endsWith("Z")) {
            String gmt = text.substring(0, text.length() - 1) + " GMT";
            ret = super.parse(gmt, pos);
            if (pos.getIndex() == 0) {
                ret = _format2.parse(gmt, pos);
            }
        }

        if (pos.getIndex() == 0) {
            ret = _format3.parse(text, pos);
        }

        if (pos.getIndex() == 0) {
            ret = _format4.parse(text, pos);
        }

        if (pos.getIndex() == 0) {
            // суффикс Z заменяется на зону GMT
            if (text.endsWith("Z")) {

                StringBuffer buf = new StringBuffer(text.length() + 10);
                buf.append(text.substring(0, text.length() - 1));
                buf.append(" GMT");
                ret = _format6.parse(buf.toString(), pos);

                if (pos.getIndex() == 0) {
                    buf = new StringBuffer(text.length() + 10);
                    buf.append(text.substring(0, text.length() - 1));
                    // A compact value without milliseconds, such as ...T123456Z, fails the first
                    // attempt and is retried as ...T123456.000 GMT so the SSS field can match.
                    buf.append(".000 GMT");
                    ret = _format6.parse(buf.toString(), pos);
                }

            } else {
                ret = _format5.parse(text, pos);

                if (pos.getIndex() == 0) {
                    // A compact value without a zone or milliseconds gets .000 appended so that
                    // _format5 can still match it.
                    ret = _format5.parse(text + ".000", pos);
                }
            }
        }

        return ret;
    }
    
}
