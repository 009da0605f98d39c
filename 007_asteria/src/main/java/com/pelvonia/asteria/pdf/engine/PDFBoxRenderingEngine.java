/*
 * Renders a paged document model into a PDF with Apache PDFBox, writing the result to the output
 * stream given to the base class. The base engine calls these hooks in order: _beginDocument, then
 * for each page _beginPage, the render methods and _endPage, and finally _endDocument. Text,
 * images and backgrounds are drawn straight into the current page's content stream. Grid lines are
 * only collected per page and stroked together in _endPage, so they are painted over everything
 * else on that page. Source coordinates are measured from the top-left of the content area and are
 * turned into PDF points (origin bottom-left) by convertX and convertY.
 */
package com.pelvonia.asteria.pdf.engine;

import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.pdf.document.Color;
import com.pelvonia.asteria.pdf.document.Container;
import com.pelvonia.asteria.pdf.document.Font;
import com.pelvonia.asteria.pdf.document.HeaderFooterType;
import com.pelvonia.asteria.pdf.document.HeaderOrFooter;
import com.pelvonia.asteria.pdf.document.HorizontalAlignment;
import com.pelvonia.asteria.pdf.document.Image;
import com.pelvonia.asteria.pdf.document.Line;
import com.pelvonia.asteria.pdf.document.Page;
import com.pelvonia.asteria.pdf.document.PageLayout;
import com.pelvonia.asteria.pdf.document.PageSize;
import com.pelvonia.asteria.pdf.document.PenSize;
import com.pelvonia.asteria.pdf.document.PenStyle;
import com.pelvonia.asteria.pdf.document.SecurityInfo;
import com.pelvonia.asteria.pdf.document.Text;
import com.pelvonia.asteria.pdf.document.UnderlineStyle;
import com.pelvonia.asteria.pdf.document.VerticalAlignment;
import com.pelvonia.asteria.pdf.font.pdfbox.PDFBoxFontMapper;
import com.pelvonia.asteria.pdf.font.pdfbox.PDFBoxFontWrapper;
import com.pelvonia.asteria.util.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

/**
 * Holds one PDDocument at a time plus per-page state (content stream, font, size, line
 * collectors), so documents and pages must be rendered one after another, never interleaved.
 */
public class PDFBoxRenderingEngine extends PDFRenderingEngine {
    /**
     * Maps each supported PageSize to its PDF media box in points; a size missing here makes
     * _beginPage throw UnsupportedPageSizeException.
     */
    private static final Map<PageSize, PDRectangle> SIZEMAP;

    /**
     * PDF line cap style 0 (butt) ends a stroke exactly at its end point, which is why drawOneLine
     * extends segments by hand to close corners.
     */
    private static final int LINE_BUTT_CAP_STYLE = 0;
    /**
     * PDF line join style 0 (miter), set together with the butt cap before every path is drawn.
     */
    private static final int LINE_MITER_JOIN_STYLE = 0;

    /**
     * Replaced in _beginDocument; its previous instance is closed there first.
     */
    private PDDocument _doc;
    /**
     * Open only between _beginPage and _endPage; every drawing call writes to it.
     */
    private PDPageContentStream _currentPageStream;
    private Font _pageFont;
    private float _pageFontSize;
    /**
     * Width and height in the page's visual orientation, so for landscape they are the media box
     * height and width swapped.
     */
    private float _pageWidth;
    private float _pageHeight;
    /**
     * Page width minus the left and right margins; header and footer lines are aligned within this
     * span.
     */
    private float _pageTextWidth;
    /**
     * Collects DOUBLE pen-style lines of the current page; recreated in each _beginPage so paths
     * never carry over between pages.
     */
    private LinePathFinder _pageLinePathFinderDouble;
    /**
     * Collects lines of every other pen style for the current page.
     */
    private LinePathFinder _pageLinePathFinderNotDouble;
    /**
     * Caches the PDFont loaded into the current PDDocument, keyed by wrapper name, so each font is
     * loaded into the document only once; reset per document because a PDFont belongs to one
     * PDDocument.
     */
    private Map<String, PDFont> _pdFontMap;

