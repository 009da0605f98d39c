/*
 * Package-private, so other packages can reach these shared names only through the public
 * interfaces that extend it.
 */
package com.pelvonia.asteria.flowbuilder2.constants;

interface CommonConstants {
    String A_DESIGNER = "designer";
    String A_DISPLAY_NAME = "displayName";
    String A_ID = "id";
    String A_IDSEQ = "idSeq";
    String A_NAME = "name";
    String E_PROPERTY = "Property";
}
