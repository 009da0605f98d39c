/*
 * Turns the abstract page model into a PDF with iText. The base class's final methods check the
 * call order, then call the underscore methods here. The first _beginPage builds the iText
 * document and writer on the inherited output stream, applies any encryption from the current
 * document's settings, and opens it. Every later page only resizes and starts a new page. The doc,
 * writer, cb and pageRect fields are shared across calls, so _beginPage must run before any render
 * call. Text and image boxes are flipped from top-down content coordinates to PDF's bottom-up page
 * space by the translate helpers, while lines are drawn through a Graphics2D.
 */
package com.pelvonia.asteria.pdf.engine;

import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.pdf.document.Container;
import com.pelvonia.asteria.pdf.document.Font;
import com.pelvonia.asteria.pdf.document.HeaderFooterType;
import com.pelvonia.asteria.pdf.document.HeaderOrFooter;
import com.pelvonia.asteria.pdf.document.HorizontalAlignment;
import com.pelvonia.asteria.pdf.document.Image;
import com.pelvonia.asteria.pdf.document.Line;
import com.pelvonia.asteria.pdf.document.Location;
import com.pelvonia.asteria.pdf.document.Page;
import com.pelvonia.asteria.pdf.document.PageLayout;
import com.pelvonia.asteria.pdf.document.PageSize;
import com.pelvonia.asteria.pdf.document.PenSize;
import com.pelvonia.asteria.pdf.document.PenStyle;
import com.pelvonia.asteria.pdf.document.SecurityInfo;
import com.pelvonia.asteria.pdf.document.Text;
import com.pelvonia.asteria.pdf.document.UnderlineStyle;
import com.pelvonia.asteria.pdf.document.VerticalAlignment;
import com.pelvonia.asteria.pdf.font.FontMapper;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.FontSelector;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The <code>IiTextRenderingEngine</code> class is a  rendering engine for rendering
 * PDF files using the open source iText package
 * 
 */
public class IiTextRenderingEngine extends PDFRenderingEngine
{
	/**
	 * Null until the first _beginPage. All later pages reuse this instance, and it is closed in
	 * _endDocument.
	 */
	private Document doc;
	private PdfWriter writer;
	/**
	 * Direct-content canvas of the writer. Every drawing call for text, fills, underlines, images
	 * and line graphics goes through it.
	 */
	private PdfContentByte cb;
	/**
	 * Size of the page now being rendered, already rotated for landscape. The y flip and the
	 * Graphics2D size both read it, so it must be set before any render call.
	 */
	private Rectangle pageRect;
	
	/**
	 * @see PDFRenderingEngine#PDFRenderingEngine(OutputStream)
	 */
	public IiTextRenderingEngine(OutputStream output) 
	{
		super(output);
	}

	/**
	 * @see PDFRenderingEngine#PDFRenderingEngine(OutputStream, ILogger)
	 */
	public IiTextRenderingEngine(OutputStream output, ILogger logger)
	{
		super(output, logger);
	}
	
	/**
	 * @see PDFRenderingEngine#_beginDocument()
	 */
	public void _beginDocument() throws EngineException
	{		
	} 	
	
	/**
	 * @see PDFRenderingEngine#_beginPage(Page)
	 */
	public void _beginPage(final Page page) throws EngineException
	{
		// Unknown page sizes throw UnsupportedPageSizeException here, before any iText object is
		// created.
		pageRect = mapPageSize(page.getPageSize());
		if (page.getPageLayout() == PageLayout.LANDSCAPE)
		{
			// Rotating swaps width and height, so a portrait 595 x 842 rectangle becomes 842 x
			// 595.
			pageRect = pageRect.rotate();
		}
		// Only the first page creates the document, so only its margins become the iText document
		// margins.
		if (this.doc == null)
		{
			this.doc = new Document(pageRect, page.getLeftMargin(),
					page.getRightMargin(), page.getTopMargin(), page.getBottomMargin());
			try 
			{
				writer = PdfWriter.getInstance(doc, outputStream);
				
				// Without settings or security info, the PDF is written unencrypted.
				if ((currentDocument.getSettings() != null) && (currentDocument.getSettings().getSecurityInfo() != null))
				{
					final SecurityInfo info = currentDocument.getSettings().getSecurityInfo();
					final Integer encryption = info.getEncryption();
					
					// 2 means no encryption
					if (encryption.intValue() != 2)
					{
						// Starts at 0 so that only the actions the settings allow are added to the
						// mask passed to setEncryption.
						int permissions = 0;
						if (info.isAllowAnnotations())
						{
							permissions |= 0x20; // modify annotations
						}
						if (info.isAllowCopy())
						{
							permissions |= 0x10; // copy
						}
						if (info.isAllowModification())
						{
							permissions |= 8; // modify contents
						}
						if (info.isAllowPrint())
						{
							permissions |= 0x804; // printing
						}
						// 1 selects strong encryption
						writer.setEncryption(
								encryption.intValue() == 1,
								info.getUserPassword(),
								info.getOwnerPassword(),
								permissions);

					
					}
				}
				
				writer.open();
				cb = writer.getDirectContent();
			} 
			catch (DocumentException e) 
			{
				// The iText error is wrapped, and EngineException.getMessage returns its message.
				throw new EngineException (e);
			}
			doc.addCreator(CREATOR);
			doc.open();
		}
		try
		{
			// A new page size only applies to the next page, so it is set before newPage. This
			// lets each page have its own size and orientation.
			doc.setPageSize(pageRect);
			doc.newPage();
		}
		catch (DocumentException e)
		{
			throw new EngineException (e);
		}
	}
	