    static {
        // The B4, B5, B6 and NOTE sizes have no PDFBox constant, so their rectangles are built
        // from explicit point dimensions.
        Map<PageSize, PDRectangle> map = new HashMap<PageSize, PDRectangle>();
        map.put(PageSize.A3, PDRectangle.A3);
        map.put(PageSize.A4, PDRectangle.A4);
        map.put(PageSize.A5, PDRectangle.A5);
        map.put(PageSize.B4, new PDRectangle(709, 1002));
        map.put(PageSize.B5, new PDRectangle(501, 709));
        map.put(PageSize.B6, new PDRectangle(354, 501));
        map.put(PageSize.LEGAL, PDRectangle.LEGAL);
        map.put(PageSize.LETTER, PDRectangle.LETTER);
        map.put(PageSize.NOTE, new PDRectangle(540, 720));
        SIZEMAP = Collections.unmodifiableMap(map);
    }

    public PDFBoxRenderingEngine(OutputStream output) {
        super(output);
    }

    public PDFBoxRenderingEngine(OutputStream output, ILogger logger) {
        super(output, logger);
    }

    @Override
    public void _beginDocument() throws EngineException {
        try {
            // clean up resources
            closeResources();

            _doc = new PDDocument();
            _pdFontMap = new HashMap<String, PDFont>();

            // set if document is to be encrypted
            if (currentDocument.getSettings() != null && currentDocument.getSettings().getSecurityInfo() != null) {
                SecurityInfo info = currentDocument.getSettings().getSecurityInfo();
                // encryption type 2 means no encryption
                if (info.getEncryption() != 2) {
                    // A new AccessPermission grants every right, so only the rights the settings
                    // forbid are cleared below.
                    AccessPermission ap = new AccessPermission();

                    // disable the requested settings
                    if (!info.isAllowAnnotations()) {
                        ap.setCanModifyAnnotations(false);
                    }
                    if (!info.isAllowCopy()) {
                        ap.setCanExtractContent(false);
                    }
                    if (!info.isAllowModification()) {
                        ap.setCanModify(false);
                    }
                    if (!info.isAllowPrint()) {
                        ap.setCanPrint(false);
                    }
                    if (!info.isAllowFillInForm()) {
                        ap.setCanFillInForm(false);
                    }
                    if (!info.isAllowExtractForAccessibility()) {
                        ap.setCanExtractForAccessibility(false);
                    }
                    if (!info.isAllowAssemble()) {
                        ap.setCanAssembleDocument(false);
                    }
                    if (!info.isAllowPrintQuality()) {
                        ap.setCanPrintFaithful(false);
                    }

                    // Encryption values 1 and 3 select a 128-bit key; any other value except 2
                    // keeps the 40-bit default.
                    int keyLength = 40;
                    if (info.getEncryption() == 1 ||
                            info.getEncryption() == 3) {
                        keyLength = 128;
                    }

                    // configure encryption
                    StandardProtectionPolicy spp = new StandardProtectionPolicy(info.getOwnerPassword(),
                            info.getUserPassword(), ap);
                    spp.setEncryptionKeyLength(keyLength);
                    spp.setPermissions(ap);

                    // use AES instead of RC4 if the security info say so
                    if (info.getEncryption() == 3) {
                        // Only value 3 switches to AES; value 1 stays at 128 bits with the default
                        // cipher.
                        spp.setPreferAES(true);
                    }

                    // protect doc
                    _doc.protect(spp);
                }
            }
        } catch (IOException e) {
            throw new EngineException(e);
        }
    }

    @Override
    public void _beginPage(Page page) throws EngineException {
        try {
            // Unknown sizes fail here, before any page is added to the document.
            PDRectangle pageSizeRec = SIZEMAP.get(page.getPageSize());
            if (pageSizeRec == null) {
                throw new UnsupportedPageSizeException();
            }

            // add a new pdf page
            PDPage pdPage = new PDPage(pageSizeRec);
            if (page.getPageLayout().toString().equals(PageLayout.LANDSCAPE.toString())) {
                // The viewer rotation shows the page in landscape, while the transform below makes
                // drawing coordinates match that view.
                pdPage.setRotation(90);
            }
            _doc.addPage(pdPage);

            // get the content stream of this pdf page
            _currentPageStream = new PDPageContentStream(_doc, pdPage);

            // rotate the coordinate system for landscape pages
            if (page.getPageLayout().toString().equals(PageLayout.LANDSCAPE.toString())) {
                // This matrix sends a landscape point (x, y) to (mediaWidth - y, x) on the
                // portrait media box; for A4 (width 595) a point at (100, 50) lands at (545, 100).
                _currentPageStream.transform(new Matrix(0, 1, -1, 0, pageSizeRec.getWidth(), 0));
            }

            _pageFont = page.getFont();
            _pageFontSize = _pageFont.getSize();

            if (page.getPageLayout().toString().equals(PageLayout.LANDSCAPE.toString())) {
                _pageWidth = pageSizeRec.getHeight();
                _pageHeight = pageSizeRec.getWidth();
            } else {
                _pageHeight = pageSizeRec.getHeight();
                _pageWidth = pageSizeRec.getWidth();
            }
            _pageTextWidth = _pageWidth - page.getLeftMargin() - page.getRightMargin();
            _pageLinePathFinderDouble = new LinePathFinder();
            _pageLinePathFinderNotDouble = new LinePathFinder();
        } catch (IOException e) {
            throw new EngineException(e);
        }
    }

