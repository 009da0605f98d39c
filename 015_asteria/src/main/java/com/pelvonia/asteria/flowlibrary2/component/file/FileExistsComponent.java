/*
 * Branch component that resolves a file name and tests whether the file exists. It puts the file's
 * size, modification date, canonical path and name on the input stream as FileSize, FileDate,
 * FilePath and FileName. When the file is missing, typed null values are stored instead. The
 * stream is then routed by the existence result. init applies the allow-absolute and
 * allow-up-directory flags to the path resolver, so they shape how execute resolves the name.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleBranchComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.value.ImmutableValue;
import com.pelvonia.asteria.value.Value;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class FileExistsComponent extends SimpleBranchComponent {
	public static final String COMPONENT_NAME = "FileExist";

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	private PathResolverProperty _homeMode = new PathResolverProperty("HomeDirectory", "Relative");
	private StringProperty _filename = new StringProperty("FileName", true, true);
	private BooleanProperty _allowAbsolute = new BooleanProperty("AllowAbsolute", false, false, true);
	private BooleanProperty _allowUpDir = new BooleanProperty("AllowUpDir", false, false, true);

	public FileExistsComponent() {
		super(	1023,
				1023,
				1023);

		registerProperty(_filename);
		registerProperty(_homeMode);
		registerProperty(_allowAbsolute);
		registerProperty(_allowUpDir);
	}

	@Override
	public void init(ExecuteContext context) throws FlowException {
		// These flags are read only here, so a change made after init does not affect resolution.
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());
	}

	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		String s = _filename.strValue();

		// ファイル存在確認
		File f = FileOperationComponent.getFile(this, context, _homeMode, s);

		boolean b = f.exists();

		if (!b) {
			// 存在しなければもう一度確認する
			f = FileOperationComponent.getFile(this, context, _homeMode, s);

			b = f.exists();
		}

		StreamDataObject stream = getInputConnector().getStream();
		try {
			// All four values are built before any variable is stored. If getCanonicalPath throws,
			// none are stored, the error goes to context.error, and the stream is still routed.
			Value filesize =	b ? new Value(f.length()) : ImmutableValue.NULL_INTEGER;
			Value filedate =	b ? new Value(new Date(f.lastModified())) : ImmutableValue.NULL_DATETIME;
			Value filepath =	b ? new Value(f.getCanonicalPath()) : ImmutableValue.NULL_STRING;
			Value filename =	b ? new Value(f.getName()) : ImmutableValue.NULL_STRING;

			stream.putStreamVariable("FileSize", filesize); //$NON-NLS-1$
			stream.putStreamVariable("FileDate", filedate); //$NON-NLS-1$
			stream.putStreamVariable("FilePath", filepath); //$NON-NLS-1$
			stream.putStreamVariable("FileName", filename); //$NON-NLS-1$
		} catch (IOException e) {
			context.error(e);
		}

		// The branch taken depends on b; execute itself always returns true.
		setOutputStream(b, stream);

		return true;
	}
}
