/*
 * Wraps component metadata for AWT data transfer and advertises exactly one component-specific
 * data flavor.
 */
package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectTransferable;

import java.awt.datatransfer.DataFlavor;

public class ComponentTransferable extends BaseObjectTransferable
{
    /**
     * A shared constant, so receivers can compare against the same MIME type and display name.
     */
    public static final DataFlavor COMPONENT_FLAVOR = new DataFlavor(
                "application/x-asteria-flow-component", "ASTERIA Flow Component");

    protected ComponentTransferable(ComponentMetaData meta)
    {
        super(meta);
    }


    public DataFlavor[] getTransferDataFlavors()
    {
        // A new array is built on each call, holding only COMPONENT_FLAVOR.
        DataFlavor[] ret = { COMPONENT_FLAVOR };
        return ret;
    }
}
