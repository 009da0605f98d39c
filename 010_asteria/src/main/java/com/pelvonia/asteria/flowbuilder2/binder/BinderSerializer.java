/*
 * Writes a Binder out as XML. saveToFile builds the document through the subclass's
 * serializeBinder and passes it to the base class's overload, which writes it to the file.
 * processRoot puts the name, id, creation and modification times, idSeq and properties on the root
 * element, then appends a description element when one exists.
 */
package com.pelvonia.asteria.flowbuilder2.binder;

import com.pelvonia.asteria.flowbuilder2.constants.BuilderConstants;
import com.pelvonia.asteria.flowbuilder2.parser.SerializerBase;
import com.pelvonia.asteria.flowbuilder2.util.DateUtil;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.description.DescriptionSerializer;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class BinderSerializer extends SerializerBase implements BuilderConstants
{
    public BinderSerializer(String prefix, String nsuri, String rootName)
    {
        super(prefix, nsuri, rootName);
    }

    public void saveToFile(Binder binder, File f) throws IOException
    {
        Document doc = serializeBinder(binder);
        saveToFile(doc, f);
    }

    protected abstract Document serializeBinder(Binder binder);

    protected void processRoot(Element root, Binder binder)
    {
        // Name and id are plain attributes, while created, modified and idSeq go through the
        // builder attribute helper, matching how BinderParser reads them back.
        root.setAttribute("name", binder.getName());
        root.setAttribute("id", binder.getId());
        setBuilderAttribute(root, "created", DateUtil.toString(binder.getCreatedTime().getTime()));
        setBuilderAttribute(root, "modified", DateUtil.toString(binder.lastModified().getTime()));
        setBuilderAttribute(root, "idSeq", Integer.toString(binder.getIdSeq()));
        processProperties(root, binder);

        Description desc = binder.getDescription();
        // The description child is written only when present. It uses the fb prefix and the same
        // namespace URI that BinderParser's DescriptionParser is built with.
        if (desc != null)
        {
            DescriptionSerializer ser = new DescriptionSerializer(root.getOwnerDocument(), "fb", "http://www.pelvonia.com/asteria/flowbuilder");
            Element elDesc = ser.serialize(desc);
            root.appendChild(elDesc);
        }
    }
}