    @Override
    public void _renderHeaderOrFooter(HeaderOrFooter headerOrFooter, int pageNo, int totalPages) throws EngineException {
        try {
            // set mapping font
            PDFBoxFontWrapper pageFont = PDFBoxFontMapper.getFont(_pageFont.getName(),
                    _pageFont.isBold(), _pageFont.isItalic());
            if (pageFont == null) {
                throw new EngineException("Can't map font " + _pageFont.getName());
            }

            // Get the text as string array since with replaced tokens it can be multi lined
            String text = replaceTokens(headerOrFooter.getText(), pageNo, totalPages);
            String[] texts = text.split("\n");

            // Get top and bottom alignment values
            float fontAscent = pageFont.getAscent(_pageFontSize);
            float fontDescent = pageFont.getDescent(_pageFontSize);
            float fontHeight = currentPage.getFont().getSize();

            for (int line = 0; line < texts.length; line++) {
                boolean bHeader = headerOrFooter.isHeader();
                String curText = texts[line];

                // Get the X/Y for each text
                float leftX;
                float bottomY;
                float containerHeight;
                if (bHeader) {
                    leftX = currentPage.getLeftMargin();
                    bottomY = currentPage.getBottomMargin() + currentPage.getContentAreaHeight() - (line * fontHeight);
                    // The vertical box is the band between the header margin and the top margin
                    // (or footer margin and bottom margin), and each line is centered in that band
                    // height.
                    containerHeight = currentPage.getTopMargin() - currentPage.getHeaderMargin();
                } else {
                    leftX = currentPage.getLeftMargin();
                    bottomY = currentPage.getFooterMargin() + (((texts.length - 1) - line) * fontHeight);
                    containerHeight = currentPage.getBottomMargin() - currentPage.getFooterMargin();
                }

                // Remove carriage returns left over from line splitting.
                curText = curText.replaceAll("\r", "");

                // measure the text width with the mapped fonts
                float textWidth = pageFont.getTextWidth(curText, _pageFontSize, getPDFont(pageFont), getPDFont(pageFont.getTTEFont()));

                HorizontalAlignment horizontalAlignment = getHeaderFooterAlignment(bHeader, headerOrFooter.getType());
                Pair<Float, Float> textStartCoordinates =
                        calculatePosition(fontAscent, fontDescent, textWidth,
                                leftX, bottomY,
                                _pageTextWidth, containerHeight,
                                horizontalAlignment, VerticalAlignment.CENTER);
                doRenderText(curText, pageFont, _pageFontSize, Color.black, textStartCoordinates);

                //Add underline for header/footer.
                if ((currentPage.getFont().getUnderlineStyle().equals(UnderlineStyle.NONE)) == false) {
                    addUnderline(currentPage.getFont().getUnderlineStyle(), _pageFontSize, fontDescent,
                            textWidth, textStartCoordinates);
                }
            }
        } catch (IOException e) {
            throw new EngineException(e);
        }
    }

