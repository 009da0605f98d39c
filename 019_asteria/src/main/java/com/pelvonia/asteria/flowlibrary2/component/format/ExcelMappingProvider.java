package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.flow.ComponentEntrance;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowlibrary2.component.format.model.ExcelCellData;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * <pre>
 * - Excel Mapper에서 필요한 처리를 해주는 클래스
 * </pre>
 *
 */
public class ExcelMappingProvider {

	/**
	 * May be null; every public method except setStreamVariables checks this first and returns an
	 * empty result, null, or its argument unchanged.
	 */
	private final ExcelMapping _mapping;
	private final SimpleCategoryProperty _cellProperty;
	private final SimpleCategoryProperty _imageProperty;
	private final SimpleCategoryProperty _sheetProperty;

	/**
	 * A single Calendar reused for every cell conversion instead of one per cell.
	 */
	private final Calendar _calendar = Calendar.getInstance();

	/**
	 * Instantiates a new excel mapping provider.
	 *
	 * @param excelMappingProperty the excel mapping property
	 * @param cellProperty the cell property
	 * @param imageProperty the image property
	 * @param sheetProperty the sheet property
	 */
	public ExcelMappingProvider(ExcelMappingProperty excelMappingProperty, SimpleCategoryProperty cellProperty, SimpleCategoryProperty imageProperty, SimpleCategoryProperty sheetProperty){
		_mapping 		= excelMappingProperty.getMapping();
		_cellProperty 	= cellProperty;
		_imageProperty 	= imageProperty;
		_sheetProperty = sheetProperty;
	}

	/**
	 * 1번째 부터 시작 (0번째는 리턴하는 스트림이므로)
	 *
	 * @param exit the exit
	 * @return the component exit
	 */
	public ComponentExit getComponentExit(ComponentExit exit) {
		// Adds one OutputConnector for each mapping from index 1 whose connector name is not yet
		// present. Existing names are kept, so mappings that share a name share one connector.
		// With 3 mappings, at most 2 sub-connectors are added.
		if(_mapping == null) return exit;
		for(int i=1; i<_mapping.getRecordCount(); i++){
			ExcelRecordMapping excelRecordMapping = _mapping.getRecordMapping(i);

			String connectorName = excelRecordMapping.getConnectorName();
			if(exit.getSubConnector(connectorName) == null){
				exit.addSubConnector(connectorName, new OutputConnector( 16, true));
			}
		}
		return exit;
	}

	/**
	 * 1번째 부터 시작 (0번째는 호출해서 최초로 읽어오는 스트림을 사용하므로)
	 *
	 * @param entrance the entrance
	 * @return the component entrance
	 */
	public ComponentEntrance getComponentEntrance(ComponentEntrance entrance) {
		// Mirrors getComponentExit for the input side: a sub-connector is added only for names
		// from mapping 1 onward that are missing.
		if(_mapping == null) return entrance;
		for(int i=1; i<_mapping.getRecordCount(); i++){
			ExcelRecordMapping excelRecordMapping = _mapping.getRecordMapping(i);

			String connectorName = excelRecordMapping.getConnectorName();
			if(entrance.getSubConnector(connectorName) == null){
				entrance.addSubConnector(connectorName, new InputConnector( 16, true));
			}
		}
		return entrance;
	}

	/**
	 * Sets the stream variables.
	 *
	 * @param streamDataObject the new stream variables
	 */
	public void setStreamVariables(StreamDataObject streamDataObject) {
		// Copies every entry of the cell property, including names no cell mapping uses.
		for(String cellName : _cellProperty.keySet()){
			streamDataObject.putStreamVariable(cellName, _cellProperty.getValue(cellName));
		}
	}

	/**
	 * Gets the cells from image mapping.
	 *
	 * @return the cells from image mapping
	 */
	public List<ExcelCellData> getCellsFromImageMapping() {
		if(_mapping == null) return new ArrayList<>();

		// Image values are looked up by the mapping's name in the image property, not the cell
		// property.
		int imageCount = _mapping.getImageCount();
		List<ExcelCellData> imageCells = new ArrayList<>(imageCount);

		for(int i=0; i<imageCount; i++){
			ExcelImageMapping imageMapping = _mapping.getImageMapping(i);
			String cellName = imageMapping.getName();
			String sheetName = imageMapping.getSheetName();
			String address = imageMapping.getAddress();
			Value value = _imageProperty.getValue(cellName);

			ExcelCellData cell = new ExcelCellData(value, cellName, sheetName, address);

			imageCells.add(cell);
		}

		return imageCells;
	}
	
	/**
	 * Pairs each cell mapping, in index order, with the cell property value of the same name.
	 */
	public List<ExcelCellData> getCellsFromCellMapping() {
		if(_mapping == null) return new ArrayList<>();
		
		int cellCount = _mapping.getCellCount();
		List<ExcelCellData> cells = new ArrayList<>(cellCount);
		
		for(int i=0; i<cellCount; i++){
			ExcelCellMapping cellMapping = _mapping.getCellMapping(i);
			String cellName = cellMapping.getName();
			String sheetName = cellMapping.getSheetName();
			String address = cellMapping.getAddress();
			Value value = _cellProperty.getValue(cellName);
			
			ExcelCellData cell = new ExcelCellData(value, cellName, sheetName, address);
			
			cells.add(cell);
		}
		
		return cells;
	}

