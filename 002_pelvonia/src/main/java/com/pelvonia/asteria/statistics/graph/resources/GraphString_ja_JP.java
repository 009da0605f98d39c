package com.pelvonia.asteria.statistics.graph.resources;

import java.util.ListResourceBundle;

public class GraphString_ja_JP extends ListResourceBundle {

    /**
     * Creates a new instance of GraphString_ja_JP
     */
    public GraphString_ja_JP() {
    }

    /**
     * Quoted segments are literal text; here weekww uses W (week of month) and weekyy gives a
     * month, not a year.
     */
    public Object[][] getContents() {
        // set value for key=__@Hmm
        // value of "__@Hmm" key is used as time parttern
        return new Object[][] {
            {"__@Hmm", "H:mm"}, {"__@EEE", "'('E')'"}, {"__@MMM", "MMMM"}, {"__@yyyy", "yyyy'\u5e74'"}, {"__@MMM d", "M/d"}, {"__@weekww", "'\u7b2c'W'\u9031'"}, {"__@weekyy", "M'\u6708'"}
        };
    }
}
