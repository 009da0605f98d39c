/*
 * Reads a binary Excel input and emits its sheet names as single-field records, in the order
 * getWorksheets returns them. init builds and initializes per-format ExcelUtil lists, and
 * getSheetList tries each util in turn until one yields sheets. When LoopProcess is on and there
 * is more than one sheet, execute emits only the first sheet and returns false. Each later
 * executeLoop call then emits the next sheet from _sheetList. Otherwise all names go out together
 * in one record stream; term terminates the utils and clears the loop state.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.excel.ExcelUtil;
import com.pelvonia.asteria.excel.ExcelUtilProvider;
import com.pelvonia.asteria.excel.ExcelWorkbook;
import com.pelvonia.asteria.excel.ExcelWorksheet;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataBinary;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Excelシートの一覧を取得するためのコンポーネント
 */
public class ExcelSheetListComponent extends SimpleComponent {

	/** このコンポーネントの名称 */
	public static final String COMPONENT_NAME = "ExcelSheetList";
	
	/** "指定されたファイルにシートが一つも含まれていない" メッセージID */
	public static final String M_NO_SHEETS          = "1";
	/** "外部ライブラリでエラーが発生" メッセージID */
	public static final String M_ERROR_IN_EXTERNAL_LIBRARY = "209";
	/** "未対応のバージョンのExcelファイル" メッセージID */
	public static final String M_UNSUPPORTED_XLS = "210";
	/** "Dual Stream未対応" メッセージID */
	public static final String M_DUAL_STREAM_UNSUPPORTED = "211";

	/**
	 * State code attached to the no-sheets exception; it matches the SheetNotFoundException
	 * property.
	 */
	private static final int    SHEET_NOT_FOUND     = 1;

	/**
	 * このコンポーネントの名称を返す
	 * @return このコンポーネントの名称
	 */
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/**
 	 * ライセンス文字列を返す。
 	 * @return ライセンス文字列
	 */
	public String getLicenseStr() {
		return ExcelLicenseManager.getLicenseStr();
	}
	
	private BooleanProperty  _loop = new BooleanProperty("LoopProcess", false, false, true);
	private ExceptionProperty _sheetNotFound  = new ExceptionProperty("SheetNotFoundException",SHEET_NOT_FOUND);

	/** ＢＩＦＦ８形式で使用するExcelUtilの種別（試行順） */
	private static final int[] _biff8UtilTypes = {2, 0, 3};
    /** ＢＩＦＦ８を扱うExcelUtilのリスト */
    private List<ExcelUtil> _excelUtilsForBIFF8 = null;
    /** ＯＯＸＭＬを扱うExcelUtilのリスト */
    private List<ExcelUtil> _excelUtilsForOOXML = null;
  
    /** ループ動作時、取得されたシートのリスト */
	private LinkedList<Value[]> _sheetList = null;

	/**
	 * コンストラクタ
	 */
	public ExcelSheetListComponent() {
		// Accepts only single binary input, which execute casts to StreamDataBinary.
		getInputConnector().setAcceptContainer(false);
		// 入力はバイナリ、出力はレコード
		getInputConnector().setAcceptType(1);
		getOutputConnector().setAcceptType(16);
		registProperty(_loop);
		registProperty(_sheetNotFound);
	}

	private  List<Value[]> getSheetList(byte[] inputBytes) throws FlowException{

		// Rejects null or empty input before any util is tried.
		if(inputBytes == null || inputBytes.length == 0)
			throw new FlowException(getMessage(M_UNSUPPORTED_XLS));

		// The format is decided from the bytes alone, since this component has no file path.
		boolean isOOXML = ExcelUtil.isOOXML(inputBytes);
		    
		List<ExcelUtil> utils = isOOXML ? _excelUtilsForOOXML : _excelUtilsForBIFF8;

		FlowException fe = null;
		for(ExcelUtil excelUtil : utils){
	        ExcelWorkbook  workBook;

	        try{
	            // Opening errors are recorded and the next util is tried, so one util failing to
	            // open does not stop the others.
	            workBook = excelUtil.openWorkbook(inputBytes, true);

	            if(workBook == null){
	                fe = new FlowException(getMessage(M_UNSUPPORTED_XLS));
	                continue;
	            }
	            workBook.setAutoCalculation(false); // 演算させない
	        }catch (ExcelUtil.DualStreamException e){
	            fe = new FlowException(getMessage(M_DUAL_STREAM_UNSUPPORTED));
	            fe.setOriginalException(e);
	            continue;
	        }catch (ExcelUtil.UnsupportedExcelFileException e){
	            fe = new FlowException(getMessage(M_UNSUPPORTED_XLS));
	            fe.setOriginalException(e);
	            continue;
	        }catch ( Exception e ){
	            fe = new FlowException(getMessage(M_ERROR_IN_EXTERNAL_LIBRARY, e.toString()));
	            fe.setOriginalException(e);
	            continue;
	        }

            ExcelWorksheet[] sheets = workBook.getWorksheets();

            // A workbook with no sheets is also recorded as a failure, and the next util is tried;
            // the first util that returns sheets wins.
            if( sheets == null || sheets.length == 0 ){
                fe = new ComponentExceptionByMessageCode(this, M_NO_SHEETS, SHEET_NOT_FOUND);
            } else {
        		List<Value[]> list = new ArrayList<Value[]>();
            	for( ExcelWorksheet sheet: sheets ){
            		// Each record is a one-element array holding the sheet name, which matches the
            		// single output field.
            		Value[] values = new Value[1];
            		values[0] = new Value(sheet.getSheetName());
            		list.add(values);
            	}
            	return list;
            }
		}
		// Only the last recorded failure is thrown; if there are no utils, null is returned
		// without an exception.
		if(fe != null) throw fe;
		return null;
	}

