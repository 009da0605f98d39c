/*
 * Stand-in for com.jidesoft.swing.LayoutPersistence of the commercial JIDE products (no registry
 * serves it). Saves and restores the arrangement of a window's dockable parts.
 */
package com.jidesoft.swing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface LayoutPersistence {
    /** Arranges the parts as their initial settings say. */
    void loadLayoutData();
    void loadLayoutDataFromFile(String filename);
    void saveLayoutDataToFile(String filename);
    void loadLayoutFrom(InputStream in) throws IOException;
    void saveLayoutTo(OutputStream out) throws IOException;
    byte[] getLayoutRawData();
    void setLayoutRawData(byte[] data);
    /** When false, restored layouts leave window and floating bounds as they are. */
    void setUseFrameBounds(boolean b);
}
