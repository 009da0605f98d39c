package com.pelvonia.asteria.pdf.font;

import com.pelvonia.asteria.iframework.PathManager;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class provides font mapping for the Asteria PDFBeans package. Fonts
 * are looked up by name along with weight (bold) and style (italic).
 * Fonts are stored and looked up as instances of com.lowagie.text.Font.
 * Lookup of a font by name, weight and style is cached.
 *
 * Additionally, the class provides methods for calculating text size, measured
 * in rendering units.
 */
public class FontMapper {


    /**
     * Adds a font root directory to the list of font roots.
     * @param directory The fully qualified directory.
     */
    public static void addFontRoot(String directory) {
        // Roots are searched in the order they were added. Cached results are kept, so a new root
        // only affects faces that have not been looked up yet.
        fontRoots.add(new FontRoot(directory));
    }

    /**
     * Clears the font root directory list and the font cache.
     */
    public static void clearFontRoots() {
        // The cache is cleared too, so no font found under a removed root is returned afterwards.
        fontRoots.clear();
        fontCache.clear();
    }

    public static java.util.List getFontRoots() {
        return fontRoots;
    }

    /**
     * Looks up a PDF font by name, weight and style and returns it.
     *
     * @param faceName The face name, as requested.
     * @param pointSize The point size.
     * @param bold True if the font is a bold font.
     * @param italic True if the font is an italic font.
     * @return The com.lowagie.text.Font object, or null if no font was found.
     */
    public static Font getFont(String faceName, float pointSize, boolean bold, boolean italic) {
        // The configuration is read on the first lookup only. check() marks it checked even when
        // the file is missing or unreadable.
        if (!config.isChecked()) {
            config.check();
        }

        Font ret;

        // A stored null reads as a miss, so faces that were not found are searched for again on
        // every call.
        if ((ret = fontCache.getFont(faceName, pointSize, bold, italic)) != null)
            return ret;

        // search all font roots for this font
        Iterator iter = fontRoots.iterator();
        // The first root that yields a font with a base font wins.
        while ((ret == null  || ret.getBaseFont() == null) && iter.hasNext()) {
            FontRoot root = (FontRoot) iter.next();

            ret = root.getFont(faceName, pointSize, bold, italic);
        }

        // The EUDC font comes from the first root holding that file, in the same size and style.
        // It is recorded for the font before the font is cached and shared.
        if (ret != null && eudcFontFilename != null) {
            Font eudcFont = null;

            iter = fontRoots.iterator();
            while (eudcFont == null && iter.hasNext()) {
                FontRoot root = (FontRoot) iter.next();

                eudcFont = root.getFontFromFile(eudcFontFilename, pointSize, bold, italic);
            }

            if (eudcFont != null)
                eudcFonts.put(ret, eudcFont);
        }

        // Misses are stored as null as well, and each one takes a cache slot.
        fontCache.addFont(faceName, pointSize, bold, italic, ret);

        return ret;
    }

    /**
     * Returns the EUDC font found for a font returned by getFont, or null if there is none.
     * @param font The font returned by getFont.
     * @return The EUDC font in the same size and style, or null.
     */
    public static Font getEudcFont(Font font) {
        return (Font) eudcFonts.get(font);
    }

    /** Get the width of a text, measured with thhe given font family and size.
     *
     * @param font The font
     * @param text The text to measure
     * @param pointSize Point size of the font.
     * @return The width in rendering units.
     */
    public static float getTextWidth(Font font, String text, float pointSize) {
        return font.getBaseFont().getWidthPoint(text, pointSize);
    }

    /**
     * Gets the height of a font.
     * @param font The font
     * @param pointSize The font size.
     * @return The height in rendering units.
     */
    public static float getFontHeight(Font font, float pointSize) {
        // Descent lies below the baseline and is usually negative, so subtracting it adds its
        // depth: ascent 9.0 and descent -2.5 give 11.5.
        return getFontAscent(font, pointSize) - getFontDescent(font, pointSize);
    }

    /**
     * Gets the ascent (height of the font's ascending properties) of a font.
     * @param font The font.
     * @param pointSize The font point size.
     * @return The height in rendering units.
     */
    public static float getFontAscent(Font font, float pointSize) {
        return font.getBaseFont().getFontDescriptor(BaseFont.ASCENT, pointSize);
    }

