/*
 * Flattens a MIME Part tree into a list, steered by option bits. appendPartList walks the tree
 * depth first. It adds every leaf it reaches, adds multipart containers only with
 * OPT_ADD_MULTIPART, and, when an alternative bit is set, takes from a multipart/alternative at
 * most the one child chosen by getMultipartAlternativeBodyPart. OPT_ONLY_FIRST_PART ends the walk
 * once the list holds a part.
 */
package com.pelvonia.asteria.util.mime;

import com.pelvonia.imime.Pair;
import com.pelvonia.imime.Part;

import java.util.ArrayList;
import java.util.List;

public class PartListBuilder {

    public static final int OPT_ADD_MULTIPART                   = 0x02;

    public static final int OPT_MULTIPART_ALTERNATIVE_TEXT      = 0x04;
    public static final int OPT_MULTIPART_ALTERNATIVE_HTML      = 0x08;

    public static final int OPT_ONLY_FIRST_PART                 = 0x10;

    public static final String MIME_CONTENT_HTML          = "text/html";
    public static final String MIME_CONTENT_TEXT          = "text/plain";
    public static final String MULTIPART_ALTERNATIVE      = "multipart/alternative";


    public static List<Part> buildList(Part part, int option) {
        PartListBuilder builder = new PartListBuilder();
        return builder.build(part, option);
    }

    /**
     * Returns the first child whose type starts with the preferred one, else the first child of
     * the other text type, else null. Example: children text/plain and text/html with isHtml true
     * give the text/html child.
     */
    public static Part getMultipartAlternativeBodyPart(Part part, boolean isHtml) {
        String contentType = isHtml ? MIME_CONTENT_HTML : MIME_CONTENT_TEXT;
        String other       = !isHtml ? MIME_CONTENT_HTML : MIME_CONTENT_TEXT;

        Part otherText = null;

        for (int pp = 0; pp < part.getPartCount(); pp++) {
            Part tmp = part.getPart(pp);
            String ct = getContentType(tmp);
            if (ct.startsWith(contentType)) {
                return tmp;
            } else {
                if (otherText == null && ct.startsWith(other)) {
                    otherText = tmp;
                }
            }
        }

        return otherText;
    }

    public static String getContentType(Part part) {
        Pair pair = part.getContentType();
        return pair.first + "/" + pair.second;
    }

    /**
     * True when any bit of targOpt is set in option; for example, targOpt 0x0C with option 0x08
     * gives true.
     */
    public static boolean optionEnabled(int targOpt, int option) {
        return (option & targOpt) > 0;
    }

    /**
     * The default lists leaves plus the text choice of each alternative, without multipart
     * containers.
     */
    public List<Part> build(Part part) {
        return this.build(part, OPT_MULTIPART_ALTERNATIVE_TEXT);
    }

    public List<Part> build(Part part, int option) {
        ArrayList<Part> list = new ArrayList<Part>();
        appendPartList(list, part, option);
        return list;
    }

    protected void appendPartList(List<Part> list, Part part, int option) {
        int len = part.getPartCount();

        if (len == 0) {
            list.add(part);

            if (optionEnabled(OPT_ONLY_FIRST_PART, option) && list.size() == 1) {
                return;
            }
        } else {
            if (optionEnabled(OPT_ADD_MULTIPART, option)) {
                list.add(part);
                // With both flags, the container itself is the only result and its children are
                // skipped.
                if (optionEnabled(OPT_ONLY_FIRST_PART, option) && list.size() == 1) {
                    return;
                }
            }

            String ct = getContentType(part);
            // The string compare is case-sensitive, so the type must read exactly
            // multipart/alternative.
            if (MULTIPART_ALTERNATIVE.equals(ct) && optionEnabled(OPT_MULTIPART_ALTERNATIVE_TEXT | OPT_MULTIPART_ALTERNATIVE_HTML, option)) {
                // If both alternative bits are set, HTML wins.
                Part p = getMultipartAlternativeBodyPart(part, (option & OPT_MULTIPART_ALTERNATIVE_HTML) == OPT_MULTIPART_ALTERNATIVE_HTML);
                if (p != null) {
                    list.add(p);
                }

                if (optionEnabled(OPT_ONLY_FIRST_PART, option) && list.size() == 1) {
                    return;
                }
            } else {
                for (int pp = 0; pp < len; pp++) {
                    appendPartList(list, part.getPart(pp), option);
                    // All calls share the list, so this stops scanning siblings once any
                    // descendant has added a part; an alternative with no text child adds nothing,
                    // and the loop goes on.
                    if (optionEnabled(OPT_ONLY_FIRST_PART, option) && !list.isEmpty()) {
                        return;
                    }
                }
            }

        }
    }

}
