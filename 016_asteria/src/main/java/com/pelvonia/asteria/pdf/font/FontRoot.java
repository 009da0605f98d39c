/*
 * Resolves a requested face name, point size and style to an iText Font from TrueType files in one
 * directory. On the first getFont call it registers every .ttf, .ttc and .tte file found there
 * with FontFactory. It then expands the requested name into an ordered list of candidate face
 * names and takes the first that FontFactory backs with a BaseFont, falling back to the name as
 * given. getFontFromFile skips registration and builds a font straight from one named file. Log
 * output goes to a private console handler that stays silent unless a system property is set.
 */
package com.pelvonia.asteria.pdf.font;

import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Font root for PDFBeans. This class is able to register fonts and to
 * map fontname / weight / style triplets to registered fonts.
 */
class FontRoot {

    /**
     * Creates a FontRoot pointing to the specified
     * root directory. All TrueType fonts in the root directory
     * are subject to being registered for use.
     *
     * @param root The root directory.
     */
    public FontRoot(String root) {
        this.root = root;
        // No files are read here; the directory is first listed by the first getFont call.
        registered = false;
    }

    /**
     * Returns a font for the specified font properties.
     * @param faceName The face name.
     * @param pointSize The font point size.
     * @param bold Bold
     * @param italic Italic
     * @return The PDF font matching the properties, or null if none was found.
     */
    public Font getFont(String faceName, float pointSize, boolean bold, boolean italic) {
        // register fonts if necessary.
        if (!registered) {
            File dir = new File(root);
            // The filter lowercases the name first, so FONT.TTF matches as well as font.ttf.
            String[] files = dir.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    String lcName = name.toLowerCase();

                    return lcName.endsWith(".ttf") || lcName.endsWith(".ttc") || lcName.endsWith(".tte");
                }
            });

            Vector fileList = new Vector();
            // list returns null when the directory is missing or unreadable; nothing is registered
            // then, yet registered still becomes true below, so the directory is not listed again.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    fileList.add(files[i]);
                }

                Iterator iter = fileList.iterator();

                while (iter.hasNext()) {
                    String fontFile = (String) iter.next();
                    // A file that FontFactory rejects with a RuntimeException is logged and
                    // skipped, so the remaining files still register.
                    try {
                        FontFactory.register(new File(root, fontFile).getAbsolutePath());
                        logger.info("Registered " + fontFile);
                    } catch (RuntimeException e) {
                        logger.info("Caught exception while registering " + fontFile);
                    }
                }
            }

            // Set once per FontRoot after the first attempt, whether or not any file registered.
            registered = true;
        }

        // Every branch of getTrueTypeFaceNames returns a non-empty array, so there is at least one
        // candidate.
        String[] ttFaces = getTrueTypeFaceNames(faceName);

        // Style bits combine with OR; bold and italic together give Font.BOLD | Font.ITALIC.
        int attr = 0;
        if (bold)
            attr |= Font.BOLD;

        if (italic)
            attr |= Font.ITALIC;

        Font ret = null;
        int i = 0;

        // Candidates are tried in order until one has a BaseFont; for "ＭＳ 明朝" that is MS-Mincho,
        // then MS-PMincho, MS-Gothic and MS-PGothic. IDENTITY_H with embedding set to true
        // requests a Unicode-encoded, embedded font.
        while ((ret == null || ret.getBaseFont() == null) && i < ttFaces.length) {
            ret = FontFactory.getFont(ttFaces[i], BaseFont.IDENTITY_H, true, pointSize, attr);
            i++;
        }

        // When no candidate had a BaseFont, the requested name is tried once more as given; null
        // is returned if that also lacks a BaseFont, so callers never get a Font without one from
        // this path.
        if (ret != null && ret.getBaseFont() == null) {
            ret = FontFactory.getFont(faceName, BaseFont.IDENTITY_H, true, pointSize, attr);

            if (ret.getBaseFont() == null) {
                return null;
            }
        }

        return ret;
    }

    /**
     * Loads a font directly from a file.
     * @param filename The name of the font file in the font root.
     * @param pointSize The font point size.
     * @param bold Bold
     * @param italic Italic
     * @return The font that was loaded, or null if loading failed.
     */
    public Font getFontFromFile(String filename, float pointSize, boolean bold, boolean italic) {
        // The filename is resolved against the root directory whether or not the file exists.
        String path = new File(root, filename).getAbsolutePath();

        int style = 0;

        if (bold)
            style |= Font.BOLD;

        if (italic)
            style |= Font.ITALIC;

        // Any exception from BaseFont.createFont, such as for a missing or unreadable file, yields
        // null, letting the caller move on to the next root.
        try {
            return new Font(BaseFont.createFont(path, BaseFont.IDENTITY_H, true), pointSize, style);
        } catch (Exception e) {
            return null;
        }
    }



    // -----------------------------------------------------------------------------
    // PROTECTED METHODS
    // -----------------------------------------------------------------------------

    protected String[] getTrueTypeFaceNames(String excelName) {
        // Comparisons use the trimmed name, but the final branch returns the name untrimmed. The
        // Japanese Gothic and Mincho names map to ordered lists that fall back across the other
        // related faces, the other aliases map to one face each, and a null name throws
        // NullPointerException at trim.
        if (excelName.trim().equals("ゴシック")) {
            return new String[]{FACE_GOTHIC, FACE_MS_GOTHIC, FACE_MS_PGOTHIC, FACE_MS_MINCHO, FACE_MS_PMINCHO};
        } else if (excelName.trim().equals("MS UI Gothic")
				|| excelName.trim().equals("ＭＳ ゴシック") || excelName.trim().equals("MS Gothic")) {
			return new String[]{FACE_MS_GOTHIC, FACE_MS_PGOTHIC, FACE_MS_MINCHO, FACE_MS_PMINCHO};
        } else if (excelName.trim().equals("ＭＳ 明朝")) {
            return new String[]{FACE_MS_MINCHO, FACE_MS_PMINCHO, FACE_MS_GOTHIC, FACE_MS_PGOTHIC};
        } else if (excelName.trim().equals("ＭＳ Ｐゴシック") || excelName.trim().equals("MS PGothic") ||
                excelName.trim().equals("HGPｺﾞｼｯｸE") || excelName.trim().equals("HGSｺﾞｼｯｸE") || excelName.trim().equals("HGｺﾞｼｯｸE")) {
            return new String[]{FACE_MS_PGOTHIC, FACE_MS_GOTHIC, FACE_MS_MINCHO, FACE_MS_PMINCHO};
        } else if (excelName.trim().equals("ＭＳ Ｐ明朝")) {
            return new String[]{FACE_MS_PMINCHO, FACE_MS_MINCHO, FACE_MS_PGOTHIC, FACE_MS_GOTHIC};
        } else if (excelName.trim().equals("ＤＦＰ特太ゴシック体") || excelName.trim().equals("ＤＦ特太ゴシック体")) {
            return new String[]{FACE_DF_GOKU_BUTO_GO};
        } else if (excelName.trim().equals("ＤＦPOP体") || excelName.trim().equals("ＤＦＰPOP体")) {
            return new String[]{FACE_DFPOP1W3};
        } else if (excelName.trim().equals("HG丸ｺﾞｼｯｸM-PRO")) {
            return new String[]{FACE_DFG_MARU_W3};
        } else if (excelName.trim().equals("HG正楷書体-PRO")) {
            return new String[]{FACE_HGP_GYOSHO};
        } else if (excelName.trim().equals("HGP創英角ｺﾞｼｯｸUB") || excelName.trim().equals("HGP創英角ﾎﾟｯﾌﾟ体") ||
                excelName.trim().equals("HGS創英角ｺﾞｼｯｸUB") || excelName.trim().equals("HGS創英角ﾎﾟｯﾌﾟ体") ||
                excelName.trim().equals("HG創英角ｺﾞｼｯｸUB") || excelName.trim().equals("HG創英角ﾎﾟｯﾌﾟ体")) {
            return new String[]{FACE_HGP_SOEI_KAKU_POP};
        } else if (excelName.trim().equals("Courier New CE") || excelName.trim().equals("Courier New CYR") ||
                excelName.trim().equals("Courier New Greek") || excelName.trim().equals("Courier New TUR")) {
            return new String[]{FACE_COURIER};
        } else if (excelName.trim().equals("Times New Roman CE") || excelName.trim().equals("Times New Roman CYR") ||
                excelName.trim().equals("Times New Roman Greek") || excelName.trim().equals("Times New Roman TUR")) {
            return new String[]{FACE_TIMES_ROMAN};
        } else {
            // Names not listed above pass through unchanged as the only candidate.
            return new String[]{excelName};
        }

    }

    /**
     * The name of the font root directory.
     * @return The name of the root directory.
     */
    public String getRoot() {
        return root;
    }


    // -----------------------------------------------------------------------------
    // PRIVATE/PROTECTED CLASS ATTRIBUTES
    // -----------------------------------------------------------------------------

    // The root directory
    private String root;

    // if true, fonts were registered
    private boolean registered;

    // -----------------------------------------------------------------------------
    // FACE NAME CONSTANTS
    // -----------------------------------------------------------------------------
    private static final String FACE_GOTHIC = "Gothic";
    private static final String FACE_MS_GOTHIC = "MS-Gothic";
    private static final String FACE_MS_MINCHO = "MS-Mincho";
    private static final String FACE_MS_PGOTHIC = "MS-PGothic";
    private static final String FACE_MS_PMINCHO = "MS-PMincho";
    private static final String FACE_DF_GOKU_BUTO_GO = "DFGokuButoGo";
    private static final String FACE_DFPOP1W3 = "DFPOP1W3";
    private static final String FACE_DFG_MARU_W3 = "DFGMaruW3";
    private static final String FACE_HGP_GYOSHO = "HGPGyosho";
    private static final String FACE_HGP_SOEI_KAKU_POP = "HGPSoeiKakuPop";
    private static final String FACE_COURIER = "Courier New";
    private static final String FACE_TIMES_ROMAN = "Times New Roman";


    // -----------------------------------------------------------------------------
    // LOGGING
    // -----------------------------------------------------------------------------

    private static Logger logger;

    static {
        Level level;

        // Logging is at INFO only when the system property com.pelvonia.pdf.font.debug has any
        // value; otherwise the logger is OFF.
        if (System.getProperty("com.pelvonia.pdf.font.debug") != null) {
            level = Level.INFO;
        } else {
            level = Level.OFF;
        }

        logger = Logger.getLogger("com.pelvonia.pdf.font");
        logger.setLevel(level);
        // With parent handlers off, records go only to the console handler added below and not
        // also to the root logger's handlers.
        logger.setUseParentHandlers(false);

        ConsoleHandler myHandler = new ConsoleHandler();
        myHandler.setLevel(Level.ALL);
        myHandler.setFormatter(new Formatter() {
            public String format(LogRecord logRecord) {
                // Each record prints as its level, a colon and the message, ended by CRLF.
                return logRecord.getLevel().toString() + ": " + logRecord.getMessage() + "\r\n";
            }
        });

        logger.addHandler(myHandler);
    }


}
