/*
 * Removes named sheets from an Excel workbook and emits the resulting workbook as binary output.
 * With binary input the bytes are the workbook; with record input the workbook is the file at
 * FilePath, resolved through HomeDirectory, and each record's first field names a sheet to delete.
 * Names from the DeleteSheetName property are added as well. init builds and initializes the
 * per-format ExcelUtil lists, and openWorkbook tries each ExcelUtil in turn; term terminates them
 * and drops the lists. CannotDelete set to "Ignore" skips sheets that are missing or are the last
 * sheet; otherwise those cases throw with their state codes.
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
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.value.Value;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * シートを削除するコンポーネント
 */
public class ExcelSheetDeleteComponent extends SimpleComponent {

	/** このコンポーネントの名称 */
	public static final String COMPONENT_NAME = "ExcelSheetDelete";

	/** "指定されたシートが見つからない" メッセージID */
	public static final String M_SHEET_NOT_FOUND	= "1";
	/** "最後のシートは削除できない" メッセージID */
	public static final String  M_LAST_SHEET = "2";
	
	/** "Excelファイルをオープンできない" メッセージID */
	public static final String  M_CANNOT_OPEN = "200";
	/** "出力Excelファイルをセーブできない" メッセージID */
	public static final String  M_CANNOT_SAVE = "201";
	/** "Excelファイルがみつからない" メッセージID */
	public static final String  M_FILE_NOT_FOUND = "202";
	/** "外部ライブラリでエラーが発生" メッセージID */
	public static final String  M_ERROR_IN_EXTERNAL_LIBRARY = "209";
	/** "未対応のExcelファイル" メッセージID */
	public static final String  M_UNSUPPORTED_XLS = "210";
	/** "Dual Stream はサポートされていません。" メッセージID */
	public static final String  M_DUAL_STREAM_UNSUPPORTED = "211";

	/**
	 * State codes given both to the ExceptionProperty registrations and to the exceptions thrown
	 * in writeWorkbook, which links each failure to its exception property.
	 */
	private static final int   STATE_SHEET_NOT_FOUND = 1;
	private static final int   STATE_LAST_SHEET = 2;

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
	
	/**
	 * Allowed values for CannotDelete; the property defaults to "Exception".
	 */
	private static final String S_CANNOT_DELETE_IGNORE = "Ignore";
	private static final String S_CANNOT_DELETE_EXCEPTION = "Exception";

	private ExceptionProperty _sheetNotFoundException = new ExceptionProperty("SheetNotFoundException", STATE_SHEET_NOT_FOUND);
	private ExceptionProperty _lastSheetException = new ExceptionProperty("LastSheetException", STATE_LAST_SHEET);
	private StringProperty _outputFilePath = new StringProperty("FilePath", false, true, null);
	private PathResolverProperty _homeMode = new PathResolverProperty("HomeDirectory", "Relative");
	private BooleanProperty _updateFile = new BooleanProperty("UpdateFile", false, true, true);
	private StringProperty _deleteSheetNameProperty = new StringProperty("DeleteSheetName", false, true, null);
	private EnumProperty _cannotDeleteProperty = new EnumProperty("CannotDelete", false, true, S_CANNOT_DELETE_EXCEPTION);

	/** ＢＩＦＦ８形式で使用するExcelUtilの種別（試行順） */
	private static final int[] _biff8UtilTypes = {0, 2, 3};

	/** ＢＩＦＦ８を扱うExcelUtilのリスト */
	private List<ExcelUtil> _excelUtilsForBIFF8 = null;
	/** ＯＯＸＭＬを扱うExcelUtilのリスト */
	private List<ExcelUtil> _excelUtilsForOOXML = null;

	/**
	 * コンストラクタ
	 */
	public ExcelSheetDeleteComponent() {
		// 入力はバイナリまたはレコード、出力はバイナリ
		getInputConnector().setAcceptType(17);
		getOutputConnector().setAcceptType(1);

		registProperty(_sheetNotFoundException);
		registProperty(_lastSheetException);
		registProperty(_outputFilePath);
		registProperty(_homeMode);
		registProperty(_updateFile);
		registProperty(_deleteSheetNameProperty);

		_cannotDeleteProperty.addEnumeration(S_CANNOT_DELETE_IGNORE);
		_cannotDeleteProperty.addEnumeration(S_CANNOT_DELETE_EXCEPTION);
		registProperty(_cannotDeleteProperty);
	}

