/*
 * Packs every input stream into one zip archive and emits it as a single output stream. Any number
 * of links are accepted, and containers are expanded, so each individual stream becomes one entry.
 * The entry is named after the base of its file name, or gets a generated name when it has none.
 * The archive is written into a binary stream factory, which uses file-based storage when the
 * context asks for it.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.FilenameEncodingProperty;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryBinary;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyFB;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class ZipComponent extends SimpleComponent {

	public static final String COMPONENT_NAME = "Zip";
	
	private static final String INVALID_ENCODING = "1";

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	@Override
	public String getLicenseStr() {
		return "plan-coreplus";
	}
	
	private FilenameEncodingProperty _filenameEncodingProperty;

	public ZipComponent() {
		_filenameEncodingProperty = new FilenameEncodingProperty("FilenameEncoding", true, true, StandardCharsets.UTF_8); 
		
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptContainer(true);
		getInputConnector().setExpandContainer(true);
		getOutputConnector().setAcceptType(1);
		
		registerProperty(_filenameEncodingProperty);
	}
	
	/**
	 * コンポーネントの実際の処理を行う。
	 * @param context 実行コンテキスト
	 * @return 常に true。
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
		String charset;
		try {
			// The charset name sets the encoding of entry names; a PropertyException here is
			// reported under the INVALID_ENCODING code.
			charset = _filenameEncodingProperty.getCharset().toString();
		} catch (PropertyException e) {
			throw new ComponentExceptionByMessageCode(this, INVALID_ENCODING,
					_filenameEncodingProperty.strValue());
		}
		
		StreamDataObject[] streams = this.getInputConnector().getStreamArray();
		
		// ファイルベースのストリームを使う設定ならその方式で作成する
		IStreamStrategy strategy = null;
		if (context.useFileBasedStreams()) {
	        strategy = StreamStrategyFB.getStrategyForType(1);
		}
		// The factory must be initialized before its output stream is taken, and the finally block
		// terminates it on success and on failure alike.
		StreamFactoryBinary factory = (StreamFactoryBinary) StreamFactory.getInstance(
				1, strategy);
		factory.initialize();
		
		StreamDataObject ret;
		try (OutputStream os = factory.getFactoryOutputStream()) {
			ZipOutputStream zos = new ZipOutputStream(os);
			zos.setEncoding(charset);
			try {
				String filename;
				int cnt = 0;
				for (int i = 0; i < streams.length; i++) {
					filename = streams[i].getFileName();
					// cnt counts only unnamed streams, so two unnamed inputs with type 2 become
					// "Asteria-Stream1.txt" and "Asteria-Stream2.txt".
					if (filename == null) {
						// ファイル名がない場合は連番で名前を付ける
						cnt++;
						filename = "Asteria-Stream" + Integer.toString(cnt) + getFileExtension(streams[i].getType());
					} else {
						// Directory parts are dropped, so every entry sits at the root of the
						// archive.
						filename = new File(filename).getName();
					}
					ZipEntry entry = new ZipEntry(filename);
					zos.putNextEntry(entry);
					try (BufferedInputStream bis = new BufferedInputStream(streams[i].getDataInputStream())) {
						byte[] buffer = new byte[8192];
						int read;
						// Copies the entry's data in 8 KB chunks until the input reports end of
						// stream.
						while ((read = bis.read(buffer)) > -1) {
							zos.write(buffer, 0, read);
						}
					}
					zos.closeEntry();
				}
			} finally {
				// The zip stream is closed to finish the archive before factory.create builds the
				// result stream.
				zos.close();
			}
			
			ret = factory.create();
		} catch (IOException e) {
			ComponentException ex = new ComponentException(e);
			throw ex;
		} finally {
			factory.terminate();
		}
		this.setOutputStream(ret);
		
		return true;
	}
	
	/**
	 * Maps a stream type to an extension, for example 512 to ".json"; any type not listed throws
	 * IllegalStateException, which aborts execute.
	 */
	private static String getFileExtension(int type) {
		switch (type) {
		case 1:
		case 64:
		case 128:
		    return ".bin";
		case 2:
		    return ".txt";
		case 4:
		    return ".html";
		case 8:
		case 16:
		case 256:
		    return ".xml";
		case 32:
		    return ".csv";
		case 512:
		    return ".json";
		default:
			throw new IllegalStateException();
		}
	}
}
