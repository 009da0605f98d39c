package com.pelvonia.asteria.pdf.engine;

import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.pdf.document.Document;
import com.pelvonia.asteria.pdf.document.HeaderOrFooter;
import com.pelvonia.asteria.pdf.document.Image;
import com.pelvonia.asteria.pdf.document.Line;
import com.pelvonia.asteria.pdf.document.Page;
import com.pelvonia.asteria.pdf.document.Text;

import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * The <code>PDFRenderingEngine</code> class is an abstract class for different PDF
 * rendering engines, engines that use 3rd party packages such as iText or PDF Box
 * need to implement this abstract class, and provide methods such as <code>renderText</code>
 * and <code>renderImage</code>
 *
 */
public abstract class PDFRenderingEngine
{			
	/** The page that is currently being rendered */
	protected Page currentPage;

	/** The document that is being rendered currently */
	protected Document currentDocument;
	
	protected static final String CREATOR = "Asteria PDF Rendering Engine"; 
	protected static final float DASH_WIDTH = 10f;
	protected static final float SPACE_WIDTH = 4f;
	protected static final float DOT_WIDTH = 4f;
	protected static final float HAIRLINE_WIDTH = 0.15f;
	protected static final float THIN_WIDTH = 0.75f;
	protected static final float MEDIUM_WIDTH = 1.75f;	
	protected static final float THICK_WIDTH = 2.7f;
	protected static final float DOUBLE_LINE_GAP_DIVISOR = 2.5f;
	
	/** The output stream to which the PDF is rendered */
	protected OutputStream outputStream;
	
	/**
	 * Used for logging information
	 */
	protected ILogger rendererLogger;
	
	/**
	 * Creates a new PDF rendering engine, the engine should provide a write 
	 * the PDF to the given stream
	 * 
	 * @param output the output stream to which PDF should be written
	 */
	public PDFRenderingEngine(final OutputStream output)
	{
		outputStream = output;
	}
	
	/**
	 * Creates a new PDF rendering engine, the engine should provide a write 
	 * the PDF to the given stream and log info using the given logger
	 * 
	 * @param output the output stream to which PDF should be written
	 * @param logger the logger to use for logging rendering info
	 */
	public PDFRenderingEngine(final OutputStream output, final ILogger logger)
	{
		outputStream = output;
		rendererLogger = logger;
	}

	/**
	 * Indicates that rendering of a document has begun
	 * 
	 * @param doc the document that is to be rendered
	 * @throws EngineException if something goes wrong with the actual rendering
	 */
	public void beginDocument(final Document doc) throws EngineException
	{
		// Only one document may be open at a time; endDocument clears this.
		if (this.currentDocument != null)
		{
			throw new EngineSequenceException();
		}
		this.currentDocument = doc;
		try
		{
			_beginDocument();
		}
		catch (EngineException e)
		{
			// Cleared on failure so beginDocument can be called again.
			this.currentDocument = null;
			throw e;
		}
	}
	
	/**
	 * Indicates that rendering of a document has begun, an abstract method
	 * called by <code>beginDocument</code>
	 * 
	 * @throws EngineException if something goes wrong with the actual rendering
	 */
	public abstract void _beginDocument() throws EngineException;
		
	/**
	 * Indicates that rendering of a page has begun
	 * 
	 * @param page the page that is to be rendered
	 * @throws EngineException if something goes wrong with the actual rendering
	 */
	public final void beginPage(final Page page) throws EngineException
	{
		if (this.currentPage != null)
		{
			throw new EngineSequenceException();
		}
		
		// Set before _beginPage so the subclass can read currentPage and currentDocument;
		// beginDocument must therefore come first.
		this.currentPage = page;
		_beginPage(page);
	}
	
	/**
	 * Indicates that rendering of a page has begun, an abstract method called
	 * by the <code>beginPage</code> call.
	 * 
	 * @param page the page that is to be rendered
	 * @throws EngineException if something goes wrong with the actual rendering
	 */
	public abstract void _beginPage(final Page page) throws EngineException;
	
	/**
	 * renders the header or footer on the page
	 * 
	 * @param headerOrFooter the header or footer that should be rendered
	 * @param pageNo the current page number
	 * @param totalPages the total number of pages in the document
	 * @throws EngineException if something goes wrong with the actual rendering
	 */
	public final void renderHeaderOrFooter(final HeaderOrFooter headerOrFooter, 
			int pageNo, int totalPages) throws EngineException
	{
		if (this.currentPage == null)
		{
			throw new EngineSequenceException();
		}
		
		// Null or empty text is skipped, so subclasses never receive it.
		if (headerOrFooter.getText() != null)
		{
			if (headerOrFooter.getText().length() > 0)
			{
				_renderHeaderOrFooter(headerOrFooter, pageNo, totalPages);
			}
		}
	}
	
