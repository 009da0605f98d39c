/*
 * Models a news article on top of the header class. The three-argument constructor fills the From,
 * Newsgroups and Subject headers, and the byte-array constructor passes raw contents to the parent
 * to parse.
 */
package com.elrorio.inet.nntp;

import com.elrorio.inet.mime.MimeException;

public class NntpArticle extends NntpArticleHeader {

    public NntpArticle() {

    }

    public NntpArticle(String from, String newsgroups, String subject) throws MimeException {
        this();

        this.setFrom(from);
        this.setNewsgroups(newsgroups);
        this.setSubject(subject);
    }

    public NntpArticle(byte[] contents) throws MimeException {
        super(contents);
    }

    /**
     * Overrides the parent setter, which calls addReplaceHeader, with a plain addHeader call;
     * setSubject does the same.
     */
    public void setFrom(String from) throws MimeException {
        this.addHeader("From", from);
    }

    public void setNewsgroups(String newsgroups) throws MimeException {
        this.addHeader("Newsgroups", newsgroups);
    }

    public void setSubject(String subject) throws MimeException {
        this.addHeader("Subject", subject);
    }

}   // End of NntpArticle.java
