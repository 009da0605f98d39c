package com.pelvonia.asteria.statistics.graph.resources;

import java.util.ListResourceBundle;

public class GraphString_en_US extends ListResourceBundle {

    /**
     * Creates a new instance of GraphString_en_US
     */
    public GraphString_en_US() {
    }
    
    /**
     * Same patterns as the base bundle; any key missing here would fall back to GraphString.
     */
    public Object[][] getContents() {
        // set value for key=__@Hmm
        // value of "__@Hmm" key is used as time parttern
        return new Object[][] {
            {"__@Hmm", "H:mm"}, {"__@EEE", "EEE"}, {"__@MMM", "MMM"}, {"__@yyyy", "yyyy"}, {"__@MMM d", "MMM d"}, {"__@weekww", "'Week' ww"}, {"__@weekyy", "yyyy"}
        };
    }
}
