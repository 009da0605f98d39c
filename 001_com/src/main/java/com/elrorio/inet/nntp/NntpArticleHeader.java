/*
 * Gives typed access to the From, Subject, Newsgroups and Date headers of a MIME message, plus an
 * article number. Getters read through getHeaderValue, and setters go through addReplaceHeader.
 */
package com.elrorio.inet.nntp;

import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeMessage;

import java.io.Serializable;

public class NntpArticleHeader extends MimeMessage implements Serializable {

    /**
     * Article number; it stays 0 until setID is called. setID is protected, so only this package
     * or subclasses can assign it.
     */
    private int id = 0;

    public NntpArticleHeader() {

    }

    public NntpArticleHeader(byte[] contents) throws MimeException {
        super(contents);
    }

    public String getFrom() {
        return this.getHeaderValue("From");
    }

    public String getSubject() {
        return this.getHeaderValue("Subject");
    }

    public String getNewsgroups() {
        return this.getHeaderValue("Newsgroups");
    }

    protected void setID(int id) {
        this.id = id;
    }

    public int getID() {
        return this.id;
    }

    public void setSubject(String subject) throws MimeException {
        this.addReplaceHeader( "Subject", subject );
    }

    public void setFrom(String from) throws MimeException {
        this.addReplaceHeader( "From", from );
    }

    public void setDate(String date) throws MimeException {
        this.addReplaceHeader( "Date", date );
    }

    public String getDate() {
        return this.getHeaderValue("Date");
    }

}   // End of NntpArticleHeader.java