	public List<List<ExcelCellData>> getRecordsFromRecordMapping(ComponentEntrance entrance) throws StreamException {
		if(_mapping == null) return new ArrayList<>();

		// 보여줘야할 순서에 따라서 리스트 생성
		int recordCount = _mapping.getRecordCount();
		List<List<ExcelCellData>> records = new ArrayList<>();

		// Mappings are visited in the order getDeepRecordIndex gives. The result is flat, with one
		// list per stream row across all mappings, not one list per mapping.
		for(int i=0; i<recordCount; i++){
			int recordIndex = _mapping.getDeepRecordIndex(i);

			ExcelRecordMapping recordMapping = _mapping.getRecordMapping(recordIndex);

			StreamDataObject stream = getStreamFromInputConnector(entrance, recordIndex, recordMapping);


			// A mapping whose connector has no stream adds nothing.
			if(stream != null){
				Record streamRecord = stream.getRecord();

				int startRow = recordMapping.getStartRow();

				try {
					if(streamRecord != null && streamRecord.first()){
						do {
							records.add( getLocalRecord(recordMapping, streamRecord, startRow) );
							// Row numbers count up from the mapping's start row, so with start row
							// 5 and three records the rows are 5, 6 and 7.
							startRow++;
						} while (streamRecord.next());
					}
				} finally {
					// The record's resources are released even if building a row throws.
					if(streamRecord != null) streamRecord.closeResources();
				}
			}

		}
		return records;
	}

	/**
	 * 레코드 매핑에 설정된 시트별 행 범위를 구한다.
	 * 
	 * 로컬 매핑과 로컬 플로우 변수를 모두 고려해 시트별 행 범위를 얻어온다.
	 * 리턴된 범위를 사용해 시트에서 데이터를 읽어오면 된다.
	 *
	 * @return 범위 문자열 리스트
	 */
	public List<String> getRecordRanges() {
		if(_mapping == null) 
			return new ArrayList<>();

		int recordCount = _mapping.getRecordCount();
		List<String> ranges = new ArrayList<>();

		for(int i=0; i<recordCount; i++){
			int recordIndex = _mapping.getDeepRecordIndex(i);
			ExcelRecordMapping recordMapping = _mapping.getRecordMapping(recordIndex);

			String sheetName = recordMapping.getSheetName();

			// 플로우 변수에서 이름을 얻어옴
			String propertySheetName = getSheetNameFromProperty(sheetName);
			if (propertySheetName != null) {
				sheetName = propertySheetName;
			}

			// 로컬 플로우 변수에서 이름을 얻어옴
			Value value = _sheetProperty.getValue(sheetName);
			if (value != null && !value.isNull() && !value.strValue().isEmpty()) {
				sheetName = value.strValue();
			}

			String firstAddress = recordMapping._col0 + recordMapping.getStartRow();
			String lastAddress = recordMapping._col1 + recordMapping.getLastRow();
			
			// Single quotes are doubled and the name is quoted. Sheet "Bob's" with columns A to D
			// and rows 2 to 10 gives 'Bob''s'!A2:D10.
			String escapedSheetName = sheetName.replace("'", "''");
			String range = "'"+escapedSheetName+"'!"+firstAddress+":"+lastAddress;
			ranges.add(range);
		}

		return ranges;
	}

	private String getSheetNameFromProperty(String sheetName) {
		Value value = _sheetProperty.getValue(sheetName);
		if (value != null && !value.isNull() && !value.strValue().isEmpty()) {
			return value.strValue();
		}
		return null;
	}

	/**
	 * Returns the range of the first mapping, by index, whose unresolved sheet name matches,
	 * without a sheet prefix or property overrides. Example: A2:D10. Returns null if no mapping
	 * matches.
	 */
	public String getFullRangeForSheet(String sheetName) {
		if(_mapping == null) {
			return null;
		}

		for(int i = 0; i < _mapping.getRecordCount(); i++) {
			ExcelRecordMapping recordMapping = _mapping.getRecordMapping(i);
			if(recordMapping.getSheetName().equals(sheetName)) {
				String firstAddress = recordMapping._col0 + recordMapping.getStartRow();
				String lastAddress = recordMapping._col1 + recordMapping.getLastRow();
				return firstAddress + ":" + lastAddress;
			}
		}
		return null;
	}

