package com.elrorio.inet.nntp;

/**
 * Marks an article as posted; it adds no state to the article event.
 */
public class NntpArticlePostedEvent extends NntpArticleEvent {

    public NntpArticlePostedEvent(Object source, NntpArticle article) {
        super(source,article);
    }

}   // End of NntpArticlePostedEvent.java
