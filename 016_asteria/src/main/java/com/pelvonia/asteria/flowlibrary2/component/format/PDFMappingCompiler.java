/*
 * Compiles the PDF mapping property. processOtherProperty builds a PDFMapping from the PCF
 * element, and postCompile checks that mapping against the field definition of the preceding
 * stream and against the component's Cell and Image category properties. Each unknown record,
 * field, cell or image name is reported through onComponentError with a PDFMapping code.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.ComponentHelper;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;

import org.w3c.dom.Element;

/**
 * PDFマッピングコンパイラ
 */
public class PDFMappingCompiler extends ComponentCompiler {
	public final static String P_CELL = "Cell";
	public final static String P_IMAGE = "Image";

	/**
	 * bInput is accepted but not used.
	 */
	public PDFMappingCompiler(Component c, boolean bInput) {
		super(c);
	}

	// --------------------------------------------------------------------------
	/**
	 * 定義済みプロパティ以外の解析を行う。ここではPDFMappingPropertyにマッピングを設定する
	 */
	protected boolean processOtherProperty(Property prop, Element elemPCF) {
		// Returning false leaves other property types to the base compiler. true means handled,
		// even when building failed.
		if (prop.getType() != PDFMappingProperty.PROPERTY_PDF_MAPPING) {
			return false;
		}

		try {
			((PDFMappingProperty) prop).setMapping(new PDFMapping(elemPCF));
		} catch (PDFMappingException e) {
			// On failure, the error is reported and setMapping is not called.
			onComponentError(e.getCode(), e.getArg1(), e.getArg2(), e.getArg3());
		}

		return true;
	}

	// --------------------------------------------------------------------------
	/**
	 * コンパイル後処理を行う
	 */
	protected void postCompile() {
		// マッピング情報をチェックする
		for (int ip = 0; ip < _component.getPropertyCount(); ip++) {
			// Every property of type PDFMapping is checked against the same previous stream
			// factory.
			Property prop = _component.getProperty(ip);
			if (prop.getType() == PDFMappingProperty.PROPERTY_PDF_MAPPING) {
				PDFMapping mapping = ((PDFMappingProperty) prop).getMapping();

				StreamFactory sf = ComponentHelper
						.getPreviousStreamFactory(_component);
				FieldDefinition fd = sf.getFieldDefinition();

				PDFPageMapping page;
				PDFRecordMapping rm;
				PDFCellMapping cm;
				Field field;
				int i, j, r;

				page = mapping.getPage();

				// Records are checked only on the main page template, not on the top, body or
				// bottom pages.
				if (page.getRecordCount() > 0) {
					// With several records, each record must be a repeating XML field under
					// /root/. For example, record item with field price is looked up as /root/item
					// and then /root/item/price.
					if (page.getRecordCount() > 1) {
						StringBuilder sb = new StringBuilder("/root/");
						int rootLen = sb.length();

						for (r = 0; r < page.getRecordCount(); r++) {
							rm = page.getRecordMapping(r);

							// Resetting to the length of "/root/" keeps names from earlier records
							// from accumulating.
							sb.setLength(rootLen);
							sb.append(rm.getName());
							field = fd.getField(sb.toString());

							// A missing, non-XML or non-repeating record gives code 13, and its
							// fields are then not checked.
							if (field != null && field instanceof FieldXML
									&& ((FieldXML) field).isRepeat()) {
								int rootRecLen = sb.length();

								for (i = 0; i < rm.getFieldCount(); i++) {
									cm = rm.getFieldMapping(i);

									sb.setLength(rootRecLen);
									sb.append('/').append(cm.getName());

									field = fd.getField(sb.toString());
									if (field == null) {
										onComponentError(PDFMapping.M_UNKNOWN_FIELD, sb
												.toString());
									}
								}
							} else {
								onComponentError(PDFMapping.M_UNKNOWN_RECORD, sb
										.toString());
							}
						}
					} else {
						// With a single record, field names are looked up as they stand, without a
						// /root/ prefix.
						rm = page.getRecordMapping(0);

						for (i = 0; i < rm.getFieldCount(); i++) {
							cm = rm.getFieldMapping(i);

							field = fd.getField(cm.getName());
							if (field == null) {
								onComponentError(PDFMapping.M_UNKNOWN_FIELD, cm.getName());
							}
						}
					}
				}

				// Either property may be absent; then every cell or image name is reported as
				// unknown.
				SimpleCategoryProperty cellProp = (SimpleCategoryProperty) _component
						.getProperty(P_CELL);
				SimpleCategoryProperty imageProp = (SimpleCategoryProperty) _component
						.getProperty(P_IMAGE);
				PDFImageMapping im;

				// Unlike the record check, cells and images are checked on every built page.
				for (i = 0; i < mapping.getPageCount(); i++) {
					page = mapping.getPage(i);

					for (j = 0; j < page.getCellCount(); j++) {
						cm = page.getCellMapping(j);

						if (cellProp == null
								|| cellProp.getValue(cm.getName()) == null) {
							onComponentError(PDFMapping.M_UNKNOWN_CELL, cm.getName());
						}
					}

					for (j = 0; j < page.getImageCount(); j++) {
						im = page.getImageMapping(j);

						if (imageProp == null
								|| imageProp.getValue(im.getName()) == null) {
							onComponentError(PDFMapping.M_UNKNOWN_IMAGE, im.getName());
						}
					}
				}
			}
		}
	}
}