    @Override
    public void _renderText(Text text) throws EngineException {
        try {
            Font font = text.getFont();

            // set mapping font
            PDFBoxFontWrapper textFont = PDFBoxFontMapper.getFont(font.getName(), font.isBold(), font.isItalic());
            // A font that PDFBoxFontMapper cannot map aborts the whole render with an
            // EngineException.
            if (textFont == null) {
                throw new EngineException("Can't map font " + font.getName());
            }

            // Excel cell does not allow \n or \r text, so replace them.
            String contentText = text.getText();
            // Line breaks are removed, not split, so "a\nb" is drawn as "ab" on a single line.
            contentText = contentText.replaceAll("\n", "");
            contentText = contentText.replaceAll("\r", "");

            // get the font metrics and the text width
            float textFontSize = font.getSize();
            float fontAscentHeight = textFont.getAscent(textFontSize);
            float fontDescentHeight = textFont.getDescent(textFontSize);
            float textWidth = textFont.getTextWidth(contentText, textFontSize, getPDFont(textFont),
                                                    getPDFont(textFont.getTTEFont()));

            // calculate the start coordinates

            // get the target container in which this text is to be rendered
            Container textContainer = text.getContainer();
            float containerLeftX = convertX(textContainer.getOrigin().getX());
            // The container origin is its top-left corner; subtracting the height gives the bottom
            // edge in PDF coordinates, e.g. origin y 100, height 20, page height 842, top margin
            // 36 gives 706 - 20 = 686.
            float containerBottomY = convertY(textContainer.getOrigin().getY()) - textContainer.getHeight();
            Pair<Float, Float> textStartCoordinates =
                    calculatePosition(fontAscentHeight, fontDescentHeight, textWidth,
                            containerLeftX, containerBottomY,
                            textContainer.getWidth(), textContainer.getHeight(),
                            text.getHorizontalAlignment(), text.getVerticalAlignment());

            //Add background color for text.
            //NOTE: Pay attention that this must be done before drawing text.
            if (text.getBackground().compareTo(Color.white) != 0) {
                // The rectangle covers the whole container, not just the text, and leaves the fill
                // color set to the background until doRenderText resets it.
                addTextBackgroundColor(text.getBackground(), containerLeftX, containerBottomY,
                        textContainer.getWidth(), textContainer.getHeight());
            }

            // render text on calculated position with specified color
            doRenderText(contentText, textFont, textFontSize, text.getForeground(), textStartCoordinates);

            //Add underline for text.
            if ((font.getUnderlineStyle().equals(UnderlineStyle.NONE)) == false) {
                addUnderline(font.getUnderlineStyle(), textFontSize, fontDescentHeight,
                        textWidth, textStartCoordinates);
            }
        } catch (IOException e) {
            throw new EngineException(e);
        }
    }

    @Override
    public void _renderLine(Line line) throws EngineException {
        if (line.getPenStyle() == PenStyle.DOUBLE){
            _pageLinePathFinderDouble.addToPath(line);
        } else {
            _pageLinePathFinderNotDouble.addToPath(line);
        }
    }

    @Override
    public void _renderImage(Image image) throws EngineException {
        try {
            PDImageXObject img = PDImageXObject.createFromByteArray(_doc, image.getData(),
                    image.getName());

            Container imageContainer = image.getContainer();

            // we will use the smallest ratio from x and y scales
            // so the image won't be too large for the box
            float scaleFactor = Math.min(imageContainer.getHeight() / img.getHeight(),
                    imageContainer.getWidth() / img.getWidth());
            _currentPageStream.drawImage(img, convertX(imageContainer.getOrigin().getX()),
                    convertY(imageContainer.getOrigin().getY()) - imageContainer.getHeight(),
                    img.getWidth() * scaleFactor, img.getHeight() * scaleFactor);
        } catch (IOException e) {
            // Any read or decode failure is reported as an unsupported image, without the
            // underlying IOException.
            throw new UnsupportedImageException();
        }
    }


    @Override
    public void _endPage() throws EngineException {
        try {
            // render the collected lines
            doRenderLines();

            // close the page and clean up
            _currentPageStream.close();
        } catch (IOException e) {
            throw new EngineException(e);
        }
    }

    @Override
    public void _endDocument() throws EngineException {
        try {
            _doc.save(outputStream);
            _doc.close();
        } catch (IOException e) {
            throw new EngineException(e);
        }
    }
    