    /**
     * Gets the descent (depth of the font's descending properties) of a font.
     * @param font The font.
     * @param pointSize The font point size.
     * @return The size in rendering units.
     */
    public static float getFontDescent(Font font, float pointSize) {
        return font.getBaseFont().getFontDescriptor(BaseFont.DESCENT, pointSize);
    }

    /**
     * Gets the width of the string rendered in the requested font.
     * @param text The text to measure
     * @param faceName Name of the font. Will be resolved to a PDF font.
     * @param pointSize Point size.
     * @param bold Bold
     * @param italic Italic
     * @return The width in rendering units.
     */
    public static float getTextWidth(String text, String faceName, float pointSize, boolean bold, boolean italic) {
        // An unresolvable face measures as zero width instead of failing.
        Font font = getFont(faceName, pointSize, bold, italic);

        if (font != null) {
            return getTextWidth(font, text, pointSize);
        } else {
            return 0;
        }
    }

    /**
     * The name is resolved against each font root, and null turns off EUDC lookup. Fonts already
     * cached keep their current EUDC setting.
     */
    public static void setEudcFontFilename(String eudcFontFilename) {
        FontMapper.eudcFontFilename = eudcFontFilename;
    }

// ------------------------------------------------------------------------------
// PRIVATE METHODS
// ------------------------------------------------------------------------------

    private static void map(String face, float size) {
        Font font= getFont(face, size, false, false);

        if (font != null) {
            System.out.println("Mapped " + face + " to " + font.getBaseFont().getFullFontName()[0][3]);
            System.out.println(getTextWidth("Hello there", face, size, false, false));
            System.out.println(getTextWidth("Hello there", face, size, true, false));
        } else {
            System.out.println("ERROR: Failed to map " + face);
        }
    }

    /**
     * Sets the directory to load the configuration file from and checks
     * the configuration.
     *
     * @param dir The absolute path to the directory containing the configuration
     * file.
     */
    public static void setXconfDirectory(String dir) {
        // A null directory keeps the current one. The file is reread only if it was modified since
        // the last successful read.
        if (dir != null)
            config.setXconfDirectory(dir);

        config.check();
    }


// ------------------------------------------------------------------------------
// FOR DEBUGGING
// ------------------------------------------------------------------------------

    public static void main(String[] args) {
        String installPath = "c:/program files/asteria3";

        if (args.length > 0) {
            installPath = args[0];
        }

        PathManager.initialize(installPath, null);

        // Recreated after PathManager.initialize so the default configuration directory is
        // resolved against the given install path.
        config = new PDFConfiguration();

        map("MS-PGothic", 12);
        map("Arial", 12);
        map("Courier New", 12);
        map("Chromosome Heavy", 12);

        map("ＭＳ Ｐゴシック", 11);
        map("ＭＳ Ｐゴシック", 11);
        map("Tahoma", 14);
        map("Courier New CYR", 12);
        map("Times New Roman CE", 12);
        map("ＭＳ ゴシック", 11);
        map("ＭＳ Ｐ明朝", 11);

        map("Garamond", 12);
        map("Garamond Bold", 12);
        map("Garamond Antiqua", 12);
    }


// ------------------------------------------------------------------------------
// CLASS ATTRIBUTES
// ------------------------------------------------------------------------------

    private static List fontRoots = new Vector();

     // The name of the file in which EUDCs should be looked up
    private static String eudcFontFilename = "eudc.tte";

    // EUDC fonts by the font they back up; iText fonts compare by identity, and unused ones drop out
    private static java.util.Map eudcFonts = java.util.Collections.synchronizedMap(new java.util.WeakHashMap());

    private static PDFConfiguration config = new PDFConfiguration();

    private static final int DEFAULT_FONT_CACHE_SIZE = 200;

    /**
     * Holds 200 fonts until a FontCache size from the configuration replaces the limit.
     */
    private static FontCache fontCache = new FontCache(DEFAULT_FONT_CACHE_SIZE);

    /**
     * Set font cache size.
     * @param value The maximum number of cached fonts.
     */
    public static void setCacheSize(int value) {
        fontCache.setMaxSize(value);
    }

}
