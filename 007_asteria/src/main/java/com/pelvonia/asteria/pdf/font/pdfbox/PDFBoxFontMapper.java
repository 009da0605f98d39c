/*
 * Resolves a font name plus bold/italic flags to a wrapper, and measures text width and height
 * through it. getFont looks in a shared cache first. On a miss it registers the configured font
 * roots once through init, then asks PDFBoxFontFactory, and caches only TrueType results.
 * setXconfDirectory points both configurations at a directory, reads them and forces init, which
 * empties the cache and reapplies its size limit. All state is static and shared by every caller.
 */
package com.pelvonia.asteria.pdf.font.pdfbox;

import com.pelvonia.asteria.pdf.font.PDFFontConfiguration;

import java.io.IOException;

/** used to map a requested font to actual font definition. */
public class PDFBoxFontMapper {
    /**
     * Cache limit used until the configuration supplies a FontCache size.
     */
    private static final int DEFAULT_FONT_CACHE_SIZE = 200;

    private static final PDFBoxFontCache FONTCACHE = new PDFBoxFontCache(DEFAULT_FONT_CACHE_SIZE);
    private static final PDFConfiguration PDFCONFIG = new PDFConfiguration();
    private static final PDFFontConfiguration PDFFONTCONFIG = new PDFFontConfiguration();

    /**
     * getFont reads this flag without a lock and init checks it again under its lock, so two
     * threads arriving first at the same time register the roots only once.
     */
    private static boolean B_ROOTS_REGISTERED = false;

    public static PDFBoxFontWrapper getFont(String pName, boolean bBold, boolean bItalic) {
        PDFBoxFontWrapper ret = null;
        TrueTypeFontWrapper font = FONTCACHE.getFont(pName, bBold, bItalic);
        if (font != null) {
            return font;
        }
        if (!B_ROOTS_REGISTERED) {
            init(false);
        }
        PDFBoxFontWrapper fontInfo = PDFBoxFontFactory.getFont(pName, bBold, bItalic);
        if (fontInfo != null) {
            // Only TrueType wrappers go into the cache; any other wrapper is requested from the
            // factory again on each call.
            if (fontInfo instanceof TrueTypeFontWrapper) {
                FONTCACHE.addFont(pName, bBold, bItalic, (TrueTypeFontWrapper) fontInfo);
            }
            ret = fontInfo;
        }
        return ret;
    }

    public static void setXconfDirectory(String dir) {
        PDFCONFIG.setXconfDirectory(dir);
        PDFCONFIG.readConfiguration();
        PDFFONTCONFIG.setXconfDirectory(dir);
        PDFFONTCONFIG.readConfiguration();
        init(true);
    }

    public static String[] getTrueTypeFontFaces(String excelFontName) {
        return PDFFONTCONFIG.getFontFaceNames(excelFontName);
    }

    /**
     * Descent is normally negative, so subtracting it adds its size: an ascent of 9 and a descent
     * of -3 give a height of 12.
     */
    public static float getFontHeight(PDFBoxFontWrapper font, float pointSize) {
        return font.getAscent(pointSize) - font.getDescent(pointSize);
    }

    public static float getTextWidth(String pText, String pFontName, float pointSize, boolean bold, boolean italic) {
        // Line breaks are stripped so they add no width; a null from getFont or a failed
        // measurement yields 0.
        final String contentText = pText.replaceAll("\n", "").replaceAll("\r", "");
        PDFBoxFontWrapper font = getFont(pFontName, bold, italic);
        if (font != null) {
            try {
                return font.getTextWidth(contentText, pointSize);
            } catch (IOException e) {
                PDFBoxFontFactory.logError(
                        String.format("Could not get font width of text %s using font %s", pText, pFontName));
            }
        }
        return 0.0f;
    }

    /**
     * Same measurement for a font that is already resolved; font must not be null.
     */
    public static float getTextWidth(PDFBoxFontWrapper font, String pText, float pointSize) {
        final String contentText = pText.replaceAll("\n", "").replaceAll("\r", "");
        try {
            return font.getTextWidth(contentText, pointSize);
        } catch (IOException e) {
            PDFBoxFontFactory
                    .logError(String.format("Could not get font width of text %s using font %s", pText, font.getName()));
        }
        return 0.0f;
    }

    /** Initializes the font roots if not yet done, or again if forced */
    private synchronized static void init(final boolean force) {
        if (force || !B_ROOTS_REGISTERED) {
            // Clearing first drops wrappers that were found under the previous roots.
            FONTCACHE.clear();
            PDFBoxFontFactory.initRegisteredFonts(PDFCONFIG.getFontRootPaths());
            B_ROOTS_REGISTERED = true;
            // -1 means no FontCache size was configured, so the current limit stays in place.
            if (PDFCONFIG.getFontCacheSize() > -1) {
                FONTCACHE.setMaxSize(PDFCONFIG.getFontCacheSize());
            }
        }
    }
}
