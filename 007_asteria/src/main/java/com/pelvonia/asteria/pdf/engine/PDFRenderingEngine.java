/*
 * Base class for PDF renderers. Public final methods check the call order against currentDocument
 * and currentPage, then delegate to the abstract underscore hooks that subclasses implement. The
 * expected order is beginDocument, then for each page beginPage, header, footer, text, line and
 * image calls, and endPage, then endDocument. Any call out of order raises
 * EngineSequenceException. replaceTokens gives subclasses a shared expansion of ampersand tokens
 * for header and footer text.
 */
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

public abstract class PDFRenderingEngine {
	
	protected static final String CREATOR = "Asteria PDF Rendering Engine";
	protected static final float DASH_WIDTH = 10F;
	protected static final float SPACE_WIDTH = 4F;
	protected static final float DOT_WIDTH = 4F;
	protected static final float HAIRLINE_WIDTH = 0.15F;
	protected static final float THIN_WIDTH = 0.75F;
	protected static final float MEDIUM_WIDTH = 1.75F;
	protected static final float THICK_WIDTH = 2.7F;
	
	protected static final float DOUBLE_LINE_GAP_DIVISOR = 2.5F;
	protected static final float UNDERLINE_DIVISOR = 16;
	protected static final float BOLD_OUTLINE_DIVISOR = 30;

	protected OutputStream outputStream;
	/**
	 * Non-null from beginDocument until endDocument completes.
	 */
	protected Document currentDocument;
	/**
	 * Non-null from beginPage until endPage completes, and render calls require it.
	 */
	protected Page currentPage;
	
	protected ILogger rendererLogger;
	
	public PDFRenderingEngine(OutputStream output) {
		super();
		this.outputStream = output;
	}
	
	public PDFRenderingEngine(OutputStream output, ILogger logger) {
		super();
		this.outputStream = output;
		this.rendererLogger = logger;
	}
	
	/**
	 * Rejects a second document before the first has ended. If the hook throws EngineException,
	 * the document is cleared so beginDocument can be called again.
	 */
	public void beginDocument(Document doc) throws EngineException {
		if (this.currentDocument != null) {
			throw new EngineSequenceException();
		}
		currentDocument = doc;
		try {
			this._beginDocument();
		} catch (EngineException e) {
			currentDocument = null;
			throw e;
		}
	}
	
	public abstract void _beginDocument() throws EngineException ;
	
	
	/**
	 * currentPage is set before the hook runs and is not cleared if the hook throws.
	 */
	public final void beginPage(Page page) throws EngineException {
		if (currentPage != null) {
			throw new EngineSequenceException();
		}
		currentPage = page;
		this._beginPage(page);
	}
	
	abstract public void _beginPage(Page page) throws EngineException;
	
	public final void renderHeaderOrFooter(HeaderOrFooter headerOrFooter, int pageNo, int totalPages) throws EngineException {
		if (currentPage == null) {
			throw new EngineSequenceException();
		}
		// A null or empty text skips the hook; the page check still runs first.
		if (headerOrFooter.getText() == null || headerOrFooter.getText().length() <= 0) {
			return;
		}
		this._renderHeaderOrFooter(headerOrFooter, pageNo, totalPages);
	}
	
	abstract public void _renderHeaderOrFooter(HeaderOrFooter headerOrFooter, int pageNo, int totalPages) throws EngineException;

