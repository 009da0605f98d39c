/*
 * Renders positioned form items (text boxes, diagonal-line boxes and images) into a PDF with the
 * com.lowagie iText API. setPaperData builds the Document and PdfWriter from a Paper, applies
 * viewer preferences, permissions and encryption, adds an optional watermark and opens the
 * document. After that, the add methods draw into the writer's direct content and newPage advances
 * the page, until close finishes the file. Items give top-down coordinates, which every draw call
 * flips against the shared pageheight field. The header and footer flags decide which item groups
 * are skipped, and the page counters feed the text written by writeText.
 */
package com.pelvonia.asteria.flowlibrary3.component.engine;

import com.pelvonia.asteria.flowlibrary3.component.document.object.ImageItem;
import com.pelvonia.asteria.flowlibrary3.component.document.object.Item;
import com.pelvonia.asteria.flowlibrary3.component.document.object.Paper;
import com.pelvonia.asteria.flowlibrary3.component.document.object.SlantItem;
import com.pelvonia.asteria.flowlibrary3.component.document.object.Watermark;
import com.pelvonia.asteria.flowlibrary3.component.engine.font.FontInit;
import com.pelvonia.asteria.pdfbuilder2.util.EditString;
import com.pelvonia.asteria.pdfbuilder2.util.ObjectUtil;
import com.pelvonia.asteria.pdfbuilder2.util.ReaderUtil;
import com.pelvonia.asteria.util.Encrypt;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Holds one open PDF at a time. setPaperData must run before any add or newPage call, because
 * writer and pdfdocument stay null until then.
 */
public class PDFCreate {
	/**
	 * Created by setPaperData and reused by newPage and close.
	 */
	private Document pdfdocument = null;
	/**
	 * Supplies the direct content that every add method draws on, so it must exist before the
	 * first item is added.
	 */
	private PdfWriter writer = null;
	private PdfContentByte pdfcb = null;
	/**
	 * Width of the current page in points, taken from Paper.getXScale().
	 */
	private float pagewidth = 0;
	/**
	 * Height of the current page in points, used to turn an item's top-down y into PDF's bottom-up
	 * y; for example, with a height of 516, an item top at y=100 lands at 416. It stays 0 when
	 * setPaperData gets a null Paper, and only newPage(Paper) changes it afterwards.
	 */
	private float pageheight = 0;
	/**
	 * When false, items whose group is "0" are skipped by each add method.
	 */
	private boolean showHeader = true;
	/**
	 * When false, items whose group is "2" are skipped by each add method.
	 */
	private boolean showFooter = true;
	
	/**
	 * 전체페이지수를 지정하고 현재 페이지번호를 1로 설정한다.
	 * 
	 * @param size 전체페이지수
	 */
	public void setPageSize(int size){
		// Delegates so that a single-argument call always restarts numbering at page 1.
		this.setPageSize(size, 1);
	}
	
 	/**
 	 * 전체페이지수와 현재 페이지번호를 지정한다.
 	 * 
 	 * @param size 전체페이지수
 	 * @param now 현재 페이지번호
 	 */
	public void setPageSize(int size, int now){
		// Both values are read by writeText on every text write, so they should be set before
		// items with page-number text are added.
		this.pagesize = size;
		this.nowpage = now;
	}
	
	// page번호를 표시하기 위해 전체페이지수를 둔다.
	private int pagesize = 0;
	
	// 현재 페이지 번호
	private int nowpage = 1;
	
	/**
	 * Only takes effect if set before setPaperData, because the watermark is added to the document
	 * just before it is opened.
	 */
	private Watermark watermark = null;
	public void setWatermark(Watermark wmark){
		this.watermark = wmark;
	}
	
