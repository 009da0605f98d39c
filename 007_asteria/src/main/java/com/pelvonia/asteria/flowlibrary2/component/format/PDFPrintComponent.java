/*
 * Prints a PDF document on a printer chosen by exact name, using Java's print service API with
 * PDFBox's printing classes. The print settings come from component properties: media size,
 * copies, scaling, orientation and colour. The page number comes from the inherited _pageNo.
 * checkProperties first rejects an empty printer name or media size. processPDDocument then builds
 * a list of wrapped print attributes, finds the named printer and filters the attributes against
 * what that printer supports, and prints with the first page's page format. A PrinterException
 * reaches callers as an IOException, and a bad setting reaches them as a
 * ComponentExceptionByMessageCode.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.format.plugin.pdf.PDFPrintModel;
import com.pelvonia.asteria.flowlibrary2.component.format.plugin.pdf.PDFPrintReceiver;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.StringUtil;

import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;

public class PDFPrintComponent extends PDFSelectPageBase {

	public static final String COMPONENT_NAME = "PDFPrint";
	public static final String PROP_PRINTER_NAME = "PrinterName";
	public static final String PROP_MEDIA_SIZE = "MediaSize";
	public static final String PROP_COPIES = "Copies";
	public static final String PROP_SCALING = "Scaling";
	public static final String SCALING_NONE = "None";
	public static final String SCALING_FIT = "Scale";
	public static final String PROP_ORIENTATION = "Orientation";
	public static final String ORIENTATION_AUTO = "Automatic";
	public static final String ORIENTATION_PORTRAIT = "Portrait";
	public static final String ORIENTATION_LANDSCAPE = "Landscape";
	public static final String PROP_COLOR = "Color";
	public static final String COLOR_ON = "Color";
	public static final String COLOR_GRAY = "Grayscale";
	private static final String PROP_CHECK_MEDIA_SIZE = "CheckMediaSize";

	private static final String ERROR_INVALID_PRINTER = "2";
	private static final String ERROR_INVALID_SIZE = "5";
	private static final String ERROR_ATTR_NOT_SUPPORTED = "6";

	/**
	 * Pairs a print attribute with how lookupPrintService treats it when the printer does not
	 * support it. If doCheck is true the job fails with error 6. Otherwise removeIfNotSupported
	 * decides whether the attribute is still sent (false) or silently dropped (true).
	 */
	private class ComponentPrintAttribute {
		Attribute printAttribute;
		boolean doCheck;
		boolean removeIfNotSupported;

		ComponentPrintAttribute(Attribute attribute, boolean check, boolean removeIfNotSupported) {
			printAttribute = attribute;
			doCheck = check;
			this.removeIfNotSupported = removeIfNotSupported;
		}
	}

	private StringProperty _propPrinterName = new StringProperty(PROP_PRINTER_NAME, true, true);
	private StringProperty _propMediaSize = new StringProperty(PROP_MEDIA_SIZE, true, true);
	/**
	 * Number of copies, 1 unless set; createPrintAttributesSet turns values below 1 into error 6.
	 */
	private IntegerProperty _propCopies = new IntegerProperty(PROP_COPIES, true, true, 1L);
	private EnumProperty _propScaling = new EnumProperty(PROP_SCALING, true, true);
	private EnumProperty _propOrientation = new EnumProperty(PROP_ORIENTATION, true, true);
	private EnumProperty _propColor = new EnumProperty(PROP_COLOR, true, true);
	/**
	 * Its boolean value becomes doCheck for the media size attribute. When it is false, an
	 * unsupported media size is still sent to the printer instead of failing the job.
	 */
	private BooleanProperty _propCheckMediaSize = new BooleanProperty(PROP_CHECK_MEDIA_SIZE, false, true, true);

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/**
	 * The enumeration values added here are the only strings that processPDDocument and
	 * createPrintAttributesSet compare property values against.
	 */
	public PDFPrintComponent() {
		_propScaling.addEnumeration(SCALING_FIT);
		_propScaling.addEnumeration(SCALING_NONE);
		_propOrientation.addEnumeration(ORIENTATION_AUTO);
		_propOrientation.addEnumeration(ORIENTATION_PORTRAIT);
		_propOrientation.addEnumeration(ORIENTATION_LANDSCAPE);
		_propColor.addEnumeration(COLOR_ON);
		_propColor.addEnumeration(COLOR_GRAY);
		registerProperty(_propPrinterName);
		registerProperty(_propMediaSize);
		registerProperty(_propCopies);
		registerProperty(_propScaling);
		registerProperty(_propOrientation);
		registerProperty(_propColor);
		registerProperty(_propCheckMediaSize);
		registerPluginCallReceiverClass(PDFPrintReceiver.class);
	}

	@Override
	protected void checkProperties(ExecuteContext executeContext) throws FlowException {
		super.checkProperties(executeContext);
		// A null property and an empty string both give error 2, reported with the raw value.
		if (_propPrinterName.isNull() || StringUtil.isEmpty(_propPrinterName.strValue())) {
			throw new ComponentExceptionByMessageCode(this, ERROR_INVALID_PRINTER, _propPrinterName.strValue());
		}
		if (_propMediaSize.isNull() || StringUtil.isEmpty(_propMediaSize.strValue())) {
			throw new ComponentExceptionByMessageCode(this, ERROR_INVALID_SIZE, _propMediaSize.strValue());
		}
	}

	@Override
	protected void processPDDocument(ExecuteContext executeContext, PDDocument doc) throws FlowException, IOException {
		try {
			// Attributes are built before the printer lookup, so an unknown media size or a bad
			// copy count fails before any print service is queried.
			List<ComponentPrintAttribute> componentPrintAttr = createPrintAttributesSet();
			PrinterJob job = PrinterJob.getPrinterJob();
			Pair<PrintService, PrintRequestAttributeSet> serviceAttributesPair = lookupPrintService(componentPrintAttr);
			job.setPrintService(serviceAttributesPair.first);

			Scaling scaling;
			// Any value other than "Scale", including "None", prints at actual size.
			if (_propScaling.strValue().equals(SCALING_FIT)) {
				scaling = Scaling.SCALE_TO_FIT;
			} else {
				scaling = Scaling.ACTUAL_SIZE;
			}
			PDFPrintable printable = new PDFPrintable(doc, scaling);
			PDFPageable pdfPageable = new PDFPageable(doc);
			// The page format of page 0 is given for the whole job, so every page is printed with
			// the first page's format.
			PageFormat pf = pdfPageable.getPageFormat(0);
			job.setPrintable(printable, pf);

			// The attribute set holds only what lookupPrintService kept for the chosen printer.
			job.print(serviceAttributesPair.second);
		} catch (PrinterException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Builds the attributes in a fixed order: media size, copies, an optional page range, an
	 * optional orientation, and a colour mode. Each attribute carries its own rule for what
	 * happens when the printer lacks support for it.
	 */
	private List<ComponentPrintAttribute> createPrintAttributesSet() throws FlowException {
		List<ComponentPrintAttribute> printAttr = new ArrayList<ComponentPrintAttribute>();

		// An unknown name gives null from the PDFPrintModel lookup, which becomes error 5.
		MediaSizeName mediaSize = convertToMediaSizeName(_propMediaSize.strValue());
		if (mediaSize == null) {
			throw new ComponentExceptionByMessageCode(this, ERROR_INVALID_SIZE, _propMediaSize.strValue());
		}
		printAttr.add(new ComponentPrintAttribute(mediaSize, _propCheckMediaSize.booleanValue(), false));

		try {
			// Copies throws IllegalArgumentException below 1. For example, 0 copies gives error 6
			// with the text "0 (copies)".
			printAttr.add(new ComponentPrintAttribute(new Copies(_propCopies.intValue()), true, false));
		} catch (IllegalArgumentException e) {
			throw new ComponentExceptionByMessageCode(this, ERROR_ATTR_NOT_SUPPORTED, String.format("%d (%s)",
					_propCopies.intValue(), new Copies(1).getName()));
		}

		// A value of 0 means no page selection. Otherwise a single page is printed, so page 3
		// gives PageRanges(3, 3).
		if (_pageNo != 0) {
			printAttr.add(new ComponentPrintAttribute(new PageRanges(_pageNo, _pageNo), true, false));
		}

		// "Automatic" adds no orientation attribute, leaving the choice to the printer. Any value
		// other than "Portrait" is treated as landscape.
		if (!_propOrientation.strValue().equals(ORIENTATION_AUTO)) {
			OrientationRequested orientation;
			if (_propOrientation.strValue().equals(ORIENTATION_PORTRAIT)) {
				orientation = OrientationRequested.PORTRAIT;
			} else {
				orientation = OrientationRequested.LANDSCAPE;
			}
			printAttr.add(new ComponentPrintAttribute(orientation, true, false));
		}

		// Grayscale must be supported by the printer or the job fails. Colour is optional and is
		// dropped without error if unsupported.
		if (_propColor.strValue().equals(COLOR_GRAY)) {
			printAttr.add(new ComponentPrintAttribute(Chromaticity.MONOCHROME, true, false));
		} else {
			printAttr.add(new ComponentPrintAttribute(Chromaticity.COLOR, false, true));
		}

		return printAttr;
	}

	/**
	 * Walks all print services and uses the first one whose name equals the property exactly. Each
	 * supported attribute is added to the request set, and unsupported ones follow their doCheck
	 * and removeIfNotSupported flags. If no name matches, the result is error 2.
	 */
	private Pair<PrintService, PrintRequestAttributeSet> lookupPrintService(List<ComponentPrintAttribute> printAttr)
			throws ComponentException {
		PrintRequestAttributeSet printAttrSet = new HashPrintRequestAttributeSet();
		// Null flavor and null attribute set make the lookup return every installed print service.
		for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
			if (service.getName().equals(_propPrinterName.strValue())) {
				for (ComponentPrintAttribute componentPrintAttr : printAttr) {
					if (service.isAttributeValueSupported(componentPrintAttr.printAttribute, null, null) == false) {
						if (componentPrintAttr.doCheck) {
							Attribute javaAttr = componentPrintAttr.printAttribute;
							throw new ComponentExceptionByMessageCode(this, ERROR_ATTR_NOT_SUPPORTED, String.format(
									"%s (%s)", javaAttr.toString(), javaAttr.getName()));
						}
						if (componentPrintAttr.removeIfNotSupported == false) {
							printAttrSet.add(componentPrintAttr.printAttribute);
						}
						continue;
					}
					printAttrSet.add(componentPrintAttr.printAttribute);
				}
				return new Pair<PrintService, PrintRequestAttributeSet>(service, printAttrSet);
			}
		}

		throw new ComponentExceptionByMessageCode(this, ERROR_INVALID_PRINTER, _propPrinterName.strValue());
	}

	private MediaSizeName convertToMediaSizeName(String mediaSizeName) {
		return PDFPrintModel.MediaSizeNameEx.get(mediaSizeName);
	}

}
