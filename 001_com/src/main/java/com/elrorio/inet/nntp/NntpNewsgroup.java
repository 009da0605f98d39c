/*
 * Parses one newsgroup description from a server reply into a name, article range, count and
 * posting flag. One constructor reads the "name last first flag" form and derives the count. The
 * other reads the "count first last name" form and takes the flag as a separate argument. A
 * missing token or a non-numeric number becomes an NntpException, and toString writes the first
 * form back.
 */
package com.elrorio.inet.nntp;

import java.util.StringTokenizer;

public class NntpNewsgroup {

    private String name;
    /**
     * The raw number strings are kept so that toString reproduces the server's text exactly.
     */
    private String sfirst;
    private String slast;
    private int count;
    private int first;
    private int last;
    private boolean post;

    protected NntpNewsgroup(String desc) throws NntpException {
        try {
            StringTokenizer tok = new StringTokenizer(desc," ");

            this.name = tok.nextToken();

            this.slast = tok.nextToken();
            this.sfirst = tok.nextToken();

            String perm = tok.nextToken();
            // Only an exact "y" allows posting; any other flag, such as "n" or "m", gives false.
            this.post = (perm.equals("y"));

            this.first = Integer.parseInt(this.sfirst);
            this.last = Integer.parseInt(this.slast);
            // The count is the difference with no +1: "misc.test 120 100 y" gives first 100, last
            // 120 and count 20.
            this.count = this.last - this.first;
        }
        catch (Exception e) {
            throw new NntpException("Invalid server response.");
        }
    }

    protected NntpNewsgroup(String desc, boolean post) throws NntpException {
        try {
            StringTokenizer tok = new StringTokenizer(desc, " ");

            // For example, "3 10 12 alt.x" gives count 3, first 10, last 12 and name alt.x.
            String snum = tok.nextToken();
            this.sfirst = tok.nextToken();
            this.slast = tok.nextToken();
            this.name = tok.nextToken();
            this.post = post;

            this.first = Integer.parseInt(this.sfirst);
            this.last = Integer.parseInt(this.slast);
            this.count = Integer.parseInt(snum);
        }
        catch (Exception e) {
            throw new NntpException("Invalid server response.");
        }
    }

    public String getName() {
        return this.name;
    }

    public int getFirst() {
        return this.first;
    }

    public int getLast() {
        return this.last;
    }

    public int getArticleCount() {
        return this.count;
    }

    public boolean getPostPermission() {
        return this.post;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append(this.name);
        buf.append( " " );
        buf.append( this.slast );
        buf.append( " " );
        buf.append( this.sfirst );
        buf.append( " " );
        if (this.post) {
            buf.append("y");
        }
        else {
            buf.append("n");
        }

        return buf.toString();
    }

}   // End of NntpNewsgroup.java