    /**
     * Returns the text start point (x, baseline y) in PDF coordinates for a box given by its
     * bottom-left corner, width and height. Horizontally, LEFT and any other value keep the left
     * edge; for a box at x 50, width 200 and text width 80, CENTER gives 50 + 100 - 40 = 110 and
     * RIGHT gives 50 + 200 - 80 = 170.
     */
    private Pair<Float, Float> calculatePosition(float fontAscentHeight, float fontDescentHeight,  float textWidth,
                                                 float containerLeftX, float containerBottomY,
                                                 float containerWidth, float containerHeight,
                                                 HorizontalAlignment horizontalAlignment,
                                                 VerticalAlignment verticalAlignment)
            throws IOException {
        //Calculate start X coordinate.
        float startX = containerLeftX;
        if (horizontalAlignment == HorizontalAlignment.CENTER) {
            startX += ((containerWidth / 2.0f) - (textWidth / 2.0f));
        } else if (horizontalAlignment == HorizontalAlignment.RIGHT) {
            startX += (containerWidth - textWidth);
        }

        //Calculate start Y coordinate.
        float startY;
        // Used only by CENTER: with bottom 100, height 20, ascent 8 and descent 2, the start y is
        // 100 + 10 - 5 = 105.
        float textHeight = fontAscentHeight + fontDescentHeight;
        //Start at baseline-y and decrease that position with font descent height.
        startY = containerBottomY - fontDescentHeight;
        // The *_BASELINE values put the baseline exactly on the top, middle or bottom line of the
        // box, ignoring font metrics; any value not listed keeps the descent-based default.
        if (verticalAlignment == VerticalAlignment.TOP) {
            //Start with baseline and calculate baseline-to-top height for that
            //container and then use that height with container's bottom-y to get start-y.
            startY = containerBottomY + containerHeight - fontAscentHeight;
        } else if (verticalAlignment == VerticalAlignment.CENTER) {
            //Start with baseline and calculate center height for that container
            //and then use that height with container's bottom-y to get start-y.
            startY = containerBottomY + (containerHeight / 2.0f) - (textHeight / 2.0f);
        } else if (verticalAlignment == VerticalAlignment.TOP_BASELINE) {
            startY = containerBottomY + containerHeight;
        } else if (verticalAlignment == VerticalAlignment.CENTER_BASELINE) {
            startY = containerBottomY + (containerHeight / 2.0f);
        } else if (verticalAlignment == VerticalAlignment.BOTTOM_BASELINE) {
            startY = containerBottomY;
        }

        return new Pair<Float, Float>(startX, startY);
    }

    /**
     * Draws one run of text at the given start point with the given color; the wrapper's writeText
     * does the glyph output using the cached PDFonts.
     */
    private void doRenderText(String text, PDFBoxFontWrapper font, float fontSize, Color foregroundColor,
                                        Pair<Float, Float> textStartCoordinates)   throws IOException {
        // hard bold
        if (font.useArtificialBold() || (font.getTTEFont() != null && font.getTTEFont().useArtificialBold())) {
            _currentPageStream.setLineWidth(fontSize / 30f);
        }

        _currentPageStream.beginText();
        _currentPageStream.newLineAtOffset(textStartCoordinates.first.floatValue(),
                textStartCoordinates.second.floatValue());

        PDColor textColor = convertRGBColor(foregroundColor);
        _currentPageStream.setNonStrokingColor(textColor);
        // Both fill and stroke colors are set, so stroked glyph outlines and any underline drawn
        // next share the text color.
        _currentPageStream.setStrokingColor(textColor);

        font.writeText(_doc, _currentPageStream, text, fontSize, textStartCoordinates, getPDFont(font), getPDFont(font.getTTEFont()));

        _currentPageStream.endText();
    }

    /**
     * Returns the PDFont for a wrapper, loading it into the current document only on first use; a
     * null wrapper gives null so a missing TTE font passes through.
     */
    private PDFont getPDFont(PDFBoxFontWrapper fontWrapper) throws IOException {
        if (fontWrapper == null) {
            return null;
        }

        String fontName = fontWrapper.getName();
        if (_pdFontMap.containsKey(fontName)) {
            return _pdFontMap.get(fontName);
        } else {
            PDFont pdFont = fontWrapper.getPDFont(_doc, true);
            _pdFontMap.put(fontName, pdFont);
            return pdFont;
        }
    }

