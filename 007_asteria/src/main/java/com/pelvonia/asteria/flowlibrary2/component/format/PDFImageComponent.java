package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.file.FileOperationComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;

/**
 * PDF to image component. The currently supported image format is
 * JPG, BMP, GIF, PNG. If the number of outputs is greater than 1, 
 * It adds _page number to the end of the file name. For example, a.png... a_01.png
 * <p>
 * <pre>
 * &lt;b&gt;Properties&lt;/b&gt;
 * &lt;ul&gt;
 * &lt;li&gt;To  : to file path.&lt;/li&gt;
 * &lt;li&gt;Dpi : image dpi.&lt;/li&gt;
 * &lt;li&gt;AllowOverwrite : whether an existing image file may be overwritten.&lt;/li&gt;
 * &lt;/ul&gt;
 * </pre>
 * <p>
 * The apache pdfbox api is used.
 */
public class PDFImageComponent extends PDFSelectPageBase {
	/** Component name */
	private static final String COMPONENT_NAME = "PDFImage";
	
	/**
	 * Property To - Output file path
	 */
	private static final String PROP_TO = "To";
	
	/**
	 * Property Dpi - Image conversion dpi
	 */
	private static final String PROP_DPI = "Dpi";
	
	/**
	 * Property AllowOverwrite - Allow overwrite
	 */
	private static final String PROP_ALLOW_OVERWRITE = "AllowOverwrite";
	
	/**
	 * Property AlreadyExistException - Select Exception port if file already exists.
	 * (allowing overwrite must be false)
	 */
	private static final String PROP_ALREADY_EXIST_EXCEPTION = "AlreadyExistException";
	
    /** ERROR Code : File Already exists */
    private static final String ERROR_FILE_ALREADY_EXISTS = "2";
    
    /** ERROR Code : Invalid image format */
    private static final String ERROR_INVALID_FORMAT = "5";
    
    /** ERROR Code : Invalid image dpi */
    private static final String ERROR_INVALID_DPI = "6";
    
    /** Supported image format */
    private static final List<String> SUPPORTED_FORMATS = 
    	Collections.unmodifiableList(Arrays.asList("jpg", "jpeg", "bmp", "gif", "png"));
    
    /** Execution status for AlreadyExistException */
    private static final int STATE_ALREADY_EXIST = 2;
    
	/* property */
	/** Property: Destination file name */
	private StringProperty _propTo = new StringProperty(PROP_TO, true, true);
	/** Property: Dpi */
	private IntegerProperty _propDpi = new IntegerProperty(PROP_DPI, true, true, 350L);
	/** Property: whether allow file overwrite */
	private BooleanProperty _propAllowOverwrite = new BooleanProperty(PROP_ALLOW_OVERWRITE, true, true, true);
	/** Port: AlreadyExistException */
	protected ExceptionProperty _alreadyExist = new ExceptionProperty(PROP_ALREADY_EXIST_EXCEPTION, STATE_ALREADY_EXIST);
    
    public PDFImageComponent() {
		super();
		registerProperty(_propTo);
		registerProperty(_propDpi);
		registerProperty(_propAllowOverwrite);
		registerProperty(_alreadyExist);
    }

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	protected void checkProperties(ExecuteContext context) throws FlowException {
		super.checkProperties(context);
		
		// An empty To path is reported with the invalid format code, since no extension can be
		// read from it.
		if (StringUtil.isEmpty(_propTo.strValue())) {
			throw new ComponentExceptionByMessageCode(this, ERROR_INVALID_FORMAT, _propTo.strValue());
		}
		
		String extension = FilenameUtils.getExtension(_propTo.strValue());
		
		// The extension check ignores case, so "a.PNG" is accepted. A path with no extension is
		// rejected.
		if (StringUtil.isEmpty(extension) || !SUPPORTED_FORMATS.contains(extension.toLowerCase())) {
			throw new ComponentExceptionByMessageCode(this, ERROR_INVALID_FORMAT, _propTo.strValue());
		}
		
		// Dpi must be positive. Zero or a negative value is rejected before any page is rendered.
		if (_propDpi.intValue() <= 0) {
			throw new ComponentExceptionByMessageCode(this, ERROR_INVALID_DPI, _propDpi.intValue());
		}
	}
	
