/*
 * Builds a page-description XML document (PCF) from a PDF mapping, the Cell and Image property
 * values, the security settings and the input records. It then writes either that XML or a PDF
 * rendered from it to the output connector. execute calls createPCF, which fills cell and image
 * values, validates passwords and calls mappingSetting. mappingSetting uses the inner PDFRecord
 * cursor to pour input rows into page record areas, splitting into header, body and footer pages
 * when rows do not fit on a single page. _executeContext is set by execute and read while rows are
 * written, so PCF building is only meaningful during execute.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryBinary;
import com.pelvonia.asteria.pdf.PDFRenderer;
import com.pelvonia.asteria.usutils.xml.XmlUtility;
import com.pelvonia.asteria.value.Value;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PDFOutputComponent2 extends SimpleComponent
{
	public static final String COMPONENT_NAME = "PDF2";

	/**
	 * Message codes passed to ComponentExceptionByMessageCode or getMessage; the 2xx codes abort
	 * the run, while M_FIELD_OVERFLOW is only logged as a warning.
	 */
	public static final String M_RECORD_OVERFLOW                 = "201";
	public static final String M_NO_RECORD_AREA                  = "202";
	public static final String M_PASSWORD_MUST_BE_SET            = "203";
	public static final String M_PASSWORD_MUST_BE_DIFFERENCE     = "204";
	public static final String M_FIELD_OVERFLOW                  = "301";

	private static final String S_OUTPUT_TYPE_PDF = "PDF";
	private static final String S_OUTPUT_TYPE_XML = "XML";

	@Override public String getComponentName() { return COMPONENT_NAME; }
	@Override public String getLicenseStr() { return "plan-coreplus"; }

	// プロパティ
	private SimpleCategoryProperty _cellProperty = new SimpleCategoryProperty("Cell");
	private SimpleCategoryProperty _imageProperty = new SimpleCategoryProperty("Image");
	private PDFMappingProperty _mappingProperty = new PDFMappingProperty("PCF");
	private StringProperty _templateProperty = new StringProperty("Template");
	/**
	 * Defaults to PDF output; choosing XML makes execute write the PCF itself instead of rendering
	 * it.
	 */
	private EnumProperty _outputType = new EnumProperty("OutputType", true, false, S_OUTPUT_TYPE_PDF);
	private PDFSecurityProperties _securityProperties = new PDFSecurityProperties(true);

	/**
	 * Assigned at the start of execute and used by PDFRecord.writeRecord for warnings; it stays
	 * null until execute has run.
	 */
	private ExecuteContext _executeContext;

	public PDFOutputComponent2()
	{
		getInputConnector().setAcceptType(368);
		getOutputConnector().setAcceptType(1);

		_outputType.addEnumeration(S_OUTPUT_TYPE_PDF);
		_outputType.addEnumeration(S_OUTPUT_TYPE_XML);
		registerProperty(_outputType);

		registerProperty(_cellProperty);
		registerProperty(_imageProperty);
		registerProperty(_mappingProperty);
		registerProperty(_templateProperty);
		registerProperty(new SimpleCategoryProperty("Field(Input)"));
		// Each security setting is registered as its own property, so they appear alongside the
		// mapping properties.
		List<ValueProperty> props = _securityProperties.getPropertyList(true);
		for (int i = 0; i < props.size(); i++)
			registerProperty((Property)props.get(i));
	}

	/**
	 * Cursor over the input rows for each record defined in the mapping, in one of two modes. With
	 * exactly one record, _rec reads the input Record stream directly. With several, the XML
	 * input's top-level elements are grouped by record name into _list and walked with _indices.
	 * When neither mode applies, both stay null and every query reports no rows.
	 */
	private class PDFRecord
	{
		private Record _rec;
		private List<List<Node>> _list;
		private int[] _indices;

		/**
		 * Holds, per record index, a Value[] row that did not fit on the current page, so the next
		 * page writes it first without rereading input.
		 */
		private Object[] _ungetBuf;
		/**
		 * Single-record mode only: true once the Record has no more rows, since Record offers no
		 * cheap position check.
		 */
		private boolean _recEnded;

		/**
		 * A record count of zero or less, or a null input stream, leaves _rec, _list and _ungetBuf
		 * all null.
		 */
		PDFRecord( PDFMapping mapping ) throws StreamException
		{
			int recordCount = mapping.getRecordCount();

			if (recordCount == 1)
			{
				StreamDataObject inputStream = getInputConnector().getStream();
				if (inputStream == null)
					return;
				_rec = inputStream.getRecord();

				_ungetBuf = new Object[1];
				_ungetBuf[0] = null;
			}
			else if (recordCount > 0)
			{
				// Several record areas require XML input; the cast assumes the input connector
				// delivers a StreamDataXML.
				StreamDataXML inputStream = (StreamDataXML)(Object)getInputConnector().getStream();
				if (inputStream == null)
					return;
				Document docSrc = inputStream.getDocument();
				Element root = docSrc.getDocumentElement();

				_list = new ArrayList<List<Node>>(recordCount);
				_indices = new int[recordCount];
				
				for (int i = 0; i < recordCount; i++)
				{
					_list.add(new ArrayList<Node>());
					_indices[i] = 0;
				}
		
				// Each element child of the root goes to the first record whose name equals its
				// local name, keeping document order. Elements matching no record name are
				// ignored.
				for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
				{
					if (child.getNodeType() == Node.ELEMENT_NODE)
					{
						for (int i = 0; i < recordCount; i++)
						{
							String recordName = mapping.getRecordName(i);
							if (child.getLocalName().equals(recordName))
							{
								_list.get(i).add(child);
								break;
							}
						}
					}
				}
				
				_ungetBuf = new Object[recordCount];
				Arrays.fill(_ungetBuf, null);
			}
		}
		
		/**
		 * Rewinds every record to its first row and drops any buffered overflow rows. Returns
		 * whether at least one record has a row.
		 */
		boolean first() throws StreamException
		{
			if (_ungetBuf != null)
				Arrays.fill(_ungetBuf, null);
			
			if (_rec != null)
			{
				_recEnded = !_rec.first();
				return !_recEnded;
			}
			else if (_list == null)
			{
				return false;
			}
			else
			{
				boolean hasRecord = false;
				for (int i = 0; i < _list.size(); i++)
				{
					if (_list.get(i).size() > 0)
						hasRecord = true;
					_indices[i] = 0;
				}
				return hasRecord;
			}
		}

		/**
		 * Reports whether record n still has an unwritten row, counting a buffered overflow row.
		 * In single-record mode this advances the Record, so it is only used as a final leftover
		 * check.
		 */
		boolean hasNext( int n ) throws StreamException
		{
			if (_ungetBuf != null && _ungetBuf[n] != null)
			{
				return true;
			}
			else if (_rec != null)
			{
				return _rec.next();
			}
			else if (_list == null || n < 0 || n >= _list.size())
			{
				return false;
			}
			else
			{
				return (_indices[n] < _list.get(n).size());
			}
		}

		/**
		 * Advances record n; requires _ungetBuf to be allocated, which holds whenever writeRecord
		 * passes its null check. A buffered row returns true without advancing, because the cursor
		 * still sits on that row.
		 */
		boolean next( int n ) throws StreamException
		{
			if (_ungetBuf[n] != null)
			{
				return true;
			}
			else if (_rec != null)
			{
				return _rec.next();
			}
			else if (n < 0 || n >= _list.size())
			{
				return false;
			}
			else
			{
				_indices[n]++;
				return (_indices[n] < _list.get(n).size());
			}
		}
		
		/**
		 * Single-record mode ignores n and reads the current Record field. XML mode returns the
		 * text of the first child element with the given name, or null when the field or row is
		 * missing.
		 */
		Value getValue( int n, String name ) throws StreamException
		{
			if (_rec != null)
			{
				return _rec.getValue(name);
			}
			else if (_list == null || n < 0 || n >= _list.size())
			{
				return null;
			}
			else
			{
				if (_indices[n] >= _list.get(n).size())
					return null;
				Element nodeRec = (Element)_list.get(n).get(_indices[n]);
				for (Node child = nodeRec.getFirstChild(); child != null; child = child.getNextSibling())
				{
					if (child.getNodeType() == Node.ELEMENT_NODE
							&& name.equals(child.getLocalName()))
					{
						return new Value(PDFMapping.getNodeText(child));
					}
				}
				return null;
			}
		}

		private boolean hasRow( int n )
		{
			if (_rec != null)
				return !_recEnded;
			return (_indices[n] < _list.get(n).size());
		}

		/**
		 * Fills each of the page's record areas from the cursor and returns the name of the first
		 * record that did not fit, or null when everything fit. Records already present on
		 * copiedPage are skipped because their values were copied there.
		 */
		String writeRecord( PDFMapping mapping, PDFPageMapping page, PDFPageMapping copiedPage ) throws StreamException
		{
			if (_rec == null && _list == null)
				return null;
			String overflowed = null;
			for (int i = 0; i < mapping.getRecordCount(); i++)
			{
				String recordName = mapping.getRecordName(i);
				PDFRecordMapping rm = page.getRecordMapping(recordName);
				if (rm == null || copiedPage != null && copiedPage.getRecordMapping(recordName) != null)
					continue;

				rm.clearRowValues();
				// The area is cleared even when there are no rows, so stale rows from an earlier
				// page never reappear.
				if (_ungetBuf[i] == null && !hasRow(i))
					continue;
				int row = 0;
				do
				{
					// A buffered row from the previous page is used first; otherwise fields are
					// read in the order of the area's field mappings.
					Value[] values = (Value[])_ungetBuf[i];
					if (values != null)
					{
						_ungetBuf[i] = null;
					}
					else
					{
						values = new Value[rm.getFieldCount()];
						for (int j = 0; j < rm.getFieldCount(); j++)
							values[j] = getValue(i, rm.getFieldMapping(j).getName());
					}

					// A negative result means the row does not fit at this position. For example,
					// an area with room for three rows returns 1, 2, 3 and then a negative value
					// for the fourth row.
					int nextRow = rm.setRowValues(row, values);
					if (nextRow < 0)
					{
						// If earlier rows were placed, the row is buffered for the next page. A
						// row that fails even at row 0 can never fit, so it is forced in with a
						// warning instead of looping forever.
						if (row != 0)
						{
							_ungetBuf[i] = values;
							if (overflowed == null)
								overflowed = recordName;
							break;
						}
						else
						{
							rm.setRowValues(row, values, true);
							_executeContext.warn(getMessage(M_FIELD_OVERFLOW, toCSV(values)));
							nextRow = rm.getRowCount();
						}
					}
					row = nextRow;
				}
				while (next(i));
				// The loop ended because next returned false, so the single Record is exhausted.
				if (_rec != null && _ungetBuf[i] == null)
					_recEnded = true;
			}
			return overflowed;
		}

		void closeResources()
		{
			if (_rec != null)
			{
				_rec.closeResources();
			}
		}
	}

	/**
	 * Formats a row for the overflow warning. For example, values "a" and null give "a", "".
	 */
	private static String toCSV( Value[] values )
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			sb.append('"');
			if (values[i] != null)
				sb.append(values[i].strValue());
			sb.append('"');
			if (i + 1 < values.length)
				sb.append(", ");
		}
		return sb.toString();
	}

	// プロパティから必要情報を取得しPCF作成
	private Document createPCF( boolean bOutPCF ) throws StreamException, FlowException
	{
		// マッピングを取得する
		PDFMapping mapping = _mappingProperty.getMapping();

		for (int i = 0; i < mapping.getPageCount(); i++) {
			PDFPageMapping page = mapping.getPage(i);
			// Cell
			for(int j=0; j<page.getCellCount(); j++){
				PDFCellMapping cm = page.getCellMapping(j);
				// Cell values are set even when null, which overwrites any previous value; image
				// values are only replaced when present.
				Value v = _cellProperty.getValue(cm.getName());
				cm.setValue(v);
			}
			// Image
			for(int j=0; j<page.getImageCount(); j++){
				PDFImageMapping im = page.getImageMapping(j);
				Value v = _imageProperty.getValue(im.getName());
				if (v != null)
					im.setValue(v);
			}
		}

		String userPassword = _securityProperties.getUserPassword();
		boolean isSetUserPassword = userPassword != null && userPassword.length() > 0;
		String ownerPassword = _securityProperties.getOwnerPassword();
		boolean isSetOwnerPassword = ownerPassword != null && ownerPassword.length() > 0;

		String securityStrength = _securityProperties.getSecurityStrength();
		
		// ユーザ/オーナーパスワードの組み合わせチェック
		if (! securityStrength.equals("2"))
		{
			// Unless the security strength is "2", an owner password is required, and a user
			// password, if given, must differ from it.
			if (! isSetOwnerPassword)
				throw new ComponentExceptionByMessageCode(this, M_PASSWORD_MUST_BE_SET);
			if (isSetUserPassword && isSetOwnerPassword
					&& userPassword.equals(ownerPassword))
				throw new ComponentExceptionByMessageCode(this, M_PASSWORD_MUST_BE_DIFFERENCE);
		}

		mapping.setSecuritySetting(_securityProperties);

		Document docPCF = mappingSetting(mapping);
		// XML output is post-processed with resetTime and renumberPage; PDF rendering uses the
		// document as built.
		if (bOutPCF)
		{
			PDFMapping.resetTime(docPCF);
			PDFMapping.renumberPage(docPCF);
		}
		return docPCF;
	}

	/**	
	 *	mapping 		PDFMapping
	 *	return 返値		PCF
	 */
	private Document mappingSetting(PDFMapping mapping) throws StreamException, FlowException
	{
		Document docPCF = mapping.createBlankDocument();
		Element elemRoot = docPCF.getDocumentElement();

		// Without records, the main page is emitted once with only cell and image content.
		if(mapping.getRecordCount() <= 0){	// レコードなし(static)

			// ページ作成
			PDFPageMapping page = mapping.getPage();
			Element elemPage = page.createPageElement(docPCF);
			elemRoot.appendChild(elemPage);

		} else {
			//**********************************
			//	レコードあり(dynamic)ページ作成
			//**********************************

			PDFRecord rec = new PDFRecord(mapping);
			try
			{
				// 本文の作成
				// 単一ページに収まらない場合、ヘッダ・本文・フッタ用のページに分けて作成する
				PDFPageMapping page = mapping.getPage();
				String overflowed;
				// An empty string marks a page without any record area. It takes the multi-page
				// path and, if that cannot continue, reports M_NO_RECORD_AREA instead of a record
				// name.
				if (page.getRecordCount() == 0)
					overflowed = "";
				else if (rec.first())
					overflowed = rec.writeRecord(mapping, page, null);
				else
					overflowed = null;

				// A non-null value means the rows do not fit on the single page, so header, body
				// and footer pages are used; without a top page this is an error.
				if(overflowed != null)
				{
					PDFPageMapping topPage = mapping.getTopPage();
					if (topPage == null)
					{
						throw new ComponentExceptionByMessageCode(this,
								overflowed.length() == 0 ? M_NO_RECORD_AREA : M_RECORD_OVERFLOW,
								overflowed);
					}

					// ヘッダの作成
					rec.first();
					// The cursor was rewound, so the header starts again from the first row. A
					// header with no record area leaves overflowed unchanged, so body pages
					// follow.
					if (topPage.getRecordCount() > 0)
						overflowed = rec.writeRecord(mapping, topPage, null);

					// ヘッダのページを作成し、追加する
					Element elemPage = topPage.createPageElement(docPCF);
					elemRoot.appendChild(elemPage);

					// 中間の本文の作成
					// 最終ページではフッタがオーバーフローすることがある。
					PDFPageMapping bodyPage = null;
					PDFPageMapping bottomPage = mapping.getBottomPage();
					// Body pages repeat until all rows are placed. When the last body page's rows
					// also fit into the footer's areas, they are copied there and that body page
					// is not emitted.
					while (overflowed != null)
					{
						// 本文
						bodyPage = mapping.getBodyPage();
						if (bodyPage == null || bodyPage.getRecordCount() == 0)
						{
							throw new ComponentExceptionByMessageCode(this,
									overflowed.length() == 0 ? M_NO_RECORD_AREA : M_RECORD_OVERFLOW,
									overflowed);
						}
						// A body page without record areas could never consume rows, so the loop
						// throws rather than spinning.
						overflowed = rec.writeRecord(mapping, bodyPage, null);

						// 最終ページに達すると、フッタの値も埋まる
						if (overflowed == null && copyRecValues(bottomPage, bodyPage))
							break;

						// The footer areas may hold a partial copy from a failed copyRecValues, so
						// they are cleared before the body page is emitted.
						if (bottomPage != null)
						{
							for (int k = 0; k < bottomPage.getRecordCount(); k++)
								bottomPage.getRecordMapping(k).clearRowValues();
						}
						// 本文のページを作成し、追加する
						elemPage = bodyPage.createPageElement(docPCF);
						elemRoot.appendChild(elemPage);
					}

					// 最終ページに達するとフッタを処理する
					if (bottomPage != null)
					{
						// Passing bodyPage skips the footer records that already received copied
						// body values, so only footer-only records read from the cursor.
						rec.writeRecord(mapping, bottomPage, bodyPage);

						// フッタのページを作成し、追加する
						elemPage = bottomPage.createPageElement(docPCF);
						elemRoot.appendChild(elemPage);
					}
					// Any row still unconsumed after the footer means the layout could not hold
					// all data.
					for (int i = 0; i < mapping.getRecordCount(); i++)
					{
						if (rec.hasNext(i))
						{
							String recordName = mapping.getRecordName(i);
							throw new ComponentExceptionByMessageCode(this, M_RECORD_OVERFLOW, recordName);
						}
					}
				}
				else
				{
					// 単一ページを作成し、追加する
					Element elemPage = page.createPageElement(docPCF);
					elemRoot.appendChild(elemPage);

				}
			}
			finally
			{
				// Releases the input Record even when an overflow exception is thrown.
				rec.closeResources();
			}
		}
		return docPCF;
	}

	// プロパティから必要情報を取得しPCFプレビュー作成
	public Document createPreviewPCFDocument( PDFMappingProperty mappingProperty ) throws StreamException, FlowException
	{
		// マッピングを取得する
		PDFMapping mapping = mappingProperty.getMapping();

		// mappingからプレビューを作成
		return mappingSettingPreview(mapping);
	}

	/**	
	 *	mapping 		PDFMapping
	 *	return 返値		PCF
	 */
	private Document mappingSettingPreview(PDFMapping mapping) throws StreamException, FlowException
	{
		// Preview emits each defined page once (main, top, body, bottom in that order) without
		// reading any input rows.
		Document docPCF = mapping.createBlankDocument();
		Element elemRoot = docPCF.getDocumentElement();

		PDFPageMapping page      = mapping.getPage();
		if(page != null) {
			Element elemPage = page.createPageElement(docPCF);
			elemRoot.appendChild(elemPage);
		}
		
		PDFPageMapping topPage   = mapping.getTopPage();
		if(topPage != null) {
			Element elemPage = topPage.createPageElement(docPCF);
			elemRoot.appendChild(elemPage);
		}

		PDFPageMapping bodyPage  = mapping.getBodyPage();
		if(bodyPage != null) {
			Element elemPage = bodyPage.createPageElement(docPCF);
			elemRoot.appendChild(elemPage);
		}

		PDFPageMapping bottomPage  = mapping.getBottomPage();
		if(bottomPage != null) {
			Element elemPage = bottomPage.createPageElement(docPCF);
			elemRoot.appendChild(elemPage);
		}

		return docPCF;
	}

	/**	
	 *	dstPage 		コピー先ページマッピング
	 *	srcPage 		コピー元ページマッピング
	 *	return 返値		処理結果
	 */
	private boolean copyRecValues( PDFPageMapping dstPage, PDFPageMapping srcPage )
	{
		// Copies each source area's rows into the same-named destination area. It returns false
		// when there is no destination page, a copy fails, or a source area with rows has no
		// counterpart.
		if(dstPage == null)
			return false;
		// コピー元のレコードマッピングの値を、同名のコピー先レコードマッピングに、順にコピーする。全てコピー出来たら true を返す。
		for (int i = 0; i < srcPage.getRecordCount(); i++){
			PDFRecordMapping rmSrc  = srcPage.getRecordMapping(i);
			int j = 0;
			for(; j < dstPage.getRecordCount(); j++){
				PDFRecordMapping rmDst  = dstPage.getRecordMapping(j);
				if(rmSrc.getName().equals(rmDst.getName())) {
					if(!rmSrc.copyRowValues(rmDst) )
						return false;
					break;
				}
			}
			// Reaching the end of the inner loop means no same-named area was found.
			if (j >= dstPage.getRecordCount() && rmSrc.hasRowValue())
				return false;	//	値はあるが対応する領域が無い場合
		}
		return true;
	}

	protected ComponentCompiler getCompiler(){
		return new PDFMappingCompiler( this, false );
	}

	public boolean execute( ExecuteContext ec ) throws FlowException
	{
		_executeContext = ec;
		// Any output type other than XML renders a PDF.
		boolean bOutPCF = _outputType.strValue().equals(S_OUTPUT_TYPE_XML);

		// PCF作成
		Document docPCF = createPCF(bOutPCF);

		// The PCF is built before the factory is initialised, so password and overflow errors
		// surface without starting output.
		StreamFactoryBinary factory = (StreamFactoryBinary)(Object)getOutputConnector().getStreamFactory();
		try
		{
			factory.initialize();

			OutputStream os = factory.getFactoryOutputStream();
			if (bOutPCF)
				XmlUtility.writeXml(os, docPCF.getDocumentElement(), "utf-8", false, true);
			else
				PDFRenderer.render(docPCF, os, new PDFRendererLogger(ec));

			StreamDataObject outputStream = factory.create();
			getOutputConnector().setStream(outputStream);
		}
		catch (Exception e)
		{
			// Write and render failures are wrapped in FlowException; terminate still runs through
			// finally.
			throw new FlowException(e);
		}
		finally
		{
			factory.terminate();
		}
		return true;
	}
}