    /**
     * Strokes all collected paths in three passes: plain lines, then double lines at full width,
     * then thinner white lines over the double ones. The white pass must come last, since painting
     * it first would let the outer strokes cover it.
     */
    private void doRenderLines() throws IOException, EngineException {
        //Draw the main paths like original Excel file does.
        Iterator<LinkedList<LinePathFinder.Point>> pathsIter =
                _pageLinePathFinderNotDouble.getPathIterator();
        while (pathsIter.hasNext()) {
            LinkedList<LinePathFinder.Point> curPath = pathsIter.next();
            LinePathFinder.Point[] curPathArray =
                    curPath.toArray(new LinePathFinder.Point[curPath.size()]);

            //Add lines with corners to remove gaps for thick lines.
            drawAllLinesWithCorners(curPathArray, false);
        }

        //Draw regular paths, but for double lines, then the white line on top.
        pathsIter = _pageLinePathFinderDouble.getPathIterator();
        while (pathsIter.hasNext()) {
            LinkedList<LinePathFinder.Point> curPath = pathsIter.next();
            LinePathFinder.Point[] curPathArray =
                    curPath.toArray(new LinePathFinder.Point[curPath.size()]);

            //Add lines with corners to remove gaps for thick lines.
            drawAllLinesWithCorners(curPathArray, false);
        }

        //Draw white thin paths only for double lines.
        pathsIter = _pageLinePathFinderDouble.getPathIterator();
        while (pathsIter.hasNext()) {
            LinkedList<LinePathFinder.Point> curPath = pathsIter.next();
            LinePathFinder.Point[] curPathArray =
                    curPath.toArray(new LinePathFinder.Point[curPath.size()]);

            //Add lines with corners to remove gaps for thick lines.
            //We pass boolean value as doDoubleLineWhite so we could
            //draw these lines as white.
            drawAllLinesWithCorners(curPathArray, true);
        }
    }

    /**
     * A path of n points draws n - 1 segments, each from the previous point to the current one; a
     * path with one point draws nothing.
     */
    private void drawAllLinesWithCorners(LinePathFinder.Point[] path, boolean doDoubleLineWhite)
            throws IOException, EngineException {
        _currentPageStream.setLineCapStyle(LINE_BUTT_CAP_STYLE);
        _currentPageStream.setLineJoinStyle(LINE_MITER_JOIN_STYLE);

        //Each segment runs from the previous point to the current one.
        for (int i=1; i<path.length; i++) {
            //Add current line.
            LinePathFinder.Point curPoint = path[i];
            float curSize = mapPenSize(curPoint.penSize);
            float penSize = curSize;
            Color curColor = curPoint.color;
            if (doDoubleLineWhite) {
                //The white inner line is thinner than the outer line.
                penSize = curSize / 2.5f;
                curColor = Color.white;
            }
            // The first and last flags let drawOneLine trim the two open ends of the path
            // differently from the inner joints.
            drawOneLine(curPoint, path[i-1], curColor, penSize, i==1, i==path.length-1);
        }
    }

    /**
     * Strokes one segment between two points in source coordinates. Equal x values mean vertical;
     * any other pair is drawn as horizontal, using the last point's y at the start and the current
     * point's y at the end.
     */
    private void drawOneLine(LinePathFinder.Point curPoint, LinePathFinder.Point lastPoint,
                             Color curColor, float penSize,
                             boolean firstInPath, boolean lastInPath)
            throws IOException, EngineException {

        // Defaults apply when a caller passes a null color or -1 as the width.
        if (curColor == null) {
            curColor = curPoint.color;
        }
        if (penSize == -1.0f) {
            penSize = mapPenSize(curPoint.penSize);
        }

        setLineAttributes(curPoint.penStyle, curColor);
        _currentPageStream.setLineWidth(penSize);

        //Add some construction code for lines to fill the line corner gaps.
        if (lastPoint.x == curPoint.x) {
            //Vertical line.
            int direction = 1;
            if (curPoint.y < lastPoint.y) {
                direction = -1;
            }

            //Make the start of the line at the middle of the thickness.
            float yCornerStart = lastPoint.y - (penSize / 2.0f) * direction;

            //If this is the first item in path, then add 1/5 of the size.
            if (firstInPath) {
                // The open start is instead moved inward by one fifth of the mapped width, 0.15
                // for THIN, using the full mapped size even for white inner lines.
                yCornerStart = lastPoint.y
                        + (mapPenSize(curPoint.penSize) / 2.5f / 2.0f) * direction;
            }
            _currentPageStream.moveTo( convertX(lastPoint.x), convertY(yCornerStart));

            //Make the end of the line at the middle of the thickness.
            float yCornerEnd = curPoint.y + (penSize / 2.0f) * direction;

            //If this is the last item in path, then subtract 1/5 of the size.
            if (lastInPath) {
                // Direction is measured in source coordinates where y grows downward; convertY
                // flips it afterwards, so the sign stays consistent.
                yCornerEnd = curPoint.y
                        - (mapPenSize(curPoint.penSize) / 2.5f / 2.0f) * direction;
            }
            _currentPageStream.lineTo(convertX(curPoint.x), convertY(yCornerEnd));
        } else {
            //Horizontal line.
            int direction = 1;
            if (curPoint.x < lastPoint.x) {
                direction = -1;
            }

            //Make the start of the line at the middle of the thickness.
            float xCornerStart = lastPoint.x - (penSize / 2.0f) * direction;

            //If this is the first item in path, then add 1/5 of the size.
            if (firstInPath) {
                xCornerStart = lastPoint.x
                        + (mapPenSize(curPoint.penSize) / 2.5f / 2.0f) * direction;
            }
            _currentPageStream.moveTo( convertX(xCornerStart), convertY(lastPoint.y));

            //Make the end of the line at the middle of the thickness.
            float xCornerEnd = curPoint.x + (penSize / 2.0f) * direction;

            //If this is the last item in path, then subtract 1/5 of the size.
            if (lastInPath) {
                xCornerEnd = curPoint.x
                        - (mapPenSize(curPoint.penSize) / 2.5f / 2.0f) * direction;
            }
            _currentPageStream.lineTo(convertX(xCornerEnd), convertY(curPoint.y));
        }
        _currentPageStream.stroke();
    }