	/**
	 * @see PDFRenderingEngine#_renderImage(Image)
	 */
	public void _renderImage(final Image image) throws EngineException
	{
		try
		{
			// The translated container has its origin at the lower-left corner in PDF space.
			final Container c = translateContentContainer(image.getContainer());
		  final com.lowagie.text.Image img = com.lowagie.text.Image.getInstance(image.getData());
		  img.setAbsolutePosition(c.getLeft(), c.getTop());
		  // scaleToFit keeps the aspect ratio while shrinking or growing the image into the box.
		  img.scaleToFit(c.getWidth(), c.getHeight());
		  cb.addImage(img);
		}
		catch (DocumentException e)
		{
			// Both failures become UnsupportedImageException, which has no message and keeps no
			// cause.
			throw  new UnsupportedImageException();			
		}
		catch (IOException e)
		{
			throw  new UnsupportedImageException();
		}
	}
	
	
	/**
	 * Draws a line as two parallel bands by cutting a narrower stroke out of the full-width one.
	 * For THICK (2.7) the gap is 2.7 / 2.5 = 1.08, which leaves two bands of 0.81 each.
	 */
	private static class DoubleLineStroke implements Stroke
	{
		private float lineWidth;
		private float spaceWidth;
		
		public DoubleLineStroke(final float lineWidth)
		{
			this.lineWidth = lineWidth;
			spaceWidth = lineWidth / DOUBLE_LINE_GAP_DIVISOR;
		}

		public Shape createStrokedShape(final Shape shape)
		{
	    final BasicStroke fullStroke = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
	    // The square cap makes the cut reach past the line's ends, so the two bands stay separate
	    // there too.
	    final BasicStroke halfStroke = new BasicStroke(spaceWidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL);
	    final Area fullArea = new Area(fullStroke.createStrokedShape(shape));
	    final Area halfArea = new Area(halfStroke.createStrokedShape(shape));
	    final Area result = new Area(fullArea);
	    result.subtract(halfArea);
	    return result;
		}
	}
	
	
	/**
	 * @see PDFRenderingEngine#_renderLine(Line)
	 */
	public void _renderLine(final Line line) throws EngineException
	{    
    // This Graphics2D uses a top-left origin with y growing downward over the whole page, so line
    // coordinates need no y flip.
    final Graphics2D g2 = cb.createGraphics(pageRect.width(), pageRect.height());
    
    // Unknown pen sizes throw UnsupportedPenSizeException.
    final float penWidth = mapPenSize(line.getPenSize());
    
    // A null dash gives a solid line. A one-element array alternates that length on and off, so
    // DOT is 4 on and 4 off.
    float[] dash = null;
    if (line.getPenStyle() == PenStyle.DASH)
    {
    	dash = new float[] { DASH_WIDTH };
    }
    else if (line.getPenStyle() == PenStyle.DASH_DOT)
    {
    	dash = new float[] { DASH_WIDTH, SPACE_WIDTH, DOT_WIDTH, SPACE_WIDTH };
    }
    else if (line.getPenStyle() == PenStyle.DASH_DOT_DOT)
    {
    	dash = new float[] { DASH_WIDTH, SPACE_WIDTH, DOT_WIDTH, SPACE_WIDTH, DOT_WIDTH, SPACE_WIDTH };
    }
    else if (line.getPenStyle() == PenStyle.DOT)
    {
    	dash = new float[] { DOT_WIDTH };
    }
    else if (line.getPenStyle() == PenStyle.SLANT_DASH_DOT)
    {
    	// SLANT_DASH_DOT uses the same pattern as DASH_DOT.
    	dash = new float[] { DASH_WIDTH, SPACE_WIDTH, DOT_WIDTH, SPACE_WIDTH };
    }    
    
		// Line coordinates are relative to the content area. Adding the margins gives page
		// coordinates, so xStart 50 with a 36 left margin draws at 86.
		final float xStart = line.getxStart() + currentPage.getLeftMargin();
		final float yStart = line.getyStart() + currentPage.getTopMargin();
    final float xEnd = line.getxEnd() + currentPage.getLeftMargin();
    final float yEnd = line.getyEnd() + currentPage.getTopMargin();
    
    cb.saveState();
    g2.setColor(new Color(line.getColor().getSpec()));
    if (line.getPenStyle() == PenStyle.DOUBLE)
    {
    	g2.setStroke(new DoubleLineStroke(penWidth));
    }
    else
    {
    	g2.setStroke(new BasicStroke(penWidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 10f, dash, 0f));
    }
    g2.draw(new Line2D.Float(xStart, yStart, xEnd, yEnd));
    // Disposing writes the drawing into cb, so it must happen before restoreState.
    g2.dispose();
    cb.restoreState();
	}	
		
