/*
 * Choice-only property whose fixed values choose how file paths in other properties are stored:
 * relative to a default directory, or in full. setup reads the target attribute into an array of
 * property names. getTargetProperties returns that array, and isTargetProperty checks a name
 * against it. setFilePath writes a chosen path into another property. In Relative mode it cuts off
 * the default directory prefix. If the path lies outside that directory, it switches the mode to
 * ProjectOwner, stores the full path, and wraps both changes in one undoable edit.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.editor.ChoicePropertyEditor;
import com.pelvonia.gui.property.editor.ChoicePropertyRenderer;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.util.MetaData;

import java.util.StringTokenizer;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

/**
 * PathResolverProperty
 *
 * <p>フローコンポーネントのプロパティー用実装クラス
 * 実態は選択肢のプロパティーの一種
 *
 */
public class PathResolverProperty
    extends ChoiceProperty
    implements MetaData
{
    public String getType() { return PROPERTY_TYPE; }
    public static final String PROPERTY_TYPE = "pathResolver";

    /**
     * Mode strings. setFilePath compares the value with STR_RELATIVE and may switch it to
     * STR_PROJECT_OWNER.
     */
    public static final String STR_RELATIVE = "Relative";
    public static final String STR_PROJECT_OWNER = "ProjectOwner";
    public static final String STR_EXECUTE_USER = "ExecuteUser";

    // ターゲットプロパティー
    private String[] _targetProp = null;

	static
	{
        EditorCache.getInstance().registerEditor(PROPERTY_TYPE, ChoicePropertyEditor.class);
        EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, ChoicePropertyRenderer.class);
	}

	public PathResolverProperty(PropertyHolder owner, String name)
	{
		super(owner, name);
	}

	public PathResolverProperty(String name)
	{
		super(name);
	}

    public void setup(Element elParam)
    {
        String strTargetProp = elParam.getAttribute("target");
        // Semicolons and commas both separate names, and empty tokens are dropped. So "a;;b" gives
        // two names, and a missing attribute (an empty string in DOM) gives an empty array.
        StringTokenizer st = new StringTokenizer(strTargetProp, ";,");
        _targetProp = new String[st.countTokens()];

        int idx = 0;
        while(st.hasMoreTokens())
        {
            _targetProp[idx++] = st.nextToken();
        }
    }

    public String[] getTargetProperties()
    {
        return _targetProp;
    }

    /**
     *  ターゲットのプロパティーかどうかを返却します。
     */
    public boolean isTargetProperty(String propName)
    {
        // Needs setup to have run first, because _targetProp starts as null.
        for (int i=0; i<_targetProp.length; i++)
        {
            if (_targetProp[i].equals(propName))
            {
                return true;
            }
        }
        return false;
    }

    /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.property.ChoiceProperty#isChoiceOnly()
     */
    public boolean isChoiceOnly()
    {
    	return true;
    }

    public UndoableEdit setFilePath(String defaultDir, Property prop, String filePath) throws PropertyException
    {
        // Paths are trimmed only in Relative mode with a non-empty default directory. Otherwise
        // the path is stored unchanged.
        if (STR_RELATIVE.equals(getValueAsString())
                && defaultDir != null && defaultDir.length() > 0)
        {
            // The slash makes the prefix test match whole directory names. With "/data",
            // "/data/x.csv" becomes "x.csv", while "/data2/x.csv" does not match.
            defaultDir += "/";
            if (!filePath.startsWith(defaultDir))
            {
                //同一ディレクトリではない
                CompoundEdit ce = new CompoundEdit();
                // A path outside the directory cannot be made relative, so the mode becomes
                // ProjectOwner and the full path is stored. The CompoundEdit lets a single undo
                // revert both changes.
                ce.addEdit(setValue(STR_PROJECT_OWNER));
                UndoableEdit undo = prop.setValueAsString(filePath);
                if (undo != null)
                {
                    ce.addEdit(undo);
                }
                // end closes the compound edit so that no later edit is added to it.
                ce.end();
                return ce;
            }
            filePath = filePath.substring(defaultDir.length());
        }
        // Returns the target property's own edit, which may be null.
        return prop.setValueAsString(filePath);
    }
}