    /**
     * Sets the stroke color and dash pattern for a line; the caller sets the width afterwards.
     */
    private void setLineAttributes(PenStyle penStyle, Color color) throws IOException, EngineException {
        _currentPageStream.setStrokingColor(convertRGBColor(color));

        // set the pattern for the line
        if (penStyle.equals(PenStyle.DOUBLE) || penStyle.equals(PenStyle.CONTINUOUS)) {
            // An empty dash array with phase 0 gives a solid stroke.
            _currentPageStream.setLineDashPattern(new float[0], 0);
        } else {
            float[] dash = null;

            if (penStyle == PenStyle.DASH) {
                // A single value means equal on and off lengths, so DASH is 10 on, 10 off; DOT
                // uses 4 on, 4 off.
                dash = new float[] { 10 };
            } else if (penStyle == PenStyle.DASH_DOT) {
                dash = new float[] { 10, 4, 4, 4 };
            } else if (penStyle == PenStyle.DASH_DOT_DOT) {
                dash = new float[] { 10, 4, 4, 4, 4, 4 };
            } else if (penStyle == PenStyle.DOT) {
                dash = new float[] { 4 };
            } else if (penStyle == PenStyle.SLANT_DASH_DOT) {
                dash = new float[] { 10, 4, 4, 4 };
            }

            // A style not listed above leaves the dash pattern from the previous stroke in place.
            if (dash != null) {
                _currentPageStream.setLineDashPattern(dash, 0);
            }
        }
    }

    /**
     * Add background color for the text
     */
    private void addTextBackgroundColor(Color backgroundColor, float containerLeftX, float containerBottomY,
                                        float containerWidth, float containerHeight) throws IOException {
        // Filled before the text is drawn so the glyphs paint on top of it.
        _currentPageStream.setNonStrokingColor(convertRGBColor(backgroundColor));
        _currentPageStream.addRect(containerLeftX, containerBottomY, containerWidth, containerHeight);
        _currentPageStream.fill();
    }