	/**
	 * Shared by body text and headers/footers, with the container already in bottom-up page space.
	 * Position comes from font metrics and the two alignments. If the font cannot be mapped to an
	 * iText font with a base font, it throws with the font name.
	 */
	private void doRenderText(final String text, final Font font,
			final com.pelvonia.asteria.pdf.document.Color background,
			final com.pelvonia.asteria.pdf.document.Color foreground, final Container container,
			HorizontalAlignment horizontalAlignment,
			VerticalAlignment verticalAlignment)
		throws EngineException
	{
		com.lowagie.text.Font pf = FontMapper.getFont(
				font.getName(),
				font.getSize(),
				font.isBold(), 
				font.isItalic());
		if ((pf != null) && (pf.getBaseFont() != null))
		{
			final Location l = container.getOrigin();
			final float ascent = pf.getBaseFont().getFontDescriptor(BaseFont.ASCENT, font.getSize());
			final float descent = pf.getBaseFont().getFontDescriptor(BaseFont.DESCENT, font.getSize());
			final float textHeight = ascent + descent;
			final float textWidth = pf.getBaseFont().getWidthPoint(text, font.getSize());

			float textX = container.getLeft();
			if (horizontalAlignment == HorizontalAlignment.CENTER)
			{
				// Centering example: left 36, width 200, text width 60 gives 36 + 100 - 30 = 106.
				textX = container.getLeft() + (container.getWidth() / 2) - (textWidth / 2);
			}
			else if (horizontalAlignment == HorizontalAlignment.RIGHT)
			{
				textX = container.getRight() - textWidth;
			}
			
			// Any alignment not listed below keeps this default. The baseline variants use only
			// container edges or the midpoint, with no font metrics.
			float textY = container.getTop() - descent;
			if (verticalAlignment == VerticalAlignment.TOP)
			{
				textY = container.getBottom() - ascent;
			}
			else if (verticalAlignment == VerticalAlignment.CENTER)
			{
				textY = container.getTop() + (container.getHeight() / 2) - (textHeight / 2);
			}
			else if (verticalAlignment == VerticalAlignment.TOP_BASELINE)
			{
				textY = container.getBottom();
			}
			else if (verticalAlignment == VerticalAlignment.CENTER_BASELINE)
			{
				textY = container.getTop() + (container.getHeight() / 2);
				
			}
			else if (verticalAlignment == VerticalAlignment.BOTTOM_BASELINE)
			{
				textY = container.getTop();

			}
			
			// The background is filled only when it is not white. Headers and footers pass white,
			// so they never get a fill.
			if (background.compareTo(com.pelvonia.asteria.pdf.document.Color.white) != 0)
			{
				cb.setColorFill(new java.awt.Color(background.getSpec()));
				cb.rectangle(l.getX(), l.getY(), container.getWidth(), container.getHeight());
				cb.fill();
			}
			final java.awt.Color foreCol = new java.awt.Color (foreground.getSpec());
			cb.setColorFill(foreCol);
			cb.setColorStroke(foreCol);
			final ColumnText ct = new ColumnText(cb);
			// The column starts at textX and runs 100 points past the measured width. Its height
			// is the container height, and it is left-aligned because textX already holds the
			// alignment.
			ct.setSimpleColumn(textX, textY, textX + textWidth + 100, 
					textY - container.getHeight(), 0, Element.ALIGN_LEFT);
			final com.lowagie.text.Font eudc = FontMapper.getEudcFont(pf);
			if (eudc != null)
			{
				// Characters the font lacks are taken from the EUDC font.
				final FontSelector fs = new FontSelector();
				// pf is added first, so it wins for every character it has.
				fs.addFont(pf);
				fs.addFont(eudc);
				ct.addText(fs.process(text));
			}
			else
			{
				ct.addText(new Phrase(text, pf));
			}
			try
			{
				ct.go();
			}
			catch (DocumentException e)
			{
				throw new EngineException(e);
			}
			if (font.getUnderlineStyle() != UnderlineStyle.NONE)
			{
				// Thickness is size / 16 with a floor of 0.15. A 12 pt font gives 0.75, and a 2 pt
				// font gives 0.125, which is raised to 0.15.
				float underlineWidth = font.getSize() / 16f;
				if (underlineWidth < 0.15f)
				{
					underlineWidth = 0.15f;
				}
				// The second line of a double underline sits two thicknesses lower, so 1.5 below
				// for 12 pt.
				final float doubleGap = underlineWidth * 2;
				final float right = textX + textWidth;
				cb.setLineWidth(underlineWidth);
				// Forces a solid underline regardless of any earlier dash setting on cb.
				cb.setLineDash(0);
				if (font.getUnderlineStyle() == UnderlineStyle.SINGLE)
				{
					// Plain underlines sit one point above the accounting variants.
					final float y = textY + descent + 1;
					cb.moveTo(textX, y);
					cb.lineTo(right, y);
				}
				else if (font.getUnderlineStyle() == UnderlineStyle.SINGLE_ACCOUNTING)
				{
					final float y = textY + descent;
					cb.moveTo(textX, y);
					cb.lineTo(right, y);
				}
				else if (font.getUnderlineStyle() == UnderlineStyle.DOUBLE)
				{
					float y = textY + descent + 1;
					cb.moveTo(textX, y);
					cb.lineTo(right, y);
					y -= doubleGap;
					cb.moveTo(textX, y);
					cb.lineTo(right, y);
				}
				else if (font.getUnderlineStyle() == UnderlineStyle.DOUBLE_ACCOUNTING)
				{
					float y = textY +  descent;
					cb.moveTo(textX, y);
					cb.lineTo(right, y);
					y -= doubleGap;
					cb.moveTo(textX, y);
					cb.lineTo(right, y);
				}	
				// One stroke call draws every subpath added above.
				cb.stroke();
			}
			
						
		}
		else
		{
			throw new EngineException("Can't map font " + font.getName());
		}		
	}
	
