package com.pelvonia.asteria.flowlibrary2.component.format;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.util.Matrix;

public class PDFVisibleSignatureHelper
{
    /** Default font for the visible texts of the visible signature. */
    private static final PDFont DEFAULTFONT = PDType1Font.HELVETICA;

    private static final PDFont DEFAULTFONTBOLD = PDType1Font.HELVETICA_BOLD;

    /** Default fontsize for the displayed text in the visible signature area. */
    private static final int FONTSIZE = 10;

    /** Fixed color of the displayed text in the visible signature area. */
    private static final Color TEXTCOLOR = Color.BLACK;

    /** The dpi scaling factor from a 72 dpi picture to a 300 dpi resolution. */
    private static final float DPISCALEFACTOR = 72f / 300f;

    /** Border line width. */
    private static final float BORDERWIDTH = 1;

    /** The associated PDF document. */
    private PDDocument _pdfDocument;

    /** Holds the position of the visible signature on the page. An x value < 0 indicates to centralize the visible signature. */
    private Point _upperLeftPoint = new Point();

    /** The index of the page the visible signature is added to. */
    private int _pageIndex;

    private PDFont _fontRegular;
    private PDFont _fontBold;

    /** TTC loaded from a TTC file for a regular font. */
    private TrueTypeCollection _ttCReg = null;
    /** TTC loaded from a TTC file for a bold font. */
    private TrueTypeCollection _ttCBold = null;


    /**
     * Constructor.
     */
    protected PDFVisibleSignatureHelper(PDDocument document)
    {
        _pdfDocument = document;
        // The document must have at least one page. By default the signature goes on the last
        // page.
        _pageIndex = _pdfDocument.getNumberOfPages() - 1;

        PDPage lastPage = document.getPage(_pageIndex);

        // centralize visible signature 100 units from the top edge of the last page
        float pageHeight = lastPage.getCropBox().getUpperRightY();
        // The default top edge lies 100 units below the crop box top, for example 742 when the
        // crop box reaches 842. An x of -1 requests centring.
        float upperY = pageHeight - 100;
        float leftX = -1;
        _upperLeftPoint.setLocation(leftX, upperY);

        _fontRegular = DEFAULTFONT;
        _fontBold = DEFAULTFONTBOLD;
    }


    /**
     * Sets the factual (non-scaled) x-coordinate of the upper left point, where the visible signature will get added.
     * @param upperLeftX - The new x coordinate of the upper left point.
     */
    protected void setUpperLeftX(double upperLeftX)
    {
        _upperLeftPoint.setLocation(upperLeftX, _upperLeftPoint.getY());
    }

    /**
     * Sets the factual (non-scaled) y-coordinate of the upper left point, where the visible signature will get added.
     * @param upperLeftY - The new y coordinate of the upper left point.
     */
    protected void setUpperLeftY(double upperLeftY)
    {
        _upperLeftPoint.setLocation(_upperLeftPoint.getX(), upperLeftY);
    }

    /**
     * Set the page index to which the visible signature will be added.
     * @param pageIndex - the number of the page (starting from zero).
     */
    protected void setPageIndex(int pageIndex)
    {
        _pageIndex = pageIndex;
    }

