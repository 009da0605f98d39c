/*
 * Creates a directory, with any missing parents, at a path resolved through the HomeDirectory
 * resolver, then passes the flow stream on. init applies AllowAbsolute and AllowUpDir to that
 * resolver before execute uses it.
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

public class MkDirComponent extends SimpleComponent {

    private static final String FAIL_MKDIR = "1";

    public static final String COMPONENT_NAME = "MakeDirectory";
    public String getComponentName(){
        return COMPONENT_NAME;
    }

    private StringProperty _dirNameProp
        = new StringProperty("DirectoryName", true, true);

    private PathResolverProperty _homeModeProp
        = new PathResolverProperty("HomeDirectory", "Relative");

    private BooleanProperty _allowAbsolute
        = new BooleanProperty("AllowAbsolute", false, false, true);
    private BooleanProperty _allowUpDir
        = new BooleanProperty("AllowUpDir", false, false, true);


    public MkDirComponent() {
        getInputConnector().setAcceptLinkCount(1);
        getInputConnector().setAcceptType(511);
        getOutputConnector().setAcceptType(511);

        registProperty(_dirNameProp);
        registProperty(_homeModeProp);
        registProperty(_allowAbsolute);
        registProperty(_allowUpDir);
    }

    @Override
    public void init(ExecuteContext context) throws FlowException {
        // The flags are copied at init so that path resolution in execute follows them.
        _homeModeProp.setAllowAbsolute(_allowAbsolute.booleanValue());
        _homeModeProp.setAllowUpDir(_allowUpDir.booleanValue());
    }

    public boolean execute(ExecuteContext context) throws FlowException {
        File dir = FileOperationComponent.getFile(this, context, _homeModeProp, _dirNameProp.strValue());

        // The mkdirs result is ignored because it is false for a directory that already exists.
        // Success is judged afterward, so an existing directory passes, while an existing plain
        // file or a failed creation throws code 1 with the configured name.
        dir.mkdirs();
        if (dir.exists() && dir.isDirectory()) {
            passStream();
        } else {
            throw new ComponentExceptionByMessageCode(this,
                    FAIL_MKDIR,
                    _dirNameProp.strValue());
        }

        return true;
    }
}
