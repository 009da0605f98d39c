/*
 * Writes the records of each input stream to a CSV file: every field value becomes quoted, escaped
 * text, fields are joined by a configurable separator, and each record ends with a chosen line
 * feed. init resolves the target file and encoding and derives the separator, quote, line feed and
 * escape mode from the properties. execute registers the component as a transaction and re-runs
 * that setup when the file path changed or an append writer is missing, then writes the streams
 * and passes them on. In append mode one writer stays open in _osForAppend across executions until
 * commit, rollback or term closes it. In new mode each execute opens, writes and closes its own
 * writer.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FactoryHelper;
import com.pelvonia.asteria.flowlibrary2.stream.LineFeed;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.usutils.file.FileUtils;
import com.pelvonia.asteria.value.Value;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class CSVFilePutComponent extends SimpleComponent implements Transaction{
	public static final String COMPONENT_NAME = "CSVFile(Put)";
	public String getComponentName(){
		return COMPONENT_NAME;
	}
	/**
	 * Writer kept open between executions in append mode. It is null in new mode and after doTerm,
	 * and writeStream uses that null check to choose between reusing it and opening the file
	 * afresh.
	 */
	private BufferedWriter _osForAppend = null;
	private File _file = null;
	/**
	 * Path string that _file was resolved from. execute compares the current property value
	 * against it to decide whether setup must run again.
	 */
	private String _saveFilePath = null;
	private String _encoding = null;
	/**
	 * Text written for a null or zero-length value. getEmptyString computes it, and only after
	 * _quote and _quote_null_flag are set.
	 */
	private String _empty_str=null;
	private StringProperty _filePath = new StringProperty("FilePath", true, true);
	private PathResolverProperty _homeMode = new PathResolverProperty("HomeDirectory", "Relative");
	private EnumProperty _appendMode = new EnumProperty("AppendMode", true, false, MODE_NEW);
	private ExceptionProperty _alreadyExist = new ExceptionProperty("AlreadyExistException", STATE_ALREADY_EXIST);
	private BooleanProperty _allowOverwrite = new BooleanProperty("AllowOverwrite", true, true, true);
	private StringProperty _fileEncoding = new StringProperty("FileEncoding", true, true, "utf-8");
	private EnumProperty _sepalatorMode = new EnumProperty("Separator", true, false, SEPALATOR_CO);
	private EnumProperty _quotebyMode = new EnumProperty("QuotedBy", true, false, QUOTEBY_DQ);
	private EnumProperty _quoteMode = new EnumProperty("QuotedMode", true, false, QUOTEMODE_ALL);
	private EnumProperty _lineFeed = new EnumProperty("LineFeed", true, false, LINEFEED_NO_CONVERSION);
	private EnumProperty _csvmode = new EnumProperty("CSVMode", true, false, MODE_XLS);
	private BooleanProperty _allowAbsolute = new BooleanProperty("AllowAbsolute", false, false, true);
	private BooleanProperty _allowUpDir = new BooleanProperty("AllowUpDir", false, false, true);
	private static final int STATE_ALREADY_EXIST = 1;
	private static final String NOT_DIRECTORY = "1";
	private static final String FAIL_DECIDE_FILE = "2";
	private static final String WRITE_FILE = "3";
	private static final String ALREADY_EXIST = "4";
	private static final String MODE_NEW = "New";	
	private static final String MODE_APPEND = "Append";	
	private static final String SEPALATOR_TAB = "<tab>";		
	private static final String SEPALATOR_CO = ",";
	private static final String SEPALATOR_SP = "<space>";	
	private static final String SEPALATOR_SC = ";";
	private static final String SEPALATOR_NONE = "<none>";
	private static final String QUOTEBY_NONE = "(none)";	
	private static final String QUOTEBY_DQ = "\"";
	private static final String QUOTEBY_SQ = "'";
	private static final String QUOTEMODE_ALL = "QuoteAll";	
	private static final String QUOTEMODE_NULL = "NoQuoteWhenNull";
	private static final String LINEFEED_NO_CONVERSION = "(No conversion)";	
	private static final String LINEFEED_CRLF = "CR+LF";
	private static final String LINEFEED_LF = "LF";
	private static final String LINEFEED_CR = "CR";
	private static final String ENCODING_UTF_8 = "utf-8";
	private static final String MODE_XLS = "Excel";
	private static final String MODE_NORMAL = "Normal";
	private static final String XLS_ESCAPE_CHAR = "\"";	
	private String _sepalator;
	private String _quote;
	private LineFeed _linefeed;
	private boolean _quote_null_flag;
	// 1 = Excel style escaping, 2 = backslash escaping
	private int _csv_output_mode;
	public CSVFilePutComponent(){
		getInputConnector().setAcceptType(120);
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(511);
		_appendMode.addEnumeration(MODE_NEW);
		_appendMode.addEnumeration(MODE_APPEND);
		_sepalatorMode.addEnumeration(SEPALATOR_TAB);
		_sepalatorMode.addEnumeration(SEPALATOR_CO);
		_sepalatorMode.addEnumeration(SEPALATOR_SP);
		_sepalatorMode.addEnumeration(SEPALATOR_SC);
		_sepalatorMode.addEnumeration(SEPALATOR_NONE);
		_quotebyMode.addEnumeration(QUOTEBY_NONE);
		_quotebyMode.addEnumeration(QUOTEBY_DQ);
		_quotebyMode.addEnumeration(QUOTEBY_SQ);
		_quoteMode.addEnumeration(QUOTEMODE_ALL);
		_quoteMode.addEnumeration(QUOTEMODE_NULL);
		_lineFeed.addEnumeration(LINEFEED_NO_CONVERSION);
		_lineFeed.addEnumeration(LINEFEED_CRLF);
		_lineFeed.addEnumeration(LINEFEED_LF);
		_lineFeed.addEnumeration(LINEFEED_CR);
		_csvmode.addEnumeration(MODE_XLS);
		_csvmode.addEnumeration(MODE_NORMAL);
		registProperty(_alreadyExist);		
		registProperty(_filePath);
		registProperty(_appendMode);
		registProperty(_homeMode);		
		registProperty(_allowOverwrite);
		registProperty(_fileEncoding);
		registProperty(_sepalatorMode);
		registProperty(_quotebyMode);
		registProperty(_quoteMode);
		registProperty(_lineFeed);
		registProperty(_csvmode);		
		registProperty(_allowAbsolute);
		registProperty(_allowUpDir);
	}
	/**
	 * The absolute-path and parent-directory flags are pushed into the resolver before doInit
	 * resolves the file. If setup fails, term closes any writer already opened before the
	 * exception is rethrown.
	 */
	public void init(ExecuteContext context) throws FlowException{
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());
		try{
			doInit(context);
		}catch(FlowException e){
			term(context);
			throw e;
		}
	}
	/**
	 * Creates the parent directory first so that opening a file in a missing folder does not fail.
	 * The stream opened is for the canonical path of _file. append=true writes after existing
	 * content, while false truncates the file.
	 */
	private BufferedWriter openStream(File file, boolean append)throws IOException{
		File parent = file.getParentFile();
		FileUtils.createDirectory(parent);		
		if (append){
			return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(_file.getCanonicalPath(),true),_encoding));
		}else{
			return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(_file.getCanonicalPath()),_encoding));
		}
	}
	private String getSepalatorChar() throws PropertyException,
		UnsupportedEncodingException {
		if (_sepalatorMode.strValue().equals(SEPALATOR_TAB)){
			return "\t";
		}else if(_sepalatorMode.strValue().equals(SEPALATOR_SP)){
			return " ";
		}else if(_sepalatorMode.strValue().equals(SEPALATOR_SC)){
			return ";";
		}else if(_sepalatorMode.strValue().equals(SEPALATOR_NONE)){
			return "";
		}else{
			return ",";
		}
	}
	/**
	 * "(none)" yields an empty quote, so values are written bare. Any other unmatched value falls
	 * back to a double quote.
	 */
	private String getQuoteChar() throws PropertyException,
		UnsupportedEncodingException {
		if (_quotebyMode.strValue().equals(QUOTEBY_NONE)){
			return "";
		}else if(_quotebyMode.strValue().equals(QUOTEBY_SQ)){
			return "'";
		}else{
			return "\"";
		}
	}
	/**
	 * Any value not matched above, not only "CR", gives LineFeed.CR.
	 */
	private LineFeed getLineFeed() throws PropertyException{
		if (_lineFeed.strValue().equals(LINEFEED_NO_CONVERSION)){
			return LineFeed.NO_CONVERSION;
		}else if(_lineFeed.strValue().equals(LINEFEED_CRLF)){
			return LineFeed.CRLF;
		}else if(_lineFeed.strValue().equals(LINEFEED_LF)){
			return LineFeed.LF;
		}else{
			return LineFeed.CR;
		}
	}
	/**
	 * With a double quote and QuoteAll, a null or empty value is written as two quote characters.
	 * With NoQuoteWhenNull or no quote character it is written as nothing, so only the separators
	 * around it remain.
	 */
	private String getEmptyString(){
		if(_quote.length()==0||
			_quote_null_flag){
			return "";
		}
		return _quote+_quote;
	}
	/**
	 * Fails before touching any file when no path is set; the message comes from the
	 * FAIL_DECIDE_FILE code.
	 */
	private void doInit(ExecuteContext context)throws FlowException{
		if (_filePath.isNull()){
			throw new ComponentException(getMessage(FAIL_DECIDE_FILE));
		}
		_saveFilePath=_filePath.strValue();
		_file = _homeMode.getFile(context,_filePath.strValue());
		_encoding = FactoryHelper.parseEncoding(_fileEncoding.strValue());
		// A null from parseEncoding falls back to utf-8, so the writer always has a charset name.
		if(_encoding==null){
			_encoding = "utf-8";
		}
		if(_csvmode.strValue().equals(MODE_XLS)){
			_csv_output_mode=1;
		}else{
			_csv_output_mode=2;
		}		
		boolean append=(_appendMode.strValue().equals(MODE_APPEND));
		if (append){
			try{
				// Closing the previous append writer first means re-running setup for a changed
				// path does not leave the old file open.
				if(_osForAppend!=null){
					_osForAppend.close();
				}
				_osForAppend = openStream(_file, true);				
			}catch(IOException e){
				throw new ComponentException(e);
			}
		}		
		try{
			_sepalator = getSepalatorChar();
			_quote = getQuoteChar();
			_linefeed = getLineFeed();				
			// _quote and _quote_null_flag must both be set before getEmptyString runs, because it
			// reads them.
			if (_quoteMode.strValue().equals(QUOTEMODE_NULL)){
				_quote_null_flag=true;
			}else{
				_quote_null_flag=false;
			}
			_empty_str=getEmptyString();
		}catch(UnsupportedEncodingException e){
			throw new ComponentException(e);
		}catch(PropertyException e){
			throw new ComponentException(e);
		}
	}
	/**
	 * Clearing the saved path makes the next execute's comparison fail, which forces doInit. Close
	 * errors are ignored, and the writer is nulled in finally either way.
	 */
	private void doTerm(ExecuteContext context){
		_file = null;
		_saveFilePath=null;
		if (_osForAppend != null){
			try{
				_osForAppend.close();
			}catch(IOException e){
			}finally{
				_osForAppend = null;
			}
		}
	}
	public void commit(ExecuteContext context) throws FlowException {
		doTerm(context);
	}
	/**
	 * Rollback only closes the writer. Records already flushed by writeProcessCSV stay in the
	 * file.
	 */
	public void rollback(ExecuteContext context) throws FlowException {
		doTerm(context);
	}
	public void term(ExecuteContext context){
		doTerm(context);	
	}
	public boolean execute(ExecuteContext context) throws FlowException{
		// Adds this component to the context's transactions so that its commit or rollback closes
		// the append writer.
		context.addTransaction(this);
		boolean bInit=false;
		// After commit or term, _saveFilePath is null, so this comparison is unequal and setup
		// runs again.
		if(!_filePath.strValue().equals(_saveFilePath)){
			bInit=true;
		}
		// An append writer closed by a previous commit has to be reopened before writing.
		if (_appendMode.strValue().equals(MODE_APPEND) && _osForAppend==null){
			bInit=true;
		}
		if(bInit){
			doInit(context);
		}		
		writeStream(context);
		passStream();
		return true;
	}
	/**
	 * Example in mode 2 with separator "," and a double quote: a,b"c becomes a\,b\"c. The
	 * empty-length checks avoid building the regex from a lone backslash. In Excel mode every
	 * double quote is doubled, so ab"c becomes ab""c, whatever quote character is configured.
	 */
	private String addEscape(String targ){
		String ret = targ;
		if(_csv_output_mode==2){
			if (_sepalator.length()!=0){
				ret = targ.replaceAll("\\"+_sepalator,"\\\\"+_sepalator);
			}
			if (_quote.length()!=0){
				ret = ret.replaceAll("\\"+_quote,"\\\\"+_quote);
			}
		}else{
			ret =ret.replaceAll("\\"+XLS_ESCAPE_CHAR,XLS_ESCAPE_CHAR+XLS_ESCAPE_CHAR);
		}
		return ret;
	}
	/**
	 * Null and zero-length values both give _empty_str. Any other value is escaped and then
	 * wrapped in _quote, which may be empty.
	 */
	private String valueToString(Value value){
		if (value.isNull()){
			return _empty_str;
		}
		String sval= value.toString();
		if(sval.length()==0){
			return _empty_str;
		}
		return _quote+addEscape(sval)+_quote;
	}
	/**
	 * The separator goes after every field except the last, and never when it is empty. A
	 * three-field record with a comma gives "a","b","c" followed by the line feed. A record with
	 * no fields writes only the line feed.
	 */
	private void appendCSVString(BufferedWriter bfw,Record rec)throws StreamException,IOException{
		for (int idx = 0; idx < rec.getFieldCount(); idx++) {		
			Value val = rec.getValue(idx);			
			if (idx<rec.getFieldCount()-1 && _sepalator.length()!=0){
				bfw.write(valueToString(val)+_sepalator);
			}else{
				bfw.write(valueToString(val));
			}
		}
		bfw.write(_linefeed.toString());
	}	
	/**
	 * The current record is written before next() is called, so the first record is not skipped.
	 * Flushing after each record pushes it to the file immediately. A null first record counts as
	 * an empty stream and writes nothing.
	 */
	private void writeProcessCSV(ExecuteContext context,BufferedWriter bfw,StreamDataObject stream)
		throws StreamException{
		Record rec = stream.getRecord();
		if(rec==null){
			context.info("Target Stream is Empty ");
			return;
		}
		try{
			appendCSVString(bfw,rec);
			bfw.flush();
			while(rec.next()){
				appendCSVString(bfw,rec);
				bfw.flush();			
			}
		}catch(IOException ix){
			throw new StreamException(2064,ix);
		}
	}	
	/**
	 * The existence check applies only in new mode. When overwriting is off, an existing file
	 * raises ALREADY_EXIST. In new mode an empty stream still leaves a truncated or newly created
	 * file, because the file is opened before any record is read.
	 */
	private void writeStream(ExecuteContext context)throws FlowException
	{
		BufferedWriter os = null;
		try {			
			if (_osForAppend != null){
				os = _osForAppend;
			}else{
				if (_file.exists()){
					if (!_allowOverwrite.booleanValue()){
						throw new ComponentExceptionByMessageCode(this, ALREADY_EXIST, _file, STATE_ALREADY_EXIST);
					}
				}
		    	os = openStream(_file, false);
			}
			try{				
				StreamDataObject[] streams = getInputConnector().getStreamArray();				
				if (streams != null){
					for (int i = 0; i < streams.length; i++){
						writeProcessCSV(context,os,streams[i]);
						// After its records are written, each stream is tagged with the canonical
						// path of the file.
						streams[i].setFileName(_file.getCanonicalPath());
					}
				}				
			}finally{
				// Only a writer opened by this call is closed here. The shared append writer stays
				// open for later executions.
				if (_osForAppend == null){
					os.close();
				}
			}
		}catch (IOException e){
			context.info("Exception ["+e+"]");
			throw new StreamException(2064, e);
		}
	}
}
