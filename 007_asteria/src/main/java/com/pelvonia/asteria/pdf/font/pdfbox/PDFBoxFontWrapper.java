/*
 * Base for font wrappers that measure and draw text with a primary PDF font and an optional
 * fallback TrueType font for glyphs the primary lacks. Measuring and writing first try the whole
 * string in the primary font. When PDFBox rejects it with a glyph error, getNextTextFontPair cuts
 * the text into runs that each fit one font, and each run is measured or drawn separately.
 * Characters that neither font can encode form NONE runs, which are logged and skipped. Subclasses
 * supply the PDFont, the metrics and the flags for imitated bold and italic.
 */
package com.pelvonia.asteria.pdf.font.pdfbox;

import com.pelvonia.asteria.util.Pair;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;

public abstract class PDFBoxFontWrapper {
    /**
     * Fallback font; null means only the primary font is tried.
     */
    private TrueTypeFontWrapper _fontTTE = null;
    
    /**
     * Declaration order is the order in which fonts are tried, so the primary font wins whenever
     * it can encode a character.
     */
    private enum UsedFont {
        REGULAR, TTE, NONE
    }

    public abstract PDFont getPDFont(PDDocument document, boolean embedSubset) throws IOException;
    
    public abstract float getAscent(float fontSize);
    public abstract float getDescent(float fontSize);
    public abstract String getName();
    public abstract boolean useArtificialBold();
    public abstract boolean useArtificialItalic();

    public TrueTypeFontWrapper getTTEFont() {
        return _fontTTE;
    }

    public float getTextWidth(String text, float fontSize) throws IOException {
        return getTextWidth(text, fontSize, null, null);
    }

    /**
     * Callers may pass fonts they have already loaded. A null regular font is loaded here without
     * a document, and the fallback font only after a glyph error. NONE runs add no width.
     */
    public float getTextWidth(String text, float fontSize, PDFont regPdFont, PDFont ttePdFont) throws IOException {
        if (regPdFont == null) {
            regPdFont = this.getPDFont(null, true);
        }
        float width = 0.0f;
        try {
            width = getTextWidthInPoints(regPdFont, text, fontSize);
        } catch (IllegalArgumentException e) {
            if (e.getMessage() != null && e.getMessage().contains("glyph")) {
                if (ttePdFont == null && _fontTTE != null) {
                    ttePdFont = _fontTTE.getPDFont(null, true);
                }
                Pair<Integer, UsedFont> curPair;
                // Example: for "aXb" where only the fallback has X, the runs are "a" regular, "X"
                // fallback and "b" regular, and their three widths are summed.
                while (text != null && text.length() > 0) {
                    curPair = getNextTextFontPair(text);
                    if (curPair.second != UsedFont.NONE) {
                        String curText = text.substring(0, curPair.first);
                        if (curPair.second == UsedFont.REGULAR) {
                            width += getTextWidthInPoints(regPdFont, curText, fontSize);
                        } else {
                            width += getTextWidthInPoints(ttePdFont, curText, fontSize);
                        }
                    }
                    text = text.substring(curPair.first);
                }
            }
        }
        return width;
    }

    /**
     * Both fonts must be passed in, and the fallback font must be non-null whenever a run needs
     * it. The first attempt writes the whole string with the regular font.
     */
    public void writeText(PDDocument doc, PDPageContentStream pdStream, String text, float fontSize,
            Pair<Float, Float> textStartCoordinates, PDFont regPdFont, PDFont ttePdFont) throws IOException {
        try {
            writeText(regPdFont, false, doc, pdStream, text, fontSize, textStartCoordinates);
        } catch (IllegalArgumentException e) {
            if (e.getMessage() != null && e.getMessage().contains("glyph")) {
                Pair<Integer, UsedFont> curPair;
                while (text != null && text.length() > 0) {
                    curPair = getNextTextFontPair(text);
                    if (curPair.second != UsedFont.NONE) {
                        String curText = text.substring(0, curPair.first);
                        if (curPair.second == UsedFont.REGULAR) {                          
                            writeText(regPdFont, false, doc, pdStream, curText, fontSize, textStartCoordinates);
                        } else {
                            writeText(ttePdFont, true, doc, pdStream, curText, fontSize, textStartCoordinates);
                        }
                        PDFont runFont = curPair.second == UsedFont.REGULAR ? regPdFont : ttePdFont;
                        // Moves the start x by the run's width. The coordinates are read only when
                        // an imitated italic matrix is set, because setTextMatrix places text
                        // absolutely; otherwise showText itself advances the text position.
                        textStartCoordinates = new Pair<Float, Float>(textStartCoordinates.first + getTextWidthInPoints(runFont, curText, fontSize), textStartCoordinates.second);
                    }
                    text = text.substring(curPair.first);                    
                }                
            }
        }
        
    }

