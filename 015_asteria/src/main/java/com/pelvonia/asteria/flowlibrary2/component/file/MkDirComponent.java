/*
 * Flow component that creates a directory, including any missing parents, and then passes the
 * stream on. The DirectoryName value is resolved through FileOperationComponent.getFile with a
 * home-directory resolver, so relative, absolute and parent-directory paths follow the same rules
 * as the file components. init must run first to push the AllowAbsolute and AllowUpDir flags into
 * that resolver.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

import java.io.File;

/** ディレクトリの作成を行います。 */

public class MkDirComponent extends SimpleComponent {

	//----------------------------------------| # Fields|

	private static final String FAIL_MKDIR = "1";

	public static final String COMPONENT_NAME = "MakeDirectory";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/** ディレクトリ名 */
	private StringProperty _dirNameProp;

	private PathResolverProperty _homeModeProp;

	/** 絶対パス解決を許可する */
	private BooleanProperty _allowAbsolute;

	/** 上位ディレクトリの参照を許可する */
	private BooleanProperty _allowUpDir;

	//----------------------------------------| # Constructor|

	public MkDirComponent() {
		super();
		_dirNameProp = new StringProperty("DirectoryName", true, true);
		_homeModeProp = new PathResolverProperty("HomeDirectory", "Relative");

		_allowAbsolute  = new BooleanProperty("AllowAbsolute",  false, false, true);
		_allowUpDir     = new BooleanProperty("AllowUpDir",     false, false, true);

		getInputConnector().setAcceptLinkCount(1);

		getInputConnector().setAcceptType(1023);
		getOutputConnector().setAcceptType(1023);

		registerProperty(_dirNameProp);
		registerProperty(_homeModeProp);
		registerProperty(_allowAbsolute);
		registerProperty(_allowUpDir);
	}

	//----------------------------------------| # Public|

	@Override
	public void init(ExecuteContext context) throws FlowException {
		// Sets the resolver flags from the two boolean properties before any execute call resolves
		// a path.
		_homeModeProp.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeModeProp.setAllowUpDir(_allowUpDir.booleanValue());
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		File dir = FileOperationComponent.getFile(this, context, _homeModeProp, _dirNameProp.strValue());
		// The return value of mkdirs is ignored and success is judged by the state afterwards. A
		// directory that already exists therefore counts as success, while a regular file at that
		// path, or a failed creation, leads to FAIL_MKDIR.
		dir.mkdirs();
		if( dir.exists() && dir.isDirectory() ) {
			passStream();
		} else {
			// The message argument is the unresolved DirectoryName text, not the resolved path.
			throw new ComponentExceptionByMessageCode(this, FAIL_MKDIR, _dirNameProp.strValue());
		}
		return true;
	}

}