	/**
	 * an abstract method that renders the header or footer on the page
	 * the <code>renderHeaderOrFooter</code> method
	 * 
	 * @param headerOrFooter the header or footer that should be rendered
	 * @param pageNo the current page number
	 * @param totalPages the total number of pages in the document
	 * @throws EngineException if something goes wrong with the actual rendering
	 */
	public abstract void _renderHeaderOrFooter(final HeaderOrFooter headerOrFooter, 
			int pageNo, int totalPages) throws EngineException;
		
	/**
	 * Replaces tokens in text to there actual values
	 * 
	 * @param text the text containing '&amp;' tokens
	 * @param pageNo the page number used when the page has none
	 * @param totalPages the page count used when the page has none
	 * @return the text with the supported tokens replaced
	 * @throws EngineException
	 */
	protected String replaceTokens(final String text, int pageNo, int totalPages) 
		throws EngineException
	{
		// Replaces '&' tokens: &P page, &N total pages, &A page name, &D date, &T time, && a
		// literal '&'. Example: "Page &P of &N" with pageNo 3, totalPages 10 and no page values
		// gives "Page 3 of 10".
		final StringBuilder response = new StringBuilder();
		// Text without '&' is returned unchanged.
		if (text.indexOf(TOKEN_AND) == -1)
		{
			return text;	
		}
		boolean replaceTarget = false;
		final StringBuilder debugMessage = new StringBuilder();
		Date now = new Date();
		// A page time of 0 means the current time is used.
		if (currentPage.getTime() != 0)
		{
			now = new Date(currentPage.getTime());
		}
		for (int i = 0 ; i < text.length() ; ++i)
		{
			final char c = text.charAt(i);
			if (!replaceTarget && (c == TOKEN_AND))
			{				
				replaceTarget = true;
			}
			else
			{
				if (replaceTarget)
				{
					switch (c)
					{
						case TOKEN_K :	
							debugMessage.append("The font color is unsupported.\n");
							// Skips the six characters that follow &K.
							i += 6;
							break;
						case TOKEN_A :		
							if (currentPage.getName() != null)
							{
								response.append(currentPage.getName());
							}
							break;
						case TOKEN_P :												
							response.append(Integer.toString(currentPage.getPage() != 0 ? currentPage.getPage() : pageNo));
							break;
						case TOKEN_N :		
							response.append(Integer.toString(currentPage.getTotalPages() != 0 ? currentPage.getTotalPages() : totalPages));
							break;
						case TOKEN_D :								
							response.append(dateFormat.format(now));
							break;
						case TOKEN_T :
							response.append(timeFormat.format(now));
							break;
						default:
							if (c == TOKEN_AND)
							{
								response.append(TOKEN_AND);
							}
							else if (c == TOKEN_DOUBLE_QUOTE) 
							{
								debugMessage.append("The font family and the font styel are unsupported.\n");							
								// Skips up to and including the closing quote; with no closing
								// quote the rest of the text is dropped.
								while ((i != text.length() - 1) && 
										(text.charAt(i + 1) != TOKEN_DOUBLE_QUOTE))
								{
									++i;
								}						
								++i;								
							}
							else if (Character.isDigit(c))
							{
								debugMessage.append("The font size is unsupported.\n");							
								// Consumes the whole run of digits after '&'.
								while ((i != text.length() - 1) && 
										Character.isDigit(text.charAt(i + 1))) 
								{
									++i;
								}						
							}

							else if (i != text.length() - 1)// check that we have one more char
							{
								final char nextChar = text.charAt(i + 1);
								if (nextChar == TOKEN_L ||
										nextChar == TOKEN_C ||
										nextChar == TOKEN_R ||
										nextChar == TOKEN_E ||
										nextChar == TOKEN_X ||
										nextChar == TOKEN_Y ||
										nextChar == TOKEN_B ||
										nextChar == TOKEN_I ||
										nextChar == TOKEN_U ||
										nextChar == TOKEN_S ||
										nextChar == TOKEN_F)
								{
									debugMessage.append("&").append(c).append(" is unsupported token.\n");							
								}
								else
								{
									debugMessage.append("&").append(c).append(" is unknown token.\n");							
								}
							}
							// Unrecognised tokens are dropped from the output and only logged. A
							// lone '&' at the end of the text is dropped as well.
							break;
					}
					replaceTarget = false;
				}
				else
				{
					response.append(c);
				}
			}
		}		
		if (debugMessage.length() > 0)
		{
			// All messages for one call are logged together.
			debugInfo(debugMessage.toString());
		}
		return response.toString();
	}
	
