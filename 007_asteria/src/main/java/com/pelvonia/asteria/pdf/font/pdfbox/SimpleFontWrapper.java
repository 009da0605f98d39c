/*
 * Wraps a PDFBox Type 1 font for measuring and drawing, with fixed flags for imitated bold and
 * italic. It never sets a fallback font, so only its own glyphs are available.
 */
package com.pelvonia.asteria.pdf.font.pdfbox;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class SimpleFontWrapper extends PDFBoxFontWrapper {
    /**
     * Type 1 metrics are in thousandths of the text size.
     */
    public static final int TEXT_TO_FONT_SPACE_DIVISOR = 1000;

    private PDType1Font _simpleFont;
    private boolean _useArtificialBold;
    private boolean _useArtificialItalic;

    SimpleFontWrapper(PDType1Font simpleFont, boolean useArtificialBold, boolean useArtificialItalic) {
        _simpleFont = simpleFont;
        _useArtificialBold = useArtificialBold;
        _useArtificialItalic = useArtificialItalic;
    }

    /**
     * Always returns the same instance; the document and subset flag are ignored.
     */
    @Override
    public PDFont getPDFont(PDDocument document, boolean embedSubset) throws IOException {
        return _simpleFont;
    }

    @Override
    public float getAscent(float fontSize) {
        // Example: an ascent of 718 at 10 points gives 7.18.
        return _simpleFont.getFontDescriptor().getAscent()  / TEXT_TO_FONT_SPACE_DIVISOR * fontSize;
    }
    
    @Override
    public float getDescent(float fontSize) {
        return _simpleFont.getFontDescriptor().getDescent() / TEXT_TO_FONT_SPACE_DIVISOR * fontSize;
    }   

    /**
     * This overrides the base measurement and skips its fallback splitting, so an error from a
     * character the font can't encode goes to the caller.
     */
    @Override
    public float getTextWidth(String text, float fontSize) throws IOException {
        return _simpleFont.getStringWidth(text) / TEXT_TO_FONT_SPACE_DIVISOR * fontSize;
    }

    @Override
    public String getName() {
        return _simpleFont.getName();
    }

    @Override
    public boolean useArtificialBold() {
        return _useArtificialBold;
    }
    
    @Override
    public boolean useArtificialItalic() {
        return _useArtificialItalic;
    }
}