	/**
	 * ループ処理の可能性の有効無効を返す。
	 * @return loopの可能性の有無
	 */
	public boolean loopPossibility() {
		return _loop.booleanValue();
    }

	/**
	 * 処理前初期化フェーズで必要とされるコンポーネントの初期化を行う。
	 * @param context 実行コンテキスト
	 * @throws FlowException アプリケーション固有のエラーが発生した場合
	 */
	public void init(ExecuteContext context) throws FlowException {

	    ExcelUtil util = null;
        // Uses the same setup as the delete component, but with a different BIFF8 trial order; the
        // OOXML list again uses type 3 only.
        _excelUtilsForBIFF8 = new ArrayList<ExcelUtil>();
	    int n = _biff8UtilTypes.length;
	    for(int i=0;i<n;i++){
	        util = ExcelUtilProvider.getInstance(_biff8UtilTypes[i]);
	        if(util != null)
	            _excelUtilsForBIFF8.add(util);
	    }

	    _excelUtilsForOOXML = new ArrayList<ExcelUtil>();

	    util = ExcelUtilProvider.getInstance(3);
	    if(util != null)
            _excelUtilsForOOXML.add(util);

	    for(ExcelUtil excelUtil : _excelUtilsForBIFF8){
            if(!excelUtil.initialize()){
                throw new ComponentExceptionByMessageCode(this, M_ERROR_IN_EXTERNAL_LIBRARY, "initialization error");
            }
	    }
        for(ExcelUtil excelUtil : _excelUtilsForOOXML){
            if(!excelUtil.initialize()){
                throw new ComponentExceptionByMessageCode(this, M_ERROR_IN_EXTERNAL_LIBRARY, "initialization error");
            }
        }
        // Calls the parent init only after every util has initialized.
        super.init(context);
	}

	/**
	 * 処理終了時、必要とされるコンポーネントの終了処理を行う。
	 * @param context 実行コンテキスト
	 */
	public void term(ExecuteContext context) {
        for(ExcelUtil excelUtil : _excelUtilsForBIFF8){
            excelUtil.terminate();
        }
        _excelUtilsForBIFF8 = null;
        for(ExcelUtil excelUtil : _excelUtilsForOOXML){
            excelUtil.terminate();
        }
        _excelUtilsForOOXML = null;

        // Clears any unfinished loop so a new run starts empty.
        _sheetList = null;
	}

	/**
	 * 通常処理フェーズ
	 *
	 * @param ec 実行コンテキスト
	 * @return ループ処理に移る場合はfalse、それ以外はtrue
	 * @throws FlowException アプリケーション固有のエラーが発生した場合
	 */
	public boolean execute(ExecuteContext ec) throws FlowException{

	    StreamDataBinary inputStream = (StreamDataBinary)getInputConnector().getStream();
	    byte[] inputBytes = inputStream.byteValue();
        List<Value[]> list;

        try{
            list = getSheetList(inputBytes);
        }catch( FlowException e ){
        	throw e;
        }

        // Loops only when there are at least two sheets; a single sheet goes out as one batch and
        // returns true. For 3 sheets [A, B, C], execute emits A and leaves [B, C]; the first
        // executeLoop emits B and returns 1, and the second emits C and returns 0.
        if( _loop.booleanValue() && list.size() > 1){
        	// Copies the names into a LinkedList so that removeFirst can consume them one per
        	// call.
        	_sheetList = new LinkedList(list);

        	StreamDataObject os = this.getNextStream();
        	this.setOutputStream(os);
        	return false; 
        } else {
        	StreamDataRecordByList os = new StreamDataRecordByList(list,
                    getOutputConnector().getStreamFactory().getFieldDefinition()); 
        	this.setOutputStream(os);
            return true;
        }
	}

	/**
	 * ループ処理の実行メソッド
	 *
	 * @param context 実行コンテキスト
	 * @return 残りのシートがなければ0、ループが続く場合は1
	 * @throws FlowException アプリケーション固有のエラーが発生した場合
	 */
	public int executeLoop(ExecuteContext context) throws FlowException {
		// Must only follow an execute that returned false; each call takes one sheet and reports
		// whether any remain.
		StreamDataObject  os = this.getNextStream();
		this.setOutputStream(os);
		return (_sheetList.size() == 0) ? 0 : 1;
	}

	private StreamDataObject getNextStream(){

		// Takes the next sheet name off the front of the list and wraps it as a one-record stream,
		// using the output connector's field definition.
		Value[]  values = _sheetList.removeFirst();
    	ArrayList<Value[]> list = new ArrayList();
    	list.add(values);
        return new StreamDataRecordByList(list,
                getOutputConnector().getStreamFactory().getFieldDefinition());
	}
}