	/**
	 * Decides the format from the bytes when no path is given, or otherwise from a
	 * case-insensitive ".xlsx" suffix. It then tries each ExcelUtil for that format in list order
	 * and returns the first workbook that opens, with auto calculation turned off.
	 */
	private ExcelWorkbook openWorkbook(String filePath, byte[] inputBytes) throws FlowException {
		boolean isOOXML;
		if(filePath == null)
		    isOOXML = ExcelUtil.isOOXML(inputBytes);
		else
		    isOOXML = filePath.toLowerCase().endsWith(".xlsx");
		
		// Both lists are built in init, so init must run before execute reaches this point.
		List<ExcelUtil> utils = isOOXML ? _excelUtilsForOOXML : _excelUtilsForBIFF8;

		FlowException fe = null;
		for(ExcelUtil excelUtil : utils){
		    try {
		        ExcelWorkbook workBook;

		        if(filePath == null)
		            workBook = excelUtil.openWorkbook(inputBytes, false);
		        else
		            workBook = excelUtil.openWorkbook(filePath, false);
		        
                // A null workbook counts as an unsupported file, and the next util is tried.
                if(workBook == null){
                    fe = new ComponentExceptionByMessageCode(this, M_UNSUPPORTED_XLS);
                    continue;
                }
        
                workBook.setAutoCalculation(false);
                return workBook;
    		} catch (ExcelUtil.DualStreamException e){
    			fe = new ComponentExceptionByMessageCode(this, M_DUAL_STREAM_UNSUPPORTED);
    			fe.setOriginalException(e);
    		} catch (ExcelUtil.UnsupportedExcelFileException e){
    			fe = new ComponentExceptionByMessageCode(this, M_UNSUPPORTED_XLS);
    			fe.setOriginalException(e);
    		} catch (IOException e) {
    			fe = new ComponentExceptionByMessageCode(this, M_CANNOT_OPEN);
    			fe.setOriginalException(e);
         	}
		}
		// Only the failure from the last util tried is thrown; if the list is empty, no exception
		// is raised and null is returned.
		if(fe != null) throw fe;
		return null;
	}

	private byte[] writeWorkbook(String filePath, byte[] inputBytes, List<String> sheetList) throws PropertyException, FlowException {
		// Reads the CannotDelete choice once, so every sheet in the list is handled the same way.
		boolean ignoreCannotDelete = S_CANNOT_DELETE_IGNORE.equals(_cannotDeleteProperty.strValue());

		ExcelWorkbook workBook = openWorkbook(filePath, inputBytes);

		// Deletes sheets in list order and checks the sheet count before each removal, so the
		// workbook always keeps at least one sheet. For example, with sheets A and B and the list
		// [A, B], A is removed and then B is the last sheet, so B is skipped or an exception is
		// thrown.
		for (String sheetName : sheetList) {
			ExcelWorksheet sheet = workBook.getWorksheet(sheetName);
			if (sheet == null) {
				if (!ignoreCannotDelete) {
					throw new ComponentExceptionByMessageCode(this, M_SHEET_NOT_FOUND, sheetName, STATE_SHEET_NOT_FOUND);
				}
				continue;
			}

			if (workBook.getWorksheetCount() <= 1) {
				if (!ignoreCannotDelete) {
					throw new ComponentExceptionByMessageCode(this, M_LAST_SHEET, sheetName, STATE_LAST_SHEET);
				}
				continue;
			}

			workBook.removeWorksheet(sheetName);
		}

		try {
		    // The second argument is true only when a file path exists and UpdateFile is true; the
		    // returned bytes become the component output.
		    byte[] outputBytes = workBook.close(
		            filePath, 
		            ((filePath != null) && _updateFile.booleanValue()), 
		            true
		            );
		    return outputBytes;
		} catch (IOException e) {
			// The save-failure message gets the path, or an empty string for binary input.
			throw new ComponentExceptionByMessageCode(this, M_CANNOT_SAVE, (filePath != null ? filePath : ""));
		}
	}

	/**
	 * 処理前初期化フェーズで必要とされるコンポーネントの初期化を行う。
	 * @param context 実行コンテキスト
	 * @throws FlowException アプリケーション固有のエラーが発生した場合
	 */
	public void init(ExecuteContext context) throws FlowException {

	    // Builds the BIFF8 list from the type codes in trial order, skipping any for which the
	    // provider returns null; the OOXML list uses type 3 alone.
	    ExcelUtil util = null;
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

	    // Every collected util must initialize; the first one that reports false fails init with
	    // an external-library error.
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
		// Calls the parent init only after all utils have been set up.
		super.init(context);
	}