	/**
	 * Logs the given debug message using the provided logger
	 * 
	 * @param message the message to log
	 */
	protected void debugInfo(final String message)
	{
		if (rendererLogger != null)
		{
			rendererLogger.debug(message);
		}
	}
	
	/**
	 * Renders text using the current font
	 * 
	 * @param text the text that is to be rendered
	 * @throws EngineException if something goes wrong with the actual rendering
	 */
	public final void renderText(final Text text) throws EngineException
	{
		if (this.currentPage == null)
		{
			throw new EngineSequenceException();
		}
		
		if (text.getText() != null)
		{
			if (text.getText().length() > 0)
			{
				_renderText(text);
			}
		}
	}
	
	/**
	 * Renders text using the current font, an abstract method called by the 
	 * <code>renderText</code> method
	 * 
	 * @param text the text that is to be rendered
	 * @throws EngineException if something goes wrong with the actual rendering
	 */
	public abstract void _renderText(final Text text) throws EngineException;
	

	/**
	 * Renders a line on the current page
	 * 
	 * @param line the line to render
	 * @throws EngineException if something goes wrong with the actual rendering
	 */
	public final void renderLine(final Line line) throws EngineException
	{
		if (this.currentPage == null)
		{
			throw new EngineSequenceException();
		}
		
		_renderLine(line);
	}
	
	/**
	 * Renders a line on the curent page, this method is abstract, and it is 
	 * called by the <code>renderLine</code> method
	 * 
	 * @param line the line to render
	 * @throws EngineException if something goes wrong with the actual rendering
	 */
	public abstract void _renderLine(final Line line) throws EngineException;
	

	/**
	 * Renders an image on the curent page at the given location
	 * 
	 * @param image the image to render
	 * @throws EngineException
	 */
	public final void renderImage(final Image image) throws EngineException
	{
		if (this.currentPage == null)
		{
			throw new EngineSequenceException();
		}
		_renderImage(image);
	}
	
	/**
	 * Renders an image on the curent page at the given location, this is an
	 * abstract method called by <code>renderImage</code>.
	 * 
	 * @param image the image to render
	 * @throws EngineException
	 */
	public abstract void _renderImage(final Image image) throws EngineException;
	
	/**
	 * Called when a page is to be finished, i.e. the rendering of the page us 
	 * ended
	 * 
	 * @throws EngineException if something goes wrong with the actual rendering
	 */
	public final void endPage() throws EngineException
	{
		if (this.currentPage == null)
		{
			throw new EngineSequenceException();
		}
		_endPage();
		// Cleared only after _endPage succeeds, so a failed end leaves the page open.
		this.currentPage = null;
	}
	
	/**
	 * Called when a page is to be finished, i.e. the rendering of the page us 
	 * ended, this is an abstract method called by <code>endPage</code>
	 * 
	 * @throws EngineException if something goes wrong with the actual rendering
	 */
	public abstract void _endPage() throws EngineException;
		
	/**
	 * Called when document rendering is to completed
	 * 
	 * @throws EngineException if something goes wrong with the actual rendering
	 */
	public final void endDocument() throws EngineException
	{
		// The lock is static, so endDocument runs for only one engine at a time across all
		// instances.
		synchronized (sync)
		{
			if (this.currentDocument == null)
			{
				throw new EngineSequenceException();
			}
			
			_endDocument();
			this.currentDocument = null;
		}
	}
	
	/**
	 * Called when document rendering is to completed
	 * 
	 * @throws EngineException if something goes wrong with the actual rendering
	 */
	public abstract void _endDocument() throws EngineException;

	/**
	 * Gets the output stream at which one should write the PDF file
	 */
	public OutputStream getOutputStream()
	{
		return outputStream;
	}
		
	private static Object sync = new Object();
	
	/**
	 * Formatters are per instance because DateFormat is not thread-safe; both use the short style
	 * of the default locale.
	 */
	private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	
	private static final char TOKEN_AND = '&';
	private static final char TOKEN_DOUBLE_QUOTE = '"';
	
	private static final char TOKEN_A = 'A';
	private static final char TOKEN_D = 'D';
	private static final char TOKEN_T = 'T';
	private static final char TOKEN_P = 'P';
	private static final char TOKEN_N = 'N';
	private static final char TOKEN_K = 'K';
	
	private static final char TOKEN_L = 'L';
	private static final char TOKEN_C = 'C';
	private static final char TOKEN_R = 'R';
	private static final char TOKEN_E = 'E';
	private static final char TOKEN_X = 'X';
	private static final char TOKEN_Y = 'Y';
	private static final char TOKEN_B = 'B';
	private static final char TOKEN_I = 'I';
	private static final char TOKEN_U = 'U';
	private static final char TOKEN_S = 'S';
	private static final char TOKEN_F = 'F';

}
