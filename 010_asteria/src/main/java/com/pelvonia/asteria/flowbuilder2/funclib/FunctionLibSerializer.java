/*
 * Writes a FunctionLib into a DOM document whose root element is FunctionLib in the flow engine
 * namespace, marked as version 2.0 for both the engine and the builder. Each composite function
 * becomes one child of the root, in library order. serializeBinder adapts the generic
 * BinderSerializer entry point to serialize.
 */
package com.pelvonia.asteria.flowbuilder2.funclib;

import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderSerializer;
import com.pelvonia.asteria.flowbuilder2.constants.FlowConstants;
import com.pelvonia.asteria.flowbuilder2.constants.MapperConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FunctionLibSerializer extends BinderSerializer
        implements FlowConstants, MapperConstants {

    ////////////////////////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    ////////////////////////////////////////////////////////////////////////////////////////

    public FunctionLibSerializer() {
        super("fe", "http://www.pelvonia.com/asteria/flowengine", "FunctionLib");
    }


    ////////////////////////////////////////////////////////////////////////////////////////
    //
    // Methods
    //
    ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected Document serializeBinder(Binder binder) {
        return serialize((FunctionLib) binder);
    }

    @Override
    protected void processRoot(Element root, Binder binder) {
        super.processRoot(root, binder);

        // Any builder-namespace "modified" attribute on the root is removed, so saved library
        // files never carry it.
        root.removeAttributeNS("http://www.pelvonia.com/asteria/flowbuilder", "modified");
    }

    public Document serialize(FunctionLib lib) {
        Document doc = getDocument();

        //
        // Root
        //
        Element root = doc.getDocumentElement();
        // The base root attributes are written first, and the mapper namespace and version
        // attributes are added after them.
        processRoot(root, lib);

        //
        // Other attributes
        //
        root.setAttribute("xmlns:mp", "http://www.pelvonia.com/asteria/mapper");
        root.setAttribute("version", "2.0");
        setBuilderAttribute(root, "version", "2.0");

        //
        // Serialize Function List
        //
        CompositeFunctionSerializer fs = new CompositeFunctionSerializer(doc);
        for (int i = 0; i < lib.getFunctionCount(); i++) {
            CompositeFunction func = lib.getFunction(i);
            root.appendChild(fs.serialize(func));
        }

        return doc;
    }
}
