/*
 * Reports as a boolean whether the file named by the single string input exists, resolving that
 * path through a PathResolverProperty built from the HomeDirectory, AllowAbsolute and AllowUpDir
 * properties. postCompile builds and configures the resolver and execute relies on it, so
 * postCompile must run before any execute call.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.value.Value;

import java.io.File;

public class FileExists extends Function {
	private static final String FUNCTION_NAME = "FileExist";
	private static final String PROPERTY_HOME = "HomeDirectory";
	private static final String PROPERTY_ALLOW_ABSOLUTE = "AllowAbsolute";
	private static final String PROPERTY_ALLOW_UPDIR = "AllowUpDir";

	/**
	 * Set only in postCompile and then reused by every execute call on this instance.
	 */
	private PathResolverProperty _pathResolver;

	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	protected void internalInit() {
		registProperty(PROPERTY_HOME, Value.TYPE_STRING, true);
		registProperty(PROPERTY_ALLOW_ABSOLUTE, Value.TYPE_STRING, true);
		registProperty(PROPERTY_ALLOW_UPDIR, Value.TYPE_STRING, true);
	}

	public boolean checkInputCount() {
		return getInputList().size() == 1;
	}

	public void execute(ExecuteContext context, Value[] in, Value out)
			throws MapperException {
		// checkInputCount accepts exactly one input, so only in[0] is read, as a string path.
		String path = in[0].strValue();

		try {
			File file = _pathResolver.getFile(context, path);
			boolean exists = file.exists();
			// check once more before reporting the file as missing
			if (!exists) {
				file = _pathResolver.getFile(context, path);
				exists = file.exists();
			}

			out.setValue(exists);
		} catch (PropertyException e) {
			// A PropertyException raised while resolving the path is rethrown as a
			// MapperException, so callers see a single exception type.
			throw new MapperException(e);
		}
	}

	protected void postCompile() throws MapperException {
		_pathResolver = new PathResolverProperty(PROPERTY_HOME,
				getPropertyString(PROPERTY_HOME));
		// The two allow flags are registered as string properties but read here as booleans.
		_pathResolver.setAllowAbsolute(getPropertyBoolean(PROPERTY_ALLOW_ABSOLUTE));
		_pathResolver.setAllowUpDir(getPropertyBoolean(PROPERTY_ALLOW_UPDIR));
	}
}