	/**
	 * 용지 정보를 설정하고 OutputStream 으로 출력할 PDF 문서를 연다.
	 * 
	 * @param paperdata
	 * @param os 
	 */
	public void setPaperData(Paper paperdata, OutputStream os) {
		// The DocumentException catch below is empty, so a failure anywhere in this block leaves
		// the document unopened and pdfcb null without telling the caller.
		try {
			// Paper holds every value as a String; each is parsed here, so a non-numeric scale or
			// margin throws NumberFormatException, which the DocumentException catch does not
			// handle.
			if (paperdata != null) {
				//용지 너비 설정  
				pagewidth = Float.parseFloat(paperdata.getXScale());
				
				//용지 높이 설정 
				pageheight = Float.parseFloat(paperdata.getYScale()); 
				 
				// 페이지 구성 
				pdfdocument = new Document(new Rectangle(pagewidth, pageheight), 
						Float.parseFloat(paperdata.getLeftSpace()), Float.parseFloat(paperdata.getRightSpace()),Float.parseFloat(paperdata.getUpperSpace()), Float.parseFloat(paperdata.getUnderSpace())); 
				
				//머리글 여부 설정
				if (paperdata.getShowHeader().equals("true"))
					showHeader = true;
				else
					showHeader = false;
				
				//끝글 여부 설정
				if (paperdata.getShowFooter().equals("true"))
					showFooter = true;
				else
					showFooter = false;
			}
			else {
				// Without a Paper, the library's default page size and margins are used and both
				// header and footer are shown. pageheight is not set on this path.
				pdfdocument = new Document();
				showHeader = true;
				showFooter = true;
			}
			// The writer must be bound to the document before it is opened, so viewer preferences
			// and encryption can still be applied below.
			writer = PdfWriter.getInstance(pdfdocument,os);
			if (paperdata != null) {
				// set viewer preferences;
				int viewpreferences = 0;
				// Each known layout code (0 to 3) sets one flag bit; any other code sets none. The
				// three groups of flags are passed in three separate setViewerPreferences calls,
				// with the accumulator reset between them.
				int pdflayout = Integer.parseInt(paperdata.getPDFLayout());
				if (pdflayout == 0) {
					viewpreferences |= 1;
				}
				else if (pdflayout == 1) {
					viewpreferences |= 2;
				}
				else if (pdflayout == 3) {
					viewpreferences |= 8;
				}
				else if (pdflayout == 2) {
					viewpreferences |= 4;
				}
				writer.setViewerPreferences(viewpreferences);
				viewpreferences = 0;
				
				// Codes 0 to 2 each set one bit. Every other code sets the 0x80 bit, and codes 3,
				// 4 and 5 add one extra bit each, so a code of 6 or a negative code yields only
				// 0x80.
				int pdfmode = Integer.parseInt(paperdata.getPDFMode());
				if (pdfmode == 0) {
					viewpreferences |= 0x10;
				}
				else if (pdfmode == 1) {
					viewpreferences |= 0x20;
				}
				else if (pdfmode == 2) {
					viewpreferences |= 0x40;
				}
				else {
					viewpreferences |= 0x80;
					if (pdfmode == 3) {
						viewpreferences |= 0x2000;
					}
					else if (pdfmode == 4) {
						viewpreferences |= 0x4000;
					}
					else if (pdfmode == 5) {
						viewpreferences |= 0x8000;
					}
				}
				writer.setViewerPreferences(viewpreferences);
				viewpreferences = 0;
				
				// Each boolean option is parsed with Boolean semantics, so only the text "true" in
				// any case turns its bit on; null or other text leaves it off.
				if (new Boolean(paperdata.getFitwindow()).booleanValue()) {
					viewpreferences |= 0x800;
				}
				if (new Boolean(paperdata.getHidemenubar()).booleanValue()) {
					viewpreferences |= 0x200;
				}
				if (new Boolean(paperdata.getHidetoolbar()).booleanValue()) {
					viewpreferences |= 0x100;
				}
				if (new Boolean(paperdata.getHidewindowui()).booleanValue()) {
					viewpreferences |= 0x400;
				}
				if (new Boolean(paperdata.getCenterwindow()).booleanValue()) {
					viewpreferences |= 0x1000;
				}
				writer.setViewerPreferences(viewpreferences);
				
				// Strength 2 skips encryption entirely. Strength 0 and 1 pick the boolean strength
				// argument of setEncryption. Any other value builds the permission mask but
				// applies no encryption.
				int strength = Integer.parseInt(paperdata.getStrength());
				
				if (strength != 2) {
					int allow = 0;
					// Permission bits are OR-ed from the four Paper flags; a flag left false
					// withholds that right from users who open with the user password.
					if (new Boolean(paperdata.getCopy()).booleanValue()  ) {
						allow |= com.lowagie.text.pdf.PdfWriter.AllowCopy;
					}
					if (new Boolean(paperdata.getPrint()).booleanValue()  ) {
						allow |= com.lowagie.text.pdf.PdfWriter.AllowPrinting;
					}
					if (new Boolean(paperdata.getContents()).booleanValue()) {
						allow |= com.lowagie.text.pdf.PdfWriter.AllowModifyContents;
					}
					if (new Boolean(paperdata.getAnnotations()).booleanValue() ) {
						allow |= com.lowagie.text.pdf.PdfWriter.AllowModifyAnnotations;
					}
					String ownerpass = paperdata.getOwnerPassword();
					String userpass = paperdata.getUserPassword();
					// Both passwords are stored encrypted and decrypted just before use. If a call
					// throws, the trace is printed and that password, plus any not yet reached,
					// stays in its stored form.
					try {
						ownerpass = Encrypt.decryptText(ownerpass,"ENCRYPTION_KEY_PLACEHOLDER");
						userpass = Encrypt.decryptText(userpass,"ENCRYPTION_KEY_PLACEHOLDER");
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
					if (strength == 0) {
						writer.setEncryption(false, userpass, ownerpass,  allow);
					}
					else if (strength == 1) {
						writer.setEncryption(true, userpass, ownerpass,  allow);
					}
				}
			}
            
            // The watermark image arrives as Base64 text. Its y is flipped against pageheight like
            // item coordinates. Any failure here is printed and the document still opens without a
            // watermark.
            if (watermark != null){
            	try {
            		com.lowagie.text.Watermark mark = new com.lowagie.text.Watermark(
            				Image.getInstance(ObjectUtil.getFileDataFromBASE64(watermark.getData()).toByteArray()), Integer.parseInt(watermark.getX()), pageheight - Integer.parseInt(watermark.getY()));
            		pdfdocument.add(mark);
            	}
            	catch(Exception ex) {
            		ex.printStackTrace();
            	}
            }
            
			// Opening must follow the encryption and watermark setup, since those are fixed once
			// the document is open.
			open();
			// pdfcb is taken only after open because the direct content is used for page drawing.
			pdfcb = writer.getDirectContent();
		}
		catch (DocumentException dex) {
		}
	}

	/**
	 * 용지 정보를 설정하고 파일 전체 경로로 출력할 PDF 문서를 연다.
	 * 
	 * @param paperdata
	 * @param filefullpath 
	 */
	public void setPaperData(Paper paperdata, String filefullpath) {
		try {
			// A missing directory or unwritable path surfaces as an unchecked RuntimeException
			// wrapping the IOException.
			setPaperData(paperdata, new FileOutputStream(new File(filefullpath)));
		}
		catch (IOException ioex) {
			throw new RuntimeException(ioex);
		}
	}
	
	private void open() {
        pdfdocument.open();
	}

	/**
	 * PDF의 새로운 페이지를 생성한다.
	 * 
	 * @throws DocumentException
	 */
	public void newPage() throws DocumentException {
		// nowpage is incremented alongside the library page break so that page-number text on the
		// new page is counted correctly.
		pdfdocument.newPage();
		nowpage++;
	}

	/**
	 * PDF의 새로운 페이지를 생성한다.
	 * 
	 * @param paperdata 새로운 페이지에 대한 용지정보
	 * 
	 * @throws DocumentException
	 */
	public void newPage(Paper paperdata) throws DocumentException {
		// The new size and margins are set before newPage, because iText applies them to the page
		// that follows. pageheight is updated too, so later items are flipped against the new
		// page's height.
		if (paperdata != null) {
			pagewidth = Float.parseFloat(paperdata.getXScale());
			pageheight = Float.parseFloat(paperdata.getYScale());
			pdfdocument.setPageSize(new Rectangle(pagewidth,pageheight));
			pdfdocument.setMargins(Float.parseFloat(paperdata.getLeftSpace()),Float.parseFloat(paperdata.getRightSpace()),Float.parseFloat(paperdata.getUpperSpace()),Float.parseFloat(paperdata.getUnderSpace()));
		}
		newPage();
	}

	/**
	 * 생성한 PDF 문서를 닫는다.
	 * 
	 */
	public void close() {
		// Must be the last call; it finishes the PDF output.
		pdfdocument.close();
	}
	
	/**
	 * 폰트매니저 클래스에서 폰트명의 BaseFont 얻어와 설정한다.
	 * 
	 * @param name 폰트명
	 * 
	 * @return 폰트에 대한 BaseFont 객체
	 */
	public BaseFont getBaseFont(String name) {
		// Lookup order is the TTC font map first, then FontFactory. If the TTC map itself is
		// missing, null is returned without trying FontFactory. Any exception is printed and also
		// yields null, which addItem then replaces with its fallback font.
		try {
			if (FontInit.getTTCFontMap() == null)
				return null;
			BaseFont bf = FontInit.getTTCFontMap().getBaseFont(name);
			if (bf != null)
				return bf;
	        else {
	            // The size 18 only serves to obtain a Font; only its BaseFont is returned, so the
	            // size does not matter.
	            Font ifont = FontFactory.getFont(name, BaseFont.CP1252, 18);
	            if (ifont != null)
	                return ifont.getBaseFont();
	            else
	                return null;
	        }
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 텍스트가 설정한 너비 안에서 표시될 수 있도록 알맞는 글자 사이즈를 산출한다.
	 * 
	 * @param bf BaseFont
	 * @param itemvalue 텍스트값
	 * @param width 너비값(pt)
	 * @param fontsize 초기 글자 사이즈
	 * 
	 * @return 변경된 폰트 사이즈
	 */
	public float getJustFontSize(BaseFont bf, String itemvalue, float width, float fontsize) {
		// Shrinks the size in 0.1-pt steps until the measured width fits. Since width scales
		// linearly with size, text 130 pt wide at size 12 in a 120-pt box stops at about 11.0. If
		// the width is still too wide once the size drops below zero, the method returns 0.1.
		float textWidth = bf.getWidthPoint(itemvalue, fontsize); 
        float size = fontsize;
		while(textWidth > width) {
			size -= 0.1f;
			if (size < 0) {
				return 0.1f;
			}
			textWidth = bf.getWidthPoint(itemvalue, size); 
		}
		return size;
	}
	
	/**
	 * 기울임라인 컴포넌트 아이템을 PDF문서상에 그린다. (배경, 테두리 및 기울임선)
	 * 
	 * @param item 기울임라인 컴포넌트 아이템
	 */
	public void addSlantItem(SlantItem item) {
		
		// Group "0" items are header items and group "2" items are footer items; they are dropped
		// here when the paper hides them.
		if (!showHeader && item.getGroup().equals(String.valueOf(0))){
			return;
		}
		if (!showFooter && item.getGroup().equals(String.valueOf(2))){
			return;
		}
		
		PdfContentByte cb2 = writer.getDirectContent();
		float x = Float.parseFloat(item.getX());
		float y = Float.parseFloat(item.getY());

		// The pen size may arrive as a style name instead of a number; ReaderUtil converts it in
		// that case.
		float pensize = 0;
		try {
			pensize = Float.parseFloat(item.getPenSize());
		}
		catch(NumberFormatException ex) {
			pensize = ReaderUtil.getPenSize(item.getPenSize());
		}
		float width = Float.parseFloat(item.getWidth());
		float height = Float.parseFloat(item.getHeight());
		
		// Half the pen width is used to inset the fill and the border so that a stroke centred on
		// the path stays inside the item's box.
		float pensizehalf = pensize /2;
		
		// The background is filled with a zero-width stroke of the same colour, over a rectangle
		// inset by half a pen. For an item at x=100, y=100, width 120, height 50 on a 516-pt page
		// with a 1-pt pen, the fill spans x 100.5 to 219.5 and y 366.5 to 415.5.
		Color c = new Color(Integer.parseInt(item.getBGcolor()));
		if (c != null) {
			cb2.setLineWidth(0);
			cb2.setColorStroke(c);
			cb2.setRGBColorFill(c.getRed(),c.getGreen(),c.getBlue());
			cb2.moveTo(x+pensizehalf,pageheight-y-height+pensizehalf);
			cb2.lineTo(x+pensizehalf,pageheight-y-pensizehalf);
			cb2.lineTo(x+width-pensizehalf,pageheight-y-pensizehalf);
			cb2.lineTo(x+width-pensizehalf,pageheight-y-height+pensizehalf);
			cb2.lineTo(x+pensizehalf,pageheight-y-height+pensizehalf);
			cb2.setRGBColorFill(c.getRed(),c.getGreen(),c.getBlue());
			cb2.closePathFillStroke();  
		}
		// Pen width and line colour are set after the fill so that they apply only to the border
		// and the diagonal.
		cb2.setLineWidth(pensize);
		cb2.setColorStroke(new Color(Integer.parseInt(item.getLineColor())));
		
		if (item.getLineStyle().equals("box")) {
			// A solid pen draws the box as one rectangle, while a patterned pen draws the four
			// sides separately through writeLine so each can carry the dash pattern.
			if (ReaderUtil.getLineStyle(item.getPenStyle()) == null){
				cb2.rectangle(x+pensizehalf,pageheight-y-height+pensizehalf, width-pensizehalf*2,height-pensizehalf*2);
			}
			else {
				writeLine(cb2,LINE_TYPE_HORIZONTAL,pageheight-y-pensizehalf,x+pensizehalf,x+width-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
				writeLine(cb2,LINE_TYPE_HORIZONTAL,pageheight-y-height+pensizehalf,x+pensizehalf,x+width-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
				writeLine(cb2,LINE_TYPE_VERTICAL,x+pensizehalf,pageheight-y-height+pensizehalf,pageheight -y-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
				writeLine(cb2,LINE_TYPE_VERTICAL,x+width-pensizehalf,pageheight-y-height+pensizehalf,pageheight -y-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
			}
		}
		else if (item.getLineStyle().equals("top")) {
			writeLine(cb2,LINE_TYPE_HORIZONTAL,pageheight-y-pensizehalf,x+pensizehalf,x+width-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
		}
		else if (item.getLineStyle().equals("under")) {
			writeLine(cb2,LINE_TYPE_HORIZONTAL,pageheight-y-height+pensizehalf,x+pensizehalf,x+width-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
		}
		else if (item.getLineStyle().equals("left")) {
			writeLine(cb2,LINE_TYPE_VERTICAL,x+pensizehalf,pageheight-y-height+pensizehalf,pageheight -y-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
		}
		else if (item.getLineStyle().equals("right")) {
			writeLine(cb2,LINE_TYPE_VERTICAL,x+width-pensizehalf,pageheight-y-height+pensizehalf,pageheight -y-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
		}
		else if (item.getLineStyle().equals("top_under")) {
			writeLine(cb2,LINE_TYPE_HORIZONTAL,pageheight-y-pensizehalf,x+pensizehalf,x+width-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
			writeLine(cb2,LINE_TYPE_HORIZONTAL,pageheight-y-height+pensizehalf,x+pensizehalf,x+width-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
		}
		else if (item.getLineStyle().equals("none")) {
		}
		
		// "left" runs the diagonal from the top-left corner to the bottom-right corner; every
		// other value runs it from the bottom-left corner to the top-right corner.
		if (item.getSlantType().equals("left")) {
			cb2.moveTo(x+pensizehalf,pageheight - y-pensizehalf);
			cb2.lineTo(x+width-pensizehalf,pageheight-y-height+pensizehalf);
		}
		else {
			cb2.moveTo(x+pensizehalf,pageheight-y-height+pensizehalf);
			cb2.lineTo(x+width-pensizehalf,pageheight-y-pensizehalf);
		}
		cb2.stroke();
	}
	
	/**
	 * 이미지를 설정된 컴포넌트 아이템의 위치에 삽입한다.
	 * 
	 * @param item 이미지가 삽입될 컴포넌트 아이템
	 * @param imagedata 삽입할 이미지 정보
	 */
	public void addItemImage(ImageItem item, String imagedata) {
		if (!showHeader && item.getGroup().equals(String.valueOf(0))){
			return;
		}
		if (!showFooter && item.getGroup().equals(String.valueOf(2))){
			return;
		}
		// Draws background and border the same way as addItem, then places the image inside the
		// box.
		PdfContentByte cb2 = writer.getDirectContent();
		float x = Float.parseFloat(item.getX());
		float y = Float.parseFloat(item.getY());
		
		float width = Float.parseFloat(item.getWidth());
		float height = Float.parseFloat(item.getHeight());
		float pensize = 0;
		
		try {
			pensize = Float.parseFloat(item.getPenSize());
		}
		catch(NumberFormatException ex) {
			pensize = ReaderUtil.getPenSize(item.getPenSize());
		}
		float pensizehalf = pensize / 2;
		Color c = new Color(Integer.parseInt(item.getBGcolor()));
		if (c != null) {
			cb2.setLineWidth(0);
			cb2.setColorStroke(c);
			cb2.setRGBColorFill(c.getRed(),c.getGreen(),c.getBlue());
			cb2.moveTo(x+pensizehalf,pageheight-y-height+pensizehalf);
			cb2.lineTo(x+pensizehalf,pageheight-y-pensizehalf);
			cb2.lineTo(x+width-pensizehalf,pageheight-y-pensizehalf);
			cb2.lineTo(x+width-pensizehalf,pageheight-y-height+pensizehalf);
			cb2.lineTo(x+pensizehalf,pageheight-y-height+pensizehalf);
			cb2.setRGBColorFill(c.getRed(),c.getGreen(),c.getBlue());
			cb2.closePathFillStroke();  
		}

		cb2.setLineWidth(pensize);
		cb2.setColorStroke(new Color(Integer.parseInt(item.getLineColor())));

		if (item.getLineStyle().equals("box")) {
			// Unlike addItem, the horizontal border lines here span the full box width (x to
			// x+width) and the vertical ones the full height, without the half-pen inset at their
			// ends.
			writeLine(cb2,LINE_TYPE_HORIZONTAL,pageheight-y-pensizehalf,x,x+width,ReaderUtil.getLineStyle(item.getPenStyle()));
			writeLine(cb2,LINE_TYPE_HORIZONTAL,pageheight-y-height+pensizehalf,x,x+width,ReaderUtil.getLineStyle(item.getPenStyle()));
			
			writeLine(cb2,LINE_TYPE_VERTICAL,x+pensizehalf,pageheight-y-height,pageheight -y,ReaderUtil.getLineStyle(item.getPenStyle()));
			writeLine(cb2,LINE_TYPE_VERTICAL,x+width-pensizehalf,pageheight-y-height,pageheight -y,ReaderUtil.getLineStyle(item.getPenStyle()));
		}
		else if (item.getLineStyle().equals("top")) {
			writeLine(cb2,LINE_TYPE_HORIZONTAL,pageheight-y-pensizehalf,x,x+width,ReaderUtil.getLineStyle(item.getPenStyle()));
		}
		else if (item.getLineStyle().equals("under")) {
			writeLine(cb2,LINE_TYPE_HORIZONTAL,pageheight-y-height+pensizehalf,x,x+width,ReaderUtil.getLineStyle(item.getPenStyle()));
		}
		else if (item.getLineStyle().equals("left")) {
			writeLine(cb2,LINE_TYPE_VERTICAL,x+pensizehalf,pageheight-y-height,pageheight -y,ReaderUtil.getLineStyle(item.getPenStyle()));
		}
		else if (item.getLineStyle().equals("right")) {
			writeLine(cb2,LINE_TYPE_VERTICAL,x+width-pensizehalf,pageheight-y-height,pageheight -y,ReaderUtil.getLineStyle(item.getPenStyle()));
		}
		else if (item.getLineStyle().equals("top_under")) {
			writeLine(cb2,LINE_TYPE_HORIZONTAL,pageheight-y-pensizehalf,x,x+width,ReaderUtil.getLineStyle(item.getPenStyle()));
			writeLine(cb2,LINE_TYPE_HORIZONTAL,pageheight-y-height+pensizehalf,x,x+width,ReaderUtil.getLineStyle(item.getPenStyle()));
		}
		else if (item.getLineStyle().equals("none")) {
		}
		cb2.stroke();
		
		// The image is decoded from Base64 outside the try, so decode errors are not handled by
		// the catches below.
		byte[] data = ObjectUtil.getFileDataFromBASE64(imagedata).toByteArray();
		try {
		    Image img = Image.getInstance(data);
		    // Offsets are measured from the box's bottom-left corner, and the image is drawn at
		    // its own size with no scaling. For "center", a 60-pt-wide image in a 120-pt box gets
		    // hposition 30. For "center" and "right", an image at least as wide as the box keeps
		    // offset 0, i.e. it stays left-aligned.
		    float hposition = 0;
			
			if (item.getHPosition().equals("left")) {
				hposition = pensize;
			}
			else if (item.getHPosition().equals("center")) {
				if (img.width() < width) {
					hposition = (width/2 - img.width()/2);
				}
			}
			else if (item.getHPosition().equals("right")) {
				if (img.width() < width) {
					hposition = width - img.width() - pensize;
				}
			}
			
			float vposition = 0;
			// For "top", the image is lifted so its top sits one pen width below the box top, but
			// only when it is shorter than the box; "bottom" raises it by one pen width.
			if (item.getVPosition().equals("top")) {
				if (img.height() < height) {
					vposition = height - img.height() - pensize;
				}
			}
			else if (item.getVPosition().equals("center")) {
				if (img.height() < height) {
					vposition = (height/2 - img.height()/2);
				}
			}
			else if (item.getVPosition().equals("bottom")) {
				vposition = pensize;
			}
		    // The y argument is the image's lower edge in PDF coordinates: the flipped box bottom
		    // plus the vertical offset.
		    img.setAbsolutePosition(x +hposition,pageheight-y-height+vposition);
		    cb2.addImage(img);
		}
		catch (BadElementException e) {
			e.printStackTrace();
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (DocumentException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * 컴포넌트 아이템을 PDF문서상에 삽입한다.
	 * 
	 * @param item 컴포넌트 아이템
	 */
	public void addItem(Item item) {
		if (!showHeader && item.getGroup().equals(String.valueOf(0))) {
			return;
		}
		if (!showFooter && item.getGroup().equals(String.valueOf(2))) {
			return;
		}
		// Draws background and border first, then text inside the box shrunk by the pen. Wrapping,
		// shrink-to-fit and HTML multi-line text are chosen by FitFont and by the value's form.
		PdfContentByte cb2 = writer.getDirectContent();
		
		// An empty PDF font name falls back to the item's display font name.
		String fontname = item.getPDFFontName();
		if (fontname.equals("")) {
			fontname = item.getFontName();
		}
		
		BaseFont bf = getBaseFont(fontname);
		// When neither lookup yields a font, a non-embedded CJK font from BaseFont.createFont is
		// used. If that also fails, bf stays null.
		if (bf == null) {
			try {
				bf = BaseFont.createFont("HeiseiMin-W3","UniJIS-UCS2-HW-H",false);
			}
			catch(Exception ex) {
			}
		}
		
		float fontsize = Float.parseFloat(item.getFontSize());
		
		float x = Float.parseFloat(item.getX());
		float y = Float.parseFloat(item.getY());
		// pensize 가 숫자값이 아니라 penstyle 의 문자값으로 넘어오는 경우가 있어 ReaderUtil 로 변환한다.
		float pensize = 0;
		
		try {
			pensize = Float.parseFloat(item.getPenSize());
		}
		catch(NumberFormatException ex) {
			pensize = ReaderUtil.getPenSize(item.getPenSize());
		}
		
		float width = Float.parseFloat(item.getWidth());
		float height = Float.parseFloat(item.getHeight());
		float pensizehalf = pensize / 2;
		
		// 배경색 및 테두리 처리하는 부분이다. (여기부터)
		Color c = new Color(Integer.parseInt(item.getBGcolor()));
		// The background fill and the border strokes here match addSlantItem, so the three item
		// kinds line up when drawn side by side.
		if (c != null) {
			cb2.setLineWidth(0);
			cb2.setColorStroke(c);
			cb2.setRGBColorFill(c.getRed(),c.getGreen(),c.getBlue());
			cb2.moveTo(x+pensizehalf,pageheight-y-height+pensizehalf);
			cb2.lineTo(x+pensizehalf,pageheight-y-pensizehalf);
			cb2.lineTo(x+width-pensizehalf,pageheight-y-pensizehalf);
			cb2.lineTo(x+width-pensizehalf,pageheight-y-height+pensizehalf);
			cb2.lineTo(x+pensizehalf,pageheight-y-height+pensizehalf);
			cb2.setRGBColorFill(c.getRed(),c.getGreen(),c.getBlue());
			cb2.closePathFillStroke();  
		}
		cb2.setLineWidth(pensize);
		cb2.setColorStroke(new Color(Integer.parseInt(item.getLineColor())));
		
		if (item.getLineStyle().equals("box")) {
			if (ReaderUtil.getLineStyle(item.getPenStyle()) == null){
				cb2.rectangle(x+pensizehalf,pageheight-y-height+pensizehalf, width-pensizehalf*2,height-pensizehalf*2);
			}
			else {
				writeLine(cb2,LINE_TYPE_HORIZONTAL,pageheight-y-pensizehalf,x+pensizehalf,x+width-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
				writeLine(cb2,LINE_TYPE_HORIZONTAL,pageheight-y-height+pensizehalf,x+pensizehalf,x+width-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
				writeLine(cb2,LINE_TYPE_VERTICAL,x+pensizehalf,pageheight-y-height+pensizehalf,pageheight -y-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
				writeLine(cb2,LINE_TYPE_VERTICAL,x+width-pensizehalf,pageheight-y-height+pensizehalf,pageheight -y-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
			}
		}
		else if (item.getLineStyle().equals("top")) {
			writeLine(cb2,LINE_TYPE_HORIZONTAL,pageheight-y-pensizehalf,x+pensizehalf,x+width-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
		}
		else if (item.getLineStyle().equals("under")) {
			writeLine(cb2,LINE_TYPE_HORIZONTAL,pageheight-y-height+pensizehalf,x+pensizehalf,x+width-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
		}
		else if (item.getLineStyle().equals("left")) {
			writeLine(cb2,LINE_TYPE_VERTICAL,x+pensizehalf,pageheight-y-height+pensizehalf,pageheight -y-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
		}
		else if (item.getLineStyle().equals("right")) {
			writeLine(cb2,LINE_TYPE_VERTICAL,x+width-pensizehalf,pageheight-y-height+pensizehalf,pageheight -y-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
		}
		else if (item.getLineStyle().equals("top_under")) {
			writeLine(cb2,LINE_TYPE_HORIZONTAL,pageheight-y-pensizehalf,x+pensizehalf,x+width-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
			writeLine(cb2,LINE_TYPE_HORIZONTAL,pageheight-y-height+pensizehalf,x+pensizehalf,x+width-pensizehalf,ReaderUtil.getLineStyle(item.getPenStyle()));
		}
		else if (item.getLineStyle().equals("none")) {
		}
		cb2.stroke();
		// 배경색 및 테두리 처리하는 부분이다. (여기까지)
		
		width -= pensize*2;
		// The text area is inset by one pen width on every side. A 120x50 box at (100,100) with a
		// 1-pt pen becomes 118x48 at (101,101).
		height -= pensize*2;
		x += pensize;
		y += pensize;
		
		// if underline, leave room for the underline gap
		if (Integer.parseInt(item.getFontStyle()) == 4) {
			// Style 4 (underline) takes 2 pt off the height so the line drawn below the text stays
			// inside the box.
			height -= 2;
		}
		
		//폰트 색상
		Color fontcolor = new Color(Integer.parseInt(item.getFontColor()));
		
		//align	
		int position = 0;
		// The codes 0, 1 and 2 match ColumnText's left, centre and right alignment; any other
		// value falls back to left.
		if (item.getHPosition().equals("left")) {
			position = 0;
		}
		else if (item.getHPosition().equals("center")) {
			position = 1;
		}
		else if (item.getHPosition().equals("right")){
			position = 2;
		}
		
		String itemvalue = item.getTextValue();
		if (itemvalue == null){
			itemvalue = "";
		}

		String componentType = item.getComponentType();
		String decimalformat = item.getDecimalFormat();
		
		// A line's height is ascent minus descent, descent being negative. It is used both to
		// stack lines and to place them vertically.
		float ascent = bf.getFontDescriptor(BaseFont.ASCENT, fontsize);
		float descent = bf.getFontDescriptor(BaseFont.DESCENT, fontsize);
		float textHeight = ascent - descent;
		float textWidth = bf.getWidthPoint(itemvalue, fontsize);
		int iFitFont = Integer.parseInt(item.getFitFont());
		
		// PDF폰트 사이즈에 맞춘다.
		if (iFitFont == 3) {
			// FitFont 3 shrinks the font until the text fits on one line. For HTML values, the
			// width is checked on the stripped and formatted text, not on the markup.
			String checkString = itemvalue;
			if (itemvalue.startsWith("<html>")) {
				checkString = EditString.getEditText(itemvalue);
				checkString = getDecimalFormatString(componentType,decimalformat,checkString);
				textWidth = bf.getWidthPoint(checkString, fontsize);
			}
			fontsize = getJustFontSize(bf,checkString,width,fontsize);
		}
		
		int linecount = 1;
		// FitFont 2 wraps only when the single-line width exceeds the box; the number of lines
		// getNeedCount returns then drives vertical placement and textWrap.
		if (textWidth > width && iFitFont == 2) {
			linecount = getNeedCount(bf,itemvalue,x,y,width,fontsize);
		}
			
		ArrayList alMultiLineValues = new ArrayList();
		// A full HTML value is stripped, formatted and split on newlines. Its line count overrides
		// any count from wrapping, and StringTokenizer drops empty lines.
		if (itemvalue.startsWith("<html>") && itemvalue.endsWith("</html>")) {
			String alltext = EditString.getEditText(itemvalue);
			alltext = getDecimalFormatString(componentType,decimalformat,alltext);
			StringTokenizer st = new StringTokenizer(alltext,"\n");
			while(st.hasMoreTokens()) {
				alMultiLineValues.add(st.nextToken());
			}
			linecount = alMultiLineValues.size();
		}
		
		// From here, y holds the PDF position of the lowest line; the other lines are stacked
		// above it in steps of textHeight. Only "top", "center" and "bottom" convert y; other
		// values leave it in top-down form.
		if (item.getVPosition().equals("top")) {
			y = pageheight-y-textHeight*linecount; 
		}
        // 높이를 초과한 스트링 값은 센터를 기준으로 나눈다.
        else if (item.getVPosition().equals("center")) {
                // Centring places the middle of the text block at the middle of the box. With a
                // flipped top of 415, height 48, textHeight 14 and 3 lines: 415 - 24 - 21 = 370.
                if (linecount > 1) {
                        float dsize = 0;
                        dsize = textHeight * (linecount / 2);
                        y = pageheight-y - height/(float) 2 - textHeight * linecount / (float) 2;
                }
                else {
                        y = pageheight-y - (height + textHeight) / (float) 2;
                }
        } 
		else if (item.getVPosition().equals("bottom")) {
			y = pageheight-y-height; 
		}
        
        // 줄바꿈이 있는 웹문서는 한라인씩 아래에서부터 출력한다.
		if (itemvalue.startsWith("<html>") && itemvalue.endsWith("</html>")
			&& itemvalue.indexOf("<br>") != -1) {
			// Lines are written from last to first, so the last line lands at y and each earlier
			// one sits textHeight higher.
			int count = 0;
			for(int i=alMultiLineValues.size()-1;i >= 0;--i) {
				String linedata = (String)alMultiLineValues.get(i);
				writeText(cb2,bf,linedata,fontsize,x,y + (textHeight * count),width,height,Integer.parseInt(item.getFontStyle()),position,fontcolor);
				count++;
			}
		}
		else {
			// render html text as plain text
			if(itemvalue.startsWith("<html>"))
			{
				// HTML without line breaks is reduced to plain text before number formatting.
				itemvalue = EditString.getEditText(itemvalue);
			}
			itemvalue = getDecimalFormatString(componentType, decimalformat, itemvalue);
			
			// Wrapping is used only for FitFont 2; other modes write a single line through
			// writeText.
			if (iFitFont == 2) {
				textWrap(position,bf,cb2,itemvalue,x,y,width,height,linecount,fontsize,fontcolor,Integer.parseInt(item.getFontStyle()),textHeight);
			}
			else {
				writeText(cb2,bf,itemvalue,fontsize,x,y,width,height,Integer.parseInt(item.getFontStyle()),position,fontcolor);
			}
		}
	}
	
	/**
	 * Formats value by its declared type, returning it unchanged when the format is null or empty,
	 * when the type is "String" or unrecognised, or when parsing fails (the exception is printed).
	 * It also logs its input and result to standard output.
	 */
	private String getDecimalFormatString(String type, String format, String value) { 
		System.out.println("getDecimalFormatString type="+type+" value="+value+" format="+format);
    	String formatvalue = value;
    	if (format == null || format.equals("")) { 
    	}
    	else {   
			try {
				if (type.equals("String")){
				}else if (type.equals("Integer")) {
					// For example, Integer "1234567" with format "#,##0" becomes "1,234,567".
					long longValue = Long.parseLong(value); 
					DecimalFormat decimalformat = new DecimalFormat(format);
					formatvalue = decimalformat.format(longValue);
				}else if (type.equals("Double")) {
					double dValue = Double.parseDouble(value);
					DecimalFormat decimalformat = new DecimalFormat(format);
					formatvalue = decimalformat.format(dValue);
				}else if (type.equals("Decimal")) {
					// Decimal values go through BigDecimal and the ICU DecimalFormat, so long
					// digit strings are formatted without converting to double.
					BigDecimal bd = new BigDecimal(value);
					com.ibm.icu.text.DecimalFormat df = new com.ibm.icu.text.DecimalFormat(format);
					formatvalue = df.format(bd);
				}else if (type.equals("Boolean")) {
					formatvalue = value;
					// The format holds the true text and the false text, split at the first comma.
					// Only "false" in any case picks the false text; every other value picks the
					// true text. With "Yes,No", "FALSE" becomes "No". A format without a comma
					// leaves the value as is.
					int i = format.indexOf(",");
					if(i != -1){
						String trueValue = format.substring(0, i);
					    String falseValue = format.substring(i+1);
					    if (value.toLowerCase().equals("false")){
					    	formatvalue = falseValue;
				    	}else{
				    		formatvalue = trueValue;
				    	}
					}
				}else if (type.equals("DateTime")) {
					// The value must match this fixed input pattern, including milliseconds and a
					// zone; it is then re-rendered with the item's format.
					DateFormat flowformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS z");
					Date date = flowformat.parse(value);
			        DateFormat thisformat = new SimpleDateFormat(format);							
					formatvalue = thisformat.format(date);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}   				
    	}   	 
		System.out.println("getDecimalFormatString formatvalue="+formatvalue);
    	return formatvalue;
	}
	
	/**
	 * Selects whether writeLine moves along x at a fixed y (horizontal) or along y at a fixed x
	 * (vertical).
	 */
	private final int LINE_TYPE_HORIZONTAL = 0;
	private final int LINE_TYPE_VERTICAL = 1;
	
	/**
	 * Draws a solid or dashed line from start to end along one axis at position base, and strokes
	 * it immediately. A null pattern gives one solid segment.
	 */
	private void writeLine(PdfContentByte cb2,int type,float base,float start,float end,float[] pattern) {
		if (pattern != null) {
			// Even-index entries of the pattern are dash lengths and odd-index entries are gaps,
			// stored negated so the drawing loop can tell them apart. A one-entry pattern gets a
			// default 4-pt gap, so {2} becomes {2, -4}.
			int size = pattern.length;
			if (size == 1) {
				size = 2;
			}
			float[] linepattern = new float[size];
			
			for(int i=0;i<pattern.length;i++) {
				// 홀수 인덱스는 빈 구간(음수)으로 저장한다.
				if (i%2 ==1) {
					linepattern[i] = pattern[i]*-1;
				}
				else {
					linepattern[i] =  pattern[i];
				}
			}
			if (pattern.length == 1) {
				linepattern[1] = -4;
			}
			
			if (type == LINE_TYPE_HORIZONTAL) {
				float f = start;
				cb2.moveTo(start,base);
				// Each pass walks the whole pattern, drawing for dashes and moving for gaps, with
				// every step clamped to end. For example, {3,-1} from 0 to 7 draws 0-3, skips to
				// 4, draws 4-7, skips to 7. Passes repeat until end is reached.
				while (f < end) {
					for(int i=0;i<linepattern.length;i++) {
						float ftemp = linepattern[i];
						if (ftemp > 0) {
							f += ftemp;
							if (f > end) {
								f = end;
							}
							cb2.lineTo(f,base);
						}
						else {
							ftemp = ftemp*-1;
							f += ftemp;
							if (f > end) {
								f = end;
							}
							cb2.moveTo(f,base);
						}
					}
				}
			}
			else if (type == LINE_TYPE_VERTICAL) {
				float f = start;
				cb2.moveTo(base,start);
				while (f < end) {
					for(int i=0;i<linepattern.length;i++) {
						float ftemp = linepattern[i];
						if (ftemp > 0) {
							f += ftemp;
							if (f > end) {
								f = end;
							}
							cb2.lineTo(base,f);
						}
						else {
							ftemp = ftemp*-1;
							f += ftemp;
							if (f > end) {
								f = end;
							}
							cb2.moveTo(base,f);
						}
					}
				}
			}
		}
		else {
			if (type == LINE_TYPE_HORIZONTAL) {
				cb2.moveTo(start,base);
				cb2.lineTo(end,base);
			}
			else if (type == LINE_TYPE_VERTICAL) {
				cb2.moveTo(base,start);
				cb2.lineTo(base,end);
			}
		}
		cb2.stroke();
	}

	private void writeText(PdfContentByte cb2,BaseFont bf,String text,float fontsize,float x,float y,float width,float height,int style,int position,Color fontcolor) {
		// The text is passed through DefineString.checkAndChange together with the total page
		// count and the current page number before it is measured, so the width and underline
		// follow the final text.
		String checkedtext = DefineString.checkAndChange(text,pagesize,nowpage);
		float textwidth = bf.getWidthPoint(checkedtext, fontsize); 
		float realwidth = textwidth;
		int realposition = position;
		// 텍스트가 너비를 넘으면 왼쪽 정렬로 출력한다.
		if (width < realwidth) {
			// Text wider than the box is forced to the left and the column is widened to the text,
			// so nothing is cut off; it may then overrun the box on the right.
			realposition = 0;
		}
		else {
			realwidth = width;
		}
		
		ColumnText ct = new ColumnText(cb2);
		// The column spans from y - height up to y and is 1 pt wider than the measured width;
		// alignment is applied within that width.
		ct.setSimpleColumn(x, y - height, x+realwidth+(float)1, y, 0 ,realposition);
		
		Font f = new Font(bf,fontsize);
		f.setColor(fontcolor);
		if (style == 1) {
			f.setStyle("bold");
		}
		else if (style == 2) {
			f.setStyle("italic");
		}
		Chunk c = new Chunk(checkedtext, f);
		ct.addText(c);
		
		try {
			ct.go();
		}
		catch(DocumentException e) {
			e.printStackTrace();
		}
		// 밑줄 스타일이면 정렬 위치에 맞춰 밑줄을 그린다.
		if (style == 4) {
			// For style 4 the underline is drawn 1 pt below y and only under the text itself. When
			// centred with realwidth 118 and textwidth 60, it runs from x+29 to x+89.
			cb2.closePathStroke();
			if (realposition == 0) {
				cb2.moveTo(x,y-1);
				cb2.lineTo(x+textwidth,y-1);
			}
			else if (realposition == 1) {
				cb2.moveTo(x + (realwidth - textwidth)/2,y-1);
				cb2.lineTo(x + (realwidth - textwidth) / 2 + textwidth,y-1);
			}
			else if (realposition == 2) {
				cb2.moveTo(x + realwidth - textwidth,y-1);
				cb2.lineTo(x + realwidth,y-1);
			}
			cb2.stroke();
		}
	}

	/**
	 * Counts the lines a greedy wrap needs. Text with a space after its first character is wrapped
	 * by words; any other text is wrapped by characters. textWrap follows the same rules when it
	 * writes the lines.
	 */
	private int getNeedCount(BaseFont bf,String itemvalue,float x,float y,float width,float fontsize) {
		int nowcount = 0;
        String text = "";
		// Words are added while the joined line stays narrower than width. Each overflow closes
		// the current line if it has text, and the final +1 counts the last line. For example, "AA
		// BB CC", where any two words fit but three do not, gives 2.
		if (itemvalue.indexOf(" ") > 0) {
			StringTokenizer st = new StringTokenizer(itemvalue);
			while(st.hasMoreTokens()) {
				String tokentext = st.nextToken();
				String temptext = "";
				if (text.length() > 0) {
					temptext = text + " " + tokentext;
				}
				else {
					temptext = tokentext;
				}
				float textWidth = bf.getWidthPoint(temptext,fontsize);
				if (textWidth < width) {
					text = temptext;
				}
				else {
                    if (text.length() > 0){
                        nowcount ++;
                    }
                    text = tokentext;
				}						
			}
            nowcount ++;
		}
		else {
			String temptext = "";
			int position = 0;
			int textcount = itemvalue.length();
			int i = 0;
			// Character mode grows a substring from position. When it stops fitting, the new line
			// restarts one character back and the count goes up.
			for (i=0;i<=textcount;i++) {
				temptext = itemvalue.substring(position,i);
				float textWidth = bf.getWidthPoint(temptext,fontsize);
				if (textWidth < width) {
				}
				else {
					position = i-1;
                    nowcount ++;
				}
			}
            nowcount ++;
		}
		return nowcount;
	}

	/**
	 * Writes wrapped lines from the top down, starting at y + (linecount-1)*textHeight and
	 * dropping by textHeight for each line. The last line lands at y only when linecount matches
	 * the number of lines produced here.
	 */
	private void textWrap(int alignposition,BaseFont bf,PdfContentByte cb2,String itemvalue,float x,float y,float width,float height,int linecount,float fontsize,Color fontcolor,int fontstyle,float textHeight) {
		int nowcount = linecount - 1;
		String text = "";
		if (itemvalue.indexOf(" ") > 0) {
			StringTokenizer st = new StringTokenizer(itemvalue);
			float textWidth = 0;
			while(st.hasMoreTokens()) {
				String tokentext = st.nextToken();
				String temptext = "";
				if (text.length() > 0) {
					temptext = text + " " + tokentext;
				}
				else {
					temptext = tokentext;
				}
				textWidth = bf.getWidthPoint(temptext,fontsize);
				if (textWidth < width) {
					text = temptext;
				}
				else {
					if (text.length() > 0) {
						// A single word wider than the box is never split in word mode; it is
						// written on its own line and writeText left-aligns it.
						writeText(cb2,bf,text,fontsize,x,y+nowcount*textHeight,width,height,fontstyle,alignposition,fontcolor);
						nowcount--;
					}
					text = tokentext;
				}						
			}
			textWidth = bf.getWidthPoint(text,fontsize);
			writeText(cb2,bf,text,fontsize,x,y+nowcount*textHeight,width,height,fontstyle,alignposition,fontcolor);
		}
		else {
			String temptext = "";
			int position = 0;
			float textWidth = 0;
			int textcount = itemvalue.length();
			// Character mode writes the text up to the character that overflowed, then restarts
			// the next line at that character. The remainder after the loop is written as the last
			// line.
			for (int i=1;i<=textcount;i++) {
				temptext = itemvalue.substring(position,i);
				textWidth = bf.getWidthPoint(temptext,fontsize);
				if (textWidth < width) {
				}
				else {
					String writetext = itemvalue.substring(position,i-1);
					position = i-1;
					writeText(cb2,bf,writetext,fontsize,x,y+nowcount*textHeight,width,height,fontstyle,alignposition,fontcolor);
					nowcount--;
				}
			}
			temptext = itemvalue.substring(position);
			textWidth = bf.getWidthPoint(temptext,fontsize);
			writeText(cb2,bf,temptext,fontsize,x,y+nowcount*textHeight,width,height,fontstyle,alignposition,fontcolor);
		}
	}
  
	/**
	 * 테스트하기 위한 메소드 입니다.
	 */
	public static void main(String args[]) {
		// Builds a two-page sample PDF at a fixed local path, drawing two boxed, bold, bottom-left
		// text items on each page with dashed and dotted borders.
		PDFCreate tester = new PDFCreate();
		Paper paper = new Paper();
		try {
			paper.setName("name");
			paper.setXScale("726");
			paper.setYScale("516");
			paper.setLeftSpace("10");
			paper.setRightSpace("10");
			paper.setUpperSpace("10");
			paper.setUnderSpace("10");
			
			tester.setPaperData(paper,"c:\\tmp\\pdfbuilder2\\test.pdf");

			Item item = new Item();		
			item.setBGColor("-16777216");
			item.setFontColor("-16777216");
			item.setFontName("");
			item.setFontSize("12");
			item.setFontStyle("1");
			item.setHPosition("left");
			item.setVPosition("bottom");
			item.setLineColor("-16777216");
			item.setLineStyle("box");
			item.setPenSize("1");
			item.setPenStyle("xlDashDotDot");
			item.setFitFont("0");
			item.setTextValue("AHOAHO--TEST--TEXT AHOAHO3 SAMPLECO");
			item.setWidth("120");
			item.setHeight("50");
			item.setX("100");
			item.setY("100");
			tester.addItem(item);
			
			// The same Item object is changed and added again, so only the fields set here differ
			// from the first item.
			item.setPenStyle("xlDot");
			item.setX("150");
			item.setY("120");
			item.setTextValue("TEST TEXT 02");
			tester.addItem(item);
			
			// newPage is called without a Paper, so the second page keeps the first page's size
			// and margins.
			tester.newPage();
			
			item.setX("200");
			item.setY("140");
			item.setTextValue("TEST TEXT 03");
			tester.addItem(item);
			
			item.setX("250");
			item.setY("160");
			item.setTextValue("TEST TEXT 04");
			tester.addItem(item);
			
			// close must run for the PDF to be finished and usable.
			tester.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
