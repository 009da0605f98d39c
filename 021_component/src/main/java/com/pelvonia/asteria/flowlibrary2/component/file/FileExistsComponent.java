/*
 * Checks whether the path in FileName, resolved through the HomeDirectory setting, exists, and
 * routes the input stream to the branch matching the result. Before routing, it stores the file's
 * size, modification date, canonical path and name as the stream variables FileSize, FileDate,
 * FilePath and FileName. When the file is absent, it stores typed null values instead. init must
 * run before execute so that the AllowAbsolute and AllowUpDir flags reach the resolver.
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
	
	public String getComponentName(){
		return COMPONENT_NAME;
	}

	private PathResolverProperty _homeMode = new PathResolverProperty("HomeDirectory", "Relative");
	private StringProperty _filename = new StringProperty("FileName", true, true);
	private BooleanProperty _allowAbsolute = new BooleanProperty("AllowAbsolute", false, false, true);
	private BooleanProperty _allowUpDir = new BooleanProperty("AllowUpDir", false, false, true);

	public FileExistsComponent(){
		super(511, 511, 511);

		registProperty(_filename);
		registProperty(_homeMode);
		registProperty(_allowAbsolute);
		registProperty(_allowUpDir);
	}

	public void init(ExecuteContext context) throws FlowException{
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());
	}

	public boolean execute(ExecuteContext context) throws FlowException{
		String fileName = _filename.strValue();
		File file = null;
		boolean exists = false;

		file = FileOperationComponent.getFile(this, context, _homeMode, fileName);
		exists = file.exists();

		if(!exists){
			file = FileOperationComponent.getFile(this, context, _homeMode, fileName);
			exists = file.exists();
		}

		StreamDataObject stream = getInputConnector().getStream();

		try{
			// Typed nulls keep each variable present with its usual type, so later steps can read
			// it whether or not the file exists.
			Value filesize = (exists) ? new Value(file.length()) : ImmutableValue.NULL_INTEGER;
			Value filedate = (exists) ? new Value(new Date(file.lastModified())) : ImmutableValue.NULL_DATETIME;
			Value filepath = (exists) ? new Value(file.getCanonicalPath()) : ImmutableValue.NULL_STRING;
			Value filename = (exists) ? new Value(file.getName()) : ImmutableValue.NULL_STRING;
			
			stream.putStreamVariable("FileSize", filesize);
			stream.putStreamVariable("FileDate", filedate);
			stream.putStreamVariable("FilePath", filepath);
			stream.putStreamVariable("FileName", filename);
		}
		catch(IOException e){
			context.error(e);
		}

		// The exists flag selects the output branch that receives the stream.
		setOutputStream(exists, stream);
		return true;
	}
}
