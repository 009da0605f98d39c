package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * This component selects and extracts page text in a pdf file.<br/>
 *
 */
public class PDFExtractTextComponent extends PDFSelectPageBase {

  public static final String COMPONENT_NAME = "PDFExtractText";

  // Property names
  private static final String PROP_LOOP = "LoopProcess";
  private static final String PROP_FORMATTING  = "AddFormatting";

  // Members
  private BooleanProperty _loop = new BooleanProperty(PROP_LOOP, true, false, false);
  private BooleanProperty _useFormatting = new BooleanProperty(PROP_FORMATTING, true, true, false);
  private StreamDataObject _stream;
  private LinkedList<Value[]> _loopList = null;

  /**
   * Constructor. <br/>
   * This basic structure of the link is set.
   */
  public PDFExtractTextComponent() {
    // Output is restricted to type 16, matching the type check in processPDDocument and the
    // StreamFactoryRecord casts.
    getOutputConnector().setAcceptType(16);

    registerProperty(_loop);
    registerProperty(_useFormatting);
  }


  /**
   * Returns the name of the component. <br/>
   *
   * @return the name of the componen. <br/>
   */
  public String getComponentName() {
    return COMPONENT_NAME;
  }

  /**
   * Pass the output stream.
   *
   * @throws FlowException
   */
  protected void setStream() throws FlowException {
    getOutputConnector().setStream(_stream);
  }


  protected void processPDDocument(ExecuteContext context, PDDocument document)
                   throws FlowException, IOException {
    StreamFactory factory = getOutputConnector().getStreamFactory();
    int type = factory.getType();
    // Rejects any other output type up front, because the casts to StreamFactoryRecord below rely
    // on type 16.
    if(type != 16)
      throw new IOException("Type of outputstream not supported : " + 
                      StreamType.toString(type));
    
    List<Value[]> textList = getPageTextRecords(document, _pageNo);
    // Loops only when there are at least two page records. The first record is passed now, the
    // rest are queued, and clearing _noLoop asks the engine for executeLoop calls.
    if(_loop.booleanValue() && textList.size() > 1){
      _loopList = new LinkedList<Value[]>(textList);
      _stream = getNextRecord();
      _noLoop = false;
    }else{
      // With looping off, or only one page, all records go out in a single stream.
      _stream = ((StreamFactoryRecord)getOutputConnector().getStreamFactory()).create(textList);
      _noLoop = true;
    }
  }

  /**
   *     The conditions under which loop execution is to be permitted.
   *     It returns the possibility of looping.
   *
   * @return - forloop is possible, returns true. in case of cannot
   * forloop, returns false
   */
  public boolean loopPossibility() {
    return _loop.booleanValue();
  }
  
  /*
   * (non-Javadoc)
   * @see com.pelvonia.asteria.flowlibrary2.component.Component#term(com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
   */
  public void term(ExecuteContext context) {
    endFlow(context);
  }

  /**
   * Discards the page records still waiting for loop execution.
   *
   * @param context execution context
   */
  public void endFlow(ExecuteContext context){
    _loopList = null;
  }
  
  /**
   * Passes the next page record.
   *
   * @param context The execution context
   * @return 0 when no record remains, otherwise 1
   * @throws FlowException 
   */
  public int executeLoop(ExecuteContext context) throws FlowException {
    _stream = getNextRecord();
    
    setStream();
    
    // Returns 0 in the same call that passes the last record. For 3 pages: execute passes page 1,
    // executeLoop passes page 2 and returns 1, then passes page 3 and returns 0.
    return (_loopList.size() == 0) ? 0 : 1;
  }

  /**
   * Requires a non-empty _loopList; removeFirst throws NoSuchElementException on an empty list.
   * Each call wraps exactly one record.
   */
  private StreamDataObject getNextRecord() throws StreamException{
    List<Value[]> curList = new ArrayList<Value[]>();
    curList.add(_loopList.removeFirst());
    return ((StreamFactoryRecord)getOutputConnector().getStreamFactory()).create(curList);
  }
  
  /**
   * Reads the page text records from a pdf document.
   *
   * @param document the pdf document to read from
   * @param pageNo the page number to read, 1-origin
   * @return a list of value arrays. Each value array contains page number and page text
   * @throws IOException
   */
  private List<Value[]> getPageTextRecords(PDDocument document, int pageNo) throws IOException {
    List<Value[]> textRecords = new ArrayList<Value[]>();

    PDFTextStripper stripper;

    // Formatted output sorts text by position on the page; plain output keeps content-stream
    // order.
    if (_useFormatting.booleanValue()) {
      stripper = new PDFTextStripperWithFormatting();
      stripper.setSortByPosition(true);
    }
    else {
      stripper = new PDFTextStripper();
      stripper.setSortByPosition(false);
    }

    int startIndex = pageNo;
    int endIndex = pageNo;

    // Page number 0 selects every page, 1 to _numOfPages. Any other value yields a single record.
    if (pageNo == 0) {
      // All pages
      startIndex = 1;
      endIndex = _numOfPages;
    }

    for (int i = startIndex; i <= endIndex; ++i) {
      Value[] record = new Value[2];

      // The stripper is reused, so the range is reset to one page for each record.
      stripper.setStartPage(i);
      stripper.setEndPage(i);

      // Record layout is [page number, page text].
      record[0] = new Value(i);
      String page = stripper.getText(document);
      record[1] = new Value(page);

      textRecords.add(record);
    }

    return textRecords;
  }



}