	public void processBatchRecords(ComponentExit exit, List<List<List<Object>>> fetchedValues) throws ValueConvertException, StreamException {
		if(_mapping == null) {
			return;
		}

		// With no fetched data, only the default connector receives a stream, and that stream is
		// empty but still carries the cell variables.
		if (fetchedValues == null) {
			processSingleRecordMapping(-1, null, null, exit);
			return;
		}

		for(int i=0; i<_mapping.getRecordCount(); i++) {
			ExcelRecordMapping recordMapping = _mapping.getRecordMapping(i);
			// fetchedValues is read by plain mapping index, so it needs at least as many entries
			// as there are mappings.
			List<List<Object>> rows = fetchedValues.get(i);
			processSingleRecordMapping(i, recordMapping, rows, exit);
		}
	}

	private void processSingleRecordMapping(int index, ExcelRecordMapping recordMapping, List<List<Object>> rows, ComponentExit exit) throws StreamException, ValueConvertException {
		// An index of 0 or less, including -1 for the no-data case, selects the default connector.
		// A missing sub-connector makes the method return without doing anything.
		OutputConnector connector = index <= 0? exit.getDefaultConnector(): exit.getSubConnector(recordMapping.getConnectorName());
		if (connector == null) {
			return;
		}

		// The cast assumes the connector's factory is a StreamFactoryRecord. terminate runs in
		// finally, so the factory is closed even if conversion throws.
		StreamFactoryRecord factory = (StreamFactoryRecord) connector.getStreamFactory();
		factory.initialize();
		try {
			if (recordMapping != null && rows != null) {
				for(List<Object> row : rows) {
					Value[] record = new Value[recordMapping.getFieldCount()];
					for(int c = 0; c < recordMapping.getFieldCount(); c++) {
						// Short rows are padded with null and extra cells are ignored. With 3
						// fields, the row [x, y] gives x, y, null.
						Object cellValue = c < row.size()? row.get(c): null;
						ExcelFieldMapping field = recordMapping.getFieldMapping(c);
						record[c] = CellUtil.cellToValue(cellValue, field.getType(), _calendar);
					}

					factory.add(record);
				}
			}

			StreamDataObject outputStream = factory.create();
			setStreamVariables(outputStream);
			connector.setStream(outputStream);
		} finally {
			factory.terminate();
		}
	}


	/**
	 * 가져온 데이터를 레코드 매핑의 필드 타입에 따라 값 배열로 변환한다.
	 * 현재 첫 번째 레코드매핑만 처리한다.
	 * 
	 * @param fetchedValues 레코드 매핑별로 가져온 행 데이터
	 */
	public List<Value[]> prepareLoopBuffer(List<List<List<Object>>> fetchedValues) throws ValueConvertException {
		// Converts only record mapping 0 with fetchedValues.get(0), using the same padding rule as
		// processSingleRecordMapping.
		List<Value[]> recordsBuffer = new ArrayList<>();
		if(_mapping == null || _mapping.getRecordCount() <=0 || fetchedValues == null || fetchedValues.isEmpty()) {
			return recordsBuffer;
		}

		ExcelRecordMapping recordMapping = _mapping.getRecordMapping(0);
		List<List<Object>> rows = fetchedValues.get(0);

		for(List<Object> row : rows) {
			Value[] record = new Value[recordMapping.getFieldCount()];
			for(int i = 0; i < recordMapping.getFieldCount(); i++) {
				Object cellValue = i < row.size()? row.get(i): null;
				ExcelFieldMapping field = recordMapping.getFieldMapping(i);
				record[i] = CellUtil.cellToValue(cellValue, field.getType(), _calendar);
			}

			recordsBuffer.add(record);
		}

		return recordsBuffer;
	}

	private List<ExcelCellData> getLocalRecord(ExcelRecordMapping recordMapping, Record streamRecord, int row) throws StreamException {
		if(recordMapping == null) {
			return new ArrayList<>();
		}

		int filedCount = recordMapping.getFieldCount();
		List<ExcelCellData> record = new ArrayList<>(filedCount);

		// 플로우 변수에서 이름을 얻어옴
		String sheetName = recordMapping.getSheetName();
		String propertySheetName = getSheetNameFromProperty(sheetName);
		if (propertySheetName != null) {
			sheetName = propertySheetName;
		}

		for (int i = 0; i < filedCount; i++) {
			ExcelFieldMapping fieldMapping = recordMapping.getFieldMapping(i);
			String filedName = fieldMapping.getName();
			// The address is the field's column plus the row, so column "B" on row 7 gives B7. The
			// value is read by field name from the record's current row.
			String address = fieldMapping.getColumn() + row;

			Value value = streamRecord.getValue(filedName);

			ExcelCellData cell = new ExcelCellData(value, filedName, sheetName, address);

			record.add(cell);

		}
		return record;
	}

	private StreamDataObject getStreamFromInputConnector(ComponentEntrance entrance, int recordIndex, ExcelRecordMapping recordMapping) throws StreamException {

		InputConnector connector;

		// Index 0 takes the default connector, and any other index takes the sub-connector named
		// by the mapping.
		if(recordIndex == 0){
			connector = entrance.getDefaultConnector();
		}else{
			connector = entrance.getSubConnector(recordMapping.getConnectorName());
		}

		return connector.getStream();
	}

}
