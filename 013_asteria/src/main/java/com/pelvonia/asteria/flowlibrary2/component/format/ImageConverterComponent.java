/*
 * Converts a binary input image to JPEG, GIF or PNG through Jimi, can scale it, and optionally
 * writes the encoded bytes to a file as well as to the output stream. execute first maps the
 * format property to a MIME type and decodes the input bytes. It resizes only when a dimension
 * property is nonzero, then encodes into memory, saves when a path is set, and finally sets the
 * binary output. Any exception during encoding, saving or setting the output is wrapped in a
 * ComponentException.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.FormattedStringProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataBinary;
import com.pelvonia.asteria.usutils.file.FileUtils;
import com.sun.jimi.core.Jimi;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 画像フォーマットを変換するコンポーネント。<br>
 * 
 */
public class ImageConverterComponent extends SimpleComponent {
	
	/** コンポーネント名 */
    private static final String COMPONENT_NAME = "ImageConverter";
	/** 出力フォーマット */
    private static final String OUTPUT_FORMAT = "OutputFormat";
	/** 出力イメージの高さ(ピクセル) */
    private static final String OUTPUT_HEIGHT = "OutputImageHeight";	
	/** 出力イメージの幅(ピクセル) */
    private static final String OUTPUT_WIDTH = "OutputImageWidth";
	/** 出力ファイルパス */
    private static final String OUTPUT_PATH = "OutputFilePath";
	/** ホームディレクトリ */
    private static final String HOME_MODE = "HomeDirectory";
	/** アスペクト比の維持 */
	private static final String PRESERVE_ASPECT_RATIO_PROPERTY = "PreserveAspectRatio";
    
    /** JPEG画像形式 */
    private static final String JPEG = "JPEG";
    /** GIF画像形式 */
    private static final String GIF = "GIF";
    /** PNG画像形式 */
    private static final String PNG = "PNG";

    /** 出力画像のフォーマット */
	private EnumProperty outputFormatProp
						= new EnumProperty(OUTPUT_FORMAT);
	/** 出力画像サイズの高さ */
	private IntegerProperty outputHeightProp;
	/** 出力画像サイズの幅 */
	private IntegerProperty outputWidthProp;
	/** 出力ファイルパス */
	private FormattedStringProperty outputPathProp;
	/** ホームディレクトリ */
	private PathResolverProperty homeModeProp;
	/** アスペクト比の維持 */
	private BooleanProperty preserveAspectRatioProp;
	
    
	/**
	 * コンストラクタ。<br>
	 *
	 */
	public ImageConverterComponent() {
		super(1,
				1);
		
		outputFormatProp.addEnumeration(JPEG);
		outputFormatProp.addEnumeration(GIF);
		outputFormatProp.addEnumeration(PNG);
		
		// A default of 0 means no size was given; when both sizes are 0 the image keeps its
		// original dimensions.
		outputHeightProp = new IntegerProperty(OUTPUT_HEIGHT, false, true, 0L);
		outputWidthProp = new IntegerProperty(OUTPUT_WIDTH, false, true, 0L);
		
        outputPathProp	= new FormattedStringProperty(OUTPUT_PATH);
        homeModeProp
                = new PathResolverProperty(HOME_MODE, "Relative");
		preserveAspectRatioProp
				= new BooleanProperty(PRESERVE_ASPECT_RATIO_PROPERTY, true, true);
		
		registProperty(outputFormatProp);
		registProperty(outputHeightProp);
		registProperty(outputWidthProp);
		registProperty(outputPathProp);
		registProperty(homeModeProp);
		registProperty(preserveAspectRatioProp);
	}
	

	public boolean execute(ExecuteContext context) throws FlowException {
		String mimeType = null;
		// Any format value other than JPEG or GIF, including an unset one, produces PNG.
		if (outputFormatProp.strValue().equals(JPEG)) {
			mimeType = "image/jpeg";
		} else if (outputFormatProp.strValue().equals(GIF)) {
			mimeType = "image/gif";
		} else {
			mimeType = "image/png";
		}

        // 画像を取得
		Image image = Jimi.getImage(new ByteArrayInputStream(
                        getInputConnector().getStream().byteValue()));

        // サイズを変更
		if (outputHeightProp.intValue() != 0 || outputWidthProp.intValue() != 0) {
	        // Waiting on the MediaTracker makes the image fully loaded, so getWidth and getHeight
	        // report real sizes instead of -1.
	        MediaTracker tracker = new MediaTracker(new Canvas());
	        tracker.addImage(image, 0);
	        try{
	            tracker.waitForID(0);
	        }catch(InterruptedException e){}
	
	        // 元画像の高さおよび幅
	        int imageWidth = image.getWidth(null);
	        int imageHeight = image.getHeight(null);
	
	        // Width over height as a float. A 1000x500 image gives 2.0.
	        float aspect = imageWidth/(float)imageHeight;
	
	        int newWidth = outputWidthProp.intValue();
	        int newHeight = outputHeightProp.intValue();
	        // With 1000x500 and aspect kept, width 0 and height 250 give width 500, while height 0
	        // and width 300 give height 150. Without the aspect setting, the zero side keeps its
	        // original size. When both sides are nonzero they are used as given, and the (int)
	        // casts truncate toward zero.
	        if (newWidth == 0) {
				if (preserveAspectRatioProp.booleanValue()) {
		            newWidth = (int) (newHeight * aspect);
				} else {
					newWidth = imageWidth;
				}
	        } else if (newHeight == 0) {
				if (preserveAspectRatioProp.booleanValue()) {
		            newHeight = (int) (newWidth / aspect);
				} else {
					newHeight = imageHeight;
				}
	        }
        
            // 画像のリサイズ
            image = image.getScaledInstance(newWidth, newHeight,
                                            Image.SCALE_DEFAULT);
		}
        
        // 画像をストリームに変換
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();

		try {
			// Encoding into memory first lets the same bytes serve both the optional file and the
			// output stream.
			Jimi.putImage(mimeType, image, byteOutput);
            // ファイルとして保存。
            if (outputPathProp.strValue().length() > 0) {
                // The path is formatted against the context and then resolved by the
                // home-directory property. A file is written only when the raw property is
                // non-empty.
                String filepath = outputPathProp.format(context);
                File outputFile
                        = homeModeProp.getFile(context, filepath);
                FileUtils.createFile(outputFile, byteOutput.toByteArray());
            }
            
			// The output stream is set only after any file save succeeds, so a failed save leaves
			// no output set.
			setOutputStream(new StreamDataBinary(byteOutput.toByteArray()));

		} catch(Exception e) {
			// Encoding, saving and output failures are all wrapped the same way, with the original
			// exception attached.
			throw new ComponentException(e);
		}


		return true;
	}

	
	/**
	 * コンポーネント名を返す。<br>
	 * 
	 * @return コンポーネント名を表す文字列定数
	 */
	public String getComponentName() {
		return COMPONENT_NAME;
	}


	public String getLicenseStr() {
		return "plan-standard";
	}
	
}
