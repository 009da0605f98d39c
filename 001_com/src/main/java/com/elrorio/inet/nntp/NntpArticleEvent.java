package com.elrorio.inet.nntp;

import java.util.EventObject;

/**
 * Event that pairs a source with an article; the posted-article event extends it, and getArticle
 * returns the reference given at construction.
 */
public class NntpArticleEvent extends EventObject {

    private NntpArticle article;

    public NntpArticleEvent(Object source, NntpArticle article) {
        super(source);
        this.article = article;
    }

    public NntpArticle getArticle() {
        return this.article;
    }

}   // End of NntpArticleEvent.java
