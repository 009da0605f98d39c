/*
 * Wraps a FontBox TrueType font, optionally owned by a font collection, as a PDFont source with
 * fixed flags for imitated bold and italic. A PDType0Font loaded once without a document supplies
 * the name and the fallback metrics, while getPDFont loads a new one for each document. close
 * releases the collection when there is one, and otherwise the font itself.
 */
package com.pelvonia.asteria.pdf.font.pdfbox;

import java.io.Closeable;
import java.io.IOException;

import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

public class TrueTypeFontWrapper extends PDFBoxFontWrapper implements Closeable {
    private TrueTypeFont _ttFont;
    /**
     * When set, close releases this instead of _ttFont.
     */
    private TrueTypeCollection _ttCollection;
    /**
     * Loaded without a document and used only for the name and the fallback metrics, never for
     * writing.
     */
    private PDFont _fontSimpleActions;
    private boolean _useArtificialBold;
    private boolean _useArtificialItalic;
    private String _name = null;

    TrueTypeFontWrapper(TrueTypeFont ttFont, boolean useArtificialBold, boolean useArtificialItalic) throws IOException {
        _ttFont = ttFont;        
        _fontSimpleActions = PDType0Font.load(null, ttFont, true);
        _useArtificialBold = useArtificialBold;        
        _useArtificialItalic = useArtificialItalic;        
    }

    TrueTypeFontWrapper(
            TrueTypeFont ttFont, 
            TrueTypeCollection ttCollection, 
            boolean useArtificialBold,
            boolean useArtificialItalic) throws IOException {
        this(ttFont, useArtificialBold, useArtificialItalic);
        _ttCollection = ttCollection;        
    }

    @Override
    public PDFont getPDFont(PDDocument document, boolean embedSubset) throws IOException {
        // Each call loads a new PDType0Font; embedSubset is passed on to choose subset embedding.
        return PDType0Font.load(document, _ttFont, embedSubset);
    }

    @Override
    public void close() {
        try {
            if (_ttCollection != null) {
                _ttCollection.close();
            } else {
                _ttFont.close();
            }
        } catch (IOException e) {            
        }
    }

    @Override
    public float getAscent(float fontSize) {
        try {
            final OS2WindowsMetricsTable os2Table = _ttFont.getOS2Windows();
            final int unitsPerEm = _ttFont.getHeader().getUnitsPerEm();
            // Scales the OS/2 typographic ascender by units per em: 1638 with 2048 units at 12
            // points gives 9.6. If the tables can't be read, the descriptor metrics in thousandths
            // are used instead.
            return (float)os2Table.getTypoAscender() / unitsPerEm * fontSize;
        } catch (IOException e) {
            return _fontSimpleActions.getFontDescriptor().getAscent() / 1000f * fontSize;
        }        
    }
    
    @Override
    public float getDescent(float fontSize) {
        try {
            final OS2WindowsMetricsTable os2Table = _ttFont.getOS2Windows();            
            final int unitsPerEm = _ttFont.getHeader().getUnitsPerEm();
            // The typographic descender is normally negative, so the result is too.
            return (float)os2Table.getTypoDescender() / unitsPerEm * fontSize;
        } catch (IOException e) {
            return _fontSimpleActions.getFontDescriptor().getDescent() / 1000f * fontSize;
        }        
    }  
    
    @Override
    public String getName() {
        String ret;
        // A name set through setName takes precedence over the font's own name.
        if (_name != null) {
            ret = _name;
        } else {
            ret = _fontSimpleActions.getName();
        }
        return ret;
    }

    @Override
    public boolean useArtificialBold() {
        return _useArtificialBold;
    }
    
    @Override
    public boolean useArtificialItalic() {
        return _useArtificialItalic;
    }

    protected void setName(String name) {
        _name = name;
    }
}
