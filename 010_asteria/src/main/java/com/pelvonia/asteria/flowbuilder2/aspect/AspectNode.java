/*
 * Represents a definition-set file as a tree node whose content, an Xsf, is fetched from the
 * server only while the node is open. open() requests it through the root ServerHomeNode's
 * FlowDeployClient. doClose() drops it along with the cached property view, and notifies the tree
 * model. Saving is a no-op, and the property inspector shows a read-only name and file path.
 */
package com.pelvonia.asteria.flowbuilder2.aspect;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowengine2.aspect.AspectMessage;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.inspector.AbstractPropertyEditable;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.pelvonia.gui.property.inspector.PropertyEditableProvider;
import com.pelvonia.swing.tree.NodeIconProvider;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

public class AspectNode
    extends FileNode
    implements NodeIconProvider, DragGestureListener, PropertyEditableProvider, Serializable
{
    public static final Icon OPEN_ICON = IconConstants.getImageIcon("definitionset_open.png");
    public static final Icon CLOSE_ICON = IconConstants.getImageIcon("definitionset.png");

    /**
     * Changed only by open() and doClose(); it drives getLeafIcon() and the early returns in both
     * methods.
     */
    protected boolean opened = false;
    protected Xsf xsf = null;
    /**
     * Set only by the FileInfo constructor and setFileInfo(); the path-based constructors leave it
     * null, so toString() then adds no revision.
     */
    private FileInfo _fileInfo;
    /**
     * Built lazily by getPropertyEditable() and cleared by doClose(), so the first request after
     * closing loads the name again.
     */
    private PropertyEditable propEdit = null;

    public AspectNode(FileInfo info)
    {
        super(info, OPEN_ICON, CLOSE_ICON);
        _fileInfo = info;
    }

    public AspectNode(String filepath)
    {
        super(filepath, OPEN_ICON, CLOSE_ICON);
    }

    public AspectNode(String filepath, Xsf xsf)
    {
        super(filepath, OPEN_ICON, CLOSE_ICON);
        this.xsf = xsf;
    }

    @Override
    public FileInfo getFileInfo()
    {
        return _fileInfo;
    }

    @Override
    public void setFileInfo(FileInfo info)
    {
        // This is a reference comparison, so passing the same instance again fires no nodeChanged
        // event.
        if (_fileInfo != info)
        {
            _fileInfo = info;

            FlowTreeModel model = getModel();
            if (model != null)
            { model.nodeChanged(this); }
        }
    }

    /**
     * Xsfインスタンスを返します。
     * @return Xsfオブジェクト
     */
    public Xsf getXsf()
    {
        return xsf;
    }

    /**
     * Xsfをセットします。
     * @param x Xsfインスタンス
     */
    protected void setXsf(Xsf x)
    {
        xsf = x;
    }

    public Xsf loadXsf()
        throws IOException
    {
        // Assumes the root context is a ServerHomeNode; any other root makes this cast throw
        // ClassCastException.
        ServerHomeNode shn = (ServerHomeNode) getRootContext();
        FlowDeployClient client = shn.getClient();
        Map<String, String> param = new HashMap<String, String>();
        param.put("file.path", getFilePath());
        try
        {
            // Sends a "load" request keyed by file.path and reads the Xsf from the response's
            // "data" parameter.
            AspectMessage response = client.communicateAspect(new AspectMessage("load", param));
            return (Xsf) response.getParam().get("data");
        }
        catch (AsteriaClientException ex)
        {
            // Wraps the client failure so callers such as open() and getPropertyEditable() only
            // have to handle IOException.
            throw new IOException(ex);
        }
    }

    @Override
    public Icon getLeafIcon()
    {
        return isOpened() ? getOpenIcon() : getClosedIcon();
    }

    /**
     * DnDを開始します。
     * @param dge DragGestureEvent
     */
    @Override
    public void dragGestureRecognized(DragGestureEvent dge)
    {
        getRootContext().startDrag(dge, this);
    }

    @Override
    protected void doClose()
    {
        // Closing a node that is already closed returns without touching state or notifying the
        // model.
        if (!opened)
        { return; }
        opened = false;
        propEdit = null;
        FlowTreeModel model = getModel();
        xsf = null;
        if (model != null)
        { model.nodeChanged(this); }
    }

    @Override
    public boolean isOpened()
    {
        return opened;
    }

    @Override
    public Context open()
        throws IOException, ParseException
    {
        // Opening a node that is already open does not reload it; both paths return null, so no
        // separate Context is produced.
        if (isOpened())
        { return null; }
        opened = true;
        xsf = loadXsf();
        return null;
    }

    @Override
    public void save()
        throws IOException
    {
    }

    @Override
    public boolean canSave()
    {
        // Nothing is ever written back, since save() and doSave() are both empty.
        return false;
    }

    @Override
    public boolean canClose(boolean bConfirm)
    {
        // Both branches return true, so closing is never blocked, whether or not confirmation is
        // asked for.
        if (!isOpened())
        { return true; }
        return true;
    }

    @Override
    public String getLabel()
    {
        return UI.DEFINITION_SET;
    }

    @Override
    protected void doSave()
        throws IOException
    {
    }

    @Override
    public String toString()
    {
        String ret = super.toString();
        if (_fileInfo != null)
        {
            // For example, a label L with a committedRevision of 42 is shown as "L - 42".
            String revision = _fileInfo.getProperty("committedRevision");
            if (revision != null)
            { ret += " - " + revision; }
        }
        return ret;
    }

    /**
     * すべてのプロパティと値を保持します。
     * @return  PropertyEditable
     */
    @Override
    public PropertyEditable getPropertyEditable()
    {
        if (propEdit == null)
        {
            // Propertyの表示
            String name;
            try
            {
                // Fetches from the server on each cache miss instead of reading the xsf field; if
                // loading fails, the file name is shown as the name instead.
                Xsf x = loadXsf();
                name = x.getPropertyName();

            }
            catch (IOException e)
            { name = getFileName(); }
            propEdit = new XsfProperties(name, getFilePath());
        }
        return propEdit;
    }

    /**
     * ﾀﾞｲｱﾛｸﾞのﾌﾟﾛﾊﾟﾃｨ
     */
    class XsfProperties
        extends AbstractPropertyEditable
    {
        private StringProperty _nameProp = new StringProperty("Name");
        private StringProperty _filePathProp;

        XsfProperties(String nm, String fp)
        {

            // A value the property rejects is ignored, which leaves the property at its initial
            // value.
            try
            { _nameProp.setValue(nm); }
            catch (PropertyException e)
            {}
            _nameProp.setDisplayName(UI.LABEL_NAME);
            _filePathProp = new StringProperty("File");
            try
            { _filePathProp.setValue(fp); }
            catch (PropertyException e)
            {}
            _filePathProp.setDisplayName(UI.FILEPATH);
            addProperty(_nameProp);
            addProperty(_filePathProp);
            // Both properties are display-only in the inspector.
            setReadOnly(true);
        }

        /** @return プロパティの種類名. */
        @Override
        public String getName()
        {
            return _nameProp.getValueAsString();
        }

        /** @return すべてのプロパティ種類名の配列. */
        @Override
        public String[] getCategoryNames()
        {
            String[] ret =
            {
                "Properties"
            };
            return ret;
        }

        /** @return プロパティ種類とその値. */
        @Override
        public PropertyHolder getPropertyHolder(String name)
        {
            // The same holder serves every category name, which matches the single "Properties"
            // category.
            return this;
        }

        public String getDisplayCategoryName(String name)
        {
            // Returns an empty display name for any category.
            return "";
        }
    };
}