    protected void setTTEFont(TrueTypeFontWrapper tteFont) {
        _fontTTE = tteFont;
    }

    private float getTextWidthInPoints(PDFont font, String text, float fontSize) throws IOException {
        // Font widths are in thousandths of the text size: a glyph-space width of 500 at 12 points
        // gives 6 points.
        return font.getStringWidth(text) / 1000.0F * fontSize;
    }

    private void writeText(PDFont font, boolean tte, PDDocument doc, PDPageContentStream pdStream, String text, float fontSize,
            Pair<Float, Float> textStartCoordinates) throws IOException {

        pdStream.setFont(font, fontSize);
        boolean reset = false;
        // The tte flag selects whose imitated styling applies; a TTE run only arises when _fontTTE
        // is set.
        if ((!tte && this.useArtificialBold()) || (tte && _fontTTE.useArtificialBold())) {
            // Fill plus stroke thickens the outlines to imitate bold, and the mode goes back to
            // FILL after the text.
            pdStream.setRenderingMode(RenderingMode.FILL_STROKE);
            reset = true;
        }
        if ((!tte && this.useArtificialItalic()) || (tte && _fontTTE.useArtificialItalic())) {
            // A shear of 0.2 slants the glyphs by about 11 degrees to imitate italic, with the
            // origin at the start of the run.
            pdStream.setTextMatrix(new Matrix(1f, 0, 0.2f, 1f, textStartCoordinates.first, textStartCoordinates.second));
        }
        pdStream.showText(text);
        if (reset) {
            pdStream.setRenderingMode(RenderingMode.FILL);
        }
    }
    
    /**
     * Returns the length of the leading run whose characters all pick the same font, together with
     * that font. Each character takes the first font in try order that encodes it. NONE has no
     * PDFont, so it always matches and every character gets a font. The scan stops at the first
     * character whose font differs: for "aXb" with X only in the fallback, the first call returns
     * (1, REGULAR).
     */
    private Pair<Integer, UsedFont> getNextTextFontPair(String text) throws IOException {
        UsedFont usedFont = null;
        for (int i = 0; i < text.length(); i++) {
            String curChar = text.substring(i, i + 1);
            final UsedFont[] fontsToBeTested;
            if (_fontTTE != null) {
                fontsToBeTested = UsedFont.values();
            } else {
                fontsToBeTested = new UsedFont[] { UsedFont.REGULAR, UsedFont.NONE };
            }
            for (UsedFont fontType : fontsToBeTested) {
                try {
                    PDFont font = this.getPDFont(fontType);
                    if (font != null) {
                        font.encode(curChar);
                    }
                    // happens at start of string
                    if (usedFont == null) {
                        usedFont = fontType;
                        break;
                    }
                    // The character uses the same font as the current run, so the run continues to
                    // the next character.
                    if (usedFont == fontType) {
                        break;
                    }
                    
                    // A run of unencodable characters ends here; it is logged and the caller then
                    // skips it.
                    if (usedFont == UsedFont.NONE) {
                        PDFBoxFontFactory.logError(
                                 String.format("No glyph found for %s in font %s",
                                         StringEscapeUtils.escapeJava(text.substring(0, i)), this.getName()));
                    }
                    
                    return new Pair<Integer, UsedFont>(i, usedFont);
                } catch (IllegalArgumentException e) {
                    // A glyph error means this font lacks the character, so the next font is
                    // tried; any other error propagates.
                    if (e.getMessage() != null && e.getMessage().contains("glyph")) {
                        continue;
                    } else {
                        throw e;
                    }
                } catch (IOException e) {
                    throw e;
                }
            }    
        }
        // The whole remaining text forms one run.
        return new Pair<Integer, UsedFont>(text.length(), usedFont);
    }

    /**
     * NONE, or TTE without a fallback font, gives null. For a TrueType wrapper each call loads a
     * new PDType0Font.
     */
    private PDFont getPDFont(UsedFont fontType) throws IOException {
        if (fontType == UsedFont.REGULAR) {
            return this.getPDFont(null, true);
        } else if (fontType == UsedFont.TTE && _fontTTE != null) {
            return _fontTTE.getPDFont(null, true);
        } else {
            return null;
        }
    }
}
