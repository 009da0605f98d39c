package com.elrorio.inet.nntp;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Receives the events of an NNTP client.
 */
public interface NntpListener extends EventListener {

    /**
     * The event source is the client.
     */
    void connected(EventObject event);

    void disconnected(EventObject event);

    void articleRetrieved(NntpArticleEvent event);

    void headerRetrieved(NntpArticleHeaderEvent event);

    void bodyRetrieved(NntpArticleBodyEvent event);

    void articlePosted(NntpArticlePostedEvent event);
}