	/**
	 * @see PDFRenderingEngine#_renderHeaderOrFooter(HeaderOrFooter, int, int)
	 */
	public void _renderHeaderOrFooter(final HeaderOrFooter hf, int pageNo, int totalPages)
		throws EngineException
	{	
		
		// Header and footer text is always centered vertically. Types other than the center and
		// right ones stay left-aligned.
		VerticalAlignment va = VerticalAlignment.CENTER;
		HorizontalAlignment ha = HorizontalAlignment.LEFT;
		Container container;
		
		if (hf.isHeader())
		{
			// Built directly in bottom-up page space. The band sits on top of the content area and
			// is top margin minus header margin tall, so 72 and 36 give a 36-point band.
			container = new Container(new Location(currentPage.getLeftMargin(),
					currentPage.getBottomMargin() + currentPage.getContentAreaHeight()),
			currentPage.getContentAreaWidth(), currentPage.getTopMargin() -	
			currentPage.getHeaderMargin());
			if (hf.getType() == HeaderFooterType.HCENTER)
			{
				ha = HorizontalAlignment.CENTER;
			}
			else if (hf.getType() == HeaderFooterType.HRIGHT)
			{
				ha = HorizontalAlignment.RIGHT;
			}
		}
		else
		{
			// The footer band starts at the footer margin above the page bottom and reaches up to
			// the bottom margin.
			container = new Container(new Location(currentPage.getLeftMargin(),
					currentPage.getFooterMargin()),
			currentPage.getContentAreaWidth(), currentPage.getBottomMargin() -	
			currentPage.getFooterMargin());
			if (hf.getType() == HeaderFooterType.FCENTER)
			{
				ha = HorizontalAlignment.CENTER;
			}
			else if (hf.getType() == HeaderFooterType.FRIGHT)
			{
				ha = HorizontalAlignment.RIGHT;
			}
		}		

		// Page number and total are used only when the page itself does not set them.
		final String text = replaceTokens(hf.getText(), pageNo, totalPages);		
		doRenderText(text, currentPage.getFont(), com.pelvonia.asteria.pdf.document.Color.white,
				com.pelvonia.asteria.pdf.document.Color.black, 
				container, ha, va);		
	} 	
	