	/**
	 * 処理終了時、必要とされるコンポーネントの終了処理を行う。
	 * @param context 実行コンテキスト
	 */
	public void term(ExecuteContext context) {

	    // Terminates each util and drops both lists, so a later execute needs a new init.
	    for(ExcelUtil excelUtil : _excelUtilsForBIFF8){
            excelUtil.terminate();
	    }
	    _excelUtilsForBIFF8 = null;
	    for(ExcelUtil excelUtil : _excelUtilsForOOXML){
            excelUtil.terminate();
        }
        _excelUtilsForOOXML = null;
	}

	/**
	 * Splits the property on CR and LF characters; StringTokenizer skips empty tokens, so blank
	 * lines add nothing. Property names are not deduplicated, but record names are skipped when
	 * empty or already in the list. For example, "S1\r\nS2" plus records "S2", "" and "S3" give
	 * [S1, S2, S3].
	 */
	public List<String> getSheetList(StreamDataObject inputStream) throws StreamException {
		List<String> sheetList = new ArrayList<String>();

		if (!_deleteSheetNameProperty.isNull()) {
			StringTokenizer st = new StringTokenizer(_deleteSheetNameProperty.strValue(), "\r\n");

			while (st.hasMoreTokens()) {
				sheetList.add(st.nextToken());
			}
		}

		if (inputStream != null) {
			// レコード入力の場合、先頭フィールドの値を削除するシート名として追加する
			if (inputStream.getType() == 16) {
				Record rec = inputStream.getRecord();

				if ((rec != null) && rec.first()) {
					do {
						Value value = rec.getValue(0);
						// In a do-while, continue jumps to the condition, so rec.next() still
						// advances past null values.
						if (value == null || value.isNull()) continue;

						String sheetName = value.strValue();
						if ((sheetName.length() != 0) && !sheetList.contains(sheetName)) {
							sheetList.add(sheetName);
						}	
					} while (rec.next()); 
				}
			}
		}

		return sheetList;
	}

	/**
	 * 通常処理フェーズ
	 *
	 * @param ec 実行コンテキスト
	 * @return  常にtrue
	 * @throws FlowException アプリケーション固有のエラーが発生した場合
	 */
	public boolean execute(ExecuteContext ec) throws FlowException {
	    String filePath = null;
	    byte[] inputBytes = null;

	    StreamDataObject inputStream = getInputConnector().getStream();
	    // レコード入力の場合はファイルパスのExcelファイルを対象とする
	    if (inputStream.getType() == 16) {
    		// filePath is set only when FilePath is non-empty; the existence check below then
    		// rejects a path that does not exist before any workbook is opened.
    		if ((_outputFilePath.getValue() != null) &&
                    !_outputFilePath.strValue().equals("")) {
               filePath = _homeMode.getFilePath(ec, _outputFilePath.strValue());
    		}

    		if (!(new File(filePath)).exists()) {
                throw new ComponentExceptionByMessageCode(this, ExcelSheetDeleteComponent.M_FILE_NOT_FOUND, filePath);
    		}
	    } else {
	        // For binary input filePath stays null, so the format is taken from the bytes and
	        // close is told not to update a file.
	        inputBytes = inputStream.byteValue();
	    }

        List<String> sheetList = getSheetList(inputStream);

        byte[] outputBytes = null;

        try {
            outputBytes = writeWorkbook(filePath, inputBytes, sheetList);
            // A null image from close is reported as an external-library error.
            if(outputBytes == null)
                throw new ComponentExceptionByMessageCode(this, M_ERROR_IN_EXTERNAL_LIBRARY, "fail to get binary image");
        } catch (FlowException e) {
            throw e;
        } catch (Exception e) {
            FlowException fe = new ComponentExceptionByMessageCode(this, M_ERROR_IN_EXTERNAL_LIBRARY, e.toString());
            fe.setOriginalException(e);
            throw fe;
        }
        // Wraps the saved workbook bytes in a stream from the output connector's factory.
        StreamFactory factory = getOutputConnector().getStreamFactory();
        StreamDataObject outputStream = factory.create(outputBytes);

        setOutputStream(outputStream);
		return true;
	}
}
