/*
 * Turns a registered layout (paper, named text items, image items, slant lines, cells and
 * repeating records), plus the values filled in later, into a multi-page PDFData. getPDFData4
 * first works out the page count from the record data. For each page it then gathers the
 * components whose group and view pattern fit that page: the every-page items from addNewPage4,
 * the first, middle or last page items, and whatever setItems3 yields for images, cells, records
 * and slant lines. Record rows flow across pages through setRecordItem, which keeps each record's
 * next row in recordnohm between calls, so pages must be built in order. Image data found by file
 * name is copied into imgdata before each page goes to PDFData.addPage.
 */
package com.pelvonia.asteria.flowlibrary3.component.document;

import com.pelvonia.asteria.flowlibrary3.component.document.object.Cell;
import com.pelvonia.asteria.flowlibrary3.component.document.object.ImageData;
import com.pelvonia.asteria.flowlibrary3.component.document.object.ImageItem;
import com.pelvonia.asteria.flowlibrary3.component.document.object.Item;
import com.pelvonia.asteria.flowlibrary3.component.document.object.Paper;
import com.pelvonia.asteria.flowlibrary3.component.document.object.Record;
import com.pelvonia.asteria.flowlibrary3.component.document.object.SlantItem;
import com.pelvonia.asteria.flowlibrary3.component.document.object.Watermark;
import com.pelvonia.asteria.flowlibrary3.component.engine.PDFCreate;
import com.lowagie.text.DocumentException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PDFMappingDocument implements Cloneable
{
/**
 * Clones the document with its own copies of the cell, record and image data maps.
 * @return cloned object
 */
	public Object clone()
	{
		try
		{
			// super.clone copies field references, so the item lists, records, paper, watermark
			// and the row counters in recordnohm stay shared with the original. Only the three
			// maps below get their own shallow copies, so values set on the clone do not reach the
			// original.
			PDFMappingDocument	clonedoc = (PDFMappingDocument)super.clone();
			clonedoc.celldata = (HashMap)celldata.clone();
			clonedoc.recorddata = (HashMap)recorddata.clone();
			clonedoc.imgdata = (HashMap)imgdata.clone();
			return clonedoc;
		}
		catch( CloneNotSupportedException e )
		{
			// Cloning failure gives null rather than an exception.
			return null;
		}
	}
	
	private Watermark watermark = null;
	public void setWatermark( Watermark wmark )
	{
		this.watermark = wmark;
	}

	public Watermark getWatermark()
	{
		return this.watermark;
	}

	private Paper paperdata = null;
	/**
	 * Text item templates by name, so a second item with the same name replaces the first. Cells,
	 * record columns, headers and footers find their item here by name.
	 */
	private HashMap itemlist = new HashMap() ;
	private ArrayList imageitemlist = new ArrayList() ;
	private ArrayList slantitemlist = new ArrayList() ;
	/**
	 * ImageData keyed by file name. setItems3 reads it when imgdata has nothing under an image
	 * item's name.
	 */
	private HashMap imagedatalist = new HashMap() ;
	private ArrayList celllist = new ArrayList() ;
	/**
	 * Record layouts by name. The same name keys recorddata and recordnohm.
	 */
	private HashMap recordlist = new HashMap() ;
	
	public void setPaperData( Paper paper )
	{
		this.paperdata = paper;
	}

	public void addItem( Item item )
  	{
		itemlist.put( item.getName(), item );
	}

	public void addImageItem( ImageItem item )
  	{
		imageitemlist.add( item );
	}

	public void addSlantItem( SlantItem item )
  	{
		slantitemlist.add( item );
	}

	public void addImageData( ImageData data )
  	{
		imagedatalist.put( data.getFileName(), data );
	}

	public void addCell( Cell cell )
  	{
		celllist.add( cell );
	}

	public void addRecord( Record record )
  	{
		recordlist.put( record.getName(), record );
	}

	/**
	 * Cell values keyed by cell name. setItems3 skips a cell whose value is null or the empty
	 * string.
	 */
	private HashMap celldata = new HashMap( );

	public void setCellData( String name, String value )
	{
		celldata.put( name, value );
	}

	/**
	 * Per record name, a list of rows. Each row is a HashMap from column name to value string, and
	 * each column is tied to an item name through record.getRecords().
	 */
	private HashMap recorddata = new HashMap() ;
	
	public void addRecordData( String name, ArrayList data )
	{
		recorddata.put( name, data );
	}

	/**
	 * Row no of the named record's data, counted from 0.
	 */
	private HashMap getRecordData( String name, int no )
	{
		ArrayList records = (ArrayList)recorddata.get( name );
		// null ends the rows. A record with no data added through addRecordData has no rows.
		if( records == null || records.size() <= no )
		{
			return null;
		}
		else
		{
			return (HashMap)records.get( no );
		}
	}

	/**
	 * Image data strings keyed by image item name, passed to every addPage. Values set through
	 * addImageData(String,String) win over ImageData entries, because setItems3 only fills a name
	 * that has no entry yet.
	 */
	private HashMap imgdata = new HashMap();
	private static final int XPOINT = 0;
	private static final int YPOINT = 1;

	public void addImageData( String name, String b64data )
	{
		imgdata.put( name, b64data );
	}

	public PDFData getPDFData4() throws IOException,DocumentException
	{
		PDFData pdfdata = new PDFData();
		
		// start every record from its first data row
		refreshRecordNo();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// the page count follows the longest main-group record
		int pagesize = 1;
		// Example: a group "1" record with view pattern "0", 23 rows and MaxRecord "10" needs 23 /
		// 10 = 2 pages, plus 1 for the remainder of 3, giving 3. With view pattern "2", which
		// setItems3 draws only on middle pages, 2 more are added, giving 5: 3 middle pages between
		// the first and the last. Other groups or patterns, and data without a matching record,
		// leave the count unchanged, and it is never below 1.
		if( recorddata.size() > 0 )
		{
			Iterator ite = recorddata.keySet().iterator();
			while( ite.hasNext() )
			{
				String name = (String)ite.next();
				ArrayList list = (ArrayList)recorddata.get( name );
				int datasize = list.size();
				Record record = (Record)recordlist.get( name );
				if( record != null )
				{
					String group = record.getGroup();
					if( group.equals( String.valueOf(1)))
					{
						String viewpattern = record.getViewPattern();
						if( viewpattern.equals( String.valueOf(0)) || viewpattern.equals( String.valueOf(2)) )
						{
							// MaxRecord must parse as a positive integer. "0" throws
							// ArithmeticException in the division, and non-numeric text throws
							// NumberFormatException.
							int maxrecord = Integer.parseInt( record.getMaxRecord() );
							int size = datasize / maxrecord;
							if( datasize % maxrecord > 0 )
							{
								size = size + 1;
							}
							if( viewpattern.equals(String.valueOf(2)) )
							{
								size += 2;
							}
							if( pagesize < size )
							{
								pagesize = size;
							}
						}
					}
				}
			}
		}
		ArrayList pageComponentArray = null;
		for( int i=0; i<pagesize; i++ )
		{
			// Empties the previous page's list before a new one is built. addPage received that
			// page's items as the separate array made by toArray.
			if( pageComponentArray != null )
			{
				while( pageComponentArray.size() > 0 )
				{
					pageComponentArray.remove(0);
				}
			}
			// The first-page branch is tested first, so a single page gets first-page components
			// only and never last-page ones. Two pages give a first and a last page with no middle
			// page.
			if( i == 0 )
			{// first page
				pageComponentArray = addNewPage4();
				
				// Items come out in HashMap order, so their order within a page is not the order
				// in which they were added.
				Iterator ite = itemlist.keySet().iterator();
				while( ite.hasNext() )
				{
					String name = (String)ite.next();
					Item item = (Item)itemlist.get(name);
					String group = item.getGroup();
					String viewpattern = item.getViewPattern();
					if( this.isFirstPageComponent( group, viewpattern, false) )
					{
						pageComponentArray.add( item );
					}
				}
				pageComponentArray.addAll( this.setItems3( String.valueOf(1) ) );
			}
			else if( i == pagesize-1 )
			{// last page
				pageComponentArray = addNewPage4();
				
				Iterator ite = itemlist.keySet().iterator();
				while( ite.hasNext() )
				{
					String name = (String)ite.next();
					Item item = (Item)itemlist.get(name);
					String group = item.getGroup();
					String viewpattern = item.getViewPattern();
					if( this.isLastPageComponent( group, viewpattern, false) )
					{
						pageComponentArray.add( item );
					}
				}
				pageComponentArray.addAll( this.setItems3( String.valueOf(3) ) );
			}
			else
			{// middle pages
				pageComponentArray = addNewPage4();

				Iterator ite = itemlist.keySet().iterator();
				while( ite.hasNext() )
				{
					String name = (String)ite.next();
					Item item = (Item)itemlist.get(name);
					String group = item.getGroup();
					String viewpattern = item.getViewPattern();
					if( this.isCenterPageComponent( group, viewpattern, false) )
					{
						pageComponentArray.add( item );
					}
				}
				pageComponentArray.addAll( this.setItems3( String.valueOf(2) ) );
			}
			
			Object[] items = pageComponentArray.toArray();
			
			pdfdata.addPage( paperdata, items, imgdata );
		}

		return pdfdata;
	}

	/**
	 * Collects the non-item components for one page kind: "1" for first, "2" for middle, "3" for
	 * last. Passing withall true also takes view pattern "0" components on every page. Record row
	 * counters advance as a side effect, so calling this twice for one page would use up rows
	 * twice.
	 */
	private ArrayList setItems3( String targetviewpattern )
	{
		ArrayList componentList = new ArrayList();

		// --------------------------------------------------------------------------------------------------
		// images
		// --------------------------------------------------------------------------------------------------
		for( int j=0; j<imageitemlist.size(); j++ )
		{
			ImageItem item = (ImageItem)imageitemlist.get(j);
			String group = item.getGroup();
			String viewpattern = item.getViewPattern();
			if( this.isUseComponent( group, viewpattern, targetviewpattern, true) )
			{
				// Fills imgdata under the item's name from the ImageData registered for its file
				// name, but only when that name has no entry yet. The image item is added even
				// when neither source has data.
				String data = (String)imgdata.get(item.getName());

				if( data == null )
				{
					ImageData imagedata = (ImageData)imagedatalist.get( item.getFileName() );
					if( imagedata != null )
					{
						imgdata.put( item.getName(), imagedata.getFileData() );
					}
				}

				componentList.add(item);
			}
		}
		// --------------------------------------------------------------------------------------------------
		// cells
		// --------------------------------------------------------------------------------------------------
		for( int j=0; j<celllist.size(); j++ )
		{
			Cell cell = (Cell)celllist.get(j);
			String group = cell.getGroup();
			String viewpattern = cell.getViewPattern();
			if( this.isUseComponent( group, viewpattern, targetviewpattern, true) )
			{
				// A cell is drawn as a copy of its target item with the cell value as text, and
				// the template in itemlist keeps its own text. A missing target or a blank value
				// adds nothing.
				String targetname = cell.getTarget();
				Item item = (Item)itemlist.get(targetname);
				if( item != null )
				{
					String cellvalue = (String)celldata.get(cell.getName());
					if( cellvalue != null && !cellvalue.equals("") )
					{
						Item cellitem = (Item)item.clone();
						cellitem.setTextValue(cellvalue);

						componentList.add(cellitem);
					}
				}
			}
		}
		// --------------------------------------------------------------------------------------------------
		// records
		// --------------------------------------------------------------------------------------------------
		Iterator recordite = this.recordlist.keySet().iterator();
		while( recordite.hasNext() )
		{
			String recordname = (String)recordite.next();
			Record record = (Record)this.recordlist.get( recordname );
			String group = record.getGroup();
			String viewpattern = record.getViewPattern();
			if( this.isUseComponent( group, viewpattern, targetviewpattern, true) )
			{
				// Advances this record's row counter. A record matched on every page (view pattern
				// "0") resumes where the previous page stopped.
				ArrayList recordlist = setRecordItem( record );
				componentList.addAll( recordlist );
			}
		}
		// --------------------------------------------------------------------------------------------------
		// slant lines
		// --------------------------------------------------------------------------------------------------
		for( int j=0; j<slantitemlist.size(); j++ )
		{
			SlantItem item = (SlantItem)slantitemlist.get(j);
			String group = item.getGroup();
			String viewpattern = item.getViewPattern();
			if( this.isUseComponent( group, viewpattern, targetviewpattern, true) )
			{
				componentList.add(item);
			}
		}
		return componentList;
	}

	/**
	 * Lays out one page of a record's rows, starting at its saved row. It adds up to MaxRecord
	 * rows, puts headers at the top of each table and adds the footer once the data runs out. It
	 * then saves the next row, or -1 after the footer, for the following page.
	 */
	private ArrayList setRecordItem( Record record )
	{
		ArrayList returnList = new ArrayList();

		String recordname = record.getName();
		HashMap recorditems = record.getRecords();
		// Row to resume from. It is 0 on the first page, because getPDFData4 clears the counters,
		// and -1 once the footer has been drawn.
		int itemno = getRecordNo(recordname);
		if( itemno < 0 )
		{
			return returnList;
		}

		int maxrecord = Integer.parseInt(record.getMaxRecord());
		int recordheight = Integer.parseInt(record.getRecordHeight());
		int recordcount = Integer.parseInt(record.getTableCount());
		// Point just below the last drawn row. It stays (0, 0) when no row is drawn on this page,
		// so a footer then lands at its plain movex/movey.
		int lastX = 0;
		int lastY = 0;
		// r counts rows on this page from 0, so table splits and offsets restart on every page.
		for( int r=0; r<=maxrecord; r++ )
		{
			// next data row of this record
			HashMap itemdata = getRecordData( recordname, itemno );
			// A row still present at r == MaxRecord means the page is full, and itemno keeps
			// pointing at that row for the next page.
			if( r == maxrecord && itemdata != null )
			{
				break;
			}
			if( itemdata != null )
			{
				int plus_y = r * recordheight;
				// Example with Height "100" and RecordHeight "20": the first table holds 5 rows,
				// so r=3 gives plus_y 60. Row r=5 begins the first getTables() entry at plus_y 0,
				// which also repeats the headers there.
				plus_y = checkYPoint( record, r, plus_y );

				if( plus_y == 0 )
				{// header at the top of each table
					ArrayList alheaders = record.getHeaders();
					for( int i=0; i<alheaders.size(); i++ )
					{
						HashMap hm = (HashMap)alheaders.get(i);
						String targetname = (String)hm.get("target");
						Item moto = (Item)itemlist.get(targetname);

						if( moto != null )
						{
							Item item = (Item)moto.clone();
							int x = Integer.parseInt(item.getX());
							int y = Integer.parseInt(item.getY());

							// Header text items ignore their template coordinates. They sit at the
							// record origin, plus the table offset, plus the header's own
							// movex/movey.
							x = Integer.parseInt(record.getRecordX()) + getRecordPlusPoint( record, r, XPOINT) + Integer.parseInt((String)hm.get("movex"));
							y = Integer.parseInt(record.getRecordY()) + getRecordPlusPoint( record, r, YPOINT) + Integer.parseInt((String)hm.get("movey"));
							
							item.setX(String.valueOf(x));
							item.setY(String.valueOf(y));
							returnList.add(item);
						}
						else
						{
							// A header target that is not a text item is looked up among image
							// items by name. Each match is placed relative to lastX/lastY, which
							// is (0, 0) for a page's first row.
							for( int j=0; j<imageitemlist.size(); j++ )
							{
								ImageItem imageitem = (ImageItem)imageitemlist.get(j);
								if( imageitem.getName().equals(targetname) )
								{
									ImageItem imageitemClone = (ImageItem)imageitem.clone();
									if( imageitemClone != null )
									{
										int x = Integer.parseInt(imageitemClone.getX());
										int y = Integer.parseInt(imageitemClone.getY());
										x = lastX + Integer.parseInt((String)hm.get("movex"));
										y = lastY + Integer.parseInt((String)hm.get("movey"));

										imageitemClone.setX(String.valueOf(x));
										imageitemClone.setY(String.valueOf(y));
										
										returnList.add(imageitemClone);
									}
								}
							}
						}
					}
				}

				Iterator recorditemite = itemdata.keySet().iterator();
				while( recorditemite.hasNext() )
				{
					String itemname = (String)recorditemite.next();
					String itemvalue = (String)itemdata.get(itemname);
					// Column name maps to item name through record.getRecords(). A column whose
					// value is null adds nothing.
					String targetname = (String)recorditems.get(itemname);
					Item moto = (Item)itemlist.get(targetname);

					if( moto != null )
					{
						Item item = (Item)moto.clone();
						if( itemvalue != null )
						{
							Item cellitem = (Item)item.clone();
							cellitem.setTextValue( itemvalue );

							int x = Integer.parseInt(cellitem.getX());
							int y = Integer.parseInt(cellitem.getY());
							
							// Data items keep their template coordinates, moved down by the row's
							// place in its table and shifted by the table's offset.
							y = (y + plus_y + getRecordPlusPoint( record, r, YPOINT));
							x += getRecordPlusPoint( record, r, XPOINT);
							
							cellitem.setX(String.valueOf(x));
							cellitem.setY(String.valueOf(y));
							
							returnList.add(cellitem);
						}
					}
					else
					{
						// Image items for a column are positioned like text items but do not carry
						// the column's value.
						for( int j=0; j<imageitemlist.size(); j++ )
						{
							ImageItem imageitem = (ImageItem)imageitemlist.get(j);
							if( imageitem.getName().equals(targetname) )
							{
								ImageItem imageitemClone = (ImageItem)imageitem.clone();
								if( imageitemClone != null )
								{
									int x = Integer.parseInt(imageitemClone.getX());
									int y = Integer.parseInt(imageitemClone.getY());

									y = y + plus_y + getRecordPlusPoint( record, r, YPOINT);
									x += getRecordPlusPoint( record, r, XPOINT);

									imageitemClone.setX(String.valueOf(x));
									imageitemClone.setY(String.valueOf(y));

									returnList.add(imageitemClone);
								}
							}
						}
					}
				}
				lastX = Integer.parseInt(record.getRecordX()) + getRecordPlusPoint( record, r, XPOINT);
				// Example: RecordY "300", RecordHeight "20", row r=2 in the first table gives
				// plus_y 40, so lastY = 300 + 40 + 0 + 20 = 360. That is the bottom of the row,
				// which footers and image headers use as their base.
				lastY = Integer.parseInt(record.getRecordY()) + plus_y + getRecordPlusPoint( record, r, YPOINT) + recordheight;
				itemno++;
			}
			else
			{// no more data: place the footer below the last row
				// The footer is drawn once, when the data runs out within this page's maxrecord
				// rows or right after the rows exactly fill maxrecord.
				ArrayList alfooters = record.getFooters();
				for( int i=0; i<alfooters.size(); i++ )
				{
					HashMap hm = (HashMap)alfooters.get(i);
					String targetname = (String)hm.get("target");
					Item moto = (Item)itemlist.get(targetname);

					if( moto != null )
					{
						Item item = (Item)moto.clone();
						int x = Integer.parseInt(item.getX());
						int y = Integer.parseInt(item.getY());

						// The footer sits at the bottom of the last row plus movex/movey. If no
						// row was drawn on this page, it sits at movex/movey alone.
						x = lastX + Integer.parseInt((String)hm.get("movex"));
						y = lastY + Integer.parseInt((String)hm.get("movey"));

						item.setX(String.valueOf(x));
						item.setY(String.valueOf(y));
						
						returnList.add(item);
					}
					else
					{
						for( int j=0; j<imageitemlist.size(); j++ )
						{
							ImageItem imageitem = (ImageItem)imageitemlist.get(j);
							if( imageitem.getName().equals(targetname) )
							{
								ImageItem imageitemClone = (ImageItem)imageitem.clone();
								if( imageitemClone != null )
								{
									int x = Integer.parseInt(imageitemClone.getX());
									int y = Integer.parseInt(imageitemClone.getY());
									x = lastX + Integer.parseInt((String)hm.get("movex"));
									y = lastY + Integer.parseInt((String)hm.get("movey"));

									imageitemClone.setX(String.valueOf(x));
									imageitemClone.setY(String.valueOf(y));

									returnList.add(imageitemClone);
								}
							}
						}
					}
				}
				// itemno is set to -1 here, so later calls for this record add nothing.
				itemno = -1;
				break;
			}
		}
		// Stored as text in recordnohm and read back by getRecordNo on the next call for this
		// record.
		setRecordNo(recordname, itemno);
		return returnList;
	}

	/**
	 * Offset of the continuation table that holds the given row.
	 * @param record
	 * @param count
	 * @param x_y X=XPOINT,Y=YPOINT
	 * @return offset, or 0 for rows in the first table
	 */
	private int getRecordPlusPoint( Record record, int count, int x_y)
	{
		// The first table holds Height / RecordHeight rows, and a RecordHeight of "0" throws
		// ArithmeticException. Rows beyond that fill the getTables() entries in order, each
		// holding its own "maxrecord" rows.
		int maxrecord = Integer.parseInt(record.getHeight()) / Integer.parseInt(record.getRecordHeight());
		if( count >= maxrecord )
		{
			int iMAX = maxrecord;
			
			ArrayList tables = record.getTables();
			for( int i=0; i<tables.size(); i++ )
			{
				HashMap hm = (HashMap)tables.get(i);

				String max = (String)hm.get("maxrecord");
				int imax = Integer.parseInt(max);
				iMAX += imax;
				
				String mx = (String)hm.get("movex");
				int imx = Integer.parseInt(mx);
				String my = (String)hm.get("movey");
				int imy = Integer.parseInt(my);
				
				// Example: the first table holds 5 rows and one entry has maxrecord "4" and movex
				// "200". Row 6 gives iMAX 9, so its X offset is 200. Row 9 passes every table and
				// gets 0.
				if( count < iMAX )
				{
					if(x_y==XPOINT)
						return imx;
					else
						return imy;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Gives the row's y offset within its own table. Rows of the first table keep y, the first row
	 * of each continuation table gets 0, and rows beyond all tables keep y as passed.
	 */
	private int checkYPoint( Record record, int count, int y )
	{
		int returnY = y;
		
		int maxrecord = Integer.parseInt(record.getHeight()) / Integer.parseInt(record.getRecordHeight());
		if( count >= maxrecord )
		{
			int imax = maxrecord;
			int ioldmax = 0;
			
			ArrayList tables = record.getTables();
			for( int i=0; i<tables.size(); i++ )
			{
				HashMap hm = (HashMap)tables.get(i);

				String max = (String)hm.get("maxrecord");
				ioldmax = imax;
				imax += Integer.parseInt(max);
				
				if( count == imax )
				{
					returnY = 0;
					break;
				}
				else if( count < imax )
				{
					// Example: the first table holds 5 rows, RecordHeight is 20 and the next table
					// has maxrecord "4". Row 7 lies in that table and gets 20 * (7 - 5) = 40. Row
					// 9 equals the running limit 9 and gets 0, as the first row of the table after
					// it.
					returnY = Integer.parseInt(record.getRecordHeight()) * (count - ioldmax);
					break;
				}
			}
		}
		else if( count == maxrecord )
		{
			returnY = 0;
		}

		return returnY;
	}

	private ArrayList addNewPage3( PDFCreate tester
											) throws IOException,DocumentException
	{
		// Not the first page, so the given PDFCreate starts a new page.
		return addNewPage3( tester, (OutputStream)null, false );
	}

	private ArrayList addNewPage3( PDFCreate tester, OutputStream os, boolean first
											) throws IOException,DocumentException
	{
		// With first true the paper is set up on os through setPaperData, and otherwise newPage is
		// called. The every-page items are returned either way.
		if( first )
		{
			tester.setPaperData( paperdata, os );
		}
		else
		{
			tester.newPage();
		}
		
		ArrayList al = new ArrayList();
		Iterator ite = itemlist.keySet().iterator();
		while( ite.hasNext() )
		{
			String name = (String)ite.next();
			Item item = (Item)itemlist.get(name);
			String group = item.getGroup();
			String viewpattern = item.getViewPattern();
			if( this.isNewPaperComponent( group, viewpattern) )
			{
				al.add(item);
			}
		}
		return al;
	}

	/**
	 * Returns the view pattern "0" text items in a new list on each call. With useHeaderFooter
	 * false, only group "1" items qualify.
	 */
	private ArrayList addNewPage4( ) throws IOException,DocumentException
	{
		ArrayList al = new ArrayList();
		Iterator ite = itemlist.keySet().iterator();
		while( ite.hasNext() )
		{
			String name = (String)ite.next();
			Item item = (Item)itemlist.get(name);
			String group = item.getGroup();
			String viewpattern = item.getViewPattern();
			if( this.isNewPaperComponent( group, viewpattern) )
			{
				al.add(item);
			}
		}
		return al;
	}

	/**
	 * Next row per record name, stored as text. A missing entry means row 0, and -1 means the
	 * footer has been drawn.
	 */
	private HashMap recordnohm = new HashMap();

	private void refreshRecordNo()
	{
		recordnohm.clear();
	}
	private void setRecordNo( String recordname, int no )
	{
		recordnohm.put( recordname, String.valueOf(no) );
	}

	private int getRecordNo( String recordname )
	{
		String no = (String)recordnohm.get( recordname );
		if( no == null )
		{
			return 0;
		}
		else
		{
			return Integer.parseInt( no );
		}
	}

	private boolean useHeaderFooter = true;
	/**
	 * When false, only group "1" components are used on any page, and all other groups are left
	 * out.
	 */
	public void setUseHeaderFooter( boolean use )
	{
		this.useHeaderFooter = use;
	}

	private boolean isNewPaperComponent( String group, String viewpattern )
	{
		return isUseComponent( group, viewpattern, String.valueOf(0), false );
	}

	private boolean isFirstPageComponent( String group, String viewpattern, boolean withall )
	{
		return isUseComponent( group, viewpattern, String.valueOf(1), withall );
	}

	private boolean isCenterPageComponent( String group, String viewpattern, boolean withall )
	{
		return isUseComponent( group, viewpattern, String.valueOf(2), withall );
	}

	private boolean isLastPageComponent( String group, String viewpattern, boolean withall )
	{
		return isUseComponent( group, viewpattern, String.valueOf(3), withall );
	}

	/**
	 * Example: group "2", view pattern "0", target "3", withall true. With useHeaderFooter true
	 * the pattern test fails but the withall test passes, giving true. With useHeaderFooter false
	 * the result is false straight away.
	 */
	private boolean isUseComponent( String group, String viewpattern, String targetView, boolean withall )
	{
		if( group.equals(String.valueOf(1)) || this.useHeaderFooter )
		{

			if( viewpattern.equals( targetView ) )
			{
				return true;
			}
			else
			{
				if( withall && viewpattern.equals(String.valueOf(0)) )
				{
					return true;
				}
			}
		}
		return false;
	}
}
