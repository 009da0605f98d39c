/*
 * Event that pairs a source with an article header; getHeader returns the header reference given
 * to the constructor.
 */
package com.elrorio.inet.nntp;

import java.util.EventObject;

public class NntpArticleHeaderEvent extends EventObject {

    private NntpArticleHeader header;

    public NntpArticleHeaderEvent(Object source, NntpArticleHeader header) {
        super(source);
        this.header = header;
    }

    public NntpArticleHeader getHeader() {
        return this.header;
    }

}   // End of NntpArticleHeaderEvent.java
