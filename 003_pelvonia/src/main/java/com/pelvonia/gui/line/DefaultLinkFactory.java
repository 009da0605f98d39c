/*
 * Shared single instance that turns a link-type string into a LinkLine: "Hooked" gives a
 * HookedLink, CurvedLink.LINK_TYPE gives a CurvedLink, and any other string gives a DirectLink.
 * The two overloads mirror the two constructor forms of those classes.
 */
package com.pelvonia.gui.line;

import java.awt.Point;

public class DefaultLinkFactory implements LinkFactory {

    private static final DefaultLinkFactory INSTANCE = new DefaultLinkFactory();

    public static DefaultLinkFactory getInstance() {
        return INSTANCE;
    }

    private DefaultLinkFactory() {
    }

    public LinkLine getLinkLine(String type, Point spos, int sd, Point epos, int ed) {
        // A null type throws NullPointerException here.
        if ( type.equals("Hooked") )
            return new HookedLink(spos, sd, epos, ed);
        else if ( type.equals(CurvedLink.LINK_TYPE) )
            return new CurvedLink(spos, sd, epos, ed);
        else
            return new DirectLink(spos, sd, epos, ed);
    }

    public LinkLine getLinkLine(String type, Point pos, int d, boolean bMoveToEnd) {
        if ( type.equals("Hooked") )
            return new HookedLink(pos, d, bMoveToEnd);
        else if ( type.equals(CurvedLink.LINK_TYPE) )
            return new CurvedLink(pos, d, bMoveToEnd);
        else
            return new DirectLink(pos, d, bMoveToEnd);
    }
}
