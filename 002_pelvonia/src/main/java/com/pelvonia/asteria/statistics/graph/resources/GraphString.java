package com.pelvonia.asteria.statistics.graph.resources;

import java.util.ListResourceBundle;

/**
 * Default bundle, used when no locale-specific GraphString class matches; each value is a date
 * pattern looked up by its key.
 */
public class GraphString extends ListResourceBundle {

    /**
     * Creates a new instance of GraphString
     */
    public GraphString() {
    }

    public Object[][] getContents() {
        // set value for key=__@Hmm
        // value of "__@Hmm" key is used as time parttern
        return new Object[][] {
            {"__@Hmm", "H:mm"}, {"__@EEE", "EEE"}, {"__@MMM", "MMM"}, {"__@yyyy", "yyyy"}, {"__@MMM d", "MMM d"}, {"__@weekww", "'Week' ww"}, {"__@weekyy", "yyyy"}
        };
    }
}
