/*
 * Event that carries an article body together with its source; getBody returns the body reference
 * given to the constructor.
 */
package com.elrorio.inet.nntp;

import java.util.EventObject;

public class NntpArticleBodyEvent extends EventObject {

    private NntpArticleBody body;

    public NntpArticleBodyEvent(Object source, NntpArticleBody body) {
        super(source);
        this.body = body;
    }

    public NntpArticleBody getBody() {
        return this.body;
    }

}   // End of NntpArticleBodyEvent.java
