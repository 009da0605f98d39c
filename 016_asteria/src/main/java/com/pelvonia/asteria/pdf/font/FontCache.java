/*
 * Keeps fonts in a bounded least-recently-used map keyed by face name, point size, bold and
 * italic. The constructor builds an access-ordered LinkedHashMap whose eviction hook asks
 * myRemoveEldestEntry, so a put past maxSize drops the entry read or written longest ago, and each
 * getFont hit moves its entry to the newest end. Lookups build a throwaway FontCacheEntry that
 * matches a stored one when all four fields are equal.
 */
package com.pelvonia.asteria.pdf.font;

import com.lowagie.text.Font;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of existing PDF fonts. This is mainly a convenience class for
 * FontMapper.
 */
public class FontCache {

    public FontCache(int maxSize) {
        this.setMaxSize(maxSize);

        // The third argument true orders entries by access rather than insertion, which is what
        // makes eviction least-recently-used.
        this.entries = new LinkedHashMap(maxSize+1, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return myRemoveEldestEntry(eldest);
            }
        };


    }

    private static class FontCacheEntry {
        public FontCacheEntry(String faceName, float pointSize, boolean bold, boolean italic) {
            this.faceName = faceName;
            this.pointSize = pointSize;
            this.bold = bold;
            this.italic = italic;
        }

        public String faceName;
        public float pointSize;
        public boolean bold;
        public boolean italic;

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final FontCacheEntry that = (FontCacheEntry) o;

            if (bold != that.bold) return false;
            if (italic != that.italic) return false;
            // Float.compare treats 12.0 and 12.0 as equal but 0.0 and -0.0 as different sizes.
            if (Float.compare(that.pointSize, pointSize) != 0) return false;
            if (faceName != null ? !faceName.equals(that.faceName) : that.faceName != null) return false;

            return true;
        }

        public int hashCode() {
            int result;
            result = (faceName != null ? faceName.hashCode() : 0);
            result = 29 * result + pointSize != +0.0f ? Float.floatToIntBits(pointSize) : 0;
            result = 29 * result + (bold ? 1 : 0);
            result = 29 * result + (italic ? 1 : 0);
            return result;
        }
    }

    private boolean myRemoveEldestEntry(Map.Entry eldest) {
        // Runs after each put; with maxSize 200 the 201st distinct key makes size 201 and the
        // eldest goes. Lowering maxSize later trims at most one entry per put.
        return entries.size() > maxSize;
    }

    public Font getFont(String faceName, float pointSize, boolean bold, boolean italic) {
        // A miss and a stored null font both come back as null.
        return (Font) entries.get(new FontCacheEntry(faceName, pointSize, bold, italic));
    }

    public void addFont(String faceName, float pointSize, boolean bold, boolean italic, Font font) {
        entries.put(new FontCacheEntry(faceName, pointSize, bold, italic), font);
    }

    public void clear() {
        entries.clear();
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    private int maxSize;
    private Map entries;

}