    private void addUnderline(UnderlineStyle underlineStyle, float fontSize,  float fontDescentHeight,
                              float textWidth, Pair<Float, Float> textStartCoordinates) throws IOException {
        // The width scales with the font size, e.g. 12 pt gives 0.75, but never drops below 0.15,
        // so 2 pt gives 0.15 rather than 0.125.
        float underlineWidth = fontSize / 16;
        //Lets make sure it is min size.
        if (underlineWidth < 0.15f) {
            underlineWidth = 0.15f;
        }
        float textX = textStartCoordinates.first.floatValue();
        float textY = textStartCoordinates.second.floatValue();
        float doubleGap = underlineWidth * 2;
        float right = textX + textWidth;

        // Strokes use the stroke color set last by doRenderText, so the underline matches the
        // text.
        _currentPageStream.setLineWidth(underlineWidth);
        if (underlineStyle.equals(UnderlineStyle.SINGLE)) {
            // Plain styles sit one point above the accounting styles, whose line lies at baseline
            // plus descent.
            float y = textY + fontDescentHeight + 1;

            _currentPageStream.moveTo(textX, y);
            _currentPageStream.lineTo(right, y);
            _currentPageStream.stroke();
        } else if (underlineStyle.equals(UnderlineStyle.SINGLE_ACCOUNTING)) {
            float y = textY + fontDescentHeight;

            _currentPageStream.moveTo(textX, y);
            _currentPageStream.lineTo(right, y);
            _currentPageStream.stroke();
        } else if (underlineStyle.equals(UnderlineStyle.DOUBLE)) {
            float y = textY + fontDescentHeight + 1;

            _currentPageStream.moveTo(textX, y);
            _currentPageStream.lineTo(right, y);
            _currentPageStream.stroke();

            // The second line of a double underline lies twice the line width below the first,
            // e.g. 1.5 lower for 12 pt text.
            y -= doubleGap;
            _currentPageStream.moveTo(textX, y);
            _currentPageStream.lineTo(right, y);
            _currentPageStream.stroke();
        } else if (underlineStyle.equals(UnderlineStyle.DOUBLE_ACCOUNTING)) {
            float y = textY + fontDescentHeight;

            _currentPageStream.moveTo(textX, y);
            _currentPageStream.lineTo(right, y);
            _currentPageStream.stroke();

            y -= doubleGap;
            _currentPageStream.moveTo(textX, y);
            _currentPageStream.lineTo(right, y);
            _currentPageStream.stroke();
        }
    }

    // convert x and y coordinates from Excel container to PDF container
    private float convertX(float excelContainerX) {
        // Source x is measured from the left margin, so the margin is added to reach page
        // coordinates.
        return excelContainerX + currentPage.getLeftMargin();
    }

    private float convertY(float excelContainerY) {
        // Source y grows downward from the top margin while PDF y grows upward from the bottom,
        // e.g. page height 842, top margin 36 and y 100 give 706.
        return _pageHeight - excelContainerY - currentPage.getTopMargin();
    }

    // convert Excel color spec to PDColor
    private PDColor convertRGBColor(Color color) {
        // The spec packs red, green and blue in bits 16-23, 8-15 and 0-7; higher bits are masked
        // off.
        int rgbValue = color.getSpec();

        // extract r, g and b values
        // and since these are 0-255 values,
        // convert them to 0-1 values
        float r = ((rgbValue >>> 16) & 0x000000FF);
        float g = ((rgbValue >>> 8) & 0x000000FF);
        float b = ((rgbValue) & 0x000000FF);

        // Each 0-255 channel becomes 0-1, e.g. spec 0x336699 gives (0.2, 0.4, 0.6).
        return new PDColor(new float[] { r / 255, g / 255, b / 255 }, PDDeviceRGB.INSTANCE);
    }

    /**
     * Headers honor only HCENTER and HRIGHT and footers only FCENTER and FRIGHT; every other type,
     * including one meant for the other band, falls back to LEFT.
     */
    private HorizontalAlignment getHeaderFooterAlignment(boolean header, HeaderFooterType type) {
        HorizontalAlignment ha = HorizontalAlignment.LEFT;
        if (header) {
            if (type == HeaderFooterType.HCENTER) {
                ha = HorizontalAlignment.CENTER;
            } else if (type == HeaderFooterType.HRIGHT) {
                ha = HorizontalAlignment.RIGHT;
            }
        } else {
            if (type == HeaderFooterType.FCENTER) {
                ha = HorizontalAlignment.CENTER;
            } else if (type == HeaderFooterType.FRIGHT) {
                ha = HorizontalAlignment.RIGHT;
            }
        }
        return ha;
    }

    // map Excel pen sizes to PDF line widths
    private float mapPenSize(PenSize size) throws UnsupportedPenSizeException {
        if (size == PenSize.HAIRLINE) {
            return 0.15f;
        } else if (size == PenSize.THIN) {
            return 0.75f;
        } else if (size == PenSize.MEDIUM) {
            return 1.75f;
        } else if (size == PenSize.THICK) {
            return 2.7f;
        }

        // we didn't match any of the enums
        throw new UnsupportedPenSizeException();
    }

    /**
     * Closes whatever the previous document left open, so running the engine again does not keep
     * the old stream and document alive.
     */
    private void closeResources() throws IOException {
        if (_currentPageStream != null) {
            _currentPageStream.close();
        }
        if (_doc != null) {
            _doc.close();
        }
    }
}