	/**
	 * Expands ampersand tokens. Example: "Page &P of &N" with pageNo 3, totalPages 10 and a page
	 * whose own numbers are 0 gives "Page 3 of 10". A doubled ampersand yields one ampersand.
	 * Font, size and color tokens, and any other letters, are dropped and reported through
	 * debugInfo. A trailing lone ampersand is dropped.
	 */
	protected String replaceTokens(String text, int pageNo, int totalPages) throws EngineException {
		StringBuilder response = new StringBuilder();
		
		if (text.indexOf(TOKEN_AND) == -1) {
			return text;
		}
		
		boolean replaceTarget = false;
		StringBuilder debugMessage = new StringBuilder();
		Date now = new Date();
		// A nonzero page time replaces the current time for date and time tokens.
		if (currentPage.getTime() != 0L) {
			now = new Date(currentPage.getTime());
		}

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (replaceTarget == false && c == TOKEN_AND) {
				replaceTarget = true;
				continue;
			}
			if (replaceTarget == true) {
				switch (c) {
					case TOKEN_N:
						// The page's own total, when nonzero, takes precedence over the argument.
						response.append(Integer.toString(currentPage.getTotalPages() != 0 ? currentPage.getTotalPages() : totalPages));
						break;
					case TOKEN_P:
						response.append(Integer.toString(currentPage.getPage() != 0? currentPage.getPage() : pageNo));
						break;
					case TOKEN_K:
						debugMessage.append("The font color is unsupported.\n");
						// Together with the loop increment, this skips the six characters after K.
						i += 6;
						break;
					case TOKEN_A:
						if (currentPage.getName() != null) {
							response.append(currentPage.getName());
						}
						break;
					case TOKEN_D :
						response.append(dateFormat.format(now));
						break;
					case TOKEN_T :
						response.append(timeFormat.format(now));
						break;
					default: 
						if (c == TOKEN_AND) {
							response.append(TOKEN_AND);
						} else if (c == TOKEN_DOUBLE_QUOTE) {
							debugMessage.append("The font family and the font styel are unsupported.\n");
							// Stops on the character before the closing quote; the i++ below and
							// the loop increment then pass the quote. Without a closing quote, the
							// rest of the text is consumed.
							while (i != (text.length() - 1)) {
								if (text.charAt(i+1) == TOKEN_DOUBLE_QUOTE) {
									break;
								}
								i++;
							}
							i++;
						} else if (Character.isDigit(c)) {
							debugMessage.append("The font size is unsupported.\n");
							// Consumes the whole run of digits after the ampersand.
							while (i != (text.length() - 1)) {
								if (!Character.isDigit(text.charAt(i+1))) {
									break;
								}
								i++;
							}
						} else if (i != (text.length() - 1)) {
							char nextChar = text.charAt(i + 1);
							// Only the wording of the debug message depends on the character that
							// follows; the token letter is dropped either way.
							if (nextChar == TOKEN_L || nextChar == TOKEN_C || nextChar == TOKEN_R 
									|| nextChar == TOKEN_E || nextChar == TOKEN_X || nextChar == TOKEN_Y
									|| nextChar == TOKEN_B || nextChar == TOKEN_I || nextChar == TOKEN_U
									|| nextChar == TOKEN_S || nextChar == TOKEN_F) {
								debugMessage.append('&').append(c).append(" is unsupported token.\n");
							} else {
								debugMessage.append('&').append(c).append(" is unknown token.\n");
							}
						}
						break;
				}
				// Every character after an ampersand ends token mode, whether or not it was
				// recognised.
				replaceTarget = false;
			} else {
				response.append(c);
			}
		}

		if (debugMessage.length() > 0) {
			this.debugInfo(debugMessage.toString());
		}
		return response.toString();
	}
	
	/**
	 * Does nothing when the engine was built without a logger.
	 */
	protected void debugInfo(String message) {
		if (rendererLogger != null) {
			rendererLogger.debug(message);
		}
	}
	
	public final void renderText(Text text) throws EngineException {
		if (currentPage == null) {
			throw new EngineSequenceException();
		}
		if (text.getText() == null || text.getText().length() <= 0) {
			return;
		}
		this._renderText(text);
	}
	
	abstract public void _renderText(Text text) throws EngineException;
	
	public final void renderLine(Line line) throws EngineException
	{
		if (currentPage == null) {
			throw new EngineSequenceException();
		}
		this._renderLine(line);
	}
	
	abstract public void _renderLine(Line line) throws EngineException;
	
	public final void renderImage(Image image) throws EngineException {
		if (currentPage == null) {
			throw new EngineSequenceException();
		}
		this._renderImage(image);
	}
	
	abstract public void _renderImage(Image image) throws EngineException;
	
	/**
	 * currentPage is cleared only after the hook returns, so a failing _endPage leaves the page
	 * open.
	 */
	public final void endPage() throws EngineException {
		if (currentPage == null) {
			throw new EngineSequenceException();
		}
		this._endPage();
		currentPage = null;
	
	}
	
	abstract public void _endPage() throws EngineException;
	
	public final void endDocument() throws EngineException {
		// The lock is static, so endDocument calls on different engine instances run one at a
		// time.
		synchronized (sync) {
			if (currentDocument == null) {
				throw new EngineSequenceException();
			}

			_endDocument();
			currentDocument = null;
		}
	}
	
	abstract public void _endDocument() throws EngineException;

	public OutputStream getOutputStream() {
		return outputStream;
	}
	
	private static Object sync = new Object();

	/**
	 * Short date and time formats in the default locale, used by the D and T tokens.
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