	/**
	 * @see PDFRenderingEngine#_renderText(Text)
	 */
	public void _renderText(final Text text) throws EngineException
	{
		// Body text boxes are in content coordinates, so they are translated before layout.
		doRenderText(text.getText(), text.getFont(), text.getBackground(), 
				text.getForeground(), translateContentContainer(text.getContainer()), 
				text.getHorizontalAlignment(), text.getVerticalAlignment());
	}

	/**
	 * @see PDFRenderingEngine#_endPage()
	 */
	public void _endPage() throws EngineException
	{
	}
	
	/**
	 * @see PDFRenderingEngine#_endDocument()
	 */
	public void _endDocument() throws EngineException
	{
		// Closing the iText document finishes the PDF on the output stream.
		this.doc.close();
	}
	
	private float translatePageX(final float x)
	{
		return x;
	}
	
	/**
	 * Flips a top-down y into PDF's bottom-up space. On an 842-point page, y 100 becomes 742.
	 */
	private float translatePageY(final float y)
	{
		return pageRect.height() - y;
	}
	
	private Location translatePageLocation(final Location l)
	{
		return new Location(translatePageX(l.getX()), translatePageY(l.getY()));
	}
	
	private float translateContentX(final float x)
	{
		return translatePageX(x) + currentPage.getLeftMargin();
	}
	
	private float translateContentY(final float y)
	{
		// Flips the y, then moves below the top margin. With y 100 and margin 72 on an 842-point
		// page, the result is 670.
		return translatePageY(y) - currentPage.getTopMargin();
	}
	
	private Location translateContentLocation(final Location l)
	{
		return new Location(translateContentX(l.getX()), translateContentY(l.getY()));
	}
	
	/**
	 * Returns a box whose origin is its lower-left corner in PDF space. With the example above and
	 * height 20, the origin y is 650.
	 */
	private Container translateContentContainer(final Container c)
	{
		final Location newOrigin = translateContentLocation(c.getOrigin());
		return new Container(new Location(newOrigin.getX(),
				newOrigin.getY() - c.getHeight()), c.getWidth(), c.getHeight());
	}
	
	/**
	 * Only the eight listed sizes map to iText rectangles. Any other value, null included, throws
	 * UnsupportedPageSizeException.
	 */
	private Rectangle mapPageSize(final PageSize size) throws UnsupportedPageSizeException
	{
		if (size == PageSize.A3)
		{
			return com.lowagie.text.PageSize.A3;
		}
		else if (size == PageSize.A4)
		{
			return com.lowagie.text.PageSize.A4;
		}
		else if (size == PageSize.A5)
		{
			return com.lowagie.text.PageSize.A5;
		}
		else if (size == PageSize.B4)
		{
			return com.lowagie.text.PageSize.B4;
		}
		else if (size == PageSize.B5)
		{
			return com.lowagie.text.PageSize.B5;
		}
		else if (size == PageSize.LEGAL)
		{
			return com.lowagie.text.PageSize.LEGAL;
		}
		else if (size == PageSize.LETTER)
		{
			return com.lowagie.text.PageSize.LETTER;
		}
		else if (size == PageSize.NOTE)
		{
			return com.lowagie.text.PageSize.NOTE;
		}
		else
		{
			throw new UnsupportedPageSizeException();
		}
	}
	
	/**
	 * Maps the four pen sizes to stroke widths in points. Any other value throws
	 * UnsupportedPenSizeException.
	 */
	private float mapPenSize(final PenSize size) throws UnsupportedPenSizeException
	{
		if (size == PenSize.HAIRLINE)
		{
			return HAIRLINE_WIDTH;
		}
		else if (size == PenSize.THIN)
		{
			return THIN_WIDTH;
		}
		else if (size == PenSize.MEDIUM)
		{
			return MEDIUM_WIDTH;
		}
		else if (size == PenSize.THICK)
		{
			return THICK_WIDTH;
		}
		else
		{
			throw new UnsupportedPenSizeException();
		}
	}
	
}
