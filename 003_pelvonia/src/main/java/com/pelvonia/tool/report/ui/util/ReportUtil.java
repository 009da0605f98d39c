package com.pelvonia.tool.report.ui.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Helpers of the report tool.
 */
public class ReportUtil {

    private ReportUtil() {
    }

    /**
     * Format of the date written into a specification, e.g. "2024/05/01". A new instance each
     * call, since SimpleDateFormat is not thread-safe.
     */
    public static DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy/MM/dd");
    }
}
