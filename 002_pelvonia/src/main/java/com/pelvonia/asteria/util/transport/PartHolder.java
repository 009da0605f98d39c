package com.pelvonia.asteria.util.transport;

import com.pelvonia.imime.Part;

/**
 * Holds a <b>Part</b> so that a method such as HttpClient.post can hand back the part it
 * received through a parameter.
 */
public class PartHolder {
    /**
     * Public data member; null until a part is stored.
     */
    public Part part;
}