    /**
     * This method creates and returns a new visible signature stream.
     * @param title - The title of the signature.
     * @param displayedLines - list of the text lines displayed in the visible signature.
     * @param bgImage - image displayed in the visible signature.
     * @param scaling - scaling factor of the image.
     * @return Returns the InputStream of the PDF file containing the specified visible signature.
     * @throws IOException
     */
    protected InputStream createVisibleSignatureStream(String title, List<String> displayedLines, byte[] bgImage, float scaling) throws IOException
    {
        //validate inputs
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bgImage));
        if (image == null)
        {
            throw new IOException("Image format not supported.");
        }

        // constant factors
        float effectiveImgScaleFactor = scaling * DPISCALEFACTOR;
        float boxSpacing = 5;
        float lineSpacing = 1.25f;

        // calculate effective size of the image
        float effectiveImageWidth = image.getWidth() * effectiveImgScaleFactor;
        float effectiveImageHeight = image.getHeight() * effectiveImgScaleFactor;

        // calculate effective size of the text
        float characterHeight = _fontRegular.getBoundingBox().getHeight() / 1000 * FONTSIZE;
        // The title plus n lines need n line gaps and one glyph height. With a character height of
        // 10 and 3 lines, the block is 10 * 1.25 * 3 + 10 = 47.5 units.
        float textblockHeight = characterHeight * lineSpacing * displayedLines.size() + characterHeight;

        // calculate effective size of visible signature
        float sigWidth = calculateMaxTextWidth(title, displayedLines) + effectiveImageWidth + BORDERWIDTH + 3 * boxSpacing;
        float sigHeight = Math.max(textblockHeight, effectiveImageHeight) + BORDERWIDTH + 2 * boxSpacing;

        // The targeted page
        PDPage sigPage = _pdfDocument.getPage(_pageIndex);

        // fix the relative position of the upper left point
        float pageWidth = sigPage.getCropBox().getUpperRightX();
        {
            // An x below zero is the centring sentinel set by the constructor. The centred x is
            // written back through setUpperLeftX, so a later call on the same helper keeps it and
            // does not centre again.
            if (_upperLeftPoint.getX() < 0)
            {
                setUpperLeftX((pageWidth - sigWidth) / 2);
            }
        }

        // check if visible signature fits in the target page
        {
            // Only the bottom and right edges are checked; the upper y and a non-negative x are
            // used as given.
            if (_upperLeftPoint.getY() - sigHeight < 0)
            {
                throw new IOException("Could not add signature : Signature height doesn't fit page.");
            }

            if (_upperLeftPoint.getX() + sigWidth > pageWidth)
            {
                throw new IOException("Could not add signature : Signature width doesn't fit page.");
            }
        }

        // copy the targeted page without content
        PDPage newPage = new PDPage(sigPage.getMediaBox());

        // position the relative rectangle of the visible signature
        PDRectangle rect = new PDRectangle();
        rect.setLowerLeftX((float)_upperLeftPoint.getX());
        rect.setUpperRightX((float)_upperLeftPoint.getX() + sigWidth);
        rect.setLowerLeftY((float)_upperLeftPoint.getY() - sigHeight);        // bottom (2D, commonly used)
        rect.setUpperRightY((float)_upperLeftPoint.getY());                   // top (2D, commonly used)

        try (PDDocument newDoc = new PDDocument())
        {
            newDoc.addPage(newPage);

            PDAppearanceStream appearanceStream = createAppearanceStream(newDoc, rect);

            try (PDPageContentStream cs = new PDPageContentStream(newDoc, appearanceStream))
            {
                // Coordinates here are relative to the appearance bounding box, whose origin is
                // the signature's lower left corner.
                cs.addRect(0, 0, rect.getWidth(), rect.getHeight());
                cs.setLineWidth(BORDERWIDTH);
                cs.setStrokingColor(TEXTCOLOR);
                cs.stroke();

                // show image
                // save and restore graphics if the image is too large and needs to be scaled
                cs.saveGraphicsState();
                // The image is drawn at its pixel size inside this scaled space, so it ends up
                // effectiveImageWidth by effectiveImageHeight units. Offsets are divided by the
                // factor to stay in page units: 5 / 0.24 is about 20.8 scaled units, which is 5
                // units on the page.
                cs.transform(Matrix.getScaleInstance(effectiveImgScaleFactor, effectiveImgScaleFactor));
                float offsetY = (rect.getHeight() - effectiveImageHeight) / 2; // center vertically
                PDImageXObject img = PDImageXObject.createFromByteArray(newDoc, bgImage, null);
                cs.drawImage(img,
                        (boxSpacing / effectiveImgScaleFactor),
                         offsetY / effectiveImgScaleFactor);
                // Dropping the scale here lets the text below be placed in unscaled units.
                cs.restoreGraphicsState();

                // show text
                cs.beginText();
                offsetY = (rect.getHeight() - textblockHeight) / 2; // center vertically
                cs.setLeading(FONTSIZE * lineSpacing);
                // Text starts after the image and two spacings. The title baseline sits one
                // character height below the top of the vertically centred block.
                cs.newLineAtOffset(effectiveImageWidth + (2 * boxSpacing),
                                   rect.getHeight() - characterHeight - offsetY);
                cs.setFont(_fontBold, FONTSIZE);
                cs.showText(title);
                cs.newLine();
                cs.setFont(_fontRegular, FONTSIZE);
                Iterator<String> linesIter = displayedLines.iterator();
                // displayedLines must hold at least one line, since the first is read without a
                // check; an empty list throws NoSuchElementException inside the open text block.
                cs.showText(linesIter.next()); // first line
                    while (linesIter.hasNext())
                    {
                        cs.newLine();
                        cs.showText(linesIter.next());
                    }

                cs.endText();
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            newDoc.save(baos);

            return new ByteArrayInputStream(baos.toByteArray());
        }
        finally
        {
            // This runs on success and on failure. The collections kept by loadTTCFont are closed
            // after every call, while the fields still refer to them.
            if (_ttCReg != null)
            {
                _ttCReg.close();
            }
            if (_ttCBold != null)
            {
                _ttCBold.close();
            }
        }
    }


    /**
     * Loads the specified TTC font from a TTC file in the associated PDF document.
     * @param fontFile - the TTC file which contains the font to load.
     * @param name - the name of the requested font to load.
     * @param bold - if true then the font represents the bold font otherwise the regular font.
     * @throws IOException
     * @throws IllegalArgumentException - if the specified font was not found in the TTC file.
     */
    protected void loadTTCFont(File fontFile, String name, boolean bold) throws IOException, IllegalArgumentException
    {
        // The collection stays open and is stored so that createVisibleSignatureStream can close
        // it. An unknown name throws IllegalArgumentException carrying that name.
        TrueTypeCollection ttc = new TrueTypeCollection(fontFile);
        TrueTypeFont ttFont = ttc.getFontByName(name);

        if (ttFont == null)
        {
            throw new IllegalArgumentException(name);
        }

        // The font is loaded into the associated document with subset embedding.
        PDType0Font font = PDType0Font.load(_pdfDocument, ttFont, true);

        if (bold)
        {
            _ttCBold = ttc;
            _fontBold = font;
        }
        else
        {
            _ttCReg = ttc;
            _fontRegular = font;
        }
    }

    /**
     * Loads the specified TTF font in the associated PDF document.
     * @param fontFile - the TTF file which contains the font to load.
     * @param bold - if true then the font represents the bold font otherwise the regular font.
     * @throws IOException
     */
    protected void loadTTFFont(File fontFile, boolean bold) throws IOException
    {
        try (InputStream in = Files.newInputStream(fontFile.toPath()))
        {
            PDType0Font font = PDType0Font.load(_pdfDocument, in, true);

            if (bold)
            {
                _fontBold = font;
            }
            else
            {
                _fontRegular = font;
            }
        }
    }

    /**
     * Returns true if the particular text is supported by the particular font.
     * @param text - the text specified to check.
     * @param bold - if true then check it for bold font, otherwise for regular.
     * @return Returns true if the particular text is supported by the particular font.
     */
    protected boolean isSupportedInCurrentFont(String text, boolean bold)
    {
        boolean supported = true;

        PDFont font = _fontRegular;
        if (bold) {
            font = _fontBold;
        }

        // A character the font cannot encode makes getStringWidth throw; either exception counts
        // as unsupported.
        try {
            font.getStringWidth(text);
        }
        catch (IllegalArgumentException | IOException e) {
            supported = false;
        }

        return supported;
    }

    /**
     * Returns the lower left coordinates of the lowest visual signature on the last page of this PDF file.
     * @return Returns null if the file has no signature, (-1, -1) if no visual signature is on the last page,
     *         otherwise the lower left coordinates of the lowest visual signature on the last page.
     * @throws IOException
     */
    protected Point findLastSignatureCoordinates() throws IOException
    {
        Point point = null;

        boolean foundSignature = false;
        boolean foundVisualSignatureOnLastPage = false;

        // This always uses the last page, independent of the page index set for a new signature.
        PDPage lastPage = _pdfDocument.getPage(_pdfDocument.getNumberOfPages() - 1);

        // The uppermost Y coordinate in the last page of the last visible signature.
        float maxPageHeight = lastPage.getCropBox().getUpperRightY();
        // Starting at the crop box top means only widgets whose lower edge lies below it count. On
        // ties, the first widget found is kept.
        float lowerY = maxPageHeight;
        float lowerX = -1;

        for (PDSignatureField sigField : _pdfDocument.getSignatureFields())
        {
            // Fields that carry no signature value are not counted as signatures.
            if (sigField.getSignature() != null)
            {
                foundSignature = true;

                for (PDAnnotationWidget widget : sigField.getWidgets())
                {
                    if (widget.getPage().equals(lastPage))
                    {
                        PDRectangle rect = widget.getRectangle();
                        float leftY = rect.getLowerLeftY();
                        if (lowerY > leftY)
                        {
                            lowerY = leftY;
                            lowerX = rect.getLowerLeftX();
                            foundVisualSignatureOnLastPage = true;
                        }
                    }
                }
            }
        }

        if (foundSignature)
        {
            point = new Point();

            if (foundVisualSignatureOnLastPage)
            {
                point.setLocation(lowerX, lowerY);
            }
            else
            {
                point.setLocation(-1, -1);
            }
        }

        return point;
    }


    /**
     * Create the visible signature stream.
     * @param newDoc - The newly created temporary document.
     * @param rect - The relative rect of signature.
     * @return Returns the PDAppearanceStream which is the visible signature.
     * @throws IOException
     */
    private PDAppearanceStream createAppearanceStream(PDDocument newDoc, PDRectangle rect) throws IOException
    {
        PDAcroForm acroForm = new PDAcroForm(newDoc);
        newDoc.getDocumentCatalog().setAcroForm(acroForm);

        PDSignatureField signatureField = new PDSignatureField(acroForm);
        PDAnnotationWidget widget = signatureField.getWidgets().get(0);

        List<PDField> acroFormFields = acroForm.getFields();
        // This marks the temporary form as containing signatures and as append-only.
        acroForm.setSignaturesExist(true);
        acroForm.setAppendOnly(true);
        // The form dictionary is written inline rather than as an indirect object.
        acroForm.getCOSObject().setDirect(true);
        acroFormFields.add(signatureField);

        widget.setRectangle(rect);

        PDStream stream = new PDStream(newDoc);
        PDFormXObject form = new PDFormXObject(stream);
        PDResources res = new PDResources();
        form.setResources(res);
        form.setFormType(1);
        // The bounding box starts at the origin, so the drawing does not depend on where rect sits
        // on the page.
        PDRectangle bbox = new PDRectangle(rect.getWidth(), rect.getHeight());
        form.setBBox(bbox);

        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.getCOSObject().setDirect(true);
        PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSObject());
        appearance.setNormalAppearance(appearanceStream);

        widget.setAppearance(appearance);

        return appearanceStream;
    }

    /**
     * Calculates the maximum width of the heading (bold font) and the text lines (regular font).
     * @param heading - the heading of the visible signature.
     * @param text - the text lines of the visible signature.
     * @return Returns the calculated text width from the specified input texts.
     * @throws IOException
     */
    private float calculateMaxTextWidth(String heading, List<String> text) throws IOException
    {
        // Widths come in 1/1000 text space units: a string 5000 units wide at size 10 is 50 units.
        // The heading is measured in bold and the lines in regular.
        float width = (_fontBold.getStringWidth(heading) / 1000) * FONTSIZE;

        float textwidth;

        for (String line : text)
        {
            textwidth = (_fontRegular.getStringWidth(line) / 1000) * FONTSIZE;

            if (textwidth > width)
            {
                width = textwidth;
            }
        }

        return width;
    }
}