	@Override
	protected void processPDDocument(ExecuteContext context, PDDocument doc)
			throws FlowException, IOException {
		// The To path is resolved through the component's home mode, so a relative value is not
		// taken as-is from the working directory.
		Path imagePath = FileOperationComponent.getFile(this, context, _homeMode, _propTo.strValue()).toPath();
		
		// Missing parent folders are created so that a To path in a new directory can still be
		// written.
		if (!Files.exists(imagePath.getParent())) {
			Files.createDirectories(imagePath.getParent());
		}
		
		rasterize(doc, imagePath, _propDpi.intValue(), _pageNo);
		
	}
	
	private void rasterize(PDDocument doc, Path imagePath,
			int dpi, int pageNo) throws FlowException, IOException {
		PDFRenderer renderer = new PDFRenderer(doc);
		// A nonzero page number renders only that page, written to the exact To path with no
		// suffix.
		if (_pageNo != 0) {
			rastarizeOnePage(renderer, dpi, pageNo, imagePath.toString());
		} else {
			// A one-page document also keeps the To path unchanged. Only multi-page output gets
			// numbered names.
			if(doc.getNumberOfPages() == 1) {
				rastarizeOnePage(renderer, dpi, 1, imagePath.toString());
			} else {
				// The suffix width follows the page count. For example, 12 pages give two digits:
				// a_01.png ... a_12.png.
				int maxDigit = getMaxDigit(doc.getNumberOfPages());
				for (int i=0; i<doc.getNumberOfPages(); i++) {
					String fileName = getFilePathWithIndexNo(imagePath.toString(), maxDigit, (i+1));
					rastarizeOnePage(renderer, dpi, i+1, fileName);
				}
			}
		}
	}
	
	private void rastarizeOnePage(PDFRenderer renderer, int dpi, int pageNo, String filePath) 
			throws FlowException, IOException {
		
		File image = new File(filePath);
		
		// This check runs per page, so in a multi-page run the earlier pages may already be
		// written when a later file is found to exist.
		if (image.exists() && !_propAllowOverwrite.booleanValue()) {
			throw new ComponentExceptionByMessageCode(this, ERROR_FILE_ALREADY_EXISTS,
					filePath, STATE_ALREADY_EXIST);
		}
		
		// The renderer takes a zero-based page index, while pageNo is one-based.
		BufferedImage bi = renderer.renderImageWithDPI(pageNo-1, dpi, ImageType.RGB);
		// The image format is chosen from the file's extension, which was checked against
		// SUPPORTED_FORMATS.
		ImageIOUtil.writeImage(bi, filePath, dpi);
	}
	
	private String getFilePathWithIndexNo(String path, int maxIndexDigit, int index) {
		
		// checkProperties required a non-empty extension, so the file name holds a dot and this
		// finds it.
		int dotIndex = path.lastIndexOf('.');
		// The doubled percent signs survive the first format call. With 2 digits this becomes
		// "%s_%02d%s".
		String format = "%%s_%%0%dd%%s";
		format = String.format(format, maxIndexDigit);
		
		return String.format(format
				, path.substring(0, dotIndex)
				, index
				, path.substring(dotIndex));
	}
	
	/**
	 * Counts decimal digits: 9 gives 1, 12 gives 2, 100 gives 3, and 0 gives 0.
	 */
	private int getMaxDigit(int num) {
		
		int digit = 0;
		
		while(num > 0) {
			num = num/10;
			digit++;
		}
		
		return digit;
	}
}
