/*
 * Shrinks two multi-line values to the first line where they differ, so a one-line row can show
 * what changed.
 */
package com.pelvonia.asteria.flowdiff.report;

import java.util.StringTokenizer;

public class StringCutter {
    private String _v1;
    private String _v2;
    
    
    public StringCutter(String v1, String v2) {
        _v1 = v1;
        _v2 = v2;
        
        // If either side is null, both values are kept unchanged.
        if (v1 == null || v2 == null) {
            return;
        }
        
        // CR and LF both act as delimiters, so blank lines are skipped and "a\r\nb" yields two
        // lines.
        StringTokenizer st1 = new StringTokenizer(v1, "\r\n");
        StringTokenizer st2 = new StringTokenizer(v2, "\r\n");
        
        String prev = null;
     
        while (st1.hasMoreTokens() && st2.hasMoreTokens()) {
            String s1 = st1.nextToken();
            String s2 = st2.nextToken();
            
            // "..." marks lines that are left out: "a\nb\nc" against "a\nx\nc" gives "...b..." and
            // "...x...".
            if (!s1.equals(s2)) {
                if (prev != null) {
                    s1 = "..." + s1;
                    s2 = "..." + s2;
                }
                
                if (st1.hasMoreTokens()) {
                    s1 = s1 + "...";
                }
                
                if (st2.hasMoreTokens()) {
                    s2 = s2 + "...";
                }
                
                _v1 = s1;
                _v2 = s2;
                
                return;
            }
            
            prev = s1;
        }   
        
        // If one value has lines beyond all the shared ones, the last shared line and the next
        // extra line are shown: "a\nb" against "a" gives "...a b" and "...a". Identical values
        // stay whole.
        if (st1.hasMoreTokens()) {
            _v1 = "..." + prev + " " + st1.nextToken();
            _v2 = "..." + prev;
        }
        else if (st2.hasMoreTokens()) {
            _v1 = "..." + prev;
            _v2 = "..." + prev + " " + st2.nextToken();
        }
    }
    
    
    public String getValue1() {
        return _v1;
    }
    
    
    public String getValue2() {
        return _v2;
    }
}
